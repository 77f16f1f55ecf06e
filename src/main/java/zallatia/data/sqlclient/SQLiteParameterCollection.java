/*
 * An ordered list of SQLiteParameter, backed by an ArrayList to implement Collection, with lookup
 * by index or name. Insertion order sets the positions that positional binding relies on, and
 * duplicates are allowed.
 */
package zallatia.data.sqlclient;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SQLiteParameterCollection implements Collection<SQLiteParameter> {

    /**
     * Order is exactly the order of add calls, which index lookup and positional binding depend
     * on.
     */
    private final List<SQLiteParameter> _parameterList;

    public SQLiteParameterCollection() {
        _parameterList = new ArrayList<>();
    }

    @Override
    public final boolean add(SQLiteParameter object) {
        return _parameterList.add(object);
    }

    @Override
    public final boolean addAll(@NonNull  Collection<? extends SQLiteParameter> collection) {
        return _parameterList.addAll(collection);
    }

    @Override
    public final void clear() {
        _parameterList.clear();
    }

    /**
     * Matches by name through SQLiteParameter.equals; remove drops only the first parameter with
     * that name.
     */
    @Override
    public final boolean contains(Object object) {
        return _parameterList.contains(object);
    }

    @Override
    public final boolean containsAll(@NonNull  Collection<?> collection) {
        return _parameterList.containsAll(collection);
    }

    @Override
    public final boolean isEmpty() {
        return _parameterList.isEmpty();
    }

    @Override
    public final Iterator<SQLiteParameter> iterator() {
        return _parameterList.iterator();
    }

    @Override
    public final boolean remove(Object object) {
        return _parameterList.remove(object);
    }

    @Override
    public final boolean removeAll(@NonNull  Collection<?> collection) {
        return _parameterList.removeAll(collection);
    }

    @Override
    public final boolean retainAll(@NonNull  Collection<?> collection) {
        return _parameterList.retainAll(collection);
    }

    /**
     * An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public final void setParameterValue(int i, Object dataBaseValue) {
        SQLiteParameter parameter = _parameterList.get(i);
        parameter.setValue(dataBaseValue);
    }

    @Override
    public final int size() {
        return _parameterList.size();
    }

    @Override
    public final Object[] toArray() {
        return _parameterList.toArray();
    }

    @Override
    public final <T> T[] toArray(@NonNull  T[] array) {
        return _parameterList.toArray(array);
    }

    final SQLiteParameter getParameter(int index) {
        return _parameterList.get(index);
    }

    /**
     * Returns the first parameter with the given name, or null if none matches or the list is
     * empty. The loop stops at the item after a match, and name must be non-null because
     * name.equals is called on it.
     */
    final SQLiteParameter getParameter(String name) {
        SQLiteParameter result = null;
        for (SQLiteParameter item : _parameterList) {
            if (result == null) {
                if (name.equals(item.getName())) {
                    result = item;
                }
            } else {
                break;
            }
        }

        return result;
    }
}
