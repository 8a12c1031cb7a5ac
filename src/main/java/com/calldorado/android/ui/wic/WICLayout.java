package com.calldorado.android.ui.wic;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.data.Search;
import com.squareup.picasso.Picasso;

/**
 * Caller-ID overlay layout: the caller's picture beside name, number and address.
 */
public class WICLayout extends WICLayoutType {

    protected final TextView nameView;
    protected final TextView numberView;
    protected final TextView addressView;
    protected final CircleImageView imageView;
    protected final LinearLayout infoLayout;

    public WICLayout(Context context, boolean commentMode, boolean isBackground, WICController controller) {
        super(context);
        setBackgroundColor(0xF0303030);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(16, 16, 16, 16);
        imageView = new CircleImageView(context);
        imageView.setFillColor(Color.LTGRAY);
        row.addView(imageView, new LinearLayout.LayoutParams(96, 96));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(16, 0, 16, 0);
        nameView = text(context, texts, 18);
        numberView = text(context, texts, 14);
        infoLayout = new LinearLayout(context);
        addressView = text(context, infoLayout, 14);
        texts.addView(infoLayout);
        row.addView(texts);
        addView(row);
    }

    private static TextView text(Context context, LinearLayout parent, int sizeSp) {
        TextView v = new TextView(context);
        v.setTextColor(Color.WHITE);
        v.setTextSize(sizeSp);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(v);
        return v;
    }

    @Override
    public void setCallerName(String name) { nameView.setText(name); }

    @Override
    public void setCallerNumber(String number, Search reply) { numberView.setText(number); }

    @Override
    public String getCallerName() { return nameView.getText().toString(); }

    @Override
    public void setCallerAddress(String address) { addressView.setText(address); }

    /** Shows or hides the address row. */
    @Override
    public void setShowCallerInfo(boolean showInfo) { infoLayout.setVisibility(showInfo ? View.VISIBLE : View.GONE); }

    /** Loads the caller's picture when the search gave one (a URL); otherwise the plain circle shows. */
    @Override
    public void setCallerImage(String type, Object image) {
        if (image instanceof String && !((String) image).isEmpty()) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getContext()).load((String) image).resize(96, 96).into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
