package com.calldorado.data;

/** The AI actions the server sends, kept as their JSON text for ServerDataManager. */
public class AiActionsData {

    private final String data;

    public AiActionsData(String data) { this.data = data; }

    public String getData() { return data; }
}
