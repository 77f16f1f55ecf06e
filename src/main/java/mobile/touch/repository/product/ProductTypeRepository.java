/*
 * Provides read-only access to product types. find runs a single select, joined to the type's
 * small icon record, and maps the first row to a ProductType marked Unchanged. modify only accepts
 * items that are already Unchanged and returns them as they are; every other state raises a
 * translated LibraryException, so nothing is ever written.
 */
package mobile.touch.repository.product;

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
import java.util.List;

import mobile.touch.domain.entity.product.ProductType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ProductTypeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * The left outer join keeps types that have no icon, with IconId null. The query has no where
	 * clause of its own; find passes it through bindParameters with the identity, which returns
	 * the text and fills the parameter list.
	 */
	private static final String SelectQuery = 
			"select " +
					"pt.DefaultKPIValueTypeId as DefaultKPIValueTypeId, " +
					"pt.Description as Description, " +
					"isd.BinaryDataId as IconId, " +
					"pt.Name as Name, " +
					"pt.ProductStereotypeId as ProductStereotypeId, " +
					"pt.ProductTypeId as ProductTypeId, " +
					"pt.SupportsMultipleCatalogs as SupportsMultipleCatalogs, " +
					"pt.SupportsPrices as SupportsPrices, " +
					"pt.SupportsUnits as SupportsUnits " +
					"from " +
					"dbo_ProductType pt " +
					"left outer join dbo_IconSetDetail isd on isd.EntityId=75 and isd.EntityElementId=pt.ProductTypeId and isd.Type='SmallIconId' ";
	
	public ProductTypeRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}

	/**
	 * Returns null when no row matches, and uses only the first row otherwise.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		ProductType entity = null;
		
		if(reader.nextResult())
		{
			// Ordinals are looked up once, after the first row is available, and then reused by
			// position.
			int[] indexTable = createIndexTable(reader);
			entity = createEntity(reader, indexTable);
			// Marked Unchanged so that a later modify call accepts the entity instead of throwing.
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return (EntityElement)entity;
	}

	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		// New, Changed and Deleted items all throw the same error, and Unchanged items are
		// returned as is without touching the database.
		switch(item.getState())
		{
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("14240F2E-6AFA-4136-8856-CD5A4511DB73", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
				
			case Unchanged:
				return item;
				
			default:
				throw new LibraryException(Dictionary.getInstance().translate("CE47709D-3AAB-46DA-9B62-433C464C0CD1", "Nieobsługiwany stan encji.", ContextType.Error));
		}
	}

	/**
	 * Reads slots 1 to 3 and 5 to 10 of the index table by position. Slots 1 to 3 use the nullable
	 * getters because the default KPI type, description and icon may be missing.
	 */
	private ProductType createEntity(IDataReader reader, int[] indexTable)
	{
		Integer defaultKPIValueTypeId = reader.getNInt32(indexTable[1]);
		String description = reader.getNString(indexTable[2]);
		Integer iconId = reader.getNInt32(indexTable[3]);
		String name = reader.getString(indexTable[5]);
		Integer productStereotypeId = reader.getInt32(indexTable[6]);
		Integer productTypeId = reader.getInt32(indexTable[7]);
		Boolean supportsMultipleCatalogs = reader.getBoolean(indexTable[8]);
		Boolean supportsPrices = reader.getBoolean(indexTable[9]);
		Boolean supportsUnits = reader.getBoolean(indexTable[10]);
		
		ProductType result = new ProductType(
				productTypeId,
				name,
				description,
				iconId,
				productStereotypeId,
				supportsMultipleCatalogs,
				supportsPrices,
				supportsUnits,
				defaultKPIValueTypeId);
		
		return result;
	}
	
	/**
	 * The order of the ordinals is a contract with createEntity: inserting or moving a name would
	 * shift every positional read there.
	 */
	private int[] createIndexTable(IDataReader reader) 
	{
		int[] result = new int[]
		{
			reader.getOrdinal("AndroidIconId"),
			reader.getOrdinal("DefaultKPIValueTypeId"),
			reader.getOrdinal("Description"),
			reader.getOrdinal("IconId"),
			reader.getOrdinal("IpadIconId"),
			reader.getOrdinal("Name"),
			reader.getOrdinal("ProductStereotypeId"),
			reader.getOrdinal("ProductTypeId"),
			reader.getOrdinal("SupportsMultipleCatalogs"),
			reader.getOrdinal("SupportsPrices"),
			reader.getOrdinal("SupportsUnits")
		};
		
		return result;
	}
}
