package zallatia.controls.wizard;

/**
 * Obsluguje zdarzenie klikniecia na przycisk przelaczenia strony.
 * 
 */
public interface OnSwitchClicked
{
	/** Metoda wywolywana w momencie przelaczenia. */
	public boolean clicked() throws Exception;
}
