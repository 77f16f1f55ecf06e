/*
 * Supplies text style definitions for a row's first, second, third and remaining lines.
 */
package zallatia.controls.multirowlist.rowcreator.style;

public interface IStyle
{
    IStyleDef getFirstLineStyle();

    IStyleDef getSecondLineStyle();

    IStyleDef getThirdLineStyle();

    IStyleDef getOtherLineStyle();
}
