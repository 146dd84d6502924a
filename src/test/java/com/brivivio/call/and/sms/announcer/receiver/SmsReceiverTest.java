/*
 * Sends SMS broadcasts through the Phone helper and checks the text the SMS receiver hands to
 * MyService, and the cases where it starts no service at all. announced reads the KEY1 extra of
 * the started intent without running the service.
 */
package com.brivivio.call.and.sms.announcer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone(app);
        phone.contacts.add("Alice", "+1 555-123-4567");
    }

    private String announced() {
        return phone.startedService().getStringExtra("KEY1");
    }

    @Test
    public void smsIsSpokenWithTheSenderAndTheJoinedBody() {
        // The two body parts are joined into "Hello there", and the sender matches Alice's stored
        // number, which is written in another format.
        phone.sms("+15551234567", "Hello ", "there");
        assertEquals("Message from Alice, message is Hello there",
                shadowOf(phone.run(phone.startedService())).getLastSpokenText());

        // An empty body yields the word empty after two spaces, and a number with no contact
        // becomes unknown sender.
        phone.sms("5559876543", "");
        assertEquals("Message from unknown sender, message is  empty", announced());
    }

    @Test
    public void smsFollowsReadStatusSecureContactsAndRingerMode() {
        DatabaseHandler db = new DatabaseHandler(app);
        // The smsreadstatus table is first emptied and then given a row of 0; in both cases only
        // the sender is announced, not the body.
        db.getWritableDatabase().execSQL("DELETE FROM smsreadstatus");
        phone.sms("5559876543", "Hi");
        assertEquals("Message from unknown sender", announced());
        db.getWritableDatabase().execSQL("INSERT INTO smsreadstatus VALUES (1, ?)", new Object[]{"0"});
        phone.sms("5559876543", "Hi");
        assertEquals("Message from unknown sender", announced());

        // A secure contact with announcesms 0 blocks SMS from that number, even when the sender
        // writes it with a country code and spaces.
        db.getWritableDatabase().execSQL("INSERT INTO securecontacts VALUES (?, ?, ?)", new Object[]{"5551234567", 1, 0});
        phone.sms("+1 555 123 4567", "Hi");
        assertNull(phone.startedService());

        // In silent mode, no service starts even for an unknown sender.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phone.sms("5559876543", "Hi");
        assertNull(phone.startedService());
    }
}
