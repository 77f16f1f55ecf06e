/*
 * A column set to the TriStateButton column type, with nothing else.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class TriStateButtonColumn extends Column
{
    public TriStateButtonColumn()
    {
        super(ColumnType.TriStateButton);
    }
}
