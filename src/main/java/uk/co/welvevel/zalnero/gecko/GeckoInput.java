/*
 * Bridges an external input source to a GeckoSession by turning numeric pointer, wheel, key, text
 * and IME commands into Android MotionEvent, KeyEvent and InputConnection calls. A hidden 1×1
 * Proxy view is the session's text-input view, so the system keyboard attaches to it. The
 * TextInputDelegate callbacks record Gecko's focus, selection, composition and caret state.
 * state() reports that state as a "text" JSON event. Keys, touches and mouse buttons that are
 * still pressed are kept so that quiesce() can release them, and close() calls quiesce() before it
 * detaches the view and sets closed.
 */
package uk.co.welvevel.zalnero.gecko;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;

final class GeckoInput {
    /**
     * Upper bound in UTF-16 units for any string accepted by text() or ime(), enforced in
     * unicode().
     */
    static final int MAX_TEXT_UTF16_UNITS = 4096;
    /**
     * Largest ranges array ime() accepts; the array holds start/length pairs, so at most 64
     * underline spans.
     */
    static final int MAX_IME_RANGES = 128;

    private final BrowserHost activity;
    private final GeckoSession session;
    private final Consumer<JSONObject> events;
    private final InputMethodManager imm;
    private final Proxy view;
    /**
     * Key codes currently held, whether they came through key() or the Proxy's own key callbacks;
     * quiesce() sends a key-up for each.
     */
    private final Set<Integer> keysDown = new HashSet<>();
    /**
     * Active touch pointers keyed by id. Insertion order fixes each pointer's index in the
     * MotionEvent, so it must be a LinkedHashMap.
     */
    private final LinkedHashMap<Integer, Point> touches = new LinkedHashMap<>();
    /**
     * Shared down time for a touch gesture, set when the first touch lands, or for a mouse press.
     */
    private long downTime;
    /**
     * Bitmask of MotionEvent.BUTTON_* values for the mouse buttons held now, passed as the event's
     * button state.
     */
    private int mouseButtons;
    private boolean focused;
    private boolean imeRequested;
    private boolean editable;
    private boolean password;
    private boolean multiline;
    private int selStart;
    private int selEnd;
    /**
     * Composition bounds from Gecko, where -1 means no active composition; ime() replaces from
     * compStart when it is set.
     */
    private int compStart = -1;
    private int compEnd = -1;
    private float caretX;
    private float caretY;
    private float caretHeight;
    private boolean closed;

    GeckoInput(BrowserHost activity, GeckoSession session, Consumer<JSONObject> events) {
        this.activity = activity;
        this.session = session;
        this.events = events;
        // Scroll factor 1 is the factor wheel() reads back and passes to InputDelta.axis.
        session.getPanZoomController().setScrollFactor(1);
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view = new Proxy(activity);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // The proxy is transparent, 1×1 and hidden from accessibility; it exists only to own focus
        // and the IME connection.
        view.setAlpha(0);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        activity.addContentView(view, new FrameLayout.LayoutParams(1, 1));
        // View and delegate are registered last, after the proxy is attached to the activity.
        session.getTextInput().setView(view);
        session.getTextInput().setDelegate(delegate);
    }

