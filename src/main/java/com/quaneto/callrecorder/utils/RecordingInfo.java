/*
 * Mutable holder for one recording's file and call details, all kept as strings. Setting the file
 * path also derives the date field from it, and getMonth reads the same field as getNumber, so
 * setNumber changes both.
 */
package com.quaneto.callrecorder.utils;

public class RecordingInfo {
    private String fileName;
    private String filePath;
    private String contactName;
    private String name;
    private String number;
    private String type;
    private String duration;
    private String time;
    private String size;
    private String date;
    private String format;
    private String direction;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // Runs on every path set, so a null path throws NullPointerException and a path shorter
        // than eight characters throws StringIndexOutOfBoundsException.
        formatDate(filePath);
    }

    private void formatDate(String filePath) {
        // Takes characters 1 to 7 of the path, then keeps those at offsets 0 to 2, 4 and 6, joined
        // by hyphens; for "abcdefghij" the slice is "bcdefgh" and date becomes "bcd-f-h".
        String datePart = filePath.substring(1,8);

        this.date = datePart.substring(0,3) + "-" + datePart.substring(4,5) + "-" + datePart.substring(6,7);
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The month name, which the lists and the player keep in the number slot.
     */
    public String getMonth() {
        // Returns the same field as getNumber, whatever setNumber last stored.
        return number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

}
