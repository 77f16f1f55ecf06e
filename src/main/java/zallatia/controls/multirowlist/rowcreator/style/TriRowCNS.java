/*
 * Three-line style with a bold black first line at 14.7, then a bold navy second line and a
 * regular grey third line, both at 12. Each definition is a static anonymous object shared by all
 * instances, so creating more TriRowCNS objects adds no new definitions.
 */
package zallatia.controls.multirowlist.rowcreator.style;

import android.graphics.Color;
import android.graphics.Typeface;

public class TriRowCNS implements IStyle
{
    public IStyleDef getFirstLineStyle()
    {
        return _firstRow;
    }

    public IStyleDef getSecondLineStyle()
    {
        return _secondLine;
    }

    public IStyleDef getThirdLineStyle()
    {
        return _thirdLine;
    }

    /**
     * Lines after the third reuse the grey third-line definition, whereas TriRowCSN reuses its
     * second line.
     */
    public IStyleDef getOtherLineStyle()
    {
        return _thirdLine;
    }

    private static final IStyleDef _firstRow = new IStyleDef()
    {
        public Integer getColor()
        {
            return Color.rgb(0, 0, 0);//black
        }

        public Float getFontSize()
        {
            return 14.7f;
        }

        public Integer getTypeface()
        {
            return Typeface.BOLD;
        }
    };
    private static final IStyleDef _secondLine = new IStyleDef()
    {
        public Integer getColor()
        {
            return Color.rgb(19, 75, 137);//navy
        }

        public Float getFontSize()
        {
            return 12f;
        }

        public Integer getTypeface()
        {
            return Typeface.BOLD;
        }
    };
    private static final IStyleDef _thirdLine = new IStyleDef()
    {
        public Integer getColor()
        {
            return Color.rgb(102, 102, 102);//grey
        }

        public Float getFontSize()
        {
            return 12f;
        }

        public Integer getTypeface()
        {
            // Returns null instead of a Typeface constant, so this line carries no typeface
            // setting.
            return null;
        }
    };
}
