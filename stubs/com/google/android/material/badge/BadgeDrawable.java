/*
 * Stand-in for Material's BadgeDrawable (Material can't be built here): a number or a text shown
 * on a bottom navigation item.
 */
package com.google.android.material.badge;

public class BadgeDrawable {
    private int number = -1;
    private String text;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        this.text = null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        this.number = -1;
    }

    /** What the badge shows. */
    public String label() {
        return text != null ? text : number >= 0 ? Integer.toString(number) : "";
    }
}
