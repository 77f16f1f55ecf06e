/*
 * Holds one data validation rule and applies it to text. checkRegularExpression tests a String
 * against the rule's regex, and evaluate rewrites input by substituting text first, when a
 * substitute scope is set, and then changing letter case, when a sensitive type is set. substitute
 * chooses the replacement kind from the substitute type and calls replaceText, which uses the
 * scope to decide where matches count and builds each new string with createNewText. replaceText
 * and substitute share the instance flag _isContinue, so evaluate changes object state. compareTo
 * orders rules by sequence.
 */
package mobile.touch.domain.entity.validationrule;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prawidlo walidacji danych. */
public class ValidationRule implements Comparable<ValidationRule>
{
    private Integer _validationRuleId;
    private Integer _validationRuleSubstituteTypeId;
    private Integer _validationRuleSubstituteScopeId;
    private Integer _sequence;
    private String _source;
    private String _destination;
    private Integer _validationRuleSensitiveTypeId;
    private String _regex;
    private String _message;

    /**
     * Set by replaceText to false after a start or end replacement and to true in ALL_TEXT scope;
     * substitute reads it to decide whether another pass runs.
     */
    private boolean _isContinue = true;
    /**
     * Built from _regex on first use by getPattern and reused afterwards.
     */
    private Pattern _pattern;

    public ValidationRule(Integer validationRuleId, Integer validationRuleSubstituteTypeId, Integer validationRuleSubstituteScopeId, Integer sequence, String source, String destination, Integer validationRuleSensitiveTypeId, String regex, String message)
    {
        this._validationRuleId = validationRuleId;
        this._validationRuleSubstituteTypeId = validationRuleSubstituteTypeId;
        this._validationRuleSubstituteScopeId = validationRuleSubstituteScopeId;
        this._sequence = sequence;
        this._source = source;
        this._destination = destination;
        this._validationRuleSensitiveTypeId = validationRuleSensitiveTypeId;
        this._regex = regex;
        this._message = message;
    }

    /**
     * Null, non-String values and rules without a regex pass; otherwise the whole string must
     * match (Matcher.matches, not a partial find), so "[0-9]+" accepts "123" but rejects "12a".
     */
    public boolean checkRegularExpression(Object value)
    {
        if (value ==  null || (value instanceof String) == false)
        {
            return true;
        }
        String strValue = (String)value;
        if(_regex != null)
        {
            return regex(strValue);
        }
        return true;
    }

