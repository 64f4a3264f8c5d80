package com.zalnero.services;

/** Internal callback used by the document picker result handler. */
public interface DocumentPickerCallback {

    /**
     * Four adjacent String parameters, so swapping two of them still compiles.
     */
    void onComplete(String mimeType, String content, String fileName, String cspHeader, boolean completed);
}
