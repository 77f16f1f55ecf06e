/*
 * Orders data rows by whatever Comparable object one column holds, with nulls first and Descending
 * negating the final result. Values of the same class use their own compareTo. A BigDecimal and a
 * BigInteger are compared by widening the integer to a BigDecimal.
 */
package zallatia.data.comparator;

import zallatia.common.SortDirection;
import zallatia.data.DataRow;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ComparableComparator extends IDataRowComparator
{
  public ComparableComparator(SortDirection direction,int index)
  {
    super(direction,index);
  }

  @Override
  public int compare(DataRow object1, DataRow object2)
  {
    int result = 0;

    @SuppressWarnings("unchecked")
    Comparable first = (Comparable) object1.getValueAsObject(_index);
    @SuppressWarnings("unchecked")
    Comparable second = (Comparable) object2.getValueAsObject(_index);

    if (first != null && second != null) {
      // An exact class match is required before compareTo, so other mixed pairs, such as an
      // Integer against a Long, fall through and leave the result 0.
      if(first.getClass().equals(second.getClass()))
        result = first.compareTo(second);
      else if (first instanceof BigDecimal && second instanceof BigInteger) {
        BigDecimal fDecimal = (BigDecimal)first;
        BigInteger sInteger = (BigInteger)second;
        // new BigDecimal(BigInteger) keeps the exact value with scale 0, and compareTo ignores
        // scale, so 5 against 5.00 compares as equal.
        BigDecimal sDecimal = new BigDecimal(sInteger);
        
        result = fDecimal.compareTo(sDecimal);
      }
      else if (first instanceof BigInteger && second instanceof BigDecimal) {
        BigInteger fInteger = (BigInteger)first;
        BigDecimal fDecimal = new BigDecimal(fInteger);
        BigDecimal sDecimal = (BigDecimal)second;
        
        result = fDecimal.compareTo(sDecimal);
      }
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