    /**
     * With both sequences set the result is -1, 0 or 1 (3 vs 5 gives -1, 5 vs 5 gives 0, 7 vs 5
     * gives 1); if the other rule has no sequence it is -1, and if only this rule lacks one it is
     * 0.
     */
    @Override
    public int compareTo(@NonNull ValidationRule compareObject){
        int result = -1;
        if(compareObject.getSequence() != null)
        {
            if (this._sequence != null)
            {
                result = this._sequence >= compareObject.getSequence() ?
                        (this._sequence.intValue() == compareObject.getSequence().intValue() ? 0 : 1) : -1;
            }
            else
            {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Null input returns null. The substitute type id is unboxed for its enum lookup, so it must
     * be set whenever the scope id is; case conversion works on the already substituted text.
     */
    public String evaluate(String input)
    {

        if (input != null)
        {
            String result = input;
            if (this._validationRuleSubstituteScopeId != null)
            {
                result = substitute(result);
            }
            if (this._validationRuleSensitiveTypeId != null)
            {
                result = sensitive(result);
            }
            return result;
        }
        return input;
    }

    /*
    * Pobiera wartosc pola Destination.
    * */
    public String getDestination()
    {
        return _destination;
    }

    /*
    * Pobiera wartosc pola Message.
    * */
    public String getMessage()
    {
        return _message;
    }

    /*
    * Pobiera wartosc pola Regex.
    * */
    public String getRegex()
    {
        return _regex;
    }

    /*
    * Pobiera wartosc pola Sequence.
    * */
    public Integer getSequence()
    {
        return _sequence;
    }

    /*
    * Pobiera wartosc pola Source.
    * */
    public String getSource()
    {
        return _source;
    }

    /*
    * Pobiera wartosc pola ValidationRuleId.
    * */
    public Integer getValidationRuleId()
    {
        return _validationRuleId;
    }

    /*
    * Pobiera wartosc pola ValidationRuleSensitiveTypeId.
    * */
    public Integer getValidationRuleSensitiveTypeId()
    {
        return _validationRuleSensitiveTypeId;
    }

    /*
    * Pobiera wartosc pola ValidationRuleSubstituteScopeId.
    * */
    public Integer getValidationRuleSubstituteScopeId()
    {
        return _validationRuleSubstituteScopeId;
    }

    /*
    * Pobiera wartosc pola ValidationRuleSubstituteTypeId.
    * */
    public Integer getValidationRuleSubstituteTypeId()
    {
        return _validationRuleSubstituteTypeId;
    }

    /**
     * Replaces the source.length() characters starting at index with destination: "abcde", source
     * "cd", destination "X", index 2 gives "ab" + "X" + "e" = "abXe".
     */
    private String createNewText(String source, String destination, String result, int index)
    {
        StringBuilder newString = new StringBuilder("");
        if (index > 0)
        {
            newString.append(result.substring(0, index));
        }
        newString.append(destination);
        newString.append(result.substring((source.length() + index)));
        return newString.toString();
    }

    private Pattern getPattern()
    {
        if(this._pattern == null)
        {
            this._pattern = Pattern.compile(_regex);
        }
        return this._pattern;
    }

    private boolean regex(String value)
    {
        Pattern pattern = getPattern();
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    private String replaceText(String input, String source, String destination)
    {
        String result = input;
        if (_validationRuleSubstituteScopeId != null)
        {
            ValidationRuleSubstituteScope type = ValidationRuleSubstituteScope.getType(_validationRuleSubstituteScopeId);
            if (type != null)
            {
                int sourceLen;
                int index;
                switch (type)
                {
                    // Matching is case-insensitive because both strings are lowercased; only a
                    // match at position 0 counts, so "abc" with source "AB" and destination "x"
                    // gives "xc", while "cab" stays unchanged.
                    case START_TEXT:
                        index = result.toLowerCase().indexOf(source.toLowerCase());
                        if (index == 0)
                        {
                            _isContinue = false;
                            result = createNewText(source, destination, result, index);
                        }
                        break;
                    // The last match must end at the end of the text: in "abc" source "bc" is
                    // found at 1, which equals 3 - 2.
                    case END_TEXT:
                        index = result.toLowerCase().lastIndexOf(source.toLowerCase());
                        int len = result.length();
                        sourceLen = source.length();
                        if (index > -1 && index == (len - sourceLen))
                        {
                            _isContinue = false;
                            result = createNewText(source, destination, result, index);
                        }
                        break;
                    // Each search resumes after the inserted destination, so "axbx" with source
                    // "x" and destination "xx" gives "axxbx", then "axxbxx", and then stops.
                    case ALL_TEXT:
                        _isContinue = true;
                        int start = 0;
                        do
                        {
                            index = result.toLowerCase().indexOf(source.toLowerCase(), start);
                            if (index > -1)
                            {
                                result = createNewText(source, destination, result, index);
                                start = index + destination.length();
                            }
                        }
                        while (index > -1);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * An empty string, or a type id with no matching constant, leaves the input unchanged.
     */
    private String sensitive(String input)
    {
        String result = input;
        if (_validationRuleSensitiveTypeId != null)
        {
            ValidationRuleSensitiveType type = ValidationRuleSensitiveType.getType(_validationRuleSensitiveTypeId);
            if (type != null)
            {
                switch (type)
                {
                    case SENSITIVE_FIRST_UPPER:
                        if (!input.isEmpty())
                        {
                            StringBuilder resultString = new StringBuilder(input.substring(0,1).toUpperCase());
                            resultString.append(input.substring(1));
                            result = resultString.toString();
                        }
                        break;
                    case SENSITIVE_UPPER:
                        result = result.toUpperCase();
                        break;
                    case SENSITIVE_LOWER:
                        result = result.toLowerCase();
                        break;
                }
            }
        }
        return result;
    }

    private String substitute(String input)
    {
        String result = input;
        boolean continueReplace = false;
        Set<String> seenResults = new HashSet<>();
        seenResults.add(input);
        // Each pass applies the rule once. Another pass runs only when the previous one set
        // continueReplace and produced a text not seen before.
        do
        {
            continueReplace = false;
            // Cleared each pass so that a false left by an earlier start or end replacement does
            // not stop this one.
            _isContinue = true;
            ValidationRuleSubstituteType type = ValidationRuleSubstituteType.getType(_validationRuleSubstituteTypeId);
            if (type != null)
            {
                boolean continueFor = true;
                String wynik;
                switch (type)
                {
                    // A repeat needs a changed text, a destination that does not contain the
                    // source, and _isContinue still true, which only ALL_TEXT gives after a
                    // change: source "  " to " " turns "a    b" into "a  b", then "a b", then a
                    // pass with no change ends it.
                    case REPLACE_ALL:
                        if (!_source.equals(_destination))
                        {
                            wynik = replaceText(result, _source, _destination);
                            if (!wynik.equals(result))
                            {
                                result = wynik;
                                if (_destination.contains(_source) == false)
                                {
                                    continueReplace = _isContinue;
                                }
                            }
                        }
                        break;
                    // Each single source character is replaced by the whole destination, one after
                    // another, in one pass: source "ab", destination "-", ALL_TEXT turns "abc"
                    // into "--c".
                    case REPLACE_INCH_SIGN:
                        for (int i = 0; i < _source.length(); i++)
                        {
                            char sourceLetter = _source.charAt(i);
                            result = replaceText(result, String.valueOf(sourceLetter), _destination);
                        }
                        break;
                    // The i-th source character maps to the i-th destination character up to the
                    // shorter length, skipping equal pairs. ALL_TEXT, source "ab", destination
                    // "ba": "ab" becomes "bb" then "aa"; the next pass again ends at "aa", which
                    // seenResults already holds, so the loop stops.
                    case REPLACE_CORESPONDEND_SIGN:
                        for (int i = 0; i < Math.min(_source.length(), _destination.length()) && continueFor; i++)
                        {
                            char sourceLetter = _source.charAt(i);
                            char destinationLetter = _destination.charAt(i);
                            if (sourceLetter != destinationLetter)
                            {
                                wynik = replaceText(result, String.valueOf(sourceLetter), String.valueOf(destinationLetter));
                                if (!wynik.equals(result))
                                {
                                    continueReplace = true;
                                    result = wynik;
                                }
                                continueFor = _isContinue;
                            }
                        }
                }
            }
        }
        while (continueReplace && seenResults.add(result));
        return result;
    }
}
