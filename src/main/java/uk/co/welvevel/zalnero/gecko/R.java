package uk.co.welvevel.zalnero.gecko;

public final class R { private R() {} }