    private final GeckoSession.TextInputDelegate delegate = new GeckoSession.TextInputDelegate() {
        @Override public void restartInput(GeckoSession s, int reason) {
            // A blur restart always makes the field non-editable. Otherwise the EditorInfo that
            // Gecko fills in decides: TYPE_NULL means no editable field.
            editable = reason != RESTART_REASON_BLUR;
            EditorInfo info = new EditorInfo();
            session.getTextInput().onCreateInputConnection(info);
            editable = editable && info.inputType != InputType.TYPE_NULL;
            int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
            int klass = info.inputType & InputType.TYPE_MASK_CLASS;
            // Password fields are text-class fields with any of the three password variations, or
            // number-class fields with the numeric password variation.
            password = (klass == InputType.TYPE_CLASS_TEXT &&
                    (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                    (klass == InputType.TYPE_CLASS_NUMBER &&
                            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            multiline = (info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
            // Focus is updated before imm.restartInput, so the IME restarts against the view's new
            // focus state.
            applyNativeFocus();
            imm.restartInput(view);
            state();
        }
        @Override public void showSoftInput(GeckoSession s) {
            // The keyboard is only requested while the host has focus and Gecko reports an
            // editable field; state() is still sent either way.
            if (!closed && focused && editable) {
                imeRequested = true;
                applyNativeFocus();
                showKeyboardWhenReady();
            }
            state();
        }
        @Override public void hideSoftInput(GeckoSession s) {
            imeRequested = false;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            state();
        }
        @Override public void updateSelection(GeckoSession s, int start, int end, int compositionStart, int compositionEnd) {
            // The cached selection and composition are the base that ime() uses to turn its
            // relative cursor into absolute offsets.
            selStart = start;
            selEnd = end;
            compStart = compositionStart;
            compEnd = compositionEnd;
            imm.updateSelection(view, start, end, compositionStart, compositionEnd);
        }
        @Override public void updateExtractedText(GeckoSession s, ExtractedTextRequest r, ExtractedText text) {
            imm.updateExtractedText(view, r.token, text);
        }
        @Override public void updateCursorAnchorInfo(GeckoSession s, CursorAnchorInfo info) {
            imm.updateCursorAnchorInfo(view, info);
            caretX = info.getInsertionMarkerHorizontal();
            caretY = info.getInsertionMarkerTop();
            // Height is the marker's bottom minus its top, clamped to zero so an inverted marker
            // never reports a negative height.
            caretHeight = Math.max(0, info.getInsertionMarkerBottom() - caretY);
            state();
        }
    };

    /**
     * Sends the current text-field state to the events consumer. Editable is reported only when
     * the field is editable, focused and not closed. Non-finite caret values become 0, because
     * JSONObject rejects NaN and infinite doubles. Any exception, including one from the consumer,
     * is dropped.
     */
    private void state() {
        try {
            events.accept(new JSONObject()
                    .put("kind", "text")
                    .put("editable", editable && focused && !closed)
                    .put("password", password)
                    .put("multiline", multiline)
                    .put("x", Float.isFinite(caretX) ? caretX : 0d)
                    .put("y", Float.isFinite(caretY) ? caretY : 0d)
                    .put("width", 1)
                    .put("height", Float.isFinite(caretHeight) ? caretHeight : 0d));
        } catch (Exception ignored) {}
    }

    /**
     * Called by the host to say whether its input surface has focus; this gates native focus and
     * the keyboard.
     */
    void focus(boolean value) {
        focused = value;
        applyNativeFocus();
        state();
    }

    /**
     * Native focus is taken only when focused, editable and not closed are all true. Otherwise the
     * proxy gives up focus, stops being focusable and hides the keyboard, and a pending keyboard
     * request is dropped. When the host itself lost focus, requestUnityFocus is also called.
     */
    private void applyNativeFocus() {
        boolean accept = focused && editable && !closed;
        if (!accept) imeRequested = false;
        activity.setInputFocus(view, accept);
        if (accept) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        } else {
            view.clearFocus();
            view.setFocusable(false);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (!focused) activity.requestUnityFocus();
        }
    }

    /**
     * Posted to run after the current focus changes settle, so every condition is checked again
     * when the runnable runs. If the window lacks focus nothing happens, but imeRequested stays
     * set and onWindowFocusChanged calls this again once focus arrives.
     */
    private void showKeyboardWhenReady() {
        view.post(() -> {
            if (!closed && focused && editable && imeRequested && view.hasWindowFocus()) {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        });
    }

    /**
     * True only once the host is unfocused and the proxy has neither focus nor focusability, as
     * applyNativeFocus leaves it after a release.
     */
    boolean released() {
        return !focused && !view.hasFocus() && !view.isFocusable();
    }

    /**
     * Accepts finite coordinates within ±32768 and a finite pressure in 0..1.
     */
    private static boolean coordinates(float x, float y, float pressure) {
        return Float.isFinite(x) && Float.isFinite(y) && Math.abs(x) <= 32768 &&
                Math.abs(y) <= 32768 && Float.isFinite(pressure) && pressure >= 0 && pressure <= 1;
    }

    /**
     * Kinds 1 (finger) and 2 (stylus) go through the multi-touch path; kinds 0 and 3 go through
     * the single-pointer mouse path. Actions are 1 down, 2 up, 3 cancel, and 0, 4 or 5 otherwise.
     * Ids must be 0..31, and anything out of range is ignored.
     */
    void pointer(int kind, int action, int button, int id, float x, float y, float pressure, int modifiers) {
        if (closed || id < 0 || id > 31 || !coordinates(x, y, pressure) || kind < 0 || kind > 3 || action < 0 || action > 5)
            return;
        if (kind == 1 || kind == 2) {
            if (action == 1) {
                // A second down for an id already held is ignored, as is a new touch when 32 are
                // already active.
                if (touches.containsKey(id) || touches.size() >= 32) return;
                if (touches.isEmpty()) downTime = SystemClock.uptimeMillis();
                touches.put(id, new Point(kind, x, y, pressure));
            } else {
                Point point = touches.get(id);
                // Moves, ups or cancels for an id that never went down are ignored.
                if (point == null) return;
                point.x = x;
                point.y = y;
                point.pressure = pressure;
            }
            // The pointer index is its position in insertion order. For example, ids 5 then 2
            // down: the second down has index 1 and count 2, giving ACTION_POINTER_DOWN with 1
            // shifted into the pointer index bits.
            int index = new ArrayList<>(touches.keySet()).indexOf(id);
            int count = touches.size();
            int nativeAction;
            if (action == 1) nativeAction = count == 1 ? MotionEvent.ACTION_DOWN : index << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_DOWN;
            else if (action == 2) nativeAction = count == 1 ? MotionEvent.ACTION_UP : index << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_UP;
            else if (action == 3) nativeAction = MotionEvent.ACTION_CANCEL;
            else nativeAction = MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            int at = 0;
            for (Map.Entry<Integer, Point> entry : touches.entrySet()) {
                Point value = entry.getValue();
                properties[at] = new MotionEvent.PointerProperties();
                properties[at].id = entry.getKey();
                properties[at].toolType = value.kind == 2 ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_FINGER;
                coords[at] = new MotionEvent.PointerCoords();
                coords[at].x = value.x;
                coords[at].y = value.y;
                coords[at].pressure = value.pressure;
                coords[at].size = 1;
                at++;
            }
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), nativeAction, count, properties,
                    coords, meta(modifiers), 0, 1, 1, 0, 0,
                    kind == 2 ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0);
            session.getPanZoomController().onTouchEvent(event);
            event.recycle();
            // The lifting pointer is removed only after dispatch, so the up event still includes
            // it as Android requires. A cancel drops every touch.
            if (action == 3) touches.clear();
            else if (action == 2) touches.remove(id);
            return;
        }
        int mask = button(button);
        // A release clears its button before the event is built, so an ACTION_UP carries only the
        // buttons still held; it is cleared again after dispatch.
        if (action == 2) mouseButtons &= ~mask;
        if (action == 3) mouseButtons = 0;
        if (action == 1) {
            mouseButtons |= mask;
            // Every mouse press starts a new down time, so each click is its own gesture.
            downTime = SystemClock.uptimeMillis();
        }
        // Action 0 becomes a drag (ACTION_MOVE) while any button is held and a hover move
        // otherwise; 4 and 5 are hover enter and exit.
        int nativeAction = action == 1 ? MotionEvent.ACTION_DOWN : action == 2 ? MotionEvent.ACTION_UP :
                action == 3 ? MotionEvent.ACTION_CANCEL : action == 4 ? MotionEvent.ACTION_HOVER_ENTER :
                        action == 5 ? MotionEvent.ACTION_HOVER_EXIT : mouseButtons != 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];
        properties[0] = new MotionEvent.PointerProperties();
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;
        coords[0].pressure = pressure;
        coords[0].size = 1;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), nativeAction, 1, properties, coords,
                meta(modifiers), mouseButtons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // Hover events go to onMotionEvent and the rest to onTouchEvent.
        if (nativeAction == MotionEvent.ACTION_HOVER_MOVE || nativeAction == MotionEvent.ACTION_HOVER_ENTER ||
                nativeAction == MotionEvent.ACTION_HOVER_EXIT) session.getPanZoomController().onMotionEvent(event);
        else session.getPanZoomController().onTouchEvent(event);
        event.recycle();
        if (action == 2) mouseButtons &= ~mask;
        if (action == 3) mouseButtons = 0;
    }

