/*
 * Carries the four status columns of the sms table's flags row as strings, as
 * DatabaseHandler.getAllSms reads them.
 */
package com.brivivio.call.and.sms.announcer.classes;

/** Which types MyService speaks: "1" turns a type on. */
public class Sms {
    private final String smsStatus, callStatus, batteryStatus, lastStatus;

    /**
     * Arguments follow the table's column order (smsstatus, callstatus, batterystatus,
     * laststatus), so swapping two would switch which type each flag controls.
     */
    public Sms(String smsStatus, String callStatus, String batteryStatus, String lastStatus) {
        this.smsStatus = smsStatus;
        this.callStatus = callStatus;
        this.batteryStatus = batteryStatus;
        this.lastStatus = lastStatus;
    }

    public String getSMSstatus() {
        return smsStatus;
    }

    public String getCALLstatus() {
        return callStatus;
    }

    public String getBATTERYstatus() {
        return batteryStatus;
    }

    public String getLASTstatus() {
        return lastStatus;
    }
}
