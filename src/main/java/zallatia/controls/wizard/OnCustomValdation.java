package zallatia.controls.wizard;

/**
 * Odpowiedzialny za obsluge pomocniczej walidacji, jezeli dany krok wymaga dodatkowej walidacji ktora nie jest 
 * walidacja przez ValidationInfo (kontrolek na ktorych zbindowane sa wlasciwosci kroku).
 *
 */
public interface OnCustomValdation
{
	/**
	 * Waliduje krok.
	 * @return Wynik walidacji kroku.
	 */
	public int validateStep(); 
}
