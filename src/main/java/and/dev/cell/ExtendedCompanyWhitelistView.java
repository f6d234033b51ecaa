/*
 * Shows a dialog that lists the intents of one whitelist shortcut, taken from
 * Policy.whitelistShortcuts by slot, and uses this View as its anchor. The constructor builds the
 * dialog; an attach-state listener shows it when the view is attached to a window and dismisses it
 * when the view is detached. Tapping a row tears down the dialog and the blocking screen's
 * floating views, then launches that row's intent. The cancel button and cancelling the dialog
 * both go through destroy, which does the same teardown without launching anything. The inner
 * adapter turns each Pair into a row, with the label from first and the intent from second.
 */
package and.dev.cell;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class ExtendedCompanyWhitelistView extends View {

    BlockingScreenViewBase mBlockingScreenView;
    private final WhitelistShortcut mShortcut;
    /**
     * Null after destroy. The attach listeners check it, so a destroyed view never shows or
     * dismisses a stale dialog.
     */
    Dialog dialog = null;

    ExtendedCompanyWhitelistView(Context context, int slot, BlockingScreenViewBase blockingScreenView){
        super(context);
        mBlockingScreenView = blockingScreenView;
        // Fetched before the try block, so a failed lookup for this slot leaves the constructor as
        // an exception instead of being logged.
        mShortcut = Policy.whitelistShortcuts.get(slot);
        try {
            if (dialog == null) {
                final CustomAlertDialog builder = new CustomAlertDialog(context);
                // Inflated without a parent, so the window size is set explicitly below rather
                // than coming from a parent's layout params.
                LinearLayout llayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.whitelist_extended_listview, null, false);
                llayout.findViewById(R.id.positive_action).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            GeneralInfo.log("user clicked cancel on extended company whitelist picker");
                            destroy();
                        } catch (Exception e){
                            ExceptionTracker.log(e);
                        }
                    }
                });
                TextView message = llayout.findViewById(R.id.extended_message);
                message.setText(mShortcut.getMessage());
                TextView title = llayout.findViewById(R.id.extended_title);
                title.setText(mShortcut.getTitle());
                ListView list = llayout.findViewById(R.id.whitelist_extended_list);
                list.setAdapter(new CustomExtendedCompanyWhitelistAdapter(getContext(), mShortcut));
                builder.setView(llayout);
                dialog = builder.create();
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    // Outside a BlockingScreenActivityBase there is no activity window to attach to,
                    // so the window type comes from Utils.getInputLayer.
                    if (!(context instanceof BlockingScreenActivityBase))
                        dialogWindow.setType(Utils.getInputLayer());
                    dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    // Clearing FLAG_NOT_TOUCH_MODAL makes the dialog window receive touches
                    // outside its bounds as well, so they do not reach windows behind it.
                    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
                // Back-press or outside-touch cancellation follows the same teardown path as the
                // cancel button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            destroy();
                        } catch (Exception e){
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            // Ties the dialog's visibility to this view's attachment, so removing the floating
            // view also hides the dialog.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (dialog != null)
                        dialog.show();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    void destroy(){
        try {
            if (dialog != null) {
                // Clearing the field afterwards means a repeat call to destroy, such as one from
                // the cancel listener, skips the dialog and only removes floating views.
                dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }
            // Runs even when the dialog is already gone, so every path out of the picker also
            // clears the blocking screen's floating views.
            mBlockingScreenView.removeAllFloatingViews();
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * Adapts the shortcut's list of (label, intent) pairs to list rows.
     */
    class CustomExtendedCompanyWhitelistAdapter extends BaseAdapter {
        final Context mContext;
        private final List<Pair<String, Intent>> mShortcut;
        private final WhitelistShortcut.Type type;

        CustomExtendedCompanyWhitelistAdapter(Context context, @NonNull WhitelistShortcut shortcut) {
            this.mContext = context;
            // Keeps the shortcut's own list reference, so the rows reflect that list as it stands
            // whenever the adapter is queried.
            this.mShortcut = shortcut.intents;
            this.type = shortcut.getType();
        }

        @Override
        public int getCount() {
            try {
                return mShortcut.size();
            } catch (Exception e){
                ExceptionTracker.log(e);
            }
            // Falls back to an empty list when reading the size fails, and getItem falls back to
            // null.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                return mShortcut.get(position);
            } catch (Exception e){
                ExceptionTracker.log(e);
            }
            return null;
        }

        String getItemString(int position) {
            try {
                return mShortcut.get(position).first;
            } catch (Exception e){
                ExceptionTracker.log(e);
            }
            return null;
        }

        Intent getItemIntent(int position) {
            try {
                return mShortcut.get(position).second;
            } catch (Exception e){
                ExceptionTracker.log(e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                TextView toBeSet;
                final String whitelistString = getItemString(position);
                final Intent whitelistIntent = getItemIntent(position);
                // View-holder pattern: the tag stores the TextView, so recycled rows skip
                // findViewById.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Without an inflater service, no row view is produced.
                    if (vi == null)
                        return null;
                    convertView = vi.inflate(R.layout.whitelist_contacts_listview_layout, parent, false);
                    toBeSet = convertView.findViewById(R.id.contact_name);
                    convertView.setTag(toBeSet);
                } else {
                    toBeSet = (TextView) convertView.getTag();
                }

                toBeSet.setText(whitelistString);

                // The listener is replaced on every bind, so a recycled row launches the intent
                // for its current position, not the one it first showed.
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            GeneralInfo.log("starting extended whitelist intent for : " + whitelistString);
                            // ACTION_DONT_FOREGROUND is skipped only when getBlockPhoneDialer() is
                            // 1 and the shortcut is PHONE type. A PHONE shortcut with a value of
                            // 0, or any other type, still sends it.
                            if (!(Policy.getBlockPhoneDialer() == 1 && type == WhitelistShortcut.Type.PHONE))
                                BlockingScreenService.start(getContext(), "and.dev.cell.ACTION_DONT_FOREGROUND");
                            destroy();
                            mBlockingScreenView.removeAllFloatingViews();
                            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
                            // Activity. The flag is added to the stored intent itself, so it stays
                            // on that intent for later launches.
                            whitelistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(whitelistIntent);
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });

                return convertView;
            } catch (Exception e){
                ExceptionTracker.log(e);
            }
            return null;
        }
    }
}
