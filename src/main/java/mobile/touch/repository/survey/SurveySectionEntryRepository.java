/*
 * Loads and stores survey section entries, the per-question answers of a survey section, through
 * the inherited connector and SQL templates held as constants. Reads go through createIndexTable,
 * which maps ten column names to ordinals, and fillEntityWithData, which builds a
 * SurveySectionEntry from one row and, for stored rows, also loads its selected values and binary
 * values from two companion repositories. findAll lists every entry definition of a section
 * definition, marks rows with no stored entry as New, and can pre-fill them from an audited
 * section or a previous survey. modify runs in a transaction, chooses insert, update or delete
 * from the entity state and save mode, then saves the companion collections under the same id. The
 * remaining queries find earlier ready surveys and read their answers.
 */
package mobile.touch.repository.survey;

import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.ValueFormatter;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.TouchRuleOperatorSurveyValueHistoricalDataUsage;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for SurveySectionEntry rows. The generic type is EntityElement, so find and modify
 * take or return the base type and cast to SurveySectionEntry inside.
 */
public class SurveySectionEntryRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{  
    /**
     * Key passed to TablePoolRepository.getNextUniqueId in modify to draw the id of a new entry;
     * the insert supplies that id itself.
     */
    private static final String TableName = "dbo_SurveySectionEntry";
    
    /**
     * Eleven columns, each filled from the parameter of the same name built by createParams. When
     * a New entry is saved, the id comes from the table pool, not from the entity.
     */
    private static final String InsertQuery = 
        "insert into dbo_SurveySectionEntry " +
            "(SurveySectionEntryId, SurveySectionId, SurveySectionEntryDefinitionId, Value, IsRequired, IsEnabled, AuditedSurveySectionEntryId, IsVisible, ThresholdId, TextColor, BackgroundColor ) " +
        "values " +
            "(@SurveySectionEntryId, @SurveySectionId, @SurveySectionEntryDefinitionId, @Value, @IsRequired, @IsEnabled, @AuditedSurveySectionEntryId, @IsVisible, @ThresholdId, @TextColor, @BackgroundColor)";
    
    private static final String UpdateQuery =
        "update dbo_SurveySectionEntry " +
        "set " +
            "SurveySectionId = @SurveySectionId, " +
            "SurveySectionEntryDefinitionId = @SurveySectionEntryDefinitionId, " +
            "Value = @Value, " +
            "IsRequired = @IsRequired, " +
            "IsEnabled = @IsEnabled, " +
            "AuditedSurveySectionEntryId = @AuditedSurveySectionEntryId, " +
            "IsVisible = @IsVisible, " +
            " ThresholdId = @ThresholdId," +
            "TextColor = @TextColor, " +
            "BackgroundColor = @BackgroundColor " +
        "where " +
            "SurveySectionEntryId = @SurveySectionEntryId";
    
    /**
     * Has no where clause of its own: prepareDataReader passes it through bindParameters together
     * with the requested identity. Its aliases must include all ten names that createIndexTable
     * looks up.
     */
    private static final String SelectQuery = 
        "select " +
            "surse.SurveySectionEntryId, " +
            "surse.SurveySectionId, " +
            "surse.SurveySectionEntryDefinitionId, " +
            "surse.Value, " +
            "surse.IsEnabled, " +
            "surse.IsRequired, " +
            "sursed.EnabledRuleId, " +
            "sursed.RequiredRuleId, " + 
            "surse.IsVisible as IsVisible, " +
            "surse.ThresholdId," +
            "surse.TextColor, " +
            "surse.BackgroundColor " +
        "from dbo_SurveySectionEntry surse " +
        "inner join dbo_SurveySectionEntryDefinition sursed " +
            "on sursed.SurveySectionEntryDefinitionId = surse.SurveySectionEntryDefinitionId";
    
    /** Zapytanie do pobierania wartości z wcześniejszych ankiet. */
    private static final String SelectSurveyValueQuery =
        "select \n" + 
            "\tsurse.SurveySectionEntryId as SurveySectionEntryId, \n" +
            "\tsurse.SurveySectionId as SurveySectionId, \n" + 
            "\tsurse.SurveySectionEntryDefinitionId as SurveySectionEntryDefinitionId, \n" + 
            "\tsurse.Value as Value, \n" + 
            "\tsurse.IsEnabled as IsEnabled, \n" + 
            "\tsurse.IsRequired as IsRequired, \n" + 
            "\tsurse.IsVisible as IsVisible, \n" + 
            "\tcase when \n" + 
            "\tsursld.SurveySectionLineDefinitionId is null or sursld.SurveySectionLineModeId = 2 \n" + 
            "\tthen null else surs.EntityId end as EntityId, \n" + 
            "\tcase when \n" + 
            "\tsursld.SurveySectionLineDefinitionId is null or sursld.SurveySectionLineModeId = 2 \n" + 
            "\tthen null else surs.EntityElementId end as EntityElementId, \n" + 
            "\tsurse.ThresholdId" +
            "," +
            "\tsurse.TextColor, " +
            "\tsurse.BackgroundColor " +
            "from dbo_SurveySectionEntry surse \n" + 
            "\tinner join dbo_SurveySection surs on surs.SurveySectionId = surse.SurveySectionId \n" + 
            "\tinner join dbo_SurveyPage surp on surp.SurveyPageId = surs.SurveyPageId \n" + 
            "\tleft outer join dbo_SurveySectionLineDefinition sursld on surs.LineEntityId = 172 and surs.LineEntityElementId = sursld.SurveySectionLineDefinitionId \n" + 
            "where surp.SurveyId in (@SurveyIds) #line_condition# and surse.SurveySectionEntryDefinitionId = @SurveySectionEntryDefinitionId \n" + 
            "order by surse.SurveySectionEntryId ";
  
