package com.quarivio.client.lbs.android;

/**
 * Interface definition for a callback to be invoked when lbs status code has changed.
 */
public interface LbsStatusListener {
	/** status code: success.*/
	public static int SUCCESS=0;
	
	/** status code: Lbs client can't access network.*/
	public static int CLIENT_NETWORK_UNREACHABLE=-3;
	
	/** status code: Lbs client parse location exception .*/
	public static int CLIENT_LOCATION_RESULT_PARSE_EXCEPTION=-2;
	
	/** status code: unknown error.*/
	public static int UNKNOWN=-1;
	
	/**
	 * Server-side codes run from -11 to -14. They are kept apart from client-side codes (-1 to -3)
	 * and SUCCESS (0). Interface fields are implicitly final.
	 */
	public static int SERVER_ERROR_1=-11;
	
	public static int SERVER_ERROR_2=-12;
	
	public static int SERVER_ERROR_3=-13;
	
	public static int SERVER_ERROR_4=-14;
	
	/**
	 *This method will be called when the Lbs state has changed. 
	 * @param statusCode the Lbs status code.
	 */
	public void onLbsStatusCodeChanged(int statusCode);
}
