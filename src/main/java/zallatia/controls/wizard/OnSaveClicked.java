package zallatia.controls.wizard;

/** 
 *  Interfejs obsługi przycisku zapisz
*/
public interface OnSaveClicked
{
	/**
	 * Metoda wywolywana po kliknieciu przycisku zapisz.
	 */
	public void saveClicked() throws Exception;
}
