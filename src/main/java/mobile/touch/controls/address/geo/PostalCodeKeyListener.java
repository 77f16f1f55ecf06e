/*
 * Key listener that accepts only the ten digits and the hyphen, and reports the phone input class
 * to the soft keyboard.
 */
package mobile.touch.controls.address.geo;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/*Klawiatura kodu pocztowego - cyfry i znak -*/
public class PostalCodeKeyListener extends NumberKeyListener
{
    private final static char[] AcceptedCharacters = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };

    public PostalCodeKeyListener(){}

    @Override
    public int getInputType()
    {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected char[] getAcceptedChars()
    {
        return AcceptedCharacters;
    }
}
