/*
 * Runs queued Runnables one at a time on the given Handler. queueOperation adds work and posts it
 * right away if nothing is in progress, and each operation must end with operationDone so the next
 * one is posted. A watchdog on a separate HandlerThread calls operationDone after 10 seconds if an
 * operation never reports completion. clear empties the queue and cancels that watchdog.
 */
package and.dev.cell;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ConcurrentLinkedQueue;

class OperationQueue extends ConcurrentLinkedQueue<Runnable> {
    private final Handler handler;
    /**
     * True from the moment an operation is posted until operationDone or clear resets it, not
     * merely until its run method returns.
     */
    private boolean mOperationInProgress = false;

    private Handler errorHandler;

    OperationQueue(Handler handler){
        this.handler = handler;
        try {
            HandlerThread mHandlerThread = new HandlerThread("operationQueueErrorHandlerThread");
            mHandlerThread.start();
            errorHandler = new Handler(mHandlerThread.getLooper());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private synchronized void doNextOperation() {
        try {
            if (size() > 0) {
                // The flag is set before posting, so a queueOperation call arriving while the
                // handler runs this operation only enqueues its work.
                Runnable operationToPerform = poll();
                setOperationInProgress(true);
                handler.post(operationToPerform);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    synchronized void queueOperation(Runnable operation){
        try {
            add(operation);
            if (!mOperationInProgress) {
                doNextOperation();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    synchronized void operationDone() {
        setOperationInProgress(false);
        doNextOperation();
    }
    @Override
    public synchronized void clear() {
        super.clear();
        setOperationInProgress(false);
    }

    private synchronized void setOperationInProgress(boolean operationInProgress) {
        try {
            mOperationInProgress = operationInProgress;
            if (mOperationInProgress) {
                // move on to the next operation if the current one never reports completion
                errorHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GeneralInfo.log("bt operation stuck in " +
                                "queue for 10 seconds");
                        operationDone();
                    }
                }, 10000);
            } else {
                // A null token matches every pending callback, so all watchdogs posted on
                // errorHandler are removed.
                errorHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
