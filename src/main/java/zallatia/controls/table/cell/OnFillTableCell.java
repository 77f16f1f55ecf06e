/*
 * Defines the callback a table uses to fill header items by column and data cells by row and
 * column, passing extra caller-defined params.
 */
package zallatia.controls.table.cell;

public interface OnFillTableCell {
    void beforeFillDataView(int rowIndex, int columnIndex, TableCell tableCell, Object... params);
    void onFillHeaderCell(int columnIndex, BaseTableHeaderItem headerBaseItem) throws Exception;
    void onFillTableCell(int rowIndex, int columnIndex, TableCell tableCell, Object... params) throws Exception;
}
