/*
 * An immutable set holding exactly one non-null element: membership, hashing, array copying and
 * iteration all work on that single element.
 */
package app.camera;

public final class SingletonImmutableSet extends ReadOnlySet {
    public final transient Object element;

    public SingletonImmutableSet(Object element) {
        // Null is rejected at construction, so contains and hashCode can use the element without
        // checking it.
        element.getClass();
        this.element = element;
    }

    @Override
    public final boolean contains(Object obj) {
        return this.element.equals(obj);
    }

    @Override
    public final int fillArray(Object[] target, int offset) {
        // Fills one slot and returns the next free offset; offset 3 gives 4.
        target[offset] = this.element;
        return offset + 1;
    }

    @Override
    public final ReadOnlyIterator readOnlyIterator() {
        return new SingleElementIterator(this.element);
    }

    @Override
    public final ListUtils listView() {
        return ListUtils.of(this.element);
    }

    @Override
    public final boolean isView() {
        return false;
    }

    @Override
    public final int hashCode() {
        return this.element.hashCode();
    }

    @Override
    public final int size() {
        return 1;
    }

    @Override
    public final String toString() {
        return "[" + this.element.toString() + "]";
    }
}
