package zallatia.controls.multirowlist;

import zallatia.data.DataRow;

/**
 * Interfejs definiuje metodę, która zostanie
 * użyta w przypadku zdarzenia zmiany wartości komórki.
 */
public interface OnEditableColumnValueChanged {
    /**
     * Receives the column name, the value from before the change, and the row.
     */
    void valueChanged(String nameOfColum, Object oldValue, DataRow dataRow) throws Exception;
}
