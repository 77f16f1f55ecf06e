/*
 * Holds integer codes for log state: 1 included, 2 canceled.
 */
package mobile.touch.domain.entity.document.inventory;

public class InventoryLogState
{
	public static Integer LogsIncluded = 1;
	public static Integer LogsCanceled = 2;
}
