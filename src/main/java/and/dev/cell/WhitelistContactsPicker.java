/*
 * Shows a floating picker that lets the user call the emergency number or a whitelisted number
 * from the blocking screen. The constructor inflates the layout, then starts a background thread
 * that builds a list dialog: the emergency number first, then each comma-separated whitelisted
 * number, each labelled with its contact name where contacts permission allows. Creating and
 * showing that dialog are posted in order to the main looper through mHandler. Tapping a row opens
 * a confirmation dialog whose OK button calls callWhiteListNumber. Both dialogs live in fields so
 * dismissDialogs can close them when the window is hidden or the view detached.
 */
package and.dev.cell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ViewConstructor")
class WhitelistContactsPicker extends RelativeLayout {

    Context mContext;
    /**
     * Owner of the floating views; every cancel, outside tap or placed call ends in its
     * removeAllFloatingViews, which takes this picker off screen.
     */
    BlockingScreenViewBase mBlockingScreenService;
    /**
     * Bound to the main looper; runOnUiThread posts through it, so it must be set before the
     * background thread in displayContactsPicker starts posting.
     */
    Handler mHandler;

    /**
     * The per-row confirmation dialog; each row tap overwrites it, so only the most recent one is
     * reachable from dismissDialogs.
     */
    private Dialog dialog;

    /**
     * The list dialog; once built it is kept, and displayContactsPicker only shows it again
     * instead of rebuilding.
     */
    private Dialog alertDialog;


