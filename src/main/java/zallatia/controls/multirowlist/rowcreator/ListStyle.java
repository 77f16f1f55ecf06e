/*
 * Integer codes that select a list style; ListStyles.getStyle maps them to IStyle objects.
 */
package zallatia.controls.multirowlist.rowcreator;

public class ListStyle
{
    public static final int Attribute = 1;
    public static final int TriRowCSN = 2;
    public static final int TriRowCNS = 3;
}
