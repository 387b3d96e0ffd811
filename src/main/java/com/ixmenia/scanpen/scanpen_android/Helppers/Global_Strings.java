/*
 * Keeps app-wide state for the scanner: which text-to-speech engine is the device default, the
 * sorted list of voice or language labels it offers, the label chosen as default and as current,
 * and the analytics, flash and camera flags. Callers run setVoiceList first. It identifies the
 * engine through checkNewEngine, counts the supported entries, fills valuesList and that engine's
 * label-to-voice map, and sorts the labels. setVoice then looks a chosen label up in that map and
 * applies it to the speech engine. checkNewEngine shares the newEngine flag with getEngine, so a
 * change of default engine drops the cached list, default and current voice, and the next
 * getEngine call builds a fresh wrapper.
 */
package com.ixmenia.scanpen.scanpen_android.Helppers;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends Application, which supplies the base context, package manager and default shared
 * preferences used below; all caches live as fields of this instance.
 */
public class Global_Strings  extends Application {
    /**
     * Label-to-Voice map for the SAMSUNG, VOCALIZER and ACAPELA engine types, filled by
     * setUpLanguageMapSV and read by setVoice and getCurrentVoice.
     */
    private Map<CharSequence, Voice> langCodes = null;
    /**
     * Label-to-Locale map for the GOOGLE engine type, filled from getAvailableLanguages by
     * setUpLanguageMapG.
     */
    private Map<CharSequence, Locale> googleLangCodes = null;
    /**
     * Label-to-"language country name" map for the IVONA engine type; setVoice splits each value
     * on spaces to rebuild a three-part Locale.
     */
    private Map<CharSequence, CharSequence> ivonaLangCodes = null;
    /**
     * Single-entry map for the CEREPROC engine type, keyed by the last segment of the engine's
     * package name.
     */
    private Map<CharSequence, CharSequence> cereprocLangCodes = null;
    /**
     * Holds a preference-style value to be matched, such as "English United States". After a fill
     * pass finds a match, it holds the matching label itself.
     */
    private String defaultValue;
    /**
     * True only when the latest fill pass found a label matching defaultValue; cleared on an
     * engine change and at the start of every fill pass.
     */
    private boolean defaultSet;
    /**
     * Labels shown to the user. The array is sized by a counting pass and sorted in place. It
     * stays null until it is built, and is set to null again when the engine changes.
     */
    private CharSequence[] valuesList = null;
    /**
     * Alias of the array being sorted, so quickSort and exchangeNames can work with indices alone.
     */
    private CharSequence[] array;
    /**
     * Package name of the default engine seen by the last check; checkNewEngine compares against
     * it.
     */
    private String lastEngine = null;
    public enum TTSEngine
	{
		SAMSUNG, GOOGLE, VOCALIZER, ACAPELA, IVONA, CEREPROC, ENHANCED
	}
	/**
	 * Starts true, so the first getEngine call builds a wrapper and the first setVoiceList call
	 * builds the list.
	 */
	private boolean newEngine ;
	/**
	 * Set from the default engine's package name. When no case matches, it keeps its previous
	 * value, or null before the first match.
	 */
	TTSEngine engineType;
    private String currentVoiceValue;
    /**
     * Wrapper built over the application base context and rebuilt by getEngine whenever newEngine
     * is true.
     */
    private com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine mEngine;
    private Tracker mTracker;
    private static final String TAG = "Global Strings";
    private boolean mCameraAvailable = false;

    public Global_Strings()
    {
        newEngine = true;
        defaultSet = false;
    }

    /**
     * Builds a new wrapper when none exists, when the last engine check saw a different package,
     * or when force is true; otherwise it returns the cached one. newEngine is not cleared here,
     * so until a later check sees the same package again, every call builds another instance.
     */
    public com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine getEngine(boolean force){
        if (mEngine == null || newEngine || force)
            mEngine = new com.ixmenia.scanpen.scanpen_android.Helppers.TTSEngine(this.getBaseContext());

        return mEngine;
    }
    /**
     * Returns the matched default label. Otherwise it returns the first entry of the sorted list,
     * or null when no list is built or the list is empty. Example: with list ["English (UK) ",
     * "French "] and no match, the result is "English (UK) ".
     */
    public String getDefaultValue(){
        // Also checks the stored label against every map, so a label that no map holds falls back
        // to the head of the list even when defaultSet is true.
        if (!defaultSet || !getValueExists(defaultValue)) {
            if (valuesList != null && valuesList.length != 0) {
                return valuesList[0].toString();
            }
            else
                return null;
        }
        return defaultValue;
    }

