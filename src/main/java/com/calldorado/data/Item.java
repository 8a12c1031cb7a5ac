/*
 * Carries one search result entry from the server's JSON to the screens and back: fromJson fills
 * the plain fields and appends each array's elements to the lists, and toJson writes them out
 * through each child type's own converter. Search reads its items through these methods, and it
 * uses initialize() to build a blank item when nothing was found or when a contact stands in for a
 * result.
 */
package com.calldorado.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a search result: a person, business or contact with its phones, addresses,
 * e-mails, web addresses and categories. The lists are never null.
 */
public class Item implements Serializable {

    private String id;
    private String name;
    /**
     * Starts as "", and fromJson also defaults to "", so the type is null only after
     * setType(null).
     */
    private String type = "";
    private String source;
    private String image;
    /**
     * verified and business are Boolean so that null can mean the server did not send them; toJson
     * then leaves the key out.
     */
    private Boolean verified;
    private Boolean business;
    private List<Phone> phones = new ArrayList<>();
    private List<Address> addresses = new ArrayList<>();
    private List<Email> emails = new ArrayList<>();
    private List<Url> urls = new ArrayList<>();
    private List<String> categories = new ArrayList<>();

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** "business", "person", "contact", ...; "" when unknown. */
    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public void setSource(String source) { this.source = source; }

    /** The item's source (the code reads it as d()); "zx-phone" asks for scraping. */
    public String d() { return source; }

    /** The picture's address, or null. */
    public String getImage() { return image; }

    public void setVerified(Boolean verified) { this.verified = verified; }

    /**
     * A null flag, one that was never sent, counts as not a business.
     */
    public boolean isBusiness() { return business != null && business; }

    public void setBusiness(Boolean business) { this.business = business; }

    public List<Phone> getPhones() { return phones; }

    public void setPhones(List<Phone> phones) { this.phones = phones; }

    public List<Address> getAddresses() { return addresses; }

    public void setAddresses(List<Address> addresses) { this.addresses = addresses; }

    public void setEmails(List<Email> emails) { this.emails = emails; }

    public void setUrls(List<Url> urls) { this.urls = urls; }

    public void setCategories(List<String> categories) { this.categories = categories; }

    /**
     * Gives the item one blank phone and one blank address, the least the caller-ID screens read
     * (they read the first of each).
     */
    public void initialize() {
        // New lists replace any phones and addresses already set, so calling this on a filled item
        // drops them.
        phones = new ArrayList<>();
        phones.add(new Phone());
        addresses = new ArrayList<>();
        addresses.add(new Address());
    }

    /** The item has an address to show. */
    public boolean isValid() { return !addresses.isEmpty(); }

    /** The first phone has no number yet. */
    public boolean needsPhoneNumber() {
        // An item with no phones at all returns false, so only a first phone that exists but is
        // blank asks for a number; for example, a first phone with number "" returns true.
        return !phones.isEmpty() && (phones.get(0).getNumber() == null || phones.get(0).getNumber().isEmpty());
    }

    static Item fromJson(JSONObject json) {
        Item item = new Item();
        item.id = json.optString("id", null);
        item.name = json.optString("name", null);
        item.type = json.optString("type", "");
        item.source = json.optString("source", null);
        item.image = json.optString("image", null);
        // The has() checks keep an absent flag null instead of false, so a later toJson does not
        // add the key.
        if (json.has("verified")) item.verified = json.optBoolean("verified");
        if (json.has("business")) item.business = json.optBoolean("business");
        JSONArray array = json.optJSONArray("phones");
        // Elements are appended to the lists the constructor made; a missing array leaves its list
        // empty.
        for (int i = 0; array != null && i < array.length(); i++) item.phones.add(Phone.fromJson(array.optJSONObject(i)));
        array = json.optJSONArray("addresses");
        for (int i = 0; array != null && i < array.length(); i++) item.addresses.add(Address.fromJson(array.optJSONObject(i)));
        array = json.optJSONArray("emails");
        for (int i = 0; array != null && i < array.length(); i++) item.emails.add(Email.fromJson(array.optJSONObject(i)));
        array = json.optJSONArray("urls");
        for (int i = 0; array != null && i < array.length(); i++) item.urls.add(Url.fromJson(array.optJSONObject(i)));
        array = json.optJSONArray("categories");
        // optString(i) gives the element as text, so a numeric category 5 is stored as "5".
        for (int i = 0; array != null && i < array.length(); i++) item.categories.add(array.optString(i));
        return item;
    }

    JSONObject toJson() throws JSONException {
        // putOpt drops null fields, but type is written even when it is "".
        JSONObject json = new JSONObject().putOpt("id", id).putOpt("name", name).putOpt("type", type)
                .putOpt("source", source).putOpt("image", image).putOpt("verified", verified).putOpt("business", business);
        // Each list is written as an array, empty lists included, so an item with no e-mails still
        // gets "emails": [].
        JSONArray array = new JSONArray();
        for (Phone phone : phones) array.put(phone.toJson());
        json.put("phones", array);
        array = new JSONArray();
        for (Address address : addresses) array.put(address.toJson());
        json.put("addresses", array);
        array = new JSONArray();
        for (Email email : emails) array.put(email.toJson());
        json.put("emails", array);
        array = new JSONArray();
        for (Url url : urls) array.put(url.toJson());
        json.put("urls", array);
        return json.put("categories", new JSONArray(categories));
    }
}
