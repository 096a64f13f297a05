/*
 * Wraps a platform CellLocation as a CdmaCellLocation and forwards the base-station position and
 * id getters to it.
 */
package com.quarivio.client.lbs.android;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

/**
 * This class provides a proxy for CdmaCellLocation.
 */
class CdmaCellLocationProxy {
	private CdmaCellLocation cell;
	
	/**
	 * The cast throws ClassCastException here if the location is not a CdmaCellLocation, so
	 * callers must check the type first.
	 */
	public CdmaCellLocationProxy(CellLocation cell){
		this.cell = (CdmaCellLocation)cell;
	}
	
	public CdmaCellLocation getCell(){
		return cell;
	}
	
	public int getBaseStationLatitude(){
		return cell.getBaseStationLatitude();
	}
	public int getBaseStationLongitude(){
		return cell.getBaseStationLongitude();
	}
	
	public int getBaseStationId(){
		return cell.getBaseStationId();
	}
	public int getNetworkId(){
		return cell.getNetworkId();
	}
	public int getSystemId(){
		return cell.getSystemId();
	}
			
}
