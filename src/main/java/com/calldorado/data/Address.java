/*
 * Holds the six text fields of one address and converts them to and from the JSON form that an
 * Item uses for each entry of its address list; Item.fromJson and Item.toJson call these two
 * converters.
 */
package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A postal address of a search result item. */
public class Address implements Serializable {

    private String street;
    private String houseNumber;
    private String zip;
    private String city;
    private String country;
    private String countryCode;

    public void setStreet(String street) { this.street = street; }

    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }

    public void setZip(String zip) { this.zip = zip; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    /**
     * A key missing from the object reads as null, not as an empty string, so an address sent
     * without a city gives null from getCity().
     */
    static Address fromJson(JSONObject json) {
        Address address = new Address();
        address.street = json.optString("street", null);
        address.houseNumber = json.optString("houseNumber", null);
        address.zip = json.optString("zip", null);
        address.city = json.optString("city", null);
        address.country = json.optString("country", null);
        address.countryCode = json.optString("countryCode", null);
        return address;
    }

    /**
     * putOpt leaves out each null field, so an address read from JSON that has only a city writes
     * back with only the city key.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("street", street).putOpt("houseNumber", houseNumber).putOpt("zip", zip)
                .putOpt("city", city).putOpt("country", country).putOpt("countryCode", countryCode);
    }
}
