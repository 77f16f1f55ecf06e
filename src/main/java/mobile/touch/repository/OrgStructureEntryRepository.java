/*
 * Reads one org structure entry by id, joined with its level for the level name and number, and
 * builds an OrgStructureEntry from the first result row, or returns null when there is none. The
 * reader is opened by preapareReader with the id taken from the entity identity's keys and closed
 * in find. modify writes nothing and returns null.
 */
package mobile.touch.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import mobile.touch.domain.entity.OrgStructureEntry;

public class OrgStructureEntryRepository extends AttributeSupportBaseRepository
{

   /**
    * The inner join means an entry whose level row is missing returns no row, so find yields null
    * for it.
    */
   private static final String SelectQuery = 
         "select   " +
         "ose.OrgStructureEntryId,   " +
         "ose.OrgStructureLevelId,   " +
         "osl.Name as OrgStructureLevelName,   " +
         "osl.Level as OrgStructureLevel,   " +
         "ose.Name,   " +
         "ose.ParentId " +
         "from   " +
         "dbo_OrgStructureEntry ose   " +
         "inner join dbo_OrgStructureLevel osl on osl.OrgStructureLevelId = ose.OrgStructureLevelId " +
         "where ose.OrgStructureEntryId = @OrgStructureEntryId ";

   public OrgStructureEntryRepository(RepositoryIdentity identity) throws Exception
   {
      super(identity);
   }

   @Override
   public EntityElement find(EntityIdentity entityIdentity) throws Exception
   {
      IDataReader reader = this.preapareReader(entityIdentity);

      OrgStructureEntry result = null; 

      // Only the first row is read; the id filter selects a single entry.
      if (reader.nextResult())
      {
         int orgStructureEntryIdOrdinal = reader.getOrdinal("OrgStructureEntryId");
         int orgStructureLevelIdOrdinal = reader.getOrdinal("OrgStructureLevelId");
         int orgStructureLevelNameOrdinal = reader.getOrdinal("OrgStructureLevelName");
         int orgStructureLevelOrdinal = reader.getOrdinal("OrgStructureLevel");
         int nameOrdinal = reader.getOrdinal("Name");
         int parentIdOrdinal = reader.getOrdinal("ParentId");

         Integer orgStructureEntryId = reader.getInt32(orgStructureEntryIdOrdinal);
         Integer orgStructureLevelId = reader.getInt32(orgStructureLevelIdOrdinal);
         String name = reader.getString(nameOrdinal);
         // ParentId is read with the nullable accessor, so a top-level entry comes back with a
         // null parent.
         Integer parentId = reader.getNInt32(parentIdOrdinal);
         String orgStructureLevelName = reader.getString(orgStructureLevelNameOrdinal);
         Integer orgStructureLevel = reader.getInt32(orgStructureLevelOrdinal);

         result = new OrgStructureEntry(orgStructureEntryId, orgStructureLevelId, orgStructureLevel, orgStructureLevelName, name, parentId);
      }

      // Closed on both the found and not-found paths before returning.
      reader.close();

      return result;
   }

   @Override
   public EntityElement modify(EntityElement item) throws Exception
   {
      // Returns null and leaves the database unchanged.
      return null;
   }
   
   private IDataReader preapareReader(EntityIdentity entityIdentity) throws LibraryException
   {
      DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectQuery);

      // The id is taken from the identity's key map under "OrgStructureEntryId" and bound as an
      // integer parameter.
      query.addSingleParameter("@OrgStructureEntryId", DbType.Integer, entityIdentity.getKeys().get("OrgStructureEntryId"));
        
      // _connector comes from the base class; ownership of the returned reader passes to find,
      // which closes it.
      IDataReader reader = this._connector.executeReader(query);
      
      return reader;
   }

}
