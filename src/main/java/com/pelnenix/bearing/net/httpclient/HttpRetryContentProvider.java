/*
 * Ties the shared event-based provider behaviour to the http_retry table, keyed by its oid column,
 * and builds URIs under this provider's own authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    public static Uri.Builder getUri(@NonNull String pathSegment) {
        return getUri("com.pelnenix.appYuNnwlGGDT.httpretry.provider", pathSegment, "httpRetry");
    }
}
