package com.brivivio.call.and.sms.announcer.classes;

/** The stored number of times a call is announced. */
public class CallCount extends Readstatus {

    public CallCount(String value) {
        super(value);
    }
}
