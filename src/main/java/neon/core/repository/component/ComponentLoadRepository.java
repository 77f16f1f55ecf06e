/*
 * Loads the component definitions of one container as a list of ComponentInfo, one per query row,
 * in the order the rows arrive. load validates the parameter, binds the container id to
 * @containerId in the stored component query, runs it and passes the reader to createResult,
 * closing the reader in a finally block. For each row that names a repository, createResult also
 * runs a nested RepositoryKeyLoadRepository load to fetch that repository's key names, so one
 * container load can issue many extra queries. Every ComponentInfo gets a RepositoryInfo, even
 * when no repository is set.
 */
package neon.core.repository.component;

import zallatia.common.component.RepositoryInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.List;

import neon.core.component.ComponentInfo;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentLoadRepository implements ILoadRepository<List<ComponentInfo>>
{
	@Override
	public List<ComponentInfo> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// A null parameter reaches the check below and raises a translated LibraryException; a
		// parameter of another type fails at the cast instead.
		ComponentLoadRepositoryParameter repositoryParameter =
				(ComponentLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
			throw new LibraryException(Dictionary.getInstance()
					.translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
							"Nie podano parametrów dla repozytorium.", ContextType.Error));

		RepositoryQuery repositoryQuery =
				RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
						.getQueryInfo(Repository.RepositoryComponentLoad.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);
		// The result is assigned inside try and returned after finally, so the reader is closed
		// before the list reaches the caller, and an exception from createResult still closes it.
		List<ComponentInfo> result;
		try
		{
			result = createResult(reader);
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	/**
	 * Column ordinals are resolved once up front; a missing column name in the query output fails
	 * here, before any row is read.
	 */
	private List<ComponentInfo> createResult(IDataReader reader) throws Exception
	{
		List<ComponentInfo> result = new ArrayList<ComponentInfo>();

		int componentIdIdx = reader.getOrdinal("ComponentId");
		int definitionIdIdx = reader.getOrdinal("ComponentDefinitionId");
		int objectTypeIdIdx = reader.getOrdinal("ComponentPresentationTypeId");
		int collectingDataRelationIdIdx = reader.getOrdinal("ComponentCollectingDataId");
		int repositoryIdIdx = reader.getOrdinal("RepositoryId");

		int originalIdIdx = reader.getOrdinal("OriginalId");
		int refreshConditionEntityMappingIdx = reader.getOrdinal("RefreshConditionEntityMapping");
		int refreshConditionEntityFieldValueIdx = reader.getOrdinal("RefreshConditionEntityFieldValue");

		int refreshEntityId = reader.getOrdinal("RefreshEntityId");
		int connectedEntityIdIdx = reader.getOrdinal("ConnectedEntityId");
		int connectedEntityElementMappingIdx = reader.getOrdinal("ConnectedEntityElementMapping");

		int autobindingIdx = reader.getOrdinal("Autobinding");
		int connectedCollectionEntityFieldMappingIdx = reader.getOrdinal("ConnectedCollectionEntityFieldMapping");

		int connectedCollectionMappingEnitytFieldMappingIdx = reader.getOrdinal("ConnectedCollectionMappingEnitytFieldMapping");
		int connectedSecondaryEntityFieldMappingIdx = reader.getOrdinal("ConnectedSecondaryEntityFieldMapping");

		int requiredRuleSetIdIdx = reader.getOrdinal("RequiredRuleSetId");
		int enabledRuleSetIdIdx = reader.getOrdinal("EnabledRuleSetId");
		int visibleRuleSetIdIdx = reader.getOrdinal("VisibleRuleSetId");
		int validationAlgorithmIdIdx = reader.getOrdinal("ValidationAlgorithmId");
		int validationRuleIdIdx = reader.getOrdinal("ValidationRuleSetId");
		int defaultValueAlgorithms = reader.getOrdinal("DefaultValueAlgorithms");
		int defaultValueAlgorithmActivateRuleSetId = reader.getOrdinal("DefaultValueAlgorithmActivateRuleSetId");

		int isBusinessConfigurationOnIdx = reader.getOrdinal("IsBusinessConfigurationOn");

		while (reader.read())
		{
			ComponentInfo info = new ComponentInfo();
			// ComponentId, ComponentPresentationTypeId, OriginalId, Autobinding and
			// IsBusinessConfigurationOn are read with getInt32 and so are expected to be present
			// on every row; the others use the N variants and may come back null.
			info.setComponentId(reader.getInt32(componentIdIdx));
			info.setDefinitionId(reader.getNInt32(definitionIdIdx));
			info.setObjectTypeId(reader.getInt32(objectTypeIdIdx));
			info.setOriginalId(reader.getInt32(originalIdIdx));
			info.setCollectingDataRelationId(reader.getNInt32(collectingDataRelationIdIdx));
			info.setRefreshConditionEntityMapping(reader.getNString(refreshConditionEntityMappingIdx));
			info.setRefreshConditionEntityFieldValue(reader.getNInt32(refreshConditionEntityFieldValueIdx));
			info.setRefreshEntityId(reader.getNInt32(refreshEntityId));
			info.setConnectedEntityId(reader.getNInt32(connectedEntityIdIdx));
			info.setConnectedEntityElementMapping(reader.getNString(connectedEntityElementMappingIdx));
			// Only the value 1 turns autobinding on; 0 or any other number gives false.
			info.setAutobinding(reader.getInt32(autobindingIdx) == 1);
			info.setConnectedCollectionEntityFieldMapping(reader.getNString(connectedCollectionEntityFieldMappingIdx));
			info.setConnectedCollectionMappingEnitytFieldMapping(reader.getNString(connectedCollectionMappingEnitytFieldMappingIdx));
			info.setConnectedSecondaryEntityFieldMapping(reader.getNString(connectedSecondaryEntityFieldMappingIdx));

			info.setRequiredRuleSetId(reader.getNInt32(requiredRuleSetIdIdx));
			info.setEnabledRuleSetId(reader.getNInt32(enabledRuleSetIdIdx));
			info.setVisibleRuleSetId(reader.getNInt32(visibleRuleSetIdIdx));
			info.setValidationAlgorithmId(reader.getNInt32(validationAlgorithmIdIdx));
			info.setValidationRuleSetId(reader.getNInt32(validationRuleIdIdx));
			info.setDefaultValueAlgorithms(reader.getNString(defaultValueAlgorithms));
			info.setDefaultValueAlgorithmActivateRuleSetId(reader.getNInt32(defaultValueAlgorithmActivateRuleSetId));

			// Same rule as Autobinding: 1 means true, every other value means false.
			info.setIsBusinessConfigurationOn(reader.getInt32(isBusinessConfigurationOnIdx) == 1);

			// Key names are fetched per row while this reader is still open. For example, rows
			// with repository ids 7, 7 and null run two key loads for 7 and none for the third
			// row.
			Integer repositoryId = reader.getNInt32(repositoryIdIdx);
			List<String> primaryKeys = null;
			if (repositoryId != null)
			{
				RepositoryKeyLoadRepository repositoryKeyLoadRepository =
						new RepositoryKeyLoadRepository();

				RepositoryKeyLoadParameter repositoryKeyLoadParameter =
						new RepositoryKeyLoadParameter(repositoryId);

				primaryKeys = repositoryKeyLoadRepository.load(repositoryKeyLoadParameter);
			}

			// A row without a repository still gets a RepositoryInfo, holding a null id, false and
			// null keys, so getRepositoryInfo never returns null for loaded components.
			RepositoryInfo repositoryInfo = new RepositoryInfo(repositoryId, false, primaryKeys);
			info.setRepositoryInfo(repositoryInfo);
			result.add(info);
		}

		return result;
	}
}
