/*
 * A CheckableTextBox column that also keeps a fixed mapping name for its check box, which
 * getCheckBoxColumnMapping returns.
 */
package zallatia.controls.columns;

import zallatia.common.ColumnType;

public class CheckableTextColumn extends Column
{
    private final String _checkBoxColumnMapping;

    public CheckableTextColumn(String checkBoxColumnMapping)
    {
        super(ColumnType.CheckableTextBox);
        _checkBoxColumnMapping = checkBoxColumnMapping;
    }

    public String getCheckBoxColumnMapping()
    {
        return _checkBoxColumnMapping;
    }
}
