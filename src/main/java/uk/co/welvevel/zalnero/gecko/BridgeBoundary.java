package uk.co.welvevel.zalnero.gecko;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Total, bounded, UTF-8 envelope boundary enforced before any bridge value reaches Java. */
final class BridgeBoundary {
    static final int MAX_MESSAGE_BYTES = 65536;
    private static final int MAX_DEPTH = 24;
    private static final int MAX_NODES = 4096;
    private static final int MAX_IDENTIFIER = 256;
    private static final int MAX_STRING_BYTES = 32768;
    static final Set<String> SECRETS = new HashSet<>(Arrays.asList(
            "password", "currentpassword", "newpassword", "passwordconfirmation",
            "authtoken", "accesstoken", "refreshtoken", "sessiontoken", "authorization",
            "token", "bearer", "apikey", "clientsecret"
    ));

    static final class Number {
        final String raw;
        final double value;

        Number(final String raw) {
            this.raw = raw;
            value = Double.parseDouble(raw);
        }
    }

    static boolean validate(final String message, final boolean engineToApp) {
        try {
            if (message == null || message.isEmpty() || message.indexOf('\u0000') >= 0 ||
                    !unicode(message) || message.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
                return false;
            }
            final BridgeBoundary boundary = new BridgeBoundary(message, engineToApp);
            final Object root = boundary.value(0);
            boundary.space();
            if (boundary.at != message.length() || !(root instanceof Map<?, ?>)) return false;
            final Map<?, ?> envelope = (Map<?, ?>) root;
            final Object version = envelope.get("v");
            if (!(version instanceof Number) || !"1".equals(((Number) version).raw)) {
                return false;
            }
            if (envelope.containsKey("action")) {
                return envelope.size() == 4 && id(envelope.get("id")) &&
                        identifier(envelope.get("action"), 80) &&
                        envelope.get("payload") instanceof Map<?, ?>;
            }
            if (!engineToApp) return false;
            if (envelope.containsKey("event")) {
                if (envelope.size() != 3 || !(envelope.get("event") instanceof String) || !envelope.containsKey("data") ||
                        !publicValue(envelope.get("data"))) {
                    return false;
                }
                final String event = (String) envelope.get("event");
                return "state".equals(event) || "chat".equals(event) ||
                        "ui.open".equals(event) || "ui.close".equals(event) ||
                        "ui.pause".equals(event) &&
                                envelope.get("data") instanceof Map<?, ?> && ((Map<?, ?>) envelope.get("data")).isEmpty() ||
                        "controller.frame".equals(event) && controller(envelope.get("data"));
            }
            if (envelope.size() != 5 || !id(envelope.get("id")) ||
                    !(envelope.get("ok") instanceof Boolean) || !envelope.containsKey("data") ||
                    !publicValue(envelope.get("data")) || !envelope.containsKey("error")) {
                return false;
            }
            final Object error = envelope.get("error");
            return error == null || error instanceof Map<?, ?>;
        } catch (final Exception error) {
            return false;
        }
    }

    private static boolean publicValue(final Object value) {
        return value == null || value instanceof Map<?, ?> || value instanceof List<?>;
    }

    private static boolean identifier(final Object value, final int maximum) {
        return value instanceof String && ((String) value).length() >= 1 &&
                ((String) value).length() <= maximum && ((String) value).matches("[A-Za-z0-9_.:-]+");
    }

    private static boolean id(final Object value) {
        return value instanceof String ? identifier(value, 128) :
                value instanceof Number && ((Number) value).raw.matches("[0-9]{1,16}");
    }

    private static boolean controller(final Object value) {
        if (!(value instanceof Map<?, ?>)) return false;
        final Map<?, ?> frame = (Map<?, ?>) value;
        final String[] flags = {"connected", "menu", "chat", "dock", "confirm", "cancel",
                "backspace", "left", "right", "up", "down"};
        if (frame.containsKey("release")) {
            return frame.size() == 1 && Boolean.TRUE.equals(frame.get("release"));
        }
        final int expectedSize = flags.length + (frame.containsKey("hudPointer") ? 1 : 0);
        if (frame.size() != expectedSize) return false;
        for (String flag : flags) {
            if (!(frame.get(flag) instanceof Boolean)) return false;
        }
        if (!frame.containsKey("hudPointer")) return true;
        if (!Boolean.TRUE.equals(frame.get("connected")) || !(frame.get("hudPointer") instanceof Map<?, ?>)) return false;
        final Map<?, ?> pointer = (Map<?, ?>) frame.get("hudPointer");
        if (pointer.size() != 2) return false;
        for (String axis : new String[]{"x", "y"}) {
            final Object point = pointer.get(axis);
            if (!(point instanceof Number) || ((Number) point).value < 0 || ((Number) point).value > 1) return false;
        }
        return true;
    }

