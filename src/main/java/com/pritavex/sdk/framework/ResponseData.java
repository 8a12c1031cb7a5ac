/*
 * Read-only view of a response's code, headers and body, made Parcelable.
 */
package com.pritavex.sdk.framework;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

interface ResponseData extends Parcelable {

    int getResponseCode();

    Map<String, List<String>> getHeaders();

    byte[] getBody();

    String getBodyString();

}
