package com.brivivio.call.and.sms.announcer.classes;

/** A secure contact: a number and whether its calls and SMS are announced. */
public class MyContacts {
    private final String contactNumber;
    private final boolean announceCall, announceSMS;

    public MyContacts(String contactNumber, boolean announceCall, boolean announceSMS) {
        this.contactNumber = contactNumber;
        this.announceCall = announceCall;
        this.announceSMS = announceSMS;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public boolean getAnnounceCall() {
        return announceCall;
    }

    public boolean getAnnounceSMS() {
        return announceSMS;
    }
}
