/*
 * Maps a FilterOperation to a new filter instance for the named column, passing along the filter
 * value and the grouping-level mapping. Only the Contains and NotContains filters receive the list
 * of columns used for all-columns searches. An operation with no case here yields null, so callers
 * must check the result. Each call builds a new filter, and construction runs that filter's
 * initialize.
 */
package zallatia.data.filter;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.List;

public class FilterFactory
{

  public static Filter<DataRow> getFilter(String mapping,
    FilterOperation filterOperation,
    FilterValue filterValue,
    List<Integer> filterColumns,String groupingLevelMapping)
  {
    Filter<DataRow> result = null;

    // A null filterOperation makes the switch throw NullPointerException.
    switch (filterOperation) {
      case IsEqualTo:
        result = new IsEqualToFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case Contains:
        result = new ContainsFilter(mapping,filterValue,filterColumns,groupingLevelMapping);
        break;
      case NotContains:
        result = new NotContainsFilter(mapping,filterValue,filterColumns,groupingLevelMapping);
        break;
      case IsGreaterThan:
        result = new IsGreaterThanFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsGreaterThanOrEqualTo:
        result = new IsGreaterThanOrEqualToFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsContainedIn:
        result = new IsContainedInFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsContainedInPlannerDates:
        result = new IsContainedInPlannerDatesFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case StartsWith:
        result = new StartWithFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case EndsWith:
        result = new EndsWithFilter(mapping,filterValue,groupingLevelMapping);
        break;
      // Between expects the filter value to hold an array with the lower bound at index 0 and the
      // upper bound at index 1.
      case Between:
        result = new BetweenFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsNotContainedIn:
        result = new IsNotContainedInFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsLessThan:
        result = new IsLessThanFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsLessThanOrEqualTo:
        result = new IsLessThanOrEqualToFilter(mapping,filterValue,groupingLevelMapping);
        break;
      case IsNotEqualTo:
        result = new IsNotEqualToFilter(mapping,filterValue,groupingLevelMapping);
        break;
    }

    return result;
  }

}
