/*
 * Samples phone and policy state into fixed-layout records and hands them to
 * ServerCommunication.logDataStore under the bulk-phone key. run calls doBulkPhone in a loop until
 * running is set to false from another thread, which is why the flag is volatile.
 * potentialBulkPhoneString holds back records in trigger mode 3, and Globals.blockedApp is both
 * read and cleared here.
 */
package and.dev.cell;

import android.content.Context;

import java.util.Date;

/*
    This thread builds a status string of the phone's state every second and stores it
    for the server through ServerCommunication's bulk phone data store.
 */
class BulkPhoneThread extends Thread{
    volatile boolean running = false;
    /**
     * Records buffered during a potential trip. It is emptied once they are sent, or when the trip
     * state is neither POTENTIAL_TRIP nor IN_TRIP.
     */
    private String potentialBulkPhoneString = "";
    private Context context = null;

    BulkPhoneThread(Context context){
        try{
            this.context = context;
        }catch(Exception e){
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void run() {
        try{
            running = true;
            // Checked only once, at start. If the thread starts during a potential trip in mode 3,
            // a marker holding the phone number opens the buffer ahead of the records.
            if(Globals.gpsTripState==Globals.GpsTripState.POTENTIAL_TRIP && Policy.newTriggerMode==3){
                potentialBulkPhoneString += "!GPS"+ Globals.phoneNumber + "$";
            }
            while(running){
                try{
                    doBulkPhone();
                    sleep(1000L);
                }catch(Exception e){
                    ExceptionTracker.log(e);
                    GeneralInfo.log("Exception in BulkPhoneThread " + e);
                }
            }
        }catch(Exception e){
            ExceptionTracker.log(e);
        }
    }


    private void doBulkPhone(){
        try{
            String tempStr;
            // Seconds since the epoch in base 62, padded or cut to 6 chars. The spaces used as
            // left padding become zeros at the replace below, so a 4-char value abcd ends up as
            // 00abcd.
            String timeStr = String.format("%6.6s", Base62.fromBase10((int)(new Date().getTime() / 1000)));
            tempStr = "5" + timeStr;


            // audiodb average audio
            tempStr += String.format("%3.3s", Base62.fromBase10((int)BlockDriveIDThread.audiodbavg));


            // Each flag adds one char, 1 or 0, at a fixed position after the first 10 chars (type
            // digit, time, audio).
            tempStr += Globals.inManagedState ? "1" : "0";
            tempStr += BlockDriveIDThread.truedriver ? "1" : "0";
            tempStr += Globals.onPhoneCall ? "1" : "0";
            tempStr += Globals.onIncomingPhoneCall ? "1" : "0";
            tempStr += Globals.onOutgoingCall ? "1" : "0";
            tempStr += Globals.isScreenOn ? "1" : "0";
            tempStr += Globals.isBlockingScreenUp()?"1":"0";
            tempStr += Globals.isHeadset()?"1":"0";
            tempStr += Utils.isLocked(context)?"1":"0";
            tempStr += Policy.getBlockPhoneCalls();
            tempStr += Policy.getBlockUnapprovedApps();
            tempStr += Policy.getAllowHandsfreeCalls();
            if(Globals.inManagedState && Globals.onWhitelistApp){
                tempStr += "1";
            }else{
                tempStr += "0";
            }
            if(Globals.blockedApp){
                tempStr += "1";
                // Cleared once reported, so one block event marks only the next record.
                Globals.blockedApp = false;
            }else{
                tempStr += "0";
            }

            //////// Where do we should store this data ////////

            String dataStoreMessage = tempStr.replace(" ","0");

            // In trigger mode 3, records made during a potential trip are held in memory. On
            // IN_TRIP they are sent ahead of the current record. In other trip states the record
            // and any held records are dropped.
            if(Policy.newTriggerMode==3){
                if(Globals.gpsTripState==Globals.GpsTripState.POTENTIAL_TRIP){
                    potentialBulkPhoneString += dataStoreMessage;
                }else if(Globals.gpsTripState==Globals.GpsTripState.IN_TRIP){
                    // The buffered records go out first, so the server receives them in time order
                    // ahead of the current record.
                    if(potentialBulkPhoneString.length()>0){
                        ServerCommunication.logDataStore(context, "and.dev.cell.DATA_STORE_BULK_PHONE", potentialBulkPhoneString);
                        potentialBulkPhoneString = "";
                    }
                    ServerCommunication.logDataStore(context, "and.dev.cell.DATA_STORE_BULK_PHONE", dataStoreMessage);
                }else{
                    potentialBulkPhoneString = "";
                }
            }else{
                ServerCommunication.logDataStore(context, "and.dev.cell.DATA_STORE_BULK_PHONE", dataStoreMessage);
            }

        }catch(Exception e){
            ExceptionTracker.log(e);
            e.printStackTrace();
        }
    }
}
