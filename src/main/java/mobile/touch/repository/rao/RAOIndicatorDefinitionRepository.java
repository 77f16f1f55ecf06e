/*
 * Loads one RAO indicator definition row, joined with its indicator type to get the stereotype id,
 * and maps it onto a RAOIndicatorDefinition. find binds the entity identity into SelectQuery,
 * reads the first row through the ordinal table from createIndexTable and builds the entity with
 * createEntity. The array positions in createEntity must match that table. modify accepts only
 * unchanged entities, so nothing is ever written.
 */
package mobile.touch.repository.rao;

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

import mobile.touch.domain.entity.rao.RAOIndicatorDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;

/**
 * The inner join in SelectQuery drops definitions whose RAOIndicatorTypeId has no type row, and it
 * takes RAOIndicatorStereotypeId from the type table rather than the definition table.
 */
public class RAOIndicatorDefinitionRepository
	extends AttributeSupportBaseRepository
{		
	/**	
	 * Query to get entity.
	 */		
	private static final String SelectQuery =
		"select " +
		"  raoid.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
		"  raoid.Description as Description, " +
		"  raoid.Importance as Importance, " +
		"  raoid.RAOIndicatorDefinitionId as RAOIndicatorDefinitionId, " +
		"  raoid.Name as Name, " +
		"  raoit.RAOIndicatorStereotypeId as RAOIndicatorStereotypeId, " +
		"  raoid.RAOIndicatorTypeId as RAOIndicatorTypeId " +
		"from " +
		"  dbo_RAOIndicatorDefinition raoid " +
		"  join dbo_RAOIndicatorType raoit on raoit.RAOIndicatorTypeId = raoid.RAOIndicatorTypeId ";

	/**		
	 * Initializes the repository instance.		
	 * @param identity Repository identity.		
	 */	
	public RAOIndicatorDefinitionRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}		

	@Override	
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{	
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<>();

		// bindParameters from the base class takes the identity's values, fills parameterList and
		// returns the query text to run. Both must be set on the query.
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);

		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		RAOIndicatorDefinition entity = null;

		// Only the first row is read. When no row comes back the method returns null.
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader); //Indexes of the queried fields.

			entity = this.createEntity(reader, indexTable);

			// Entities loaded here start as Unchanged, which is the only state modify lets
			// through.
			entity.setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}	

	@Override	
	public EntityElement modify(EntityElement item)
		throws Exception
	{		
		switch (item.getState())	
		{	
			// Unchanged items are returned as they are, and nothing is written.
			case Unchanged:
				{					
					break;
				}				
			// Any attempt to insert, update or delete a definition fails with a translated
			// LibraryException.
			case New:	
			case Changed:	
			case Deleted:
				{					
					throw new LibraryException(
						Dictionary.getInstance().translate(
							"4d073e8b-6d53-4eb1-a58c-2aa1168eafc4",
							"Encja nie może zostać zmodyfikowana.",
							ContextType.Error));
				}
			default:	
				{
					throw new LibraryException(
						Dictionary.getInstance().translate(
							"dc955ec5-c701-496c-83c2-6c669dd84658",
							"Nieobsługiwany stan encji.",
							ContextType.Error));
				}
		}

		return item;
	}		

	/**		
	 * Creates entity.		
	 * @param reader IDataReader.		
	 * @param indexTable Indexes table.		
	 * @return Entity element.		
	 */		
	private RAOIndicatorDefinition createEntity(IDataReader reader, int[] indexTable)
	{		
		// Values are read by the positions from createIndexTable. For example, indexTable[2] holds
		// the ordinal of Importance, the third selected column.
		Integer actionDefinitionAvailabilityId = reader.getNInt32(indexTable[0]);
		
		String description = reader.getNString(indexTable[1]);
		
		Boolean importance = reader.getNBoolean(indexTable[2]);
		
		// The definition id and the stereotype id are read with getInt32, while the other numeric
		// columns use getNInt32.
		Integer rAOIndicatorDefinitionId = reader.getInt32(indexTable[3]);
		
		String name = reader.getNString(indexTable[4]);
		
		Integer rAOIndicatorStereotypeId = reader.getInt32(indexTable[5]);
		
		Integer rAOIndicatorTypeId = reader.getNInt32(indexTable[6]);
			
		RAOIndicatorDefinition result = new RAOIndicatorDefinition();

		result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);

		result.setDescription(description);

		// Every entity built here gets this flag set to true, because its id comes from a stored
		// row.
		result.setHasValidRAOIndicatorDefinitionId(true);

		result.setImportance(importance);

		result.setName(name);

		result.setRAOIndicatorDefinitionId(rAOIndicatorDefinitionId);

		result.setRAOIndicatorTypeId(rAOIndicatorTypeId);

		result.setRAOIndicatorStereoTypeId(rAOIndicatorStereotypeId);
			
		return result;
	}		

	/**		
	 * Creates indexes table.		
	 * @param reader IDataReader.		
	 * @return Indexes table.		
	 */		
	private int[] createIndexTable(IDataReader reader)
	{	
		// There are seven slots, one per column alias in SelectQuery. createEntity reads by this
		// slot order, so the two methods must change together.
		int[] result = new int[7];
						
		result[0] = reader.getOrdinal("ActionDefinitionAvailabilityId");
							
		result[1] = reader.getOrdinal("Description");
							
		result[2] = reader.getOrdinal("Importance");
							
		result[3] = reader.getOrdinal("RAOIndicatorDefinitionId");
							
		result[4] = reader.getOrdinal("Name");
							
		// It is found by alias, so the stereotype id resolves even though it comes from the joined
		// type table.
		result[5] = reader.getOrdinal("RAOIndicatorStereotypeId");
							
		result[6] = reader.getOrdinal("RAOIndicatorTypeId");
			
		return result;	
	}		
}
