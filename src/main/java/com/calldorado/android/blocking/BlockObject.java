package com.calldorado.android.blocking;

/**
 * One blocked entry: country prefix, number, how it was added and the contact's name. Types: 1
 * contact, 2 call log without name, 3 prefix, 4 entered by the user, 5 call log with name.
 */
public class BlockObject {

    private String prefix;
    private String number;
    private int blockType;
    private String name;

    public BlockObject() {
    }

    public BlockObject(String prefix, String number, int blockType, String name) {
        this.prefix = prefix;
        this.number = number;
        this.blockType = blockType;
        this.name = name;
    }

    public String getPrefix() { return prefix; }

    public void setPrefix(String prefix) { this.prefix = prefix; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public int getBlockType() { return blockType; }

    public void setBlockType(int blockType) { this.blockType = blockType; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
