/*
 * Builds a caller card entirely in code as a RelativeLayout. The left side holds a row of name,
 * ellipsis, subtitle and address text, with a strip above it for views added by callers. The right
 * side is a 50dp column with a circular caller photo above stacked quick-action icons. The
 * constructor normalises the name and calls initialize, which sizes the view and runs buildViews
 * once; every other public method assumes that pass has already created the child views.
 * setCallerImage and setCallerImageAndInitial decide what the circle shows, setWicContactView
 * switches between folded and unfolded states, and applyColorTheme and setBackgrounds recolour
 * everything from the shared XMLAttributes theme values.
 */
package com.calldorado.android.ui.wic;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import app.callerid.LabelStrings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.ImageSizeUtil;
import com.calldorado.android.ui.QuickActionView;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.data.Search;
import com.calldorado.util.PermissionUtil;
import com.calldorado.util.UiUtils;
import com.squareup.picasso.Picasso;

public class WICContactViewCustomizedA extends RelativeLayout {

    private final static String TAG = WICContactViewCustomizedA.class.getSimpleName();
    /**
     * A separate "..." label shown after the name. The constructor and setName strip "..." from
     * the name text itself, so this label supplies the dots instead, and hideEllipsis removes it.
     */
    private TextView ellipsisView;

    private TextView nameView;
    private TextView subtitleView;
    private TextView addressView;
    private CircleImageView photoView;

    private String name;
    private String subtitle;
    private String address;
    /**
     * Passed to setCallerImage during buildViews to decide whether the business glyph is used.
     */
    private boolean isBusiness;
    /**
     * Created only in setCallerImage's business branch and stays null until that branch runs.
     */
    private CircleRelativeViewgroup businessBackground = null;
    private SvgFontView muteIcon;
    private SvgFontView smsIcon;
    private SvgFontView iconView;
    private LinearLayout outerLayout;
    private LinearLayout innerLayout;
    private LinearLayout actionsLayout;

    private LinearLayout contentLayout;
    private LinearLayout nameRow;

    /**
     * Kept as a field so that setCallerImage can reinsert the photo with the same 42dp square
     * params after removing it.
     */
    private LinearLayout.LayoutParams photoLayoutParams;

    private Context context;
    private QuickActionView.QuickActionListener quickActionListener;

    private final XMLAttributes xmlAttributes;

    private LinearLayout iconContainer;
    /**
     * Picks the spam background colour in setBackgrounds. It is set by the constructor, replaced
     * by applyColorTheme, and passed as the spam flag when buildViews first calls setCallerImage.
     */
    private boolean highlighted;
    /**
     * Holds views added through addTopView; clearActionViews empties it.
     */
    private LinearLayout topContainer;
    /**
     * Holds views added through addActionView, placed below the SMS and mute icons;
     * clearActionViews empties it.
     */
    private LinearLayout actionsContainer;

    /**
     * Stores the caller data, then builds the whole view tree at once, so the view is fully
     * populated as soon as it is constructed.
     */
    public WICContactViewCustomizedA(Context context, String name, String subtitle, String address, boolean highlighted,
                                     boolean isBusiness, QuickActionView.QuickActionListener quickActionListener) {
        super(context);

        this.context = context;

        // GINGERBREAD_MR1 is API 10, so on API 11 and later any "..." inside a non-null name is
        // removed. For example, "Jonathan..." becomes "Jonathan".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && name != null) {
            this.name = name.replace("...", "");
        } else {
            this.name = name;
        }

        // Checks the raw argument rather than the stripped field, so only a null or empty argument
        // is replaced by the localized default name.
        if (name == null || name.isEmpty()) {
            this.name = LabelStrings.getInstance(context).defaultName;
        }

        this.subtitle = subtitle;
        this.address = address;
        this.highlighted = highlighted;
        this.isBusiness = isBusiness;
        this.quickActionListener = quickActionListener;

        // Cached for setLogoIvDimens; the other methods fetch the same singleton again through
        // getInstance.
        xmlAttributes = XMLAttributes.getInstance(context);

