/*
 * Shows one support dialog as soon as the view is built, and tears everything down when that
 * dialog is dismissed or the view leaves its window. The constructor decides which dialog to
 * build, builds it with CustomAlertDialog, and posts the create-and-show step to a main-looper
 * Handler. setAlertDialogWindow attaches a dismiss listener that calls destroy. destroy cancels
 * the dialog, clears pending posts, drops the handler and asks the owning BlockingScreenViewBase
 * to remove its floating views, so the blockingScreenView passed in must be non-null for that last
 * step to run.
 */
package and.dev.cell;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

public class ContactSupportView extends ScrollView {

    /**
     * Detaching also runs destroy, so a dialog or a queued show cannot outlive the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }

    ContactSupport contactSupport = null;
    private static final String SUPPORT_PHONE_NUMBER = "15555550100";
    Handler mHandler = null;
    AlertDialog mAlertDialog;
    BlockingScreenViewBase blockingScreenView;

    public ContactSupportView(Context context, BlockingScreenViewBase blockingScreenView){
        super(context);
        try {
            this.blockingScreenView = blockingScreenView;
            if(contactSupport == null){
                contactSupport = new ContactSupport();
            }
            if(mHandler == null){
                mHandler = new Handler(Looper.getMainLooper());
            }
            // The dialog is chosen once, here in the constructor; nothing later switches between
            // the two.
            if(shouldShowDoYouWishToCallSupportDialog()){
                showDoYouWishToCallSupportDialog();
            }else{
                showPleaseCallSupportDialog();
            }

        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * asks the user whether to call support and places the call if they agree
     * */
    private synchronized void showDoYouWishToCallSupportDialog(){
        try {
            CustomAlertDialog builder = new CustomAlertDialog(getContext());
            builder.setMessage(R.string.support_call_prompt);
            builder.setPositiveButton(R.string.support_call_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent;
                                // ACTION_CALL places the call directly and needs the CALL_PHONE
                                // permission; without it ACTION_DIAL only opens the dialer with
                                // the number filled in for the user to confirm.
                                if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    intent = new Intent(Intent.ACTION_CALL);
                                }else{
                                    intent = new Intent(Intent.ACTION_DIAL);
                                }
                                GeneralInfo.log("calling support at " + SUPPORT_PHONE_NUMBER);
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context
                                // is not an Activity, such as a service context.
                                intent.setData(Uri.parse("tel:" + SUPPORT_PHONE_NUMBER)).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                                dialogInterface.dismiss();
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    });

            builder.setNegativeButton(R.string.support_call_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });

            // The builder is configured on the calling thread, but create and show are posted to
            // the main looper because dialog windows must be made on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAlertDialog = setAlertDialogWindow(builder.create());
                        mAlertDialog.show();
                    } catch (Exception e){
                        ExceptionTracker.log(e);
                    }
                }
            });

        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * tells the user to call support when the call can't be placed from here
     * */
    private synchronized void showPleaseCallSupportDialog(){
        try {
            CustomAlertDialog builder = new CustomAlertDialog(getContext());
            builder.setMessage(R.string.support_calling_warning);
            // The only button uses the cancel text and only dismisses, since this path never
            // starts a call.
            builder.setPositiveButton(R.string.support_call_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                dialogInterface.dismiss();
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GeneralInfo.log("showed user dialog to get them to call support");
                        mAlertDialog = setAlertDialogWindow(builder.create());
                        mAlertDialog.show();
                    } catch (Exception e){
                        ExceptionTracker.log(e);
                    }
                }
            });

        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * takes an alert dialog and sets the window parameters -- also sets on dismiss listener
     * */
    AlertDialog setAlertDialogWindow(AlertDialog alertDialog){
        try {
            // Every way the dialog closes (a button, a touch outside, back) ends in destroy, which
            // also removes the blocking screen's floating views.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GeneralInfo.log("dismissing alert dialog window");
                    destroy();
                }
            });
            // Touches outside the dialog close it, and through the dismiss listener that closes
            // the whole support view.
            alertDialog.setCanceledOnTouchOutside(true);
            Window window = alertDialog.getWindow();
            if(window != null){
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                // An Activity context can host a dialog window as is; any other context gets the
                // window type from Utils.getInputLayer.
                if(!(getContext() instanceof BlockingScreenActivityBase)){
                    window.setType(Utils.getInputLayer());
                }
                // Clearing FLAG_NOT_TOUCH_MODAL makes the window take outside touches instead of
                // passing them to windows behind it, which is what lets setCanceledOnTouchOutside
                // see them.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return alertDialog;
    }

    /**
     * runs on ui thread
     * */
    private void runOnUiThread(Runnable runnable) {
        try {
            // Posts to the main looper whatever thread calls this, so the runnable runs later, not
            // inline.
            mHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * final destroy that needs to be called after views are no longer needed
     * */
    private void destroy(){
        try {
            // mAlertDialog is cleared after closing so that a second destroy, from the dismiss
            // listener or from detaching, skips this block.
            if (mAlertDialog != null) {
                mAlertDialog.cancel();
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            if (mHandler != null) {
                // A null token removes every pending runnable, so a show that has not run yet is
                // dropped.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            contactSupport = null;
            blockingScreenView.removeAllFloatingViews();

        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * True when the device is not in the managed state, or when TruceTelephony would not end a
     * call to the support number given its whitelist status. For example, inManagedState true with
     * shouldEndCall true gives false and the please-call dialog, and any exception also gives
     * false.
     */
    private boolean shouldShowDoYouWishToCallSupportDialog(){
        try{
            return !Globals.inManagedState || !TruceTelephony.shouldEndCall(getContext(), Policy.isWhitelist(SUPPORT_PHONE_NUMBER, false));
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
        return false;
    }
}