    private static boolean unicode(final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char character = value.charAt(i);
            if (Character.isHighSurrogate(character)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return false;
            } else if (Character.isLowSurrogate(character)) return false;
        }
        return true;
    }

    private final String text;
    private final boolean engineToApp;
    private int at;
    private int nodes;

    private BridgeBoundary(final String text, final boolean engineToApp) {
        this.text = text;
        this.engineToApp = engineToApp;
    }

    private void need(final boolean condition) {
        if (!condition) throw new IllegalArgumentException("Invalid bounded bridge envelope.");
    }

    private void space() {
        while (at < text.length() && (text.charAt(at) == ' ' || text.charAt(at) == '\t' ||
                text.charAt(at) == '\r' || text.charAt(at) == '\n')) at++;
    }

    private boolean take(final char expected) {
        if (at < text.length() && text.charAt(at) == expected) {
            at++;
            return true;
        }
        return false;
    }

    private Object value(final int depth) {
        need(++nodes <= MAX_NODES);
        space();
        need(at < text.length());
        final char first = text.charAt(at);
        if ((first == '{' || first == '[')) need(depth < MAX_DEPTH);
        if (first == '{') {
            at++;
            final Map<String, Object> result = new LinkedHashMap<>();
            space();
            if (take('}')) return result;
            for (;;) {
                space();
                need(at < text.length() && text.charAt(at) == '"');
                final String key = string();
                need(key.getBytes(StandardCharsets.UTF_8).length <= MAX_IDENTIFIER && !result.containsKey(key) &&
                        (!engineToApp || !SECRETS.contains(key.toLowerCase(Locale.ROOT))));
                space();
                need(take(':'));
                result.put(key, value(depth + 1));
                space();
                if (take('}')) return result;
                need(take(','));
            }
        }
        if (first == '[') {
            at++;
            final List<Object> result = new ArrayList<>();
            space();
            if (take(']')) return result;
            for (;;) {
                result.add(value(depth + 1));
                space();
                if (take(']')) return result;
                need(take(','));
            }
        }
        if (first == '"') {
            final String result = string();
            need(result.indexOf('\u0000') < 0 && result.getBytes(StandardCharsets.UTF_8).length <= MAX_STRING_BYTES);
            return result;
        }
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        final int start = at;
        if (take('-')) need(at < text.length());
        if (!take('0')) {
            need(at < text.length() && text.charAt(at) >= '1' && text.charAt(at) <= '9');
            digits();
        }
        if (take('.')) {
            final int fraction = at;
            digits();
            need(at > fraction);
        }
        if (take('e') || take('E')) {
            if (!take('+')) take('-');
            final int exponent = at;
            digits();
            need(at > exponent);
        }
        need(at > start);
        final Number number = new Number(text.substring(start, at));
        need(Double.isFinite(number.value));
        return number;
    }

    private void digits() {
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
    }

    private String string() {
        need(take('"'));
        final StringBuilder result = new StringBuilder();
        while (at < text.length()) {
            char character = text.charAt(at++);
            if (character == '"') {
                final String value = result.toString();
                need(unicode(value));
                return value;
            }
            need(character >= 0x20);
            if (character == '\\') {
                need(at < text.length());
                character = text.charAt(at++);
                switch (character) {
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    case 'b':
                        character = '\b';
                        break;
                    case 'f':
                        character = '\f';
                        break;
                    case 'n':
                        character = '\n';
                        break;
                    case 'r':
                        character = '\r';
                        break;
                    case 't':
                        character = '\t';
                        break;
                    case 'u': {
                        need(at + 4 <= text.length());
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            final char hex = text.charAt(at++);
                            final int value = hex >= '0' && hex <= '9' ? hex - '0' :
                                    hex >= 'a' && hex <= 'f' ? hex - 'a' + 10 :
                                            hex >= 'A' && hex <= 'F' ? hex - 'A' + 10 : -1;
                            need(value >= 0);
                            code = code * 16 + value;
                        }
                        character = (char) code;
                        break;
                    }
                    default:
                        need(false);
                }
            }
            result.append(character);
        }
        throw new IllegalArgumentException("Unterminated JSON string.");
    }
}
