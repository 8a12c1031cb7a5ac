/*
 * Wraps each typed getter of EncryptedPreferences in the same way: a ClassCastException from the
 * base getter is printed and the caller's default is returned instead. Any other exception still
 * passes through.
 */
package app.callerid;

import android.content.Context;

import com.prefs.EncryptedPreferences;

/**
 * Returns the given default value when a stored value has another type
 */
public final class SafePreferences extends EncryptedPreferences {

    /**
     * The three arguments are handed unchanged to the encrypted base.
     */
    public SafePreferences(Context context, String baseFileName, String key) {
        super(context, baseFileName, key);
    }

    @Override
    public final String getString(String key, String defValue) {
        try {
            // For example, if the base throws ClassCastException because the key holds an int, the
            // catch below makes this return defValue.
            return super.getString(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    @Override
    public final int getInt(String key, int defValue) {
        try {
            return super.getInt(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    @Override
    public final long getLong(String key, long defValue) {
        try {
            return super.getLong(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    @Override
    public final float getFloat(String key, float defValue) {
        try {
            return super.getFloat(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        try {
            return super.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defValue;
    }
}
