/*
 * Shared base for the row comparators. It keeps the sort direction and the column index that every
 * compare reads. The package-private constructor means only classes in this package can extend it.
 */
package zallatia.data.comparator;

import zallatia.common.SortDirection;
import zallatia.data.DataRow;

import java.util.Comparator;

public abstract class IDataRowComparator implements Comparator<DataRow>
{
  protected final SortDirection _direction;
  protected final int _index;

  IDataRowComparator(SortDirection direction, int index)
  {
    _direction = direction;
    _index = index;
  }

}
