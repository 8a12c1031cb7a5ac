/*
 * Holds the SDK's visual settings in one shared instance per application context: fixed theme
 * colours and sizes, the name of a host drawable used as the caller-card icon, and the host's
 * launcher icon drawn once into PNG bytes and kept. getInstance prefers the application context
 * and builds a new instance whenever a different context arrives, so the kept icon name and logo
 * always belong to the current context. The constructor reads the stored icon name, and setIcon
 * updates the field and the preferences together. Xlid reply values are written to the same
 * preferences file but are not read here.
 */
package com.calldorado.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.calldorado.data.XlidData;

import java.io.ByteArrayOutputStream;

/**
 * The SDK's look: colours and sizes of its screens (fixed theme values), the host's logo and the
 * custom icon a host sets through SET_CUSTOM_ICON (kept in the preferences file
 * "cdo_xml_attributes"). Reached as get, getInstance and a; all give the same instance.
 */
public class XMLAttributes {

    /**
     * Replaced, not reused, when getInstance is called with a context other than the one it was
     * built with.
     */
    private static XMLAttributes instance;

    /**
     * Used to open the preferences, to load the host's launcher icon and to compare instances in
     * getInstance.
     */
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Null when no icon name has been stored; callers go through hasAppIconResource, which treats
     * null and empty alike.
     */
    private String icon;
    /**
     * Filled on the first getLogoBytes call and never cleared, so a changed launcher icon shows
     * only in a newly built instance.
     */
    private byte[] logo;

    private XMLAttributes(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("cdo_xml_attributes", Context.MODE_PRIVATE);
        // An empty name skips setIcon, so construction only reads what is already stored.
        load("");
    }

    public static synchronized XMLAttributes getInstance(Context context) {
        // Falls back to the given context when no application context is returned, so the instance
        // check below still has a non-null context to compare.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares by reference; a new instance rereads the preferences and drops the cached logo.
        if (instance == null || instance.context != appContext) {
            instance = new XMLAttributes(appContext);
        }
        return instance;
    }

    public static XMLAttributes get(Context context) { return getInstance(context); }

    public static XMLAttributes a(Context context) { return getInstance(context); }

    /** Stores the xlid of a server Xlid reply. */
    public void a(XlidData xlidData) { prefs.edit().putString("xlid", xlidData.getXlid()).apply(); }

    /** Stores the data of a server Xlid reply. */
    public void b(XlidData xlidData) { prefs.edit().putString("xlidData", xlidData.getData()).apply(); }

    /** Reads the stored attributes; a non-empty icon name replaces the stored icon. */
    public void load(String iconName) {
        // The name is written before the read below, so the read returns it, because apply updates
        // the in-memory preferences at once; for example load("ic_card") leaves icon as "ic_card",
        // while load(null) or load("") keeps the stored value.
        if (iconName != null && !iconName.isEmpty()) setIcon(iconName);
        icon = prefs.getString("icon", null);
    }

    /** The name of a drawable of the host app shown as the app icon on the caller card. */
    public void setIcon(String iconName) {
        // Set directly so the new name is visible even before apply has written it to disk.
        icon = iconName;
        prefs.edit().putString("icon", iconName).apply();
    }

    public boolean hasAppIconResource() { return icon != null && !icon.isEmpty(); }

    public String getAppIconResourceName() { return icon; }

    /** The host app's launcher icon as PNG bytes. */
    public synchronized byte[] getLogoBytes() {
        // The method is synchronized, so concurrent first callers render the icon only once.
        if (logo == null) {
            Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // A drawable without an intrinsic size reports zero or a negative value, so a 72 by 72
            // bitmap is used instead.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 72;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 72;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Bounds must be set before draw, since the drawable paints only inside its bounds;
            // without them nothing reaches the bitmap.
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            logo = out.toByteArray();
        }
        // Returns the cached array itself, so every caller shares the same bytes.
        return logo;
    }

    public byte[] getLogo() { return getLogoBytes(); }

    public byte[] getAppIcon() { return getLogoBytes(); }

    /** The overlay shows the host's logo instead of the caller's picture. */
    public boolean isUseLogo() { return false; }

    /** Seconds the overlay stays after the call when the server sets no delay. */
    public int getShowDelay() { return 5; }

