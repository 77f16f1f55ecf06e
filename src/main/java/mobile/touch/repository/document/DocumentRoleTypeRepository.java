/*
 * Reads document role settings from the local database: a role type's name, the activity context
 * filter definition and narrowing mode set for a role type within a document definition, and every
 * role definition with its party role types for a cache. Each method builds a single-query command
 * with named integer parameters, takes the connector from the DataBaseManager singleton and runs
 * it as a scalar or reader query. The class keeps no state of its own, so the methods can be
 * called in any order. The cache loader fills a map passed in by the caller rather than returning
 * a new one.
 */
package mobile.touch.repository.document;

import android.util.Pair;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentRoleTypeRepository
{

	private static final String SelectNameQuery = "select Name from dbo_DocumentRoleType where DocumentRoleTypeId = @DocumentRoleTypeId";

	/**
	 * This query and the narrowing mode query below share the same filter and differ only in the
	 * column read, so both look up the one definition row for a role type and document definition
	 * pair.
	 */
	private static final String SelectActivityContextFilterDefinitionIdQuery = "select ActivityContextFilterDefinitionId from dbo_DocumentRoleDefinition "
		+ "where DocumentRoleTypeId = @DocumentRoleTypeId and DocumentDefinitionId = @DocumentDefinitionId";

	private static final String SelectContextFilterNarrowingModeIdQuery = "select ContextFilterNarrowingModeId from dbo_DocumentRoleDefinition "
		+ "where DocumentRoleTypeId = @DocumentRoleTypeId and DocumentDefinitionId = @DocumentDefinitionId";

	/**
	 * The left outer join keeps role definitions that have no content definitions, returning them
	 * once with a null PartyRoleTypeId. The loader relies on this to create empty sets for them.
	 */
	private static final String SelectDocumentRoleDefinitionsQuery = "select docrd.DocumentDefinitionId, docrd.DocumentRoleTypeId,docrcd.PartyRoleTypeId "
		+ "from dbo_DocumentRoleDefinition docrd "
		+ "left outer join dbo_DocumentRoleContentDefinition docrcd "
		+ "on docrcd.DocumentRoleDefinitionId = docrd.DocumentRoleDefinitionId "
		+ "order by docrd.DocumentDefinitionId, docrd.DocumentRoleTypeId";

	/**
	 * Pobiera nazwę typu roli dla dokumentu
	 */
	public static String getDocumentRoleTypeName(Integer documentRoleTypeId)
		throws Exception
	{
		IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

		DbExecuteSingleQuery command = new DbExecuteSingleQuery();

		List<DbParameter> queryParameters = new ArrayList<DbParameter>();

		DbParameterSingleValue parameterDocumentRoleTypeId = new DbParameterSingleValue("@DocumentRoleTypeId",
			DbType.Integer, documentRoleTypeId);

		queryParameters.add(parameterDocumentRoleTypeId);

		command.setQueryTemplate(SelectNameQuery);
		command.setParameterList(queryParameters);

		// The scalar result is cast straight to String, so a null from the connector is returned
		// unchanged.
		String carEventTypeName = (String)connector.executeScalar(command);

		return carEventTypeName;
	}

	public Integer getActivityContextFilterDefinitionId(Integer documentRoleTypeId,
		Integer documentDefinitionId)
		throws Exception
	{
		DbExecuteSingleQuery command = new DbExecuteSingleQuery();

		List<DbParameter> queryParameters = new ArrayList<DbParameter>();

		// ustawianie parametru po naszemu
		DbParameterSingleValue parameterDocumentRoleTypeId = new DbParameterSingleValue("@DocumentRoleTypeId",
			DbType.Integer, documentRoleTypeId);

		queryParameters.add(parameterDocumentRoleTypeId);

		DbParameterSingleValue parameterDoc = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer,
			documentDefinitionId);

		queryParameters.add(parameterDoc);

		command.setQueryTemplate(SelectActivityContextFilterDefinitionIdQuery);
		command.setParameterList(queryParameters);

		IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

		// As with the name lookup, the scalar is cast to Integer and a null result passes through
		// to the caller.
		Integer documentRoleTypeName = (Integer)connector.executeScalar(command);

		return documentRoleTypeName;
	}

	public Integer getContextFilterNarrowingModeId(Integer documentRoleTypeId, Integer documentDefinitionId)
		throws Exception
	{
		DbExecuteSingleQuery command = new DbExecuteSingleQuery();

		List<DbParameter> queryParameters = new ArrayList<DbParameter>();

		// ustawianie parametru po naszemu
		DbParameterSingleValue parameterDocumentRoleTypeId = new DbParameterSingleValue("@DocumentRoleTypeId",
			DbType.Integer, documentRoleTypeId);

		queryParameters.add(parameterDocumentRoleTypeId);

		DbParameterSingleValue parameterDoc = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer,
			documentDefinitionId);

		queryParameters.add(parameterDoc);

		command.setQueryTemplate(SelectContextFilterNarrowingModeIdQuery);
		command.setParameterList(queryParameters);

		IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

		Integer modeId = (Integer)connector.executeScalar(command);

		return modeId;
	}

	/**
	 * Wczytuje wartości do cache
	 */
	public void loadDocumentRoleDefinitionCache(
		Map<Pair<DocumentRoleType, Integer>, Set<Integer>> documentRoleDefinitionCollection)
		throws Exception
	{
		DbExecuteSingleQuery command = new DbExecuteSingleQuery();
		command.setQueryTemplate(SelectDocumentRoleDefinitionsQuery);

		IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		// The column ordinals are resolved once before the loop and reused for every row.
		IDataReader reader = connector.executeReader(command);
		int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");
		int documentRoleTypeIdOrdinal = reader.getOrdinal("DocumentRoleTypeId");
		int partyRoleTypeIdOrdinal = reader.getOrdinal("PartyRoleTypeId");

		// The loader does not depend on the row order, because each row finds its set through a
		// map lookup.
		while (reader.nextResult())
		{
			Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
			Integer documentRoleTypeId = reader.getInt32(documentRoleTypeIdOrdinal);
			// The nullable read is needed because the outer join yields a null party role type for
			// definitions without content rows.
			Integer partyRoleTypeId = reader.getNInt32(partyRoleTypeIdOrdinal);
			DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
			// android.util.Pair compares both members in equals and hashCode, so every row with
			// the same role type and document definition reaches the same set.
			Pair<DocumentRoleType, Integer> key = Pair.create(documentRoleType, documentDefinitionId);
			Set<Integer> partyRoleTypeIdSet = documentRoleDefinitionCollection.get(key);

			// The set is created on the first row for a key, even when that row has no party role
			// type, so definitions without content still appear in the map. Example: rows (5, 2,
			// 10), (5, 2, 11) and (6, 2, null) give two keys: definition 5 with {10, 11} and
			// definition 6 with an empty set. Entries already in the caller's map are extended,
			// not replaced.
			if (partyRoleTypeIdSet == null)
			{
				partyRoleTypeIdSet = new HashSet<Integer>();
				documentRoleDefinitionCollection.put(key, partyRoleTypeIdSet);
			}

			if (partyRoleTypeId != null)
			{
				partyRoleTypeIdSet.add(partyRoleTypeId);
			}
		}
		// The reader is closed only after all rows have been read.
		reader.close();
	}

}
