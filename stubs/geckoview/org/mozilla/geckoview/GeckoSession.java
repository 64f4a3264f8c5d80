/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls, plus getters for tests (delegates, isActive, isFocused, getDisplay,
 * SessionWebExtensionController.getMessageDelegate, prompt constructors and answers).
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One browser tab. loadUri plays a successful load on the main looper: onLoadRequest, then, if
 * allowed, onPageStart, onLocationChange and onPageStop(true).
 */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final CompositorController compositorController = new CompositorController();
    private final PanZoomController panZoomController = new PanZoomController();
    private final SessionTextInput textInput = new SessionTextInput();
    private final SessionWebExtensionController webExtensionController =
            new SessionWebExtensionController();
    private boolean open;
    private boolean active;
    private boolean focused;
    private GeckoDisplay display;
    private PromptDelegate promptDelegate;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private MediaSession.Delegate mediaSessionDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    /** Opens the session and registers it in the runtime's list. */
    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("The session is already open.");
        open = true;
        runtime.register(this);
    }

    public void close() {
        // Only clears the open flag, so a queued load stops at its open check; the real
        // GeckoSession.close also releases the session inside the engine.
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Later, on the main looper: asks the navigation delegate; on ALLOW (or no answer) reports
     * page start, location change and a successful page stop. Nothing happens once closed.
     */
    public void loadUri(String uri) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!open) return;
            NavigationDelegate navigation = navigationDelegate;
            GeckoResult<AllowOrDeny> decision = navigation == null ? null
                    : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (decision == null) decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
            decision.accept(answer -> {
                if (answer == AllowOrDeny.DENY) return;
                if (open && progressDelegate != null) progressDelegate.onPageStart(this, uri);
                // onLocationChange always gets an empty permission list and false for the gesture
                // flag here, while GeckoView passes the page's actual permissions and whether a
                // user gesture started the load.
                if (open && navigationDelegate != null)
                    navigationDelegate.onLocationChange(this, uri, List.of(), false);
                // Every load that is not denied ends as a success here, because this stub has no
                // failure path, whereas GeckoView calls onPageStop(session, false) when a load
                // fails.
                if (open && progressDelegate != null) progressDelegate.onPageStop(this, true);
            }, null);
        });
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Hook for tests. */
    public boolean isActive() {
        return active;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Hook for tests. */
    public boolean isFocused() {
        return focused;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
        mediaSessionDelegate = delegate;
    }

    public MediaSession.Delegate getMediaSessionDelegate() {
        return mediaSessionDelegate;
    }

    public GeckoDisplay acquireDisplay() {
        // Each call silently replaces any earlier display and runs on any thread, unlike
        // GeckoView, which requires the UI thread and throws IllegalStateException when a display
        // is already acquired.
        display = new GeckoDisplay();
        return display;
    }

    public void releaseDisplay(GeckoDisplay value) {
        // A display that is not the current one is ignored here, whereas GeckoView throws
        // IllegalArgumentException for a display that is not attached.
        if (value == display) display = null;
    }

    /** Hook for tests: the display acquired and not yet released, or null. */
    public GeckoDisplay getDisplay() {
        return display;
    }

    public CompositorController getCompositorController() {
        return compositorController;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public SessionWebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    /** Session-level extension control: one message delegate per extension id and native app. */
    public static final class SessionWebExtensionController {
        private final Map<String, WebExtension.MessageDelegate> delegates = new HashMap<>();

        SessionWebExtensionController() { }

        public void setMessageDelegate(WebExtension extension,
                WebExtension.MessageDelegate delegate, String nativeApp) {
            if (delegate == null) delegates.remove(key(extension, nativeApp));
            else delegates.put(key(extension, nativeApp), delegate);
        }

        /** Hook for tests: the delegate set for this extension's id and native app, or null. */
        public WebExtension.MessageDelegate getMessageDelegate(WebExtension extension,
                String nativeApp) {
            return delegates.get(key(extension, nativeApp));
        }

        private static String key(WebExtension extension, String nativeApp) {
            return extension.id + "\n" + nativeApp;
        }
    }

    public interface NavigationDelegate {
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session,
                LoadRequest request) {
            return null;
        }

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> permissions,
                Boolean hasUserGesture) { }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) { }

        default void onPageStop(GeckoSession session, boolean success) { }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) { }

        default void onKill(GeckoSession session) { }

        default void onContextMenu(GeckoSession session, int screenX, int screenY,
                ContextElement element) { }

        class ContextElement {
            public final String linkUri;

            public ContextElement(String linkUri) {
                this.linkUri = linkUri;
            }
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {
            public ContentPermission() { }
        }
    }

    public interface TextInputDelegate {
        int RESTART_REASON_FOCUS = 0;
        int RESTART_REASON_BLUR = 1;

        default void restartInput(GeckoSession session, int reason) { }

        default void showSoftInput(GeckoSession session) { }

        default void hideSoftInput(GeckoSession session) { }

        default void updateSelection(GeckoSession session, int selStart, int selEnd,
                int compositionStart, int compositionEnd) { }

        default void updateExtractedText(GeckoSession session, ExtractedTextRequest request,
                ExtractedText text) { }

        default void updateCursorAnchorInfo(GeckoSession session, CursorAnchorInfo info) { }
    }

    /**
     * Prompts from the page. Each answer is a PromptResponse that records what it carries; giving
     * one marks the prompt complete.
     */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session,
                AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session,
                ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session,
                TextPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session,
                ChoicePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session,
                DateTimePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onColorPrompt(GeckoSession session,
                ColorPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session,
                AuthPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session,
                FilePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session,
                PopupPrompt prompt) {
            return null;
        }

        /**
         * An answer: either dismissed, or confirmed with a value (a String, a String[], a
         * ButtonPrompt.Type or an AllowOrDeny).
         */
        final class PromptResponse {
            private final boolean dismissed;
            private final Object value;

            PromptResponse(boolean dismissed, Object value) {
                this.dismissed = dismissed;
                this.value = value;
            }

            /** Hook for tests. */
            public boolean isDismissed() {
                return dismissed;
            }

            /** Hook for tests: the confirmed value, or null when dismissed. */
            public Object getValue() {
                return value;
            }
        }

        abstract class BasePrompt {
            public final String title;
            private boolean complete;

            protected BasePrompt(String title) {
                this.title = title;
            }

            public boolean isComplete() {
                return complete;
            }

            public PromptResponse dismiss() {
                complete = true;
                return new PromptResponse(true, null);
            }

            PromptResponse confirmWith(Object value) {
                complete = true;
                return new PromptResponse(false, value);
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public enum Type { POSITIVE, NEGATIVE }

            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(Type selection) {
                return confirmWith(selection);
            }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) {
                return confirmWith(text);
            }
        }

        class ChoicePrompt extends BasePrompt {
            public enum Type { MENU, SINGLE, MULTIPLE }

            public final Type type;
            public final Choice[] choices;

            public ChoicePrompt(String title, Type type, Choice[] choices) {
                super(title);
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(String selectedId) {
                return confirmWith(selectedId);
            }

            public PromptResponse confirm(String[] selectedIds) {
                return confirmWith(selectedIds == null ? null : selectedIds.clone());
            }

            /** One entry: an option, a group (items not null) or a separator. */
            public static class Choice {
                public final String id;
                public final String label;
                public final Choice[] items;
                public final boolean separator;
                public final boolean selected;
                public final boolean disabled;

                public Choice(String id, String label, Choice[] items, boolean separator,
                        boolean selected, boolean disabled) {
                    this.id = id;
                    this.label = label;
                    this.items = items;
                    this.separator = separator;
                    this.selected = selected;
                    this.disabled = disabled;
                }
            }
        }

        class DateTimePrompt extends BasePrompt {
            public enum Type { DATE, MONTH, WEEK, TIME, DATETIME_LOCAL }

            public final Type type;
            public final String defaultValue;
            public final String minValue;
            public final String maxValue;

            public DateTimePrompt(String title, Type type, String defaultValue, String minValue,
                    String maxValue) {
                super(title);
                this.type = type;
                this.defaultValue = defaultValue;
                this.minValue = minValue;
                this.maxValue = maxValue;
            }

            public PromptResponse confirm(String datetime) {
                return confirmWith(datetime);
            }
        }

        class ColorPrompt extends BasePrompt {
            public final String defaultValue;

            public ColorPrompt(String title, String defaultValue) {
                super(title);
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String color) {
                return confirmWith(color);
            }
        }

        class AuthPrompt extends BasePrompt {
            public AuthPrompt(String title) {
                super(title);
            }
        }

        class FilePrompt extends BasePrompt {
            public FilePrompt(String title) {
                super(title);
            }
        }

        class PopupPrompt extends BasePrompt {
            public PopupPrompt(String title) {
                super(title);
            }

            public PromptResponse confirm(AllowOrDeny response) {
                return confirmWith(response);
            }
        }
    }
}
