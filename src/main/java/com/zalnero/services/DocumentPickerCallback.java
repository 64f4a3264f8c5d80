package com.zalnero.services;

/** Internal callback used by the document picker result handler. */
public interface DocumentPickerCallback {

    void onComplete(String id, String path, String name, String error, boolean cancelled);
}
