/*
 * Speaks incoming SMS notices through MyService. onReceive first reads the message-body setting
 * from the database, then for an SMS_RECEIVED broadcast decodes the PDUs, which also sets the
 * sender field. The sender is checked against the secure contacts table, and a match with SMS
 * announcement off ends processing. Otherwise the text is the "message from" string plus the
 * contact name, or the unknown-sender string, optionally followed by the body through
 * appendsmsbody, and it goes to MyService with type "sms". sender, callername and messeges are
 * instance fields passed between these steps, so fetchSMSMessagesFromIntent must run before the
 * contact checks and getcallername.
 */
package com.brivivio.call.and.sms.announcer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.brivivio.call.and.sms.announcer.MainActivity;
import com.brivivio.call.and.sms.announcer.R;
import com.brivivio.call.and.sms.announcer.classes.MyContacts;
import com.brivivio.call.and.sms.announcer.classes.Readstatus;
import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;
import com.brivivio.call.and.sms.announcer.interfaces.MyEventListener;
import com.brivivio.call.and.sms.announcer.services.MyService;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Static, so listeners added through addListener stay across receiver instances until
     * removeListener drops them; removing a listener that was never added leaves the list
     * unchanged.
     */
    static ArrayList<MyEventListener> listen = new ArrayList<MyEventListener>();
    /**
     * Compared as "1".equals(smsreadstatus), so the null left when the settings list is empty
     * simply counts as not "1".
     */
    String smsreadstatus;
    public static void addListener(MyEventListener ml)
    {
        listen.add(ml);
    }
    public static void removeListener(MyEventListener ml)
    {
        listen.remove(ml);
    }

    /**
     * Flag values for the seen and read columns of the SMS provider: 0 means no, 1 means yes.
     */
    public static final int MESSAGE_IS_NOT_SEEN=0;
    public static final int MESSAGE_IS_SEEN=1;
    public static final int MESSAGE_IS_NOT_READ=0;
    public static final int MESSAGE_IS_READ=1;

    /**
     * Values of the provider's type column: 1 for inbox, 2 for sent.
     */
    public static final int MESSAGE_TYPE_INBOX=1;
    public static final int MESSAGE_TYPE_SENT=2;

    /**
     * Base content URI of the SMS provider, followed by the names of its columns.
     */
    public static final String SMS_URI = "content://sms";
    public static final String ADDRESS = "address";
    public static final String PERSON = "person";
    public static final String DATE = "date";
    public static final String READ = "read";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String BODY = "body";
    public static final String SEEN = "seen";
    /**
     * Extra key under which SMS_RECEIVED carries its PDU array; fetchSMSMessagesFromIntent writes
     * the same key as a literal.
     */
    public static final String SMS_EXTRA_NAME = "pdus";
    public static final byte[] PASSWORD = {0, 0, 0, 0, 0, 0, 0};
    Boolean checkfornum=false;

    DatabaseHandler db;
    SmsMessage message;

    int badgecount=0;
    MainActivity ma=new MainActivity();
    String sender=null;
    String number=null;
    String inboxtoastbody="";
    /**
     * Starts empty; fetchSMSMessagesFromIntent replaces it with the decoded parts of the current
     * broadcast.
     */
    SmsMessage[] messeges = {};

    static final int MY_NOTIFICATION_ID=1;

    String callername;
    @Override
    public void onReceive(Context context, Intent intent) {

        db=new DatabaseHandler(context);
        // Only the last row's value counts. The value "1" means the message body is added to the
        // announcement; with no rows it is not.
        List<Readstatus> readstatuslist = db.getAllsmsreadstatus();
        db.close();
        if (readstatuslist.size() != 0) {
            for (Readstatus readstatus : readstatuslist) {
                smsreadstatus=readstatus.getValue();

            }
        }

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            // Decoding also sets sender, which the secure-contacts loop, contactExists and
            // getcallername all read, so this call has to come first.
            messeges = fetchSMSMessagesFromIntent(intent);

            ArrayList<MyContacts> mycontacts = db.getAllSecureContacts();

            // contacts flagged as not announced are skipped
            for (int i = 0; i < mycontacts.size(); i++) {
                MyContacts contact = mycontacts.get(i);
                // Matched as getcallername matches, so a differently formatted number still counts.
                if (PhoneNumberUtils.compare(contact.getContactNumber(), sender)) {
                    // A matching contact with SMS announcement off ends processing with no speech;
                    // numbers not in the table go on to be announced.
                    if (!contact.getAnnounceSMS())
                        return;
                }
            }

            // Example: with the body setting on and a two-part message "Hi " and "there", the text
            // is the messegefrom string, the contact name, the msg_is string and then "Hi there".
            if (contactExists(context, sender)) {
                callername = getcallername(context);
                callername =  context.getResources().getString(R.string.messegefrom) + callername;
                if("1".equals(smsreadstatus)){
                    // appendsmsbody appends to callername, so it must run after the prefix is set
                    // and before the intent is built.
                    appendsmsbody(messeges, context);
                }
                // Same rule as for calls: normal ringer mode announces, and silent or vibrate
                // announce only when the speak-on-SMS setting is on; the log lines only record
                // which mode was seen.
                boolean announce = false;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        Log.i("MyApp", "Silent mode");
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Log.i("MyApp", "Normal mode");
                        announce = true;
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Log.i("MyApp", "Vibrate mode");
                        break;

                }
                if(db.getSpeakOnSMS()){
                    announce = true;
                }
                if(announce) {
                    Intent i = new Intent(context, MyService.class);
                    i.putExtra("KEY1", callername);
                    i.putExtra("type","sms");

                    context.startService(i);
                }
            } else {


                // Unknown senders get a fixed string without their number.
                callername = context.getResources().getString(R.string.messegefromunknown);
                if("1".equals(smsreadstatus)){
                    appendsmsbody(messeges, context);
                }
                // The speak-on-SMS setting is not checked on this branch, so unknown senders are
                // announced only in normal ringer mode.
                boolean announce = false;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        Log.i("MyApp", "Silent mode");
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Log.i("MyApp", "Normal mode");
                        announce = true;
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Log.i("MyApp", "Vibrate mode");
                        break;

                }
                if(announce) {
                    Intent i = new Intent(context, MyService.class);
                    i.putExtra("KEY1", callername);
                    i.putExtra("type","sms");

                    context.startService(i);
                }

            }
        }





    }

    /**
     * Walks every phone row in the contacts provider and keeps the name of the last one whose
     * number matches sender under PhoneNumberUtils.compare; with no match, callername keeps its
     * earlier value.
     */
    public String getcallername(Context context){
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor contactCursor = context.getContentResolver().query(uri, projection,null, null, null);
        int nameIdx = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int numberIdx = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        contactCursor.moveToFirst();

        do{

            final String name = contactCursor.getString(nameIdx);
            final String number = contactCursor.getString(numberIdx);
            if(PhoneNumberUtils.compare(sender, number)){
                this.callername = name;
            }
        }while(contactCursor.moveToNext());
        contactCursor.close();
        return callername;
    }

    /**
     * Returns true when the PhoneLookup filter URI for the number yields a row; Uri.encode keeps
     * characters such as '+' or spaces from breaking the URI path.
     */
    public boolean contactExists(Context context, String number) {

        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur;
        cur = context.getContentResolver().query(lookupUri,
                mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {

                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;

    }

    //getting the actual sms message sent
    private SmsMessage[] fetchSMSMessagesFromIntent(Intent intent) {


        ArrayList<SmsMessage> messages = new ArrayList<>();

        Object[] puds = (Object[]) intent.getExtras().get("pdus");

        // A long SMS arrives as several PDUs, one per part in order, and each becomes one
        // SmsMessage; sender is overwritten each time and ends as the last part's originating
        // address.
        for(Object pud : puds) {
            SmsMessage message = SmsMessage.createFromPdu((byte[])pud);
            messages.add(message);
            sender=message.getOriginatingAddress();

        }

        // toArray with an empty array allocates a new array sized to the list.
        return messages.toArray(new SmsMessage[]{});

    }


    //appends the message body to the text that gets announced
    public void  appendsmsbody(SmsMessage[] messages, Context context){



        // Parts are joined in PDU order with no separator, so parts "Hel" and "lo" give "Hello".
        String sbody = "";
        for(int i=0; i < messages.length; i++) {
            sbody = sbody + messages[i].getMessageBody().toString();
        }

        // A message with no text is spoken as the word empty rather than nothing; the leading
        // space keeps it apart from the text before it.
        if(sbody.equals(""))sbody=" empty";

        // The result goes into the callername field instead of being returned, so the caller sets
        // the prefix first and reads callername afterwards.
        callername=callername+context.getResources().getString(R.string.msg_is)   + sbody;



    }


}
