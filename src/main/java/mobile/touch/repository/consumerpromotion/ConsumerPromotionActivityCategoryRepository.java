/*
 * Reads consumer promotion activity categories from the database through the inherited
 * `_connector`, using three SQL templates built once in the static block.
 * `existsConsumerPromotionActivityCategory` and `getMultiplicity` run scalar queries against the
 * link table between promotion types and categories. `find` loads one category row, left-joined to
 * that link table, and turns it into an entity through `createIndexTable` and then `createEntity`.
 * A category's multiplicity comes from the link row for the promotion's type, and
 * `getMultiplicity` falls back to Many when that row or the promotion is missing. `modify` writes
 * nothing.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityMultiplicity;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ConsumerPromotionActivityCategoryRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	public ConsumerPromotionActivityCategoryRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}

	/**
	 * Returns true when a link row exists for the given type and category. The query selects the
	 * constant 1, so any non-null scalar means a match, and a null scalar (no row) leaves the
	 * result false.
	 */
	public boolean existsConsumerPromotionActivityCategory(int consumerPromotionTypeId,
			int consumerPromotionActivityCategoryId)
		throws Exception
	{
		boolean result = false;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(ConsumerPromotionActivityCategoryRepository.SelectExistsConsumerPromotionActivityCategoryQuery);
		query.addSingleParameter("@ConsumerPromotionTypeId",
				DbType.Integer, consumerPromotionTypeId);
		query.addSingleParameter("@ConsumerPromotionActivityCategoryId",
				DbType.Integer, consumerPromotionActivityCategoryId);
		
		Object isExists = _connector.executeScalar(query);
		
		if (isExists != null)
			result = true;
		
		return result;
	}
	
	/**
	 * Reads the Integer key "ConsumerPromotionActivityCategoryId" from the identity, and
	 * optionally a "ConsumerPromotion". Without a promotion, the type parameter is bound as null,
	 * so under SQL null comparison the left join finds no link row and the multiplicity column
	 * comes back null. Returns null when the query yields no row.
	 */
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(
				ConsumerPromotionActivityCategoryRepository.SelectQuery);

		Integer consumerPromotionActivityCategoryId = (Integer)entityIdentity.getKeys()
				.get("ConsumerPromotionActivityCategoryId");
		query.addSingleParameter("@ConsumerPromotionActivityCategoryId",
				DbType.Integer, consumerPromotionActivityCategoryId);
		
		Integer consumerPromotionTypeId = null;
		ConsumerPromotion consumerPromotion = (ConsumerPromotion)entityIdentity
				.getKeys().get("ConsumerPromotion");
		if (consumerPromotion != null)
			consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
		
		query.addSingleParameter("@ConsumerPromotionTypeId",
				DbType.Integer, consumerPromotionTypeId);

		IDataReader reader = _connector.executeReader(query);

		ConsumerPromotionActivityCategory entity = null;

		// Only the first row becomes an entity; any further rows are not read.
		if (reader.nextResult() == true)
		{
			int[] indexTable = this.createIndexTable(reader);

			entity = this.createEntity(reader, indexTable);

			// Attaching the promotion from the identity lets `getMultiplicity` later read the
			// promotion type id from the entity itself.
			if (consumerPromotion != null)
				entity.setConsumerPromotion(consumerPromotion);

			entity.setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}
	
	/**
	 * A query runs only when the category has both an attached promotion and an id; otherwise the
	 * result stays Many. Example: for type 2 and category 5 with no link row, `executeScalar`
	 * returns null and Many is returned unchanged.
	 */
	public ConsumerPromotionActivityMultiplicity getMultiplicity(
			ConsumerPromotionActivityCategory consumerPromotionActivityCategory)
		throws Exception
	{
		ConsumerPromotionActivityMultiplicity result = ConsumerPromotionActivityMultiplicity.Many;
		
		ConsumerPromotion consumerPromotion = consumerPromotionActivityCategory.getConsumerPromotion();
		Integer consumerPromotionActivityCategoryId = consumerPromotionActivityCategory.
				getConsumerPromotionActivityCategoryId();
		
		if (consumerPromotion != null && consumerPromotionActivityCategoryId != null)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery(
					SelectMultiplicityQuery);
			
			query.addSingleParameter("@ConsumerPromotionTypeId",
					DbType.Integer, consumerPromotion.getConsumerPromotionTypeId());
			query.addSingleParameter("@ConsumerPromotionActivityCategoryId",
					DbType.Integer, consumerPromotionActivityCategoryId);
			
			// The scalar is cast straight to Integer, so the column must come back as an integer
			// value or null.
			Integer consumerPromotionActivityMultiplicityId = (Integer)_connector
					.executeScalar(query);
			
			if (consumerPromotionActivityMultiplicityId != null)
			{
				result = ConsumerPromotionActivityMultiplicity.getType(
						consumerPromotionActivityMultiplicityId);
			}
		}
		
		return result;
	}

	/**
	 * Persists nothing and returns the same entity it was given.
	 */
	public EntityElement modify(EntityElement entity)
			throws Exception
	{
		return entity;
	}

	/**
	 * Reads one row using the ordinals from `createIndexTable` in fixed positions: 0 id, 1
	 * description, 2 name, 3 multiplicity id. Name is read with `getNString`, while description
	 * uses `getString`.
	 */
	private ConsumerPromotionActivityCategory createEntity(
			IDataReader reader, int[] indexTable)
	{
		// Nazwy kluczy musza odpowiadac nazwie kolumny po select distinct

		Integer consumerPromotionActivityCategoryId = reader
				.getInt32(indexTable[0]);
		String description = reader.getString(indexTable[1]);
		String name = reader.getNString(indexTable[2]);
		Integer consumerPromotionActivityMultiplicityId = reader
				.getInt32(indexTable[3]);
		ConsumerPromotionActivityMultiplicity consumerPromotionActivityMultiplicity = 
				ConsumerPromotionActivityMultiplicity.getType(
						consumerPromotionActivityMultiplicityId);
		
		ConsumerPromotionActivityCategory entity = new ConsumerPromotionActivityCategory();

		entity.setConsumerPromotionActivityCategoryId(consumerPromotionActivityCategoryId);
		entity.setDescription(description);
		entity.setName(name);
		entity.setConsumerPromotionActivityMultiplicity(consumerPromotionActivityMultiplicity);
		
		return entity;
	}

	/**
	 * Looks up column positions by name, so `createEntity` does not depend on the select's column
	 * order. The array order here must match the indexes `createEntity` reads.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] indexTable = { 
				reader.getOrdinal("ConsumerPromotionActivityCategoryId"),
				reader.getOrdinal("Description"), 
				reader.getOrdinal("Name"),
				reader.getOrdinal("ConsumerPromotionActivityMultiplicityId") };

		return indexTable;
	}
	
	/**
	 * Plain SQL templates assigned once in the static block. Each method binds the named "@..."
	 * parameters itself.
	 */
	private static final String SelectQuery;
	private static final String SelectMultiplicityQuery;
	private static final String SelectExistsConsumerPromotionActivityCategoryQuery;
	
	static
	{
		SelectExistsConsumerPromotionActivityCategoryQuery = "select 1 \n" +
				"from dbo_ConsumerPromotionTypeActivityCategory \n" +
				"where ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId \n" +
				"and ConsumerPromotionTypeId = @ConsumerPromotionTypeId";
		
		SelectMultiplicityQuery = "select \n" +
				"\tConsumerPromotionActivityMultiplicityId \n" +
				"from dbo_ConsumerPromotionTypeActivityCategory \n" +
				"where ConsumerPromotionTypeId = @ConsumerPromotionTypeId \n" +
				"\tand ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId";
		
		// The type filter sits in the join condition, not in the where clause. A category with no
		// link to the promotion type therefore still returns its row, with a null multiplicity id,
		// instead of returning nothing.
		SelectQuery = "select distinct\n" +
				"    cpac.ConsumerPromotionActivityCategoryId, \n" +
				"    cpac.Description, \n" +
				"    cpac.Name, \n" +
				"    cptac.ConsumerPromotionActivityMultiplicityId \n" +
				"from dbo_ConsumerPromotionActivityCategory cpac \n" +
				"left outer join dbo_ConsumerPromotionTypeActivityCategory cptac on cptac.ConsumerPromotionTypeId = @ConsumerPromotionTypeId\n" +
				"    and cptac.ConsumerPromotionActivityCategoryId = cpac.ConsumerPromotionActivityCategoryId \n" +
				"where cpac.ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId";
	}
}
