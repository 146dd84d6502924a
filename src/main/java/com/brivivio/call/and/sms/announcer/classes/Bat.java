package com.brivivio.call.and.sms.announcer.classes;

/** The battery level status row: "1" while a battery announcement is still to be spoken. */
public class Bat {
    private final int id;
    private final String status;

    public Bat(int id, String status) {
        this.id = id;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
