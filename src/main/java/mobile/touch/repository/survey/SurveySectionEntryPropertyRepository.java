/*
 * Loads the per-entry rule and formula settings of one survey definition from the local database.
 * Both public finders follow the same path: they bind the survey definition id as a single
 * "@SurveyDefinitionId" parameter, run a fixed SQL template through the shared connector, resolve
 * column ordinals once and then turn each row into a domain object.
 * findAllSurveyDefinitionEntryProperties builds a map of SurveySectionEntryRules keyed by entry
 * definition and line element. findAllSurveyDefinitionFormulaCollection builds a list of
 * SurveyFormula through the createTableIdx and createFormula helpers.
 */
package mobile.touch.repository.survey;

import android.util.Pair;

import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.survey.FormulaCalculationMoment;
import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.survey.SurveySectionEntryRules;
import mobile.touch.domain.entity.survey.SurveySectionEntrySynchronizationDirection;
import mobile.touch.domain.entity.survey.SurveySectionEntrySynchronizationSource;

public class SurveySectionEntryPropertyRepository
{
	/**
	 * Connector taken once in the constructor and reused by every query this repository runs.
	 */
	private IDbConnector dbConnector;
	
	/**
	 * Constructor.
	 * @throws Exception 
	 */
	public SurveySectionEntryPropertyRepository()
		throws Exception
	{
		// The connector comes from the DataBaseManager singleton, so the database manager must
		// already be set up before this repository is constructed, or the constructor throws.
		this.dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	/**
	 * Find all survey definition entry properties.
	 * @return Map where key is a pair of surveySectionEntryDefinitionId and lineEntityElementId and value is the entry rules.
	 * @throws Exception
	 */
	public Map<Pair<Integer, Integer>, SurveySectionEntryRules> findAllSurveyDefinitionEntryProperties(Integer surveyDefinitionId)
		throws Exception
	{
		Map<Pair<Integer, Integer>, SurveySectionEntryRules> result = null;
		
		// The map starts empty, so a survey definition with no matching rows yields an empty map
		// rather than null.
		result = new HashMap<Pair<Integer, Integer>, SurveySectionEntryRules>();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// The parameter name must match the "@SurveyDefinitionId" placeholder used in the join
		// condition of both query templates.
		DbParameterSingleValue surveyDefinitionParam = new DbParameterSingleValue("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
		parameterList.add(surveyDefinitionParam);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setParameterList(parameterList);
		// SelectSurveySectionEntryPropertyQuery keeps only property rows that carry at least one
		// rule set, synchronization setting or save mode.
		query.setQueryTemplate(SelectSurveySectionEntryPropertyQuery);
		
		IDataReader reader = this.dbConnector.executeReader(query);
		
		try
		{
		// Ordinals are looked up by column name once, before the row loop, so every row is read by
		// position; a column renamed in the query template must be renamed here too.
		int surveySectionEntryPropertyIdOrdinal = reader.getOrdinal("SurveySectionEntryPropertyId");
		int surveySectionEntryDefinitionIdOrdinal = reader.getOrdinal("SurveySectionEntryDefinitionId");
		int lineEntityElementIdOrdinal = reader.getOrdinal("LineEntityElementId");
		int enabledRuleSetIdOrdinal = reader.getOrdinal("EnabledRuleSetId");
		int requiredRuleSetIdOrdinal = reader.getOrdinal("RequiredRuleSetId");
		int visibleRuleSetIdOrdinal = reader.getOrdinal("VisibleRuleSetId");
		int synchronizationEntityElementIdOrdinal = reader.getOrdinal("SynchronizationEntityElementId");
		int synchronizationFeatureEntityIdOrdinal = reader.getOrdinal("SynchronizationFeatureEntityId");
		int synchronizationFeatureEntityElementIdOrdinal = reader.getOrdinal("SynchronizationFeatureEntityElementId");
		int surveySectionEntrySynchronizationDirectionIdOrdinal = reader.getOrdinal("SurveySectionEntrySynchronizationDirectionId");
		int surveySectionEntrySynchronizationSourceIdOrdinal = reader.getOrdinal("SurveySectionEntrySynchronizationSourceId");
		int visibleTransformedFormulaOrdinal = reader.getOrdinal("VisibleTransformedFormula");
		int enabledTransformedFormulaOrdinal = reader.getOrdinal("EnabledTransformedFormula");
		int requiredTransformedFormulaOrdinal = reader.getOrdinal("RequiredTransformedFormula"); 
		int surveyElementSaveModeIdOrdinal = reader.getOrdinal("SurveyElementSaveModeId");
		int thresholdSetIdOrdinal = reader.getOrdinal("ThresholdSetId");
		int synchronizationFromRuleSetIdOrdinal = reader.getOrdinal("SynchronizationFromRuleSetId");
		int synchronizationFromTransformedFormulaOrdinal = reader.getOrdinal("SynchronizationFromTransformedFormula");
		int synchronizationToRuleSetIdOrdinal = reader.getOrdinal("SynchronizationToRuleSetId");
		int synchronizationToTransformedFormulaOrdinal = reader.getOrdinal("SynchronizationToTransformedFormula");
		int defaultValueOrdinal = reader.getOrdinal("DefaultValue");
		int defaultValueEntryIdOrdinal = reader.getOrdinal("DefaultValueEntryId");
		int ninimumValueOrdinal = reader.getOrdinal("MinimumValue");
		int minimumValueTransformedFormulaOrdinal = reader.getOrdinal("MinimumValueTransformedFormula");
		int maximumValueOrdinal = reader.getOrdinal("MaximumValue");
		int maximumValueTransformedFormulaOrdinal = reader.getOrdinal("MaximumValueTransformedFormula");
		int textColorTransformedFormulaOrdinal = reader.getOrdinal("TextColorTransformedFormula");
		int backgroundColorTransformedFormulaOrdinal = reader.getOrdinal("BackgroundColorTransformedFormula");

		// Each nextResult call moves the reader to the next row, and the loop ends once it returns
		// false.
		while (reader.nextResult())
		{
			// These three columns are read without a null check because they form the identity and
			// the map key of the row.
			Integer surveySectionEntryPropertyId = reader.getInt32(surveySectionEntryPropertyIdOrdinal);
			Integer surveySectionEntryDefinitionId = reader.getInt32(surveySectionEntryDefinitionIdOrdinal);
			Integer lineEntityElementId = reader.getInt32(lineEntityElementIdOrdinal);
			Integer enabledRuleSetId = null;
			Integer requiredRuleSetId = null;
			Integer visibleRuleSetId = null;
			Integer synchronizationEntityElementId = null;
			Integer synchronizationFeatureEntityId = null;
			Integer synchronizationFeatureEntityElementId = null;
			Integer surveySectionEntrySynchronizationDirectionId = null; 
			SurveySectionEntrySynchronizationDirection surveySectionEntrySynchronizationDirection = null;
			Integer surveySectionEntrySynchronizationSourceId = null;
			SurveySectionEntrySynchronizationSource surveySectionEntrySynchronizationSource = null;
			String visibleTransformedFormula = null;
			String enabledTransformedFormula = null;
			String requiredTransformedFormula = null;
			Integer thresholdSetId = null;
			SurveyElementSaveMode surveyElementSaveMode = null;

			// Each nullable rule set id is read only when the column is not DB null, so an unset
			// rule stays null in the resulting rules object.
			if (!reader.isDBNull(enabledRuleSetIdOrdinal))
			{
				enabledRuleSetId = reader.getInt32(enabledRuleSetIdOrdinal);
			}
			if (!reader.isDBNull(requiredRuleSetIdOrdinal))
			{
				requiredRuleSetId = reader.getInt32(requiredRuleSetIdOrdinal);
			}
			if (!reader.isDBNull(visibleRuleSetIdOrdinal))
			{
				visibleRuleSetId = reader.getInt32(visibleRuleSetIdOrdinal);
			}
			if (!reader.isDBNull(synchronizationEntityElementIdOrdinal))
			{
				synchronizationEntityElementId = reader.getInt32(synchronizationEntityElementIdOrdinal);
			}
			if (!reader.isDBNull(synchronizationFeatureEntityIdOrdinal))
			{
				synchronizationFeatureEntityId = reader.getInt32(synchronizationFeatureEntityIdOrdinal);
			}
			if (!reader.isDBNull(synchronizationFeatureEntityElementIdOrdinal))
			{
				synchronizationFeatureEntityElementId = reader.getInt32(synchronizationFeatureEntityElementIdOrdinal);
			}
			// The direction id is converted to its enum through getType only inside the not-null
			// branch, so a DB null direction leaves the enum value null.
			if (!reader.isDBNull(surveySectionEntrySynchronizationDirectionIdOrdinal))
			{
				surveySectionEntrySynchronizationDirectionId = reader.getInt32(surveySectionEntrySynchronizationDirectionIdOrdinal);
				if(surveySectionEntrySynchronizationDirectionId != null)
				{
					surveySectionEntrySynchronizationDirection = SurveySectionEntrySynchronizationDirection.getType(surveySectionEntrySynchronizationDirectionId);
				}
			}
			// The synchronization source follows the same pattern: read the id, then map it to the
			// enum through getType.
			if (!reader.isDBNull(surveySectionEntrySynchronizationSourceIdOrdinal))
			{
				surveySectionEntrySynchronizationSourceId = reader.getInt32(surveySectionEntrySynchronizationSourceIdOrdinal);
				if(surveySectionEntrySynchronizationSourceId != null)
				{
					surveySectionEntrySynchronizationSource = SurveySectionEntrySynchronizationSource.getType(surveySectionEntrySynchronizationSourceId);
				}
			}
			
			// The three transformed formula strings stay null unless their columns hold a value.
			if (!reader.isDBNull(visibleTransformedFormulaOrdinal))
			{
				visibleTransformedFormula = reader.getString(visibleTransformedFormulaOrdinal);
			}
			
			if (!reader.isDBNull(enabledTransformedFormulaOrdinal))
			{
				enabledTransformedFormula = reader.getString(enabledTransformedFormulaOrdinal);
			}
			
			if (!reader.isDBNull(requiredTransformedFormulaOrdinal))
			{
				requiredTransformedFormula = reader.getString(requiredTransformedFormulaOrdinal);
			}
			
			// The save mode id is read without an isDBNull guard and mapped straight to its enum
			// through getType.
			surveyElementSaveMode = SurveyElementSaveMode.getType(reader.getInt32(surveyElementSaveModeIdOrdinal));
			// Unlike the earlier nullable columns, the threshold set and all later columns are
			// read with the getNInt32 and getNString methods, with no separate isDBNull check.
			thresholdSetId = reader.getNInt32(thresholdSetIdOrdinal);
			// The key pairs the entry definition id with the line element id, so one definition
			// can hold separate rules for different line elements, for example keys (5, 7) and (5,
			// 8).
			Pair<Integer, Integer> key = Pair.create(surveySectionEntryDefinitionId, lineEntityElementId);
	
			Integer synchronizationFromRuleSetId = reader.getNInt32(synchronizationFromRuleSetIdOrdinal);
			String synchronizationFromTransformedFormula = reader.getNString(synchronizationFromTransformedFormulaOrdinal);
			Integer synchronizationToRuleSetId = reader.getNInt32(synchronizationToRuleSetIdOrdinal);
			String synchronizationToTransformedFormula = reader.getNString(synchronizationToTransformedFormulaOrdinal);
			String defaultValue = reader.getNString(defaultValueOrdinal);
			Integer defaultValueEntryId = reader.getNInt32(defaultValueEntryIdOrdinal);
			String ninimumValue = reader.getNString(ninimumValueOrdinal); 
			String minimumValueTransformedFormula = reader.getNString(minimumValueTransformedFormulaOrdinal); 
			String maximumValue = reader.getNString(maximumValueOrdinal); 
			String maximumValueTransformedFormula = reader.getNString(maximumValueTransformedFormulaOrdinal);
			String textColorTransformedFormula = reader.getNString(textColorTransformedFormulaOrdinal);
			String backgroundColorTransformedFormula = reader.getNString(backgroundColorTransformedFormulaOrdinal);

			// Arguments are passed positionally, and their order does not follow the column order:
			// the synchronization source comes before the synchronization element ids, while the
			// direction comes after them. Any change must match the SurveySectionEntryRules
			// constructor exactly.
			SurveySectionEntryRules value = new SurveySectionEntryRules( 
				surveySectionEntryPropertyId, 
				enabledRuleSetId,
				requiredRuleSetId,
				visibleRuleSetId,
				surveySectionEntrySynchronizationSource,
				synchronizationEntityElementId,
				synchronizationFeatureEntityId,
				synchronizationFeatureEntityElementId,
				surveySectionEntrySynchronizationDirection,
				visibleTransformedFormula,
				enabledTransformedFormula,
				requiredTransformedFormula,
				surveyElementSaveMode,
				thresholdSetId,
				synchronizationFromRuleSetId,
				synchronizationFromTransformedFormula,
				synchronizationToRuleSetId,
				synchronizationToTransformedFormula,
				defaultValue,
				defaultValueEntryId,
				ninimumValue,
				minimumValueTransformedFormula,
				maximumValue,
				maximumValueTransformedFormula,
				textColorTransformedFormula,
				backgroundColorTransformedFormula);
			
			// put replaces an earlier entry with the same key. If rows 10 and 11 both have
			// definition 5 and line element 7, the map keeps only one entry for (5, 7), holding
			// whichever row was read last; the query has no order by clause.
			result.put(key, value);
		}
		}
		finally
		{
			// Closing in the finally block releases the reader even when reading a column or
			// building a rules object throws.
			reader.close();
		}

		return result;
	}
	
	/**
	 * Find all survey definition entry formulae.
	 * @return Collection of entry formulae.
	 * @throws LibraryException
	 */
	public List<SurveyFormula> findAllSurveyDefinitionFormulaCollection(Integer surveyDefinitionId)
		throws LibraryException
	{
		List<SurveyFormula> result = new ArrayList<SurveyFormula>();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// This is the same single parameter as in the entry property finder, and it binds the
		// placeholder in SelectPropertyQuery.
		DbParameterSingleValue surveyDefinitionParam = new DbParameterSingleValue("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
		parameterList.add(surveyDefinitionParam);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setParameterList(parameterList);
		// SelectPropertyQuery returns only properties that have a TransformedFormula and whose
		// FormulaCalculationMomentId is not 1.
		query.setQueryTemplate(SelectPropertyQuery);
		
		IDataReader reader = this.dbConnector.executeReader(query);
		
		// Column positions are resolved once for this reader and then shared by every
		// createFormula call in the loop.
		int[] tableIdx = createTableIdx(reader);
		 
		// Each row becomes one SurveyFormula, appended in the order the reader returns rows; no
		// rows gives an empty list.
		while (reader.nextResult())
		{
			SurveyFormula formula = createFormula(tableIdx, reader);
			
			result.add(formula);
		}

		// The reader is closed here, after the loop has consumed every row.
		reader.close();
		
		return result;
	}
	
	/**
	 * Create table index.
	 * @param reader Data reader.
	 * @return Table index.
	 */
	private int[] createTableIdx(IDataReader reader)
	{
		// The array position of each ordinal is a fixed contract with createFormula: index 0 is
		// the property id, 1 the entry definition id, 2 the line entity, 3 the line element, 4 the
		// formula text, 5 CheckValidation and 6 the calculation moment. Inserting a column means
		// shifting the indices in both methods.
		int[] result = new int[]
		{ 
				reader.getOrdinal("SurveySectionEntryPropertyId"), 
				reader.getOrdinal("SurveySectionEntryDefinitionId"),
				reader.getOrdinal("LineEntityId"),
				reader.getOrdinal("LineEntityElementId"),
				reader.getOrdinal("TransformedFormula"),
				reader.getOrdinal("CheckValidation"),
				reader.getOrdinal("FormulaCalculationMomentId")
		};
		
		return result;
	}
	
	/**
	 * Create survey formula.
	 * @param tableIdx Table index.
	 * @param reader Data reader.
	 * @return Survey formula.
	 */
	private SurveyFormula createFormula(int[] tableIdx, IDataReader reader)
	{
		// The property id and entry definition id are read as plain Int32 values, while indices 2
		// and 3 use getNInt32.
		Integer id = reader.getInt32(tableIdx[0]);
		Integer surveySectionEntryDefinitionId = reader.getInt32(tableIdx[1]);
		
		Integer lineEntityId = reader.getNInt32(tableIdx[2]);
		Integer lineEntityElementId = reader.getNInt32(tableIdx[3]);
		// The formula text is read with getString without a null check; the query's
		// "TransformedFormula is not null" filter keeps null formulas out of this result.
		String transformedFormula = reader.getString(tableIdx[4]);
		// CheckValidation is read as a boolean flag and passed unchanged to SurveyFormula.
		boolean checkValidation = reader.getBoolean(tableIdx[5]);
		Integer formulaCalculationMomentId = reader.getInt32(tableIdx[6]);
		// The numeric moment id is mapped to its FormulaCalculationMoment enum through getType.
		// Because of the query filter, this method never sees a row whose moment id is 1.
		FormulaCalculationMoment formulaCalculationMoment = FormulaCalculationMoment.getType(formulaCalculationMomentId);
		
		SurveyFormula result = new SurveyFormula(id, surveySectionEntryDefinitionId,  lineEntityId, lineEntityElementId,
				transformedFormula, checkValidation, formulaCalculationMoment);
		
		return result;
	}

	/**
	 * The joins go from property to entry definition, section definition and page definition. The
	 * survey definition filter is placed in the last join condition, so only entries on pages of
	 * the requested survey are returned.
	 */
	private static final String SelectPropertyQuery = ""
		+ "select"
		+ "    sursep.SurveySectionEntryPropertyId,"
		+ "    sursep.SurveySectionEntryDefinitionId,"
		+ "    sursep.LineEntityId,"
		+ "    sursep.LineEntityElementId,"
		+ "    sursep.TransformedFormula,"
		+ "\tsursep.CheckValidation, "
		+ "\tsursep.FormulaCalculationMomentId "
		+ "from"
		+ "    dbo_SurveySectionEntryProperty sursep"
		+ "    inner join dbo_SurveySectionEntryDefinition sursed on sursed.SurveySectionEntryDefinitionId = sursep.SurveySectionEntryDefinitionId"
		+ "    inner join dbo_SurveySectionDefinition sursd on sursd.SurveySectionDefinitionId = sursed.SurveySectionDefinitionId"
		+ "    inner join dbo_SurveyPageDefinition surpd on surpd.SurveyPageDefinitionId = sursd.SurveyPageDefinitionId and surpd.SurveyDefinitionId = @SurveyDefinitionId"
		+ " where "
		+ "\tsursep.TransformedFormula is not null"
		+ "\tand sursep.FormulaCalculationMomentId <> 1 ";
	
	/**
	 * The column list must keep every name that findAllSurveyDefinitionEntryProperties resolves
	 * with getOrdinal. The where clause is one chain of OR conditions, so a row is returned as
	 * soon as any listed column is not null.
	 */
	private static final String SelectSurveySectionEntryPropertyQuery = ""
		+ "select"
		+ "    sursep.SurveySectionEntryPropertyId,"
		+ "    sursep.SurveySectionEntryDefinitionId,"
		+ "    sursep.LineEntityElementId, "
		+ "\tsursep.EnabledRuleSetId,"
		+ "\tsursep.RequiredRuleSetId,"
		+ "\tsursep.VisibleRuleSetId, "
		+ "\tsursep.SynchronizationEntityElementId, "
		+ "\tsursep.SynchronizationFeatureEntityId, "
		+ "\tsursep.SynchronizationFeatureEntityElementId, "
		+ "\tsursep.SurveySectionEntrySynchronizationDirectionId, "
		+ "\tsursep.SurveySectionEntrySynchronizationSourceId, "
		+ "\tsursep.VisibleTransformedFormula, "
		+ "\tsursep.EnabledTransformedFormula, "
		+ "\tsursep.RequiredTransformedFormula, "
		+ "\tsursep.SurveyElementSaveModeId, "
		+ "\tsursep.ThresholdSetId,"
		+ "    sursep.SynchronizationFromRuleSetId,"
		+ "    sursep.SynchronizationFromTransformedFormula,"
		+ "    sursep.SynchronizationToRuleSetId,"
		+ "    sursep.SynchronizationToTransformedFormula,"
		+ "\tsursep.DefaultValue,"
		+ "\tsursep.DefaultValueEntryId,"
		+ "\tsursep.MinimumValue,"
		+ "\tsursep.MinimumValueTransformedFormula,"
		+ "\tsursep.MaximumValue,"
		+ "\tsursep.MaximumValueTransformedFormula, "
		+ "\tsursep.TextColorTransformedFormula, "
		+ "\tsursep.BackgroundColorTransformedFormula "
		+ "from"
		+ "    dbo_SurveySectionEntryProperty sursep"
		+ "    inner join dbo_SurveySectionEntryDefinition sursed on sursed.SurveySectionEntryDefinitionId = sursep.SurveySectionEntryDefinitionId"
		+ "    inner join dbo_SurveySectionDefinition sursd on sursd.SurveySectionDefinitionId = sursed.SurveySectionDefinitionId"
		+ "    inner join dbo_SurveyPageDefinition surpd on surpd.SurveyPageDefinitionId = sursd.SurveyPageDefinitionId and surpd.SurveyDefinitionId = @SurveyDefinitionId"
		+ " where "
		+ "\tsursep.EnabledRuleSetId is not null OR sursep.RequiredRuleSetId is not null OR sursep.VisibleRuleSetId is not null "
		+ "\tOR sursep.SynchronizationEntityElementId is not null OR sursep.SynchronizationFeatureEntityId is not null OR sursep.SynchronizationFeatureEntityElementId is not null "
		+ "\tOR sursep.SurveySectionEntrySynchronizationDirectionId is not null OR sursep.SurveySectionEntrySynchronizationSourceId is not null or sursep.SurveyElementSaveModeId is not null";
}
