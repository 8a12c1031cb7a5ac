/*
 * Holds a country's code, name and alias. Countries sort by name and travel between components as
 * a Parcelable, which writes and reads the three strings in the same order.
 */
package com.calldorado.android.service.scrapping;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable, Comparable {
    /**
     * Country code
     */
    public String code;

    /**
     * Country name
     */
    public String name;

    /**
     * Country alias
     */
    public String alias;

    /**
     * Creator class
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {

        @Override
        public Country createFromParcel(Parcel in) {
            // Reads code, name and alias in exactly the order writeToParcel writes them; changing
            // one order without the other shifts the fields.
            final Country p = new Country();
            p.code = in.readString();
            p.name = in.readString();
            p.alias = in.readString();
            return p;
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a Country, and NullPointerException
        // if this name is null.
        Country c = (Country) o;
        return this.name.compareTo(c.name);
    }

    public Country() {

    }

    /**
     * Alias stays null.
     */
    public Country(String name, String code) {
        this.name = name;
        this.code = code;

    }

    @Override
    public String toString() {
        // Alias is left out and a newline is added, so a printed list shows one country per line.
        return "Country{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}'+"\n";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(alias);

    }
}
