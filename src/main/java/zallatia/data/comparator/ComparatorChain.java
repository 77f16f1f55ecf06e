/*
 * Compares with each added comparator in insertion order and returns the first nonzero result;
 * with no comparators, or all returning 0, the objects compare equal.
 */
package zallatia.data.comparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ComparatorChain<T> implements Comparator<T>
{
  private final List<Comparator<T>> _comparators = new ArrayList<Comparator<T>>();

  @SuppressWarnings("unchecked")
  public void addComparator(Comparator<?> comparator)
  {
    // The cast is unchecked, so a comparator for another type fails only when compare runs.
    _comparators.add((Comparator<T>) comparator);
  }

  @Override
  public int compare(T object1, T object2)
  {
    int result = 0;
    for (Comparator<T> comparator : _comparators) {
      result = comparator.compare(object1, object2);
      if (result != 0) {
        break;
      }
    }
    return result;
  }
}
