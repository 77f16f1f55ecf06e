package mobile.touch.repository.consumerpromotion;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repozytorium kategorii karty promocji.
 */
public class ConsumerPromotionObjectCategoryRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * EntityId is exposed under the alias FileEntityId, and find reads the column by that alias.
	 */
	private static final String SELECT_QUERY =
		"select \n" +
		"\tcpoc.ConsumerPromotionObjectCategoryId as ConsumerPromotionObjectCategoryId, \n" +
		"\tcpoc.Name as Name, \n" +
		"\tcpoc.ProductTypeId as ProductTypeId, \n" +
		"\tcpoc.EntityId as FileEntityId \n" +
		"from \n" +
		"\tdbo_ConsumerPromotionObjectCategory cpoc \n" +
		"where \n" +
		"\tcpoc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

	private static final String SELECT_PRODUCT_CATALOG_QUERY =
		"select \n" +
		"  cpdcpc.ProductCatalogId as ProductCatalogId \n" +
		"from \n" +
		"  dbo_ConsumerPromotionObjectCategoryProductCatalog cpdcpc \n" +
		"where \n" +
		"\tcpdcpc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

	/**
	 * Konstruktor repozytorium kategorii karty promocji.
	 * @param identity Identyfikator repozytorium.
	 * @throws Exception
	 */
	public ConsumerPromotionObjectCategoryRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	/**
	 * Pobiera kategorię karty promocji na podstawie identyfikatora encji.
	 * @param entityIdentity Identyfikator encji.
	 * @return Kategoria karty promocji. Null, jeśli kategoria o takim identyfikatorze nie istnieje w repozytorium.
	 * @throws Exception
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// The identity must carry the key "ConsumerPromotionObjectCategoryId"; other key names are
		// not read.
		DbParameterSingleValue identifier = createParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, entityIdentity.getKeys().get("ConsumerPromotionObjectCategoryId"));
		parameterList.add(identifier);

		query.setQueryTemplate(SELECT_QUERY);

		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		ConsumerPromotionObjectCategory entity = null;

		// Only the first row is read. With no row, find returns null.
		if (reader.nextResult())
		{
			int consumerPromotionObjectCategoryIdIdx = reader.getOrdinal("ConsumerPromotionObjectCategoryId");
			int nameIdx = reader.getOrdinal("Name");
			int productTypeIdIdx = reader.getOrdinal("ProductTypeId");
			int fileEntityIdIdx = reader.getOrdinal("FileEntityId");

			Integer consumerPromotionObjectCategoryId = reader.getInt32(consumerPromotionObjectCategoryIdIdx);
			String name = reader.getString(nameIdx);
			Integer productTypeId = reader.getInt32(productTypeIdIdx);
			Integer fileEntityId = reader.getInt32(fileEntityIdIdx);

			// Marked Unchanged because it was just read from the database and holds no pending
			// edits.
			entity = new ConsumerPromotionObjectCategory(consumerPromotionObjectCategoryId, name, productTypeId, fileEntityId);
			((EntityElement)entity).setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}

	/**
	 * Pobiera nazwę kategorii karty promocji na podstawie jej identyfikatora.
	 * @param categoryId Identyfikator kategorii karty promocji.
	 * @return Nazwa kategorii karty promocji.
	 * @throws Exception
	 */
	public String getConsumerPromotionObjectCategoryName(Integer categoryId) throws Exception
	{
		// Returns an empty string, not null, when no category has this id.
		String result = "";
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = createParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, categoryId);
		parameterList.add(identifier);

		// Reuses the full select and reads only the Name column from it.
		query.setQueryTemplate(SELECT_QUERY);

		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		if (reader.nextResult())
		{
			int nameIdx = reader.getOrdinal("Name");

			String name = reader.getString(nameIdx);

			result = name;
		}

		reader.close();
		
		return result;
	}
	
	/**
	 * Pobiera informacje o katalogach produktów powiązanych z karta promocji, na
	 * podstawie identyfikatora kategorii karty promocji.
	 * @param consumerPromotionObjectCategoryId Identyfikator kategorii karty promocji.
	 * @return Lista identyfikatorów katalogów produktów.
	 * @throws Exception
	 */
	@NonNull
	public List<Integer> getProductCatalogList(int consumerPromotionObjectCategoryId) throws Exception
	{
		// Never null: returns an empty list when the category has no catalogs.
		List<Integer> result = new ArrayList<>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SELECT_PRODUCT_CATALOG_QUERY);
		query.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);

		IDataReader reader = this._connector.executeReader(query);

		while (reader.nextResult())
		{
			// Column 0 is ProductCatalogId, the only column of the query.
			Integer productCatalogId = reader.getInt32(0);
			result.add(productCatalogId);
		}

		reader.close();
		
		return result;
	}

	/**
	 * Metoda nie zawiera implementacji (ścieżka nie ma zastosowania).
	 * @param item Encja
	 * @return Encja zmodyfikowana w repozytorium.
	 * @throws Exception
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Returns the item unchanged and writes nothing to the database.
		return item;
	}
}
