/*
 * Loads one incentive component definition by id and rejects any modification. find runs a query
 * that joins the definition through its incentive definition and system type to the incentive
 * measure. createIndexTable then resolves column positions by name, and createEntity reads the row
 * through those positions into an IncentiveComponentDefinition. The transformed formula is turned
 * into a Rule. The loaded entity is marked Unchanged. _connector is inherited from
 * AttributeSupportBaseRepository.
 */
package mobile.touch.repository.incentive;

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

import mobile.touch.domain.entity.incentive.IncentiveComponentDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.component.AttributeType;
import neon.core.rules.Rule;

public class IncentiveComponentDefinitionRepository
	extends AttributeSupportBaseRepository
{
	/**
	 * All joins are inner joins. If the incentive definition, the system type or the measure row
	 * is missing, no row comes back and find returns null. The measure name is aliased MeasureName
	 * so that it does not clash with inccd.Name; createIndexTable looks it up under that alias.
	 */
	private static final String SelectQuery = "select " + "\n" +
											  "inccd.IncentiveComponentDefinitionId, " + "\n" +
											  "inccd.IncentiveComponentTypeId, " + "\n" +
											  "inccd.IncentiveDefinitionId, " + "\n" +
											  "inccd.IsCalculatedFromHierarchy, " + "\n" +
											  "inccd.Name, " + "\n" +
											  "inccd.ParentIncentiveComponentDefinitionId, " + "\n" +
											  "inccd.TargetTemplateId, " + "\n" +
											  "inccd.TargetTemplateStructureLevelId, " + "\n" + 
											  "inccd.TransformedFormula, " + "\n" +
											  "inccd.Description, " + "\n" +
											  "incm.IncentiveMeasureId, " + "\n" +
											  "incm.Name as MeasureName " + "\n" +
											  "from " + "\n" +
											  "dbo_IncentiveComponentDefinition inccd " + "\n" +
											  "inner join dbo_IncentiveDefinition incd on incd.IncentiveDefinitionId = inccd.IncentiveDefinitionId " + "\n" +
											  "inner join dbo_IncentiveSystemType incst on incst.IncentiveSystemTypeId = incd.IncentiveSystemTypeId " + "\n" +
											  "inner join dbo_IncentiveMeasure incm on incm.IncentiveMeasureId = incst.IncentiveMeasureId " + "\n" +
											  "where " + "\n" +
											  "inccd.IncentiveComponentDefinitionId = @IncentiveComponentDefinitionId";
	
	public IncentiveComponentDefinitionRepository(RepositoryIdentity repositoryEntityId)
		throws Exception {
		super(repositoryEntityId);
	}

	/**
	 * The id is taken from the entity's key map under IncentiveComponentDefinitionId. Only the
	 * first result row is read, and the method returns null when there is none.
	 */
	@Override
	public EntityElement find(EntityIdentity entityId)
			throws Exception {
		IncentiveComponentDefinition returnValue;
		
		IDataReader reader;
		DbExecuteSingleQuery query;
		
		int[] indexTable;
		
		query = new DbExecuteSingleQuery(IncentiveComponentDefinitionRepository.SelectQuery);
		query.addSingleParameter("@IncentiveComponentDefinitionId", DbType.Integer, entityId.getKeys().get("IncentiveComponentDefinitionId"));
		
		reader = _connector.executeReader(query);

		returnValue = null;

		// The finally block closes the reader even when index lookup, the Rule build or the
		// constructor throws.
		try
		{
			if (reader.nextResult())
			{
				indexTable = this.createIndexTable(reader);
				returnValue = this.createEntity(reader, indexTable);
				// The state is set after construction so the entity is recorded as freshly loaded,
				// not new or modified.
				returnValue.setState(EntityState.Unchanged);
			}
		}
		finally
		{
			reader.close();
		}

		return returnValue;
	}
	
	/**
	 * This method always throws, so definitions from this repository cannot be saved through it.
	 */
	@Override
	public EntityElement modify(EntityElement entityElement) throws Exception {
		throw new LibraryException(
				Dictionary.getInstance().translate("697FF199-5CDE-4FBC-A1DE-B296C2236B62", "Nieobsługiwany stan encji.", ContextType.Error));
	}
	
    /**
     * @param reader - czytnik danych dbInfo
     * @param indexTable - tabela indeksująca kolumny, która jest ściśle powiązana ze zapytaniem sql!
     * @return instancja modelu odpowiadająca wczytanemu wierszowi
     * @throws Exception
     */
	private IncentiveComponentDefinition createEntity(IDataReader reader, int[] indexTable)
    	throws Exception 
    {
		Integer icdId;
		Integer ictId;
		Integer idId;
		Boolean isCalculatedFromHierarchy;
		String name;
		Integer parentId;
		Integer targetTemplateId;
		Integer targetTemplateStructureLevelId;
		String transformedFormula;
		String description;
		Integer incentiveMeasureId;
		String incentiveMeasureName;
		Rule formula;
		
		IncentiveComponentDefinition returnValue;
        
        // Each index in indexTable comes from createIndexTable, which fixes the positions 0 to 11.
        // Reading index k here must match the column placed at k there.
        icdId = reader.getInt32(indexTable[0]);
        ictId = reader.getInt32(indexTable[1]);
        idId = reader.getInt32(indexTable[2]);
        isCalculatedFromHierarchy = reader.getNBoolean(indexTable[3]);
        name = reader.getString(indexTable[4]);
        parentId = reader.getInt32(indexTable[5]);
        targetTemplateId = reader.getNInt32(indexTable[6]);
        targetTemplateStructureLevelId = reader.getNInt32(indexTable[7]);
		transformedFormula = reader.getNString(indexTable[8]);
		description = reader.getNString(indexTable[9]);
		incentiveMeasureId = reader.getInt32(indexTable[10]);
		incentiveMeasureName = reader.getString(indexTable[11]);
        
        // The formula is built even when transformedFormula is read as null. What Rule.create does
        // with that case is decided by Rule.
        formula = Rule.create(transformedFormula, AttributeType.Value);
        
        // The constructor's argument order differs from the read order: idId and parentId come
        // before ictId. Swapping any of these Integers would still compile but would fill the
        // wrong fields.
        returnValue = new IncentiveComponentDefinition(icdId, idId, parentId, ictId, name, isCalculatedFromHierarchy, formula, targetTemplateId, targetTemplateStructureLevelId, description);
        
		// The measure id and name are not constructor arguments, so they are set afterwards from
		// the joined columns.
		returnValue.setIncentiveMeasureId(incentiveMeasureId);
		returnValue.setMeasureName(incentiveMeasureName);
		
        return returnValue;
    }
	
    /**
     * @param reader - czytnik danych dbInfo
     * @return indeksy kolumn zapytania
     */
	private int[] createIndexTable(IDataReader reader)
    {
        int[] returnValue;
        
        // The array order is the contract with createEntity. To add a column, add it to
        // SelectQuery, append its ordinal here, and read the new index in createEntity.
        returnValue = new int[] {
        						 reader.getOrdinal("IncentiveComponentDefinitionId"),
        						 reader.getOrdinal("IncentiveComponentTypeId"),
        						 reader.getOrdinal("IncentiveDefinitionId"),
        						 reader.getOrdinal("IsCalculatedFromHierarchy"),
        						 reader.getOrdinal("Name"),
        						 reader.getOrdinal("ParentIncentiveComponentDefinitionId"),
        						 reader.getOrdinal("TargetTemplateId"),
        						 reader.getOrdinal("TargetTemplateStructureLevelId"),
        						 reader.getOrdinal("TransformedFormula"),
        						 reader.getOrdinal("Description"),
        						 reader.getOrdinal("IncentiveMeasureId"),
        						 reader.getOrdinal("MeasureName")
        						};
        
        return returnValue;
    }
}
