/*
 * Returns a document's attribute value sum for one configured attribute. loadParameters takes the
 * attribute entry id from the parameter keyed -424. evaluate returns document.getAttributeValueSum
 * for that attribute only when its value type is Integer, Decimal or Boolean, and returns null
 * otherwise.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.Document;

public class DocumentPositionsAttributeSumAlgorithm
	extends Algorithm
{
	private Integer _attributeIdToSum;
	private final static int SumFieldAttribute = -424;
	
	public DocumentPositionsAttributeSumAlgorithm(int id, AlgorithmDefinition definition, String name, AttributeValueType attributeValueType)
	{
		super(id, definition, name, attributeValueType);
	}
	
	@Override
	public Object evaluate(Object entity)
		throws Exception
	{
		Object attributeSum = null;
		
		// Null is returned without error when no attribute was loaded or no entity was given; a
		// non-Document entity throws instead.
		if ((this._attributeIdToSum != null) && (entity != null))
		{
			if (!(entity instanceof Document))
			{
				throw new LibraryException(Dictionary.getInstance().translate("532db523-78c3-4595-81c4-097481666e21", "Brak encji dokument dla algorytmu!", ContextType.Error), "Nie określono encji dokumentu, której wartości mamy sumować.");
			}
			if (this.isNumericAttribute())
			{
				Document document = (Document)entity;
				attributeSum = document.getAttributeValueSum(this._attributeIdToSum);
			}
		}
		return attributeSum;
	}
	
	@Override
	protected void loadParameters() throws Exception
	{
		AttributeValue parameter0 = this.<AttributeValue>getParameter(DocumentPositionsAttributeSumAlgorithm.SumFieldAttribute);
		
		// The parameter's attribute entry id, not its value, picks the attribute to sum, and a
		// parameter without one is rejected.
		Integer attributeEntryId = parameter0.getAttributeEntryId();
		
		if (attributeEntryId == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("20674972-0536-4448-af0d-f6b4a6f48a3c", "Brak parametru dla algorytmu!", ContextType.Error), "Nie określono cechy dokumentu, której wartość mamy zwrócić.");
		}
		
		this._attributeIdToSum = attributeEntryId;
	}
	
	private boolean isNumericAttribute()
		throws Exception
	{
		boolean numericAttribute = false;
		
		// The attribute definition is looked up on every evaluate call, and an unknown id counts
		// as not numeric.
		Attribute attribute = Attribute.find(this._attributeIdToSum);
		
		if (attribute != null)
		{
			switch (AttributeValueType.getType(attribute.getAttributeValueTypeId()))
			{
				// Boolean counts as numeric alongside Integer and Decimal; any other type leaves
				// the flag false, so evaluate returns null.
				case Integer:
				case Decimal:
				case Boolean:
					numericAttribute = true;
			}
		}
		
		return numericAttribute;
	}
}
