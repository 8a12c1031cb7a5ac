package com.calldorado.data;

/** The P3 data the server sends, kept as its JSON text for ServerDataManager. */
public class P3Data {

    private final String data;

    public P3Data(String data) { this.data = data; }

    public String getData() { return data; }
}
