/*
 * Iterator over a ListUtils list that starts at position i and reads each element by index.
 */
package app.camera;

public final class IndexedListView extends IndexedIterator {
    public final ListUtils backingList;

    public IndexedListView(ListUtils immutableList, int i) {
        super(immutableList.size(), i);
        this.backingList = immutableList;
    }

    @Override
    public final Object elementAt(int i) {
        return this.backingList.get(i);
    }
}
