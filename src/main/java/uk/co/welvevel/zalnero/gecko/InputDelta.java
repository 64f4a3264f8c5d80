/*
 * Converts a bounded raw scroll delta into scroll units, inverting the vertical direction.
 */
package uk.co.welvevel.zalnero.gecko;

final class InputDelta {
    static float axis(float delta, float unit, boolean vertical) {
        if (!Float.isFinite(delta) || Math.abs(delta) > 2_400 || !Float.isFinite(unit) || unit <= 0) throw new IllegalArgumentException("Invalid scroll units.");
        // Vertical delta 120 with unit 40 gives -3.
        return (vertical ? -delta : delta) / unit;
    }
    private InputDelta() {}
}
