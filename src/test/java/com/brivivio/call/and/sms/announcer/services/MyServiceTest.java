/*
 * Runs MyService directly through Phone.run and inspects the shadowed TextToSpeech it drives. The
 * tests cover repeats of a call announcement, the on switches in the sms table, the stored rate
 * and pitch, and an unsupported language. Settings are changed by SQL on the app's database before
 * the service runs, and speak sends a fixed text with a chosen type.
 */
package com.brivivio.call.and.sms.announcer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(app);
        phone.contacts.add("Alice", "5551234567");
    }

    private void set(String sql, String value) {
        db.getWritableDatabase().execSQL(sql, new Object[]{value});
    }

    private TextToSpeech speak(String type) {
        return phone.run(new Intent(app, MyService.class).putExtra("KEY1", "Battery low").putExtra("type", type));
    }

    @Test
    public void callIsSpokenAgainAsTheCallCountAsks() {
        set("UPDATE callcount SET value = ?", "2");
        // With callcount set to 2, the first announcement of Alice's call is spoken right away.
        phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        TextToSpeech tts = phone.run(phone.startedService());
        assertEquals(Arrays.asList("Alice is calling"), shadowOf(tts).getSpokenTextList());

        // Advancing the main looper by 8 seconds lets the second, delayed announcement run. A
        // further 30 seconds adds nothing, so speaking stops at the stored count of two.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(Arrays.asList("Alice is calling", "Alice is calling"), shadowOf(tts).getSpokenTextList());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void typesAreSpokenOnlyWhenTheirStatusIsOn() {
        set("UPDATE sms SET laststatus = ?", "0");
        // With laststatus set to 0, a request of type last speaks nothing.
        assertNull(shadowOf(speak("last")).getLastSpokenText());

        // The first battery request is spoken, and an immediate second one is not.
        assertEquals("Battery low", shadowOf(speak("battery")).getLastSpokenText());
        assertNull(shadowOf(speak("battery")).getLastSpokenText());
    }

    @Test
    public void storedRateAndPitchReachTheEngine() {
        set("UPDATE ttsspeed SET value = ?", "1.5");
        set("UPDATE ttspitch SET value = ?", "0.8");
        // The engine keeps rate and pitch in its mParams bundle as hundredths, so 1.5 becomes 150
        // and 0.8 becomes 80.
        Bundle params = ReflectionHelpers.getField(speak("battery"), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void unsupportedLanguageShowsTheToastAndSpeaksNothing() {
        // With the French qualifier set, the service ends by showing the toast and speaks nothing.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertNull(shadowOf(speak("battery")).getLastSpokenText());
        assertEquals("Language not supported", ShadowToast.getTextOfLatestToast());
    }
}
