package com.pritavex.sdk.framework;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

class HeaderRequest<T> extends CallbackRequest<T> {
    private final Map<String, String> headers; // The additional headers that will be added to the header

    HeaderRequest(final URL url, final ResultCallback<T> callback,
            final Map<String, String> headers) {
        super(url, callback);

        this.headers = headers;
    }

    //Get the headers added to this request
    Map<String, String> getHeaders() {
        // This is a read-only view of the map given to the constructor, which is not copied, so
        // outside changes still show. A null map throws here.
        return Collections.unmodifiableMap(headers);
    }
}
