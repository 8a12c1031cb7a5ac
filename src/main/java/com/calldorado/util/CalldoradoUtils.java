package com.calldorado.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.data.Search;
import com.calldorado.android.XMLAttributes;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Helpers of the SDK: device state, EEA state, views, numbers, reflection. */
public class CalldoradoUtils {

    /** Country code by ISO country, filled by the call-log picker. */
    public static Map<String, Integer> countryCodes;

    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    public static void log(String tag, String msg) { DebugLog.log(tag, msg); }

    // ---- device ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getTargetSdk(Context context) { return context.getApplicationInfo().targetSdkVersion; }

    public static int getTargetSdkVersion(Context context) { return getTargetSdk(context); }

    public static int dpToPx(int dp, Context context) {
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) { return context.getResources().getDisplayMetrics().widthPixels; }

    /** The window type an overlay may use on this Android version. */
    public static int getOverlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    public static int getOverlayType() { return getOverlayWindowType(); }

    /** Sizes a carousel or card icon; a light icon is drawn white on its gradient. */
    public static void applyViewStyle(Context context, com.calldorado.android.ui.views.SvgFontView view, boolean light) {
        view.setSize(24);
        if (light) view.setColor(android.graphics.Color.WHITE);
    }

    /** From API 26 an app may not show a system-alert dialog, so messages go in a toast. */
    public static boolean shouldUseToast() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    /** From Android 9 ending a call needs ANSWER_PHONE_CALLS. */
    public static boolean isBlockingUnavailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !PermissionUtil.hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    // ---- EEA ----

    public static void setEeaState(Context context, boolean eeaState) {
        CalldoradoApplication.getInstance(context).getClientConfig().setEeaMode(eeaState);
    }

    public static boolean isEeaModeEnabled(Context context) {
        return CalldoradoApplication.getInstance(context).getClientConfig().isEeaMode();
    }

    /** The SIM's country, else the locale's, is in the EEA. */
    public static boolean isCountryInEea(Context context) {
        return EEA_COUNTRIES.contains(getDeviceRegion(context));
    }

    /** The SIM's country, else the locale's, in upper case. */
    public static String getDeviceRegion(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(region)) region = Locale.getDefault().getCountry();
        return region.toUpperCase(Locale.US);
    }

    /** Records the user's answer to the EEA terms; the opt-in is then done. */
    public static void completeEeaOptIn(Activity activity, boolean accepted) {
        ClientConfig config = CalldoradoApplication.getInstance(activity).getClientConfig();
        config.setEeaTermsAccepted(accepted);
        config.setOptInHandled(true);
    }

    // ---- reflection and text ----

    public static boolean classExists(String className) { return loadClass(className) != null; }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The reference matches the criterion, a regular expression; an empty criterion matches all. */
    public static boolean matches(String criterion, String reference) {
        return TextUtils.isEmpty(criterion) || (reference != null && reference.matches(criterion));
    }

    public static boolean isNumeric(String text) { return text != null && text.matches("\\d+"); }

    /** A client-side flag counts only where the client base (the host deciding for itself) is on. */
    public static boolean resolveClientValue(boolean clientBase, boolean value) { return clientBase && value; }

    /** The value of key in a JSON object text, or null. */
    public static String readWebSetting(String webSettings, String key) {
        try {
            return new JSONObject(webSettings).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A number split into {national number, country code}, or null if it can't be parsed. */
    public static String[] splitPhoneNumber(Context context, String number) {
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, getDeviceRegion(context));
            return new String[]{String.valueOf(parsed.getNationalNumber()), String.valueOf(parsed.getCountryCode())};
        } catch (Exception e) {
            return null;
        }
    }

    /** Every country the phone-number library knows, with its dial code, in no set order. */
    public static List<Country> getCountries() {
        List<Country> countries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : new CountryCodeProvider().getCountryCodes().entrySet()) {
            countries.add(new Country(new Locale("", entry.getKey()).getDisplayCountry(Locale.ENGLISH),
                    String.valueOf(entry.getValue()), entry.getKey()));
        }
        return countries;
    }

    /** The device's country (the SIM's, else the locale's), or null when it has no dial code. */
    public static Country getCountryInfo(Context context) {
        String region = getDeviceRegion(context);
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
        return code == 0 ? null : new Country(new Locale("", region).getDisplayCountry(Locale.ENGLISH), String.valueOf(code), region);
    }

    // ---- views ----

    public static int generateViewId() { return View.generateViewId(); }

    public static void setBackground(View view, Drawable drawable) { view.setBackground(drawable); }

    public static void setViewBackground(View view, Drawable drawable) { view.setBackground(drawable); }

    /** The header band in the host's colours. */
    public static void setupHeaderContainer(FrameLayout headerContainer) {
        ClientConfig config = CalldoradoApplication.getInstance(headerContainer.getContext()).getClientConfig();
        headerContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{config.getGradientStartColor(), config.getGradientEndColor()}));
    }

    /** A ripple in the given colour over the view's background; borderless ripples have no mask. */
    public static Drawable createSelectableBackground(Context context, View view, int color, boolean borderless) {
        return new RippleDrawable(ColorStateList.valueOf(color), view.getBackground(),
                borderless ? null : new ColorDrawable(Color.WHITE));
    }

    public static Drawable createButtonBackground(Context context, View view, int color, boolean borderless) {
        return createSelectableBackground(context, view, color, borderless);
    }

    /** Gives the view the touch feedback of the theme's selector colour. */
    public static void applyBackground(Context context, View view, boolean borderless) {
        view.setBackground(createSelectableBackground(context, view,
                XMLAttributes.getInstance(context).getButtonSelectorColor(), borderless));
    }

    public static void applyStyle(Context context, TextView view, boolean borderless) {
        applyBackground(context, view, borderless);
    }

    /** The colour darkened by a fifth, for a pressed state. */
    public static int createPressedColor(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }

    public static Drawable createSelectorDrawable(String color, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{}, new ColorDrawable(Color.parseColor(color)));
        return drawable;
    }

    public static Bitmap bytesToBitmap(byte[] bytes) { return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); }

    public static Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = Math.max(1, view.getMeasuredWidth()), h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The number as the caller card shows it; no number (the drawer's after-call screen) shows empty. */
    public static String formatPhoneNumber(Context context, String number, Search search) {
        return number == null ? "" : UiUtils.formatSubtitle(context, number, search);
    }

    public static Bitmap viewToBitmap(View view) { return getBitmapFromView(view); }

    public static void setCircleBackground(View view, int color, int radius) { UiUtils.applyCircleBackground(view, color, radius); }
}
