/*
 * Classifies download failures into five kinds, each holding the lowercase string that getWire
 * returns.
 */
package net.cf.player;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum FailureKind {
    TRANSIENT("transient"),
    LINK("link"),
    CHANGED("changed"),
    PERMANENT("permanent"),
    STALLED("stalled");

    /**
     * Built once from values() and returned by getEntries.
     */
    private static final EnumEntries<FailureKind> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wire;

    FailureKind(String wire) {
        this.wire = wire;
    }

    public final String getWire() {
        return this.wire;
    }

    public static EnumEntries<FailureKind> getEntries() {
        return $ENTRIES;
    }
}