        // Must run last, because buildViews reads every field assigned above.
        initialize();
    }

    private void initialize() {
        // Full width, with the height wrapping the content. setWicContactView later edits the
        // height on this same params object, so it has to be set before those calls.
        android.view.ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);


        buildViews();

    }

    private void buildViews() {

        // The base spacing unit in pixels, used single or doubled for most paddings and margins
        // below. contentLayout, for example, gets two units left and bottom and one unit top and
        // right.
        final int half = UiUtils.dpToPx(4, context);

        //
        // contentLayout contains name and address information about the contact
        //
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(half * 2, half, half, half * 2);
        // contentLayout, topContainer and outerLayout need IDs because the RelativeLayout rules
        // further down refer to them through getId() in BELOW, LEFT_OF and ALIGN_TOP. Without an
        // ID those rules have nothing to anchor to.
        UiUtils.setGeneratedId(contentLayout);


        // topContainer holds the views added through addTopView
        topContainer = new LinearLayout(context);
        UiUtils.setGeneratedId(topContainer);

        //
        // outerLayout contains the contact photo and additional buttons such as sms-button, mute-button on the right side
        //
        outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setPadding(0, half, 0, half);
        UiUtils.setGeneratedId(outerLayout);

        //
        // Icon placed left of outerLayout
        //
        iconView = new SvgFontView(context, "\ue931");
        iconView.setPadding(0, UiUtils.dpToPx(12, context), 0, 0);
        iconView.setSize(25);

        // Wraps the glyph so it can be positioned with iconLp. setBackgrounds paints the glyph in
        // the card background colour. The container gets no ID because no rule refers to it.
        iconContainer = new LinearLayout(context);
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.addView(iconView);

        // The photo is a 42dp square centred horizontally in the 50dp-wide outerLayout column.
        final int photoSize = UiUtils.dpToPx(42, context);
        photoLayoutParams = new LinearLayout.LayoutParams(photoSize, photoSize);
        photoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        photoView = new CircleImageView(context);

        innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(0, UiUtils.dpToPx(10, context), 0, 0);

        photoView.setBorderColor(Color.WHITE);
        // The border is 1dp rounded up to whole pixels. At density 2.0 applyDimension returns 2.0,
        // giving 2px; at density 1.5 it returns 1.5, which ceil raises to 2px. The border falls
        // back to 0 when there is no context.
        photoView.setBorderWidth(context != null ? (int)
                Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())) : 0);
        // Runs before photoView is added to outerLayout on the next line, so setCallerImage's
        // remove-and-reinsert step finds index -1 and is skipped during the build. The highlighted
        // flag serves as the spam flag here, and the subtitle serves as the number for the contact
        // lookup.
        setCallerImage(highlighted, isBusiness, subtitle);
        outerLayout.addView(photoView, photoLayoutParams);

        LinearLayout.LayoutParams detailedLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailedLp.gravity = Gravity.CENTER_HORIZONTAL;

        // WRAP_WRAP_LAYOUT is one object shared by ellipsisView, subtitleView and addressView, so
        // changing a field on it affects all three.
        LinearLayout.LayoutParams MATCH_WRAP_LAYOUT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams WRAP_WRAP_LAYOUT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Puts the name and the "..." label side by side. setWicContactView switches its width
        // between MATCH_PARENT when unfolded and WRAP_CONTENT when folded.
        nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameRow.setLayoutParams(nameRowParams);

        //
        // Layout that displays the name of the user
        //
        nameView = new TextView(context);
        // Keeps the name to a single line, cut with an ellipsis at the end when too long.
        // setWicContactView and setNameLeftAligned later change its size, typeface and gravity.
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        DebugLog.log(TAG, "setting wic name. name = " + name);
        nameView.setText(name);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setLayoutParams(MATCH_WRAP_LAYOUT);
        nameRow.addView(nameView);

        // Uses the shared wrap params, so it takes only the width of the three dots next to the
        // name.
        ellipsisView = new TextView(context);
        ellipsisView.setLayoutParams(WRAP_WRAP_LAYOUT);
        ellipsisView.setText("...");
        nameRow.addView(ellipsisView);
        contentLayout.addView(nameRow);

        //
        // Layout displaying the phone numbers or other relevant metadata under the name
        //
        subtitleView = new TextView(context);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        subtitleView.setText(subtitle);

        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitleView.setLayoutParams(WRAP_WRAP_LAYOUT);

        //
        // Layout displaying the address connected to the contact
        //
        addressView = new TextView(context);
        addressView.setMaxLines(1);
        addressView.setEllipsize(TextUtils.TruncateAt.END);
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        addressView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        addressView.setText(address);

        addressView.setGravity(Gravity.CENTER_HORIZONTAL);
        addressView.setLayoutParams(WRAP_WRAP_LAYOUT);
        // Hidden by default. It is shown only for a non-empty address that is not the literal text
        // "null" in any letter case, so "NULL" also stays hidden.
        addressView.setVisibility(GONE);

        addressView.setPadding(half, 0, 0, 0);
        if (address != null && !address.isEmpty() && !address.equalsIgnoreCase("null")) {
            addressView.setVisibility(VISIBLE);
        }

        // The subtitle and the address share one horizontal line below the name row, with the
        // address indented by one spacing unit.
        LinearLayout innerContentLayout = new LinearLayout(context);
        innerContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerContentLayout.addView(subtitleView, WRAP_WRAP_LAYOUT);
        innerContentLayout.addView(addressView);
        contentLayout.addView(innerContentLayout);

        //
        // Adding action buttons such as sms
        //
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Separates the action column from the photo above it by one spacing unit.
        actionLayoutParams.topMargin = half;

        actionsLayout = new LinearLayout(context);
        actionsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        // The weight sum of 3 is measured against the weight of 1 that each child receives from
        // getActionLp.
        actionsLayout.setWeightSum(3);
        actionsLayout.setLayoutParams(actionLayoutParams);

        // The mute and SMS icons both start GONE; setWicMuteButtonVisibility and
        // setWicSMSVisibility reveal them.
        muteIcon = new SvgFontView(context, "\ue902");
        muteIcon.setVisibility(GONE);
        muteIcon.setSize(30);
        muteIcon.setPadding(half, half, half, half);
        UiUtils.applyTouchFeedback(context, muteIcon, true);
        // Clicks go straight to quickActionListener, so the listener given to the constructor must
        // be non-null once these icons can be tapped.
        muteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onMuteClicked();
            }
        });

        smsIcon = new SvgFontView(context, "\ue906");
        smsIcon.setVisibility(GONE);
        smsIcon.setSize(30);
        smsIcon.setPadding(half, half, half, half);
        UiUtils.applyTouchFeedback(context, smsIcon, true);
        smsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                quickActionListener.onSmsClicked();
            }
        });

        LinearLayout.LayoutParams actionsContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsContainer = new LinearLayout(context);
        actionsContainer.setPadding(half, half, half, half);
        actionsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        actionsContainer.setLayoutParams(actionsContainerParams);


        // The SMS icon joins the layout only if SEND_SMS is granted at build time; otherwise
        // setWicSMSVisibility toggles a view that was never attached. Child order in the column is
        // SMS, then mute, then actionsContainer.
        if (PermissionUtil.hasPermission(context, "android.permission.SEND_SMS")) {
            actionsLayout.addView(smsIcon, getActionLp());
        }
        actionsLayout.addView(muteIcon, getActionLp());
        actionsLayout.addView(actionsContainer);
        innerLayout.addView(actionsLayout);

        outerLayout.addView(innerLayout, detailedLp);

        //
        // Setting layout parameters
        //

        LayoutParams backLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // topContainer runs from the left edge up to outerLayout, with a 15dp gap before the
        // column.
        backLp.setMargins(0, 0, UiUtils.dpToPx(15, context), 0);
        backLp.addRule(LEFT_OF, outerLayout.getId());
        backLp.addRule(ALIGN_PARENT_LEFT);

        // contentLayout sits below topContainer and left of outerLayout, with the same 15dp gap.
        LayoutParams middleLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        middleLp.setMargins(0, 0, UiUtils.dpToPx(15, context), 0);
        middleLp.addRule(BELOW, topContainer.getId());
        middleLp.addRule(LEFT_OF, outerLayout.getId());

        // outerLayout is a 50dp column pinned to the right and aligned with contentLayout's top.
        // Its params are set before setBackgrounds, whose folded branch writes
        // outerLayout.getLayoutParams().height.
        LayoutParams photoLp = new LayoutParams(UiUtils.dpToPx(50, context), LayoutParams.WRAP_CONTENT);
        photoLp.addRule(ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
        photoLp.addRule(ALIGN_TOP, contentLayout.getId());
        outerLayout.setLayoutParams(photoLp);

        // The right margin of 52dp places the glyph just left of the 50dp column, aligned with the
        // top of contentLayout.
        LayoutParams iconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLp.setMargins(0, 0, UiUtils.dpToPx(52, context), 0);
        iconLp.addRule(ALIGN_PARENT_RIGHT, LayoutParams.MATCH_PARENT);
        iconLp.addRule(ALIGN_TOP, contentLayout.getId());
        iconLp.addRule(LEFT_OF, outerLayout.getId());

        // The view is built in the unfolded background style; applyColorTheme also repaints it
        // unfolded.
        setBackgrounds(true);

        //
        // Add views
        //
        addView(topContainer, backLp);
        addView(contentLayout, middleLp);
        addView(iconContainer, iconLp);
        addView(outerLayout);

    }


    /**
     * When highlight is true, the name, ellipsis, subtitle, address and both icons take the
     * theme's spam text colour; otherwise they take the normal text colour. The flag is stored
     * before setBackgrounds runs so that the backgrounds switch colour together with the text.
     */
    public void applyColorTheme(boolean isSpam, boolean highlight) {
        if (highlight) {
            nameView.setTextColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
            ellipsisView.setTextColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
            subtitleView.setTextColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
            addressView.setTextColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
            muteIcon.setColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
            smsIcon.setColor(XMLAttributes.getInstance(context).getWicSpamTextColor());
        } else {
            nameView.setTextColor(XMLAttributes.getInstance(context).getWicTextColor());
            ellipsisView.setTextColor(XMLAttributes.getInstance(context).getWicTextColor());
            subtitleView.setTextColor(XMLAttributes.getInstance(context).getWicTextColor());
            addressView.setTextColor(XMLAttributes.getInstance(context).getWicTextColor());
            muteIcon.setColor(XMLAttributes.getInstance(context).getWicTextColor());
            smsIcon.setColor(XMLAttributes.getInstance(context).getWicTextColor());

        }
        this.highlighted = highlight;
        setBackgrounds(true);
    }


    /**
     * Reapplies the name styling from buildViews with left gravity and fresh full-width params, so
     * the text starts at the left of nameRow instead of being centred.
     */
    public void setNameLeftAligned() {

        LinearLayout.LayoutParams MATCH_WRAP_LAYOUT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //
        // Layout that displays the name of the user
        //
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nameView.setGravity(Gravity.LEFT);
        nameView.setLayoutParams(MATCH_WRAP_LAYOUT);
        nameView.invalidate();
    }

    /**
     * Chooses one of three looks for the circle. A spam glyph is used when isSpam is true. A
     * business glyph is used when isBusiness is true and no contact matched. Otherwise the matched
     * contact's photo is loaded, and if there is none the photo is hidden. The contact lookup runs
     * only with READ_CONTACTS granted and a non-empty number, so without the permission every
     * non-spam business caller gets the business glyph.
     */
    public void setCallerImage(boolean isSpam, boolean isBusiness, String number) {
        Contact contact = null;

        Uri contactUri = null;

        if (PermissionUtil.hasPermission(context, "android.permission.READ_CONTACTS") && number != null && !number.isEmpty()) {
            contact = ContactApi.getInstance().findContact(context, number);
            if (contact != null) {
                // Appends the contact's ID to the contacts content URI. The same URI is used both
                // to test for a photo and as Picasso's load source.
                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
            }
        }
        if (contactUri != null)
            DebugLog.log(TAG, "contactUri=" + contactUri.toString());

        DebugLog.log(TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);

        // Made visible first, because the last branch may hide it again and an earlier folded call
        // to setWicContactView may have hidden it.
        photoView.setVisibility(VISIBLE);

        if (isSpam) {
            // The glyph view is never attached; it is built only so UiUtils.viewToBitmap can turn
            // it into the bitmap shown in the circle.
            SvgFontView spamIcon = new SvgFontView(context, "\ue905");
            spamIcon.setColor(Color.WHITE);
            spamIcon.setSize(40);
            // 10dp padding on each side with double padding at the bottom. At density 2.0 that
            // gives 20px on the top and sides and 40px at the bottom.
            final int padh = context != null ? (int)
                    Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics())) : 0;
            spamIcon.setPadding(padh, padh, padh, padh + padh);
            photoView.setImageBitmap(UiUtils.viewToBitmap(spamIcon));

            photoView.setFillColor(XMLAttributes.getInstance(context).getWicSpamBgColor());
            photoView.setBorderWidth(UiUtils.dpToPx(1, context));
        } else if (isBusiness && contactUri == null) {
            DebugLog.log(TAG, "Image isBusiness && contact==null");
            DebugLog.log(TAG, "getWic_bg_color=" + XMLAttributes.getInstance(context).getWicBgColor());
            businessBackground = new CircleRelativeViewgroup(context);
            businessBackground.setmDrawableRadius(getContext() != null ? (int)
                    Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getContext().getResources().getDisplayMetrics())) : 0);

            int fillColor = XMLAttributes.getInstance(context).getWicImageBgColor();

            // A theme image background of 0 falls back to the general card background colour.
            if (fillColor == 0) {
                fillColor = XMLAttributes.getInstance(context).getWicBgColor();
            }

            businessBackground.setFillColor(fillColor);

            DebugLog.log(TAG, "WIC image bg color = " + XMLAttributes.getInstance(context).getWicImageBgColor());

            photoView.setcXY(2);
            photoView.setBorderColor(Color.WHITE);
            photoView.setBorderWidth(UiUtils.dpToPx(1, context));
            UiUtils.applyCircleBackground(photoView, Color.BLACK, UiUtils.dpToPx(33, context));

            photoView.setImageBitmap(UiUtils.viewToBitmap(getBusinessIcon()));
            photoView.setFillColor(Color.TRANSPARENT);

            // Removes the photo and re-adds it at its old index with photoLayoutParams. When the
            // photo is not yet a child, as during buildViews, indexOfChild returns -1 and nothing
            // moves.
            int viewIndex = outerLayout.indexOfChild(photoView);
            if (viewIndex >= 0) {
                outerLayout.removeView(photoView);
                outerLayout.addView(photoView, viewIndex, photoLayoutParams);
            }

        } else {

            DebugLog.log(TAG, "contactUri!=null");

            Bitmap bmp = null;
            try {
                // The photo stream is opened and decoded only to test whether the contact has a
                // photo. An IOException on close is ignored, and an SQLiteException leaves bmp
                // null, which is treated as no photo.
                if (contactUri != null) {
                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                            contactUri);
                    bmp = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (SQLiteException sqe) {
            }
            if (bmp != null) {
                DebugLog.log(TAG, "Image bmp!=null, we have a contact image");
                // Picasso loads the contact URI into the circle, resized to a square of
                // ImageSizeUtil.getImageSize pixels per side. A real photo gets no border and sits
                // on the theme's image background colour.
                Picasso.with(context).load(contactUri).resize(ImageSizeUtil.getImageSize(context),
                        ImageSizeUtil.getImageSize(context)).into(photoView);
                photoView.setBorderWidth(0);
                photoView.setFillColor(XMLAttributes.getInstance(context).getWicImageBgColor());
            } else {
                DebugLog.log(TAG, "Image not existent on contact, using initals");

                // With no contact photo the circle is hidden, and the column shows only the action
                // icons.
                photoView.setVisibility(GONE);

            }
        }
    }

    /**
     * A null name always shows the localized default. On API 11 and later a non-null name is shown
     * with "..." removed, while on older releases an empty name also falls back to the default.
     * Does nothing before nameView exists.
     */
    public void setName(String name) {
        if (nameView != null) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && name != null) {
                nameView.setText(name.replace("...", ""));
            } else if (name != null && !name.isEmpty()) {
                nameView.setText(name);
            } else {
                nameView.setText(LabelStrings.getInstance(context).defaultName);
            }
        }
    }

    /**
     * When a Search result is given, the displayed text is whatever UiUtils.formatSubtitle builds
     * from the subtitle and the search; a null search shows the subtitle unchanged.
     */
    public void setSubtitle(String subtitle, Search search) {
        if (subtitleView != null) {
            if (search != null) {
                String display;
                display = UiUtils.formatSubtitle(context, subtitle, search);

                subtitleView.setText(display);
            } else {
                subtitleView.setText(subtitle);
            }
        }
    }

    /**
     * Uses the same "null"-text filter as buildViews. This method only raises visibility to
     * VISIBLE, while the folded branch of setWicContactView hides the address.
     */
    public void setAddress(String address) {
        if (addressView != null) {
            addressView.setText(address);
            addressView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            if (address != null && !address.isEmpty() && !address.equalsIgnoreCase("null")) {
                addressView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * When the theme enables a logo, the logo bytes are decoded and scaled to a 50x50 bitmap in a
     * new ImageView. The card's own padding is then set for the folded or unfolded state.
     */
    public void setLogoIvDimens(boolean isWicUnfolded) {
        DebugLog.log(TAG, "xmlAttributes.isUseLogo() " + xmlAttributes.isUseLogo());

        if (xmlAttributes.isUseLogo()) {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            Bitmap scaledBmp;
            // Any failure here is caught and leaves scaledBmp null, including a null logo array or
            // a null decode result being handed to createScaledBitmap.
            try {
                // yes, we do have a logo
                final Bitmap logoDecodeBmp = BitmapFactory.decodeByteArray(xmlAttributes.getLogo(), 0,
                        xmlAttributes.getLogo().length);
                if (logoDecodeBmp == null) {
                    DebugLog.log(TAG, "xmlAttributes.getLogo() logoDecodeBmp is null!");
                }
                scaledBmp = Bitmap.createScaledBitmap(logoDecodeBmp, 50, 50, true);
            } catch (Exception e) {
                e.printStackTrace();
                scaledBmp = null;
            }
            if (scaledBmp != null) {
                DebugLog.log(TAG, "logoScaledBmp not null");
                ImageView logoIv = new ImageView(context);
                logoIv.setImageBitmap(scaledBmp);

                logoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                DebugLog.log(TAG, "logoScaledBmp is null");
            }
        }

        DebugLog.log(TAG, "isWicUnfolded=" + isWicUnfolded);
        // Unfolded padding is 0dp on the sides and 4dp top and bottom. Folded padding is 12dp left
        // and top and 6dp right and bottom.
        if (isWicUnfolded) {
            setPadding(UiUtils.dpToPx(0, context),
                    UiUtils.dpToPx(4, context),
                    UiUtils.dpToPx(0, context),
                    UiUtils.dpToPx(4, context));
        } else {
            setPadding(UiUtils.dpToPx(12, context),
                    UiUtils.dpToPx(12, context),
                    UiUtils.dpToPx(6, context),
                    UiUtils.dpToPx(6, context));
        }



    }

    /**
     * Builds a white glyph of size 42, drawn as a circle, which setCallerImage renders to a bitmap
     * for the business look.
     */
    private SvgFontView getBusinessIcon() {
        final SvgFontView v = new SvgFontView(context, "\ue923");
        v.setDrawAsCircle(true);
        v.setSize(42);
        v.setColor(Color.WHITE);

        return v;
    }

    /**
     * Bottom-right placement with a negative 9dp margin on the right and bottom, so the view
     * overhangs the corner. At density 2.0 the margin is -18px; at density 1.5, ceil turns -13.5
     * into -13px.
     */
    private ViewGroup.LayoutParams getBusinessLayoutParams() {
        RelativeLayout.LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(ALIGN_PARENT_BOTTOM);
        rlp.addRule(ALIGN_PARENT_RIGHT);
        final int bottomMargin = context != null ? (int)
                Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -9, context.getResources().getDisplayMetrics())) : 0;
        rlp.setMargins(0, 0, bottomMargin, bottomMargin);

        return rlp;
    }

    /**
     * Switches the card between unfolded, where the name row, subtitle, address, photo and compact
     * padding are shown, and folded, where only a smaller name is shown with wider padding.
     */
    public void setWicContactView(boolean isWicUnfolded) {
        DebugLog.log(TAG, "setWicContactView()    open = " + isWicUnfolded);
        if (isWicUnfolded) {

            // Reuses the params object from initialize, or whatever was set on the view since, and
            // resets only its height to WRAP_CONTENT in both states.
            ViewGroup.LayoutParams vglp = getLayoutParams();
            vglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(vglp);

            nameView.setMaxLines(1);

            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            subtitleView.setVisibility(VISIBLE);
            // The address is shown again only if it already holds text.
            if (!addressView.getText().toString().isEmpty()) {
                addressView.setVisibility(VISIBLE);
            }

            photoView.setVisibility(VISIBLE);

            // Also reapplies the logo handling and sets the unfolded padding of 0dp on the sides
            // and 4dp top and bottom.
            setLogoIvDimens(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The name row is full width when unfolded and wraps its content when folded, so in
            // the folded state the "..." label follows directly after the name text.
            nameRow.setLayoutParams(lp);


        } else {

            ViewGroup.LayoutParams vglp = getLayoutParams();
            vglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(vglp);

            // The folded state shrinks the name from 14dp to 12dp and hides the subtitle, the
            // address and the photo.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            subtitleView.setVisibility(GONE);
            addressView.setVisibility(GONE);

            photoView.setVisibility(GONE);

            setLogoIvDimens(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nameRow.setLayoutParams(lp);

        }
    }

    /**
     * The number argument is split on spaces like a full name to draw initials, or a placeholder
     * glyph is shown instead. The business glyph may then override both.
     */
    public void setCallerImageAndInitial(String number) {

        photoView.setVisibility(VISIBLE);

        final int borderWidth = context != null ? (int) Math.ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        context.getResources().getDisplayMetrics())) : 0;
        photoView.setBorderWidth(borderWidth);

        // Initials are drawn only for non-blank text that is not, ignoring case, one of the
        // localized private, hidden or unknown labels. All other input gets the grey placeholder
        // glyph.
        if (!TextUtils.isEmpty(number) && TextUtils.getTrimmedLength(number) != 0
                && !number.equalsIgnoreCase(LabelStrings.getInstance(context).privateLabel)
                && !number.equalsIgnoreCase(LabelStrings.getInstance(context).hiddenLabel)
                && !number.equalsIgnoreCase(LabelStrings.getInstance(context).unknownLabel)
                ) {
            // Display initial

            String initials = "";
            if (!TextUtils.isEmpty(number)) {
                DebugLog.log(TAG, "Name NOT empty");
                String firstname = "";
                String lastname = "";
                String[] split = number.split(" ");

                // Only the first and last words are kept. The first word becomes firstname and,
                // when there are two or more words, the last word with a "." in front becomes
                // lastname.
                for (int i = 0; i < split.length; i++) {
                    if (split.length == 1) {

                        firstname = split[0];
                        lastname = "";
                    } else {

                        firstname = split[0];
                        lastname = "." + split[split.length - 1];
                    }
                }


                DebugLog.log(TAG, "Firstname: " + firstname);
                DebugLog.log(TAG, "Lastname: " + lastname);
                // For example, "Anna Maria Berg" gives firstname "Anna" and lastname ".Berg", so
                // "A" plus substring(0, 2) of ".Berg" yields "A.B". A single word such as "Anna"
                // yields just "A".
                final String firstInitialOnly = !TextUtils.isEmpty(firstname) ? firstname.substring(0, 1) : "";

                final String lastInitialOnly = !TextUtils.isEmpty(lastname) ? lastname.substring(0, 2) : "";

                initials = firstInitialOnly + lastInitialOnly;
            }

            // A 42dp square drawable with bold 18dp text in the theme text colour.
            final InitialsDrawable.Builder style = InitialsDrawable.builder()
                    .beginConfig()
                    .width(UiUtils.dpToPx(42, context))
                    .height(UiUtils.dpToPx(42, context))
                    .textColor(XMLAttributes.getInstance(context).getWicTextColor())
                    .fontSize(UiUtils.dpToPx(18, context))
                    .bold()
                    .endConfig();

            // The initials are drawn on the card background colour with a 33dp corner radius. The
            // photo's fill colour is then set to the same background colour.
            final Drawable textDrawable = style.buildRoundRect(
                    initials,
                    XMLAttributes.getInstance(context).getWicBgColor(),
                    context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, context.getResources().getDisplayMetrics())) : 0);

            photoView.setImageDrawable(textDrawable);
            photoView.setFillColor(XMLAttributes.getInstance(context).getWicBgColor());
        } else {
            // Unknown
            DebugLog.log(TAG, "Display unknown placeholder image");

            // The placeholder is a grey glyph of size 80 with 20dp padding, drawn on a white
            // circular background.
            final SvgFontView v = new SvgFontView(context, "\ue911");
            v.setColor(Color.parseColor("#A4A4A4"));
            v.setSize(80);
            final int padding = context != null ? (int)
                    Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) : 0;
            v.setPadding(padding, padding, padding, padding);

            UiUtils.applyCircleBackground(photoView, Color.WHITE, UiUtils.dpToPx(33, context));
            photoView.setImageBitmap(UiUtils.viewToBitmap(v));

        }

        // When the application config's business icon flag is set, this white glyph bitmap
        // replaces whatever image was chosen above, whether initials or placeholder.
        if(CalldoradoApplication.getInstance(context).getConfig().isShowBusinessIcon()){
            final SvgFontView v = new SvgFontView(context, "\ue923");
            v.setSize(60);
            v.setColor(Color.WHITE);
            final int padding = context != null ? (int)
                    Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics())) : 0;
            v.setPadding(padding, padding, padding, padding);

            photoView.setImageBitmap(UiUtils.viewToBitmap(v));
        }
    }


    /**
     * Hides only the separate "..." label; the name text itself is unchanged.
     */
    public void hideEllipsis() {
        ellipsisView.setVisibility(GONE);
    }

    /**
     * Exposes the right-hand column, holding the photo and the action icons, to callers.
     */
    public LinearLayout getOuterLl() {
        return outerLayout;
    }

    /**
     * Each added view is forced to 30x30dp and appended to actionsContainer, below the SMS and
     * mute icons.
     */
    public void addActionView(View view) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtils.dpToPx(30, context), UiUtils.dpToPx(30, context));
        view.setLayoutParams(lp);

        actionsContainer.addView(view);
    }

    /**
     * Views added here sit in the strip above contentLayout, because contentLayout is laid out
     * below topContainer.
     */
    public void addTopView(View view) {
        topContainer.addView(view);
    }

    /**
     * Empties both caller-filled containers but leaves the built-in SMS and mute icons in place.
     */
    public void clearActionViews() {
        actionsContainer.removeAllViews();
        topContainer.removeAllViews();
    }

    /**
     * The SMS icon is shown only when enable is true and the device runs API 23 (M) or later.
     */
    public void setWicSMSVisibility(boolean enable) {

        if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            smsIcon.setVisibility(VISIBLE);
        } else {
            smsIcon.setVisibility(GONE);
        }
    }

    public void setWicMuteButtonVisibility(boolean enable) {
        if (enable) {
            muteIcon.setVisibility(VISIBLE);
        } else {
            muteIcon.setVisibility(GONE);
        }
    }

    /**
     * Returns a new params object on each call: wrapped size and weight 1 out of actionsLayout's
     * weight sum of 3.
     */
    public LinearLayout.LayoutParams getActionLp() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        return lp;
    }

    /**
     * Adds a logo pinned to the right and aligned with contentLayout's top. It is 25dp with a 35dp
     * top and 13dp right margin when the card is open, and 18dp with a 30dp top and 2dp right
     * margin otherwise.
     */
    public void addLogoView(boolean isContactCardOpen) {
        ImageView logoIv = new ImageView(context);
        logoIv.setImageBitmap(UiUtils.getLogoBitmap(context, 50));

        RelativeLayout.LayoutParams logoRLP;

        if (isContactCardOpen) {
            logoRLP = new RelativeLayout.LayoutParams(UiUtils.dpToPx(25, context), UiUtils.dpToPx(25, context));
            logoRLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
            logoRLP.setMargins(0, UiUtils.dpToPx(35, context), UiUtils.dpToPx(13, context), 0);
        } else {
            logoRLP = new RelativeLayout.LayoutParams(UiUtils.dpToPx(18, context), UiUtils.dpToPx(18, context));
            logoRLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
            logoRLP.setMargins(0, UiUtils.dpToPx(30, context), UiUtils.dpToPx(2, context), 0);
        }

        logoRLP.addRule(ALIGN_TOP, contentLayout.getId());
        removeView(logoIv);
        addView(logoIv, logoRLP);
    }

    /**
     * Both rounded backgrounds take the spam background colour while highlighted and the normal
     * background colour otherwise. The eight-float corner arrays are x/y radius pairs, in order
     * top-left, top-right, bottom-right, bottom-left.
     */
    public void setBackgrounds(boolean isUnfolded) {
        int unselectedColor = XMLAttributes.getInstance(context).getWicBgColor();
        int selectedColor = unselectedColor;
        if (highlighted) {
            selectedColor = XMLAttributes.getInstance(context).getWicSpamBgColor();
        }
        GradientDrawable front = new GradientDrawable();
        front.setColor(selectedColor);

        GradientDrawable back = new GradientDrawable();
        back.setColor(selectedColor);

        int radiusPx = UiUtils.dpToPx(40, context);
        int smallRadiusPx = UiUtils.dpToPx(5, context);
        // contentLayout gets square top corners and 5dp rounded bottom corners.
        front.setCornerRadii(new float[]{0, 0, 0, 0, smallRadiusPx, smallRadiusPx, smallRadiusPx, smallRadiusPx});

        contentLayout.setBackgroundDrawable(front);

        // The glyph beside the card takes the same colour, so it matches the background.
        iconView.setColor(selectedColor);



        // Folded: only the left corners are rounded, at 40dp, and the column height is fixed at
        // 50dp. The height is written into the params object set in buildViews.
        if (!isUnfolded) {

            back.setCornerRadii(new float[]{radiusPx, radiusPx, 0, 0, 0, 0, radiusPx, radiusPx});

            outerLayout.getLayoutParams().height = UiUtils.dpToPx(50, context);
            outerLayout.setBackgroundDrawable(back);
        } else {
            // Unfolded: 25dp top corners, a square bottom-right corner and a 5dp bottom-left
            // corner. Any height fixed by an earlier folded call is left as it was.
            final int preRadius = UiUtils.dpToPx(25, context);
            back.setCornerRadii(new float[]{preRadius, preRadius, preRadius, preRadius, 0, 0, smallRadiusPx, smallRadiusPx});
            outerLayout.setBackgroundDrawable(back);
        }
    }
}
