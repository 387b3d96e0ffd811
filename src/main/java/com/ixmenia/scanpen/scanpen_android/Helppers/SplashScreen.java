/*
 * Holds a non-cancelable splash dialog on screen until the speech engine, permissions and storage
 * have all reported ready, then either dismisses it or, when no purchase source applies, shows a
 * purchase or key-entry prompt. All state is static, so showSplashScreen must be called first
 * because it sets the context, activity and billing instance that the later methods use. Each
 * readiness callback sets its flag and calls removeSplash, so whichever arrives last is the one
 * that can dismiss the dialog. Purchase state comes from java.util.prefs, the billing service and
 * the install time, and a valid key leads through the EULA to EULAAccepted, which records the
 * purchase.
 */
package com.ixmenia.scanpen.scanpen_android.Helppers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.ixmenia.scanpen.scanpen_android.Billing.BillingService;
import com.ixmenia.scanpen.scanpen_android.EULA;
import com.ixmenia.scanpen.scanpen_android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

public class SplashScreen {

    /**
     * Speech engine state: notLoaded until TTSEngine's init callback reports, noVoices when no
     * voice list could be built, Voices when it could.
     */
    private enum EngineCases {notLoaded, noVoices, Voices}

    /**
     * Set back to null once dismissed, so later checks for null skip a second dismissal.
     */
    private static Dialog splashDialog;
    private static EngineCases engineLoaded = EngineCases.notLoaded;
    private static boolean permissionsLoaded = false;
    private static boolean storageFree = false;
    private static boolean startingSettings = false;
    /**
     * Key under which the purchased flag is stored in the preferences node named after the
     * activity class.
     */
    private static String purchaseID = "Purchased";
    private static Context mContext;
    private static Activity mAct;
    public static BillingService billing;

    /**
     * Stores the activity as both context and activity and fetches the billing instance.
     * setCancelable(false) keeps the back button from closing the splash, so only removeSplash or
     * the voice error dialog can dismiss it.
     */
    public static void showSplashScreen(Activity mC) {
        mContext = mC;
        mAct = mC;
        billing = billing.getInstance(mContext);
        splashDialog = new Dialog(mContext, R.style.SplashScreen);
        splashDialog.setContentView(R.layout.splashscreen);
        splashDialog.setCancelable(false);
        splashDialog.show();
    }

