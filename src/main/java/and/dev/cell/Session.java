/*
 * Base for connection sessions. It holds the context and a NameSpeedParser that processNameSpeed
 * feeds input strings into. At session end it appends the parser's last mileage, if any, to the
 * server data. getOffsetMiles derives miles from the parser's delay counter, and dispose releases
 * the parser.
 */
package and.dev.cell;

import android.content.Context;

import java.util.Date;

abstract class Session {
    NameSpeedParser mNameSpeedParser;
    Context mContext;
    /**
     * Holds one of the TYPE_ codes below; it stays TYPE_UNKNOWN until something assigns it.
     */
    int type = TYPE_UNKNOWN;

    static final int TYPE_CLASSIC_BLUETOOTH = 0;
    static final int TYPE_LEGACY_BLE = 1;
    static final int TYPE_NORDIC = 2;
    static final int TYPE_APP_ONLY = 3;
    static final int TYPE_POTENTIAL_APP_ONLY = 4;
    static final int TYPE_UNKNOWN = -1;

    public Session(Context context) {
        try {
            mContext = context;
            mNameSpeedParser = new NameSpeedParser(context);

        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }
    void dispose() {
        // The parser can be null if the constructor threw.
        if(mNameSpeedParser != null) {
            mNameSpeedParser.dispose();
        }

    }

    /**
     * Does nothing here, so subclasses may override it.
     */
    void switchToTrigger() {
    }

    double getOffsetMiles() {
        return calculateOffsetMiles();
    }

    void processNameSpeed(String inputString) {
        try {
            // If the parser is null, the resulting exception is caught and logged.
            mNameSpeedParser.parse(inputString);
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    void onSessionEnd() {
        try {
            if (mNameSpeedParser != null) {
                GeneralInfo.log("newConnectionDelayCounter " + mNameSpeedParser.newconnectionDelayCounter + "/" + Policy.getTripDelayLevel() * 1000);
                if (!mNameSpeedParser.lastMilleage.equals("")) {
                    long time = new Date().getTime();
                    // The record is pipe-separated and ends with "!", for example
                    // "<millis>|<deviceMAC>|<mileage>|!".
                    String mileage = time + "|" + Globals.deviceMAC + "|" + mNameSpeedParser.lastMilleage + "|!";
                    ServerCommunication.appendData(mContext, "mileage", mileage);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    double calculateOffsetMiles() {
        double retVal= 0;
        try
        {
            if (mNameSpeedParser != null) {
                // Counts at or below 1,600,000 give 0 miles. Above that, the counter is divided by
                // 1.6 million; for example, 2,400,000 gives 1.5.
                if (mNameSpeedParser.newconnectionDelayCounter > 1600000L) {

                    retVal = mNameSpeedParser.newconnectionDelayCounter / 1.6E6f;
                    GeneralInfo.log("calculating miles based on speed");
                }
            }
        }
        catch(Exception e)
        {
            ExceptionTracker.log(e);
        }
        return retVal;
    }
}
