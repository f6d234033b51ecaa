/*
 * Holds one trip event parsed from strings: a timestamp, a type code, a location and a subtype
 * used for braking severity. MapActivity switches on these type constants to choose markers and
 * speeding lines.
 */
package and.dev.cell;

public class MapEvent {
	public long timestamp;
	public int type;
	public Location loc;
	public int specType;

	static final int EVENT_TYPE_BRAKING = 1;
	static final int EVENT_TYPE_SPEEDING = 5;
	static final int EVENT_TYPE_OUTGOING_CALL = 6;
	static final int EVENT_TYPE_INCOMING_CALL = 7;
	static final int EVENT_TYPE_HARD_LEFT_CORNERING = 8;
	static final int EVENT_TYPE_HARD_RIGHT_CORNERING = 9;
	static final int EVENT_TYPE_RAPID_ACCELERATION = 10;
	static final int EVENT_TYPE_AGGRESSIVE_MANEUVER = 11;
	static final int EVENT_TYPE_TRIP_START = 15;

	static final int BRAKING_TYPE_MILD = 1;
	static final int BRAKING_TYPE_MODERATE = 2;
	static final int BRAKING_TYPE_SEVERE = 3;

	/**
	 * Fields parse in the order timestamp, type, loc, specType; the first failure is logged and
	 * later fields keep their defaults, so a bad latitude leaves loc null and specType 0.
	 */
	public MapEvent(String t, String ts, String lat, String lon, String st) {
		try {
			this.timestamp = Long.parseLong(ts);
			this.type = Integer.parseInt(t);
			loc = new Location(Double.parseDouble(lat), Double.parseDouble(lon));
			this.specType = Integer.parseInt(st);
		}
		catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	@Override
	public String toString() {
		return timestamp + " " + type + " " + (loc == null ? "null null" : loc.latitude + " " + loc.longitude) + " " + specType;
	}
}
