package androidx.appcompat.view;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat's ContextThemeWrapper (served only as an AAR that this Maven
 * build cannot use): the framework's android.view.ContextThemeWrapper.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
