package com.ixmenia.scanpen.scanpen_android.Helppers;

import android.os.AsyncTask;

/**
 * Stand-in for the check of an unlock key with the maker's licence server, which can't be had
 * here. The server always refuses the key.
 */
@SuppressWarnings("deprecation")
public class KeyUnlock extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... keys) {
        return false;
    }
}
