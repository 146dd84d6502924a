package com.brivivio.call.and.sms.announcer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brivivio.call.and.sms.announcer.utils.PERMISSION;

/**
 * The launcher. It asks for what the receivers need: phone state and contacts, and notification
 * access. Not Now closes the dialog and leaves the permission unasked.
 */
public class MainActivity extends Activity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PERMISSION.hasPhoneContactPermission(this, this);
        PERMISSION.hasSMSPermission(this, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
