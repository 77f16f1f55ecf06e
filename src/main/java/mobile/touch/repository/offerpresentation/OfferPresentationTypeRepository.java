/*
 * Reads offer presentation type rows from dbo_OfferPresentationType. find lets the inherited
 * bindParameters turn an EntityIdentity into the query text and parameter list. It then reads at
 * most one row, maps it through createIndexTable and createEntity, and returns it marked
 * Unchanged. modify accepts only Unchanged items and throws for anything else. A static method
 * counts types with ExecutionPlaceId 2 or 3 through its own connector from DataBaseManager,
 * without needing a repository instance.
 */
package mobile.touch.repository.offerpresentation;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class OfferPresentationTypeRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * The ids 2 and 3 are fixed in the SQL text, so no parameters are bound for this query.
	 */
	private final static String SelectOfferPresentationTypes =
			"select count(*) " +
			"from dbo_OfferPresentationType opt " +
			"where " +
				"opt.ExecutionPlaceId in (2, 3)";
	
	/**
	 * Has no where clause of its own. find passes it through bindParameters together with the
	 * identity to get the query text actually run.
	 */
	private final static String SelectQuery =
		"select Description, ExecutionPlaceId, Name, OfferPresentationContentTypeId, " +
		"OfferPresentationTypeId, ProductCatalogId, ProductScopeTypeId, ProductTypeId, " +
		"StatusWorkflowDefinitionId, OfferPresentationResultModeId " +
		"from dbo_OfferPresentationType";

	public OfferPresentationTypeRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}

	/**
	 * Static, so callers can get the count without a RepositoryIdentity. The scalar is cast
	 * straight to Integer, so the connector must return count(*) as an Integer; any other numeric
	 * type would raise a ClassCastException here.
	 */
	public static Integer getOfferPresentationTypesCount() throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		query.setQueryTemplate(SelectOfferPresentationTypes);

		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();

		Integer result = (Integer) connector.executeScalar(query);

		return result;
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// bindParameters is inherited. Its returned string is what gets executed, and it fills
		// parameterList for that same query.
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		// _connector is inherited from the base repository, not declared in this class.
		IDataReader reader = this._connector.executeReader(query);
		OfferPresentationType entity = null;

		// The try/finally closes the reader even when createIndexTable or createEntity throws, for
		// example on a column name the reader cannot resolve.
		try
		{

		// A single nextResult call means only the first matching row is mapped, and null is
		// returned when there is none.
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}
		}
		finally
		{
			reader.close();
		}

		return entity;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Only Unchanged items are returned untouched. Every other state falls out of the switch
		// to the exception below, so modify here never writes anything.
		switch (item.getState())
		{
			case Unchanged:
				return item;
		}

		// The message is looked up in the Dictionary by its key, with built-in fallback text, in
		// the Error context, and is then thrown as a LibraryException.
		String message = Dictionary.getInstance().translate(
								"301A13B1-FC48-410F-A0F8-F51702E69B44",
								"Nieobs\u0142ugiwany stan encji.",
								ContextType.Error);
						throw new LibraryException(message);
	}

	/**
	 * Reads skip slot 2 of indexTable, so from Name onward each column is read from the slot one
	 * higher than its position among these locals. For example, Name uses indexTable[3] and
	 * OfferPresentationResultModeId uses indexTable[10].
	 */
	private OfferPresentationType createEntity(IDataReader reader, int[] indexTable)
	{
		String description;
		Integer executionPlaceId;
		String name;
		Integer offerPresentationContentTypeId;
		Integer offerPresentationTypeId;
		Integer productCatalogId;
		Integer productScopeTypeId;
		Integer productTypeId;
		Integer statusWorkflowDefinitionId;
		Integer offerPresentationResultModeId;
		OfferPresentationResultMode offerPresentationResultMode;

		description = reader.getNString(indexTable[0]);
		executionPlaceId = reader.getInt32(indexTable[1]);
		name = reader.getString(indexTable[3]);
		offerPresentationContentTypeId = reader.getInt32(indexTable[4]);
		offerPresentationTypeId = reader.getInt32(indexTable[5]);
		productCatalogId = reader.getNInt32(indexTable[6]);
		productScopeTypeId = reader.getNInt32(indexTable[7]);
		productTypeId = reader.getNInt32(indexTable[8]);
		statusWorkflowDefinitionId = reader.getInt32(indexTable[9]);
		offerPresentationResultModeId = reader.getInt32(indexTable[10]);
		
		// The raw id is converted to an OfferPresentationResultMode through getType, and only that
		// mode is stored on the entity, not the id itself.
		offerPresentationResultMode = OfferPresentationResultMode.getType(offerPresentationResultModeId);

		OfferPresentationType result = new OfferPresentationType();

		result.setDescription(description);
		result.setExecutionPlaceId(executionPlaceId);
		result.setName(name);
		result.setOfferPresentationContentTypeId(offerPresentationContentTypeId);
		result.setOfferPresentationTypeId(offerPresentationTypeId);
		result.setProductCatalogId(productCatalogId);
		result.setProductScopeTypeId(productScopeTypeId);
		result.setProductTypeId(productTypeId);
		result.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
		result.setOfferPresentationResultMode(offerPresentationResultMode);

		return result;
	}

	/**
	 * The ordinal order here must match the slots that createEntity reads. Inserting or removing a
	 * name shifts every later slot.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
		{
			reader.getOrdinal("Description"),
			reader.getOrdinal("ExecutionPlaceId"),
			reader.getOrdinal("IsApproved"),
			reader.getOrdinal("Name"),
			reader.getOrdinal("OfferPresentationContentTypeId"),
			reader.getOrdinal("OfferPresentationTypeId"),
			reader.getOrdinal("ProductCatalogId"),
			reader.getOrdinal("ProductScopeTypeId"),
			reader.getOrdinal("ProductTypeId"),
			reader.getOrdinal("StatusWorkflowDefinitionId"),
			reader.getOrdinal("OfferPresentationResultModeId")
		};

		return result;
	}
}