    public WhitelistContactsPicker(@NonNull Context context, BlockingScreenViewBase blockingScreenService) {
        super(context);
        try {
            mContext = context;
            mBlockingScreenService = blockingScreenService;


            // Inflating into this view itself is what lets findViewById here and for the progress
            // indicator in displayContactsPicker resolve against the picker layout.
            inflate(context, R.layout.whitelist_contacts_picker, this);


            // Created before displayContactsPicker runs, because that method's thread posts
            // through mHandler straight away.
            mHandler = new Handler(Looper.getMainLooper());

            displayContactsPicker();

            // A tap on the area around the dialog closes the whole picker by removing all floating
            // views, not just the dialog.
            findViewById(R.id.outsideWhitelistContactsPicker).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mBlockingScreenService.removeAllFloatingViews();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE, such as INVISIBLE or GONE, closes both dialogs so they do
        // not stay on screen after the picker's window is hidden.
        if (visibility != View.VISIBLE) try {
            dismissDialogs();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            dismissDialogs();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Neither field is set back to null, so later calls dismiss and cancel the same instances
     * again; each dialog is handled in its own null check.
     */
    private void dismissDialogs() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog.cancel();

            }

            if (dialog != null) {
                dialog.dismiss();
                dialog.cancel();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Returns the emergency number plus each whitelisted number, so a setting of "a,b" gives three
     * entries with the emergency entry at index 0. If an exception is thrown partway, the entries
     * added so far are still returned.
     */
    private List<WhiteListContact> getWhitelistContacts() {
        List<WhiteListContact> mList = new ArrayList<>();
        try {
            mList.add(new WhiteListContact(getContactDisplayNameByNumber(Policy.getEmergencyNumber()), Policy.getEmergencyNumber()));
            List<String> whiteListedNumbers = getWhiteListNumbers();
            for (String whiteListedNumber : whiteListedNumbers) {
                mList.add(new WhiteListContact(getContactDisplayNameByNumber(whiteListedNumber), whiteListedNumber));
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return mList;
    }

    /**
     * Nothing happens when CellService.service is null, and a missing CALL_PHONE permission
     * returns after only a log line. In both cases the blocking screen stays in place.
     */
    private void callWhiteListNumber(String whiteListedNumber) {
        try {
            if (CellService.service != null) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + whiteListedNumber));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!Permissions.checkPermission(mContext, Manifest.permission.CALL_PHONE)) {
                    GeneralInfo.log("Unable to dial whitelisted number, permission denied for CALL_PHONE");
                    return;
                }
                // The match is an exact string comparison, so a whitelisted number equal to the
                // emergency number also takes this path. This path records the emergency call and
                // asks the service to hide the blocking screen, in addition to removing the
                // floating views.
                if (whiteListedNumber.equals(Policy.getEmergencyNumber())) {
                    GeneralInfo.log("hiding blocking screen because calling emergency number");
                    Globals.startedEmergencyCall();
                    mBlockingScreenService.removeAllFloatingViews();
                    BlockingScreenService.start(mContext, "and.dev.cell.ACTION_HIDE_BLOCKINGSCREEN");
                } else {
                    mBlockingScreenService.removeAllFloatingViews();
                }
                // The floating views are removed before the call activity starts, so the picker is
                // gone by the time the dialer appears.
                mContext.startActivity(callIntent);
                GeneralInfo.log("placed call to whitelisted number");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private List<String> getWhiteListNumbers() {
        List<String> whiteListNumbers;
        try {
            String whitelistNumbers = Policy.getOutgoingWhiteListedNumbers();
            // A limit of 0 drops trailing empty entries, so "a,b," yields two numbers. If the
            // setting is null, an exception is thrown and an empty list is returned. The Arrays.asList
            // result is fixed-size.
            whiteListNumbers = whitelistNumbers.isEmpty() ? new ArrayList<String>() : Arrays.asList(whitelistNumbers.split(",", 0));
        } catch (Exception e) {
            whiteListNumbers = new ArrayList<>();
            ExceptionTracker.log(e);
        }
        return whiteListNumbers;
    }


    /**
     * Falls back to the number itself, so a number with no matching contact, no permission or a
     * failed query is shown as its digits.
     */
    private String getContactDisplayNameByNumber(String number) {
        String name = number;
        try {
            boolean permissionCheck = true;
            // The lookup is skipped only when neither READ_CONTACTS nor WRITE_CONTACTS is granted;
            // either one alone lets it run.
            if (!Permissions.checkPermission(getContext(), Manifest.permission.READ_CONTACTS) && !Permissions.checkPermission(getContext(), Manifest.permission.WRITE_CONTACTS)) {
                GeneralInfo.log("unable to display whitelist contact name due to lack of permission");
                permissionCheck = false;
            }
            if (permissionCheck) {
                // Uri.encode keeps characters such as '+' or '#' from breaking the path segment of
                // the lookup URI.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                Cursor cursor = getContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    // When several contacts share the number, only the first row's display name is
                    // used.
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return name;
    }

    /**
     * The heavy work, the contact lookups, runs on a new thread. Dialog creation and show are
     * posted to the main looper. Calling this again after the dialog exists skips the build and
     * only posts a show.
     */
    private void displayContactsPicker() {
        try {
            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (alertDialog == null) {
                            GeneralInfo.log("building custom alert dialog builder with context: " + mContext);
                            final CustomAlertDialog builder = new CustomAlertDialog(mContext);

                            android.content.DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        mBlockingScreenService.removeAllFloatingViews();
                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }
                                }
                            };

                            LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (mLayoutInflater == null) {
                                // With no inflater the method returns before anything is posted,
                                // so no dialog appears and the progress indicator stays visible.
                                return;
                            }
                            @SuppressLint("InflateParams") final LinearLayout listViewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.whitelist_contacts_listview, null, false);

                            builder.setOnCancelListener(onCancelListener);

                            View okButton = listViewLayout.findViewById(R.id.positive_action);


                            // Despite the id, this button cancels the list dialog, and cancelling
                            // ends in removeAllFloatingViews through the cancel listener.
                            okButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    try {
                                        GeneralInfo.log("user clicked cancel on whitelist contacts picker");
                                        alertDialog.cancel();

                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }

                                }
                            });

                            final ListView mContactsPickerListView = listViewLayout.findViewById(R.id.whitelist_contacts_list);

                            // The contact-name lookups for every entry happen here on the
                            // background thread before the adapter is attached.
                            List<WhiteListContact> mList = getWhitelistContacts();
                            mContactsPickerListView.setAdapter(new WhitelistContactsAdapter(mContext, mList));


                            builder.setView(listViewLayout);


                            // Move focus to the button once the list is laid out, then stop listening
                            mContactsPickerListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {
                                    try {
                                        final ViewTreeObserver.OnPreDrawListener onPreDrawListener = this;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (listViewLayout.findViewById(R.id.positive_action).requestFocus()) {
                                                        mContactsPickerListView.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
                                                    }
                                                } catch (Exception e3) {
                                                    ExceptionTracker.log(e3);
                                                }
                                            }
                                        });
                                    } catch (Exception e2) {
                                        ExceptionTracker.log(e2);
                                    }

                                    return true;
                                }
                            });

                            // This runnable is posted before the show runnable below on the same
                            // main-looper handler. The handler runs them first in, first out, so
                            // alertDialog is assigned before show() is called.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        alertDialog = builder.create();

                                        Window window = alertDialog.getWindow();
                                        if (window != null) {
                                            // When the context is not the blocking screen
                                            // activity, the window is given the type from
                                            // Utils.getInputLayer so it can be shown from a
                                            // non-activity context.
                                            if (!(mContext instanceof BlockingScreenActivityBase)) {
                                                GeneralInfo.log("setting type to input layer type");
                                                window.setType(Utils.getInputLayer());
                                            }
                                            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // Clearing FLAG_NOT_TOUCH_MODAL means touches outside
                                            // the dialog are not passed to windows behind it.
                                            // Clearing FLAG_DIM_BEHIND leaves the blocking screen
                                            // undimmed.
                                            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                                        }

                                        // This listener is set on the created dialog itself. Like
                                        // the one passed to the builder, it removes all floating
                                        // views, and it also logs the cancel.
                                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                try {
                                                    mBlockingScreenService.removeAllFloatingViews();
                                                    GeneralInfo.log("cancelled contacts picker");
                                                } catch (Exception e) {
                                                    ExceptionTracker.log(e);
                                                }
                                            }
                                        });

                                        // Hides the picker's progress indicator once the dialog
                                        // exists; this runs on the main thread because it touches
                                        // this view.
                                        findViewById(R.id.contacts_picker_progress).setVisibility(INVISIBLE);
                                    } catch (Exception e2) {
                                        ExceptionTracker.log(e2);
                                    }
                                }
                            });

                        }
                        // This show is posted even when the dialog was built earlier, which is how
                        // a repeat call redisplays the existing dialog.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    alertDialog.show();
                                    GeneralInfo.log("blocking screen whitelist contacts picker shown");

                                } catch (Exception e) {
                                    ExceptionTracker.log(e);
                                }
                            }
                        });
                    } catch (Exception e1) {
                        ExceptionTracker.log(e1);
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Always posts, even when already on the main thread, so the runnable runs after work already
     * queued instead of immediately.
     */
    public void runOnUiThread(Runnable runnable) {
        try {
            mHandler.post(runnable);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Adapter over a fixed list built once by getWhitelistContacts. Row ids are simply positions,
     * and each row shows only the contact name.
     */
    class WhitelistContactsAdapter extends BaseAdapter {

        final Context mContext;
        private final List<WhiteListContact> mContactsList;


        WhitelistContactsAdapter(Context context, List<WhiteListContact> contactsList) {
            mContext = context;
            mContactsList = contactsList;
        }

        @Override
        public int getCount() {
            return mContactsList.size();
        }

        @Override
        public Object getItem(int position) {

            return mContactsList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                final TextView name;

                // Name and number are read per call and captured by the click listener below.
                // Because the listener is set again on every bind, a recycled row calls the
                // contact now at this position.
                final String contactName = mContactsList.get(position).mWhiteListName;
                final String contactNumber = mContactsList.get(position).mWhiteListNumber;

                // The row's TextView is kept as the view's tag, so recycled rows skip
                // findViewById.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.whitelist_contacts_listview_layout, parent, false);
                    name = convertView.findViewById(R.id.contact_name);

                    convertView.setTag(name);
                } else {
                    name = (TextView) convertView.getTag();
                }

                name.setText(contactName);

                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Each tap builds a new confirmation dialog and stores it in the outer
                            // dialog field, replacing any earlier reference.
                            final CustomAlertDialog builder = new CustomAlertDialog(mContext);
                            builder.setMessage(mContext.getResources().getString(R.string.blocking_screen_call) + " " + contactName);
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The call is placed first. dismissDialogs then closes
                                        // both the list and confirmation dialogs, and the floating
                                        // views are removed again even when the call path returned
                                        // early.
                                        callWhiteListNumber(contactNumber);
                                        dismissDialogs();
                                        mBlockingScreenService.removeAllFloatingViews();
                                    } catch (Exception e2) {
                                        ExceptionTracker.log(e2);
                                    }
                                }
                            };
                            builder.setPositiveButton(R.string.acc_activity_ok, okListener);
                            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        GeneralInfo.log("cancelled dial whitelisted number");
                                        // Closes only the confirmation dialog; the list dialog
                                        // stays open so another contact can be chosen.
                                        dialog.cancel();
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }
                                }
                            };
                            builder.setNegativeButton(R.string.boot_activity_cancel, cancelListener);
                            dialog = builder.create();

                            if (dialog.getWindow() != null) {
                                // Same window-type rule as the list dialog. Unlike that dialog,
                                // this one dims what is behind it to 60 percent.
                                if (!(mContext instanceof BlockingScreenActivityBase)) {
                                    dialog.getWindow().setType(Utils.getInputLayer());
                                }
                                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                dialog.getWindow().setDimAmount(0.60f);
                            }


                            dialog.show();


                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
                return convertView;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            // Reached only when building the row throws, in which case the row view is null.
            return null;
        }
    }


    /**
     * Pairs a number with the label shown for it, which is the contact's display name or the
     * number itself when no name was found.
     */
    class WhiteListContact {
        final String mWhiteListName;
        final String mWhiteListNumber;

        WhiteListContact(String name, String number) {
            mWhiteListName = name;
            mWhiteListNumber = number;
        }
    }
}
