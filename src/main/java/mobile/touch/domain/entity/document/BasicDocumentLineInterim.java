package mobile.touch.domain.entity.document;

import java.math.BigDecimal;

/**
 * Klasa reprezentujaca interim dla linii dokumentu.<br/>
 * Interim nie jest elementem encji.
 */
public class BasicDocumentLineInterim
{
    /// <summary>
    /// Identyfikator wpisu w katalogu produktów.
    /// </summary>
    private final int _productCatalogEntryId;
    /// <summary>
    /// Ilość.
    /// </summary>
    private final BigDecimal _quantity;
    /// <summary>
    /// Identyfikator jednostki produktu.
    /// </summary>
    private final Integer _unitId;
    
    /**
    * Konstruktor pomocniczej klasy reprezentującej interim linii dokumentu.
    * @param productCatalogEntryId - Identyfikator wpisu w katalogu produktów.
    * @param quantity - Ilość.
    * @param unitId - Identyfikator jednostki produktu.
    */
    public BasicDocumentLineInterim(int productCatalogEntryId, BigDecimal quantity, Integer unitId)
    {
    	this._productCatalogEntryId = productCatalogEntryId;
        this._quantity = quantity;
        this._unitId = unitId;
    }

    public int getProductCatalogEntryId()
	{
    	return _productCatalogEntryId;
	}

	public BigDecimal getQuantity()
	{
		return _quantity;
	}

	public Integer getUnitId()
	{
		return _unitId;
	}
}
