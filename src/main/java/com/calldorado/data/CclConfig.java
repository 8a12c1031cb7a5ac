package com.calldorado.data;

import java.util.ArrayList;

/** The CCL list with the version (b()) it was stored for. */
public class CclConfig {

    private ArrayList<String> list = new ArrayList<>();
    private int version;

    public void setList(ArrayList<String> list) { this.list = list; }

    public int b() { return version; }
}
