package com.calldorado.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.calldorado.android.CalldoradoApplication;

/** Builds a text with one word highlighted in the host's accent colour. */
public class TextSpanFormatter {

    public enum Style { NORMAL, BOLD }

    private final Context context;

    public TextSpanFormatter(Context context) {
        this.context = context;
    }

    /**
     * The text with the first occurrence of highlight coloured; a null colour takes the accent
     * colour. A highlight the text does not hold leaves it plain.
     */
    public SpannableString buildSpannable(Integer color, String text, String highlight, Style style) {
        SpannableString spannable = new SpannableString(text);
        int start = highlight == null || highlight.isEmpty() ? -1 : text.indexOf(highlight);
        if (start >= 0) {
            int end = start + highlight.length();
            int c = color != null ? color : CalldoradoApplication.getInstance(context).getClientConfig().getAccentColor();
            spannable.setSpan(new ForegroundColorSpan(c), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style == Style.BOLD) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
