/*
 * Wraps one TextToSpeech instance. Construction starts engine init without waiting for it, and the
 * init callback sets the default locale, asks the Global_Strings application object to build the
 * voice list and reports the outcome to SplashScreen. Callers then set the text and speed and call
 * speak, which picks the voice saved in shared preferences or a fallback before queueing the
 * utterance. The application context must be a Global_Strings, since every voice lookup casts it.
 */
package com.ixmenia.scanpen.scanpen_android.Helppers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

public class TTSEngine {

    private static final String TAG = "TTSEngine: ";

    private Context mContext;
    private TextToSpeech mTTSEngine;
    private String speakText;
    private UtteranceProgressListener mListener;
    /**
     * Speech rates chosen by index 0 to 9 in setVoiceSpeed; index 3 is normal speed 1.0.
     */
    private float[] speedValues = new float[]{0.5f, 0.7f, 0.85f, 1f,
            1.2f, 1.35f, 1.5f, 1.7f, 1.85f, 2.0f};

    public TTSEngine(Context context) {
        mContext = context;
        mTTSEngine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Only a non-error status is handled; on error SplashScreen is not told, so its
                // engine state stays notLoaded.
                if (status != TextToSpeech.ERROR) {
                    mTTSEngine.setLanguage(Locale.getDefault());
                    Log.v(TAG, "Default set to: " + Locale.getDefault().toString());

                    ((Global_Strings) mContext.getApplicationContext()).setDefaultValue(Locale.getDefault().getDisplayLanguage() + " " + Locale.getDefault().getISO3Country());
                    // A false result means no voice list could be built, and this decides which
                    // SplashScreen readiness signal is sent.
                    if (!((Global_Strings) mContext.getApplicationContext()).setVoiceList(mTTSEngine)) {
                        SplashScreen.engineNotLoaded();
                    } else {
                        SplashScreen.engineLoaded();
                    }
                    // Attaches a listener that was stored by setProgressListener before the engine
                    // object existed.
                    if (mListener != null) {
                        mTTSEngine.setOnUtteranceProgressListener(mListener);
                    }
                }
            }
        });
    }

    /**
     * Keeps the listener for onInit when no engine object exists yet; otherwise it attaches the
     * listener at once.
     */
    public void setProgressListener(final UtteranceProgressListener listener) {
        if (mTTSEngine == null) {
            mListener = listener;
        } else {
            mTTSEngine.setOnUtteranceProgressListener(listener);
        }
    }

    /**
     * index must be 0 to 9, or an ArrayIndexOutOfBoundsException is thrown; for example, index 6
     * sets rate 1.5.
     */
    public void setVoiceSpeed(int index) {
        mTTSEngine.setSpeechRate(speedValues[index]);
        Log.v("Speech Rate:", "speech index = " + speedValues[index]);
    }

    public void setSpeakText(String text) {
        speakText = text;
    }

    public void StopSpeech() {
        if (mTTSEngine.isSpeaking()) {
            mTTSEngine.stop();
        }
    }

    public TextToSpeech getTTSEngine() {
        return mTTSEngine;
    }

    public Set<android.speech.tts.Voice> getVoices() { return mTTSEngine.getVoices(); }

    public boolean isSeaking() { return mTTSEngine.isSpeaking(); }

    public void close() {
        StopSpeech();
        Log.v(TAG, "TTS Destroyed");
    }

    /**
     * Returns false when neither the saved voice nor the default voice is known, or when
     * Global_Strings cannot apply it. QUEUE_FLUSH drops anything still queued, and the utterance
     * id is this object's hash code.
     */
    public synchronized Boolean speak() throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Falls back to the current voice value when the voice_list preference has never been set.
        String value = prefs.getString("voice_list", ((Global_Strings) mContext.getApplicationContext()).getCurrentVoiceValue());

        if (!((Global_Strings) mContext.getApplicationContext()).getValueExists(value)) {
            value = ((Global_Strings) mContext.getApplicationContext()).getDefaultValue();
            if (value == null) {
                return false;
            }
        }

        if (!((Global_Strings) mContext.getApplicationContext()).setVoice(mTTSEngine, value)) {
            return false;
        }

        String id = this.hashCode() + "";
        if (mTTSEngine.speak(speakText, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.ERROR) {
            return true;
        }
        return false;
    }
}
