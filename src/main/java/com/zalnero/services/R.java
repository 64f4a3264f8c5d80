package com.zalnero.services;

/**
 * Minimal Android resource identifiers required by this repository.
 */
public final class R {

    private R() {}
}
