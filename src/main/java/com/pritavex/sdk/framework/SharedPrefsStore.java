/*
 * Stores SDK string values in the private TUCPPSharedPreferences file behind SdkRecorder. put
 * writes asynchronously through apply, lookup returns an empty string for absent keys, and flush
 * clears every entry.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsStore implements SdkRecorder {

  static final String PREFS_NAME = "TUCPPSharedPreferences";

  private final SharedPreferences prefs;

  protected SharedPrefsStore(Context mContext) {

    // A null context fails immediately instead of producing a store with no preferences behind it.
    if (mContext == null) {
      throw new RuntimeException(PREFS_NAME + " requires valid context to initialize.");
    }
    prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public void put(String key, String value) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(key, value);
    edit.apply();
  }

  @Override
  public String lookup(String key) {
    // An absent key and a stored empty string both read as "".
    return prefs.getString(key, "");
  }

  @Override
  public void flush() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.apply();
  }

}
