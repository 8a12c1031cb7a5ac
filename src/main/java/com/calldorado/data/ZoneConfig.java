package com.calldorado.data;

/**
 * One ad zone (a place in the app that shows ads) and its waterfall of profiles.
 */
public class ZoneConfig {

    private final String name;
    private final AdProfileList adProfiles = new AdProfileList();

    public ZoneConfig(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public AdProfileList getAdProfiles() { return adProfiles; }

    @Override
    public String toString() {
        return "ZoneConfig{name=" + name + ", adProfiles=" + adProfiles + "}";
    }
}
