/*
 * Offers a LocationManager-shaped API that combines the platform location service with an extra
 * provider named "lbs", which an LbsManager serves. Methods that take a provider name or a
 * LocationListener treat "lbs" specially. Test-provider, proximity, GPS-status, extra-command and
 * PendingIntent calls go straight to the platform manager. Both managers and the single proxy
 * instance live in static fields, so every caller in the process shares them until destroy clears
 * the instance.
 */
package com.quarivio.client.lbs.android;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationManagerProxy{

	/**
	 * Static, so it is shared by every caller and outlives destroy; each new constructor call
	 * overwrites it.
	 */
	private static LocationManager locationManager;
	
	private static LbsManager lbsManager;
	
	private static LocationManagerProxy locationManagerProxy;
	
	public static final String LBS_PROVIDER = "lbs";
    public static final String GPS_PROVIDER = "gps";
    public static final String NETWORK_PROVIDER = "network";
    
    public static final String KEY_LOCATION_CHANGED = "location";
    public static final String KEY_STATUS_CHANGED = "status";
    public static final String KEY_PROXIMITY_ENTERING = "entering";
    public static final String KEY_PROVIDER_ENABLED = "providerEnabled";
    
    /**
     * The listener is attached only when it is non-null and LbsManager.getInstance returned a
     * manager.
     */
    private LocationManagerProxy(Context context,String lbsKey,LbsStatusListener lbsStatusListener){
    	locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	lbsManager=LbsManager.getInstance(context, lbsKey);
    	if(lbsStatusListener!=null&&lbsManager!=null){
    		lbsManager.setLbsStatusListener(lbsStatusListener);
    	}
    }
    
    /**
     * Lazy singleton: the arguments are used only on the first call after start or after destroy;
     * later calls return the existing proxy and ignore them, so a key or listener passed then has
     * no effect.
     */
    public static LocationManagerProxy getInstance(Context context){
    	if(locationManagerProxy==null){
    		locationManagerProxy=new LocationManagerProxy(context, null, null);
    	}
    	return locationManagerProxy;
    }
    
    public static LocationManagerProxy getInstance(Context context,String lbsKey){
    	if(locationManagerProxy==null){
    		locationManagerProxy=new LocationManagerProxy(context, lbsKey, null);
    	}
    	return locationManagerProxy;
    }
    
    public static LocationManagerProxy getInstance(Context context,String lbsKey,LbsStatusListener statusListener){
    	if(locationManagerProxy==null){
    		locationManagerProxy=new LocationManagerProxy(context, lbsKey, statusListener);
    	}
    	return locationManagerProxy;
    }
    
    /**
     * Replaces the listener on the shared LbsManager, and does nothing when there is no manager.
     */
    public void setLbsStatusListener(LbsStatusListener lbsStatusListener){
    	if(lbsManager!=null){
    		lbsManager.setLbsStatusListener(lbsStatusListener);
    	}
    }
    
    /**
     * Clearing the static instance makes the next getInstance build a fresh proxy from its new
     * arguments; the static manager fields keep their old values until then.
     */
    public void destroy(){
    	lbsManager.destroy();
         locationManagerProxy=null;
    }
    
    public String requestLbsCipherTicket(){
    	return lbsManager.requestLbsCipherText();
    }
    
    /**
     * startLbs and stopLbs delegate to the LbsManager's startGps and stopGps.
     */
    public void startLbs(){
    	lbsManager.startGps();
    }
    
    public void stopLbs(){
    	lbsManager.stopGps();
    }
    
    public boolean addGpsStautsListener(GpsStatus.Listener listener){
    	return locationManager.addGpsStatusListener(listener);
    }
    
   
    public void addProximityAlert(double latitude, double longitude,
            float radius, long expiration, PendingIntent intent){
    	locationManager.addProximityAlert(latitude, longitude, radius, expiration, intent);
    }
    
    public void addTestProvider(String name, boolean requiresNetwork,
            boolean requiresSatellite, boolean requiresCell,
            boolean hasMonetaryCost, boolean supportsAltitude,
            boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy){
    	locationManager.addTestProvider(name, requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy);
    }
    
    public void clearTestProviderEnabled(String provider){
    	locationManager.clearTestProviderEnabled(provider);
    }
    
    public void clearTestProviderLocation(String provider){
    	locationManager.clearTestProviderLocation(provider);
    }
    
    public void clearTestProviderStatus(String provider){
    	locationManager.clearTestProviderStatus(provider);
    }
    
    /**
     * Appends "lbs" to the list the platform returns, so callers see it next to the platform
     * providers; nothing checks whether the name is already there.
     */
    public List<String> getAllProviders(){
    	 List<String> list=locationManager.getAllProviders();
    	 list.add(LBS_PROVIDER);
    	 return list;
    }
      
    public String getBestProvider(Criteria criteria, boolean enabledOnly){
    	return locationManager.getBestProvider(criteria, enabledOnly);
    }
    
    public GpsStatus getGpsStatus(GpsStatus status){
    	return locationManager.getGpsStatus(status);
    }
    
    /**
     * provider must not be null, since equals is called on it; "lbs" is answered by the LbsManager
     * instead of the platform.
     */
    public Location getLastKnownLocation(String provider){
    	if(provider.equals(LBS_PROVIDER)){
    		return lbsManager.getLastKnownLocation();
    	}
    	return locationManager.getLastKnownLocation(provider);
    }
    
    /**
     * Callers asking for "lbs" get null here and must handle that.
     */
    public LocationProvider getProvider(String name){
    	if(name.equals(LBS_PROVIDER)){
    		return null;
    	}
    	return locationManager.getProvider(name);
    }
   
    /**
     * Same as getAllProviders: "lbs" is appended whatever enabledOnly is.
     */
    public List<String> getProviders(boolean enabledOnly){
    	List<String> list=locationManager.getProviders(enabledOnly);
    	list.add(LBS_PROVIDER);
    	return list;
    }
    
    /**
     * The criteria filter only the platform's list; "lbs" is appended whatever the criteria are.
     */
    public List<String> getProviders(Criteria criteria, boolean enabledOnly){
    	List<String> list=locationManager.getProviders(criteria, enabledOnly);
    	list.add(LBS_PROVIDER);
    	return list;
    }
    
    /**
     * "lbs" is reported as enabled without asking the LbsManager.
     */
    public boolean isProviderEnabled(String provider){
    	if(provider.equals(LBS_PROVIDER)){
    		return true;
    	}
    	return locationManager.isProviderEnabled(provider);
    }
    
    public void removeGpsStatusListener(GpsStatus.Listener listener){
    	locationManager.removeGpsStatusListener(listener);
    }
    
    public void removeProximityAlert(PendingIntent intent){
    	locationManager.removeProximityAlert(intent);
    }
    
    public void removeTestProvider(String provider){
    	locationManager.removeTestProvider(provider);
    }
    
    /**
     * Only the platform manager is told, because this class registers LBS updates by listener, not
     * by PendingIntent.
     */
    public void removeUpdates(PendingIntent intent){
    	locationManager.removeUpdates(intent);
    }
    
    public void removeUpdates(LocationListener listener){
    	// A listener may be registered with both "lbs" and the platform, so both release it.
    	lbsManager.removeLbsUpdates(listener);
    	locationManager.removeUpdates(listener);
    }
    
    /**
     * Picks the target by provider name: "lbs" goes to the LbsManager with the same interval and
     * distance, and any other name goes to the platform.
     */
    public void requestLocationUpdates(String provider, long minTime,
            float minDistance, LocationListener listener){
    	if(provider.equals(LBS_PROVIDER)){
    		lbsManager.requestLbsLocationUpdates(minTime, minDistance, listener);
    	}
    	else{
    		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    	}
    }
    
    /**
     * Same routing as above, also passing the Looper on which callbacks run.
     */
    public void requestLocationUpdates(String provider, long minTime,
            float minDistance, LocationListener listener, Looper looper){
    	if(provider.equals(LBS_PROVIDER)){
    		lbsManager.requestLbsLocationUpdates(minTime, minDistance, listener,looper);
    	}
    	else{
    		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
    	}
    }
    
    /**
     * The PendingIntent form always goes to the platform manager, whatever the provider name.
     */
    public void requestLocationUpdates(String provider, long minTime,
            float minDistance, PendingIntent intent){
    	locationManager.requestLocationUpdates(provider, minTime, minDistance, intent);
    }
    
    public boolean sendExtraCommand(String provider, String command, Bundle extras){
    	return locationManager.sendExtraCommand(provider, command, extras);
    }
    
    public void setTestProviderEnabled(String provider, boolean enabled){
    	locationManager.setTestProviderEnabled(provider, enabled);
    }
    
    public void setTestProviderLocation(String provider, Location loc){
    	locationManager.setTestProviderLocation(provider, loc);
    }
    
    public void setTestProviderStatus(String provider, int status,
            Bundle extras, long updateTime){
    	locationManager.setTestProviderStatus(provider, status, extras, updateTime);
    }
}
