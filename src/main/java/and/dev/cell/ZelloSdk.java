/*
 * Couples this app to the Zello SDK: the constructor configures the SDK singleton and registers
 * this object for its events, and finish releases that configuration. Three flags set through the
 * package-level setters decide what the event callbacks enforce: ending outgoing messages and
 * holding the user's status at available or busy. Nothing is enforced until an event arrives, so a
 * flag change takes effect at the next matching callback.
 */
package and.dev.cell;

import android.content.Context;

import com.zello.sdk.AppState;
import com.zello.sdk.BluetoothAccessoryState;
import com.zello.sdk.BluetoothAccessoryType;
import com.zello.sdk.Events;
import com.zello.sdk.MessageOut;
import com.zello.sdk.Status;
import com.zello.sdk.Tab;
import com.zello.sdk.Zello;

public class ZelloSdk implements Events {

    private boolean keepAvailable, keepBusy, blockOutgoing;

    ZelloSdk(Context context) {
        try {
            Zello.getInstance().configure("net.loudtalks", context);
            Zello.getInstance().subscribeToEvents(this);
            // All enforcement starts off until a setter turns it on.
            keepAvailable = false;
            keepBusy = false;
            blockOutgoing = false;
            GeneralInfo.log("Configured ZelloSdk and subscribed to events");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void setKeepAvailable(boolean keepAvailable) {
        try {
            this.keepAvailable = keepAvailable;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void setKeepBusy(boolean keepBusy) {
        try {
            this.keepBusy = keepBusy;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    void setBlockOutgoing(boolean blockOutgoing) {
        try {
            this.blockOutgoing = blockOutgoing;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void finish() {
        try {
            // Releases the SDK configuration made in the constructor.
            Zello.getInstance().unconfigure();
            GeneralInfo.log("removing instance of ZelloSdk");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onMessageStateChanged() {
        try {
            if (blockOutgoing) {
                MessageOut messageOut = new MessageOut();
                Zello.getInstance().getMessageOut(messageOut);
                // Both an active and a still-connecting outgoing message are cut off while
                // blocking is on.
                if (messageOut.isActive() || messageOut.isConnecting()) {
                    GeneralInfo.log("Ending outgoing Zello message");
                    Zello.getInstance().endMessage();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onAppStateChanged() {
        try {
            if (keepAvailable || keepBusy) {
                AppState appState = new AppState();
                Zello.getInstance().getAppState(appState);
                Status currentStatus = appState.getStatus();
                // keepAvailable takes precedence, so with both flags set the status is held at
                // AVAILABLE; setStatus is called only when the status differs, so an event that
                // already shows the wanted status changes nothing.
                if (keepAvailable) {
                    if (currentStatus != Status.AVAILABLE) {
                        Zello.getInstance().setStatus(Status.AVAILABLE);
                        GeneralInfo.log("ZelloSdk -- setting status to available");
                    }
                } else if (keepBusy) {
                    if (currentStatus != Status.BUSY) {
                        Zello.getInstance().setStatus(Status.BUSY);
                        GeneralInfo.log("ZelloSdk -- setting status to busy");
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * This and the remaining callbacks are required by the Events interface and do nothing here.
     */
    @Override
    public void onAudioStateChanged() {

    }

    @Override
    public void onBluetoothAccessoryStateChanged(BluetoothAccessoryType bluetoothAccessoryType, BluetoothAccessoryState bluetoothAccessoryState, String s, String s1) {

    }

    @Override
    public void onContactsChanged() {

    }

    @Override
    public void onLastContactsTabChanged(Tab tab) {

    }

    @Override
    public void onMicrophonePermissionNotGranted() {

    }

    @Override
    public void onSelectedContactChanged() {

    }
}
