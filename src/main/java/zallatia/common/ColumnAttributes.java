/*
 * Ordered list of column attributes that allows duplicate ids; getAttribute returns the first
 * match, so a later attribute with the same id does not change what it finds.
 */
package zallatia.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColumnAttributes {

    List<ColumnAttribute> _list;

    public ColumnAttributes() {
        _list = new ArrayList<>();
    }

    public Iterator<ColumnAttribute> iterator() {
        return _list.iterator();
    }

    public void add(ColumnAttribute item) {
        _list.add(item);
    }

    public void addAll(List<ColumnAttribute> list) {
        _list.addAll(list);
    }

    public ColumnAttribute getAttribute(int attributeId) {
        ColumnAttribute result = null;

        for(ColumnAttribute item : _list) {
            if(item.getAttribute() == attributeId) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the backing list itself, so changes made through it alter this collection.
     */
    public List<ColumnAttribute> getList() {
        return _list;
    }

}