    private static void removeSplash() {
        Log.d("splash removed: ", "success!");
        // Does nothing until all three readiness flags are set and the splash is still showing.
        // For example, if storage and permissions report first, only the later engineLoaded call
        // gets past this check.
        if (splashDialog != null && engineLoaded == EngineCases.Voices && permissionsLoaded && storageFree) {
            // The prompt appears only when all three purchase sources say no: the stored flag, the
            // install-time trial check and the billing service.
            if (!getPurchased() && !installInTrial()  && !billing.getPurchased()) {
                // Without a connection the purchase path cannot run, so an error that only offers
                // to close the app is shown instead.
                if (!isOnline() ) {
                    displayInternetError();
                } else {
                    Log.d("ixmenia.scanpen", "payment called: billing" + billing.getPurchased().toString());
                    // The splash stays open behind this dialog and is removed only when a later
                    // call, such as unlockPurchased, runs this method again and a purchase source
                    // now says yes.
                    new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom))
                            .setMessage(R.string.trailEndedMessage)
                            .setTitle(R.string.Purchase)
                            .setPositiveButton(R.string.Purchase, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    billing.unlockScanPen(mAct);
                                }
                            })
                            .setNegativeButton(R.string.UseKey, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showKeyUnlockDialog(mContext, mAct);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            } else {
                Log.d("ixmenia.scanpen", "purchased: " + billing.getPurchased());
                splashDialog.dismiss();
                splashDialog = null;
                // Billing is released only here, after the splash is gone.
                billing.destroy();
            }
        } else if (splashDialog != null) {
            if (engineLoaded == EngineCases.noVoices) {
            }
        }
    }

    /**
     * Builds a single-line text prompt whose AllCaps filter upper-cases typed characters, and
     * passes the entered text to unlockWithKey on OK; Cancel just closes it.
     */
    public static void showKeyUnlockDialog(final Context context, final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setTitle(R.string.EnterKey);

// Set up the input
        final EditText input = new EditText(context);
        input.setTextColor(Color.BLACK);
        input.setAllCaps(true);

        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userInput = input.getText().toString();
                unlockWithKey(userInput, context, act);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Returns true when an active network exists and is connected or connecting; a null active
     * network gives false.
     */
    private static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mAct.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Only logs the first install time of this package; a missing package is logged as a stack
     * trace.
     */
    private static void displayInstallDate() {
        // Get package manager
        PackageManager packageManager = mContext.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.ixmenia.scanpen.scanpen_android", PackageManager.GET_PERMISSIONS);

            // Install date will be in milliseconds
            Date installDate = new Date(packageInfo.firstInstallTime);
            Log.d("ixmenia.scanpen", "install date = " + installDate.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the package's first install time with a fixed cutoff, then compares now with
     * install time plus 15 days. Every branch, including both exception handlers, returns true.
     */
    private static boolean installInTrial() {
        // Get package manager
        PackageManager packageManager = mContext.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.ixmenia.scanpen.scanpen_android", PackageManager.GET_PERMISSIONS);

            // Install date will be in milliseconds
            Date installDate = new Date(packageInfo.firstInstallTime);
            Log.d("ixmenia.scanpen", "install date = " + installDate.toString());
            Date end;
            // SimpleDateFormat parses in the default time zone, so the cutoff is local midnight of
            // that day.
            end = new SimpleDateFormat("dd/MM/yyyy").parse("03/01/2017");

            //if installed before date then allow
            if (installDate.before(end)) {
                return true;
            } else {
                //if installed near the date compare now to date plus 15
                Date now = Calendar.getInstance().getTime();
                Calendar c = Calendar.getInstance();
                c.setTime(installDate);
                // Calendar.add rolls over into the next month, so an install on the 20th of a
                // 31-day month gives an end on the 4th of the next month.
                c.add(Calendar.DATE, 15);

                if (now.before(c.getTime())) {
                    return true;
                } else {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True only while the current time is before the same fixed cutoff; a parse failure gives
     * false.
     */
    private static boolean inTrial() {
        try {
            Date now = new Date();
            Date end = new SimpleDateFormat("dd/MM/yyyy").parse("03/01/2017");

            if (now.before(end)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by TTSEngine's init callback when a voice list was built; like the other readiness
     * signals, it retries removeSplash.
     */
    static void engineLoaded() {
        engineLoaded = EngineCases.Voices;
        removeSplash();
    }

    /**
     * Does not call removeSplash, so the splash remains; the voice error is not shown while
     * startingSettings is true.
     */
    static void engineNotLoaded() {
        engineLoaded = EngineCases.noVoices;
        if (!startingSettings)
            displayVoiceError();
    }

    /**
     * Setting this true keeps engineNotLoaded from showing the voice error dialog.
     */
    public static void setStartingSettings(boolean set) {
        startingSettings = set;
    }

    private static void displayVoiceError() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
        builder.setMessage(R.string.voice_error_novoice)
                .setTitle(R.string.voice_error_title)
                .setNegativeButton(R.string.permission_error_ok, new DialogInterface.OnClickListener() {
                    // Dismissing here closes the splash without the readiness or purchase checks
                    // in removeSplash.
                    public void onClick(DialogInterface dialog, int id) {
                        if (splashDialog != null) {
                            splashDialog.dismiss();
                            splashDialog = null;
                        }
                    }
                })
                .setPositiveButton(R.string.change_engine, new DialogInterface.OnClickListener() {
                    // Opens the system text-to-speech settings and marks the engine as having
                    // voices, but does not call removeSplash, so the splash goes only when another
                    // readiness signal runs it.
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        mAct.startActivity(intent);
                        engineLoaded = EngineCases.Voices;
                    }
                })
                .setCancelable(false)
                .show();
    }

    private static void displayInternetError() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
        builder.setMessage(R.string.Trail_End_noConnection)
                .setTitle(R.string.No_Connection_title)
                .setNeutralButton(R.string.permission_error_ok, new DialogInterface.OnClickListener() {
                    // finishAffinity closes this activity and the ones below it in the same task,
                    // so the app exits while the splash is still up.
                    public void onClick(DialogInterface dialog, int id) {
                        if (splashDialog != null) {
                            mAct.finishAffinity();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Readiness signal for permissions; like storageFree and engineLoaded, it sets a flag and
     * retries removeSplash.
     */
    public static void permissionsLoaded() {
        permissionsLoaded = true;
        removeSplash();
    }

    public static void storageFree() {
        storageFree = true;
        removeSplash();
    }

    /**
     * Sets no flag; it reruns removeSplash so that a purchase now recorded by the billing service
     * can pass the purchase check.
     */
    public static void unlockPurchased() {
        removeSplash();
    }

    /**
     * Runs KeyUnlock with the code and waits on the calling thread through get() for its Boolean.
     * True shows the EULA, false offers to re-enter the key, and an interrupt or task failure is
     * only logged, with no dialog.
     */
    protected static void unlockWithKey(String code, final Context context, final Activity act) {

        KeyUnlock key = new KeyUnlock();
        AsyncTask<String, Void, Boolean> result = key.execute(code);

        try {
            if (result.get()) {
                EULA mEULA = new EULA(act);
                mEULA.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                builder.setTitle(R.string.Invalid_Key_error);
                builder.setMessage(R.string.Try_again_message);
                builder.setPositiveButton(R.string.Renter_Message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showKeyUnlockDialog(context, act);
                    }
                });
                builder.show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public static boolean getPurchased() {
        // Reads from the java.util.prefs node named after the activity's class and gives false
        // when no value has been stored.
        return Preferences.userRoot().node(mAct.getClass().getName()).getBoolean(purchaseID, false);
    }

    public static void setPurchased() {
        Preferences.userRoot().node(mAct.getClass().getName()).putBoolean(purchaseID, true);
    }

    /**
     * Records the purchase before showing the confirmation; it does not call removeSplash itself.
     */
    public static void EULAAccepted() {
        setPurchased();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
        builder.setTitle("ClaroPDF Unlocked");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