    /**
     * Checks the label against all four maps in turn and skips any map that is still null. A hit
     * in any map counts, including one filled while an earlier engine was the default, because
     * checkNewEngine does not clear the maps.
     */
    public boolean getValueExists(String value){
        if (langCodes != null){
            if (langCodes.get(value) != null) {
                return true;
            }
        }
        if (googleLangCodes != null){
            if (googleLangCodes.get(value) != null) {
                return true;
            }
        }
        if (ivonaLangCodes != null){
            if (ivonaLangCodes.get(value) != null) {
                return true;
            }
        }
        if (cereprocLangCodes != null){
            if (cereprocLangCodes.get(value) != null) {
                return true;
            }
        }

        return false;
    }
    /**
     * Ignored once a fill pass has matched a default, so a later preference value cannot overwrite
     * the matched label until the next pass or engine change clears defaultSet.
     */
    public void setDefaultValue(String defaultValue){
        if (!defaultSet){
            this.defaultValue = defaultValue;
        }
    }

    public String getCurrentVoiceValue(){
        return currentVoiceValue;
    }
    public void setCurrentVoiceValue(String currentVoiceValue){
        this.currentVoiceValue = currentVoiceValue;
    }

    public Boolean getNewEngine(){
        return newEngine;
    }

    
    /**
     * Detects the default engine the same way setVoiceList does, but builds no list, and returns
     * whether the package differs from the one seen last. A package that is matched neither by a
     * case nor by the prefix check leaves engineType and newEngine as they were.
     */
    public Boolean getNewEngine(TextToSpeech t2sEngine)
    {
    	switch (t2sEngine.getDefaultEngine())
    	{
        	//for Samsung TTS
			case("com.samsung.SMT"):
			checkNewEngine("com.samsung.SMT");
	        engineType = TTSEngine.SAMSUNG;
	        break;

	        
	        //for Google TTS
			case("com.google.android.tts"):
			checkNewEngine("com.google.android.tts");
	        engineType = TTSEngine.GOOGLE;
	        break;
	        
	        
	        //for vocalizer TTS
			case("es.codefactory.vocalizertts"):
			checkNewEngine("es.codefactory.vocalizertts");
	        engineType = TTSEngine.VOCALIZER;
	        break;
	        
	        
	        //for acapela
			case("com.acapelagroup.android.tts"):
			checkNewEngine("com.acapelagroup.android.tts");
	        engineType = TTSEngine.ACAPELA;
	        break;
			
			//for ivona
			case("com.ivona.tts"):
			checkNewEngine("com.ivona.tts");
			engineType = TTSEngine.IVONA;
			break;

			// These packages are matched by the shared prefix rather than by an exact name, so any
			// package containing it maps to CEREPROC.
			default:
                //for CereProc
                if (t2sEngine.getDefaultEngine().contains("com.cereproc."))
                {
                    checkNewEngine(t2sEngine.getDefaultEngine());
                    engineType = TTSEngine.CEREPROC;
                }

    	}
		// Reflects the checkNewEngine call above; false means the same package was seen on the
		// previous check.
		return newEngine;
    }
    
    
	public TTSEngine getEngineType()
	{
		return engineType;
	}
	public void setNewEngine (Boolean newEngine){
        this.newEngine = newEngine;
    }

    public CharSequence[] getValuesList(){
        return valuesList;
    }

