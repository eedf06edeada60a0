/*
 * Shows a message dialog with up to two buttons. Builder collects the message and each button's
 * text resource and listener. Its show creates the dialog, whose constructor inflates the layout,
 * then it fills the content text. bindButton then hides a button whose text resource is 0, or
 * wires it to call its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismiss.
 */
package com.linecorp.bravo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;

/**
 * A message dialog in the app's layout (selfie_custom_alert_dialog_layout) with one or two
 * buttons. A button closes the dialog after its listener, which may be null, has run.
 */
public class CustomAlertDialog extends Dialog {

    private CustomAlertDialog(Activity owner) {
        super(owner);
        // Android requires window features to be requested before any content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selfie_custom_alert_dialog_layout);
    }

    public static CustomAlertDialog show(Activity owner, int messageResId, int buttonResId,
            DialogInterface.OnClickListener listener) {
        // Only the positive button is set, so the negative one keeps text id 0 and is hidden.
        return new Builder(owner).setMessage(owner.getString(messageResId)).setPositiveButton(buttonResId, listener).show();
    }

    private void bindButton(int viewId, int textResId, final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) findViewById(viewId);
        // A text id of 0 marks a button that was never set up; it is removed from the layout
        // rather than shown blank.
        if (textResId == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(textResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomAlertDialog.this, which);
                }
                // Dismiss runs after the listener, so the listener still sees a showing dialog.
                dismiss();
            }
        });
    }

    /**
     * Every field starts as 0 or null. Unset buttons are therefore hidden, and an unset message
     * leaves the text view empty.
     */
    public static class Builder {
        private final Activity owner;
        private String message;
        private int positiveTextResId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextResId;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Activity owner) {
            this.owner = owner;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            this.positiveTextResId = textResId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            this.negativeTextResId = textResId;
            this.negativeListener = listener;
            return this;
        }

        public CustomAlertDialog show() {
            CustomAlertDialog dialog = new CustomAlertDialog(owner);
            ((TextView) dialog.findViewById(R.id.content)).setText(message);
            dialog.bindButton(R.id.button_positive, positiveTextResId, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.bindButton(R.id.button_negative, negativeTextResId, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // Both buttons are bound before showing, so no unbound button is ever visible.
            dialog.show();
            return dialog;
        }
    }
}
