/*
 * Adds and removes rectangular and polygon geofences through the remote service, and defines two
 * public string keys. Adding a fence sends the calling app's package name from the stored Context,
 * along with the GeoFenceInfo geoId, latitude and longitude arrays and a PendingIntent. Every
 * public method returns false when the remote call throws.
 */
package com.britetia.spcclib.spcccommon;

import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;

import com.britetia.spccservice.aidl.IServiceInterface;

public class SPCCLocation {
	IServiceInterface mServiceInterface;
	Context mContext;	
	
	public static final String GEO_ID = "geoId";
	public static final String SPCC_GEOFENCE_STATE = "geofence_state";
	public SPCCLocation(IServiceInterface SIF,Context c) {
		mServiceInterface = SIF;
		mContext = c;
	}
	
	@Deprecated
	public boolean startRectangularGeofenceTracking(GeoFenceInfo geoFencingInfo,PendingIntent pendingIntent) {
		// if list is not null then fetch values from geo fencing info list in the array of latitudes and longitudes
		boolean result = false;
		// A null info or a null intent returns false before any remote call is made.
		if(null == geoFencingInfo || null == pendingIntent)
			return false;
		try {
		    // If either coordinate array is null, no fence is added and false is returned; the two
		    // arrays' lengths are not compared here.
		    if(geoFencingInfo.latitudes != null && geoFencingInfo.longitudes != null)
			result = mServiceInterface.addRectangularGeoFence(mContext.getPackageName(),
	    				geoFencingInfo.geoId,geoFencingInfo.latitudes,geoFencingInfo.longitudes,pendingIntent); 
		} catch(RemoteException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Applies the same null checks as the rectangular variant, but calls addPolygonGeoFence.
	 */
	public boolean startPolygonGeofenceTracking(GeoFenceInfo geoFencingInfo,PendingIntent pendingIntent) {
		// if list is not null then fetch values from geo fencing info list in the array of latitudes and longitudes
		boolean result = false;
		if(null == geoFencingInfo || null == pendingIntent)
			return false;
		try {
		    if(geoFencingInfo.latitudes != null && geoFencingInfo.longitudes != null)
                result = mServiceInterface.addPolygonGeoFence(mContext.getPackageName(),geoFencingInfo.geoId, geoFencingInfo.latitudes, geoFencingInfo.longitudes, pendingIntent);
		} catch(RemoteException e) {
			result = false;
		}
		return result;
	}
	
	@Deprecated
	public boolean stopRectangularGeofenceTracking(int id,String poiName) {
		boolean result = false;
		try {
			// Removal is keyed by an id and a name only; unlike adding, it sends no package name.
			result = mServiceInterface.removeRectangularGeofence(id,poiName);
		} catch(RemoteException e) {
			result = false;
		}
		return result;	
	}

	public boolean stopPolygonGeofenceTracking(int id,String poiName) {
		boolean result = false;
		try {
			result = mServiceInterface.removePolygonGeofence(id, poiName);
		} catch(RemoteException e) {
			result = false;
		}
		return result;		
	}
	
	@SuppressWarnings("unused")
	private void setDebugMockLocation(int mockType, double latitude, double longitude, boolean set) {
		try {
			// Sends the package name along with the mock type and coordinates; a RemoteException
			// is silently ignored.
			mServiceInterface.setDebugMockLocation(mContext.getPackageName(), mockType, latitude, longitude, set);
		} catch(RemoteException e) {
		}
		
	}	
	

	
}
