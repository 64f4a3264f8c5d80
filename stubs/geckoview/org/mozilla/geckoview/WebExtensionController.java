/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runtime-level extension control. Built-in extensions are read from the app's assets: the
 * location "resource://android/assets/FOLDER/" names the asset folder FOLDER, whose manifest.json
 * gives the version and the options page.
 */
public final class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final Context context;

    WebExtensionController(Context context) {
        this.context = context;
    }

    /**
     * Completes at once: with a built-in extension of this id and location, or exceptionally when
     * the location is not an assets folder or its manifest cannot be read.
     */
    public GeckoResult<WebExtension> ensureBuiltIn(String location, String id) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        WebExtension extension;
        try {
            if (id == null || location == null || !location.startsWith(ASSETS)
                    || !location.endsWith("/") || location.length() <= ASSETS.length() + 1)
                throw new IllegalArgumentException("Not a built-in location: " + location);
            String folder = location.substring(ASSETS.length(), location.length() - 1);
            JSONObject manifest;
            try (InputStream in = context.getAssets().open(folder + "/manifest.json")) {
                manifest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String version = manifest.getString("version");
            String page = manifest.getJSONObject("options_ui").getString("page");
            extension = new WebExtension(location, id, true, new WebExtension.MetaData(version,
                    "moz-extension://" + UUID.randomUUID() + "/" + page, false));
        } catch (Exception failure) {
            result.completeExceptionally(failure);
            return result;
        }
        result.complete(extension);
        return result;
    }

    /** Completes at once with a copy of the extension, marked with the given permission. */
    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension,
            boolean allowed) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        if (extension == null) {
            result.completeExceptionally(new IllegalArgumentException("No extension."));
            return result;
        }
        WebExtension.MetaData data = extension.metaData;
        result.complete(new WebExtension(extension.location, extension.id, extension.isBuiltIn,
                new WebExtension.MetaData(data == null ? null : data.version,
                        data == null ? null : data.optionsPageUrl, allowed)));
        return result;
    }
}
