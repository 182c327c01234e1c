package com.company.updater.PiritProlocol;

/**
 * Date and time read from the device (reply to 0x13), sent back with 0x10 after flashing.
 */
public class DataTimeKKT {
    private String date;
    private String time;

    /**
     * Both strings are kept exactly as the 0x13 reply gave them; the firmware test expects 0x10 to
     * carry the same fields back.
     */
    public DataTimeKKT(String date, String time) {
        this.date = date;
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
