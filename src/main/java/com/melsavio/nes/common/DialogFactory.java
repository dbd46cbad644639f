/*
 * Builds and shows the rating prompt. Both buttons are routed through one shared listener that
 * picks the caller's callback by button.
 */
package com.melsavio.nes.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import nostalgia.appnes.R;

public class DialogFactory {

    /**
     * Asks for a rating. Either button dismisses the dialog and then calls its listener with the
     * button's view.
     */
    public static AlertDialog showPraiseDialog(Activity activity, final View.OnClickListener cancel,
                                               final View.OnClickListener ok) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.praise_message)
                .create();
        // The listener compares which with BUTTON_POSITIVE, so ok gets the positive click and
        // cancel gets every other click; each callback receives the Button that getButton looks up
        // by that same constant.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                (which == DialogInterface.BUTTON_POSITIVE ? ok : cancel).onClick(dialog.getButton(which));
            }
        };
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.praise_cancel), listener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.praise_ok), listener);
        // The dialog comes back already showing, so callers can keep the reference to dismiss it
        // themselves.
        dialog.show();
        return dialog;
    }
}
