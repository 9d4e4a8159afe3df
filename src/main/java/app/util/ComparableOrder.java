/*
 * Supplies two shared comparators over Comparable values, chosen by mode: 0 compares a to b, and
 * any other mode compares b to a.
 */
package app.util;

import java.util.Comparator;

/**
 * Natural and reverse ordering of {@link Comparable} values.
 */
public final class ComparableOrder implements Comparator<Comparable> {
    public static final ComparableOrder NATURAL = new ComparableOrder(0);
    public static final ComparableOrder REVERSE = new ComparableOrder(1);

    public final int mode;

    public ComparableOrder(int mode) {
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Comparable a, Comparable b) {
        return switch (mode) {
            case 0 -> a.compareTo(b);
            default -> b.compareTo(a);
        };
    }

    @Override
    public Comparator<Comparable> reversed() {
        // Returns the other shared instance rather than a new wrapper, so NATURAL.reversed() is
        // REVERSE and REVERSE.reversed() is NATURAL.
        return switch (mode) {
            case 0 -> REVERSE;
            default -> NATURAL;
        };
    }
}
