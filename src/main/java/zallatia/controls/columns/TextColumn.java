/*
 * A Text-type column. The typed constructor serves subclasses such as ChooseFromTheListColumn.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class TextColumn extends Column {
    public TextColumn() {
        super(ColumnType.Text);
    }

    public TextColumn(ColumnType columnType) {
        super(columnType);
    }
}
