/*
 * Plain holder for one contact's display name, phone number, photo bitmap and label; each field
 * starts null and each setter stores the value as given without checks, so callers must handle
 * missing values.
 */
package com.quaneto.callrecorder.utils;

import android.graphics.Bitmap;

public class ContactInfo {
    private String contactName;
    private String phoneNumber;
    private Bitmap photo;
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
