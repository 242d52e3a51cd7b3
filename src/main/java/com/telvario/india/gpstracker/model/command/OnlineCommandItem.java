package com.telvario.india.gpstracker.model.command;

/**
 * One row of the command list: item type 1 is a section title, 2 a command with its R.id value.
 */
public class OnlineCommandItem {
    private int itemType;
    private String displayName;
    private int id;

    public OnlineCommandItem(int itemType, String displayName, int id) {
        this.itemType = itemType;
        this.displayName = displayName;
        this.id = id;
    }

    public int getItemType() {
        return itemType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }
}
