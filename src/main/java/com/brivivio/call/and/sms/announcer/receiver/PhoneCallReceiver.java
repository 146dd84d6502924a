/*
 * Announces incoming calls by speaking through MyService. When the phone-state broadcast reports
 * ringing, onReceive checks the app's secure contacts table and returns early if a matching entry
 * has call announcement turned off; otherwise it hands off to announceCaller. announceCaller
 * builds the spoken text from the contact's display name, or the unknown-caller string, plus the
 * stored after-call message, and starts MyService with it under KEY1 with type "call". When the
 * phone goes off-hook or idle the same service is stopped, so speech ends once the call is
 * answered or over. phoneNumber and callername are fields shared by onReceive, announceCaller and
 * getcallername, so phoneNumber must be set before getcallername runs.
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
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivivio.call.and.sms.announcer.R;
import com.brivivio.call.and.sms.announcer.classes.MyContacts;
import com.brivivio.call.and.sms.announcer.classes.Readstatus;
import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;
import com.brivivio.call.and.sms.announcer.interfaces.ITelephony;
import com.brivivio.call.and.sms.announcer.services.MyService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhoneCallReceiver extends BroadcastReceiver {
    private static final String TAG = "Phone call";
    /**
     * Intent reused for starting and stopping MyService; stopService matches on the component, so
     * a fresh intent with no extras is enough to stop it.
     */
    private Intent i;
    /**
     * phoneNumber comes from the incoming_number extra on ringing; getcallername reads it and
     * writes callername.
     */
    private String phoneNumber,callername;
    private DatabaseHandler db;


    @Override
    public void onReceive(Context context, Intent intent) {
        db = new DatabaseHandler(context);

        if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only RINGING leads to an announcement; OFFHOOK and IDLE both stop MyService so
            // speech does not run on after the call is answered or ends.
            if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                phoneNumber = intent.getExtras().getString("incoming_number");

                // Numbers are matched with PhoneNumberUtils.compare, as in getcallername, so a
                // stored number written differently from the incoming one (for example with or
                // without a country prefix) still matches.
                ArrayList<MyContacts> mycontacts= db.getAllSecureContacts();

                // contacts flagged as not announced are skipped
                for(int i=0;i<mycontacts.size();i++){
                    MyContacts contact = mycontacts.get(i);
                    // Returning here skips announceCaller entirely; a match with announcing
                    // enabled lets the loop continue, and a number absent from the table falls
                    // through to the announcement.
                    if(PhoneNumberUtils.compare(contact.getContactNumber(), phoneNumber)){
                        if(!contact.getAnnounceCall())
                            return;
                    }
                }

                     // announceCaller reads the state and number again from the same intent, and
                     // does nothing for a state other than ringing.
                     announceCaller(context,intent);

            }
            else if(phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK
            )){
                Log.d(TAG,"CALL ANSWERED NOW!!");

                i=new Intent(context, MyService.class);
                context.stopService(i);
            }
            else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                i=new Intent(context, MyService.class);
                context.stopService(i);
            }

        }
    }

    /**
     * Queries the contacts provider's PhoneLookup filter URI for the number and returns true as
     * soon as one row comes back.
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



    /**
     * Builds the text and decides whether to speak it; for example a saved contact named "Home"
     * with after-call message "calling" gives "Home calling", while an unsaved number gives the
     * unknown string followed by " calling".
     */
    public void announceCaller(Context context,Intent intent) {
        String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            phoneNumber = intent.getExtras().getString("incoming_number");
            DatabaseHandler db=new DatabaseHandler(context);
            String messageaftercall="";

            // Only the last row's value is kept. With no rows the value stays empty.
            List<Readstatus> aftercalllist = db.getAllmessegeaftercall();
            if (aftercalllist.size() != 0) {
                for (Readstatus readstatus : aftercalllist) {
                    messageaftercall = readstatus.getValue();

                }
            }
            if(contactExists(context,phoneNumber)){
                callername =getcallername(context);

                callername+=" "+messageaftercall;

                // Normal ringer mode announces; silent and vibrate announce only when the
                // speak-on-SMS setting from the database is on.
                boolean announce = false;
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()){
                    case AudioManager.RINGER_MODE_NORMAL:
                        announce = true;
                        break;
                }
                if(db.getSpeakOnSMS()){
                    announce = true;
                }
                if(announce) {
                    Intent intent1 = new Intent(context, MyService.class);
                    intent1.putExtra("KEY1", callername);
                    intent1.putExtra("type","call");
                    context.startService(intent1);
                }

            }else{

                // This local variable shadows the callername field, so the field keeps its
                // previous value.
                String callername =context.getResources().getString(R.string.unknown) + " "+messageaftercall;
                // Unknown callers skip the speak-on-SMS check, so they are announced only in
                // normal ringer mode.
                boolean announce = false;
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()){
                    case AudioManager.RINGER_MODE_NORMAL:
                        announce = true;
                        break;
                }
                if(announce) {
                    i = new Intent(context, MyService.class);
                    i.putExtra("KEY1", callername);
                    i.putExtra("type","call");
                    context.startService(i);
                }
            }
        }



    }
    /**
     * Ends the current call by reaching TelephonyManager's hidden getITelephony method; any
     * exception, such as the method not existing, is caught and only printed, so the call carries
     * on.
     */
    public static void disconnectPhoneItelephony(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class c;
        try {
            c = Class.forName(telephonyManager.getClass().getName());

            // hidden API, reached through reflection
            Method m = c.getDeclaredMethod("getITelephony");

            if(m!=null) {
                m.setAccessible(true);
                ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);

                telephonyService.endCall();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Walks every phone row in the contacts provider, comparing each number with phoneNumber
     * through PhoneNumberUtils.compare; if nothing matches, callername keeps whatever it held
     * before.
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
            // There is no break, so when several rows match, the name from the last one wins.
            if(PhoneNumberUtils.compare(phoneNumber, number)){
                this.callername = name;
            }
        }while(contactCursor.moveToNext());
        contactCursor.close();
        return callername;
    }

}
