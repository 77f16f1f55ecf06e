/*
 * Orders data rows by the text of one column using a default-locale Collator at primary strength,
 * so differences in case and accents are ignored. Null sorts first, but an empty string sorts
 * after every non-empty string, and Descending negates the result afterwards. When enabled, the
 * values "1" and "0" are first replaced by translated words, so such columns sort by the words
 * they display.
 */
package zallatia.data.comparator;

import zallatia.common.SortDirection;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.DataRow;

import java.text.Collator;

public class TextComparator extends IDataRowComparator
{
  /**
   * Both words are resolved once when the class loads and are shared by all instances.
   */
  private static final String No = Dictionary.getInstance().translate("23a7627e-2ab0-49f9-b0bf-6cce74145768", "Nie", ContextType.UserMessage);
  private static final String Yes = Dictionary.getInstance().translate("2afa3967-e1b3-4c32-b9d1-9058fb750ad5", "Tak", ContextType.UserMessage);

  /**
   * Each comparator holds its own Collator, and the constructor sets its strength.
   */
  final Collator _collator = Collator.getInstance();
  private final boolean _convertValueToWord;

  public TextComparator(SortDirection direction,int index,boolean convertValueToWord)
  {
    super(direction,index);
    _convertValueToWord = convertValueToWord;

    _collator.setStrength(Collator.PRIMARY);
  }

  @Override
  public int compare(DataRow object1, DataRow object2)
  {
    int result = 0;

    String first = object1.getValueAsString(_index);
    String second = object2.getValueAsString(_index);

    if (_convertValueToWord) {
      first = convertValueToWord(first);
      second = convertValueToWord(second);
    }

    if (first != null && second != null) {
      int firstLength = first.length();
      int secondLength = second.length();

      // Empty against non-empty is decided here, before collation. For example, "" against "abc"
      // gives 1, so blanks land after real text in ascending order.
      if (firstLength == 0 && secondLength > 0) {
        result = 1;
      }
      else if (firstLength > 0 && secondLength == 0) {
        result = -1;
      }
      else {
        result = _collator.compare(first,second);
      }
    }
    else if (first == null && second != null) {
      result = -1;
    }
    else if (first != null) {
      result = 1;
    }

    if (_direction == SortDirection.Descending)
      result = -result;

    return result;
  }

  /**
   * Only the exact strings "1" and "0" are replaced; any other value, including null, is returned
   * unchanged.
   */
  private String convertValueToWord(String value)
  {
    if (value != null) {
      if (value.equals("1"))
        value = Yes;
      else if (value.equals("0"))
        value = No;
    }

    return value;
  }
}
