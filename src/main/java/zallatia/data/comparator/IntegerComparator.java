/*
 * Orders data rows by the Integer that getValueAsInt returns for one column. Nulls come before any
 * number and two nulls tie. Descending reverses everything by negating the result, so nulls then
 * sort last.
 */
package zallatia.data.comparator;

import zallatia.common.SortDirection;
import zallatia.data.DataRow;

public class IntegerComparator extends IDataRowComparator
{
  public IntegerComparator(SortDirection direction,int index)
  {
    super(direction,index);
  }

  @Override
  public int compare(DataRow object1, DataRow object2)
  {
    int result = 0;

    Integer first = object1.getValueAsInt(_index);
    Integer second = object2.getValueAsInt(_index);
    
    if (first != null && second != null) {
      result = first.compareTo(second);
    }
    else if (first == null && second != null) {
      result = -1;
    }
    else if (first != null) {
      result = 1;
    }

    if (_direction == SortDirection.Descending)
      result *= -1;

    return result;
  }
}
