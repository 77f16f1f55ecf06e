/*
 * Picks a default supplier id for a document. The document must be supplied beforehand through
 * setContextEntity and is held only weakly; the evaluate argument is not read. loadParameters
 * stores a method code and three property names. evaluate reads the client, creator and definition
 * ids from the document through those names by reflection. Depending on the method code, it then
 * asks DefaultSupplierAlgorithmRepository to search either documents or communications. evaluate
 * throws when the document is missing or the method code is null or unknown.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.algorithm.DefaultSupplierAlgorithmRepository;

public class DefaultSupplierAlgorithm
	extends Algorithm
{
	/**
	 * Weak, so this algorithm does not keep the document alive; once the document is collected,
	 * evaluate throws as if no context had been set.
	 */
	private WeakReference<Document> _documentContextEntityRef;
	private Integer _documentDefinitionId;
	private Integer _creatorPartySummaryId;
	private Integer _clientPartySummaryId;
	private Integer _methodOfDeterminingSupplier;
	private String _documentDefinitionIdMapping;
	private String _clientPartySummaryIdMapping;
	private String _creatorPartySummaryIdMapping;
	
	/**
	 * Codes compared with the configured method parameter in evaluate; any other value is rejected
	 * there.
	 */
	private final static int LastReadyOrderEntry = -2902;
	private final static int LastOrderFromExecutedVisitEntry = -2901;
	
	/**
	 * Keys passed to getParameter in loadParameters.
	 */
	private final static int MethodOfDeterminingSupplierAttribute = -120;
	private final static int DocumentDefinitionAttribute = -117;
	private final static int CreatorPartySummaryAttribute = -116;
	private final static int ClientPartySummaryAttribute = -115;
	
	public DefaultSupplierAlgorithm(int id, AlgorithmDefinition definition, String name, AttributeValueType attributeValueType)
	{
		super(id, definition, name, attributeValueType);
	}
	
	@Override
	public Object evaluate(Object entity) throws Exception
	{
		Integer supplierId;
		
		this.getDataFromContextEntity();
		DefaultSupplierAlgorithmRepository repository = new DefaultSupplierAlgorithmRepository();
		
		// The null check comes first because comparing a null Integer with an int constant unboxes
		// it and would throw NullPointerException.
		if ((this._methodOfDeterminingSupplier != null) && (this._methodOfDeterminingSupplier == DefaultSupplierAlgorithm.LastReadyOrderEntry))
		{
			// Code -2902 takes the supplier from the document query, and -2901 below takes it from
			// the communication query; both receive the same three context ids.
			supplierId = repository.getSupplierForClientFromDocument(this._clientPartySummaryId, this._creatorPartySummaryId, this._documentDefinitionId);
		}
		else if ((this._methodOfDeterminingSupplier != null) && (this._methodOfDeterminingSupplier == DefaultSupplierAlgorithm.LastOrderFromExecutedVisitEntry))
		{
			supplierId = repository.getSupplierForClientFromCommunication(this._clientPartySummaryId, this._creatorPartySummaryId, this._documentDefinitionId);
		}
		else
		{
			// Reached for a null or unrecognised method code, for example when loadParameters
			// found one of its four parameters missing and so left the code null.
			throw new LibraryException(Dictionary.getInstance().translate("f3c5872f-8bd2-495d-ab42-5f070dba6170", "Brak parametru dla algorytmu!", ContextType.Error), "Nieznany sposób wyznaczania dostawcy!");
		}
		
		return supplierId;
	}
	
	public void setContextEntity(Document entity)
	{
		this._documentContextEntityRef = new WeakReference<Document>(entity);
	}
	
	@Override
	protected void loadParameters() throws Exception
	{
		AttributeValue parameter0 = this.<AttributeValue>getParameter(DefaultSupplierAlgorithm.MethodOfDeterminingSupplierAttribute);
		AttributeValue parameter1 = this.<AttributeValue>getParameter(DefaultSupplierAlgorithm.DocumentDefinitionAttribute);
		AttributeValue parameter2 = this.<AttributeValue>getParameter(DefaultSupplierAlgorithm.CreatorPartySummaryAttribute);
		AttributeValue parameter3 = this.<AttributeValue>getParameter(DefaultSupplierAlgorithm.ClientPartySummaryAttribute);
		
		// Nothing is stored unless all four parameters are present.
		if ((parameter0 != null) && (parameter1 != null) && (parameter2 != null) && (parameter3 != null))
		{
			this._methodOfDeterminingSupplier = (Integer)parameter0.getValue();
			this._documentDefinitionIdMapping = (String)parameter1.getValue();
			this._creatorPartySummaryIdMapping = (String)parameter2.getValue();
			this._clientPartySummaryIdMapping = (String)parameter3.getValue();
		}
	}
	
	private void getDataFromContextEntity()
		throws LibraryException
	{
		Document contextEntity = null;
		
		// The reference is null until setContextEntity is called, and its target may already be
		// collected; both cases end in the exception below.
		if (this._documentContextEntityRef != null)
		{
			contextEntity = this._documentContextEntityRef.get();
		}
		
		if (contextEntity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("366cce33-3c58-47ff-8333-259664123970", "Brak parametru dla algorytmu!", ContextType.Error), "Brak kontekstu dla algorytmu");
		}
		
		// The ids are read through the getters named by the mappings and must be Integer values.
		this._clientPartySummaryId = (Integer)this.getPropertyValue(contextEntity, this._clientPartySummaryIdMapping);
		this._creatorPartySummaryId = (Integer)this.getPropertyValue(contextEntity, this._creatorPartySummaryIdMapping);
		this._documentDefinitionId = (Integer)this.getPropertyValue(contextEntity, this._documentDefinitionIdMapping);
	}
	
	/**
	 * Uses Binding.findGetMethod to locate the getter for the mapping and invokes it; failures go
	 * to ExceptionHandler and yield null, so a bad mapping shows up as a null id rather than an
	 * exception.
	 */
	private Object getPropertyValue(Document documentEntity, String mapping)
	{
		Object value = null;
		try
		{
			Method method = Binding.findGetMethod(documentEntity, mapping);
			value = method.invoke(documentEntity);
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		return value;
	}
}