    /** Zapytanie o identyfikator ostatniej gotowej ankiety. */
    private static final String SelectLastSurveyIdsQuery =
        "select distinct  \n" +
        "    sur.SurveyId  \n" +
        "from dbo_Survey sur \n" +
        "inner join dbo_StatusMarker sm on sm.StatusId = sur.StatusId and sm.StatusMarkerDefinitionId = 5 /*StatusMarkerDefinitionReady*/ \n" +
        "where \n" +
        "    nullif(sur.SurveyId,@SurveyId) is not null \n" +
        "    and sur.SurveyDefinitionId = @SurveyDefinitionId \n" +
        "    and sur.ClientPartyRoleId = @ClientPartyRoleId  \n" +
        "    and nullif(@ConcernsEntityId, sur.concernsEntityId) is null \n" +
        "    and nullif(@ConcernsEntityElementId, sur.concernsEntityElementId) is null  \n" +
        "    and nullif(@LinkedEntityId,ifnull(sur.linkedEntityId,@LinkedEntityId)) is null \n" +
        "    and nullif(@LinkedEntityElementId,ifnull(sur.linkedEntityElementId,@LinkedEntityElementId)) is null \n" +
        "    and (@PartyRoleId is null or @PartyRoleId = sur.CreatorPartyRoleId)  \n" +
        "    and \n" +
        "    (\n" +
        "        (@StartDate is null and @EndDate is null)\n" +
        "        or\n" +
        "        (ifnull(@StartDate,sur.CreateDate) <= sur.CreateDate and ifnull(@EndDate, sur.CreateDate) >= sur.CreateDate)\n" +
        "    )\n" +
        "\t and (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n" +
        "order by sur.CreateDate desc limit 1";
          
    /** Zapytanie o identyfikatory gotowych ankiet z dnia ostatniej ankiety w zadanym zakresie dat. */
    private static final String SelectReadySurveyIdsQuery =
        "select distinct \n" +
        "\tsur.SurveyId \n" +
        "from dbo_Survey sur \n" +
        " join dbo_SurveyDefinition sd on sd.SurveyDefinitionId = sur.SurveyDefinitionId\n" +
        " inner join dbo_StatusMarker sm on sm.StatusId = sur.StatusId and sm.StatusMarkerDefinitionId = 5 /*StatusMarkerDefinitionReady*/\n" +
        " where nullif(sur.SurveyId,@SurveyId) is not null and sur.SurveyDefinitionId = @SurveyDefinitionId  and ((sur.ClientPartyRoleId = @ClientPartyRoleId) OR (sur.ClientPartyRoleId IS NULL AND sur.CreatorPartyRoleId = @CreatorPartyRoleId)) \n" +
        " and (nullif(@ConcernsEntityId, sur.concernsEntityId) is null or sd.IsUserSurvey=1)\n" +
        " and (nullif(@ConcernsEntityElementId, sur.concernsEntityElementId) is null or sd.IsUserSurvey=1)\n" +
        " and (@CreatorPartyRoleId is null or case when sd.IsUserSurvey=1 then sur.CreatorPartyRoleId = @CreatorPartyRoleId else 1=1 end) \n" +
        " and nullif(@LinkedEntityId,ifnull(sur.linkedEntityId,@LinkedEntityId)) is null and nullif(@LinkedEntityElementId,ifnull(sur.linkedEntityElementId,@LinkedEntityElementId)) is null \n" +
        " and date(sur.CreateDate) = (select date(sur.CreateDate) \n" +
        " from dbo_Survey sur \n" +
        " join dbo_SurveyDefinition sd on sd.SurveyDefinitionId = sur.SurveyDefinitionId\n" +
        " inner join dbo_StatusMarker sm on sm.StatusId = sur.StatusId and sm.StatusMarkerDefinitionId = 5 /*StatusMarkerDefinitionReady*/ \n" +
        " where nullif(sur.SurveyId,@SurveyId) is not null and sur.SurveyDefinitionId = @SurveyDefinitionId \n" +
        " and ((sur.ClientPartyRoleId = @ClientPartyRoleId) OR (sur.ClientPartyRoleId IS NULL AND sur.CreatorPartyRoleId = @CreatorPartyRoleId)) \n" +
        " and sur.CreateDate between @DateStart and @DateEnd \n" +
        " and (nullif(@ConcernsEntityId, sur.concernsEntityId) is null or sd.IsUserSurvey=1)\n" +
        " and (nullif(@ConcernsEntityElementId, sur.concernsEntityElementId) is null or sd.IsUserSurvey=1)\n" +
        " and (@CreatorPartyRoleId is null or case when sd.IsUserSurvey=1 then sur.CreatorPartyRoleId = @CreatorPartyRoleId else 1=1 end) \n" +
        " and nullif(@LinkedEntityId,ifnull(sur.linkedEntityId,@LinkedEntityId)) is null and nullif(@LinkedEntityElementId,ifnull(sur.linkedEntityElementId,@LinkedEntityElementId)) is null \n" +
        " order by sur.CreateDate desc limit 1) \n" +
        "and (@PartyRoleId is null or @PartyRoleId = sur.CreatorPartyRoleId) ";
            
              
    /** Zapytanie do pobierania wartości z dzisiejszych ankiet. */
    private static final String SelectValuesFromSurveysQuery =
            "SELECT distinct \n" +
            "    ifnull(prdce1.ProductId, ifnull(prd.ProductId, ss.EntityElementId)) as ProductId, \n" +
            "    sse.Value as Value \n" +
            "FROM dbo_Survey s \n" +
            "    join dbo_StatusMarker sm on sm.StatusId = s.StatusId \n" +
            "    join dbo_SurveyPage sp on sp.SurveyId = s.SurveyId \n" +
            "    join dbo_SurveySection ss on ss.SurveyPageId = sp.SurveyPageId \n" +
            "    join dbo_SurveySectionEntry sse on sse.SurveySectionId = ss.SurveySectionId \n" +
            "    join dbo_SurveyPageDefinition spd on spd.SurveyPageDefinitionId = sp.SurveyPageDefinitionId \n" +
            "    join dbo_SurveySectionDefinition ssd on ssd.SurveySectionDefinitionId = ss.SurveySectionDefinitionId \n" +
            "    join dbo_SurveySectionLineDefinition ssld on ssld.SurveySectionDefinitionId = ssd.SurveySectionDefinitionId \n" +
            "    join dbo_SurveySectionEntryDefinition ssed on ssed.SurveySectionEntryDefinitionId = sse.SurveySectionEntryDefinitionId \n" +
            "    left outer join dbo_ProductCatalog pc on pc.ProductCatalogId = ssld.EntityElementId and ssld.EntityId = 80 and ssld.SurveySectionLineModeId = 7 \n" +
            "    left outer join dbo_ProductScopeType pst on pst.ProductScopeTypeId = ssld.EntityElementId and ssld.EntityId = 255 and ssld.SurveySectionLineModeId = 5 \n" +
            "    left outer join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = ssld.EntityElementId and ssld.EntityId = 84 and ssld.SurveySectionLineModeId = 2 \n" +
            "\t left outer join dbo_ProductCatalogEntry prdce1 on prdce1.ProductCatalogEntryId = ss.EntityElementId and ss.EntityId = 84 " +
            "    left outer join dbo_ProductCatalog pce on pce.ProductCatalogId = prdce.ProductCatalogId \n" +
            "    left outer join dbo_Product prd on prd.ProductId = ss.EntityElementId and ssld.EntityId = 109 and ssld.SurveySectionLineModeId = 13 \n" +
            "WHERE \n" +
            "    s.CreatorPartyRoleId = @UserId \n" +
            "    and s.ClientPartyRoleId = @ClientPartyRoleId \n" +
            "    and date(s.CreateDate) = date('now','localtime') \n" +
            "    and sm.StatusMarkerDefinitionId = 5 \n" +
            "    and (pc.ContainsProductTypeId = @ProductTypeId or pst.ProductTypeId = @ProductTypeId or pce.ContainsProductTypeId = @ProductTypeId or prd.ProductTypeId = @ProductTypeId) \n" +
            "    and ssed.AttributeValueTypeId in (@AttributeValueType) \n" +
            "    and ssed.EntityId = 15 \n" +
            "    and ssed.EntityElementId = @AttributeId \n" +
            "group by ss.EntityElementId \n";

