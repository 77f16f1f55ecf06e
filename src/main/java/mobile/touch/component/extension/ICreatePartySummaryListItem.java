/*
 * Callback run as a combo box manager creates a party summary list item.
 */
package mobile.touch.component.extension;

import zallatia.common.entity.EntityData;
import zallatia.controls.combobox.ComboBoxManager;

public interface ICreatePartySummaryListItem
{
    void onItemCreate(ComboBoxManager sender, EntityData data)
            throws Exception;
}
