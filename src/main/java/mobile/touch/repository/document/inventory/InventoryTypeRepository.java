/*
 * Reads one inventory type record from the dbo_InventoryType table and turns it into an
 * InventoryType entity, and refuses every change to such entities. find binds the given identity
 * into the base select query, runs it through the inherited connector, resolves column positions
 * by name with createIndexTable, then builds the entity with createEntity. The two helpers share
 * one index array, so the order of names in createIndexTable fixes what each slot in createEntity
 * means. modify only passes through entities that are Unchanged.
 */
package mobile.touch.repository.document.inventory;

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

import mobile.touch.domain.entity.document.inventory.InventoryType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class InventoryTypeRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Base query without a filter; find lets bindParameters produce the final text and its
	 * parameters from the requested identity.
	 */
	private static final String SelectQuery = "select "
		+ "Description, EntryEntityId, InventoryTypeId, Name, ProductTypeId, DocumentDetailLevelId, IsNetPrice, IsInventoryInstanceRequired "
		+ "from dbo_InventoryType";

	public InventoryTypeRepository( RepositoryIdentity identity ) throws Exception
	{
		super( identity );
	}

	@Override
	public EntityElement find( EntityIdentity entityIdentity ) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();	

 		// bindParameters is handed the empty parameterList, and the returned query text is run
 		// with that same list, so the two must be set on the query together.
 		String queryString = this.bindParameters( SelectQuery, entityIdentity, parameterList );
 		query.setQueryTemplate( queryString );
 		query.setParameterList( parameterList );

		IDataReader reader = _connector.executeReader( query );
		InventoryType entity = null;

		// Only the first result row is read; when the query returns nothing, entity stays null and
		// find returns null.
		if( reader.nextResult() )
		{
			// Ordinals are looked up by column name, so the select list can change order without
			// breaking the mapping.
			int[] indexTable = this.createIndexTable( reader );
			entity = this.createEntity( reader, indexTable );
			// A freshly loaded entity is marked Unchanged, which is the only state modify accepts.
			entity.setState( EntityState.Unchanged );
		}

 		reader.close();

 		return entity;
	}

	@Override
	public EntityElement modify( EntityElement item ) throws Exception
	{
		// The repository is read-only: an Unchanged item is returned as is, while New, Changed and
		// Deleted items raise a LibraryException with a translated message, as does any other
		// state.
		switch( item.getState() )
		{
			case Unchanged:	
				return item;		
		
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException( Dictionary.getInstance().translate( "99CB0BFB-1E8A-46EA-9530-7B1A2CF57917", "Encja nie może zostać zmodyfikowana.", ContextType.Error ) );	
			
			default:
				throw new LibraryException( Dictionary.getInstance().translate( "30D3F34C-20CC-487F-8590-B6199056E307", "Nieobsługiwany stan encji.", ContextType.Error ) );	
		}
	}

	private InventoryType createEntity( IDataReader reader, int indexTable[] )
	{		
		// Description, ProductTypeId, DocumentDetailLevelId and IsNetPrice are checked for
		// database null and become Java null; the other four columns are read directly.
		String description = reader.isDBNull( indexTable[ 0 ] ) ? null : reader.getString( indexTable[ 0 ] );
		Integer entryEntityId = reader.getInt32( indexTable[ 1 ] );
		Integer inventoryTypeId = reader.getInt32( indexTable[ 2 ] );
		String name = reader.getString( indexTable[ 3 ] );
		Integer productTypeId = reader.isDBNull( indexTable[ 4 ] ) ? null : reader.getInt32( indexTable[ 4 ] );
		Integer documentDetailLevelId = reader.isDBNull( indexTable[ 5 ] ) ? null : reader.getInt32( indexTable[ 5 ] );
		Boolean isNetPrice = reader.isDBNull( indexTable[ 6 ] ) ? null : reader.getBoolean( indexTable[ 6 ] );
		Boolean isInventoryInstanceRequired = reader.getBoolean( indexTable[ 7 ] );

		InventoryType result = new InventoryType();

		result.setDescription( description );
		result.setEntryEntityId( entryEntityId );
		result.setInventoryTypeId( inventoryTypeId );
		result.setName( name );
		result.setProductTypeId( productTypeId );
		result.setDocumentDetailLevelId( documentDetailLevelId );
		result.setIsNetPrice( isNetPrice );
		result.setInventoryInstanceRequired( isInventoryInstanceRequired );

		return result;
	}
	
	private int[] createIndexTable( IDataReader reader )
	{
		// Slot order here is the contract with createEntity: 0 Description, 1 EntryEntityId, 2
		// InventoryTypeId, 3 Name, 4 ProductTypeId, 5 DocumentDetailLevelId, 6 IsNetPrice, 7
		// IsInventoryInstanceRequired.
		int[] result = new int[]
		{ 
			reader.getOrdinal( "Description" ), 
			reader.getOrdinal( "EntryEntityId" ), 
			reader.getOrdinal( "InventoryTypeId" ), 
			reader.getOrdinal( "Name" ), 
			reader.getOrdinal( "ProductTypeId" ), 
			reader.getOrdinal( "DocumentDetailLevelId" ), 
			reader.getOrdinal( "IsNetPrice" ),
			reader.getOrdinal( "IsInventoryInstanceRequired" )
		};
		
		return result;
	}
}
