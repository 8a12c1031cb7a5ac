/*
 * A View base class that offers empty lifecycle hooks, helpers that build a fresh RelativeLayout
 * or LinearLayout on each call, and typed reads and writes on the "feature_config"
 * SharedPreferences file. The Java type of the value argument decides which SharedPreferences
 * getter or putter runs. getPhoneNumber and getContactName read string keys from that same file,
 * and toPixels converts dp values with the view's own context.
 */
package com.calldorado.android.ui.views.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.util.CalldoradoUtils;

public class CalldoradoCustomView extends View
{
    public static String className = CalldoradoCustomView.class.getName();

    /**
     * Only stored and returned here; the preference helpers use getContext(), not this field.
     */
    private Context calldoradoContext;
    private ViewGroup snackBarContainer;

    public CalldoradoCustomView(Context context)
    {
        super(context);
    }

    public void onStart()
    {

    }

    public void onStop()
    {

    }


    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * Nothing is cached, so every call returns a new, unattached RelativeLayout.
     */
    public RelativeLayout getRelativeViewGroup()
    {
        return new RelativeLayout(getContext());
    }

    public LinearLayout getLinearViewGroup()
    {
        return new LinearLayout(getContext());
    }

    /**
     * Only Integer, String, Boolean, Long and Float values are written; null or any other type
     * puts nothing, yet commit still runs. commit writes synchronously on the calling thread.
     */
    public void savePreference(String key, Object value)
    {
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("feature_config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        if (value instanceof Integer)
        {
            editor.putInt(key, (Integer) value);
        }
        else if (value instanceof String)
        {
            editor.putString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Long)
        {
            editor.putLong(key, (Long) value);
        }
        else if (value instanceof Float)
        {
            editor.putFloat(key, (Float) value);
        }

        editor.commit();

    }

    /**
     * value is both the default and the type selector: getPreference("count", 5) calls getInt with
     * default 5 and returns a boxed Integer. A null or unsupported value returns null, and a key
     * stored under a different type makes the SharedPreferences getter throw ClassCastException.
     */
    public Object getPreference(String key, Object value)
    {
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("feature_config",
                Context.MODE_PRIVATE);

        if (value instanceof Integer)
        {
            return sharedpreferences.getInt(key, (Integer) value);
        }
        else if (value instanceof String)
        {
            return sharedpreferences.getString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            return sharedpreferences.getBoolean(key, (Boolean) value);
        }
        else if (value instanceof Long)
        {
            return sharedpreferences.getLong(key, (Long) value);
        }
        else if (value instanceof Float)
        {
            return sharedpreferences.getFloat(key, (Float) value);
        }
        return null;

    }

    public Context getCalldoradoContext()
    {
        return calldoradoContext;
    }

    public void setCalldoradoContext(Context calldoradoContext)
    {
        this.calldoradoContext = calldoradoContext;
    }

    protected String getPhoneNumber() {
        // The empty-string default selects getString, so the cast matches what is returned, and a
        // missing key gives "".
        return (String) getPreference("phone_number", "");
    }

    protected String getContactName() {
        return (String) getPreference("contact_name", "");
    }

    public void setSnackBarContainer(ViewGroup container)
    {
        snackBarContainer = container;
    }

    protected int toPixels(int value)
    {
        return CalldoradoUtils.dpToPx(value, getContext());
    }

}
