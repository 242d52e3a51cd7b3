package com.telvario.india.gpstracker.model;

/**
 * One row of the navigation menu; the id is the R.id.menu_* value MainActivity switches on.
 */
public class MenuBean {
    private int id;
    private String title;
    private int iconRes;

    public MenuBean(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
