package com.calldorado.data;

/**
 * The caller-ID screens the user has switched on. The eleven flags are in the order of the
 * PRIORITY intent's extras: wic, wic_in_contacts, redial (no answer), redial_in_contacts,
 * missed_call, missed_call_in_contacts, completed_call, completed_call_in_contacts,
 * unknown_caller, location_enabled, tutorials_enabled.
 */
public class Setting {

    private final boolean[] flags;

    public Setting(boolean wic, boolean wicInContacts, boolean redial, boolean redialInContacts,
                   boolean missedCall, boolean missedCallInContacts, boolean completedCall,
                   boolean completedCallInContacts, boolean unknownCaller, boolean locationEnabled,
                   boolean tutorialsEnabled) {
        flags = new boolean[]{wic, wicInContacts, redial, redialInContacts, missedCall, missedCallInContacts,
                completedCall, completedCallInContacts, unknownCaller, locationEnabled, tutorialsEnabled};
    }

    public boolean isWic() { return flags[0]; }

    public boolean isNonContactWicEnabled() { return flags[0]; }

    public boolean isWicInContacts() { return flags[1]; }

    public boolean isContactWicEnabled() { return flags[1]; }

    public boolean isRedial() { return flags[2]; }

    public boolean isNoAnswer() { return flags[2]; }

    public boolean isNoAnswerEnabled() { return flags[2]; }

    public boolean isNoAnswerCallEnabled() { return flags[2]; }

    public boolean isRedialInContacts() { return flags[3]; }

    public boolean isNoAnswerInContacts() { return flags[3]; }

    public boolean isMissedCall() { return flags[4]; }

    public boolean isMissedCallEnabled() { return flags[4]; }

    public boolean isMissedCallInContacts() { return flags[5]; }

    public boolean isCompletedCall() { return flags[6]; }

    public boolean isCompletedCallEnabled() { return flags[6]; }

    public boolean isCompletedCallInContacts() { return flags[7]; }

    public boolean isUnknownCaller() { return flags[8]; }

    public boolean isShowUnknownCaller() { return flags[8]; }

    public boolean isUnknownCallEnabled() { return flags[8]; }

    public boolean isLocationEnabled() { return flags[9]; }

    public boolean isTutorialsEnabled() { return flags[10]; }

    public boolean isTutorialEnabled() { return flags[10]; }

    /** No caller-ID screen is on: neither the overlay nor any after-call screen. */
    public boolean isDisabled() {
        return !(flags[0] || flags[2] || flags[4] || flags[6] || flags[8]);
    }

    /** The flags as a string of eleven '0'/'1' characters, the form ClientConfig stores. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (boolean f : flags) sb.append(f ? '1' : '0');
        return sb.toString();
    }

    public static Setting fromString(String s) {
        boolean[] f = new boolean[11];
        for (int i = 0; i < f.length; i++) f[i] = s == null || s.length() <= i || s.charAt(i) == '1';
        return new Setting(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]);
    }
}
