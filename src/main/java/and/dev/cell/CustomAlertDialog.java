/*
 * A dialog builder that records title, message, button labels and listeners itself, and on create
 * inflates its own layout and hands it to the base builder with setView. The layout is picked from
 * how many of the positive and negative slots are set and from the edit-text or gif flags, which
 * must be set before create. The custom buttons call the stored listeners with the dialog made by
 * create, so those handlers work only once create has run. The password field, its layout, the
 * progress container and the gif view exist only after create, which is why their getters and
 * setGifImageView return nothing or do nothing before then.
 */
package and.dev.cell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CustomAlertDialog extends AlertDialog.Builder {
    private String titleText;
    private String messageText;
    private String editTextHint;
    private String positiveText;
    private String negativeText;

    /**
     * Each count is 0 or 1, set to 1 by its setter; their sum picks the layout.
     */
    private int positiveCount;
    private int negativeCount;

    private DialogInterface.OnClickListener positiveClickListener;
    private DialogInterface.OnClickListener negativeClickListener;
    /**
     * Set in create; the custom button handlers read it to pass to listeners and to dismiss.
     */
    private AlertDialog alertDialog;
    private boolean hasEditText = false;
    private boolean hasGif = false;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordEditText;
    private FrameLayout progressBar;
    private ImageView gifImageView;
    private final Context context;

    /**
     * Must be set before create, since setViews copies it onto the edit text only then.
     */
    private TextView.OnEditorActionListener passwordListener;

    public CustomAlertDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
    }

    /**
     * Builds the custom content from the stored fields; any step that fails is logged and the
     * dialog keeps whatever view was set so far.
     */
    private void setViews() {
        try {
            int totalButtons = getTotalButtons();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customTitleView;
            if (inflater == null) {
                GeneralInfo.log("inflater is null in Custom Alert Dialog setViews");
                return;
            }
            // One button, for example only setPositiveButton called, uses the single-button
            // layout; two buttons use one of the double layouts.
            if (totalButtons == 1) {
                //1 button on screen
                customTitleView = inflater.inflate(R.layout.alert_dialog_single, null);

            } else if (totalButtons == 2) {
                //2 buttons on screen
                if(hasEditText){
                    // The edit-text layout wins over the gif layout when both flags are set.
                    customTitleView = inflater.inflate(R.layout.alert_dialog_double_with_edit_text, null);
                    progressBar = customTitleView.findViewById(R.id.containerProgressBar);
                    passwordLayout = customTitleView.findViewById(R.id.override_password);

                }else if(hasGif) {
                    customTitleView = inflater.inflate(R.layout.instructional_display, null);
                    gifImageView = customTitleView.findViewById(R.id.instructional_display);
                } else {
                    customTitleView = inflater.inflate(R.layout.alert_dialog_double, null);
                }

                final Button noButton = customTitleView.findViewById(R.id.negative_action);
                noButton.setText(negativeText);
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Listeners get 0 as the button index for both buttons, then the dialog is
                        // dismissed after the listener returns.
                        negativeClickListener.onClick(alertDialog, 0);
                        alertDialog.dismiss();
                        GeneralInfo.log("user clicked " + noButton.getText());
                    }
                });
            } else {
                // With no buttons set no custom view is attached, and the base builder's default
                // content is used.
                return;
            }

            if(hasEditText) {
                passwordLayout = customTitleView.findViewById(R.id.override_password);

                passwordEditText = (TextInputEditText) passwordLayout.getEditText();

                if (passwordEditText != null) {
                    passwordEditText.setOnEditorActionListener(passwordListener);
                    if(editTextHint != null){
                        passwordEditText.setHint(editTextHint);
                    }
                }
                //messageText -> alert message, shown only when set
                if(messageText != null) {
                    // In the edit-text layout the message view is made visible only when a message
                    // was given.
                    TextView message = customTitleView.findViewById(R.id.alert_message);
                    message.setVisibility(View.VISIBLE);
                    message.setText(messageText);
                }
            }else {
                //messageText -> alert message
                TextView message = customTitleView.findViewById(R.id.alert_message);
                // Here the text is set even when messageText is null.
                message.setText(messageText);
            }

            TextView title = customTitleView.findViewById(R.id.alert_title);
            final Button yesButton = customTitleView.findViewById(R.id.positive_action);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveClickListener.onClick(alertDialog, 0);

                    // With an edit text the dialog stays open after the positive listener, so the
                    // caller decides when to close it, for example after checking the password.
                    if(!hasEditText) {
                        alertDialog.dismiss();
                    }

                    GeneralInfo.log("user clicked " + yesButton.getText());
                }
            });

            if (titleText != null) {
                title.setText(titleText);
            } else {
                // Without a title the title view is removed from layout rather than left blank.
                title.setVisibility(View.GONE);
            }
            yesButton.setText(positiveText);
            // Hands the inflated view to the base builder, so this must run before super.create.
            setView(customTitleView);
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    void hasGif(){
        hasGif = true;
    }

    void hasEditText(boolean value){
        hasEditText = value;
    }

    /**
     * Has effect only after create with the gif flag set, because gifImageView is found in
     * setViews; AnimatedImageDrawable and ImageDecoder need API 28.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    void setGifImageView(int gif_res){
        if(gifImageView != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Decoding runs on a new thread and the result is set on the UI thread; a
                        // resource that is not animated fails the cast and is only logged.
                        AnimatedImageDrawable decodedAnimation =
                                (AnimatedImageDrawable)ImageDecoder.decodeDrawable(
                                        ImageDecoder.createSource(context.getResources(),
                                                gif_res));
                        decodedAnimation.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                        CellService.service.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    gifImageView.setImageDrawable(decodedAnimation);
                                    decodedAnimation.start();
                                }catch (Exception e){
                                    ExceptionTracker.log(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }).start();
        }
    }

    void setPasswordListener(TextView.OnEditorActionListener listener){
        passwordListener = listener;
    }

    /**
     * Returns null before create or when the dialog has no edit text.
     */
    TextInputEditText getPasswordEditText(){
        try{
            if(passwordEditText != null) {
                return passwordEditText;
            }
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return null;
    }

    TextInputLayout getPasswordLayout(){
        try{
            if(passwordLayout != null) {
                return passwordLayout;
            }
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return null;
    }

    public FrameLayout getProgressBar(){
        try{
            if(progressBar != null) {
                return progressBar;
            }
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return null;
    }

    private int getTotalButtons() {
        return positiveCount + negativeCount;
    }

    @Override
    public CustomAlertDialog setTitle(final int titleId) {
        // Resource ids are resolved to strings here so that the string setter below stores the
        // text.
        return setTitle(context.getResources().getString(titleId));
    }

    @Override
    public CustomAlertDialog setTitle(CharSequence title) {
        try{
            // A null title throws here, is logged, and the previous title is kept.
            titleText = title.toString();
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
        return this;
    }

    @Override
    public CustomAlertDialog setMessage(final int messageId) {
        return setMessage(context.getResources().getString(messageId));
    }

    @Override
    public CustomAlertDialog setMessage(CharSequence message) {
        try{
            messageText = message.toString();
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return this;
    }

    public CustomAlertDialog setEditTextHint(CharSequence hint){
        try{
            editTextHint = hint.toString();
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return this;
    }

    @Override
    public CustomAlertDialog setPositiveButton(final int positiveTextId,
                                               final DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getResources().getString(positiveTextId), listener);
    }

    @Override
    public CustomAlertDialog setPositiveButton(CharSequence positiveText,
                                               final DialogInterface.OnClickListener listener) {
        try{
            this.positiveText = positiveText.toString();
            positiveClickListener = listener;
            // Calling this again replaces the text and listener; the count stays 1.
            positiveCount = 1;
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return this;
    }

    @Override
    public CustomAlertDialog setNegativeButton(final int negativeTextId,
                                               final DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getResources().getString(negativeTextId), listener);
    }

    @Override
    public CustomAlertDialog setNegativeButton(CharSequence negativeText,
                                               final DialogInterface.OnClickListener listener) {
        try{
            this.negativeText = negativeText.toString();
            negativeClickListener = listener;
            negativeCount = 1;
        }catch (Exception e){
            ExceptionTracker.log(e);
        }
        return this;
    }

    @Override
    public CustomAlertDialog setNeutralButton(final int neutralTextId,
                                              final DialogInterface.OnClickListener listener) {
        // A neutral button takes the positive slot, so whichever of setPositiveButton or
        // setNeutralButton runs last sets that button.
        return setPositiveButton(context.getResources().getString(neutralTextId), listener);
    }

    @Override
    public CustomAlertDialog setNeutralButton(CharSequence neutralText,
                                              final DialogInterface.OnClickListener listener) {
        return setPositiveButton(neutralText, listener);
    }

    @Override
    public AlertDialog create() {
        // setViews must run before super.create so that setView is already applied when the dialog
        // is built.
        setViews();
        alertDialog = super.create();
        return alertDialog;
    }

    @Override
    public AlertDialog show() {
        GeneralInfo.log("dialog shown");
        // The base show goes through create, so the custom layout is built on this path too.
        return super.show();
    }
}
