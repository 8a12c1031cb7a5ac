package com.calldorado.data;

/** The AI sync data the server sends, kept as its JSON text for ServerDataManager. */
public class AiSyncData {

    private final String data;

    public AiSyncData(String data) { this.data = data; }

    public String getData() { return data; }
}
