package mobile.touch.repository.survey;

import android.util.Pair;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    /**
     * Both labels are translated once, when the class loads, and reused on every call. They are
     * the only texts a text-typed availability lookup can return.
     */
    private static final String TrueTranslation = Dictionary.getInstance().translate("d4a5a57d-d556-47fb-b726-02f118131d09", "Tak", ContextType.UserMessage);
    private static final String FalseTranslation = Dictionary.getInstance().translate("f13e9b8f-f818-465f-b113-e13a37dd4438", "Nie", ContextType.UserMessage);

    /**
     * Looks up the availability recorded for this entry's product in the latest matching
     * availability-check document. The synchronization element id of the entry is used as the
     * document definition id.
     */
    public Object loadAvailabilityForSynchronizationSources(Survey survey, SurveySection surveySection, SurveySectionEntry surveySectionEntry) throws Exception
    {
        Object result = null;
        SurveySectionEntryDefinition sectionEntryDefinition = surveySectionEntry.getSurveySectionEntryDefinition();
        int attributeValueTypeId = sectionEntryDefinition.getAttributeValueTypeId();
        boolean isTextValueType = attributeValueTypeId == AttributeValueType.Text.getValue();

        DbExecuteSingleQuery executeQuery = new DbExecuteSingleQuery();

        List<DbParameter> parameters = new ArrayList<>();

        Integer documentDefinitionId = surveySectionEntry.getSynchronizationEntityElementId();

        // The query compares this parameter with 0. For text-typed entries it returns the true
        // label when Availability is 1 and the false label for any other value, including null.
        // For every other type it returns the raw Availability value.
        DbParameterSingleValue dbIsTextValueTypeParameter = createParameter("@IsTextValueType", DbType.Integer, isTextValueType);
        parameters.add(dbIsTextValueTypeParameter);

        DbParameterSingleValue dbTrueTranslationParameter = createParameter("@TrueTranslation", DbType.Text, TrueTranslation);
        parameters.add(dbTrueTranslationParameter);

        DbParameterSingleValue dbFalseTranslationParameter = createParameter("@FalseTranslation", DbType.Text, FalseTranslation);
        parameters.add(dbFalseTranslationParameter);

        DbParameterSingleValue dbDocumentDefinitionIdParameter = createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameters.add(dbDocumentDefinitionIdParameter);

        DbParameterSingleValue dbPartyRoleIdParameter = createParameter("@PartyRoleId", DbType.Integer, survey.getClientPartyRoleId());
        parameters.add(dbPartyRoleIdParameter);

        DbParameterSingleValue dbEntityIdParameter = createParameter("@EntityId", DbType.Integer, surveySection.getEntityId());
        parameters.add(dbEntityIdParameter);

        DbParameterSingleValue dbEntityElementIdParameter = createParameter("@EntityElementId", DbType.Integer, surveySection.getEntityElementId());
        parameters.add(dbEntityElementIdParameter);

        DbParameterSingleValue dbCreateDateParameter = createParameter("@CreateDate", DbType.DateTime, survey.getCreateDate());
        parameters.add(dbCreateDateParameter);

        //Filter returned availability document by linked ConcernsEntityId / ConcernsEntityElementId.
        DbParameterSingleValue dbConcernsEntityElementId = createParameter("@ConcernsEntityElementId", DbType.Integer, survey.getConcernsEntityElementId());
        parameters.add(dbConcernsEntityElementId);

        DbParameterSingleValue dbConcernsEntityId = createParameter("@ConcernsEntityId", DbType.Integer, survey.getConcernsEntityId());
        parameters.add(dbConcernsEntityId);

        // The inner query keeps only the single newest qualifying document created on the same
        // calendar day as the survey, so earlier checks from that day are never used. Null
        // concerns ids on either side compare as 0, so a survey with no concerns link matches only
        // documents whose link is null or 0. Only definitions with AllowProductMultiplication = 0
        // can supply a value.
        String queryTemplate = "SELECT " +
                "	case when (@IsTextValueType = 0) " +
                "		then ac.Availability   " +
                "		else " +
                "			case when (ac.Availability = 1) " +
                "				then @TrueTranslation " +
                "				else @FalseTranslation " +
                "			end " +
                "	end as Availability" +
                " FROM (" +
                "		SELECT " +
                "		DocumentId, " +
                "		DocumentDefinitionId, " +
                "		ClientPartySummaryId, " +
                "		CreateDate " +
                "	FROM dbo_Document d " +
                "		JOIN dbo_PartySummary ps ON d.ClientPartySummaryId = ps.PartySummaryId " +
                "	WHERE " +
                "		ps.PartyRoleId = @PartyRoleId " +
                "		and date(d.CreateDate) = date(@CreateDate) " +
                "		AND d.DocumentDefinitionId = @DocumentDefinitionId " +
                "		AND " +
                "		( " +
                "			d.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))" +
                "			OR EXISTS " +
                "			( " +
                "				SELECT 1 FROM dbo_Document WHERE RelatedAvailabilityDocumentId = d.DocumentId AND StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (2,4,5))) " +
                "		) " +
                "		and ifnull(d.ConcernsEntityId, 0) =  ifnull(@ConcernsEntityId,0) " +
                "		and ifnull(d.ConcernsEntityElementId, 0) =  ifnull(@ConcernsEntityElementId,0) " +
                "	ORDER BY CreateDate DESC " +
                "	LIMIT 1 " +
                ") as d " +
                "	JOIN dbo_DocumentDefinition dd ON dd.DocumentDefinitionId = d.DocumentDefinitionId " +
                "	JOIN dbo_AvailabilityCheckDocumentLine ac ON d.DocumentId = ac.DocumentId " +
                "	LEFT OUTER JOIN dbo_ProductCatalogEntry pte ON pte.ProductCatalogEntryId = ac.ProductCatalogEntryId where " +
                "	( " +
                "		(pte.ProductCatalogEntryId = @EntityElementId and @EntityId = 84) " +
                "		OR " +
                "		(pte.ProductId = @EntityElementId and @EntityId = 82) " +
                "	) " +
                "	and dd.AllowProductMultiplication = 0  ";

        executeQuery.setQueryTemplate(queryTemplate);
        executeQuery.setParameterList(parameters);
        IDataReader reader = _connector.executeReader(executeQuery);

        // Only the first row is read. If several lines of the chosen document match the product
        // filter, the rest are ignored. When nothing matches, the method returns null.
        if (reader.nextResult())
        {
            result = reader.getValue(0);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the newest survey, by CreateDate, that has one of the given definitions and the
     * given client and whose status carries marker definition 5. Surveys from the given
     * communication are skipped, but surveys with no communication are still candidates. Returns
     * null when none qualifies.
     */
    public Survey loadLastLockedSurvey(Integer clientPartyRoleId, Integer communicationId, List<Integer> surveyDefinition) throws Exception
    {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbParameterClientId = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        parameters.add(dbParameterClientId);

        DbParameterSingleValue dbParameterCommunicationId = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
        parameters.add(dbParameterCommunicationId);


        String arrayListToString = CSVUtil.arrayListToString(surveyDefinition);
        String queryTemplate = "SELECT " +
                "sur.SurveyId, " +
                "sur.SurveyDefinitionId, " +
                "sur.StatusId, " +
                "sur.CreatorPartyRoleId, " +
                "sur.ClientPartyRoleId, " +
                "sur.Remarks, " +
                "sur.CreateDate, " +
                "sur.CommunicationId, " +
                "sur.LinkedEntityId, " +
                "sur.LinkedEntityElementId, " +
                "sur.SystemCreateDate," +
                "sur.TotalTimeSpent," +
                "sur.ConcernsEntityId, " +
                "sur.ConcernsEntityElementId, " +
                "sur.AuditedSurveyId, " +
                " sur.IsEffective " +
                "FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
                "WHERE " +
                "sur.SurveyDefinitionId in (@SurveyDefinitionIds) " +
                "and sur.ClientPartyRoleId = @ClientPartyRoleId " +
                "and (sur.CommunicationId is null or sur.CommunicationId <> @CommunicationId) " +
                "ORDER BY sur.CreateDate DESC LIMIT 1";

        // The definition ids are written into the SQL text instead of being bound, because an IN
        // list cannot be passed as one single-value parameter. This replace has to run on the
        // finished template, before it is set on the query.
        queryTemplate = queryTemplate.replace("@SurveyDefinitionIds", arrayListToString);

        executeSingleQuery.setQueryTemplate(queryTemplate);
        executeSingleQuery.setParameterList(parameters);

        IDataReader resultSet = _connector.executeReader(executeSingleQuery);
        int[] indexes = createIndexTable(resultSet);

        Survey result = null;

        if (resultSet.nextResult())
        {
            result = createEntityWithData(resultSet, indexes, null);
            // An id of 0 read back from the row is treated as not yet persisted, so the entity is
            // marked New.
            if (result.getId() == 0)
            {
                result.setState(EntityState.New);
            }
        }

        resultSet.close();

        return result;
    }

    /**
     * Builds a map of page definition id, then section definition id, then section natural key,
     * then entry definition id, mapping to the pair (entry id, stored value). It covers every
     * entry of the survey. A survey with no entries gives an empty map.
     */
    public Map<Integer, Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> loadLastSurveyEntries(
            Integer surveyId) throws LibraryException
    {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbReportAssignmentIdParameter = createParameter("@SurveyId", DbType.Integer, surveyId);
        parameters.add(dbReportAssignmentIdParameter);

        String queryTemplate =
                "select  " +
                        "sp.SurveyPageDefinitionId, " +
                        "ss.SurveySectionDefinitionId, " +
                        "sse.SurveySectionEntryDefinitionId, " +
                        "ss.EntityId, " +
                        "ss.EntityElementId, " +
                        "ss.LineEntityId, " +
                        "ss.LineEntityElementId, " +
                        "sse.Value," +
                        "sse.SurveySectionEntryId" +
                        " from " +
                        " dbo_SurveySectionEntry sse " +
                        "join dbo_SurveySection ss on sse.SurveySectionId = ss.SurveySectionId " +
                        "join dbo_SurveyPage sp on ss.SurveyPageId = sp.SurveyPageId " +
                        "where " +
                        " SurveyId = @SurveyId";

        executeSingleQuery.setQueryTemplate(queryTemplate);
        executeSingleQuery.setParameterList(parameters);

        IDataReader resultSet = _connector.executeReader(executeSingleQuery);

        // Column positions are resolved once, before the loop, and reused for every row.
        int surveyPageDefinitionIdColIdx = resultSet.getOrdinal("SurveyPageDefinitionId");
        int surveySectionDefinitionIdColIdx = resultSet.getOrdinal("SurveySectionDefinitionId");
        int surveySectionEntryDefinitionIdColIdx = resultSet.getOrdinal("SurveySectionEntryDefinitionId");
        int entityIdColIdx = resultSet.getOrdinal("EntityId");
        int entityElementIdColIdx = resultSet.getOrdinal("EntityElementId");
        int lineEntityIdColIdx = resultSet.getOrdinal("LineEntityId");
        int lineEntityElementIdColIdx = resultSet.getOrdinal("LineEntityElementId");
        int valueColIdx = resultSet.getOrdinal("Value");
        int surveySectionEntryIdColIdx = resultSet.getOrdinal("SurveySectionEntryId");

        Map<Integer, Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> result = new HashMap<>();

        while (resultSet.nextResult())
        {
            Integer surveyPageDefinitonId = resultSet.getInt32(surveyPageDefinitionIdColIdx);

            Integer surveySectionDefinitionId = resultSet.getInt32(surveySectionDefinitionIdColIdx);

            // Null ids become -1, so the natural key never holds null and sections without an
            // entity or line share the same key values.
            Integer entityId = resultSet.isDBNull(entityIdColIdx) ? -1 : resultSet.getInt32(entityIdColIdx).intValue();
            Integer entityElementId = resultSet.isDBNull(entityElementIdColIdx) ? -1 : resultSet.getInt32(entityElementIdColIdx).intValue();
            Integer lineEntityId = resultSet.isDBNull(lineEntityIdColIdx) ? -1 : resultSet.getInt32(lineEntityIdColIdx).intValue();
            Integer lineEntityElementId = resultSet.isDBNull(lineEntityElementIdColIdx) ? -1 : resultSet.getInt32(lineEntityElementIdColIdx).intValue();

            // A null stored value stays null in the pair rather than becoming text.
            String value = resultSet.isDBNull(valueColIdx) ? null : resultSet.getString(valueColIdx);

            Integer surveySectionEntryDefinitionId = resultSet.getInt32(surveySectionEntryDefinitionIdColIdx);
            Integer surveySectionEntryId = resultSet.getInt32(surveySectionEntryIdColIdx);

            //poziom strony ankiety
            Map<Integer, Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> sectionKeyMap =
                    result.get(surveyPageDefinitonId);
            if (sectionKeyMap == null)
            {
                sectionKeyMap = new HashMap<>();
                result.put(surveyPageDefinitonId, sectionKeyMap);
            }

            //poziom definicji sekcji ankiety
            Map<Survey.SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> sectionEntryMap =
                    sectionKeyMap.get(surveySectionDefinitionId);
            if (sectionEntryMap == null)
            {
                sectionEntryMap = new HashMap<>();
                sectionKeyMap.put(surveySectionDefinitionId, sectionEntryMap);
            }

            //poziom sekcji ankiety(unikalne połączenie klucza naturalnego)
            Survey.SurveySectionSynchronizationKey surveySectionNaturalKey = new Survey.SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);
            Map<Integer, Pair<Integer, String>> sectionEntryDefinitionMap = sectionEntryMap.get(surveySectionNaturalKey);

            if (sectionEntryDefinitionMap == null)
            {
                sectionEntryDefinitionMap = new HashMap<>();
                sectionEntryMap.put(surveySectionNaturalKey, sectionEntryDefinitionMap);
            }

            //(poziom definicji wartości atrybutu)
            Pair<Integer, String> valueSectionEntryPair = new Pair<>(surveySectionEntryId, value);
            // If two rows fall on the same entry definition under the same page, section
            // definition and natural key, the later row replaces the earlier one.
            sectionEntryDefinitionMap.put(surveySectionEntryDefinitionId, valueSectionEntryPair);
        }

        resultSet.close();
        return result;
    }

    /**
     * Returns the creator party role id and the create date of the survey. It returns null for a
     * null id, without querying, and also when no survey has that id.
     */
    public Pair<Integer, Date> loadSurveyUserAndCreateDate(Integer surveyId) throws Exception
    {
        Pair<Integer, Date> result = null;

        if (surveyId != null)
        {
            DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
            List<DbParameter> parameters = new ArrayList<DbParameter>();

            DbParameterSingleValue dbReportAssignmentIdParameter = new DbParameterSingleValue("@SurveyId", DbType.Integer, surveyId);
            parameters.add(dbReportAssignmentIdParameter);

            String queryTemplate = "select CreatorPartyRoleId, CreateDate from dbo_Survey where SurveyId = @SurveyId";

            executeSingleQuery.setQueryTemplate(queryTemplate);
            executeSingleQuery.setParameterList(parameters);

            IDataReader resultSet = _connector.executeReader(executeSingleQuery);

            int userIdIdx = resultSet.getOrdinal("CreatorPartyRoleId");
            int createDateIdx = resultSet.getOrdinal("CreateDate");

            if (resultSet.nextResult())
            {
                Integer userId = resultSet.getInt32(userIdIdx);
                Date createDate = resultSet.getDateTime(createDateIdx);
                result = Pair.create(userId, createDate);
            }

            resultSet.close();
        }

        return result;
    }

}
