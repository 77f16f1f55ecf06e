/*
 * Color, font size and typeface of one text line, as boxed values that may be null.
 */
package zallatia.controls.multirowlist.rowcreator.style;

public interface IStyleDef
{
    Integer getColor();

    Float getFontSize();

    Integer getTypeface();
}
