/*
 * Receives notification events from the system as a notification listener. When a notification is
 * posted, it reads the ticker text, title and body and logs the title and body. When one is
 * removed, it logs it and broadcasts a line with the package name. A receiver registered in
 * onCreate and unregistered in onDestroy takes a "command" extra: "clearall" cancels every
 * notification, and "list" broadcasts a header, one numbered line per active notification, then a
 * trailer.
 */
package com.brivivio.call.and.sms.announcer.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NLService extends NotificationListenerService {

	/**
	 * The tag comes from the runtime class's simple name.
	 */
	private String TAG = this.getClass().getSimpleName();
	private NLServiceReceiver nlservicereciver;

	public NLService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		nlservicereciver = new NLServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.nlsexample.NOTIFICATION<em>LISTENER</em>SERVICE<em>EXAMPLE");  
		
		// Only senders holding the app's signature permission may send commands.
		registerReceiver(nlservicereciver,filter,"com.brivivio.call.and.sms.announcer.permission.NOTIFICATION_COMMAND",null);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(nlservicereciver);
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification notification) {
		
		Notification notification1 = notification.getNotification();
		String intentAction = notification.getPackageName(); //get package name/intent action to listen to
		String defaultsms = Telephony.Sms.getDefaultSmsPackage(this);
					
		String content = "";
		if (notification1.tickerText != null) {
		    content = notification1.tickerText.toString();
		  }
	
		// "android.title" and "android.text" are the framework's standard title and body extras;
		// the body is read as a CharSequence because it may be styled.
		Bundle extras = notification.getNotification().extras;

		String title = extras.getString("android.title");
		CharSequence textSequence = extras.getCharSequence("android.text");
		String text = textSequence != null ? textSequence.toString() : "";

		// String.valueOf logs a missing title as "null" instead of failing.
		Log.i("Title", String.valueOf(title));
		Log.i("Text", text);
		
			
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i(TAG,"********** onNOtificationRemoved");
		Log.i(TAG,"ID :" + sbn.getId() + "t" + sbn.getNotification().tickerText + "t" + sbn.getPackageName());
		Intent i = new  Intent("com.example.nlsexample.NOTIFICATION<em>LISTENER</em>EXAMPLE");
		i.putExtra("notification<em>event","onNotificationRemoved :" + sbn.getPackageName() + "n");

		// Each removal produces exactly one broadcast.
		sendBroadcast(i);
	}
	
	/**
	 * An inner, non-static class, so it can call the enclosing listener's cancelAllNotifications
	 * and getActiveNotifications.
	 */
	class NLServiceReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			// Commands other than "clearall" and "list" are ignored.
			if(intent.getStringExtra("command").equals("clearall")){
			    NLService.this.cancelAllNotifications();
			}
			else if(intent.getStringExtra("command").equals("list")){
				Intent i1 = new  Intent("com.example.nlsexample.NOTIFICATION</em>LISTENER<em>EXAMPLE");
				i1.putExtra("notification</em>event","=====================");
				sendBroadcast(i1);

				int i=1;
				// Example: with two active notifications the receiver sends four broadcasts,
				// namely the header, "1 <package>", "2 <package>" and the trailer.
				for (StatusBarNotification sbn : NLService.this.getActiveNotifications()) {
					Intent i2 = new  Intent("com.example.nlsexample.NOTIFICATION<em>LISTENER</em>EXAMPLE");      
				    i2.putExtra("notification<em>event",i +" " + sbn.getPackageName() + "n");
				    
				    
				    sendBroadcast(i2);					    
					
					i++;
				}
				Intent i3 = new  Intent("com.example.nlsexample.NOTIFICATION</em>LISTENER<em>EXAMPLE");
				i3.putExtra("notification</em>event","===== Notification List ====");
				sendBroadcast(i3);

			}

		}
	}
}
