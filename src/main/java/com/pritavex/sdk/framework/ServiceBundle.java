package com.pritavex.sdk.framework;

import android.os.Bundle;

/**
 * Represents the service bundle within the SDK Framework.
 */
final class ServiceBundle {

    /**
     * Constructor.
     */
    ServiceBundle(final Bundle serviceExtras,
            final ExportRequest serviceCallback) {
        // Both references are kept as passed, so later changes to the Bundle show through extras.
        this.extras = serviceExtras;
        this.callback = serviceCallback;
    }

    /**
     * The service bundle extras.
     */
    final Bundle extras;

    /**
     * The service bundle callback.
     */
    final ExportRequest callback;
}
