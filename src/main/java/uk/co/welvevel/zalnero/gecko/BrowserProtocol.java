/*
 * Defines the binder contract between the browser service and its callback: interface descriptors,
 * transaction codes, size caps and validation helpers. Each helper throws on input of an
 * unexpected shape. The INIT/CALL codes and the DETACHED to UI_OWNED codes share numbers and are
 * told apart by interface token. invoke sends a method name and a Bundle as a CALL transaction and
 * checks the reply Bundle's size and completeness.
 */
package uk.co.welvevel.zalnero.gecko;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

final class BrowserProtocol {

	/**
	 * Parcel data is capped at 256 KiB; text is capped at 66 KiB, counted in UTF-8 bytes.
	 */
	static final int MAX_PARCEL = 256 * 1024;
	static final int MAX_TEXT = 66 * 1024;

	static final String DESCRIPTOR = "uk.co.welvevel.zalnero.browser.v63";
	static final String CALLBACK = "uk.co.welvevel.zalnero.browser.callback.v63";
	static final int INIT = IBinder.FIRST_CALL_TRANSACTION;
	static final int CALL = INIT + 1;
	/**
	 * Callback codes, written under the CALLBACK token.
	 */
	static final int DETACHED = IBinder.FIRST_CALL_TRANSACTION;
	static final int RECREATE = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int UNITY_FOCUS = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int UI_OWNED = IBinder.FIRST_CALL_TRANSACTION + 3;

	static void ownUid() {
		// Inside a binder transaction, this requires the caller to run under this process's own
		// uid.
		if (Binder.getCallingUid() != android.os.Process.myUid()) {
			throw new SecurityException("Private browser caller required.");
		}
	}

	static void boundedParcel(Parcel parcel) {
		if (parcel.dataSize() > MAX_PARCEL) {
			throw new SecurityException("Browser parcel bound.");
		}
	}

	static void consumed(Parcel parcel) {
		// Rejects a parcel with bytes left unread after parsing.
		if (parcel.dataAvail() != 0) {
			throw new SecurityException("Trailing browser parcel data.");
		}
	}

	static void keys(Bundle bundle, String... expected) {
		// The key set must match exactly; a null bundle is rejected.
		if (bundle == null || bundle.size() != expected.length
				|| !bundle.keySet().equals(new HashSet<>(Arrays.asList(expected)))) {
			throw new IllegalArgumentException("Unexpected browser fields.");
		}
	}

	static Object value(Bundle bundle, String key, Class<?> type) {
		Object value = bundle.get(key);
		// isInstance is false for null, so a missing or null field is rejected.
		if (!type.isInstance(value)) throw new IllegalArgumentException("Invalid browser field: " + key);
		return value;
	}

	static long longValue(Bundle bundle, String key) {
		return ((Long) value(bundle, key, Long.class)).longValue();
	}

	static int intValue(Bundle bundle, String key) {
		return ((Integer) value(bundle, key, Integer.class)).intValue();
	}

	static float floatValue(Bundle bundle, String key) {
		float value = ((Float) value(bundle, key, Float.class)).floatValue();
		// NaN and infinities are rejected.
		if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite browser field.");
		return value;
	}

	static double doubleValue(Bundle bundle, String key) {
		double value = ((Double) value(bundle, key, Double.class)).doubleValue();
		if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite browser field.");
		return value;
	}

	static boolean booleanValue(Bundle bundle, String key) {
		return ((Boolean) value(bundle, key, Boolean.class)).booleanValue();
	}

	static String stringValue(Bundle bundle, String key) {
		String value = (String) value(bundle, key, String.class);
		// Length is measured in UTF-8 bytes, so 30000 three-byte characters (90000 bytes) exceed
		// the 67584-byte cap.
		if (value.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT) {
			throw new IllegalArgumentException("Browser text bound.");
		}
		return value;
	}

	static int[] intArrayValue(Bundle bundle, String key) {
		int[] value = (int[]) value(bundle, key, int[].class);
		// At most 128 elements.
		if (value.length > 128) throw new IllegalArgumentException("Browser array bound.");
		return value;
	}

	static Bundle empty() {
		return new Bundle();
	}

	static Bundle result(String value) {
		// A null result is allowed and stored as is.
		if (value != null && value.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT) {
			throw new IllegalStateException("Browser result bound.");
		}
		Bundle result = new Bundle();
		result.putString("value", value);
		return result;
	}

	static Bundle result(boolean value) {
		Bundle result = new Bundle();
		result.putBoolean("value", value);
		return result;
	}

	static String stringResult(Bundle result, boolean nullable) {
		keys(result, "value");
		// A null value passes only when nullable; otherwise stringValue throws.
		if (result.get("value") == null && nullable) return null;
		return stringValue(result, "value");
	}

	static Bundle invoke(IBinder service, String method, Bundle arguments) {
		Parcel in = Parcel.obtain();
		Parcel out = Parcel.obtain();
		try {
			in.writeInterfaceToken(DESCRIPTOR);
			in.writeString(method);
			in.writeBundle(arguments);
			// The request is size-checked before sending, and the reply after readException.
			boundedParcel(in);
			if (!service.transact(CALL, in, out, 0)) {
				throw new IllegalStateException("Browser transaction rejected.");
			}
			out.readException();
			boundedParcel(out);
			// The protocol's class loader is used to unpack the Bundle.
			Bundle result = out.readBundle(BrowserProtocol.class.getClassLoader());
			// The reply must hold nothing after the Bundle.
			consumed(out);
			if (result == null) throw new IllegalStateException("Browser result absent.");
			return result;
		} catch (RemoteException failure) {
			throw new IllegalStateException("The private browser process disconnected.", failure);
		} finally {
			in.recycle();
			out.recycle();
		}
	}

	private BrowserProtocol() {
	}

}
