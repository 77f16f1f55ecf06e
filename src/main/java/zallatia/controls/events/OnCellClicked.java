/*
 * Callback given the row and column indexes of a clicked cell.
 */
package zallatia.controls.events;

public interface OnCellClicked {

	void cellClicked(int p_iRow,int p_iColumn) throws Exception;
}
