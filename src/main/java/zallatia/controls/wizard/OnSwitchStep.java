package zallatia.controls.wizard;

/**
 * Lets a caller move the wizard one step back or forward.
 */
public interface OnSwitchStep
{
	/**
	 * Metoda powinna zmienic krok na poprzedni.
	 */
	public void previousStep() throws Exception; 
	/**
	 * Metoda powinna zmienic krok na nastepny.
	 */
	public void nextStep() throws Exception;
}
