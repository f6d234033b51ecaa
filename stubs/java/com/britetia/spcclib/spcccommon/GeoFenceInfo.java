package com.britetia.spcclib.spcccommon;

/**
 * Stand-in for the britetia SPCC library's geofence description (vendor SDK, served by no
 * registry): an id and the fence's corners as parallel latitude and longitude arrays.
 */
public class GeoFenceInfo {
    public int geoId;
    public double[] latitudes;
    public double[] longitudes;
}
