package mobile.touch.controls.address.geo;

import android.text.InputFilter;
import android.text.Spanned;

/*Klasa ograniczajaca - znak - mozna dodac tylko gdy jeszcze go nie ma i nie na poczatku*/
public class PostalCodeFilter implements InputFilter
{
    private final static String MinusCharacter = "-";

    public PostalCodeFilter(){}

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Only the inserted part of the source is checked.
        String enteredText = source.toString().substring(start, end);
        String controlText = dest.toString();

        /*Jezeli juz istnieje w ciagu a dodajemy kolejny*/
        if (enteredText.contains(MinusCharacter) && controlText.contains(MinusCharacter)) return "";

        String correctText = "";

        // The text the edit would produce, e.g. "12" with "-" at 0 gives "-12".
        correctText += controlText.substring(0, dstart);
        correctText += enteredText;
        correctText += controlText.substring(dend);

        Boolean correctPlace = !correctText.startsWith(MinusCharacter);

        // Null keeps the input as typed; returning the replaced text refuses the edit, deletions
        // included, so "-12" is refused and "12-" allowed.
        return correctPlace ? null : dest.subSequence(dstart, dend);
    }
}
