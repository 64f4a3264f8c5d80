/*
 * Holds a process-wide UI ownership flag; volatile, so reads on any thread see the latest write.
 */
package uk.co.welvevel.zalnero.gecko;

public final class BrowserUiFocus {

	private static volatile boolean owned;

	public static boolean isOwned() {
		return owned;
	}

	static void setOwned(boolean value) {
		owned = value;
	}

	private BrowserUiFocus() {
	}

}
