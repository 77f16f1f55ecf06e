/*
 * Passes rows whose column text ends with the filter value, ignoring ASCII case. One matcher is
 * compiled at construction and reset for each row. Rows accepted by the master-row check pass
 * without this test.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EndsWithFilter extends DataRowFilter
{
  private Matcher _compiledMatcher;

  public EndsWithFilter(String mapping,FilterValue filterValue,String groupingLevelMapping)
  {
    super(mapping,filterValue,groupingLevelMapping);
  }

  @Override
  public boolean passes(DataRow dataRow) throws Exception
  {
    boolean result = super.passes(dataRow);
    if (!result) {
      Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

      if (value != null) {
        String strValue = value.toString();

        if (strValue != null)
          result = _compiledMatcher.reset(strValue).find();
      }
    }

    return result;
  }

  @Override
  protected void initialize()
  {
    String filterValueText = getFilterValue().toString();
    // The text is quoted so regex characters are literal, then "$" anchors it to the end. For
    // example, "doc" matches "My.DOC". Without UNICODE_CASE, only ASCII letters fold case.
    String quotedText = Pattern.quote(filterValueText);
    StringBuilder builder = new StringBuilder(quotedText);
    builder.append("$");

    _compiledMatcher = Pattern.compile(builder.toString(),Pattern.CASE_INSENSITIVE).matcher("");
  }

}
