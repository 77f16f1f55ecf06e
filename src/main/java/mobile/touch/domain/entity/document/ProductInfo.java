/*
 * Holds the identifying data for one product: product and catalog entry ids, name, sequence,
 * threshold set id and two external numbers. No setters exist, so values stay as constructed;
 * boxed ids may be null.
 */
package mobile.touch.domain.entity.document;

public class ProductInfo
{
	private final Integer _productId;
	private final Integer _productCatalogEntryId;
	private final String _name;
	private final Integer _sequence;
	private final Integer _thresholdSetId;
	private String _externalNumber;
	private String _catalogExternalNumber;

	/**
	 * Arguments are stored as given, with no null checks.
	 */
	public ProductInfo(Integer i_productId, Integer i_productCatalogEntryId, String i_name, Integer i_sequence, Integer i_thresholdSetId, 
			  String i_externalNumber, String i_catalogExternalNumber)
	{
		_productId = i_productId;
		_productCatalogEntryId = i_productCatalogEntryId;
		_name = i_name;
		_sequence = i_sequence;
		_thresholdSetId = i_thresholdSetId;
		_externalNumber = i_externalNumber;
		_catalogExternalNumber = i_catalogExternalNumber;
	}

	public String getCatalogExternalNumber()
	{
		return _catalogExternalNumber;
	}

	public String getExternalNumber()
	{
		return _externalNumber;
	}

	public String getName()
	{
		return _name;
	}

	public Integer getProductCatalogEntryId()
	{
		return _productCatalogEntryId;
	}

	public Integer getProductId()
	{
		return _productId;
	}

	public Integer getSequence()
	{
		return _sequence;
	}
	
	public Integer getThresholdSetId()
	{
		return _thresholdSetId;
	}
}