    public int getAltBackgroundColor() { return Color.parseColor("#F5F5F5"); }
    public int getAltTextColor() { return Color.parseColor("#212121"); }
    public int getBackgroundColor() { return Color.parseColor("#FFFFFF"); }
    public int getBusinessColor() { return Color.parseColor("#317EE4"); }
    /**
     * The first hex pair is alpha, so this is black at 0x33 out of 0xFF opacity, a light press
     * shade.
     */
    public int getButtonSelectorColor() { return Color.parseColor("#33000000"); }
    public int getCardBackgroundColor() { return Color.parseColor("#FFFFFF"); }
    public int getCardBodyTextColor() { return Color.parseColor("#616161"); }
    public int getCardBorderColor() { return Color.parseColor("#E0E0E0"); }
    public int getCardColor() { return Color.parseColor("#FFFFFF"); }
    public int getCardDescriptionTextColor() { return Color.parseColor("#757575"); }
    public int getCardHeaderTextColor() { return Color.parseColor("#212121"); }
    public int getCardTextColor() { return Color.parseColor("#212121"); }
    public int getDialogButtonBackgroundColor() { return Color.parseColor("#317EE4"); }
    public int getDialogButtonTextColor() { return Color.parseColor("#FFFFFF"); }
    public int getDialogHeaderBackgroundColor() { return Color.parseColor("#317EE4"); }
    public int getDialogHeaderTextColor() { return Color.parseColor("#FFFFFF"); }
    public int getDividerColor() { return Color.parseColor("#E0E0E0"); }
    public int getIconColor() { return Color.parseColor("#317EE4"); }
    public int getInstallButtonStrokeColor() { return Color.parseColor("#317EE4"); }
    public int getInstallButtonTextColor() { return Color.parseColor("#317EE4"); }
    public int getItemBackgroundColor() { return Color.parseColor("#FAFAFA"); }
    public int getNameTextColor() { return Color.parseColor("#212121"); }
    public int getPhoneIconColor() { return Color.parseColor("#4CAF50"); }
    public int getRatingStarOffColor() { return Color.parseColor("#BDBDBD"); }
    public int getRatingStarOnColor() { return Color.parseColor("#FFC107"); }
    public int getReEngagementTitleColor() { return Color.parseColor("#212121"); }
    public int getSectionBackgroundColor() { return Color.parseColor("#EEEEEE"); }
    public int getSmsIconColor() { return Color.parseColor("#317EE4"); }
    public int getSpamFillColor() { return Color.parseColor("#D32F2F"); }
    public int getSpamIconColor() { return Color.parseColor("#D32F2F"); }
    public int getSpamPrimaryColor() { return Color.parseColor("#D32F2F"); }
    public int getSpamSecondaryColor() { return Color.parseColor("#FF7961"); }
    public int getSponsoredTextColor() { return Color.parseColor("#9E9E9E"); }
    public int getTextColor() { return Color.parseColor("#212121"); }
    public int getWicBgColor() { return Color.parseColor("#FFFFFF"); }
    public int getWicImageBgColor() { return Color.parseColor("#317EE4"); }
    public int getWicSpamBgColor() { return Color.parseColor("#D32F2F"); }
    public int getWicSpamTextColor() { return Color.parseColor("#FFFFFF"); }
    public int getWicTextColor() { return Color.parseColor("#212121"); }

    /**
     * Plain numbers; nothing here converts them to pixels, so callers decide the unit.
     */
    public int getBannerCardHeight() { return 250; }
    public int getCardDescriptionTextSize() { return 14; }
    public int getCheckBoxLeftMargin() { return 16; }
    public int getDividerHeight() { return 1; }
    public int getHeaderPaddingStart() { return 16; }
    public int getHeaderPaddingVertical() { return 8; }
    public int getHeaderTextSize() { return 14; }
    public int getHorizontalMargin() { return 16; }
    public int getHorizontalPadding() { return 16; }
    public int getItemPadding() { return 12; }
    public int getPrimaryTextSize() { return 16; }
    public int getSecondaryTextSize() { return 14; }
    public int getSidePadding() { return 16; }
    public int getVerticalMargin() { return 8; }
}
