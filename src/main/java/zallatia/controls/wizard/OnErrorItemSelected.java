package zallatia.controls.wizard;

/**
 * Zdarzenie wskazania elementu z listy bledow.
 *
 */
public interface OnErrorItemSelected
{
	/**
	 * Metoda wywolywana w momencie wybrania konkretnego bledu.
	 */
	public void selected(ErrorItem item) throws Exception;
}
