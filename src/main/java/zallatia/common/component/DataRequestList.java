package zallatia.common.component;

import java.util.ArrayList;

/**
 * Klasa przechowująca listę żądań danych
 */
public class DataRequestList extends ArrayList<IDataRequest>
{

	/**
	 * id serializacji
	 */
	private static final long serialVersionUID = 2869148205150914834L;

	/**
	 * Konstruktor domyślny
	 */
	public DataRequestList()
	{
		// Starts empty. DataRequestManager appends requests per component.
		super();
	}
}
