/*
 * Maps car event type records between the dbo_CarEventType table and CarEventType entities. find
 * builds a parameterised select from an entity identity and turns the first result row into an
 * entity in the Unchanged state. modify is the single write entry point: it reads the entity's
 * state and sends it to insert, update or delete. Insert and update run inside a connector
 * transaction that is rolled back and rethrown on any exception, and both share createParams so
 * the same named parameters feed either template.
 */
package mobile.touch.repository.carevent;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.carevent.CarEventType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class CarEventTypeRepository extends GenericBaseDbEntityRepository<EntityElement>

{

	private static final String DeleteQuery = "delete from dbo_CarEventType where CarEventTypeId = @CarEventTypeId";

	private static final String InsertQuery = "insert into dbo_CarEventType ( ActionDefinitionAvailabilityId, AvailabilityRuleSetId, CarEventStereotypeId, CarEventTypeId, IsActive, Name, RequiresOdometer ) values ( @ActionDefinitionAvailabilityId, @AvailabilityRuleSetId, @CarEventStereotypeId, @CarEventTypeId, @IsActive, @Name, @RequiresOdometer)";

	/**
	 * The three icon ids come from left outer joins on icon set details, each keyed by the type
	 * id, a fixed EntityId value and a Type label, so a type with no matching detail row still
	 * returns one row with null in that icon column.
	 */
	private static final String SelectQuery = "select cet.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, isd2.BinaryDataId as BigIconId, isd.BinaryDataId as IconId, isd3.BinaryDataId as SmallIconId, cet.AvailabilityRuleSetId as AvailabilityRuleSetId, cet.CarEventStereotypeId as CarEventStereotypeId, cet.CarEventTypeId as CarEventTypeId, cet.IsActive as IsActive, cet.Name as Name, cet.RequiresOdometer as RequiresOdometer from dbo_CarEventType cet left outer join dbo_IconSetDetail isd on isd.EntityId=323 and isd.EntityElementId=cet.CarEventTypeId and isd.Type='IconId' left outer join dbo_IconSetDetail isd2 on isd2.EntityId=323 and isd2.EntityElementId=cet.CarEventTypeId and isd2.Type='BigIconId' left outer join dbo_IconSetDetail isd3 on isd3.EntityId=323 and isd3.EntityElementId=cet.CarEventTypeId and isd3.Type='SmallIconId' ";

	private static final String TableName = "dbo_CarEventType";

	private static final String UpdateQuery = "update dbo_CarEventType set ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId, AvailabilityRuleSetId = @AvailabilityRuleSetId, CarEventStereotypeId = @CarEventStereotypeId, IsActive = @IsActive, Name = @Name, RequiresOdometer = @RequiresOdometer where CarEventTypeId = @CarEventTypeId";


	public CarEventTypeRepository(RepositoryIdentity identity)
	throws Exception
	{
		super(identity);
	}

	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// bindParameters returns the query text to run and fills parameterList from the identity;
		// the template above has no where clause of its own.
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		IDataReader reader = _connector.executeReader(query);

		CarEventType entity = null;
		// Only the first row is read; when the query yields no row, entity stays null and null is
		// returned.
		if (reader.nextResult())
		{
			// Ordinals are resolved against this reader before reading, so createEntity does not
			// depend on the column order of the select list.
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			// A freshly loaded entity matches the database, so it is marked Unchanged and a later
			// modify call leaves it alone until its state changes.
			entity.setState(EntityState.Unchanged);
		}
		reader.close();

		return entity;
	}

	public EntityElement modify(EntityElement item)
			throws Exception
	{
		// The state decides the result: Unchanged returns the same item, New and Changed return
		// the item after it has been written and marked Unchanged, and Deleted returns null
		// because deleteEntity always returns null.
		switch (item.getState())
		{
		case Unchanged:
			break;
		case New:
			item = this.insertEntity((CarEventType) item);
			break;
		case Changed:
			item = this.updateEntity((CarEventType) item);
			break;
		case Deleted:
			item = this.deleteEntity((CarEventType) item);
			break;
		default:
			// Any other state value stops the call with a LibraryException carrying a translated
			// message.
			throw new LibraryException(Dictionary.getInstance().translate("D2925F2D-26B6-4124-8BFF-30277F1FCEA2",
					"Nieobsługiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	private CarEventType createEntity(IDataReader reader, int[] indexTable)
	{
		Integer actionDefinitionAvailabilityId = reader.getInt32(indexTable[0]);
		// The nullable readers are used for the columns that may be null, the three joined icon
		// ids among them, while the plain getInt32 and getBoolean readers are used for columns
		// read as required values.
		Integer bigIconId = reader.getNInt32(indexTable[1]);
		Integer iconId = reader.getNInt32(indexTable[2]);
		Integer smallIconId = reader.getNInt32(indexTable[3]);
		Integer availabilityRuleSetId = reader.getInt32(indexTable[4]);
		Integer carEventStereotypeId = reader.getNInt32(indexTable[5]);
		Integer carEventTypeId = reader.getInt32(indexTable[6]);
		Boolean  isActive = reader.getBoolean(indexTable[7]);
		String name = reader.getString(indexTable[8]);
		Boolean requiresOdometer = reader.getNBoolean(indexTable[9]);
		

		CarEventType result = new CarEventType();
		result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
		result.setBigIconId(bigIconId);
		result.setIconId(iconId);
		result.setSmallIconId(smallIconId);
		result.setAvailabilityRuleSetId(availabilityRuleSetId);
		result.setCarEventStereotypeId(carEventStereotypeId);
		result.setCarEventTypeId(carEventTypeId);
		result.setIsActive(isActive);
		result.setName(name);
		result.setRequiresOdometer(requiresOdometer);

		return result;
	}

	private int[] createIndexTable(IDataReader reader)
	{
		// Slots 0 to 9 are filled here and read by createEntity in the same order, so the two
		// methods must be changed together.
		int[] result = new int[13];
		result[0] = reader.getOrdinal("ActionDefinitionAvailabilityId");
		result[1] = reader.getOrdinal("BigIconId");
		result[2] = reader.getOrdinal("IconId");
		result[3] = reader.getOrdinal("SmallIconId");
		result[4] = reader.getOrdinal("AvailabilityRuleSetId");
		result[5] = reader.getOrdinal("CarEventStereotypeId");
		result[6] = reader.getOrdinal("CarEventTypeId");
		result[7] = reader.getOrdinal("IsActive");
		result[8] = reader.getOrdinal("Name");
		result[9] = reader.getOrdinal("RequiresOdometer");

		return result;
	}

	/**
	 * The identifier is passed separately rather than read from the item, so insertEntity can bind
	 * a newly allocated id before storing it on the entity.
	 */
	private List<DbParameter> createParams(CarEventType item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue actionDefinitionAvailabilityIdParam = this.createParameter("@ActionDefinitionAvailabilityId", DbType.Integer, item.getActionDefinitionAvailabilityId());
		parameterList.add(actionDefinitionAvailabilityIdParam);

		DbParameterSingleValue bigIconIdParam = this.createParameter("@BigIconId", DbType.Integer, item.getBigIconId());
		parameterList.add(bigIconIdParam);

		DbParameterSingleValue iconIdParam = this.createParameter("@IconId", DbType.Integer, item.getIconId());
		parameterList.add(iconIdParam);

		DbParameterSingleValue smallIconIdParam = this.createParameter("@SmallIconId", DbType.Integer, item.getSmallIconId());
		parameterList.add(smallIconIdParam);

		DbParameterSingleValue availabilityRuleSetIdParam = this.createParameter("@AvailabilityRuleSetId", DbType.Integer, item.getAvailabilityRuleSetId());
		parameterList.add(availabilityRuleSetIdParam);

		DbParameterSingleValue carEventStereotypeIdParam = this.createParameter("@CarEventStereotypeId", DbType.Integer, item.getCarEventStereotypeId());
		parameterList.add(carEventStereotypeIdParam);

		// This binds the id argument, not item.getCarEventTypeId(), so the value written can
		// differ from the one the item held on entry.
		DbParameterSingleValue identifierParam = this.createParameter("@CarEventTypeId", DbType.Integer, id);
		parameterList.add(identifierParam);

		DbParameterSingleValue isActiveParam = this.createParameter("@IsActive", DbType.Boolean, item.getIsActive());
		parameterList.add(isActiveParam);

		DbParameterSingleValue nameParam = this.createParameter("@Name", DbType.Text, item.getName());
		parameterList.add(nameParam);

		DbParameterSingleValue requiresOdometerParam = this.createParameter("@RequiresOdometer", DbType.Boolean, item.getRequiresOdometer());
		parameterList.add(requiresOdometerParam);

		return parameterList;
	}

	/**
	 * The delete runs without an explicit transaction and affects the row whose CarEventTypeId
	 * matches the item's id; the item itself is not updated, and null is returned.
	 */
	private CarEventType deleteEntity(CarEventType item)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@CarEventTypeId", DbType.Integer, item.getCarEventTypeId());
		parameterList.add(identifier);

		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		_connector.executeNonQuery(query);

		return null;
	}

	private CarEventType insertEntity(CarEventType item)
			throws Exception
	{
		try
		{
			_connector.beginTransaction();
			Integer id = item.getCarEventTypeId();
			// An id of 0 means no id has been assigned yet, so one is taken from the table pool,
			// for example a pool value of 57 becomes the inserted CarEventTypeId and is then
			// stored on the item. The comparison unboxes the Integer, so a null id throws here and
			// goes through the rollback below.
			if (id == 0)
			{
				// The id is reserved inside the open transaction, before the insert that uses it.
				TablePool emptyId = new TablePoolRepository(null).getNextUniqueId(TableName);
				id = emptyId.getTableUniqueId();
			}
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			item.setCarEventTypeId(id);
			// The item is marked Unchanged after the insert has run, so passing it to modify again
			// does not insert it a second time.
			item.setState(EntityState.Unchanged);
			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex)
		{
			// Every failure after beginTransaction, from id allocation to commit, rolls back and
			// rethrows the original exception, so callers still see the error.
			_connector.rollbackTransaction();
			throw ex;
		}
	}

	private CarEventType updateEntity(CarEventType item)
			throws Exception
	{
		try
		{
			_connector.beginTransaction();
			// Assigning to an int unboxes the id, so a null id throws here and is rolled back; the
			// update matches its row by this id, and the statement does not change the id column
			// itself.
			int id = item.getCarEventTypeId();
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			_connector.executeNonQuery(query);
			item.setCarEventTypeId(id);
			// Once the update has run, the entity counts as saved, and its state returns to
			// Unchanged.
			item.setState(EntityState.Unchanged);
			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}
}
