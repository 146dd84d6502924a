/*
 * Stand-in for the phone's own parts that Robolectric lacks, as the app meets them:
 * - the telephony service that TelephonyManager's hidden getITelephony returns: a Proxy implementing
 *   the platform's ITelephony and the app's interfaces.ITelephony, whose endCall ends the call (the
 *   call state goes idle) and answers true;
 * - the radio, which delivers PHONE_STATE and SMS_RECEIVED (GSM SMS-DELIVER PDUs) broadcasts;
 * - the speech engine, which calls the init listener and speaks the app's locale;
 * - the host starting MyService with the intents the receivers hand it.
 * The contacts live in ContactsStandIn.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.brivivio.call.and.sms.announcer.MyApplication;
import com.brivivio.call.and.sms.announcer.services.MyService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

public class Phone {
    public final ContactsStandIn contacts;
    private final Application app;

    public Phone(Application app) {
        this.app = app;
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        TelephonyManager.setupITelephonyForTest((com.android.internal.telephony.ITelephony) Proxy.newProxyInstance(
                Phone.class.getClassLoader(),
                new Class<?>[]{com.android.internal.telephony.ITelephony.class,
                        com.brivivio.call.and.sms.announcer.interfaces.ITelephony.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("endCall")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
                    return true;
                }));
        ShadowTextToSpeech.addLanguageAvailability(((MyApplication) app).getCurrentLocale(app));
    }

    /** Sets the call state and broadcasts it, with the caller's number while ringing. */
    public void callState(String state, String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(
                state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                        : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK
                        : TelephonyManager.CALL_STATE_IDLE, number);
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Delivers an SMS from the sender, one PDU per part. */
    public void sms(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(sender, parts[i]);
        }
        deliver(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body (at most 70 characters). */
    static byte[] pdu(String sender, String body) {
        String digits = sender.replaceAll("[^0-9]", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                   // no service centre address
        pdu.write(0x04);                                // SMS-DELIVER, no more messages to send
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81); // international or unknown numbering
        for (int i = 0; i < digits.length(); i += 2) {
            int next = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(next << 4 | digits.charAt(i) - '0');
        }
        pdu.write(0);                                   // protocol identifier
        pdu.write(0x08);                                // UCS-2
        pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0, 0, 0, 0}); // sent 2026-12-18 00:00:00 UTC
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /** The next MyService intent a receiver started, or null. */
    public Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs MyService with the intent as the host does and starts its speech engine. */
    public TextToSpeech run(Intent intent) {
        Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }
}
