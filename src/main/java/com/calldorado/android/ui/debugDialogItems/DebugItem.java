/*
 * Immutable pair of strings, a name and a value, set once in the constructor and read through the
 * two getters.
 */
package com.calldorado.android.ui.debugDialogItems;

public final class DebugItem {
    private String value;
    private String name;

    public DebugItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
