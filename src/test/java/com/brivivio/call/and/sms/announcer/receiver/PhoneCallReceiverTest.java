/*
 * Drives the call receiver through the Phone helper's call-state broadcasts and checks what it
 * does with MyService. On ringing it starts the service with the text to speak. It starts nothing
 * for a secure contact whose announcecall is 0, or for a caller while the ringer is on vibrate.
 * Answering and hanging up stop the service. Each test starts from a fresh Phone that holds
 * Alice's contact.
 */
package com.brivivio.call.and.sms.announcer.receiver;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;
import com.brivivio.call.and.sms.announcer.services.MyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(app);
        phone.contacts.add("Alice", "+1 555-123-4567");
    }

    /**
     * Rings with the number, then runs the service intent the receiver started and returns the
     * text the engine was last asked to speak.
     */
    private String ring(String number) {
        phone.callState(EXTRA_STATE_RINGING, number);
        return shadowOf(phone.run(phone.startedService())).getLastSpokenText();
    }

    @Test
    public void ringingAnnouncesTheCallerByNameOrAsUnknown() {
        // Alice is stored as "+1 555-123-4567", and "5551234567" matches it as the same number, so
        // her name is spoken. A number with no contact becomes "Unknown caller".
        assertEquals("Alice is calling", ring("5551234567"));
        assertEquals("Unknown caller is calling", ring("5559876543"));
    }

    @Test
    public void ringingFollowsSecureContactsAndRingerMode() {
        // Adds a secure-contact row for Alice with announcecall 0, so her ring, written in another
        // format, starts no service.
        new DatabaseHandler(app).getWritableDatabase().execSQL(
                "INSERT INTO securecontacts VALUES (?, ?, ?)", new Object[]{"+15551234567", 0, 1});
        phone.callState(EXTRA_STATE_RINGING, "555-123-4567");
        assertNull(phone.startedService());

        // In vibrate mode, a ring from an unknown caller starts nothing.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        phone.callState(EXTRA_STATE_RINGING, "5559876543");
        assertNull(phone.startedService());

        // With speakonsms set to 1, a known contact is announced while the ringer is still on
        // vibrate; the text travels in the KEY1 extra.
        phone.contacts.add("Bob", "5550001111");
        new DatabaseHandler(app).getWritableDatabase().execSQL("UPDATE speakonsms SET value = ?", new Object[]{"1"});
        phone.callState(EXTRA_STATE_RINGING, "5550001111");
        assertEquals("Bob is calling", phone.startedService().getStringExtra("KEY1"));
    }

    @Test
    public void answeringOnlyStopsTheAnnouncement() {
        // Going off hook stops MyService, and the telephony state still reads off hook, so
        // answering leaves the call itself alone.
        phone.callState(EXTRA_STATE_OFFHOOK, null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // READ_PHONE_STATE is granted so that getCallState can be read.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, app.getSystemService(TelephonyManager.class).getCallState());

        // Hanging up stops the service again.
        phone.callState(EXTRA_STATE_IDLE, null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
