/*
 * Turns search text into a regex in which each character listed in a group matches any member of
 * that group. All other characters are wrapped in \Q...\E literal quoting.
 */
package zallatia.data.filter;

public class FilterUtils
{

  /**
   * Each string is one set of interchangeable characters and is inserted whole as a bracket class.
   */
  private static final String[] patterns = { "aA\u0105\u0104","cC\u0107\u0106","eE\u0119\u0118","lL\u0142\u0141","oO\u00f3\u00d3","sS\u015b\u015a","zZ\u017c\u017b\u017a\u0179" };

  // Builds a regex where letters with diacritic variants match any of them; other characters are quoted literally.
  public static String preparePatternFromText(String text)
  {
    StringBuilder resultBuilder = new StringBuilder();
    int length = text.length();
    boolean previousQuoted = false;

    for (int i = 0; i < length; i++) {
      Character character = text.charAt(i);
      previousQuoted = stripDiactricCharacters(resultBuilder,character,previousQuoted);
    }

    return resultBuilder.toString();
  }

  /**
   * Returns whether the output is inside an open \Q section after this character. It closes the
   * section with \E before a class and opens one before a literal. For example, "a.b" becomes the
   * class for a, then \Q.b. A final open \Q needs no \E because quoting runs to the end of the
   * pattern.
   */
  private static boolean stripDiactricCharacters(StringBuilder builder,Character character,boolean previousQuoted)
  {
    boolean patternFound = false;
    boolean result = previousQuoted;

    for (int i = 0; i < patterns.length && !patternFound; i++) {
      String pattern = patterns[i];
      if (pattern.contains(character.toString())) {
        patternFound = true;
        if (previousQuoted) {
          result = false;
          builder.append("\\E");
        }
        builder.append("[");
        builder.append(pattern);
        builder.append("]");
      }
    }

    if (!patternFound) {
      if (!previousQuoted) {
        result = true;
        builder.append("\\Q");
      }
      builder.append(character);
    }

    return result;
  }

}
