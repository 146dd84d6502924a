package com.brivivio.call.and.sms.announcer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/**
 * The start (left out of the plain test run): plays the phone for the app. It opens MainActivity,
 * rings with -Dcaller, delivers an SMS with -Dsender and -Dbody, with the contacts of
 * -Dcontacts (name:number;...), and prints what the app speaks.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Phone phone = new Phone(RuntimeEnvironment.getApplication());
        for (String contact : System.getProperty("contacts", "Alice:+1 555-123-4567").split(";")) {
            phone.contacts.add(contact.split(":")[0], contact.split(":")[1]);
        }
        Robolectric.buildActivity(MainActivity.class).setup();

        String caller = System.getProperty("caller", "5551234567");
        phone.callState(TelephonyManager.EXTRA_STATE_RINGING, caller);
        print("Call from " + caller, phone);
        String sender = System.getProperty("sender", "+15551234567");
        phone.sms(sender, System.getProperty("body", "See you at noon"));
        print("SMS from " + sender, phone);
    }

    private static void print(String what, Phone phone) {
        Intent intent = phone.startedService();
        String spoken = intent == null ? null : shadowOf(phone.run(intent)).getLastSpokenText();
        System.out.println(what + ": " + (spoken == null ? "nothing spoken" : "spoken \"" + spoken + "\""));
    }
}
