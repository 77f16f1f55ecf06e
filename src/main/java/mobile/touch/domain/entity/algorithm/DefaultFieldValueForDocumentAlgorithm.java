/*
 * Reads one field from the most recent earlier document that matches the document being evaluated.
 * loadParameters stores an attribute id and three property names. evaluate casts its argument to
 * Document and reads the client, creator and definition ids through those property names by
 * reflection. It then asks the document repository for the last matching document id, loads that
 * document and returns the chosen attribute's display value. All state lives in fields, so
 * loadParameters must have run before evaluate, and each evaluate call overwrites the context
 * values.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;

import java.lang.reflect.Method;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;

public class DefaultFieldValueForDocumentAlgorithm
	extends Algorithm
{
	/**
	 * Set from the evaluate argument on every call; fillDataFromContextEntity rejects a null one.
	 */
	private Document _documentContextEntity;
	private Integer _documentDefinitionId;
	private Integer _creatorPartySummaryId;
	private Integer _clientPartySummaryId;
	private Integer _attributeId;
	/**
	 * These hold property names, not values: each names a getter on the context document that
	 * getPropertyValue calls.
	 */
	private String _documentDefinitionIdMapping;
	private String _clientPartySummaryIdMapping;
	private String _creatorPartySummaryIdMapping;
	
	/**
	 * Keys passed to getParameter in loadParameters to fetch the four configured parameters.
	 */
	private final static int DocumentDefinitionAttribute = -117;
	private final static int CreatorPartySummaryAttribute = -116;
	private final static int ClientPartySummaryAttribute = -115;
	private final static int AttributeIdAttribute = -223;
	
	public DefaultFieldValueForDocumentAlgorithm(int id, AlgorithmDefinition definition, String name, AttributeValueType attributeValueType)
	{
		super(id, definition, name, attributeValueType);
	}
	
	@Override
	public Object evaluate(Object entity) throws Exception
	{
		String documentField = null;
		
		this._documentContextEntity = (Document)entity;
		
		this.fillDataFromContextEntity();
		
		DocumentRepository repository = (DocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
		// When the client and creator mappings name the same property, the repository gets null
		// instead of a creator id that would only repeat the client id.
		Integer creator = (this._clientPartySummaryIdMapping.equals(this._creatorPartySummaryIdMapping) ? null : this._creatorPartySummaryId);
		Integer documentId = repository.getLastDocumentId(this._clientPartySummaryId, creator, null, this._documentDefinitionId, null, null, null);
		
		// A null id, or the context document's own id, leaves the result null, so a document never
		// takes its default from itself.
		if ((documentId != null) && !(documentId.equals(this._documentContextEntity.getDocumentId())))
		{
			EntityIdentity identity = new EntityIdentity("Id", documentId);
			// The OnlyHeader flag is added to the identity passed to find; only the document's
			// attributes are read below.
			identity.addValue("OnlyHeader", true);
			
			Document document = (Document)repository.find(identity);
			AttributeValue value = document.getAllAttributes().get(this._attributeId);
			
			documentField = value.getDisplayValue();
		}
		
		return documentField;
	}
	
	@Override
	protected void loadParameters() throws Exception
	{
		AttributeValue parameter0 = this.<AttributeValue>getParameter(DefaultFieldValueForDocumentAlgorithm.AttributeIdAttribute);
		AttributeValue parameter1 = this.<AttributeValue>getParameter(DefaultFieldValueForDocumentAlgorithm.DocumentDefinitionAttribute);
		AttributeValue parameter2 = this.<AttributeValue>getParameter(DefaultFieldValueForDocumentAlgorithm.CreatorPartySummaryAttribute);
		AttributeValue parameter3 = this.<AttributeValue>getParameter(DefaultFieldValueForDocumentAlgorithm.ClientPartySummaryAttribute);
		
		// The fields are set only when all four parameters exist; otherwise they keep their
		// earlier values, which are null on a fresh instance.
		if ((parameter0 != null) && (parameter1 != null) && (parameter2 != null) && (parameter3 != null))
		{
			this._attributeId = (Integer)parameter0.getValue();
			this._documentDefinitionIdMapping = (String)parameter1.getValue();
			this._creatorPartySummaryIdMapping = (String)parameter2.getValue();
			this._clientPartySummaryIdMapping = (String)parameter3.getValue();
		}
	}
	
	private void fillDataFromContextEntity()
		throws LibraryException
	{
		if (this._documentContextEntity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("366cce33-3c58-47ff-8333-259664123970", "Brak parametru dla algorytmu!", ContextType.Error), "Brak kontekstu dla algorytmu");
		}
		
		// Each id is read through the getter named by its mapping, so the mapped properties must
		// return Integer or the casts fail.
		this._clientPartySummaryId = (Integer)this.getPropertyValue(this._clientPartySummaryIdMapping);
		this._creatorPartySummaryId = (Integer)this.getPropertyValue(this._creatorPartySummaryIdMapping);
		this._documentDefinitionId = (Integer)this.getPropertyValue(this._documentDefinitionIdMapping);
	}
	
	/**
	 * Finds the getter for the mapping with Binding.findGetMethod and invokes it on the context
	 * document; any failure goes to ExceptionHandler and null is returned instead of an exception.
	 */
	private Object getPropertyValue(String mapping)
	{
		Object value = null;
		try
		{
			Method method = Binding.findGetMethod(this._documentContextEntity, mapping);
			value = method.invoke(this._documentContextEntity);
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		return value;
	}
}
