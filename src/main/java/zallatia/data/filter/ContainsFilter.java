/*
 * Matches rows whose text contains every fragment of the search phrase, ignoring case and treating
 * diacritic letter variants as equal. During initialize, the phrase is split on the FilterValue's
 * multi-phrase separator into one regex matcher per fragment. With the mapping "__allColumns",
 * each fragment may be found in any of the listed filter columns. Otherwise, all fragments must be
 * found in the mapped column.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContainsFilter extends DataRowFilter
{
  /**
   * Assigned by initialize, which runs inside the Filter constructor before this class's field
   * initializers. Giving this field an initializer would overwrite the compiled matchers.
   */
  private List<Matcher> _compiledMatchers;
  private final List<Integer> _filterColumns = new ArrayList<Integer>();

  public ContainsFilter(String mapping,FilterValue filterValue,List<Integer> filterColumns,String groupingLevelMapping)
  {
    super(mapping,filterValue,groupingLevelMapping);
    _filterColumns.addAll(filterColumns);
  }

  public boolean compareAllValues(DataRow dataRow)
  {
    int foundCounter = 0;
    int matchersSize = _compiledMatchers.size();

    for (int matcherCounter = 0; matcherCounter < matchersSize; matcherCounter++) {
      // Matchers are tried in order only while all earlier ones succeeded. Once one finds no
      // column, the counter stops advancing, the remaining matchers are skipped and the result is
      // false. For example, fragments "ab" and "cd" against columns "xaby" and "zcd" give a count
      // of 2, and the row passes. Several fragments may match the same column.
      if (matcherCounter == foundCounter) {
        boolean result = false;
        Matcher matcher = _compiledMatchers.get(matcherCounter);

        for (int i = 0; i < dataRow.getColumnCount() && !result; i++) {
          if (_filterColumns.contains(i)) {
            Object value = dataRow.getValueAsObject(i);

            if (value != null) {
              String strValue = value.toString();
              if (strValue != null) {
                result = matcher.reset(strValue).find();
                
                if(result)
                  foundCounter++;
              }
            }
          }
        }
      }
    }

    // With no matchers, such as a phrase made only of separators, 0 == 0 and every row passes.
    return foundCounter == matchersSize;
  }

  public boolean compareValue(DataRow dataRow)
  {
    boolean result = false;
    Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

    if (value != null) {
      String strValue = value.toString();

      if (strValue != null) {
        result = true;
        // Every matcher must find its fragment in this one value, and the loop stops at the first
        // miss. A null value fails.
        int matchersSize = _compiledMatchers.size();
        
        for(int i=0;i<matchersSize && result; i++)
        result = _compiledMatchers.get(i).reset(strValue).find();
      }
    }

    return result;
  }

  @Override
  public boolean passes(DataRow dataRow) throws Exception
  {
    boolean result = super.passes(dataRow);

    if (!result) {
      if (getMapping().equals("__allColumns"))
        result = compareAllValues(dataRow);
      else
        result = compareValue(dataRow);
    }
    return result;
  }

  @Override
  protected void initialize()
  {
    String filterValueText = getFilterValue().toString();
    FilterValue filterValueObject = getFilterValueObject();
    String multiFrazeSeparator = filterValueObject.getMultiFrazeSeparator();
    _compiledMatchers = new ArrayList<Matcher>();

    // The separator is quoted so that regex characters in it split literally. Empty fragments from
    // adjacent or edge separators are dropped.
    if(multiFrazeSeparator!= null && !multiFrazeSeparator.isEmpty() && filterValueText.contains(multiFrazeSeparator)) {
      String quotedSeparator = Pattern.quote(multiFrazeSeparator);
      String[] patterns = filterValueText.split(quotedSeparator);
      
      for(String pattern : patterns) {
        if(pattern != null && !pattern.isEmpty()) {
          Matcher compiledMatcher = createMatcher(pattern);
          _compiledMatchers.add(compiledMatcher);
        }
      }
    }
    else {
      Matcher compiledMatcher = createMatcher(filterValueText);
      _compiledMatchers.add(compiledMatcher);
    }
  }

  private Matcher createMatcher(String filterValueText)
  {
    // UNICODE_CASE makes case-insensitive matching cover non-ASCII letters as well.
    Matcher compiledMatcher = Pattern.compile(FilterUtils.preparePatternFromText(filterValueText),Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");
    return compiledMatcher;
  }

}
