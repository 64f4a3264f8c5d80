/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getDelegate(), getText() and getKeyEvents() for tests.
 */
package org.mozilla.geckoview;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Text input of a session. Every input connection edits one kept text, standing in for the
 * focused field of the page; hardware keys are only recorded.
 */
public final class SessionTextInput {
    private final Editable text = new SpannableStringBuilder();
    private final List<KeyEvent> keyEvents = new ArrayList<>();
    private View view;
    private GeckoSession.TextInputDelegate delegate;

    SessionTextInput() { }

    public void setView(View view) {
        this.view = view;
    }

    public void setDelegate(GeckoSession.TextInputDelegate delegate) {
        this.delegate = delegate;
    }

    public GeckoSession.TextInputDelegate getDelegate() {
        return delegate;
    }

    /** Fills outAttrs from the kept field; returns null while no view is set. */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (view == null) return null;
        if (outAttrs != null) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.initialSelStart = Selection.getSelectionStart(text);
            outAttrs.initialSelEnd = Selection.getSelectionEnd(text);
        }
        return new Connection(view);
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        keyEvents.add(new KeyEvent(event));
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyEvents.add(new KeyEvent(event));
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyEvents.add(new KeyEvent(event));
        return true;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        keyEvents.add(new KeyEvent(event));
        return false;
    }

    /** Hook for tests: the field's current text. */
    public String getText() {
        return text.toString();
    }

    /** Hook for tests: copies of every key event received, oldest first. */
    public List<KeyEvent> getKeyEvents() {
        return new ArrayList<>(keyEvents);
    }

    private final class Connection extends BaseInputConnection {
        Connection(View target) {
            super(target, true);
        }

        @Override
        public Editable getEditable() {
            return text;
        }
    }
}
