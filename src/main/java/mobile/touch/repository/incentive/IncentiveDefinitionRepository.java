/*
 * Reads one incentive definition row together with data from its system type and optional ranking
 * definition, and builds an IncentiveDefinition from it. find binds the IncentiveDefinitionId key,
 * resolves column ordinals with createIndexTable and passes them to createEntity. createEntity
 * also turns the stored formula text into a Rule and maps the measure id to a measure type. modify
 * always throws, so definitions cannot be written through this repository.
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

import mobile.touch.domain.entity.incentive.IncentiveDefinition;
import mobile.touch.domain.entity.incentive.IncentiveMeasure;

import neon.core.component.AttributeType;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.Rule;

public class IncentiveDefinitionRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  public IncentiveDefinitionRepository(RepositoryIdentity identity)
    throws Exception
  {
    super(identity);
  }

  /**
   * Takes the IncentiveDefinitionId entry from the identity's key map; returns null when no row
   * matches, otherwise the first row's entity marked Unchanged.
   */
  @Override
  public EntityElement find(EntityIdentity entityIdentity)
    throws Exception
  {
    // The inner join drops definitions without a matching system type, while the left outer join
    // keeps definitions without a ranking and leaves the ranking name empty.
    // ResultsStatusWorkflowDefinitonId and IncentiveMeasureId come from the system type, not from
    // the definition itself.
    DbExecuteSingleQuery query = new DbExecuteSingleQuery("select \nincd.ActionDefinitionAvailabilityId, \nincd.CreatorPartyRoleId, \nincd.GracePeriodDays, \nincd.IncentiveDefinitionId, \nincd.IncentiveSystemTypeId, \nincd.IsCalculatedFromHierarchy, \nincd.Name, \nincd.StatusId, \nincd.TransformedFormula, \nincd.Description, \nincst.ResultsStatusWorkflowDefinitonId, \nincd.IncentiveRankingDefinitionId, \nincrd.Name as IncentiveRankingDefinitionName, \nincst.IncentiveMeasureId \nfrom \ndbo_IncentiveDefinition incd \ninner join dbo_IncentiveSystemType incst on incst.IncentiveSystemTypeId = incd.IncentiveSystemTypeId \nleft outer join dbo_IncentiveRankingDefinition incrd on incrd.IncentiveRankingDefinitionId = incd.IncentiveRankingDefinitionId \nwhere \nincd.IncentiveDefinitionId = @IncentiveDefinitionId");
    query.addSingleParameter("@IncentiveDefinitionId", DbType.Integer, entityIdentity.getKeys().get("IncentiveDefinitionId"));
    IDataReader reader = this._connector.executeReader(query);

    IncentiveDefinition incentiveDefinition = null;

    if (reader.nextResult()) {
      // Ordinals are resolved only after a row is known to exist.
      int[] indexTable = createIndexTable(reader);

      incentiveDefinition = createEntity(reader, indexTable);
      incentiveDefinition.setState(EntityState.Unchanged);
    }
    reader.close();
    return (EntityElement)incentiveDefinition;
  }

  /**
   * Every state, Unchanged included, ends in a LibraryException with a translated message, so
   * callers must not route definitions through modify.
   */
  @Override
  public EntityElement modify(EntityElement item)
    throws Exception
  {
    throw new LibraryException(Dictionary.getInstance().translate("368AB518-A6B4-4D32-9754-DC89077F7BBB", "Nieobsługiwany stan encji.", ContextType.Error));
  }

  /**
   * Slots follow createIndexTable's order from 0 to 13. The required columns use getInt32,
   * getBoolean and getString, while the formula text, description, ranking id, measure id and
   * ranking name use the getN variants.
   */
  private IncentiveDefinition createEntity(IDataReader dataReader, int[] indexTable)
    throws Exception
  {
    Integer actionDefinitionAvailabilityId;
    Integer creatorPartyRoleId;
    Integer gracePeriodDays;
    Integer incentiveDefinitionId;
    Integer incentiveSystemTypeId;
    Boolean isCalculatedFromHierarchy;
    String name;
    Integer statusId;
    String transformedFormulaText;
    Rule transformedFormula;
    String description;
    Integer resultsStatusWorkflowDefinitonId;
    Integer incentiveRankingDefinitionId;
    Integer incentiveMeasureId;
    String incentiveRankingDefinitionName;

    actionDefinitionAvailabilityId = dataReader.getInt32(indexTable[0]);
    creatorPartyRoleId = dataReader.getInt32(indexTable[1]);
    gracePeriodDays = dataReader.getInt32(indexTable[2]);
    incentiveDefinitionId = dataReader.getInt32(indexTable[3]);
    incentiveSystemTypeId = dataReader.getInt32(indexTable[4]);
    isCalculatedFromHierarchy = dataReader.getBoolean(indexTable[5]);
    name = dataReader.getString(indexTable[6]);
    statusId = dataReader.getInt32(indexTable[7]);
    transformedFormulaText = dataReader.getNString(indexTable[8]);
    // The stored text is turned into a Rule here with AttributeType.Value, so the entity holds the
    // Rule rather than the text; any exception from Rule.create propagates out through find.
    transformedFormula = Rule.create(transformedFormulaText, AttributeType.Value);
    description = dataReader.getNString(indexTable[9]);
    resultsStatusWorkflowDefinitonId = dataReader.getInt32(indexTable[10]);
    incentiveRankingDefinitionId = dataReader.getNInt32(indexTable[11]);
    incentiveMeasureId = dataReader.getNInt32(indexTable[12]);
    incentiveRankingDefinitionName = dataReader.getNString(indexTable[13]);

    IncentiveDefinition incentiveDefinition = new IncentiveDefinition();
    incentiveDefinition.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
    incentiveDefinition.setCreatorPartyRoleId(creatorPartyRoleId);
    incentiveDefinition.setGracePeriodDays(gracePeriodDays);
    incentiveDefinition.setIncentiveDefinitionId(incentiveDefinitionId);
    incentiveDefinition.setIncentiveSystemTypeId(incentiveSystemTypeId);
    incentiveDefinition.setIsCalculatedFromHierarchy(isCalculatedFromHierarchy);
    incentiveDefinition.setName(name);
    incentiveDefinition.setStatusId(statusId);
    incentiveDefinition.setTransformedFormula(transformedFormula);
    incentiveDefinition.setDescription(description);
    incentiveDefinition.setResultsStatusWorkflowDefinitonId(resultsStatusWorkflowDefinitonId);
    incentiveDefinition.setIncentiveRankingDefinitionId(incentiveRankingDefinitionId);
    // The raw measure id is not kept on the entity; only the type that IncentiveMeasure.getType
    // returns for it is stored.
    incentiveDefinition.setIncentiveMeasureType(IncentiveMeasure.getType(incentiveMeasureId));
    incentiveDefinition.setIncentiveRankingDefinitionName(incentiveRankingDefinitionName);

    return incentiveDefinition;
  }

  /**
   * This order fixes the slot numbers used by createEntity; IncentiveRankingDefinitionName must
   * match the alias given in the query.
   */
  private int[] createIndexTable(IDataReader dataReader)
  {
    int[] indexTable = { dataReader.getOrdinal("ActionDefinitionAvailabilityId"), dataReader.getOrdinal("CreatorPartyRoleId"), dataReader.getOrdinal("GracePeriodDays"), dataReader.getOrdinal("IncentiveDefinitionId"), dataReader.getOrdinal("IncentiveSystemTypeId"), dataReader.getOrdinal("IsCalculatedFromHierarchy"), dataReader.getOrdinal("Name"), dataReader.getOrdinal("StatusId"), dataReader.getOrdinal("TransformedFormula"), dataReader.getOrdinal("Description"), dataReader.getOrdinal("ResultsStatusWorkflowDefinitonId"), dataReader.getOrdinal("IncentiveRankingDefinitionId"), dataReader.getOrdinal("IncentiveMeasureId"), dataReader.getOrdinal("IncentiveRankingDefinitionName") };

    return indexTable;
  }

  private static final String SelectQuery = "select \nincd.ActionDefinitionAvailabilityId, \nincd.CreatorPartyRoleId, \nincd.GracePeriodDays, \nincd.IncentiveDefinitionId, \nincd.IncentiveSystemTypeId, \nincd.IsCalculatedFromHierarchy, \nincd.Name, \nincd.StatusId, \nincd.TransformedFormula, \nincd.Description, \nincst.ResultsStatusWorkflowDefinitonId, \nincd.IncentiveRankingDefinitionId, \nincrd.Name as IncentiveRankingDefinitionName, \nincst.IncentiveMeasureId \nfrom \ndbo_IncentiveDefinition incd \ninner join dbo_IncentiveSystemType incst on incst.IncentiveSystemTypeId = incd.IncentiveSystemTypeId \nleft outer join dbo_IncentiveRankingDefinition incrd on incrd.IncentiveRankingDefinitionId = incd.IncentiveRankingDefinitionId \nwhere \nincd.IncentiveDefinitionId = @IncentiveDefinitionId";
}
