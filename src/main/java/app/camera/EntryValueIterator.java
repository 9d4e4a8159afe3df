/*
 * Walks a map's entries but yields only each entry's value, through valueOf.
 */
package app.camera;

import java.util.Iterator;
import java.util.Map;

public final class EntryValueIterator extends TransformingIterator {
    @Override
    public final Object valueOf(Object obj) {
        return ((Map.Entry) obj).getValue();
    }

    public EntryValueIterator(Iterator iterator) {
        super(iterator);
    }
}
