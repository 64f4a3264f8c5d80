/*
 * Builds a fresh "state" JSON object from a media payload, copying only known keys with clamped
 * values. Diagnostic-only fields (errorCode, autoplayBlocked, stateCode, videoId) get neutral
 * defaults unless diagnostic is true.
 */
package uk.co.welvevel.zalnero.gecko;

import org.json.JSONException;
import org.json.JSONObject;

final class MediaDiagnostics {
    /**
     * A missing or JSON-null value yields the fallback. A non-number, a fraction such as 2.5, or a
     * value out of range yields -1.
     */
    private static int integer(Object value, int fallback, int min, int max) {
        if (value == null || value == JSONObject.NULL) return fallback;
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) && number >= min && number <= max ? (int) number : -1;
    }
    /**
     * Clamps to 0 through 86400 seconds; non-numbers, NaN and infinities become 0.
     */
    private static double seconds(Object value) {
        double number = value instanceof Number ? ((Number) value).doubleValue() : 0;
        return Double.isFinite(number) ? Math.max(0, Math.min(86_400, number)) : 0;
    }
    /**
     * Clamps to 0 through 10000, then truncates, so 3.9 becomes 3.
     */
    private static int count(Object value) {
        double number = value instanceof Number ? ((Number) value).doubleValue() : 0;
        return Double.isFinite(number) ? (int) Math.max(0, Math.min(10_000, number)) : 0;
    }
    /**
     * Only a real Boolean true counts; the string "true" gives false.
     */
    private static boolean bool(Object value) { return Boolean.TRUE.equals(value); }
    static JSONObject sanitize(JSONObject payload, boolean diagnostic) {
        try {
            JSONObject value = new JSONObject().put("kind", "state");
            for (String key : new String[]{"loaded", "playing", "canSeek", "canNext", "canPrevious"}) value.put(key, bool(payload.opt(key)));
            value.put("position", seconds(payload.opt("position"))).put("duration", seconds(payload.opt("duration"))).put("count", count(payload.opt("count")));
            // The index is capped at the count: count 5 with index 9 gives 5.
            value.put("index", Math.min(count(payload.opt("count")), count(payload.opt("index")))).put("errorCode", diagnostic ? integer(payload.opt("errorCode"), 0, -1, 999) : 0);
            value.put("autoplayBlocked", diagnostic && bool(payload.opt("autoplayBlocked")));
            int state = diagnostic ? integer(payload.opt("stateCode"), -1, -1, 5) : -1;
            // Code 4 passes the integer range check but is mapped here to -1, like any value
            // outside the listed set.
            value.put("stateCode", state == -1 || state == 0 || state == 1 || state == 2 || state == 3 || state == 5 ? state : -1);
            Object source = payload.opt("videoId");
            // A video id is kept only when it has exactly 11 letters, digits, underscores or
            // hyphens.
            value.put("videoId", diagnostic && source instanceof String && ((String) source).matches("[A-Za-z0-9_-]{11}") ? source : "");
            return value;
        } catch (JSONException error) { throw new IllegalArgumentException("Invalid bounded media observation."); }
    }
    private MediaDiagnostics() {}
}
