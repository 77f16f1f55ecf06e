/*
 * Loads document derivation definitions from the dbo_DocumentDerivationDefinition table and
 * refuses any write. find and findAll bind an entity identity into the main select, resolve column
 * ordinals with createIndexTable, and turn each row into an entity through createEntity. For each
 * row, createEntity runs up to three more queries keyed by that row's
 * DocumentDerivationDefinitionId. These gather trigger attribute entry ids, initiation definitions
 * and a derived-to-master role type map, so loading one definition can take up to four round
 * trips. Loaded entities are marked Unchanged, which is the only state modify accepts without
 * throwing.
 */
package mobile.touch.repository.document;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationInitiationDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Read-only repository: the generic type is EntityElement, but every entity it builds is a
 * DocumentDerivationDefinition.
 */
public class DocumentDerivationDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * None of these query templates filters by itself; each is passed to bindParameters together
	 * with an identity and a parameter list, and the returned text is what runs. The main select's
	 * column list must keep every name that createIndexTable looks up, or resolving ordinals will
	 * not find them.
	 */
	private static final String
		SELECT_QUERY = "select DerivedDocumentDefinitionId, DocumentDerivationContentTypeId, DocumentDerivationDefinitionId, DocumentDerivationValueTypeId, " +
							   "MasterDocumentDefinitionId, TriggerAttributeId,DisplayName, DerivedDocumentPreviewRuleSetId, MasterEntityId, ObjectRestrictionEntityId, ObjectRestrictionEntityElementId from dbo_DocumentDerivationDefinition",
		SELECT_ATTRIBUTE_ENTRY_ID_QUERY = "select AttributeEntryId from dbo_DocumentDerivationTriggerAttributeValueDefinition",
		SELECT_DOCUMENT_DERIVATION_INITIATION_DEFINITION_QUERY = "select DocumentDerivationInitiationModeId, AvailabilityRuleSetId, SourceDocumentStatusId from dbo_DocumentDerivationInitiationDefinition",
		SELECT_DOCUMENT_DERIVATION_ROLE_DEFINITION_QUERY = "select mdrd.DocumentRoleTypeId as MasterDocumentRoleTypeId, drd.DocumentRoleTypeId as DerivedDocumentRoleTypeId from dbo_DocumentDerivationRoleDefinition ddrd " + 
														   "join dbo_DocumentRoleDefinition mdrd on ddrd.MasterDocumentRoleDefinitionId = mdrd.DocumentRoleDefinitionId " +
														   "join dbo_DocumentRoleDefinition drd on ddrd.DerivedDocumentRoleDefinitionId = drd.DocumentRoleDefinitionId ";
	
	public DocumentDerivationDefinitionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}
	
	/**
	 * Reads at most one definition: only the first row is turned into an entity, and null is
	 * returned when the query yields no row. Ordinals are resolved only after nextResult has
	 * confirmed a row exists.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query); 
		DocumentDerivationDefinition entity = null;
		
		// The finally closes the reader even when createEntity throws partway through its nested
		// queries.
		try
		{
			if (reader.nextResult())
			{
				int[] indexTable = createIndexTable(reader);
				entity = createEntity(reader, indexTable);
				entity.setState(EntityState.Unchanged);
			}
		}
		finally
		{
			reader.close();
		}
		return entity;
	}
	
	/**
	 * Returns every definition matching both masterEntityElementId, bound under the
	 * MasterDocumentDefinitionId name, and masterEntityId, bound under MasterEntityId, through one
	 * identity. When nothing matches, the list is empty, never null.
	 */
	public List<DocumentDerivationDefinition> findAll(int masterEntityId, int masterEntityElementId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		EntityIdentity entityIdentity = new EntityIdentity("MasterDocumentDefinitionId", masterEntityElementId);
		entityIdentity.addValue("MasterEntityId", masterEntityId);
		
		String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query); 
		List<DocumentDerivationDefinition> result = new ArrayList<DocumentDerivationDefinition>();
		try
		{
			// Ordinals are resolved once, before the first row, and reused for every row in the
			// loop.
			int[] indexTable = createIndexTable(reader);
			DocumentDerivationDefinition entity;
			
			while (reader.nextResult())
			{			
				entity = createEntity(reader, indexTable);
				entity.setState(EntityState.Unchanged);
				result.add(entity);
			}
		}
		finally
		{
			reader.close();
		}
		return result;
	}
	
	/**
	 * Entities from this repository can't be written. An Unchanged item is returned as is, while
	 * New, Changed, Deleted or any other state raises a LibraryException with a translated
	 * message. Because find and findAll mark what they build Unchanged, passing a freshly loaded
	 * entity back here does nothing.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{		
		switch (item.getState())
		{
			case Unchanged:
				return item;
				
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("9A2E241B-581C-4F07-905F-1282025040CA",
										"Encja nie może zostać zmodyfikowana.", ContextType.Error));
				
			default:
				throw new LibraryException(Dictionary.getInstance().translate("1B771694-015F-4526-90CA-3C6DA04D3A10",
										"Nieobsługiwany stan encji.", ContextType.Error));
		}
	}
	
	//Private methods
	private DocumentDerivationDefinition createEntity(IDataReader reader, int[] indexTable) throws Exception
	{
		// Each slot of indexTable follows the order set in createIndexTable, so reordering one
		// requires reordering the other. Columns read with getNInt32 or getNString may yield null.
		// The rest are read with getInt32, and two of them go into primitive int locals.
		Integer derivedDocumentDefinitionId = reader.getInt32(indexTable[0]);
		Integer documentDerivationContentTypeId = reader.getInt32(indexTable[1]);
		Integer documentDerivationDefinitionId = reader.getInt32(indexTable[2]);
		Integer documentDerivationValueTypeId = reader.getInt32(indexTable[3]);
		Integer masterDocumentDefinitionId = reader.getInt32(indexTable[4]);
		Integer triggerAttributeId = reader.getNInt32(indexTable[5]);
		String displayName = reader.getNString(indexTable[6]);
		int derivedDocumentPreviewRuleSetId = reader.getInt32(indexTable[7]);
		int masterEntityId = reader.getInt32(indexTable[8]);
		Integer objectRestrictionEntityId = reader.getNInt32(indexTable[9]);
		Integer objectRestrictionEntityElementId = reader.getNInt32(indexTable[10]);

		
		DocumentDerivationDefinition result = new DocumentDerivationDefinition();
		result.setDerivedDocumentDefinitionId(derivedDocumentDefinitionId);
		result.setDocumentDerivationContentTypeId(documentDerivationContentTypeId);
		result.setDocumentDerivationDefinitionId(documentDerivationDefinitionId);
		result.setDocumentDerivationValueTypeId(documentDerivationValueTypeId);
		result.setMasterDocumentDefinitionId(masterDocumentDefinitionId);
		result.setTriggerAttributeId(triggerAttributeId);
		result.setDisplayName(displayName);
		result.setDerivedDocumentPreviewRuleSetId(derivedDocumentPreviewRuleSetId);
		result.setMasterEntityId(masterEntityId);
		result.setObjectRestrictionEntityId(objectRestrictionEntityId);
		result.setObjectRestrictionEntityElementId(objectRestrictionEntityElementId);
		
		//Attribute entry Id
		if (triggerAttributeId != null)
		{
			// Attribute entries are looked up only when the definition has a trigger attribute.
			// Otherwise no extra query runs and nothing is added to the trigger entry collection.
			List<Integer> attributeEntryIdCollection = getAttributeEntryIdCollection(documentDerivationDefinitionId);
			result.addAllTriggerAttributeEntryIdCollection(attributeEntryIdCollection);
		}
		
		//Document derivation definition initiation definition.
		List<DocumentDerivationInitiationDefinition> documentDerivationInitiationDefinitionCollection = getDocumentDerivationInitiationDefinitionCollection(documentDerivationDefinitionId);
		// The initiation helper returns null when the definition has no initiation rows, so the
		// add is skipped instead of receiving an empty list.
		if (documentDerivationInitiationDefinitionCollection != null)
		{
			result.addAllDocumentDerivationInitiationDefinition(documentDerivationInitiationDefinitionCollection);
		}
					
		//Document derivation role definition.
		HashMap<DocumentRoleType, DocumentRoleType> documentDerivationRoleDefinitionCollection = getDocumentDerivationRoleDefinitionCollection(documentDerivationDefinitionId);
		// The role helper follows the same rule: it returns null when no role rows exist, and then
		// nothing is added.
		if(documentDerivationRoleDefinitionCollection != null)
		{
			result.addAllDocumentDerivationRoleDefinition(documentDerivationRoleDefinitionCollection);
		}
			
		return result;
	}
	
	/**
	 * Maps column names to reader ordinals once so that per-row reads go by index. The array
	 * order, slots 0 through 10, is the contract that createEntity relies on.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = {reader.getOrdinal("DerivedDocumentDefinitionId"),
						reader.getOrdinal("DocumentDerivationContentTypeId"),
						reader.getOrdinal("DocumentDerivationDefinitionId"),
						reader.getOrdinal("DocumentDerivationValueTypeId"),
						reader.getOrdinal("MasterDocumentDefinitionId"),
						reader.getOrdinal("TriggerAttributeId"),
						reader.getOrdinal("DisplayName"),
						reader.getOrdinal("DerivedDocumentPreviewRuleSetId"),
						reader.getOrdinal("MasterEntityId"),
						reader.getOrdinal("ObjectRestrictionEntityId"),
						reader.getOrdinal("ObjectRestrictionEntityElementId")
					   };
		return result;				
	}
	
	/**
	 * Returns the AttributeEntryId values for one definition in the order the reader yields them,
	 * keeping any duplicates. Unlike the other two helpers, it returns an empty list rather than
	 * null when nothing matches.
	 */
	private List<Integer> getAttributeEntryIdCollection(Integer documentDerivationDefinitionId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		EntityIdentity entityIdentity = new EntityIdentity("DocumentDerivationDefinitionId", documentDerivationDefinitionId);
		
		String queryString = bindParameters(SELECT_ATTRIBUTE_ENTRY_ID_QUERY, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query); 
		List<Integer> result = new ArrayList<Integer>();
		int attributeEntryIdOrdinal = reader.getOrdinal("AttributeEntryId");
		
		while (reader.nextResult())
		{
			Integer attributeEntryId = reader.getInt32(attributeEntryIdOrdinal);
			result.add(attributeEntryId);
		}
		
		reader.close();
		return result;
	}
	
	private List<DocumentDerivationInitiationDefinition> getDocumentDerivationInitiationDefinitionCollection(Integer documentDerivationDefinitionId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		EntityIdentity entityIdentity = new EntityIdentity("DocumentDerivationDefinitionId", documentDerivationDefinitionId);
		
		String queryString = bindParameters(SELECT_DOCUMENT_DERIVATION_INITIATION_DEFINITION_QUERY, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query); 
		// Stays null until a first row arrives, so callers can recognise "no initiation rows" by a
		// null result.
		List<DocumentDerivationInitiationDefinition> result = null;
		int documentDerivationInitiationModeIdOrdinal = reader.getOrdinal("DocumentDerivationInitiationModeId");
		int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
		int sourceDocumentStatusIdOrdinal = reader.getOrdinal("SourceDocumentStatusId");
		
		while (reader.nextResult())
		{
			if(result == null)
			{
				result = new ArrayList<DocumentDerivationInitiationDefinition>();
			}
			
			int documentDerivationInitiationModeId = reader.getInt32(documentDerivationInitiationModeIdOrdinal);
			// Availability rule set and source document status may be null, while the initiation
			// mode id is read as a required int.
			Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);
			Integer sourceDocumentStatusId = reader.getNInt32(sourceDocumentStatusIdOrdinal);
			
			DocumentDerivationInitiationDefinition item = new DocumentDerivationInitiationDefinition(documentDerivationInitiationModeId, availabilityRuleSetId, sourceDocumentStatusId);
			result.add(item);
		}
		
		reader.close();
		return result;
	}
	
	/**
	 * Builds a map keyed by the derived document's role type, whose value is the master document's
	 * role type. The query joins dbo_DocumentRoleDefinition twice to turn both role definition ids
	 * into role type ids.
	 */
	private HashMap<DocumentRoleType, DocumentRoleType> getDocumentDerivationRoleDefinitionCollection(Integer documentDerivationDefinitionId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		EntityIdentity entityIdentity = new EntityIdentity("DocumentDerivationDefinitionId", documentDerivationDefinitionId);
		
		String queryString = bindParameters(SELECT_DOCUMENT_DERIVATION_ROLE_DEFINITION_QUERY, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query); 
		// Like the initiation helper, the map stays null when the query returns no rows.
		HashMap<DocumentRoleType, DocumentRoleType> result = null;
		int masterDocumentRoleTypeIdOrdinal = reader.getOrdinal("MasterDocumentRoleTypeId");
		int derivedDocumentRoleTypeIdOrdinal = reader.getOrdinal("DerivedDocumentRoleTypeId");
		
		while (reader.nextResult())
		{
			if(result == null)
			{
				result = new HashMap<DocumentRoleType, DocumentRoleType>();
			}
			
			Integer masterDocumentRoleTypeId = reader.getInt32(masterDocumentRoleTypeIdOrdinal);
			Integer derivedDocumentRoleTypeId = reader.getInt32(derivedDocumentRoleTypeIdOrdinal);
			
			// Key and value are swapped relative to the column order: the derived type is the key.
			// A repeated derived type overwrites the earlier entry. For example, rows (master 1,
			// derived 2) then (master 3, derived 2) leave only getType(2) mapped to getType(3).
			result.put(DocumentRoleType.getType(derivedDocumentRoleTypeId), DocumentRoleType.getType(masterDocumentRoleTypeId));
		}
		
		reader.close();
		return result;
	}
}