    private static final String DeleteCollectionQuery =
	            "delete from dbo_SurveySectionEntry where SurveySectionId in (@SurveySectionIdCollection)";


    /**
     * Uses the same textual placeholder. deleteCollection runs this first to learn which entry ids
     * the sections hold before any row is removed.
     */
    private static final String SelectSurveySectionEntryIdCollectionQuery =
	            "select distinct SurveySectionEntryId from dbo_SurveySectionEntry where SurveySectionId in (@SurveySectionIdCollection)";

    /**
     * Removes one entry by id; deleteEntity binds the entity's current id.
     */
    private static final String DeleteQuery =
            "delete from dbo_SurveySectionEntry where SurveySectionEntryId = @SurveySectionEntryId";

    private static final String SelectAllQuery = "select " +
            "\tifnull(surse.SurveySectionEntryId, 0) as SurveySectionEntryId, " +
            "\tifnull(surse.SurveySectionId, 0) as SurveySectionId, " +
            "\tsursed.SurveySectionEntryDefinitionId, " +
            "\tsurse.Value, " +
            "\tsurse.IsEnabled, " +
            "\tsurse.IsRequired, "+
            "\tsursed.Sequence as seq, " +
            "\tsurse.IsVisible as IsVisible, " +
            "   surse.ThresholdId, " +
            "\tsurse.TextColor, " +
            "\tsurse.BackgroundColor " +
            "from " +
            "\tdbo_SurveySectionEntryDefinition sursed " +
            "\tleft join dbo_SurveySectionEntry surse " +
            "on surse.SurveySectionEntryDefinitionId = sursed.SurveySectionEntryDefinitionId " +
            "and surse.SurveySectionId = @SurveySectionId " +
            "where " +
            "\tsursed.SurveySectionDefinitionId = @SurveySectionDefinitionId " +
            "Order By seq asc";
    
    /**
     * Shared instance used only by modify to write binary values; the load path and
     * deleteCollection create their own instances.
     */
    private final SurveySectionEntryBinaryValueRepository _binaryValueRepository = new SurveySectionEntryBinaryValueRepository(null);
    /**
     * Shared instance used only by modify to write selected values; loading and deleteCollection
     * build separate instances.
     */
    private final SurveySectionEntrySelectedValueRepository _selectedValueRepository = new SurveySectionEntrySelectedValueRepository(null);
    
    /**
     * The identity goes to the generic base repository; every companion repository created in this
     * class gets a null identity instead.
     */
    public SurveySectionEntryRepository(RepositoryIdentity repositoryIdentity) 
            throws Exception
    {
        super(repositoryIdentity);
    }
    
    /**
     * Deletes all entries of the sections in idsCollection, which must be comma-separated section
     * ids as text, since it is spliced into both queries. Order matters: entry ids are collected
     * first, then the selected values and binary values of those entries are removed, and only
     * then the entries. Once the entry rows are gone, their ids could no longer be found.
     */
    public void deleteCollection(String idsCollection) throws Exception {
	    List<Integer> surveySectionEntryIdList = new ArrayList<Integer>();

	    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

	    query.setQueryTemplate(SelectSurveySectionEntryIdCollectionQuery.replace("@SurveySectionIdCollection", idsCollection));

	    IDataReader reader = this._connector.executeReader(query);

	    int surveySectionEntryIdOrdinal = reader.getOrdinal("SurveySectionEntryId");

	    // nextResult moves to the next row and returns false after the last one, so an empty
	    // result leaves the list empty.
	    while (reader.nextResult())
	    {
	        int surveySectionEntryId = reader.getInt32(surveySectionEntryIdOrdinal);

	        surveySectionEntryIdList.add(surveySectionEntryId);
	    }

	    // The reader is closed before the delete statements run on the same connector.
	    reader.close();

        // The collected entry ids, joined into comma-separated text and handed to both companion
        // repositories.
        final String elementCollectionText = CSVUtil.arrayListToString(surveySectionEntryIdList);

        SurveySectionEntrySelectedValueRepository valueRepository = new SurveySectionEntrySelectedValueRepository(null);

        valueRepository.deleteCollection(elementCollectionText);

        SurveySectionEntryBinaryValueRepository binaryValueRepository = new SurveySectionEntryBinaryValueRepository(null);

        binaryValueRepository.deleteCollection(elementCollectionText);

        DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();

        // Finally the entries themselves, using the caller's section id list once more.
        deleteQuery.setQueryTemplate(DeleteCollectionQuery.replace("@SurveySectionIdCollection", idsCollection));

        this._connector.executeNonQuery(deleteQuery);
    }

