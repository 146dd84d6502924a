package com.brivivio.call.and.sms.announcer.interfaces;

/** Registered with SmsReceiver.addListener. */
public interface MyEventListener {
}
