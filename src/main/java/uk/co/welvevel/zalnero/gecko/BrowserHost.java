/*
 * Hosts browser input views and dialogs as child windows of the given activity window token. It
 * tracks which of them claim UI focus and sends a single owned/not-owned flag to the callback
 * binder only when that flag changes. Views are added with addContentView, and their focus is
 * switched with setInputFocus. Dialogs go through attachDialog and setDialogFocus, and real
 * window-focus reports arrive through ownedWindowFocusChanged. closeWindows stops all callbacks,
 * then removes every input window.
 */
package uk.co.welvevel.zalnero.gecko;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
final class BrowserHost extends ContextThemeWrapper {

	/**
	 * seenFocused becomes true once the window reports focus or the one-second timeout passes;
	 * actualFocused holds the last reported focus.
	 */
	private static final class FocusState {
		boolean seenFocused;
		boolean actualFocused;
	}

	private final IBinder activityWindow;
	private final IBinder callback;
	private final WindowManager windows;
	/**
	 * Identity maps compare views and dialogs by reference, not equals.
	 */
	private final Map<Object, FocusState> focusedOwners = new IdentityHashMap<>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final Map<View, LayoutParams> inputs = new IdentityHashMap<>();
	private boolean closed;
	/**
	 * Last UI_OWNED value sent, so repeated identical states send nothing.
	 */
	private boolean publishedOwned;

	BrowserHost(Service service, IBinder activityWindow, IBinder callback) {
		super(service, android.R.style.Theme_Material_Light_Dialog_Alert);
		if (activityWindow == null || callback == null) {
			throw new IllegalArgumentException("Owned browser window required.");
		}
		this.activityWindow = activityWindow;
		this.callback = callback;
		windows = (WindowManager) service.getSystemService(WINDOW_SERVICE);
	}

	void addContentView(View view, ViewGroup.LayoutParams unused) {
		// At most 8 input windows; the ninth throws before anything is added.
		if (inputs.size() >= 8) throw new IllegalStateException("Browser input window bound.");
		// A 1x1 pixel sub-window that starts neither focusable nor touchable; the token set below
		// makes it a child of the activity window.
		LayoutParams layout = new LayoutParams(
			1,
			1,
			LayoutParams.FIRST_SUB_WINDOW,
			LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT
		);
		layout.token = activityWindow;
		layout.gravity = Gravity.TOP | Gravity.LEFT;
		layout.setTitle("Zalnero browser input");
		layout.softInputMode = LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
		windows.addView(view, layout);
		inputs.put(view, layout);
	}

	void setInputFocus(View view, boolean focused) {
		LayoutParams layout = inputs.get(view);
		// A window counts as focused when FLAG_NOT_FOCUSABLE is clear, so calls for unknown views
		// or for the state already set return early.
		boolean current = layout != null
			&& (layout.flags & LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
		if (layout == null || current == focused) return;
		// The owner is registered before the window flags change. If the update fails, the owner
		// is dropped again so UI ownership is not left claimed, and the flags are put back.
		setOwnedFocus(view, focused);
		layout.flags = focused
			? layout.flags & ~LayoutParams.FLAG_NOT_FOCUSABLE
			: layout.flags | LayoutParams.FLAG_NOT_FOCUSABLE;
		try {
			windows.updateViewLayout(view, layout);
		} catch (RuntimeException failed) {
			// XOR flips the flag back, because it was toggled exactly once above.
			layout.flags ^= LayoutParams.FLAG_NOT_FOCUSABLE;
			setOwnedFocus(view, false);
			throw failed;
		}
	}

	void setDialogFocus(Dialog dialog, boolean focused) {
		setOwnedFocus(dialog, focused);
	}

	private void setOwnedFocus(Object owner, boolean focused) {
		if (focused) {
			if (!focusedOwners.containsKey(owner)) {
				// At most 16 owners can claim focus at once.
				if (focusedOwners.size() >= 16) {
					throw new IllegalStateException("Browser focus owner bound.");
				}
				FocusState state = new FocusState();
				focusedOwners.put(owner, state);
				// An owner that never reports window focus within a second counts as unfocused.
				ui.postDelayed(() -> {
					// A re-registered owner gets a new state object, so a timer left from an
					// earlier claim fails this identity check and does nothing.
					if (focusedOwners.get(owner) == state && !state.seenFocused) {
						state.seenFocused = true;
						state.actualFocused = false;
						publishFocus();
					}
				}, 1000L);
			}
		} else {
			focusedOwners.remove(owner);
		}
		publishFocus();
	}

	void ownedWindowFocusChanged(Object owner, boolean actualFocused) {
		FocusState state = focusedOwners.get(owner);
		if (state == null) return;
		if (actualFocused) state.seenFocused = true;
		state.actualFocused = actualFocused;
		publishFocus();
	}

	private void publishFocus() {
		boolean owned = false;
		for (FocusState state : focusedOwners.values()) {
			// Ownership is claimed while any owner is still waiting for a focus report or is
			// really focused; for example, one pending dialog gives 1, and after its timeout with
			// no focus reported it gives 0.
			if (!state.seenFocused || state.actualFocused) {
				owned = true;
				break;
			}
		}
		if (owned == publishedOwned) return;
		callback(BrowserProtocol.UI_OWNED, owned ? 1 : 0, 0);
		// Set only after the callback returns, so a throwing callback leaves the old value and the
		// next publish tries again.
		publishedOwned = owned;
	}

	void removeContentView(View view) {
		setOwnedFocus(view, false);
		// Only views added by addContentView are removed from the window manager.
		if (inputs.remove(view) != null) windows.removeViewImmediate(view);
	}

	void attachDialog(Dialog dialog) {
		Window window = dialog.getWindow();
		if (window == null) throw new IllegalStateException("Browser dialog window absent.");
		LayoutParams layout = window.getAttributes();
		// The attached-dialog type with the activity token places the dialog over the activity
		// window.
		window.setType(LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		layout.token = activityWindow;
		window.setAttributes(layout);
		// Focus reports are ignored unless the dialog is registered through setDialogFocus.
		window.getDecorView().getViewTreeObserver()
			.addOnWindowFocusChangeListener(focused -> ownedWindowFocusChanged(dialog, focused));
	}

	void requestUnityFocus() {
		callback(BrowserProtocol.UNITY_FOCUS, 0, 0);
	}

	void detached(long tab, long token) {
		callback(BrowserProtocol.DETACHED, tab, token);
	}

	void recreate(long tab, long token) {
		callback(BrowserProtocol.RECREATE, tab, token);
	}

	private void callback(int code, long tab, long token) {
		// After closeWindows, every callback is dropped silently.
		if (closed) return;
		Parcel input = Parcel.obtain();
		Parcel output = Parcel.obtain();
		try {
			input.writeInterfaceToken(BrowserProtocol.CALLBACK);
			input.writeLong(tab);
			input.writeLong(token);
			if (!callback.transact(code, input, output, 0)) {
				throw new IllegalStateException("Browser callback rejected.");
			}
			// Rethrows any exception written by the remote side.
			output.readException();
		} catch (RemoteException failure) {
			throw new IllegalStateException("The owning Unity process disconnected.", failure);
		} finally {
			input.recycle();
			output.recycle();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// The intent is copied and given NEW_TASK, since this context is not an activity.
		super.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	void closeWindows() {
		closed = true;
		focusedOwners.clear();
		// Keys are copied first because removeContentView changes inputs during the loop.
		for (View view : new ArrayList<>(inputs.keySet())) removeContentView(view);
	}

}
