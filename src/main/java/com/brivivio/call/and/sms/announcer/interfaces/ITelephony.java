package com.brivivio.call.and.sms.announcer.interfaces;

/** The hidden telephony service, as TelephonyManager's getITelephony returns it. */
public interface ITelephony {

    boolean endCall();
}
