package zallatia.controls.wizard;

/** 
 *  Interfejs obsługi przycisku zakończ
*/
public interface OnEndClicked
{
	/**
	 * Metoda wywolywana po kliknieciu przycisku zakończ.
	 */
	public void endClicked(boolean isThreaded) throws Exception;
}
