/*
 * Holds fixed int arrays of attribute ids, each entry's index noted beside it so lookups by
 * position stay aligned with array order.
 */
package app.ui.attrs;

public abstract class ThemeAttrs {

    /**
     * Framework attributes fill indices 0 to 2 and app-defined ids 3 and 4; reordering entries
     * shifts every index readers depend on.
     */
    public static final int[] ATTRS_MAIN = {
            android.R.attr.color,  // 0
            android.R.attr.alpha,  // 1
            android.R.attr.lStar,  // 2
            2130903090,  // 3
            2130903660   // 4
    };

    /**
     * Eight consecutive app-defined ids in ascending order.
     */
    public static final int[] ATTRS_SECONDARY = {
            2130903557,  // 0
            2130903558,  // 1
            2130903559,  // 2
            2130903560,  // 3
            2130903561,  // 4
            2130903562,  // 5
            2130903563,  // 6
            2130903564   // 7
    };

    /**
     * Framework font attributes fill indices 0 to 4, followed by five app-defined ids.
     */
    public static final int[] ATTRS_EXTRA = {
            android.R.attr.font,  // 0
            android.R.attr.fontWeight,  // 1
            android.R.attr.fontStyle,  // 2
            android.R.attr.ttcIndex,  // 3
            android.R.attr.fontVariationSettings,  // 4
            2130903555,  // 5
            2130903565,  // 6
            2130903566,  // 7
            2130903567,  // 8
            2130904256   // 9
    };

    /**
     * Repeats ATTRS_SECONDARY indices 6 and 7 and ATTRS_EXTRA index 7 in a shorter array.
     */
    public static final int[] ATTRS_COMPACT = {
            2130903563,  // 0
            2130903564,  // 1
            2130903566   // 2
    };
}
