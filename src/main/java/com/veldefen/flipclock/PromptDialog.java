/*
 * An AlertDialog builder that subclasses finish by implementing onOkClicked, which receives the
 * text typed into an optional EditText. With showInput, the builder adds a hint, the field and a
 * Cancel button, and the second constructor pre-fills the field with a colour as six hex digits.
 * Without showInput, only OK is added. The builder itself listens to both buttons, and create
 * rewires OK so that rejected input keeps the dialog open.
 */
package com.veldefen.flipclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private boolean showInput;
    /**
     * Created in both constructors even when not shown; its text is read only when showInput is
     * true.
     */
    private final EditText input;

    public PromptDialog(Context context, int title, int message, boolean showInput) {
        super(context);

        setTitle(title);
        setMessage(message);
        this.showInput = showInput;
        input = new EditText(context);
        if(showInput) {
            input.setHint(getContext().getResources().getString(R.string.hex_hint));
            setView(input);

            setNegativeButton(R.string.cancel, this);

        }
        setPositiveButton(R.string.ok, this);


    }
    public PromptDialog(Context context, int title, int message, boolean showInput, int color) {
        super(context);

        setTitle(title);
        setMessage(message);
        this.showInput = showInput;
        input = new EditText(context);
        if(showInput) {
            //Set default text with the color
            input.setHint(getContext().getResources().getString(R.string.hex_hint));
            setView(input);

            try {
                // Masking drops the alpha byte and %06X pads to six digits: 0xFF336699 becomes
                // "#336699", and 0xFF0000FF becomes "#0000FF".
                String hexColor = String.format("#%06X", (0xFFFFFF & color));
                input.setText(hexColor);
            } catch (Exception e){};

            setNegativeButton(R.string.cancel, this);
        }

        setPositiveButton(R.string.ok, this);
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        // The builder's buttons dismiss on every click; with the text field, OK is rewired once
        // the dialog shows, so that a false onOkClicked keeps it open.
        if (showInput) {
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(v -> onClick(dialog, DialogInterface.BUTTON_POSITIVE)));
        }
        return dialog;
    }

    /**
     * Subclasses may override this; by default it only dismisses.
     */
    public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

    public abstract boolean onOkClicked(String input);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Without the field, OK does nothing here, and the builder's own handling closes the
            // dialog.
            if(showInput) {
                // A false return from onOkClicked keeps the dialog open for another try.
                if (onOkClicked(input.getText().toString())) {
                    dialog.dismiss();
                }
            }
        }
        else {
            onCancelClicked(dialog);
        }
    }

}
