/*
 * Loads survey section entry definitions from the local database and maps each row onto a
 * SurveySectionEntryDefinition; the repository is read-only, because modify accepts only entities
 * that are unchanged. Both lookups by definition id put their ids straight into the text of
 * SELECT_QUERY. They resolve column ordinals once per reader with createIndexTable, fill one
 * entity per row with fillEntityWithData and mark it Unchanged. createIndexTable and
 * fillEntityWithData share a positional contract: slot i of the index table must hold the column
 * that fillEntityWithData reads at slot i. Two helper queries return the custom field entries of
 * one definition and the entry ids of one section on a page.
 */
package mobile.touch.repository.survey;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.CSVUtil;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.survey.BarcodeScannerActionMode;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntrySynchronizationSource;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SurveySectionEntryDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String SELECT_QUERY = "select"
		+ " \tsursed.SurveySectionEntryDefinitionId as SurveySectionEntryDefinitionId, "
		+ " \tsursed.SurveySectionDefinitionId as SurveySectionDefinitionId, "
		+ " \tsursed.Name as Name, " 
		+ " 	sursed.Description as Description,"
		+ " \tsursed.EntityId as EntityId, "
		+ " \tifnull(atrb2.AttributeId, atrb.AttributeId) as EntityElementId, "
		+ " 	sursed.Sequence as Sequence,"
		+ " \tifnull(sursed.AttributeValueTypeId, ifnull(atrb2.AttributeValueTypeId, atrb.AttributeValueTypeId)) as AttributeValueTypeId, "
		+ " 	sursed.EnabledRuleId as EnabledRuleSetId,"
		+ "     sursed.RequiredRuleId as RequiredRuleSetId,"
		+ " 	sursed.VisibleRuleSetId as VisibleRuleSetId," 
		+ " \tifnull(sursed.DefaultValue, ifnull(atrb2.DefaultValue, atrb.DefaultValue)) as DefaultValue,"
		+ " \tifnull(sursed.DefaultValueEntryId, ifnull(atrb2.DefaultValueEntryId, atrb.DefaultValueEntryId)) as DefaultValueEntryId,"
		+ " \tcase"
		+ " 		when"
		+ "			("
		+ "			sursed.MinimumValue is null and sursed.MaximumValue is null"
		+ "			)" 
		+ "		then ifnull("
		+ "		atrb2.MimiumValue,"
		+ "		atrb.MimiumValue"
		+ "		)"
		+ "     else"
		+ "     sursed.MinimumValue"
		+ " 	end as MinimumValue,"
		+ " 	case"
		+ " 		when"
		+ "			("
		+ "			sursed.MinimumValue is null and sursed.MaximumValue is null"
		+ "			)" 
		+ "		then ifnull("
		+ "		atrb2.MaximumValue,"
		+ "		atrb.MaximumValue"
		+ "		)"
		+ "     else"
		+ "     sursed.MaximumValue"
		+ " 	end as MaximumValue,"
		+ "	sursed.SurveySectionEntrySynchronizationSourceId as SurveySectionEntrySynchronizationSourceId,"
		+ "	sursed.SynchronizationEntityElementId as SynchronizationEntityElementId, "
		+ "	sursed.SynchronizationFeatureEntityId as SynchronizationFeatureEntityId, "
		+ "	sursed.SynchronizationFeatureEntityElementId as SynchronizationFeatureEntityElementId, "
		+ "	sursed.VisibleTransformedFormula as VisibleTransformedFormula, "
		+ "	sursed.EnabledTransformedFormula as EnabledTransformedFormula, "
		+ "	sursed.RequiredTransformedFormula as RequiredTransformedFormula, "
		+ "	sursed.SurveyElementSaveModeId as SurveyElementSaveModeId, "
		+ "	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, "
		+ "	sursed.BarcodeScannerActionId as BarcodeScannerActionId,"
		+ "   sursed.ThresholdSetId as ThresholdSetId,"
		+ "   sursed.SynchronizationFromRuleSetId as SynchronizationFromRuleSetId,"  
		+ "   sursed.SynchronizationFromTransformedFormula as SynchronizationFromTransformedFormula,"  
		+ "   sursed.SynchronizationToRuleSetId as SynchronizationToRuleSetId,"
		+ "   sursed.SynchronizationToTransformedFormula as SynchronizationToTransformedFormula,"
		+ "   sursed.SortModeId as SortModeId,"
		+ "	sursed.MinimumValueTransformedFormula as MinimumValueTransformedFormula,"
		+ "   sursed.MaximumValueTransformedFormula as MaximumValueTransformedFormula,"
		+ "   sursed.SurveySectionEntryAuditModeId as SurveySectionEntryAuditModeId,"
		+ "   atrb.Format as ValueFormat, "
		+ "	sursed.TextColorTransformedFormula, "
		+ "	sursed.BackgroundColorTransformedFormula, "
		+ "	sursed.ScannerModeId "
    	+ "from "
    	+ "   dbo_SurveySectionEntryDefinition sursed "
    	+ "	left join dbo_Attribute atrb on atrb.AttributeId = sursed.EntityElementId and sursed.EntityId = 15 "
    	+ "	left join dbo_Attribute atrb2 on atrb2.AttributeId = atrb.ValuesFromEntityElementId and atrb.ValuesFromEntityId = 15 "
    	+ "where "
		+ "	sursed.SurveySectionEntryDefinitionId in (@SurveySectionEntryDefinitionId)";

	/**
	 * Lists the custom field entries attached to one definition; unlike SELECT_QUERY, its id is
	 * bound as a real integer parameter by findAssociatedValues.
	 */
	private static final String SELECT_SURVEY_CUSTOM_FIELD_ENTRY_FOR_COMBO_QUERY =
			"select \n" +
			"SurveyCustomFieldEntryId, \n" +
			"AssociatedValue, \n" +
			"Name \n" +
			"from \n" +
			"dbo_SurveyCustomFieldEntry \n" +
			"where \n" +
			"SurveySectionEntryDefinitionId = @SurveySectionEntryDefinitionId";

	/**
	 * The subquery picks a single section of the page with limit 1 and no ordering, so the result
	 * holds the entries of exactly one section, never of the whole page.
	 */
	private static final String SELECT_FIRST_ENTRY_DEFINITION_FOR_PAGE_QUERY =
			"select \n" +
			"	SurveySectionEntryDefinitionId from dbo_SurveySectionEntryDefinition ssed where\n" +
			"	ssed.SurveySectionDefinitionId = (select SurveySectionDefinitionId from dbo_SurveySectionDefinition where SurveyPageDefinitionId = @SurveyPageDefinitionId limit 1)";

	/**
	 * The repository identity goes to the base class, which supplies the _connector used by every
	 * query here.
	 */
	public SurveySectionEntryDefinitionRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		// prepareDataReader builds the reader by putting the id from the identity into
		// SELECT_QUERY, and this method must close it.
		IDataReader dataReader = prepareDataReader(entityIdentity);
		try
		{
			// The ordinals are resolved before the first row is read, so a column missing from the
			// select list fails here even when no row matches.
			int[] indexTable = this.createIndexTable(dataReader);
			SurveySectionEntryDefinition entry = null;
			// Only the first row is mapped; if the id has no row, the method returns null.
			if (dataReader.nextResult())
			{
				// The entity is created without a Survey, unlike those from findDefinitions, which
				// get the caller's survey.
				entry = new SurveySectionEntryDefinition(null);
				this.fillEntityWithData(entry, dataReader, indexTable);
				// Freshly loaded entities are marked Unchanged so that modify returns them as they
				// are.
				entry.setState(EntityState.Unchanged);
			}
			
			return entry;
		}
		finally
		{
			dataReader.close();
		}
	}
	
	/**
	 * additionalEntityElementId is not used. The key name must match the one prepareDataReader
	 * reads back, and the cast holds because find(EntityIdentity) returns only a
	 * SurveySectionEntryDefinition or null.
	 */
	@Override
	public SurveySectionEntryDefinition find(Integer surveySectionEntryDefinitionId, Integer additionalEntityElementId) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("SurveySectionEntryDefinitionId", surveySectionEntryDefinitionId);
		return (SurveySectionEntryDefinition) this.find(entityIdentity);
	}

	/**
	 * Returns a map from custom field entry id to a pair of name and associated value; a
	 * definition with no entries gives an empty map, and a repeated entry id keeps the last row
	 * read.
	 */
	public Map<Integer, Pair<String, Object>> findAssociatedValues(int surveySectionEntryDefinitionId) throws LibraryException {
		Map<Integer, Pair<String, Object>> result = new HashMap<Integer, Pair<String, Object>>();

		DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(SELECT_SURVEY_CUSTOM_FIELD_ENTRY_FOR_COMBO_QUERY);
		dbExecuteSingleQuery.addSingleParameter("@SurveySectionEntryDefinitionId", DbType.Integer, surveySectionEntryDefinitionId);

		IDataReader dataReader = _connector.executeReader(dbExecuteSingleQuery);

		// Ordinals are looked up once and reused for every row in the loop.
		int surveyCustomFieldEntryIdIdx = dataReader.getOrdinal("SurveyCustomFieldEntryId");
		int associatedValueIdx = dataReader.getOrdinal("AssociatedValue");
		int nameIdx = dataReader.getOrdinal("Name");

		while (dataReader.nextResult()) {
			Integer surveyCustomFieldEntryId = dataReader.getInt32(surveyCustomFieldEntryIdIdx);
			BigDecimal associatedValue = dataReader.getNReal(associatedValueIdx);
			String name = dataReader.getString(nameIdx);
			// The pair's first element is the display name and its second is the BigDecimal read
			// with getNReal, stored as Object.
			Pair<String, Object> item = new Pair<String, Object>(name, associatedValue);
			result.put(surveyCustomFieldEntryId, item);
		}
		dataReader.close();

		return result;
	}


	/**
	 * Maps every definition whose id is in the list, each bound to the given survey, which may be
	 * null.
	 */
	@NonNull
	public List<SurveySectionEntryDefinition> findDefinitions(@NonNull List<Integer> surveySectionEntryDefinitionIds, @Nullable Survey survey) throws Exception
	{
		List<SurveySectionEntryDefinition> result = new ArrayList<SurveySectionEntryDefinition>();
		// An empty id list returns an empty result without touching the database, since splicing
		// nothing into the in clause would leave an empty in () list.
		if (surveySectionEntryDefinitionIds.isEmpty() == false)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			// The ids are joined into one text list that replaces the placeholder inside in (...),
			// so the query matches any of them in a single round trip.
			String ids = CSVUtil.arrayListToString(surveySectionEntryDefinitionIds, true);
			String queryText = SELECT_QUERY.replace("@SurveySectionEntryDefinitionId", ids);
			query.setQueryTemplate(queryText);
			IDataReader dataReader = _connector.executeReader(query);
			try
			{
				int[] indexTable = this.createIndexTable(dataReader);
				// Rows come back in the database's order, not the order of the input list; ids
				// with no row are simply absent, and an id listed twice still yields a single row.
				while (dataReader.nextResult())
				{
					SurveySectionEntryDefinition entryDefinition = new SurveySectionEntryDefinition(survey);
					this.fillEntityWithData(entryDefinition, dataReader, indexTable);
					entryDefinition.setState(EntityState.Unchanged);
					result.add(entryDefinition);
				}
			}
			finally
			{
				dataReader.close();
			}
		}
		return result;
	}

	/**
	 * Returns the entry definition ids of one section on the given page; a null page id returns an
	 * empty list and runs no query.
	 */
	@NonNull
	public List<Integer> getDefinitionsForPageDefinition(@Nullable Integer surveyPageDefinitionId) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
		if (surveyPageDefinitionId != null)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_FIRST_ENTRY_DEFINITION_FOR_PAGE_QUERY);
			// The page id is bound as an integer parameter rather than spliced into the text.
			query.addSingleParameter("@SurveyPageDefinitionId", DbType.Integer, surveyPageDefinitionId);
			IDataReader dataReader = _connector.executeReader(query);
			int entrySurveyPageIdIdx = dataReader.getOrdinal("SurveySectionEntryDefinitionId");

			// Each row adds one entry id; a page whose sections have no entries gives an empty
			// list.
			while (dataReader.nextResult())
			{
				Integer surveySectionEntryDefinitionId = dataReader.getInt32(entrySurveyPageIdIdx);
				result.add(surveySectionEntryDefinitionId);
			}

			dataReader.close();
		}
		return result;
	}
	
	/**
	 * Saving is not supported: an Unchanged entity is returned unchanged, and any pending change
	 * or any other state raises a LibraryException.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws LibraryException
	{
		switch (item.getState())
		{
		case Unchanged:
		{
			return item;
		}
		case New:
		case Changed:
		case Deleted:
		{
			// The error text is looked up in the Dictionary by its key, with the given text as the
			// default message.
			throw new LibraryException(Dictionary.getInstance().translate(
					"b5f63018-a2d9-4da6-b977-f5d1c838dc4d",
					"Encja nie może zostać zmodyfikowana.",
					ContextType.Error));
		}
		default:
		{
			throw new LibraryException(Dictionary.getInstance().translate(
					"bc60c9b2-0839-46c5-b6bc-51adf7f20de2",
					"Nieobsługiwany stan encji.",
					ContextType.Error));
		}
		}
	}

	/**
	 * Returns the column ordinals in the fixed slot order that fillEntityWithData reads by index.
	 * This order differs from the select list: for example, slot 10 is DefaultValue, 11
	 * MinimumValue, 12 DefaultValueEntryId and 13 MaximumValue. A new column must be added at the
	 * same slot in both methods.
	 */
	private int[] createIndexTable(IDataReader dataReader)
	{
		int[] indexTable = new int[] { 
				dataReader.getOrdinal("SurveySectionEntryDefinitionId"),
				dataReader.getOrdinal("SurveySectionDefinitionId"),
				dataReader.getOrdinal("Name"),
				dataReader.getOrdinal("Description"),
				dataReader.getOrdinal("EntityId"),
				dataReader.getOrdinal("EntityElementId"),
				dataReader.getOrdinal("Sequence"),
				dataReader.getOrdinal("AttributeValueTypeId"), 
				dataReader.getOrdinal("EnabledRuleSetId"), 
				dataReader.getOrdinal("RequiredRuleSetId"),
				dataReader.getOrdinal("DefaultValue"),  
				dataReader.getOrdinal("MinimumValue"),
				dataReader.getOrdinal("DefaultValueEntryId"), 
				dataReader.getOrdinal("MaximumValue"),
				dataReader.getOrdinal("SurveySectionEntrySynchronizationSourceId"),
				dataReader.getOrdinal("SynchronizationEntityElementId"),
				dataReader.getOrdinal("SynchronizationFeatureEntityId"),
				dataReader.getOrdinal("SynchronizationFeatureEntityElementId"),
				dataReader.getOrdinal("VisibleRuleSetId"),
				dataReader.getOrdinal("VisibleTransformedFormula"),
				dataReader.getOrdinal("EnabledTransformedFormula"),
				dataReader.getOrdinal("RequiredTransformedFormula"),
				dataReader.getOrdinal("SurveyElementSaveModeId"),
				dataReader.getOrdinal("ValuesFromEntityElementId"),
				dataReader.getOrdinal("BarcodeScannerActionId"),
				dataReader.getOrdinal("ThresholdSetId"),
				dataReader.getOrdinal("SynchronizationFromRuleSetId"),
				dataReader.getOrdinal("SynchronizationFromTransformedFormula"),
				dataReader.getOrdinal("SynchronizationToRuleSetId"),
				dataReader.getOrdinal("SynchronizationToTransformedFormula"),
				dataReader.getOrdinal("SortModeId"),
				dataReader.getOrdinal("MinimumValueTransformedFormula"),
				dataReader.getOrdinal("MaximumValueTransformedFormula"),
				dataReader.getOrdinal("ValueFormat"),
				dataReader.getOrdinal("TextColorTransformedFormula"),
				dataReader.getOrdinal("BackgroundColorTransformedFormula"),
				dataReader.getOrdinal("SurveySectionEntryAuditModeId"),
				dataReader.getOrdinal("ScannerModeId")
		};
		return indexTable;
	}

	/**
	 * Reads the current row through the slots from createIndexTable and copies every value onto
	 * the entity. Nullable columns go through isDBNull checks or the getN* readers, while the
	 * entry id, section id and the enabled, required and visible rule set ids are read as plain
	 * ints.
	 */
	private void fillEntityWithData(SurveySectionEntryDefinition entity, IDataReader dataReader, int[] indexTable) throws Exception
	{
		int surveySectionEntryDefinitionId = dataReader.getInt32(indexTable[0]);
		int surveySectionDefinitionId = dataReader.getInt32(indexTable[1]);
		String name = dataReader.isDBNull(indexTable[2]) ? null : dataReader.getString(indexTable[2]);
		String description = dataReader.isDBNull(indexTable[3]) ? null : dataReader.getString(indexTable[3]);
		Integer entityId = dataReader.isDBNull(indexTable[4]) ? null : dataReader.getInt32(indexTable[4]);
		Integer entityElementId = dataReader.isDBNull(indexTable[5]) ? null : dataReader.getInt32(indexTable[5]);
		Integer sequence = dataReader.isDBNull(indexTable[6]) ? null : dataReader.getInt32(indexTable[6]);
		Integer attributeValueTypeId = dataReader.isDBNull(indexTable[7]) ? null : dataReader.getInt32(indexTable[7]);
		int enabledRuleSetId = dataReader.getInt32(indexTable[8]);
		int requiredRuleSetId = dataReader.getInt32(indexTable[9]);
		String defaultValue = dataReader.isDBNull(indexTable[10]) ? null : dataReader.getString(indexTable[10]);
		// The bounds are kept as text here, because their type depends on the attribute value type
		// chosen by the query.
		String minimumValueText = dataReader.isDBNull(indexTable[11]) ? null : dataReader.getString(indexTable[11]);
		Integer defaultValueEntryId = dataReader.isDBNull(indexTable[12]) ? null : dataReader.getInt32(indexTable[12]);
		String maximumValueText = dataReader.isDBNull(indexTable[13]) ? null : dataReader.getString(indexTable[13]);
		Integer surveySectionEntrySynchronizationSourceId = dataReader.isDBNull(indexTable[14]) ? null : dataReader.getInt32(indexTable[14]);
		Integer synchronizationEntityElementId = dataReader.isDBNull(indexTable[15]) ? null : dataReader.getInt32(indexTable[15]);
		Integer synchronizationFeatureEntityId = dataReader.isDBNull(indexTable[16]) ? null : dataReader.getInt32(indexTable[16]);
		Integer synchronizationFeatureEntityElementId = dataReader.isDBNull(indexTable[17]) ? null : dataReader.getInt32(indexTable[17]);
		int visibleRuleSetId = dataReader.getInt32(indexTable[18]);
		String visibleTransformedFormula = dataReader.getNString(indexTable[19]);
		String enabledTransformedFormula = dataReader.getNString(indexTable[20]);
		String requiredTransformedFormula = dataReader.getNString(indexTable[21]);		
		Integer surveyElementSaveModeId = dataReader.getNInt32(indexTable[22]);
		Integer valuesFromEntityElementId = dataReader.getNInt32(indexTable[23]);
		// The stored save mode id is turned into its enum here, so the entity holds the mode
		// rather than the raw id.
		SurveyElementSaveMode surveyElementSaveMode = SurveyElementSaveMode.getType(surveyElementSaveModeId);
		Integer barcodeScannerActionId = dataReader.getNInt32(indexTable[24]);
		// A missing barcode scanner action id maps to LackAction instead of going through getType.
		BarcodeScannerActionMode barcodeScanerAction = barcodeScannerActionId == null ? BarcodeScannerActionMode.LackAction : BarcodeScannerActionMode.getType(barcodeScannerActionId.intValue());
		Integer thresholdSetId = dataReader.getNInt32(indexTable[25]);
		Integer synchronizationFromRuleSetId = dataReader.getNInt32(indexTable[26]);
		String synchronizationFromTransformedFormulaText = dataReader.getNString(indexTable[27]);
		// The synchronization, bound and colour formulas are wrapped with SurveyFormula.create,
		// while the visible, enabled and required formulas stay as plain strings.
		SurveyFormula synchronizationFromTransformedFormula = SurveyFormula.create(synchronizationFromTransformedFormulaText);
		Integer synchronizationToRuleSetId = dataReader.getNInt32(indexTable[28]);
		String synchronizationToTransformedFormulaText = dataReader.getNString(indexTable[29]);
		// Sort mode uses an explicit isDBNull check, so a null column gives a null Integer.
		Integer sortModeId = (dataReader.isDBNull(indexTable[30])) ? null : dataReader.getInt32(indexTable[30]);
		SurveyFormula synchronizationToTransformedFormula = SurveyFormula.create(synchronizationToTransformedFormulaText);
		String minimumValueTransformedFormulaText = dataReader.getNString(indexTable[31]);
		SurveyFormula minimumValueTransformedFormula = SurveyFormula.create(minimumValueTransformedFormulaText);
		String maximumValueTransformedFormulaText = dataReader.getNString(indexTable[32]);
		SurveyFormula maximumValueTransformedFormula = SurveyFormula.create(maximumValueTransformedFormulaText);
		String valueFormat = dataReader.getNString(indexTable[33]);
		String textColorTransformedFormulaText = dataReader.getNString(indexTable[34]);
		SurveyFormula textColorTransformedFormula = SurveyFormula.create(textColorTransformedFormulaText);
		String backgroundColorTransformedFormulaText = dataReader.getNString(indexTable[35]);
		SurveyFormula backgroundColorTransformedFormula = SurveyFormula.create(backgroundColorTransformedFormulaText);
		Integer surveySectionEntryAuditModeId = dataReader.getNInt32(indexTable[36]);
		Integer scannerModeId = dataReader.getNInt32(indexTable[37]);
		
		entity.setId(surveySectionEntryDefinitionId);
		entity.setSurveySectionDefinitionId(surveySectionDefinitionId);
		entity.setName(name);
		entity.setDescription(description);
		entity.setEntityId(entityId);
		entity.setEntityElementId(entityElementId);
		entity.setSequence(sequence);
		entity.setAttributeValueTypeId(attributeValueTypeId);
		entity.setEnabledRuleSetId(enabledRuleSetId);
		entity.setRequiredRuleSetId(requiredRuleSetId);
		entity.setVisibleRuleSetId(visibleRuleSetId);
		entity.setDefaultValue(defaultValue);
		entity.setMinimumValueText(minimumValueText);		
		entity.setDefaultValueEntryId(defaultValueEntryId);
		entity.setMaximumValueText(maximumValueText);
		// The synchronization source id is turned into its enum before it is set.
		SurveySectionEntrySynchronizationSource surveySectionEntrySynchronizationSource = SurveySectionEntrySynchronizationSource
				.getType(surveySectionEntrySynchronizationSourceId);
		entity.setSurveySectionEntrySynchronizationSource(surveySectionEntrySynchronizationSource);
		entity.setSynchronizationEntityElementId(synchronizationEntityElementId);
		entity.setSynchronizationFeatureEntityId(synchronizationFeatureEntityId);
		entity.setSynchronizationFeatureEntityElementId(synchronizationFeatureEntityElementId);
		entity.setVisibleTransformedFormula(visibleTransformedFormula);
		entity.setEnabledTransformedFormula(enabledTransformedFormula);
		entity.setRequiredTransformedFormula(requiredTransformedFormula);
		entity.setSurveyElementSaveMode(surveyElementSaveMode);
		entity.setValuesFromEntityElementId(valuesFromEntityElementId);
		entity.setBarcodeScanerAction(barcodeScanerAction);
		entity.setThresholdSetId(thresholdSetId);
		entity.setSynchronizationFromRuleSetId(synchronizationFromRuleSetId);
		entity.setSynchronizationFromTransformedFormula(synchronizationFromTransformedFormula);
		entity.setSynchronizationToRuleSetId(synchronizationToRuleSetId);
		entity.setSynchronizationToTransformedFormula(synchronizationToTransformedFormula);
		entity.setSortModeId(sortModeId);
		entity.setMinimumValueTransformedFormula(minimumValueTransformedFormula);
		entity.setMaximumValueTransformedFormula(maximumValueTransformedFormula);
		entity.setValueFormat(valueFormat);
		entity.setTextColorTransformedFormula(textColorTransformedFormula);
		entity.setBackgroundColorTransformedFormula(backgroundColorTransformedFormula);
		entity.setSurveySectionEntryAuditModeId(surveySectionEntryAuditModeId);
		entity.setScannerModeId(scannerModeId);
	}

	/**
	 * Builds the single-row reader for find: the Integer under the key
	 * SurveySectionEntryDefinitionId is written into the query as text. A missing key causes a
	 * NullPointerException and a non-Integer value a ClassCastException.
	 */
	private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryText = SELECT_QUERY.replace("@SurveySectionEntryDefinitionId", 
			((Integer)entityIdentity.getKeys().get("SurveySectionEntryDefinitionId")).toString());		  
		
		query.setQueryTemplate(queryText);
		// The parameter list stays empty because the id is already part of the query text.
		query.setParameterList(parameterList);

		// The reader is returned open; find closes it in its finally block.
		IDataReader result = this._connector.executeReader(query);
		
		return result;
	}
}
