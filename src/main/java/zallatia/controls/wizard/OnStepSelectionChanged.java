package zallatia.controls.wizard;

/**
 * Listener told when a wizard step's selection state changes.
 */
public interface OnStepSelectionChanged
{
	/**
	 * Metoda wywolywana przy zmianie zaznaczenia.
	 * @param isSelected Stan zaznaczenia.
	 */
	public void selectionChanged(boolean isSelected) throws Exception;
}
