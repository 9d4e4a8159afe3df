/*
 * Adds the RandomAccess marker to the parent sublist; everything else comes from the superclass.
 */
package app.camera;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessSubList extends MediaRequest implements RandomAccess {
    public RandomAccessSubList(MapBackedMultimap multimap, Object key, List list, MediaRequest parent) {
        super(multimap, key, list, parent);
    }
}