    /**
     * Applies a label to the speech engine according to the current engineType. It returns false
     * for a null label, or, on the Voice-based types, when neither the label nor the stored
     * default is in langCodes. CEREPROC and ENHANCED change nothing and return true.
     */
    public Boolean setVoice(TextToSpeech t2s, String defaultValue){
        if (defaultValue == null){
           return false;
        }

        //Applies Selected Language to Engine
        if (engineType == TTSEngine.SAMSUNG || engineType == TTSEngine.VOCALIZER || engineType == TTSEngine.ACAPELA){
            // A null langCodes means no Voice-based fill pass has run yet, so nothing can be
            // applied.
            if (langCodes != null) {
                if (langCodes.get(defaultValue) != null){
                    t2s.setVoice(langCodes.get(defaultValue));
                    setCurrentVoiceValue(defaultValue);
                } else if (langCodes.get(this.defaultValue) != null){
                    t2s.setVoice(langCodes.get(this.defaultValue));
                    setCurrentVoiceValue(this.defaultValue);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (engineType == TTSEngine.GOOGLE){
            // Applies the Locale mapped to the label; currentVoiceValue keeps whatever the fill
            // pass set.
            t2s.setLanguage(googleLangCodes.get(defaultValue));
        } else if (engineType == TTSEngine.IVONA) {
            // The label must be a key of ivonaLangCodes. Its value has the form "eng usa voice",
            // which splits into parts ["eng", "usa", "voice"].
            String c = ivonaLangCodes.get(defaultValue).toString();
            String[] parts = c.split(" ");

            // Needs exactly three parts; setUpLanguageMapI always stores three dot-free regex
            // groups joined by single spaces.
            t2s.setLanguage(new Locale(parts[0], parts[1], parts[2]));

            //Stores Voice Name to be dislpyed in the screen
            setCurrentVoiceValue(new Locale(parts[0], parts[1], parts[2]).toString());
        }
        return true;
    }

    /**
     * Identifies the default engine, then rebuilds the label list and map when the engine is new,
     * when no list exists, or when the type is VOCALIZER. It returns true when a list already
     * exists or one with at least one entry was built. It returns false for an unrecognised
     * engine, an empty result or a failed sort.
     */
    public Boolean setVoiceList(TextToSpeech t2s){

        switch(t2s.getDefaultEngine()){
            //for Samsung TTS
            case("com.samsung.SMT"):
                checkNewEngine("com.samsung.SMT");
                engineType = TTSEngine.SAMSUNG;
                break;


            //for Google TTS
            case("com.google.android.tts"):
                checkNewEngine("com.google.android.tts");
                engineType = TTSEngine.GOOGLE;
                break;

            //for Vocalizer TTS
            case("es.codefactory.vocalizertts"):
                checkNewEngine("es.codefactory.vocalizertts");
                engineType = TTSEngine.VOCALIZER;
                break;


            //for Acapela
            case("com.acapelagroup.android.tts"):
                checkNewEngine("com.acapelagroup.android.tts");
                engineType = TTSEngine.ACAPELA;
                break;

            //for Ivona
            case("com.ivona.tts"):
                checkNewEngine("com.ivona.tts");
                engineType = TTSEngine.IVONA;
                break;
            
            //for TURBOLED
            case("com.turboled.enhancedtts"):
                checkNewEngine("com.turboled.enhancedtts");
                engineType = TTSEngine.ENHANCED;
                break;

            default:
                //for CereProc
                if (t2s.getDefaultEngine().contains("com.cereproc."))
                {
                    checkNewEngine(t2s.getDefaultEngine());
                    engineType = TTSEngine.CEREPROC;
                }
                else
                {
                    // An unrecognised package returns before checkNewEngine runs, so the previous
                    // list, engineType and lastEngine stay in place.
                    return false;
                }
        }
        // Cache shortcut: when the engine is unchanged and a list exists, no rebuild happens.
        // VOCALIZER is excluded, so it is rebuilt on every call.
        if (valuesList != null && !newEngine && engineType != TTSEngine.VOCALIZER){

                return true;

        }

        Set<Voice> voiceList = t2s.getVoices();

        int sizeList;


        // Counting pass. Each size method applies the same supportedLanguage filter as the fill
        // pass that follows, so the array comes out exactly full. If the two filters ever differ,
        // filling overruns the array or leaves null slots that the sort then dereferences.
        if (engineType == TTSEngine.IVONA) {
            sizeList = getIvonaEngineArraySize(t2s);
        } else if (engineType == TTSEngine.GOOGLE) {
            sizeList = getGoogleEngineArraySize(t2s.getAvailableLanguages());
        } else if ( engineType == TTSEngine.CEREPROC) {
            // CEREPROC always yields the one label taken from the package name.
            sizeList = 1;
        } else {
            sizeList = getEngineArraySize(voiceList);
        }

        // A fresh array replaces any old list, so stale labels never mix with new ones.
        valuesList = new CharSequence[sizeList];

        if (sizeList != 0){

            // Fills valuesList and the engine's map, and may replace defaultValue with a matched
            // label.
            setUpLanguageMap(t2s, valuesList);

            //If there is more than one value, sort it
            if (sizeList != 1){
                try {
                    sortList(valuesList,sizeList);
                } catch (ArrayIndexOutOfBoundsException e){
                    Log.v(TAG,"Quick sort fail, array out of bounds");
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sorts the first sizeList entries case-insensitively in place by pointing the shared array
     * field at valuesList. A null or empty list returns at once.
     */
    private void sortList(CharSequence[] valuesList, int sizeList) throws ArrayIndexOutOfBoundsException{
        if (valuesList == null || valuesList.length == 0){
            return;
        }
        this.array = valuesList;
        quickSort(0, sizeList - 1);

    }

    /**
     * Hoare-style quicksort over array[lowerIndex..higherIndex], with the middle element as pivot
     * and compareToIgnoreCase as the order. Example: for ["b","A","c"] the pivot is "A", i stops
     * at 0, j moves to 1, they swap to ["A","b","c"], then only the range 1..2 recurses.
     */
    private void quickSort(int lowerIndex, int higherIndex) {

        int i = lowerIndex;
        int j = higherIndex;
        // calculate pivot number, I am taking pivot as middle index number
        CharSequence pivot = array[lowerIndex+(higherIndex-lowerIndex)/2];
        // Divide into two arrays
        while (i <= j) {
            /**
             * In each iteration, we will identify a number from left side which
             * is greater then the pivot value, and also we will identify a number
             * from right side which is less then the pivot value. Once the search
             * is done, then we exchange both numbers.
             */
            while (array[i].toString().compareToIgnoreCase(pivot.toString()) < 0) {
                i++;
            }
            // Each inner scan stops on an element equal to the pivot, so within a partition round
            // neither index passes the pivot's slot.
            while (array[j].toString().compareToIgnoreCase(pivot.toString()) > 0) {
                j--;
            }
            // Elements equal to the pivot are swapped too, which keeps both indices moving when
            // many labels compare equal.
            if (i <= j) {
                exchangeNames(i, j);
                //move index to next position on both sides
                i++;
                j--;
            }
        }
        // call quickSort() method recursively
        if (lowerIndex < j)
            quickSort(lowerIndex, j);
        // After partitioning, entries before i sort no later than the pivot and entries after j
        // sort no earlier. Each side recurses only when it holds two or more elements.
        if (i < higherIndex)
            quickSort(i, higherIndex);
    }

    /**
     * Swaps two slots of whichever array sortList last assigned to the field.
     */
    void exchangeNames(int i, int j) {
        CharSequence temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }

    /**
     * When the package is the same as last time, only newEngine is cleared. When it differs, the
     * flag is set, the list, matched-default flag and current voice are dropped, and the new
     * package is recorded. The label maps are kept until the next fill pass replaces them.
     */
    private void checkNewEngine(String currentEngine){
        if (currentEngine.equals(lastEngine)){
            newEngine = false;
        } else {
            newEngine = true;
            lastEngine = currentEngine;
            valuesList = null;
            defaultSet = false;
            currentVoiceValue = null;
        }
    }

    /**
     * Looks a label up in langCodes, which is filled only for the Voice-based engine types; an
     * unknown label returns null.
     */
    public Voice getCurrentVoice(String currvoice){
        return langCodes.get(currvoice);
    }

    /**
     * Picks the fill pass by engineType. SAMSUNG, VOCALIZER and ACAPELA share the Voice-based
     * pass.
     */
    private void setUpLanguageMap(TextToSpeech t2s, CharSequence[] list){
        if ( engineType == TTSEngine.SAMSUNG || engineType == TTSEngine.VOCALIZER || engineType == TTSEngine.ACAPELA) {
            setUpLanguageMapSV(t2s, list);
        } else if (engineType == TTSEngine.GOOGLE) {
            setUpLanguageMapG(t2s, list);
        } else if (engineType == TTSEngine.IVONA) {
            setUpLanguageMapI(t2s, list);
        } else if (engineType == TTSEngine.CEREPROC) {
            setUpLanguageMapC(t2s, list);
        }
    }

    /**
     * Lists every package that shares the engine package's uid and keeps names that match the
     * voicebeta pattern with a supported language. Example: a name ending in
     * voicebeta.eng.usa.voice gives the label "English voice" and the map value "eng usa voice".
     */
    private void setUpLanguageMapI(TextToSpeech t2s, CharSequence[] list) {
        int i = 0;
        ivonaLangCodes = new HashMap<CharSequence, CharSequence>();

        defaultSet = false;

        //Predefine this pattern.
        PackageManager km;
        String pkg = "com.ivona.tts";
        try {
            // Throws NameNotFoundException when the engine package is not installed. The counting
            // pass hits the same case and returns 0, so the list is empty.
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            km = this.getPackageManager();
            //km.getPackagesForUid() is the magic function here. It would give an array of strings
            //we would then iterate through that list one by one and filter
            for (String name : km.getPackagesForUid(info.uid)) {
                // The pattern and filter must stay identical to those in getIvonaEngineArraySize,
                // which sized the list.
                Pattern pattern = Pattern.compile("^com\\.ivona\\.tts\\.voicebeta\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
                Matcher m = pattern.matcher(name);
                if (m.matches()) {
                    if (supportedLanguage(m.group(1))) {

                        String printable = changeToDisplayName(m.group(1)) + m.group(3);
                        list[i] = printable;
                        ivonaLangCodes.put(printable, m.group(1) + " " + m.group(2) + " " + m.group(3));

                        // Matches the default against the label plus the upper-cased country, such
                        // as "English voiceUSA". On a match, defaultValue becomes the plain label.
                        // defaultValue must be non-null when this runs.
                        if (defaultValue.equals(printable + m.group(2).toUpperCase())) {
                            defaultValue = list[i].toString();
                            defaultSet = true;
                        }

                        i++;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //print it. Probably doesn't have packageName as the one we tried
            e.printStackTrace();
        }

    }


    /**
     * Maps a three-letter language code to an English name ending in whitespace, so the voice name
     * can follow directly. Unknown codes give an empty prefix, leaving the label as just the voice
     * name.
     */
    private String changeToDisplayName(String name){

        String displayName = "";
        switch(name){

            case"deu":
                displayName += "German ";
                break;
            case"ger":
                displayName += "German ";
                break;
            case"eng":
                displayName += "English ";
                break;
            case"spa":
                displayName += "Spanish ";
                break;
            case"fra":
                displayName += "French ";
                break;
            case"ita":
                displayName += "Italian ";
                break;
            case"pol":
                displayName += "Polish  ";
                break;
            case"rum":
                displayName += "Romanian  ";
                break;
            case"ron":
                displayName += "Romanian  ";
                break;
            case"swe":
                displayName += "Swedish  ";
                break;
            case"por":
                displayName += "Portuguese ";
                break;
            case"dut":
                displayName += "Dutch ";
                break;
            case"nld":
                displayName += "Dutch ";
                break;
            case"nob":
                displayName += "Norwegian  ";
                break;
            case"dan":
                displayName += "Danish ";
                break;
            case"tur":
                displayName += "Turkish  ";
                break;
            case"nno":
                displayName += "Norwegian  ";
                break;
            case"lat":
                displayName += "Latin ";
                break;
            case"fin":
                displayName += "Finnish ";
                break;
            case"hun":
                displayName += "Hungarian ";
                break;

            case"tgl":
                displayName += "Tagalog  ";
                break;

            case"cat":
                displayName += "Catalan ";
                break;

            default:
                break;
        }

        return displayName;

    }

    /**
     * Labels each supported Locale by its display name in the device's language, such as "English
     * (United States)". The default is matched against the first word of the display language plus
     * the ISO3 country, such as "English USA", and a match also sets currentVoiceValue.
     */
    private void setUpLanguageMapG(TextToSpeech t2s, CharSequence[] list) {
        int i = 0;
        googleLangCodes = new HashMap<CharSequence, Locale>();
        defaultSet = false;

        for (Locale otherLoc :t2s.getAvailableLanguages()) {
            if (supportedLanguage(otherLoc.getLanguage())) {
                String printable = otherLoc.getDisplayName();

                // The index stays in step with getGoogleEngineArraySize, which counted with the
                // same filter over the same language set.
                list[i] = printable;
                googleLangCodes.put(printable, otherLoc);
                i++;
                if (defaultValue.equals(otherLoc.getDisplayLanguage().split(" ")[0] + " " + otherLoc.getISO3Country())) {
                    defaultValue = printable;
                    currentVoiceValue = printable;
                    defaultSet = true;
                }
            }
        }
    }

    /**
     * Builds each label from the voice locale string split on underscores. Lower-case three-letter
     * codes become language names, known upper-case country codes become a bracketed region or
     * nothing, and any other part is copied unchanged. Example: the locale string eng_USA gives
     * "English (US) ".
     */
    private void setUpLanguageMapSV(TextToSpeech t2s, CharSequence[] list) {
        int i = 0;
        langCodes = new HashMap<CharSequence, Voice>();

        defaultSet = false;
        String printable = "";

        for (Voice myV :t2s.getVoices()) {
            if (supportedLanguage(myV.getLocale().getLanguage())) {
                String defaultGuess = myV.getName();
                printable = "";

                // Parts are matched case-sensitively, so the same letters in different case, such
                // as "hun" and "HUN", hit different cases.
                String[] locParts = myV.getLocale().toString().split("_");

                for (String loc:locParts) {
                    switch (loc) {
                        case ("ESP"):
                            printable += "(Spain) ";
                            break;
                        case ("FRA"):
                            printable += "(France) ";
                            break;
                        case ("AUS"):
                            printable += "(Australia) ";
                            break;
                        case ("GBR"):
                            printable += "(UK) ";
                            break;
                        case ("USA"):
                            printable += "(US) ";
                            break;
                        case ("CAN"):
                            printable += "(Canada) ";
                            break;
                        case ("BRA"):
                            printable += "(Brazil) ";
                            break;
                        case ("BEL"):
                            printable += "(Belgium)";
                            break;
                        case ("MEX"):
                            printable += "(Mexico) ";
                            break;
                        case ("DNK"):
                            printable += "";
                            break;
                        case ("CHN"):
                            printable += "";
                            break;
                        case ("FIN"):
                            printable += "";
                            break;

                        case ("NOR"):
                            printable += "";
                            break;
                        case ("ITA"):
                            printable += "";
                            break;
                        case ("NLD"):
                            printable += "(Netherlands) ";
                            break;
                        case ("PRT"):
                            printable += "(Portugal) ";
                            break;
                        case ("ZAF"):
                            printable += "(South Africa) ";
                            break;

                        case ("SWE"):
                            printable += "";
                            break;

                        case ("HKG"):
                            printable += "";
                            break;

                        case ("IND"):
                            printable += "(India) ";
                            break;

                        case ("KOR"):
                            printable += "";
                            break;

                        case ("TUR"):
                            printable += "";
                            break;

                        case ("TWN"):
                            printable += "(Taiwan) ";
                            break;

                        case ("COL"):
                            printable += "(Colombia) ";
                            break;

                        case ("f00"):
                            printable += "";
                            break;

                        case ("IRL"):
                            printable += "(Irish) ";
                            break;

                        case ("DND"):
                            printable += "";
                            break;
                        case ("ARG"):
                            printable += "(Argentina) ";
                            break;
                        case ("SCOTLAND"):
                            printable += "";
                            break;
                        case ("GRC"):
                            printable += "";
                            break;
                        case ("DEU"):
                            printable += "";
                            break;
                        case ("SVK"):
                            printable += "";
                            break;
                        case ("JPN"):
                            printable += "";
                            break;
                        case ("HUN"):
                            printable += "";
                            break;
                        case ("POL"):
                            printable += "";
                            break;
                        case ("ISL"):
                            printable += "";
                            break;
                        case ("RUS"):
                            printable += "";
                            break;
                        case ("ROU"):
                            printable += "";
                            break;

                        case ("BGR"):
                            printable += "";
                            break;

                        case ("THA"):
                            printable += "";
                            break;

                        case ("CZE"):
                            printable += "";
                            break;

                        case ("SAU"):
                            printable += "";
                            break;

                        case ("bul"):
                            printable += "Bulgarian ";
                            break;

                        case ("ces"):
                            printable += "Czech ";
                            break;

                        case ("kor"):
                            printable += "Korean ";
                            break;

                        case ("hin"):
                            printable += "Hindi ";
                            break;

                        case ("tha"):
                            printable += "Thai ";
                            break;

                        case ("hun"):
                            printable += "Hungarian ";
                            break;

                        case ("swe"):
                            printable += "Swedish ";
                            break;

                        case ("ind"):
                            printable += "Indonesian ";
                            break;

                        case ("fin"):
                            printable += "Finnish ";
                            break;

                        case ("nob"):
                            printable += "Norwegian ";
                            break;

                        case ("glg"):
                            printable += "Galician ";
                            break;

                        case ("yue"):
                            printable += "Cantonese ";
                            break;

                        case ("ara"):
                            printable += "Arabic ";
                            break;

                        case ("por"):
                            printable += "Portuguese ";
                            break;

                        case ("eus"):
                            printable += "Basque ";
                            break;

                        case ("jpn"):
                            printable += "Japanese ";
                            break;

                        case ("ron"):
                            printable += "Romanian ";
                            break;

                        case ("heb"):
                            printable += "Hebrew ";
                            break;

                        case ("tur"):
                            printable += "Turkish ";
                            break;

                        case ("slk"):
                            printable += "Slovak ";
                            break;

                        case ("rus"):
                            printable += "Russian ";
                            break;

                        case ("nld"):
                            printable += "Dutch ";
                            break;

                        case ("deu"):
                            printable += "German ";
                            break;

                        case ("spa"):
                            printable += "Spanish ";
                            break;

                        case ("zho"):
                            printable += "Chinese ";
                            break;

                        case ("fra"):
                            printable += "French ";
                            break;

                        case ("ita"):
                            printable += "Italian ";
                            break;

                        case ("dan"):
                            printable += "Danish ";
                            break;

                        case ("eng"):
                            printable += "English ";
                            break;

                        case ("pol"):
                            printable += "Polish ";
                            break;

                        case ("cat"):
                            printable += "Catalan ";
                            break;

                        case ("ell"):
                            printable += "Greek ";
                            break;

                        case ("VALENCIA"):
                            printable += "";
                            break;

                        // Unlisted parts, such as a variant, are appended verbatim with no
                        // separator after them.
                        default:
                            printable += loc;
                            break;
                    }
                }
                // VOCALIZER labels get the voice name appended, which keeps several voices of one
                // locale apart; SAMSUNG and ACAPELA labels stay locale-only.
                if (engineType == TTSEngine.SAMSUNG || engineType == TTSEngine.ACAPELA) {
                    printable += "";
                } else {
                    printable += defaultGuess;
                }
                list[i] = printable;
                // Two voices with the same label each take a list slot, but the map keeps only the
                // later voice.
                langCodes.put(printable, myV);
                i++;
                // Matches either the preference form, the first word of the display language plus
                // the display country such as "English United States", or the label itself.
                // defaultValue must be non-null here.
                if (defaultValue.equals(myV.getLocale().getDisplayLanguage().split(" ")[0] + " " + myV.getLocale().getDisplayCountry()) || defaultValue.equals(printable)) {
                    defaultValue = printable;
                    defaultSet = true;
                }
            }
        }
    }

    /**
     * Builds one label from the text after the last dot of the default engine package, so
     * a.b.example gives "example". It maps that label to the current voice's locale string and
     * makes it both the default and the current voice without any match test.
     */
    private void setUpLanguageMapC(TextToSpeech t2s, CharSequence[] list) {
        int i = 0;
        cereprocLangCodes = new HashMap<CharSequence, CharSequence>();

        defaultSet = false;

        String printable = t2s.getDefaultEngine();
        printable = printable.substring(printable.lastIndexOf('.') +1);

        cereprocLangCodes.put(printable, t2s.getVoice().getLocale().toString());

        defaultValue = printable;
        currentVoiceValue = printable;
        defaultSet = true;

        list[i] = printable;

    }


    /**
     * Accepts both three-letter and two-letter language codes. The same check gates every counting
     * pass and every fill pass, which keeps array sizes and fill counts equal.
     */
    private Boolean supportedLanguage(String language) {
        return language.equals("cat") ||
                language.equals("dan") ||
                language.equals("dut") ||
                language.equals("nld") ||
                language.equals("eng") ||
                language.equals("fin") ||
                language.equals("fra") ||
                language.equals("fre") ||
                language.equals("der") ||
                language.equals("deu") ||
                language.equals("lat") ||
                language.equals("hun") ||
                language.equals("ita") ||
                language.equals("nob") ||
                language.equals("nor") ||
                language.equals("pol") ||
                language.equals("por") ||
                language.equals("nno") ||
                language.equals("rum") ||
                language.equals("ron") ||
                language.equals("rup") ||
                language.equals("spa") ||
                language.equals("swe") ||
                language.equals("tgl") ||
                language.equals("tur") ||
                language.equals("du") ||
                language.equals("nl") ||
                language.equals("en") ||
                language.equals("fi") ||
                language.equals("fr") ||
                language.equals("fr") ||
                language.equals("de") ||
                language.equals("de") ||
                language.equals("la") ||
                language.equals("hu") ||
                language.equals("it") ||
                language.equals("no") ||
                language.equals("no") ||
                language.equals("po") ||
                language.equals("po") ||
                language.equals("nn") ||
                language.equals("ro") ||
                language.equals("pt") ||
                language.equals("sp") ||
                language.equals("sv") ||
                language.equals("tr") ||
                language.equals("tg") ||
                language.equals("tu") ||
                language.equals("es") ||
                language.equals("da") ||
                language.equals("tk") ||
                language.equals("nb") ||
                language.equals("ca");
    }

    /**
     * Counts the packages that setUpLanguageMapI will label, using the same uid lookup, pattern
     * and filter; returns 0 when the engine package is missing.
     */
    private int getIvonaEngineArraySize(TextToSpeech t2s) {
        int i = 0;
        //Predefine this pattern.
        PackageManager km;
        String pkg = "com.ivona.tts";
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            km = this.getPackageManager();
            //km.getPackagesForUid() is the magic function here. It would give an array of strings
            //we would then iterate through that list one by one and filter
            for (String name : km.getPackagesForUid(info.uid)) {
                Pattern pattern = Pattern.compile("^com\\.ivona\\.tts\\.voicebeta\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
                Matcher m = pattern.matcher(name);
                if (m.matches()) {
                    if (supportedLanguage(m.group(1)))
                        i++;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //print it. Probably doesn't have packageName as the one we tried
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Counts supported locales with the same filter as setUpLanguageMapG, so the array length
     * matches the number of entries it fills.
     */
    private int getGoogleEngineArraySize(Set<Locale> languageList) {
        int i = 0;
        for (Locale otherLoc :languageList) {
            if (supportedLanguage(otherLoc.getLanguage()))
                i++;
        }
        return i;
    }

    /**
     * Counts supported voices with the same filter as setUpLanguageMapSV, so the array length
     * matches the number of entries it fills.
     */
    private int getEngineArraySize(Set<Voice> voiceList) {
        int i = 0;
        for (Voice myV :voiceList) {
            if (supportedLanguage(myV.getLocale().getLanguage()))
                i++;
        }
        return i;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created on the first call and reused afterwards; the method is synchronized so
        // concurrent first calls create only one tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id

        }
        return mTracker;
    }

    synchronized public boolean getAnalyticsActive(){
        //Uses a Shared Preference to get if analytics are enabled or disabled
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        // Treated as enabled when the preference has never been written.
        return sharedPref.getBoolean("analytics_id",true);
    }

    synchronized public boolean getFlash(){
        //Uses a Shared Preference to get if the flash is enabled or disabled
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        Log.v("Flash:","flash = " + sharedPref.getBoolean("flash_id",true));
        // Reads the same key a second time for the return value; it also defaults to enabled when
        // unset.
        return sharedPref.getBoolean("flash_id",true);
    }

    synchronized public void disableAnalytics(){
        // Changes the opt-out setting only when it differs from the requested state, so repeated
        // calls leave it untouched.
        if (!GoogleAnalytics.getInstance(this).getAppOptOut()) {
            GoogleAnalytics.getInstance(this).setAppOptOut(true);
        }
    }

    synchronized public void enableAnalytics(){
        // Clears the opt-out only when it is currently set.
        if (GoogleAnalytics.getInstance(this).getAppOptOut()){
            GoogleAnalytics.getInstance(this).setAppOptOut(false);
        }
    }

    /**
     * Held only in memory, so the flag returns to false whenever a new Application instance is
     * created.
     */
    public void setCameraAvailable(boolean camera) {
        mCameraAvailable = camera;
    }

    public boolean getCameraAvailable() {
        return mCameraAvailable;
    }
}
