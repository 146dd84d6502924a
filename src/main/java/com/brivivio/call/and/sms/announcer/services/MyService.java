/*
 * Speaks an announcement aloud through text-to-speech when the service is started with an intent
 * that carries the text and a type. onCreate loads one on/off flag per type from the database.
 * Each onStartCommand keeps the intent extras and builds a new TextToSpeech engine. Its
 * asynchronous onInit callback reads the speech rate, pitch and battery gate, then sets the locale
 * and checks the ringer mode. It speaks the "KEY1" text only when that type's flag is "1" and the
 * ringer is normal, and for calls it repeats the text every 8 seconds up to a stored count.
 */
package com.brivivio.call.and.sms.announcer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.brivivio.call.and.sms.announcer.MyApplication;
import com.brivivio.call.and.sms.announcer.R;
import com.brivivio.call.and.sms.announcer.classes.Bat;
import com.brivivio.call.and.sms.announcer.classes.CallCount;
import com.brivivio.call.and.sms.announcer.classes.Readstatus;
import com.brivivio.call.and.sms.announcer.classes.Sms;
import com.brivivio.call.and.sms.announcer.classes.db.DatabaseHandler;

import java.util.List;
import java.util.Locale;

public class MyService extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Built during instance initialisation, before onCreate runs, with the service itself as the
	 * context.
	 */
	private DatabaseHandler db = new DatabaseHandler(this);
	private Bundle extras;
	/**
	 * The four status fields hold "1" when that announcement type is enabled; rate and pitch are
	 * kept as text and parsed in onInit.
	 */
	private String name, smsstatus, callstatus, batterystatus, laststatus,ttsSpeechRate,ttspitch;
	private TextToSpeech tts;	
	private String battery_level_status;
	private MyApplication globV; 
	private Context ctx;
	/**
	 * Set to 1 once the ringer has been seen in normal mode; every speaking branch in onInit
	 * requires 1.
	 */
	int ringernormal = 0;
	@Override
    public void onCreate() {

        //--------------Feature get status from DB--------------------------  

			List<Sms> status = db.getAllSms();       
	        if(status.size()!=0)
	        {
	                // Each row overwrites the fields, so the final row's values are the ones used;
	                // with no rows the fields stay null.
	                for (Sms cn : status) {
	                
	                smsstatus = cn.getSMSstatus();
	                callstatus = cn.getCALLstatus();
	                batterystatus = cn.getBATTERYstatus();
	                laststatus = cn.getLASTstatus();
				}
	        }

		//----------------------------------------------------------------
	      globV = (MyApplication) getApplicationContext();

	      super.onCreate();
    }   
	


	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
		 
		 
		// Kept in a field because the engine reports readiness later through onInit, which is
		// where the extras are read.
		extras = intent.getExtras();
		
		// Releases the engine from an earlier start so repeated start commands do not pile up
		// engines.
		if (tts != null) {
			tts.shutdown();
		}
		// Initialisation is asynchronous; this service is the listener, so onInit runs once the
		// engine is ready.
		tts = new TextToSpeech(this, this);

	        
	    	// The system will not recreate the service after killing it unless intents are still
	    	// pending.
	    	return START_NOT_STICKY;
	    }
	 
	 
	 
		@SuppressWarnings("deprecation") 
	    @Override
	    public void onDestroy() {
			// The engine is null when no start command ever arrived.
			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}

				super.onDestroy();
				
			

	    }
	 
      //----------------------------TTS Laguage selection---------------------------

		@SuppressWarnings("deprecation")
		@Override
		public void onInit(int status) {

			// -----------------Get TTS speed from DB-------------------
			     List<Readstatus> ttsspeedlist = db.getAllTTSspeed();       
		        if(ttsspeedlist.size()!=0)
		        {
		                // As with the status rows, the last row's value wins.
		                for (Readstatus cn : ttsspeedlist) {		               
		                
		                ttsSpeechRate = cn.getValue();
		                
					}
		        }
		        
		      //-----------------Get TTS pitch from DB-------------------
			     List<Readstatus> ttspitchlist = db.getAllTTSpitch();       
			        if(ttspitchlist.size()!=0)
			        {
			                for (Readstatus cn : ttspitchlist) {		               
			                
			                ttspitch = cn.getValue();
			                
						}
			        }

			        // Acts as a one-shot gate: the battery text is spoken only while this is "1",
			        // and speaking it writes "0".
			        battery_level_status = db.getBatlevelstatus();
			        
					
							if (status == TextToSpeech.SUCCESS) {
								
								Locale locale = globV.getCurrentLocale(getApplicationContext());




				   	int result = tts.setLanguage(locale);
				
				// On missing voice data or an unsupported locale, the user sees a toast and
				// nothing is spoken.
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Toast.makeText(getApplicationContext(), getString(R.string.lng_not_supported), Toast.LENGTH_LONG).show();
				}

				else {

			// --------TTS parameter set----------
					
					float SpeechRate = Float.parseFloat(ttsSpeechRate);
					// Stored text such as "1.5" becomes 1.5f; 1.0 is the engine's normal rate and
					// pitch.
					float pitch = Float.parseFloat(ttspitch);
					
					tts.setSpeechRate(SpeechRate);
					tts.setPitch(pitch);

			// -----------------------------------
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					// Silent and vibrate modes leave ringernormal unchanged.
					switch (audio.getRingerMode()) {
					case AudioManager.RINGER_MODE_NORMAL:
						ringernormal = 1;
						break;

					case AudioManager.RINGER_MODE_SILENT:

						break;
					case AudioManager.RINGER_MODE_VIBRATE:

						break;
					}

					if (extras != null) {

						String msg = extras.getString("KEY1");
						// The type chooses which stored flag gates the text: "sms", "call",
						// "battery" or "last".
						String type = extras.getString("type");
						name = msg;

						if (type.equals("sms") && smsstatus.equals("1") && ringernormal == 1) {
							speakOut(name);
						}

						if (type.equals("call") && callstatus.equals("1") && ringernormal == 1) {
							speakOut(name);

							String callcountdb = "";

							List<CallCount> callcountlist = db.getAllCallcount();
							if (callcountlist.size() != 0) {
								for (CallCount cn : callcountlist) {

									callcountdb = cn.getValue();

								}
							}

							// Example: a count of 3 speaks now and again at 8 s and 16 s; the
							// highest count honoured gives five utterances, at 0, 8, 16, 24 and 32
							// s.
							int callcount = Integer.parseInt(callcountdb);

							if (callcount > 1) {
								Runnable r = new Runnable() {
									public void run() {

										speakOut(name);

									}
								};
								new Handler().postDelayed(r, 8000);
							}

							if (callcount > 2) {
								Runnable r = new Runnable() {
									public void run() {

										speakOut(name);

									}
								};
								new Handler().postDelayed(r, 16000);
							}

							if (callcount > 3) {
								Runnable r = new Runnable() {
									public void run() {

										speakOut(name);

									}
								};
								new Handler().postDelayed(r, 24000);
							}
							if (callcount > 4) {
								Runnable r = new Runnable() {
									public void run() {

										speakOut(name);

									}
								};
								new Handler().postDelayed(r, 32000);
							}

						}
						if (type.equals("battery") && batterystatus.equals("1") && battery_level_status.equals("1") && ringernormal == 1) {
							// The gate is cleared before speaking, so later battery intents stay
							// silent while the stored value is "0".
							db.updateBatlevelstatus(new Bat(1, "0"));
							speakOut(name);

						}

						if (type.equals("last") && laststatus.equals("1") && ringernormal == 1) {
							speakOut(name);
						}

				}

			}
		}

	}

		 public void destroy() {
			 // Runs the engine cleanup directly; the service itself is not stopped by this call.
			 onDestroy();
		}



	private void speakOut(String connection) {

		// QUEUE_FLUSH drops anything still queued, so a delayed repeat cuts off whatever is
		// playing.
		tts.speak(connection, TextToSpeech.QUEUE_FLUSH, null);	

	}
	
	 @Override
	    public IBinder onBind(Intent arg0) {
	        // Returning null refuses binding, so the service is used only in its started form.
	        return null;
	    }
}
