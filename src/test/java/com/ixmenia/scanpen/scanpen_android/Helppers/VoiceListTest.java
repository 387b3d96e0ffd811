/*
 * Checks how Global_Strings turns a TextToSpeech engine into a list of voice entries, picks a
 * default entry and applies a chosen entry back to the engine. Each test registers an engine name
 * and its voices with Device, builds a TextToSpeech on it, sets the stored default and then calls
 * setVoiceList, which answers whether any entry could be listed. The LanguagesTts shadow supplies
 * the languages an engine reports. The assertions pin the entry text for each engine: locale
 * display names with a trailing space, plain display names, or a single voice name.
 */
package com.ixmenia.scanpen.scanpen_android.Helppers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.ixmenia.scanpen.scanpen_android.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceListTest.LanguagesTts.class)
public class VoiceListTest {

    /**
     * The device's engine reports its languages; Robolectric's reports none.
     */
    @Implements(TextToSpeech.class)
    public static class LanguagesTts extends ShadowTextToSpeech {
        /**
         * Returns a fresh set of UK, France and Japan on every call; the Google test expects only
         * the first two in the list, so Japanese is a language that gets left out.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            Set<Locale> languages = new HashSet<>();
            languages.add(Locale.UK);
            languages.add(Locale.FRANCE);
            languages.add(Locale.JAPAN);
            return languages;
        }
    }

    /**
     * Set in setUp from Device.app(), so the application object must be a Global_Strings or every
     * test fails on the cast.
     */
    private Global_Strings strings;

    @Before
    public void setUp() {
        strings = (Global_Strings) Device.app();
    }

    /**
     * Registers the engine with Device before constructing the TextToSpeech; the init listener
     * ignores the status it is given.
     */
    private TextToSpeech engine(String name, Locale... voices) {
        Device.ttsEngine(name, voices);
        return new TextToSpeech(Device.app(), status -> { });
    }

    /**
     * Turns the entries into strings with toString so that assertArrayEquals compares text;
     * getValuesList is called once for the length and again for each index.
     */
    private String[] values() {
        String[] values = new String[strings.getValuesList().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = strings.getValuesList()[i].toString();
        }
        return values;
    }

    @Test
    public void voiceEngineListsSupportedVoicesSortedAndMatchesDefault() {
        // Voices use three-letter codes; the expected list drops the Japanese voice and orders the
        // rest by name, so the given order spa, eng-USA, jpn, eng-GBR becomes UK, US, Mexico.
        TextToSpeech tts = engine("com.samsung.SMT", new Locale("spa", "MEX"), new Locale("eng", "USA"),
                new Locale("jpn", "JPN"), new Locale("eng", "GBR"));
        // A default in the form "English GBR" is expected to match the "English (UK) " entry.
        strings.setDefaultValue("English GBR");
        assertTrue(strings.setVoiceList(tts));

        assertArrayEquals(new String[]{"English (UK) ", "English (US) ", "Spanish (Mexico) "}, values());
        assertEquals("English (UK) ", strings.getDefaultValue());
        assertTrue(strings.setVoice(tts, "Spanish (Mexico) "));
        // Choosing an entry sets the engine's current Voice to the locale that entry came from.
        assertEquals(new Locale("spa", "MEX"), shadowOf(tts).getCurrentVoice().getLocale());
    }

    @Test
    public void defaultFallsBackToFirstEntry() {
        TextToSpeech tts = engine("com.samsung.SMT", new Locale("fra", "FRA"), new Locale("deu", "DEU"));
        // "Welsh GBR" matches no voice, so the default becomes the first listed entry, French
        // (France).
        strings.setDefaultValue("Welsh GBR");
        assertTrue(strings.setVoiceList(tts));

        assertEquals("French (France) ", strings.getDefaultValue());
        assertFalse(strings.getValueExists("Welsh GBR"));
    }

    @Test
    public void googleEngineListsSupportedLanguages() {
        // No voices are passed; the entries come from LanguagesTts and, unlike the Samsung
        // engine's entries, have no trailing space.
        TextToSpeech tts = engine("com.google.android.tts");
        strings.setDefaultValue("English GBR");
        assertTrue(strings.setVoiceList(tts));

        assertArrayEquals(new String[]{"English (United Kingdom)", "French (France)"}, values());
        assertEquals("English (United Kingdom)", strings.getDefaultValue());
        assertEquals("English (United Kingdom)", strings.getCurrentVoiceValue());
        strings.setVoice(tts, "French (France)");
        // For this engine the choice is applied as a language, so it is read back with
        // getCurrentLanguage rather than getCurrentVoice.
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void cereprocEngineIsItsOwnSingleEntry() {
        TextToSpeech tts = engine("com.cereproc.sarah");
        // The voice is set on the engine before listing, and its name becomes both the only entry
        // and the default.
        tts.setVoice(new Voice("sarah", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        assertTrue(strings.setVoiceList(tts));

        assertArrayEquals(new String[]{"sarah"}, values());
        assertEquals("sarah", strings.getDefaultValue());
        assertTrue(strings.getValueExists("sarah"));
    }

    @Test
    public void unknownEngineOrNoSupportedVoiceIsRefused() {
        strings.setDefaultValue("English USA");
        // Refused once because the only voice, Japanese, cannot be listed, and once because the
        // engine name is not one it handles, even with a US voice.
        assertFalse(strings.setVoiceList(engine("com.acapelagroup.android.tts", Locale.JAPAN)));
        assertFalse(strings.setVoiceList(engine("org.example.tts", Locale.US)));
    }
}
