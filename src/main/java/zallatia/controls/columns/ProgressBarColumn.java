/*
 * A column that defaults to the ProgressBar type, with a constructor that takes any other column
 * type.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class ProgressBarColumn extends Column {
    public ProgressBarColumn() {
        super(ColumnType.ProgressBar);
    }

    public ProgressBarColumn(ColumnType columnType) {
        super(columnType);
    }
}
