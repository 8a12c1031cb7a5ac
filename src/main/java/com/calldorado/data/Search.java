package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.contact.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a number search: a status code (0 found, 100 unknown to the server), the items
 * found and whether the server asks for scraping. The code reads the status also as a(), the
 * scraping flag as b() and the items as c().
 */
public class Search implements Serializable {

    private int statusCode;
    private boolean scrape;
    private String phoneNumber;
    private List<Item> items = new ArrayList<>();

    public int getStatusCode() { return statusCode; }

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

    public Integer a() { return statusCode; }

    public boolean b() { return scrape; }

    public List<Item> c() { return items; }

    public List<Item> getItems() { return items; }

    public void setItems(List<Item> items) { this.items = items; }

    public boolean hasPhoneNumber() { return phoneNumber != null && !phoneNumber.isEmpty(); }

    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    /** Makes this the search with nothing found: one blank item for the screens to show. */
    public void markEmpty() {
        Item item = new Item();
        item.initialize();
        items = new ArrayList<>();
        items.add(item);
    }

    /** The local search for a number in the contacts: one "contact" item with its name and number; null without a contact. */
    public static Search createSearch(Context context, Contact contact, String number) {
        if (contact == null) return null;
        Item item = new Item();
        item.initialize();
        item.setType("contact");
        item.setName(contact.getName());
        item.getPhones().get(0).setNumber(number);
        Search search = new Search();
        search.setPhoneNumber(number);
        search.items.add(item);
        return search;
    }

    public static boolean hasItems(Search search) {
        return search != null && search.items != null && !search.items.isEmpty();
    }

    public static Item getFirstItem(Search search) {
        return hasItems(search) ? search.items.get(0) : null;
    }

    /** The searched number: the first item's first phone, else the number set on the search. */
    public static String d(Search search) {
        Item item = getFirstItem(search);
        if (item != null && !item.getPhones().isEmpty() && item.getPhones().get(0).getNumber() != null) {
            return item.getPhones().get(0).getNumber();
        }
        return search == null ? null : search.phoneNumber;
    }

    /** The first item's name. */
    public static String e(Search search) {
        Item item = getFirstItem(search);
        return item == null ? null : item.getName();
    }

    /** Null for a null search. */
    public static JSONObject toJson(Search search) {
        if (search == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("status", search.statusCode).put("scrape", search.scrape).putOpt("phone", search.phoneNumber);
            JSONArray array = new JSONArray();
            for (Item item : search.items) array.put(item.toJson());
            json.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Search fromJson(JSONObject json) {
        Search search = new Search();
        search.statusCode = json.optInt("status", 0);
        search.scrape = json.optBoolean("scrape", false);
        search.phoneNumber = json.optString("phone", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) search.items.add(Item.fromJson(array.optJSONObject(i)));
        return search;
    }

    @Override
    public String toString() { return String.valueOf(toJson(this)); }
}
