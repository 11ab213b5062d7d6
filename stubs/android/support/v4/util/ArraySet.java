/*
 * Stand-in for the Android support library's ArraySet (the support library is not served here):
 * a Set handing on to the framework's android.util.ArraySet.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    /**
     * The framework ArraySet needs API 23, which the support one does not.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
