/*
 * A column set to the ImageCollection column type, with nothing else.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class ImageCollectionColumn extends Column {
    public ImageCollectionColumn() {
        super(ColumnType.ImageCollection);
    }
}