    /**
     * Loads one entry by identity with SelectQuery. Only the first row is read, and null is
     * returned when none matches. No definition collection and no survey definition id are
     * supplied, so the definition is set by id alone. Id 0 marks the entity New; any other id
     * marks it Unchanged.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) 
             throws Exception
    {
        IDataReader reader = this.prepareDataReader(entityIdentity);

        int[] idx = this.createIndexTable(reader);

        SurveySectionEntry entity = null;
        
        if (reader.nextResult())
        {
            entity = new SurveySectionEntry(null);

            this.fillEntityWithData(entity, reader, idx, null, null);
            
            if (entity.getId() == 0)
            {
                entity.setState(EntityState.New);
            }
            else
            {
                entity.setState(EntityState.Unchanged);
            }
        }

        reader.close();
        
        return entity;
    }
    
    /**
     * Returns one entry per definition of surveySectionDefinitionId, in definition Sequence order,
     * bound to section. Stored entries come back Unchanged; the rest are New with id 0 and may be
     * pre-filled from the audited section's entry with the same definition.
     * surveySectionEntryDefinitionCollection acts as a cache, and definitions missing from it are
     * added as rows are read. section must not be null and must reach its survey, which supplies
     * the definition id, the penultimate entries and the communication.
     */
    @SuppressWarnings("unchecked")
	public List<SurveySectionEntry> findAll(int surveySectionId, int surveySectionDefinitionId, SurveySection section, SparseArray<SurveySectionEntryDefinition> surveySectionEntryDefinitionCollection)
        throws Exception
    {
        List<SurveySectionEntry> result = new ArrayList<SurveySectionEntry>();
        Integer auditedSurveySectionId = section.getAuditedSurveySectionId();
        Integer surveyDefinitionId = section.getSurvey().getDefinitionId();
        // Audited entries keyed by definition id. The array is empty when the section has no
        // audited section id, and every later lookup then returns null.
        SparseArray<SurveySectionEntry> auditesSurveyEntries = this.loadForAuditedSurvey(auditedSurveySectionId,
																						surveySectionDefinitionId,
																						surveyDefinitionId);
        // Map from definition id to a pair used as the default value of a previous answer. A null
        // map or a missing key skips the previous-answer step below.
        Map<Integer, Pair<Integer, String>> penultimateEntries = section.getSurvey().
                getPenultimateEntries(section.getSurveyPageDefinitionId(), section);
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue surveySectionIdParam = createParameter("@SurveySectionId", DbType.Integer, surveySectionId);

        parameterList.add(surveySectionIdParam);

        DbParameterSingleValue surveySectionDefinitionIdParam = createParameter("@SurveySectionDefinitionId", DbType.Integer, surveySectionDefinitionId);

        parameterList.add(surveySectionDefinitionIdParam);

        query.setQueryTemplate(SelectAllQuery);

        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        int[] idx = this.createIndexTable(reader);

        SurveySectionEntry entity;
        boolean suggestAuditedValue = true;//wartość domyślna, gdy parametr aplikacji nie jest ustawiony
        // Only a survey with a communication can turn suggestions off. Application parameter 288
        // is read for that communication's definition and customer; a set value of 1 keeps
        // suggestions on, and any other set value turns them off. For example, a value of 0 makes
        // suggestAuditedValue false, so no New entry copies its audited value.
        Communication comm = section.getSurvey().getCommunication();
        if (comm != null){
        	Integer communicationDefinitionId = comm.getCommunicationDefinitionId();
        	Integer partyRoleId = comm.getCustomerPartyRoleId();
            IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(288, communicationDefinitionId, partyRoleId);
            if( param != null && param.hasValue() )
            {
                Integer paramValue = param.getValueAsInt();
                if (paramValue == 1){
                	suggestAuditedValue = true;
                }
                else{
                	suggestAuditedValue = false;
                }
            }
        }

        while (reader.nextResult())
        {
            // Each row becomes a new entity bound to section. fillEntityWithData gets a null
            // survey definition id here, so binary values take it from the entity's survey.
            entity = new SurveySectionEntry(section);
            entity.setSurveySection(section);

            this.fillEntityWithData(entity, reader, idx, surveySectionEntryDefinitionCollection, null);

            Integer surveySectionEntryDefinitionId = entity.getSurveySectionEntryDefinitionId();
            // SparseArray.get yields null when the audited section holds no stored entry for this
            // definition, and that null is set as is.
            SurveySectionEntry auditedEntry = auditesSurveyEntries.get(surveySectionEntryDefinitionId);
            entity.setAuditedSurveySectionEntry(auditedEntry);
            if (penultimateEntries != null)
            {
                Pair<Integer, String> lastValue = penultimateEntries.get(surveySectionEntryDefinitionId);
                if (lastValue != null)
                {
                    // A detached entry that carries only this definition. It gets the pair as its
                    // default value and then restoreInitialValue, in that order, and is attached
                    // as the previous audited entry; this method never saves it.
                    SurveySectionEntry surveySectionEntry = new SurveySectionEntry();
                    surveySectionEntry.setSurveySectionEntryDefinitionOnly(entity.getSurveySectionEntryDefinition());
                    surveySectionEntry.setDefaultValue(lastValue);
                    surveySectionEntry.restoreInitialValue();
                    entity.setPrevAuditedSurveySectionEntry(surveySectionEntry);
                }
            }

            // Id 0 comes from the ifnull in SelectAllQuery and means no stored row yet. Such an
            // entry copies the audited value only when four conditions hold: the application
            // parameter allows it, the definition's _isAuditedSuggestedAnswersVisible is set, an
            // audited entry exists, and the survey's isControlEmployerVisibilityAnswerInAuditVisit
            // returns true. The copy is then flagged with setValueFromAudited. Stored entries are
            // never overwritten this way.
            if (entity.getId() == 0)
            {
                entity.setState(EntityState.New);
                boolean suggestEntryValue = suggestAuditedValue && entity.getSurveySectionEntryDefinition()._isAuditedSuggestedAnswersVisible;

                if (suggestEntryValue && auditedEntry != null && section.getSurvey().isControlEmployerVisibilityAnswerInAuditVisit())
                {
                    entity.copyValueFrom(auditedEntry);
                    entity.setValueFromAudited(true);
                }
            }
            else
            {
                entity.setState(EntityState.Unchanged);
            }

            // Called after any audited value is copied, for stored and new entries alike.
            entity.updateThresholdId();
            result.add(entity);
        }

        reader.close();

        return result;
    }

    /**
     * Builds a map from product id to numeric answer, taken from ready surveys created today by
     * the document's creator for the document's client. SelectValuesFromSurveysQuery keeps entry
     * definitions whose element id is attributeId, product lines whose catalog, scope type or
     * product matches the document's fact product type, and status marker definition 5, which the
     * query labels ready. date('now','localtime') limits it to the device's current local day, and
     * rows are grouped by the section's element id.
     */
    public SparseArray<BigDecimal> getAnswersFromSurveys(Integer attributeId, Document document, boolean includeBooleanValueType) throws LibraryException {
        SparseArray<BigDecimal> result = new SparseArray<BigDecimal>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue attributeIdParam = createParameter("@AttributeId", DbType.Integer, attributeId);
        parameterList.add(attributeIdParam);

        DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, document.getCreatorPartySummaryId());
        parameterList.add(userIdParam);

        DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, document.getClientPartyRoleId());
        parameterList.add(clientPartyRoleIdParam);

        DbParameterSingleValue productTypeIdParam = createParameter("@ProductTypeId", DbType.Integer, document.getFactProductTypeId());
        parameterList.add(productTypeIdParam);

        // @AttributeValueType is replaced as text to form the in list: "2, 3, 4" when
        // includeBooleanValueType is true, otherwise "2, 3". The other placeholders are bound
        // parameters.
        query.setQueryTemplate(SelectValuesFromSurveysQuery.replace("@AttributeValueType", includeBooleanValueType ? "2, 3, 4" : "2, 3"));
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        int productIdOrdinal = reader.getOrdinal("ProductId");
        int valueOrdinal = reader.getOrdinal("Value");

        while (reader.nextResult())
        {
            // In the query, ProductId falls back from the section's catalog entry product to the
            // product, then to the section element id. Rows with a null product id or a null value
            // are skipped. append on an existing key replaces the earlier value, so a repeated
            // product keeps the last row read.
            Integer productId = reader.getNInt32(productIdOrdinal);
            BigDecimal value = reader.getNReal(valueOrdinal);
            if(productId != null && value != null){
                result.append(productId, value);
            }
        }

        reader.close();
        return result;
    }

    @SuppressWarnings("incomplete-switch")
	public Integer getLastSurveyId(Integer surveyDefinitionId,
                                   Integer clientPartyRoleId,
                                   Integer linkedEntityId,
                                   Integer linkedEntityElementId,
                                   Integer concernsEntityId,
                                   Integer concernsEntityElementId,
                                   Integer currentSurveyId,
                                   Date createDate,
                                   Integer defaultValueModeId,
								   Integer defaultValuesUserModeId) throws Exception
	{
		Date startDate, endDate;
		Integer partyRoleId;
		Integer withoutAudit = null;
		
		// partyRoleId feeds @PartyRoleId, which is compared with the survey's CreatorPartyRoleId.
		// withoutAudit = 1 keeps only surveys whose AuditedSurveyId is null. A null in either
		// disables that filter.
		switch (defaultValuesUserModeId){
		case 1://the current logged in user
			partyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			break;
		case 3://only surveys that are not audits
			partyRoleId = null;
			withoutAudit = 1;
			break;
		default: //any user
			partyRoleId = null;
			break;
		}

		// Value mode 3 takes a date window from the action definition schedule of this survey
		// definition for createDate. When no schedule dates come back, or for any other mode, both
		// dates stay null and the query applies no date filter; a single null bound would leave
		// that side open through ifnull.
		switch (defaultValueModeId){
			case 3:
                ActionDefinitionScheduleRepository scheduleRepository = new ActionDefinitionScheduleRepository(null);
                Pair<Date, Date> dates = scheduleRepository.getStartAndEndDates(EntityType.SurveyDefinition.getValue(), surveyDefinitionId, createDate);
                if (dates != null){
                	startDate = dates.first;
                	endDate = dates.second;
                } 
                else{
                        startDate = null;
                        endDate = null;
                } 
				break;		
			default:
                startDate = null;
                endDate = null;
		}

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectLastSurveyIdsQuery);

        // A null currentSurveyId excludes nothing, because nullif(sur.SurveyId, null) returns the
        // survey id itself. The linked filters also pass rows whose linked column is null, through
        // ifnull.
        query.addSingleParameter("@SurveyId", DbType.Integer, currentSurveyId);
        query.addSingleParameter("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
        query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        query.addSingleParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        query.addSingleParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        query.addSingleParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
        query.addSingleParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        query.addSingleParameter("@StartDate", DbType.DateTime, startDate);
        query.addSingleParameter("@EndDate", DbType.DateTime, endDate);
        query.addSingleParameter("@WithoutAudit", DbType.Integer, withoutAudit);

        IDataReader reader = this._connector.executeReader(query);
        int surveyIdOrdinal = reader.getOrdinal("SurveyId");
        Integer result = null;

        // Ordering by CreateDate descending with limit 1 yields at most one row, the newest.
        if (reader.nextResult())
        {
            result = reader.getInt32(surveyIdOrdinal);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the ready surveys for this definition and client that were created on the same
     * calendar day as the newest ready survey inside the window chosen by historicalDataUsage,
     * excluding currentSurveyId; the list is empty when the window holds none. A survey matches
     * the client by ClientPartyRoleId or, when it has no client, by creatorPartyRoleId. For user
     * surveys (IsUserSurvey = 1) the concerns filters are ignored, and the creator must equal
     * creatorPartyRoleId when one is given. historicalDataUsage must not be null, since the switch
     * dereferences it.
     */
    public List<Integer> getReadySurveyIds(Integer surveyDefinitionId,
                                           Integer clientPartyRoleId,
                                           Integer linkedEntityId,
                                           Integer linkedEntityElementId,
                                           Integer concernsEntityId,
                                           Integer concernsEntityElementId,
                                           Integer currentSurveyId,
                                           TouchRuleOperatorSurveyValueHistoricalDataUsage historicalDataUsage,
                                           Integer creatorPartyRoleId) throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();
        Date dateStart;
        Date dateEnd;
        Integer partyRoleId = null;

        // Historical runs from Date(0L) to the end of the previous day. TodayAndHistorical runs
        // from Date(0L) to now. Any other value covers today only and also restricts creators to
        // the logged-in user through @PartyRoleId.
        switch (historicalDataUsage)
        {
            case DataUsageHistorical:
                dateStart = new Date(0L);
                dateEnd = DateCalculator.getDayBeforeCurrentTime();
                // Hours, minutes and seconds are set one by one to 23:59:59, so the window covers
                // all of the previous day.
                dateEnd.setHours(23);
                dateEnd.setMinutes(59);
                dateEnd.setSeconds(59);
                break;

            case DataUsageTodayAndHistorical:
                dateStart = new Date(0L);
                dateEnd = new Date();
                break;
            //DataUsageToday, Unknown
            default:
                // Today's date without time, plus one day, closes a one-day window.
                dateStart = DateCalculator.getDateWithoutTime(new Date());
                dateEnd = DateCalculator.dateAddDays(dateStart, 1);
                partyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
                break;
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The window applies only in the subquery that picks the newest day. The outer query then
        // takes every ready survey of that day, not only those inside the window, and applies
        // @PartyRoleId only there.
        query.setQueryTemplate(SelectReadySurveyIdsQuery);

        query.addSingleParameter("@SurveyId", DbType.Integer, currentSurveyId);
        query.addSingleParameter("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
        query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        query.addSingleParameter("@DateStart", DbType.DateTime, dateStart);
        query.addSingleParameter("@DateEnd", DbType.DateTime, dateEnd);
        query.addSingleParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        query.addSingleParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        query.addSingleParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
        query.addSingleParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        query.addSingleParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);

        IDataReader reader = this._connector.executeReader(query);

        int surveyIdOrdinal = reader.getOrdinal("SurveyId");

        // Each row adds one id; select distinct keeps the ids unique.
        while (reader.nextResult())
        {
            Integer surveyId = reader.getInt32(surveyIdOrdinal);
            result.add(surveyId);
        }

        reader.close();

        return result;
    }

    /**
     * Reads the stored entries of one definition from the given surveys and groups them by the
     * section's line EntityId, then by EntityElementId; both are null when the section has no line
     * definition or its line mode is 2. LinkedHashMap keeps the query's SurveySectionEntryId order
     * at both levels, and null keys are kept as ordinary keys. Entities are built in load-only
     * mode, Unchanged and without a section, so surveyDefinitionId is passed on for their binary
     * values.
     */
    public Map<Integer, Map<Integer, List<SurveySectionEntry>>> getSurveyValue(List<Integer> surveyIds,
                                                                               Integer surveySectionEntryDefinitionId,
                                                                               Integer lineEntityElementId,
																				Integer surveyDefinitionId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.addSingleParameter("@SurveySectionEntryDefinitionId", DbType.Integer, surveySectionEntryDefinitionId);
		// Survey ids are spliced into the in (...) list as comma-separated text; the definition id
		// stays a bound parameter.
		final String idsText = CSVUtil.arrayListToString(surveyIds);
		String queryText = SelectSurveyValueQuery.replace( "@SurveyIds", idsText);
		String lineCondition = "";
		// With a line element id, #line_condition# becomes an extra filter on the section's line
		// entity and element. Otherwise it is removed, which returns entries of every section.
		if(lineEntityElementId != null){
            StringBuilder lineStringBuilder = new StringBuilder(" and surs.LineEntityId = 172 and surs.LineEntityElementId = ");
            lineStringBuilder.append(lineEntityElementId);
			lineCondition = lineStringBuilder.toString();
		}
		queryText = queryText.replace("#line_condition#", lineCondition);
		query.setQueryTemplate(queryText);

			// The definition is loaded once and placed in a one-element SparseArray, so
			// fillEntityWithData reuses it for every row instead of setting only the id.
			SurveySectionEntryDefinition entryDefinition = SurveySectionEntryDefinition.find(surveySectionEntryDefinitionId);
        SparseArray<SurveySectionEntryDefinition> surveySectionEntryDefinitionCollection = new SparseArray<SurveySectionEntryDefinition>(1);
			surveySectionEntryDefinitionCollection.put(surveySectionEntryDefinitionId, entryDefinition);
		IDataReader reader = _connector.executeReader(query);

		int[] idx = this.createIndexTable(reader);

		// These two ordinals are read in addition to the ten in idx; the query aliases them
		// explicitly.
		int entityIdOrdinal = reader.getOrdinal("EntityId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");

        Map<Integer, Map<Integer, List<SurveySectionEntry>>> result = new LinkedHashMap<Integer, Map<Integer, List<SurveySectionEntry>>>();
		while (reader.nextResult())
		{
			SurveySectionEntry entity = new SurveySectionEntry(null);
			entity.setIsLoadOnlyMode(true);
			this.fillEntityWithData(entity, reader, idx, surveySectionEntryDefinitionCollection, surveyDefinitionId);
			entity.setState(EntityState.Unchanged);
			Integer entityId = reader.getNInt32(entityIdOrdinal);
			Integer entityElementId = reader.getNInt32(entityElementIdOrdinal);

            // Two-level grouping: the inner map is created per EntityId on first sight, and the
            // list per EntityElementId. Entries with the same pair accumulate in one list.
            Map<Integer, List<SurveySectionEntry>> tmpMap = result.get(entityId);
			if (tmpMap == null)
			{
                tmpMap = new LinkedHashMap<Integer, List<SurveySectionEntry>>();
				result.put(entityId, tmpMap);
			}

            List<SurveySectionEntry> entrylist = tmpMap.get(entityElementId);
			if (entrylist == null)
			{
                entrylist = new ArrayList<SurveySectionEntry>();
				tmpMap.put(entityElementId, entrylist);
			}

			entrylist.add(entity);
		}

		reader.close();

		return result;
	}
 /**
  * Loads the stored entries of the audited section, keyed by definition id, for findAll to match
  * and pre-fill. Returns an empty array without a query when auditedSurveySectionId is null. It
  * reuses SelectAllQuery, so definitions lacking an audited entry appear with id 0 and are dropped
  * by the id check below. surveyDefinitionId is passed on because these entities are built without
  * the section.
  */
 public SparseArray<SurveySectionEntry> loadForAuditedSurvey(Integer auditedSurveySectionId, 
                                                                int surveySectionDefinitionId,
                                                                Integer surveyDefinitionId) throws Exception
    {
        SparseArray<SurveySectionEntry> result = new SparseArray<SurveySectionEntry>();
        if(auditedSurveySectionId == null)
            return result;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

         List<DbParameter> parameterList = new ArrayList<DbParameter>();

         DbParameterSingleValue surveySectionIdParam = createParameter("@SurveySectionId", DbType.Integer, auditedSurveySectionId);

         parameterList.add(surveySectionIdParam);

         DbParameterSingleValue surveySectionDefinitionIdParam = createParameter("@SurveySectionDefinitionId", DbType.Integer, surveySectionDefinitionId);

         parameterList.add(surveySectionDefinitionIdParam);

         query.setQueryTemplate(SelectAllQuery);

         query.setParameterList(parameterList);

         IDataReader reader = this._connector.executeReader(query);

         int[] idx = this.createIndexTable(reader);

         while (reader.nextResult())
         {
             SurveySectionEntry entity = new SurveySectionEntry(null);

             this.fillEntityWithData(entity, reader, idx, null, surveyDefinitionId);

             if (entity.getId() != 0)
             {
                 entity.setState(EntityState.Unchanged);
                 result.append(entity.getSurveySectionEntryDefinitionId(), entity);
             }
         }

         reader.close();

        return result;
    }

    /**
     * Saves one entry inside a transaction, which is rolled back and the exception rethrown on any
     * failure. A new entry (id 0) that canSaveEntry accepts draws an id from the table pool;
     * otherwise shouldDeleteEntry may switch the state to Deleted. While id stays 0 nothing is
     * written, so new entries that canSaveEntry rejects are skipped. For a non-zero id, the state
     * picks insert, update or delete, and the companion collections are then saved under that id
     * in every state, Unchanged included. A deleted entry makes the method return null.
     */
    @SuppressWarnings("incomplete-switch")
	@Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            SurveySectionEntry surveySectionEntry = (SurveySectionEntry)item;
            int id = surveySectionEntry.getId();
            // The else branch runs only for stored entries or rejected new ones. shouldDeleteEntry
            // also requires a stored id, so it never marks a new entry.
            if(id == 0 && canSaveEntry(surveySectionEntry)){
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool pool = tablePoolRepository.getNextUniqueId(TableName);

                id = pool.getTableUniqueId();
            }
            else if (shouldDeleteEntry(surveySectionEntry))
            {
                // For example, a SaveIfVisible entry with id 42 that is now hidden gets state
                // Deleted, and its row is removed below.
                surveySectionEntry.setState(EntityState.Deleted);
            }

            // For New, the freshly drawn id goes to insertEntity, since the entity still holds 0;
            // Changed and Deleted use the entity's own id.
            if(id != 0){
                switch (item.getState())
                {
                    case Unchanged:
                        break;
                    case New:
                        item = insertEntity(surveySectionEntry, id);
                        break;
                    case Changed:
                        item = updateEntity(surveySectionEntry);
                        break;
                    case Deleted:
                        item = deleteEntity(surveySectionEntry);
                        break;
                    default:
                        // Any state outside the four handled ones raises a translated error, which
                        // the catch turns into a rollback.
                        throw new LibraryException(Dictionary.getInstance().translate("0560e266-1aa8-4a75-a801-0d82bc76a26f", "Nieobsługiwany stan encji.", ContextType.Error));
                }

                // Runs after the entry row is written or deleted, inside the same transaction and
                // with the same id.
                this.modifySurveySectionEntrySelectedValueCollection(surveySectionEntry, id);
		        this.modifySurveySectionEntryBinaryValueCollection(surveySectionEntry, id);
            }

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Save needs an answer; SaveIfVisible needs an answer and a visible entry; any other mode,
     * DontSave included, never saves.
     */
    private boolean canSaveEntry(SurveySectionEntry surveySectionEntry) throws Exception
    {
        boolean result;

        SurveyElementSaveMode saveMode = surveySectionEntry.getSurveyElementSaveMode();

        switch (saveMode)
        {
            case Save:
                result = surveySectionEntry.hasAnswer();
                break;
            case SaveIfVisible:
                result = surveySectionEntry.isVisible() && surveySectionEntry.hasAnswer();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Positions in the returned array are fixed, and fillEntityWithData relies on them: 0 id, 1
     * section id, 2 definition id, 3 value, 4 enabled, 5 required, 6 visible, 7 threshold, 8 text
     * color, 9 background color. Every query given to this method must expose all ten names.
     */
    private int[] createIndexTable(IDataReader reader)
    {

        int[] result = new int[] {
                                    reader.getOrdinal("SurveySectionEntryId"),
                                    reader.getOrdinal("SurveySectionId"),
                                    reader.getOrdinal("SurveySectionEntryDefinitionId"),
                                    reader.getOrdinal("Value"),
                                    reader.getOrdinal("IsEnabled"),
                                    reader.getOrdinal("IsRequired"),
                                	reader.getOrdinal("IsVisible"),
                                	reader.getOrdinal("ThresholdId"),
                                    reader.getOrdinal("TextColor"),
                                    reader.getOrdinal("BackgroundColor")
                                 };
        return result;
    }

    /**
     * Builds the eleven parameters shared by InsertQuery and UpdateQuery. id is passed separately
     * because on insert the entity still holds 0. The value is written as text from
     * getValueAsString.
     */
    private List<DbParameter> createParams(SurveySectionEntry item, Integer id) throws Exception {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@SurveySectionEntryId", DbType.Integer, id);
        parameterList.add(identifier);

        DbParameterSingleValue surveySectionIdParam = createParameter("@SurveySectionId", DbType.Integer, item.getSurveySectionId());
        parameterList.add(surveySectionIdParam);

        DbParameterSingleValue surveySectionEntryDefinitionIdParam = createParameter("@SurveySectionEntryDefinitionId", DbType.Integer, item.getSurveySectionEntryDefinitionId());
        parameterList.add(surveySectionEntryDefinitionIdParam);

        String value = item.getValueAsString();
        DbParameterSingleValue valueParam = createParameter("@Value", DbType.Text, value);
        parameterList.add(valueParam);

        DbParameterSingleValue isRequiredParam = createParameter("@IsRequired", DbType.Boolean, item.isRequired());
        parameterList.add(isRequiredParam);

        DbParameterSingleValue isEnabledParam = createParameter("@IsEnabled", DbType.Boolean, item.isEnabled());
        parameterList.add(isEnabledParam);

        DbParameterSingleValue auditedSurveySectionEntryParam = createParameter("@AuditedSurveySectionEntryId", DbType.Integer, item.getAuditedSurveySectionEntryId());
        parameterList.add(auditedSurveySectionEntryParam);

        DbParameterSingleValue isVisibleParam = createParameter("@IsVisible", DbType.Integer, item.isVisible());
        parameterList.add(isVisibleParam);

		DbParameterSingleValue thresholdIdParam = createParameter("@ThresholdId", DbType.Integer, item.getThresholdId());
		parameterList.add(thresholdIdParam);

		DbParameterSingleValue textColorIdParam = createParameter("@TextColor", DbType.Integer, item.getTextColor());
		parameterList.add(textColorIdParam);

        DbParameterSingleValue backgroundColorParam = createParameter("@BackgroundColor", DbType.Integer, item.getBackgroundColor());
        parameterList.add(backgroundColorParam);

        return parameterList;
    }

    /**
     * Deletes by the entity's current id and returns null, which modify hands back to its caller.
     */
    private SurveySectionEntry deleteEntity(SurveySectionEntry item) throws LibraryException {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue identifier = createParameter("@SurveySectionEntryId", DbType.Integer, item.getId());
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);

        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);

        return null;
    }

	/**
	 * Fills entity from the current row using the idx positions from createIndexTable. Nullable
	 * columns are read with the N getters. Id, section id and definition id are read as plain
	 * ints, and SelectAllQuery supplies 0 for the first two when no entry is stored. For stored
	 * rows (id not 0), two more queries load the selected values and binary values.
	 */
	@SuppressWarnings("incomplete-switch")
    private void fillEntityWithData(SurveySectionEntry entity,
                                    IDataReader reader,
                                    int[] idx,
                                    SparseArray<SurveySectionEntryDefinition> surveySectionEntryDefinitionCollection,
									Integer surveyDefinitionId
                                    )
            throws Exception
    {
        int id = reader.getInt32(idx[0]);
        int surveySectionId = reader.getInt32(idx[1]);
        int surveySectionEntryDefinitionId = reader.getInt32(idx[2]);
        String value = reader.getNString(idx[3]);
		Boolean isEnabled = reader.getNBoolean(idx[4]);
		Boolean isRequired = reader.getNBoolean(idx[5]);
        Boolean isVisible = reader.getNBoolean(idx[6]);
		Integer thresholdId = reader.getNInt32(idx[7]);
        Integer textColor = reader.getNInt32(idx[8]);
        Integer backgroundColor = reader.getNInt32(idx[9]);

        entity.setId(id);
        entity.setSurveySectionId(surveySectionId);

        // A supplied collection serves as a cache. A hit sets the definition object; a miss sets
        // the id and stores the definition the entity then reports, so later rows with that id
        // hit. Without a collection, only the id is set.
        SurveySectionEntryDefinition surveySectionEntryDefinition = (surveySectionEntryDefinitionCollection == null ? null : surveySectionEntryDefinitionCollection.get(surveySectionEntryDefinitionId));

        if (surveySectionEntryDefinition != null)
        {
            entity.setSurveySectionEntryDefinition(surveySectionEntryDefinition);
        }
        else
        {
            entity.setSurveySectionEntryDefinitionId(surveySectionEntryDefinitionId);

            if (surveySectionEntryDefinitionCollection != null)
            {
                surveySectionEntryDefinition = entity.getSurveySectionEntryDefinition();
                surveySectionEntryDefinitionCollection.append(surveySectionEntryDefinitionId, surveySectionEntryDefinition);
            }
        }

		// The value type is read after the definition is attached. Visibility is set only when the
		// column is not null, so rows with no stored entry keep the entity's own default.
		AttributeValueType type = entity.getValueType();
		if (isVisible != null)
		{
			entity.setVisible(isVisible);
		}

		// Decimal text has each '.' replaced by ValueFormatter's decimal separator before
		// setValue; for example, "12.5" becomes "12,5" when the separator is a comma.
		if (type == AttributeValueType.Decimal && value != null)
		{
			entity.setValue(value.replace('.', ValueFormatter.getDecimalSeparatorChar()), type);
		}
		else
		{
        entity.setValue(value, type);
		}

		entity.setIsEnabled(isEnabled);
		entity.setIsRequired(isRequired);
        entity.setTextColor(textColor);
        entity.setBackgroundColor(backgroundColor);

		entity.setThresholdId(thresholdId);

        // Only stored entries have an id to look up selected values and binary values, so rows
        // with id 0 skip both queries.
        if (id != 0)
        {

            List<Integer> entityElementList = this.loadSurveySectionEntrySelectedValueCollection(id);

            entity.setEntityElementList(entityElementList);

            List<SurveySectionEntryBinaryValue> photoCollection = this.loadSurveySectionEntryBinaryValueCollection(entity, id);

            // The explicit surveyDefinitionId takes precedence; when it is null, the id is taken
            // from the entity's survey, which then has to exist.
            entity.setSurveySectionEntryBinaryValue(photoCollection, surveyDefinitionId == null ? entity.getSurvey().getDefinitionId() : surveyDefinitionId);
        }
    }

    /**
     * Refreshes the threshold id, then inserts under the given id in a transaction of its own,
     * opened inside modify's. The id and the Unchanged state are set only after the statement
     * succeeds, so a failed insert leaves the entity New with id 0.
     */
    private SurveySectionEntry insertEntity(SurveySectionEntry item, int id)
            throws Exception
    {
		item.updateThresholdId();
        try
        {
            this._connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setId(id);
            
            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    private List<SurveySectionEntryBinaryValue> loadSurveySectionEntryBinaryValueCollection(SurveySectionEntry surveySectionEntry,
                                                                                            int surveySectionEntryId )
            throws Exception
    {
        // A fresh repository is created per call, and this runs once for each stored row during
        // loads.
        SurveySectionEntryBinaryValueRepository repository = new SurveySectionEntryBinaryValueRepository(null);

        List<SurveySectionEntryBinaryValue> result = repository.findAll(surveySectionEntry, surveySectionEntryId);

        return result;
    }

    private List<Integer> loadSurveySectionEntrySelectedValueCollection(int surveySectionEntryId)
            throws Exception
    {
    	// A fresh repository per call as well; the returned list becomes the entity's element
    	// list.
    	SurveySectionEntrySelectedValueRepository repository = new SurveySectionEntrySelectedValueRepository(null);

        List<Integer> result = repository.findAll(surveySectionEntryId);

        return result;
    }

    private void modifySurveySectionEntryBinaryValueCollection(SurveySectionEntry surveySectionEntry,
                                                                Integer surveySectionEntryId)
            throws Exception
    {

    	// Delegates to the shared binary value repository, which receives both the entry and its
    	// id.
    	this._binaryValueRepository.modifyList(surveySectionEntry, surveySectionEntryId);
    }

    private void modifySurveySectionEntrySelectedValueCollection(SurveySectionEntry item, int surveySectionEntryId)
            throws Exception
    {
    	// Delegates to the shared selected value repository with the id modify settled on, which
    	// for a new entry is the one just drawn.
    	this._selectedValueRepository.modifyList(item, surveySectionEntryId);
    }

    /**
     * bindParameters, from the base repository, receives SelectQuery and the identity, fills
     * parameterList and returns the text to run. The caller owns the returned reader and must
     * close it, as find does.
     */
    private IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);

        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    /**
     * True only for SaveIfVisible entries that are hidden and already stored; any other mode
     * leaves it false. For example, a hidden SaveIfVisible entry with id 0 gives false, so modify
     * neither writes nor deletes it.
     */
    private boolean shouldDeleteEntry(SurveySectionEntry entry) throws Exception
    {
        boolean result = false;

        SurveyElementSaveMode saveMode = entry.getSurveyElementSaveMode();

        switch (saveMode)
        {
            case DontSave:
            case Save:
                result = false;
                break;

            case SaveIfVisible:
                result = !entry.isVisible() && entry.getId() != 0;
                break;
        }

        return result;
    }

    /**
     * Same flow as insertEntity, but it keeps the entity's id and uses UpdateQuery; the state
     * becomes Unchanged only after the update succeeds.
     */
    private SurveySectionEntry updateEntity(SurveySectionEntry item)
            throws Exception
    {
		item.updateThresholdId();
        try
        {
            this._connector.beginTransaction();

            int id = item.getId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

}
