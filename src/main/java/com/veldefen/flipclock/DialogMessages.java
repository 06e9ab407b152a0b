/*
 * Shows an informational alert dialog unless a boolean flag, stored under the caller's key in the
 * "minimalFacePrefs" preferences file, is already true. The dialog carries a checkbox inflated
 * from a layout. Ticking or unticking the checkbox writes the flag at once, so a ticked box
 * suppresses later calls that use the same key. The second overload can hide the checkbox.
 * getString supplies the checkbox label text.
 */
package com.veldefen.flipclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DialogMessages {

    private static final String SETTINGS_KEY = "minimalFacePrefs";

    /**
     * prefs is the key inside the "minimalFacePrefs" file; an absent key reads as false, so the
     * first call always shows the dialog.
     */
    public static void buildMyDialog(final Context context, final String prefs,  String message, String title){
        SharedPreferences p = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        boolean doNotShow = p.getBoolean(prefs, false);
        if(!doNotShow) {
            View checkBoxView = View.inflate(context, R.layout.dialog_checkbox, null);
            CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences p = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor pe = p.edit();
                    pe.putBoolean(prefs, isChecked);
                    // commit writes synchronously, so the flag is stored before the dialog closes;
                    // unticking writes false again.
                    pe.commit();
                }
            });
            checkBox.setText(getString(context, (R.string.dont_show)));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // The dialog cannot be cancelled with back or an outside touch, so OK is the only way
            // to close it; its listener is empty and the dialog's own click handling dismisses it.
            builder.setMessage(message)
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
        }
    }


    public static void buildMyDialog(final Context context, final String prefs,  String message, String title, boolean isHiddenCheckbox){
        SharedPreferences p = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        boolean doNotShow = p.getBoolean(prefs, false);
        if(!doNotShow) {
            View checkBoxView = View.inflate(context, R.layout.dialog_checkbox, null);
            CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            if(isHiddenCheckbox){
                // INVISIBLE keeps the checkbox's space in the layout. The user cannot tick it, so
                // nothing in this dialog sets the flag and the dialog keeps appearing on every
                // call.
                checkBox.setVisibility(View.INVISIBLE);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences p = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor pe = p.edit();
                    pe.putBoolean(prefs, isChecked);
                    pe.commit();
                }
            });
            checkBox.setText(getString(context, (R.string.dont_show)));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message)
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
        }
    }

    public static String getString(Context context, int resourceId) {
        // getText returns a CharSequence; the cast holds for plain string resources.
        return (String) context.getResources().getText(resourceId);
    }
}