    /**
     * Deltas over 2400 in magnitude, non-finite values or out-of-range coordinates drop the event.
     * The deltas are converted with InputDelta.axis and the controller's scroll factor into scroll
     * axis values on one ACTION_SCROLL event.
     */
    void wheel(float x, float y, float deltaX, float deltaY, int modifiers) {
        if (closed || !coordinates(x, y, 0) || !Float.isFinite(deltaX) || !Float.isFinite(deltaY) ||
                Math.abs(deltaX) > 2400 || Math.abs(deltaY) > 2400) return;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];
        properties[0] = new MotionEvent.PointerProperties();
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = x;
        coords[0].y = y;
        float factor = session.getPanZoomController().getScrollFactor();
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, InputDelta.axis(deltaX, factor, false));
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, InputDelta.axis(deltaY, factor, true));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                meta(modifiers), 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        session.getPanZoomController().onMotionEvent(event);
        event.recycle();
    }

    void key(int action, int code, int modifiers, boolean repeat) {
        // Action 0 is key down and 1 is key up. Codes above KeyEvent.getMaxKeyCode() are rejected,
        // and repeat becomes a repeat count of 1.
        if (closed || code < 0 || code > KeyEvent.getMaxKeyCode() || (action != 0 && action != 1)) return;
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                code, repeat ? 1 : 0, meta(modifiers), KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        if (action == 0) {
            keysDown.add(code);
            session.getTextInput().onKeyDown(code, event);
        } else {
            keysDown.remove(code);
            session.getTextInput().onKeyUp(code, event);
        }
    }

    /**
     * A fresh connection is asked for on each call, with a throwaway EditorInfo.
     */
    private InputConnection connection() {
        return session.getTextInput().onCreateInputConnection(new EditorInfo());
    }

    /**
     * Checks that the string is well-formed UTF-16 within MAX_TEXT_UTF16_UNITS. Each high
     * surrogate must be followed by a low one, and a low surrogate on its own fails; for example,
     * a high surrogate as the last char returns false.
     */
    private static boolean unicode(String value) {
        if (value == null || value.length() > MAX_TEXT_UTF16_UNITS) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                i++;
                if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return false;
            } else if (Character.isLowSurrogate(c)) return false;
        }
        return true;
    }

    void text(String value) {
        if (closed || !unicode(value)) return;
        InputConnection input = connection();
        if (input == null) return;
        input.beginBatchEdit();
        // Any open composition is finished first, so the committed text is inserted after it
        // rather than replacing it.
        input.finishComposingText();
        input.commitText(value, 1);
        input.endBatchEdit();
    }

    /**
     * Command 0 sets composing text, 1 commits text, and 2 clears the composition. The cursor and
     * delta are relative to the start of the replaced region and must lie within text. ranges
     * holds start/length pairs that are underlined.
     */
    void ime(int command, String text, int cursor, int delta, int[] ranges) {
        if (closed || !unicode(text) || cursor < 0 || delta < 0 || cursor + delta > text.length() ||
                ranges == null || ranges.length > MAX_IME_RANGES || ranges.length % 2 != 0) return;
        InputConnection input = connection();
        if (input == null) return;
        input.beginBatchEdit();
        try {
            if (command == 2) {
                input.setComposingText("", 1);
                input.finishComposingText();
                return;
            }
            // Read before any edit: the composition start if one exists, else the lower selection
            // end. This is the base for the cursor.
            int replaceStart = compStart >= 0 ? compStart : Math.min(selStart, selEnd);
            if (command == 1) {
                input.commitText(text, 1);
                input.finishComposingText();
            } else if (command == 0) {
                SpannableString styled = new SpannableString(text);
                for (int i = 0; i < ranges.length; i += 2) {
                    int start = ranges[i];
                    int length = ranges[i + 1];
                    // One bad range abandons the whole command before anything is composed; the
                    // finally block still ends the batch edit.
                    if (start < 0 || length < 0 || start + length > text.length()) return;
                    styled.setSpan(new UnderlineSpan(), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                input.setComposingText(styled, 1);
            } else {
                return;
            }
            // For example, compStart 10, cursor 3 and delta 2 select 13..15. Negative results are
            // clamped to 0.
            int absolute = replaceStart + cursor;
            input.setSelection(Math.max(0, absolute), Math.max(0, absolute + delta));
        } finally {
            input.endBatchEdit();
        }
    }

    /**
     * Releases everything still pressed. Each held key gets a key-up, iterating over a copy
     * because key() removes from keysDown. The open composition is finished, a touch cancel is
     * sent through the first tracked pointer (a cancel clears all touches), and a mouse cancel is
     * sent if buttons are down. The finally block resets the tracked state and drops focus even if
     * a step threw.
     */
    void quiesce() {
        try {
            for (Integer key : new ArrayList<>(keysDown)) key(1, key, 0, false);
            InputConnection input = connection();
            if (input != null) input.finishComposingText();
            if (!touches.isEmpty()) {
                int id = touches.keySet().iterator().next();
                Point p = touches.get(id);
                pointer(p.kind, 3, 0, id, p.x, p.y, p.pressure, 0);
            }
            if (mouseButtons != 0) pointer(0, 3, 0, 0, 0, 0, 0, 0);
        } catch (Exception ignored) {} finally {
            keysDown.clear();
            touches.clear();
            mouseButtons = 0;
            compStart = compEnd = -1;
            focus(false);
        }
    }

    /**
     * Idempotent. quiesce() runs while closed is still false, because key() and pointer() ignore
     * input once closed. The session then loses its delegate and view, and the proxy is removed.
     */
    void close() {
        if (closed) return;
        quiesce();
        session.getTextInput().setDelegate(null);
        session.getTextInput().setView(null);
        activity.removeContentView(view);
        closed = true;
    }

    /**
     * Maps 1 primary, 2 tertiary, 3 secondary, 4 back and 5 forward; any other value yields 0, so
     * it changes no button state.
     */
    private static int button(int button) {
        return button == 1 ? MotionEvent.BUTTON_PRIMARY : button == 2 ? MotionEvent.BUTTON_TERTIARY :
                button == 3 ? MotionEvent.BUTTON_SECONDARY : button == 4 ? MotionEvent.BUTTON_BACK :
                        button == 5 ? MotionEvent.BUTTON_FORWARD : 0;
    }

    /**
     * Modifier bits 1, 2, 4, 8, 16 and 32 map to Shift, Ctrl, Alt, Meta, Caps Lock and Num Lock
     * meta flags; other bits are ignored.
     */
    private static int meta(int modifiers) {
        return ((modifiers & 1) != 0 ? KeyEvent.META_SHIFT_ON : 0) |
                ((modifiers & 2) != 0 ? KeyEvent.META_CTRL_ON : 0) |
                ((modifiers & 4) != 0 ? KeyEvent.META_ALT_ON : 0) |
                ((modifiers & 8) != 0 ? KeyEvent.META_META_ON : 0) |
                ((modifiers & 16) != 0 ? KeyEvent.META_CAPS_LOCK_ON : 0) |
                ((modifiers & 32) != 0 ? KeyEvent.META_NUM_LOCK_ON : 0);
    }

    /**
     * Last known state of one touch pointer; kind decides whether it is sent as finger or stylus.
     */
    private static final class Point {
        int kind;
        float x, y, pressure;
        Point(int kind, float x, float y, float pressure) {
            this.kind = kind; this.x = x; this.y = y; this.pressure = pressure;
        }
    }

    /**
     * Hidden view that owns focus and the IME connection. Its key callbacks track held keys and
     * forward to Gecko's text input, falling back to View's default handling when Gecko does not
     * consume the event.
     */
    private final class Proxy extends View {
        Proxy(Context context) { super(context); }

        @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            activity.ownedWindowFocusChanged(this, hasWindowFocus);
            // Retries a pending keyboard request once the window regains focus.
            if (hasWindowFocus) showKeyboardWhenReady();
        }

        @Override public boolean onCheckIsTextEditor() {
            // Reports a text editor only under the same conditions that let applyNativeFocus take
            // focus.
            return !closed && editable && focused;
        }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return closed ? null : session.getTextInput().onCreateInputConnection(outAttrs);
        }

        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            return session.getTextInput().onKeyPreIme(keyCode, event) || super.onKeyPreIme(keyCode, event);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            keysDown.add(keyCode);
            return session.getTextInput().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }

        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            keysDown.remove(keyCode);
            return session.getTextInput().onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
        }

        @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            return session.getTextInput().onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
        }
    }
}
