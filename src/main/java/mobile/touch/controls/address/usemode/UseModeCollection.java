/*
 * An ArrayList of use-mode name strings with no added behaviour.
 */
package mobile.touch.controls.address.usemode;

import java.util.ArrayList;

public class UseModeCollection extends ArrayList<String>
{
    private static final long serialVersionUID = -2473090092492446011L;
}
