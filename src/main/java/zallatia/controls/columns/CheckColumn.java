/*
 * A column set to the CheckBox column type, with nothing else.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class CheckColumn extends Column
{
    public CheckColumn()
    {
        super(ColumnType.CheckBox);
    }
}
