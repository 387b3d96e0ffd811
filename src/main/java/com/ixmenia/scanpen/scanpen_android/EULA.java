/*
 * Shows a licence dialog on the given activity that the user must answer with one of its two
 * buttons. Accepting hands over to SplashScreen.EULAAccepted, while declining only closes the
 * dialog.
 */
package com.ixmenia.scanpen.scanpen_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.ixmenia.scanpen.scanpen_android.Helppers.SplashScreen;

/**
 * Licence-agreement dialog shown once an unlock key is accepted. Accepting completes the unlock;
 * declining closes the dialog.
 */
public class EULA {
    private Activity mAct;

    public EULA(Activity act) {
        mAct = act;
    }

    public void show() {
        // Because of setCancelable(false), back or a tap outside cannot close the dialog; only a
        // button ends it.
        new AlertDialog.Builder(new ContextThemeWrapper(mAct, R.style.AlertDialogCustom))
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself after a button click, so this handler only
                        // passes the acceptance on.
                        SplashScreen.EULAAccepted();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing else is called, so declining does not complete the unlock.
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
