/*
 * Maps a ListStyle code to one of two shared IStyle instances, returning null for Attribute and
 * for any unknown code.
 */
package zallatia.controls.multirowlist.rowcreator;

import zallatia.controls.multirowlist.rowcreator.style.IStyle;
import zallatia.controls.multirowlist.rowcreator.style.TriRowCNS;
import zallatia.controls.multirowlist.rowcreator.style.TriRowCSN;

public class ListStyles
{
    /**
     * Created once and returned to every caller, which works because each style holds only
     * constant definitions.
     */
    private static final IStyle TriRowCNS = new TriRowCNS();
    private static final IStyle TriRowCSN = new TriRowCSN(); /*C - czcionka czarna; S - czcionka szara; N - czcionka Navy*/

    public static IStyle getStyle(int style)
    {
        IStyle result = null;

        switch (style)
        {
            case ListStyle.Attribute:
                result = null;
                break;
            case ListStyle.TriRowCSN:
                result = TriRowCSN;
                break;
            case ListStyle.TriRowCNS:
                result = TriRowCNS;
            default:
                break;
        }

        return result;
    }
}
