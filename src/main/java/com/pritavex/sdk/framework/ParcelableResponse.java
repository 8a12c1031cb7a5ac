/*
 * Holds a response's status code, multi-value headers and body bytes, and can be passed across
 * processes as a Parcelable. writeToParcel writes the code, then the headers as a Bundle of string
 * lists, then the body length and bytes. The private Parcel constructor reads them back in the
 * same order. The body is copied on the way in and out, but the headers map is shared by
 * reference.
 */
package com.pritavex.sdk.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ParcelableResponse implements ResponseData {

	/**
	 * Used by Parcel to rebuild instances through the private Parcel constructor.
	 */
	protected static final Parcelable.Creator<ParcelableResponse> CREATOR = new Parcelable.Creator<ParcelableResponse>() {
		@Override
		public final ParcelableResponse createFromParcel(final Parcel p) {
			return new ParcelableResponse(p);
		}

		@Override
		public final ParcelableResponse[] newArray(final int size) {
			return new ParcelableResponse[size];
		}
	};

	private final int responseCode;

	private final Map<String, List<String>> headers;

	private final byte[] body;

	protected ParcelableResponse(final int code, final Map<String, List<String>> headers,
			final byte[] body) {
		this.responseCode = code;
		this.headers = headers;
		// Copies the caller's array so later changes to it do not affect this response; a null
		// body throws NullPointerException.
		this.body = body.clone();
	}

	@Override
	public int getResponseCode() {
		return this.responseCode;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return this.headers;
	}

	@Override
	public byte[] getBody() {
		return this.body.clone();
	}

	@Override
	public String getBodyString() {
		// Converts the internal array directly, with no copy.
		return ByteUtils.bytesToString(this.body);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.responseCode);
		final Bundle b = new Bundle();
		for (Map.Entry<String, List<String>> header : this.headers.entrySet()) {
			// Each value list is copied into an ArrayList, which is the type
			// Bundle.putStringArrayList accepts.
			b.putStringArrayList(header.getKey(), new ArrayList<>(header.getValue()));
		}
		dest.writeBundle(b);
		// The length is written first so the reader can size the array before readByteArray fills
		// it.
		dest.writeInt(this.body.length);
		dest.writeByteArray(this.body);
	}

	private ParcelableResponse(final Parcel source) {
		this.responseCode = source.readInt();
		// The class's own loader is passed so the Bundle's contents can be unmarshalled.
		final Bundle bundle = source.readBundle(this.getClass().getClassLoader());
		this.headers = new HashMap<>();
		// Headers go into a new HashMap, so the original key order is not kept.
		for (final String key : bundle.keySet()) {
			this.headers.put(key, bundle.getStringArrayList(key));
		}
		this.body = new byte[source.readInt()];
		source.readByteArray(this.body);
	}
}
