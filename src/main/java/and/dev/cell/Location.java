package and.dev.cell;

/**
 * One point of a trip: a route point from the trips reply (Trips.locationList) or the place of a
 * MapEvent.
 */
public class Location {
    public final double latitude;
    public final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
