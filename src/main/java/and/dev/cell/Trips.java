/*
 * Holds one trip's display values, mostly as strings (name, time, scores, miles, talk and phone
 * time), plus its location points and map events. TripsFragment's adapter reads the name, time and
 * scores to fill each list row, and the mileage getters parse the miles string on every call.
 */
package and.dev.cell;

import java.util.ArrayList;
import java.util.List;

public class Trips {
    ArrayList<Location> locationList = new ArrayList<>(); //Place to store all the longitudes and latitudes for a trip
    String
            tripName,
            tripTime,
            ecoScore,
            drivingScore,
            miles,
            talkTime,
            phoneTime,
            driverLabel;
    /**
     * "--" is not numeric, so until a real score is set, TripsFragment's adapter hides the phone
     * widget.
     */
    String phoneScore = "--";
    List<MapEvent> events = new ArrayList<>();

    /**
     * driver starts at -1 and showUK at 0; the other ints take Java's default of zero.
     */
    int driver = -1,
            iPhoneApp,
            iPhoneTalk,
            iDriverSpeeding,
            trueDriver,
            showUK = 0,
            doDriver,
            showDriver,
            iDriverAcceleration,
            iDriverAggressiveness,
            iDriverBrake,
            iDriverCornering,
            allowEdit;

    public String getPhoneScore() {
        return phoneScore;
    }

    String getDrivingScore() {
        return drivingScore;
    }

    private String getMiles() {
        return miles;
    }

    double getMilesDouble() {
        // Throws NumberFormatException for a non-numeric miles string and NullPointerException
        // when miles is unset.
        return Double.parseDouble(getMiles());
    }

    private String getKilometers() {

        // Uses 1.60934 km per mile: "10" gives "16.0934", which getKilometersDouble parses back
        // into a number.
        return String.valueOf(Double.parseDouble(getMiles()) * 1.60934);
    }

    double getKilometersDouble() {
        return Double.parseDouble(getKilometers());
    }

    String getTalkTime() {
        return talkTime;
    }

    String getPhoneTime() {
        return phoneTime;
    }

    String getTripName() {
        return tripName;
    }
    String getTripTime(){
        return tripTime;
    }
    ArrayList<Location> getLocationList() {
        return locationList;
    }
    public List<MapEvent> getEvents() {
        return events;
    }
}
