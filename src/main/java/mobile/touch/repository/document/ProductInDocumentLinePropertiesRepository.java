/*
 * Serves document-line product properties through the generic database repository, after first
 * adjusting the document definition id in the request. When the request carries a document
 * definition id and a related availability definition exists for it, the id is overwritten before
 * the base query runs.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;

public class ProductInDocumentLinePropertiesRepository
	extends GenericDataDbRepository
{	
	private static final String DocumentDefinitionIdEntityFieldMapping = "DocumentDefinitionId";
	
	private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();	
		
	public ProductInDocumentLinePropertiesRepository(RepositoryIdentity id)
	{
		super(id);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception
	{		
		// Simply delegates to the base two-argument query.
		return super.getData(clientInformation, entityData);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
			throws Exception
	{
		EntityField documentDefinitionIdEntityField = new EntityField(DocumentDefinitionEntity, DocumentDefinitionIdEntityFieldMapping);
		// The id is read from the DocumentDefinition entity's DocumentDefinitionId field; a
		// missing value skips the substitution entirely.
		Integer documentDefinitionId = (Integer)entityData.getValue(documentDefinitionIdEntityField);				

		//Podmiana definicji dokumentu na definicję powiązaną z dostępnością, jeśli taka istnieje.
		if (documentDefinitionId != null)
		{
			// A fresh repository with a null identity is created on each call just to look up the
			// related definition.
			DocumentDefinitionRepository documentDefinitionRepository = new DocumentDefinitionRepository(null);
			Integer relatdDocumentDefinitionId = documentDefinitionRepository.getDocumentDefinitionForAvailabilityId(documentDefinitionId);
			
			if (relatdDocumentDefinitionId != null)
			{
				// This writes into the caller's entityData, so the replaced id stays visible to
				// the caller after this method returns.
				entityData.setValue(documentDefinitionIdEntityField, relatdDocumentDefinitionId);
			}
		}
		
		return super.getData(clientInformation, entityData, orders, filterManager);
	}
}
