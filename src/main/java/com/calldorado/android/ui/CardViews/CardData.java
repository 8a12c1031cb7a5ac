/*
 * Plain holder of five text fields for the parts of a card.
 */
package com.calldorado.android.ui.CardViews;

public final class CardData {
    public String title;
    public String subtitle;
    public String body;
    public String buttonLabel;
    public String footer;
}
