/*
 * An Image-type column. The second constructor takes any other column type.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class ImageColumn extends Column {

    public ImageColumn() {
        super(ColumnType.Image);
    }

    public ImageColumn(ColumnType columnType) {
        super(columnType);
    }
}
