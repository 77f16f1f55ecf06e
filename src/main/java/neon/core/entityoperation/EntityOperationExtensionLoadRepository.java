/*
 * Reads every configured entity-operation extension in a single query. It groups them by a key of
 * (entity mapping, method name), then by extension type, and each innermost list holds
 * EntityOperationInfo records. After the reader is closed, the Before and After lists are sorted
 * with EntityOperationInfoComparator. Lists of other types keep their read order. The class holds
 * no state, so each loadConfiguration call runs the query again and builds a new map.
 */
package neon.core.entityoperation;

import android.util.Pair;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.RepositoryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntityOperationExtensionLoadRepository
{
	/**
	 * This is an inner join, so an extension with no matching frm_RepositoryQuery row is not
	 * returned. An extension whose repository has several such rows is returned once per row. The
	 * query takes no parameters, which is why the parameter list below is left empty.
	 */
	private static final String LOAD_CONFIGURATION_QUERY = "select eoe.EntityOperationExtensionId as EntityOperationExtensionId, "
		+ "eoe.EntityOperationEntityMapping as EntityMapping, eoe.EntityOperationTypeMapping as EntityOperationMapping, eoe.EntityOperationExtensionTypeId as EntityOperationExtensionTypeId, eoe.InSeparateTransaction as InSeparateTransaction, "
		+ "eoe.RepositoryId as RepositoryId, eoe.Ordinal as Ordinal, rq.RepositoryTypeId as RepositoryTypeId from frm_EntityOperationExtension eoe "
		+ "join frm_RepositoryQuery rq on rq.RepositoryId = eoe.RepositoryId";
	
	public Map<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>> loadConfiguration() throws Exception
	{
		Map<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>> result 
			= new HashMap<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
		query.setQueryTemplate(EntityOperationExtensionLoadRepository.LOAD_CONFIGURATION_QUERY);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		IDataReader reader = connector.executeReader(query);
		try
		{
			// Column positions are looked up once by their aliases before the loop, so each row is
			// then read by index.
			int entityOperationExtensionIdIdx = reader.getOrdinal("EntityOperationExtensionId");
			int entityMappingIdx = reader.getOrdinal("EntityMapping");
			int entityOperationMappingIdx = reader.getOrdinal("EntityOperationMapping");
			int entityOperationExtensionTypeIdIdx = reader.getOrdinal("EntityOperationExtensionTypeId");
			int inSeparateTransactionIdx = reader.getOrdinal("InSeparateTransaction");
			int repositoryIdIdx = reader.getOrdinal("RepositoryId");
			int ordinalIdx = reader.getOrdinal("Ordinal");
			int repositoryTypeIdIdx = reader.getOrdinal("RepositoryTypeId");
		
			while (reader.nextResult())
			{
				Integer entityOperationExtensionId = reader.getInt32(entityOperationExtensionIdIdx);
				String entityMapping = reader.getString(entityMappingIdx);
				String entityOperationMapping = reader.getString(entityOperationMappingIdx);
				Integer entityOperationExtensionTypeId = reader.getInt32(entityOperationExtensionTypeIdIdx);
				// An unrecognised type id becomes Unknown instead of failing, and such rows are
				// grouped under Unknown.
				EntityOperationExtensionType entityOperationExtensionType = EntityOperationExtensionType.getType(entityOperationExtensionTypeId);
				Boolean inSeparateTransaction = reader.getBoolean(inSeparateTransactionIdx);
				Integer repositoryId = reader.getNInt32(repositoryIdIdx);
				Integer ordinal = reader.getInt32(ordinalIdx);
				Integer repositoryTypeId = reader.getNInt32(repositoryTypeIdIdx);
			
				// Rows without a repository id are skipped completely and create no key in the
				// result.
				if (repositoryId != null)
				{
					// The method name is the operation mapping with only its first character
					// lowercased. For example, "Save" becomes "save" and "SAVE" becomes "sAVE". An
					// empty mapping stays empty, and a null mapping throws NullPointerException at
					// toCharArray.
					char[] array = entityOperationMapping.toCharArray();
					if (array.length > 0)
						array[0] = Character.toLowerCase(array[0]);
				
					String methodName = new String(array);
				
					// Pair compares both of its elements, so rows with the same entity mapping and
					// method name share one inner map.
					Pair<String, String> key = new Pair<String, String>(entityMapping, methodName);
				
					Map<EntityOperationExtensionType, List<EntityOperationInfo>> info = result.get(key);
				
					if (info == null)
					{
						info = new HashMap<EntityOperationExtensionType, List<EntityOperationInfo>>();
						result.put(key, info);
					}

					// Defaults to SQL_PLUGIN when the joined row has no repository type id.
					RepositoryType repositoryType = RepositoryType.SQL_PLUGIN;
				
					if (repositoryTypeId != null)
						repositoryType = RepositoryType.getType(repositoryTypeId);
				
					EntityOperationInfo operationInfo = new EntityOperationInfo(entityOperationExtensionId, repositoryType, 
									inSeparateTransaction, repositoryId, ordinal);
				
					// Rows are appended in read order under their extension type. The sort at the
					// end reorders only the Before and After lists.
					List<EntityOperationInfo> operationInfoCollection = info.get(entityOperationExtensionType);
				
					if (operationInfoCollection == null)
					{
						operationInfoCollection = new ArrayList<EntityOperationInfo>();
						info.put(entityOperationExtensionType, operationInfoCollection);
					}

					operationInfoCollection.add(operationInfo);
				}
			}
		}
		finally
		{
			// The reader is closed in finally, so an exception while reading a row does not leave
			// it open. When that happens, the partly built map is dropped as the exception
			// propagates.
			reader.close();
		}
		
		Collection<Map<EntityOperationExtensionType, List<EntityOperationInfo>>> resultOperationsCollection = result.values();
		
		// values() gives the same inner maps and lists that result holds, so sorting them in place
		// changes the map that is returned.
		this.sortResultOperations(resultOperationsCollection);
		
		return result;
	}
	
	private void sortResultOperations(Collection<Map<EntityOperationExtensionType, List<EntityOperationInfo>>> resultOperationsCollection)
	{
		Iterator<Map<EntityOperationExtensionType, List<EntityOperationInfo>>> resultOperationsIterator = null;
		Map<EntityOperationExtensionType, List<EntityOperationInfo>> resultOperations = null;
		List<EntityOperationInfo> beforeOperations = null;
		List<EntityOperationInfo> afterOperations = null;
		// Before lists put separate-transaction records first, and After lists put them last.
		// Within each group, the lower ordinal comes first.
		EntityOperationInfoComparator beforeActionComparator = new EntityOperationInfoComparator(true);
		EntityOperationInfoComparator afterActionComparator = new EntityOperationInfoComparator(false);
		
		resultOperationsIterator = resultOperationsCollection.iterator();
		
		while (resultOperationsIterator.hasNext())
		{
			resultOperations = resultOperationsIterator.next();
			beforeOperations = resultOperations.get(EntityOperationExtensionType.Before);
			
			if (beforeOperations != null)
				Collections.sort(beforeOperations, beforeActionComparator);
			
			afterOperations = resultOperations.get(EntityOperationExtensionType.After);
			
			if (afterOperations != null)
				Collections.sort(afterOperations, afterActionComparator);
		}
	}
}
