package com.calldorado.data;

import java.util.List;
import java.util.Map;

/**
 * What call blocking checks a ringing number against: the switches (hidden, international,
 * common spammers, hang up rather than mute) and the lists, each map keyed by number or prefix.
 */
public class BlockListObject {

    private final boolean blockHidden;
    private final boolean blockInternational;
    private final boolean blockCommonSpammers;
    private final boolean blockTypeHangup;
    private final List<String> ownCountryPrefixes;
    private final Map<String, String> prefixes;
    private final Map<String, String> countryCodes;
    private final Map<String, String> blockedNumbers;
    private final Map<String, String> commonSpammers;

    public BlockListObject(boolean blockHidden, boolean blockInternational, boolean blockCommonSpammers,
                           boolean blockTypeHangup, List<String> ownCountryPrefixes, Map<String, String> prefixes,
                           Map<String, String> countryCodes, Map<String, String> blockedNumbers,
                           Map<String, String> commonSpammers) {
        this.blockHidden = blockHidden;
        this.blockInternational = blockInternational;
        this.blockCommonSpammers = blockCommonSpammers;
        this.blockTypeHangup = blockTypeHangup;
        this.ownCountryPrefixes = ownCountryPrefixes;
        this.prefixes = prefixes;
        this.countryCodes = countryCodes;
        this.blockedNumbers = blockedNumbers;
        this.commonSpammers = commonSpammers;
    }

    public boolean isBlockHidden() { return blockHidden; }

    public boolean isBlockInternational() { return blockInternational; }

    public boolean isBlockCommonSpammers() { return blockCommonSpammers; }

    public boolean isBlockTypeHangup() { return blockTypeHangup; }

    public List<String> getOwnCountryPrefixes() { return ownCountryPrefixes; }

    public Map<String, String> getPrefixes() { return prefixes; }

    public Map<String, String> getCountryCodes() { return countryCodes; }

    public Map<String, String> getBlockedNumbers() { return blockedNumbers; }

    public Map<String, String> getCommonSpammers() { return commonSpammers; }
}
