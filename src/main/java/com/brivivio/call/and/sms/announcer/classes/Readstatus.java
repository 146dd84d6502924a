/*
 * Holds one string read from the value column of a settings table, as DatabaseHandler builds them.
 */
package com.brivivio.call.and.sms.announcer.classes;

/** One stored setting value. */
public class Readstatus {
    private final String value;

    public Readstatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
