/*
 * Base for row filters that can accept grouping master rows automatically. passes returns true
 * when a grouping-level mapping is set, the FilterValue restricts filtering to master rows, and
 * the row's level is above zero. Otherwise it returns false so the subclass applies its own test.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

public abstract class DataRowFilter extends Filter<DataRow>
{
  protected final FilterValue _filterValueSpecification;

  public DataRowFilter(String mapping,FilterValue filterValue,String groupingLevelMapping)
  {
    super(mapping,filterValue,groupingLevelMapping);
    // Set only after the Filter constructor's call to initialize, so initialize code in subclasses
    // must use getFilterValueObject instead.
    _filterValueSpecification = filterValue;
  }

  @Override
  public boolean passes(DataRow dataRow) throws Exception
  {
    boolean result;
    if (_groupingLevelMapping != null && _filterValueSpecification.isOnlyOnMasterRows()) {
      Integer level = dataRow.getValueAsInt(getGroupingLevelColumnIndex(dataRow));
      result = level != null && level > 0;
    }
    else
      result = false;
    return result;
  }
}
