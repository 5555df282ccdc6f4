package com.ixlevia.safestcallblocker;

/**
 * A call of the phone's call log, or a number on its way to the blocked list.
 */
public class CallLogModel {
    private String name;
    private String number;
    private String duration;
    private String date;

    public CallLogModel(String name, String number, String duration, String date) {
        this.name = name;
        this.number = number;
        this.duration = duration;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }
}
