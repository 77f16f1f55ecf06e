/*
 * Shared pixel sizes for header height, main column width and cell height, scaled by
 * DisplayMeasure once at class load; only CellHeight can be reassigned.
 */
package zallatia.controls.table;

import zallatia.controls.DisplayMeasure;

public class TableViewSettings {
    public static final int HeaderCellHeight = DisplayMeasure.getInstance().scalePixelLength(50);
    public static final int MainColumnWidth = DisplayMeasure.getInstance().scalePixelLength(190);
    public static int CellHeight = DisplayMeasure.getInstance().scalePixelLength(80);

}
