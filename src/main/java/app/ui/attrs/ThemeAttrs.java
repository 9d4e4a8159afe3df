package app.ui.attrs;

/**
 * Entries are identified by position, as the trailing index comments show; inserting or reordering
 * shifts every later index.
 */
public abstract class ThemeAttrs {

    public static final int[] ATTRS_MAIN = {
            16843173,    // 0
            16843551,    // 1
            16844359,    // 2
            2130903090,  // 3
            2130903660   // 4
    };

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

    public static final int[] ATTRS_EXTRA = {
            16844082,    // 0
            16844083,    // 1
            16844095,    // 2
            16844143,    // 3
            16844144,    // 4
            2130903555,  // 5
            2130903565,  // 6
            2130903566,  // 7
            2130903567,  // 8
            2130904256   // 9
    };

    /**
     * Entries 0 and 1 equal ATTRS_SECONDARY 6 and 7; entry 2 equals ATTRS_EXTRA 7.
     */
    public static final int[] ATTRS_COMPACT = {
            2130903563,  // 0
            2130903564,  // 1
            2130903566   // 2
    };
}
