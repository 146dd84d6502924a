/*
 * Static helpers that check runtime permissions for contacts and phone state and, when one is
 * missing, either request it straight away or first show a rationale dialog. On versions before M
 * every check returns true, because those versions grant permissions at install. Request results
 * go to the calling activity's onRequestPermissionsResult with the codes defined here.
 * Notification access is not a runtime permission, so hasSMSPermission instead checks whether
 * NLService is among the running services and offers to open the listener settings. A false return
 * means access is not granted yet, even when a request or dialog has just been started.
 */
package com.brivivio.call.and.sms.announcer.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.brivivio.call.and.sms.announcer.R;
import com.brivivio.call.and.sms.announcer.services.NLService;

public class PERMISSION {

    /**
     * hasPhoneContactPermission uses this code for every request it makes, including the
     * phone-state-only one.
     */
    public static final int REQUEST_PERMISSION_CONTACT = 123;
    public static final int REQUEST_PERMISSION_PHONE_STATE = 333;

    /**
     * A null cancelListener makes this a silent check: nothing is shown or requested and only the
     * current state is returned.
     */
    public static Boolean hasContactPermission(final Activity activity, DialogInterface.OnClickListener cancelListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (cancelListener != null){
                    // The rationale is true after an earlier denial without "don't ask again"; the
                    // request is then sent only if the user taps Allow. Otherwise the request goes
                    // out directly.
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " need to access your contacts for this feature.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                                    REQUEST_PERMISSION_CONTACT);
                                        }
                                    }
                                },
                                cancelListener);
                    }else{
                        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                REQUEST_PERMISSION_CONTACT);
                    }
                }



                // False even when a request was just started, because the user's answer arrives
                // later through the activity callback.
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }

    }
    
    
    /**
     * Same flow as hasContactPermission, for READ_PHONE_STATE and its own request code.
     */
    public static Boolean hasPhonePermission(final Activity activity, DialogInterface.OnClickListener cancelListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (cancelListener != null){
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " need to access your phone state(like phone is Ringing) for this feature.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                                    REQUEST_PERMISSION_PHONE_STATE);
                                        }
                                    }
                                },
                                cancelListener);
                    }else{
                        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                REQUEST_PERMISSION_PHONE_STATE);
                    }
                }



                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }

    }


    /**
     * The dialog appears only when the listener is not running and a cancelListener is given; the
     * result reflects the state before any settings change.
     */
    public static Boolean hasSMSPermission(final Activity activity, DialogInterface.OnClickListener cancelListener){
        boolean hasPermit = isNLServiceRunning(activity);
        if(!hasPermit && cancelListener != null){
            showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " needs access to Notification Services for announcing caller/sender names or message contents.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This action string opens the system screen where the user grants
                            // notification listener access.
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            activity.startActivity(intent);
                        }
                    },
                    cancelListener);
        }

        return hasPermit;
    }

    /**
     * Compares each running service's class name with NLService; on newer Android versions
     * getRunningServices lists only the caller's own services, which still covers NLService.
     */
    private static boolean isNLServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NLService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Handles three cases in turn: both permissions missing, only phone state missing, or only
     * contacts missing; it prompts when a cancelListener is null.
     */
    public static Boolean hasPhoneContactPermission(final Activity activity, DialogInterface.OnClickListener cancelListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCallPermission = activity.checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int hasStatePermission =  activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            if (hasCallPermission != PackageManager.PERMISSION_GRANTED && hasStatePermission !=PackageManager.PERMISSION_GRANTED) {

                // The combined rationale dialog appears only when both rationale flags are true;
                // otherwise both permissions are requested directly.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                        &&
                        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " need to read your contacts and detect that phone is ringing for this feature.",
                            new DialogInterface.OnClickListener() {
                                // The annotation silences the API-level lint check; the listener
                                // is created only inside the M-or-later branch.
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                                                    Manifest.permission.READ_CONTACTS},
                                            REQUEST_PERMISSION_CONTACT);
                                }
                            },
                            cancelListener);
                }else{

                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.READ_CONTACTS},
                            REQUEST_PERMISSION_CONTACT);
                }

                return false;
            }else if(hasStatePermission !=PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " need to detect that phone is ringing for this feature.",
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                            REQUEST_PERMISSION_CONTACT);
                                }
                            },
                            cancelListener);
                }else{

                    activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_PERMISSION_CONTACT);
                }

                return false;
            }else if(hasCallPermission != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showMessageOKCancel(activity,activity.getString(R.string.app_name)+ " need to read your contact names so that we can pronounce who is calling you on incoming call",
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                            REQUEST_PERMISSION_CONTACT);
                                }
                            },
                            cancelListener);
                }else{

                    activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_PERMISSION_CONTACT);
                }

                return false;
            }
            else {
                // Reached only when both permissions are already granted.
                return true;
            }
        }
        else {
            return true;
        }

    }

    private static void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        // The dialog cannot be dismissed by back or outside taps, so the user must pick Allow,
        // which runs okListener, or Not Now, which runs cancelListener.
        new AlertDialog.Builder(activity)
                .setTitle("Permission Required")
                .setMessage(message)
                .setPositiveButton("Allow", okListener)
                .setNegativeButton("Not Now", cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
