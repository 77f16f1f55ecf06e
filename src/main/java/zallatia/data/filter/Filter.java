/*
 * Generic base that wraps an iterable or an iterator in a lazy view yielding only the items for
 * which passes returns true. The constructor stores the mapping and filter value and then calls
 * the subclass's initialize, so matching state is prepared before any row is tested. Column
 * indices are looked up by name from the first row seen and cached for later rows.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class Filter<T>
{
  protected Integer _filterColumnIndex;
  protected Integer _groupingLevelColumnIndex;
  protected final String _mapping;
  protected final FilterValue _filterValueObject;
  protected final Object _filterValue;
  protected final String _groupingLevelMapping;

  public Filter(String mapping, FilterValue filterValue,String groupingLevelMapping)
  {
    _mapping = mapping;
    _filterValueObject = filterValue;
    _filterValue = filterValue.getValue();
    _groupingLevelMapping = groupingLevelMapping;
    // Runs before any subclass constructor body or field initializer, so initialize may rely only
    // on the fields set above.
    initialize();
  }

  public Iterable<T> filter(final Iterable<T> iterable)
  {
    // Each call to iterator() starts a fresh pass over the source, so the result can be iterated
    // more than once if the source allows it.
    Iterable<T> result = new Iterable<T>()
    {
      @Override
      public Iterator<T> iterator()
      {
        // Any exception while building the iterator goes to the handler and is then rethrown.
        Iterator<T> result = null;
        try {
          result = filter(iterable.iterator());
        }
        catch (Exception ex) {
          ExceptionHandler.handleException(ex);
          throw new RuntimeException(ex);
        }

        return result;
      }
    };

    return result;
  }

  public Iterator<T> filter(Iterator<T> iterator) throws Exception
  {
    return new FilterIterator(iterator);
  }

  /**
   * The index is looked up once and cached, so every later row must share the first row's column
   * layout.
   */
  public int getFilterColumnIndex(DataRow row)
  {
    if (_filterColumnIndex == null)
      _filterColumnIndex = row.getColumnId(_mapping);
    return _filterColumnIndex;
  }

  public Object getFilterValue()
  {
    return _filterValue;
  }

  public FilterValue getFilterValueObject()
  {
    return _filterValueObject;
  }

  public String getMapping()
  {
    return _mapping;
  }

  protected int getGroupingLevelColumnIndex(DataRow row)
  {
    if (_groupingLevelColumnIndex == null)
      _groupingLevelColumnIndex = row.getColumnId(_groupingLevelMapping);
    return _groupingLevelColumnIndex;
  }

  protected abstract void initialize();

  public abstract boolean passes(T item) throws Exception;

  private class FilterIterator implements Iterator<T>
  {
    private T next;
    private Exception pending;
    private final java.util.Iterator<T> iterator;

    /**
     * Constructing the iterator already scans ahead to the first passing item, so an exception
     * from passes can surface here.
     */
    private FilterIterator(Iterator<T> iterator) throws Exception
    {
      this.iterator = iterator;
      toNext();
    }

    @Override
    public boolean hasNext()
    {
      // A stored failure counts as a pending element so that the caller's next call receives it.
      return next != null || pending != null;
    }

    @Override
    public T next()
    {
      if (pending != null) {
        Exception failure = pending;
        pending = null;
        throw new RuntimeException(failure);
      }
      if (next == null)
        throw new NoSuchElementException();

      T returnValue = next;

      try {
        toNext();
      }
      catch (Exception e) {
        // A failure in passes while finding the following item is kept and thrown by the next call,
        // and this item is still returned.
        pending = e;
      }

      return returnValue;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private void toNext() throws Exception
    {
      // next is cleared first so that running out of source items leaves hasNext false. Null items
      // are skipped.
      next = null;
      while (iterator.hasNext()) {
        T item = iterator.next();
        if (item != null && passes(item)) {
          next = item;
          break;
        }
      }
    }
  }

}
