/*
 * Builds the list of client party roles offered for a document, as a new 21-column table. getData
 * reads the client, read-only flag and definition ids from the entity data and finds the Document
 * element. If the client is fixed, it asks the ClientPartyRoleInDocument data repository for the
 * rows. Otherwise it loads the parties available to the document definition through TaskPartyList,
 * keeps only parties that also fit the promotion's addressation, and removes parties that already
 * have a qualifying document or sales promotion under the multiplicity mode. getData stores its
 * arguments in fields that getPartyRole and getPartyRoleList read, so those helpers rely on
 * getData running first.
 */
package mobile.touch.repository.document;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.IDataRepository;
import zallatia.repository.IRepositoryFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;

public class ClientPartyRoleInDocumentRepository
        extends GenericDataDbRepository
{        
    private static final String SelectClientWithOneMultiplicitySalesPromotionDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +
        "from \n" +
        "  dbo_SalesPromotion sp \n" +
        "  inner join dbo_Document doc on doc.DocumentId = sp.DocumentId \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @userId \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +
        "  sp.SalesPromotionDefinitionId = @SalesPromotionDefinitionId \n" +
        "  and sm.StatusMarkerId is null \n";         
    
    /**
     * Used for mode OnceWithinTheScheduleLine. Besides the Once conditions, it needs a schedule
     * line for the promotion definition that covers today, and it counts only documents created
     * inside that line. An open-ended line (DateEnd null) is treated as ending today through
     * ifnull. So a line that started ten days ago with no end counts documents created in those
     * ten days.
     */
    private static final String SelectClientWithOneInScheduleMultiplicitySalesPromotionDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +
        "from   dbo_SalesPromotion sp \n" +
        "  inner join dbo_Document doc on doc.DocumentId = sp.DocumentId \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @userId \n" +
        "  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 192 and \n" +
        "     ads.ActionDefinitionId = @SalesPromotionDefinitionId \n" +
        "     and date('now', 'localtime') between date(ads.DateStart) and ifnull(date(ads.DateEnd), date('now', 'localtime')) \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +
        "  sp.SalesPromotionDefinitionId = @SalesPromotionDefinitionId \n" +
        "  and (date(doc.CreateDate) between date(ads.DateStart) and ifnull(date(ads.DateEnd), date('now', 'localtime'))) \n" +
        "  and sm.StatusMarkerId is null \n"; 
    
    /**
     * Used for mode OnceWithinPeriod. It finds the time period of the definition's
     * ActionMultiplicityTimePeriodTypeId that contains today, and counts only documents created
     * between that period's start and end dates. It also needs a schedule line for the definition
     * that covers today.
     */
    private static final String SelectClientWithOneInPeriodMultiplicitySalesPromotionDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +
        "from \n" +
        "  dbo_SalesPromotionDefinition spd \n" +
        "  inner join dbo_SalesPromotion sp on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId\n" +
        "  inner join dbo_Document doc on doc.DocumentId = sp.DocumentId \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @userId \n" +
        "  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 192 \n" +
        "    and ads.ActionDefinitionId = spd.SalesPromotionDefinitionId \n" +
        "    and date('now', 'localtime') between date(ads.DateStart) and ifnull(date(ads.DateEnd), date('now', 'localtime')) \n" +
        "  inner join dbo_TimePeriod tp on tp.TimePeriodTypeId = spd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +        
        "  spd.SalesPromotionDefinitionId = @SalesPromotionDefinitionId \n" +
        "  and date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n" +
        "  and sm.StatusMarkerId is null \n";
    
    /**
     * Used for document mode Once. It counts only documents of the definition that concern no
     * other entity. The text ends on a where predicate followed by a newline, so
     * deletePartiesWithUnavailableDocumentDefinition can append further "and" conditions on linked
     * entities.
     */
    private static final String SelectClientWithOneMultiplicityDocumentDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +
        "from \n" +
        "  dbo_Document doc \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @userId \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +
        "  doc.DocumentDefinitionId = @DocumentDefinitionId \n" +
        "  and doc.ConcernsEntityId is null \n" +
        "  and doc.ConcernsEntityElementId is null \n" +        
        "  and sm.StatusMarkerId is null \n";
    
    /**
     * Document schedule variant. It compares with datetime rather than date, so time of day
     * matters at both ends of the schedule line. When DateEnd is null, the upper bound falls back
     * to the document's own CreateDate, so the creation-time test only checks the start of the
     * line. The DocumentDefinitionId predicate and the creation-time test are joined on one output
     * line.
     */
    private static final String SelectClientWithOneInScheduleMultiplicityDocumentDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +    
        "from \n" +
        "  dbo_DocumentDefinition docd \n" +
        "  inner join dbo_Document doc on doc.DocumentDefinitionId = docd.DocumentDefinitionId \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow." +
           "PartyRoleId = @userId \n" +
        "  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 109 \n" +
        "    and ads.ActionDefinitionId = docd.DocumentDefinitionId \n" +
        "    and datetime('now', 'localtime') between datetime(ads.DateStart) and ifnull(datetime(ads.DateEnd), datetime('now', 'localtime')) \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +
        "  docd.DocumentDefinitionId = @DocumentDefinitionId " +
           "  and (datetime(doc.CreateDate) between datetime(ads.DateStart) and ifnull(datetime(ads.DateEnd), datetime(doc.CreateDate))) \n" +
        "  and doc.ConcernsEntityId is null \n" +
        "  and doc.ConcernsEntityElementId is null \n" +        
        "  and sm.StatusMarkerId is null \n";
    
    /**
     * Document period variant. The period is chosen by the definition's
     * ActionMultiplicityTimePeriodTypeId and must contain today. Only documents created within it,
     * concerning no entity, and without the deleted marker are counted. Linked-entity conditions
     * are appended after this text.
     */
    private static final String SelectClientWithOneInPeriodMultiplicityDocumentDoneQuery =
        "select distinct \n" +
        "  ps.PartyRoleId \n" +
        "from \n" +
        "  dbo_DocumentDefinition docd \n" +
        "  inner join dbo_Document doc on doc.DocumentDefinitionId = docd.DocumentDefinitionId \n" +
        "  inner join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId \n" +
        "  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @userId \n" +
        "  inner join dbo_TimePeriod tp on tp.TimePeriodTypeId = docd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n" +
        "  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n" +
        "where \n" +
        "  docd.DocumentDefinitionId = @DocumentDefinitionId \n" +
        "  and date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n" +
        "  and doc.ConcernsEntityId is null \n" +
        "  and doc.ConcernsEntityElementId is null \n" +        
        "  and sm.StatusMarkerId is null \n";
    
    /**
     * These column names are used in three places: to build the output table columns, to look up
     * positions in the source table, and, through PartyRoleIdText, to read ids from query results
     * and to match rows between collections.
     */
    private static final String AddressText = "Address";
    
    private static final String NameText = "Name";
    
    private static final String PartyRoleIdText = "PartyRoleId";
    
    private static final String PartyRoleTypeIdText = "PartyRoleTypeId";
    
    private static final String PartyRoleTypeNameText = "PartyRoleTypeName";
    
    private static final String CityText = "City";
    
    private static final String StreetText = "Street";
    
    private static final String HouseNumberText = "HouseNumber";
    
    private static final String PostalCodeText = "PostalCode";
    
    private static final String WebPageText = "WebPage";
    
    private static final String TelecomText = "Telecom";
    
    private static final String EmailText = "Email";
    
    private static final String ShortNameText = "ShortName";
    
    private static final String CountyText = "County";
    
    private static final String SubprovinceText = "Subprovince";
    
    private static final String ProvinceText = "province";
    
    private static final String CountryText = "Country";
    
    /**
     * Together with WarningIconId, AccessoryIconId and StatusName, this style column is copied
     * as-is from the source list into the output table.
     */
    private static final String RowStyleIdMapping = "RowStyleId";
    
    private static final String WarningIconId = "WarningIconId";
    
    private static final String AccessoryIconId = "AccessoryIconId";
    
    private static final String StatusName = "StatusName";
    
    /**
     * Join text passed into TaskPartyList's query through a QueryHook. It adds the document
     * definition, its role definition of role type 2, and optional role content definitions. The
     * where clause built in getPartyRoleList refers to the docd, docrd and docrdc aliases, so the
     * aliases here and there must stay in step.
     */
    private static final String joinClause = "inner join " +
        "dbo_DocumentDefinition docd " +
        "inner join dbo_DocumentRoleDefinition docrd on " +
        "docrd.DocumentDefinitionId = docd.DocumentDefinitionId " +
        "and docrd.DocumentRoleTypeId = 2 " +
        "left outer join dbo_DocumentRoleContentDefinition docrdc on " +
        "docrdc.DocumentRoleDefinitionId = docrd.DocumentRoleDefinitionId";
     
    /**
     * Request context saved by getData for use by getPartyRole and getPartyRoleList. Each getData
     * call overwrites this field and the three below.
     */
    private ClientRequestInfo _clientInformation;
    
    /**
     * Entity data of the current call. getPartyRoleList writes the TaskDefinition AvailabilityId
     * into this same object, so the caller's entity data is changed.
     */
    private EntityData _entityData;
    
    private SortManager _sortManager;
    
    private FilterManager _filterManager;
    
    /**
     * Passes the identity straight to the generic repository base.
     */
    public ClientPartyRoleInDocumentRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }
    
    /**
     * Delegates to the full overload with no sorting and no filtering.
     */
    @Override
    public IData getData(
        ClientRequestInfo clientInformation,
        EntityData entityData)                
        throws Exception
    {
        return getData(clientInformation, entityData, null, null);
    }
    
    /**
     * Loads the raw party list on one of two paths, then copies each row into a fresh table whose
     * 21 columns are in a fixed order. Any exception from the database or from the delegated
     * repositories is passed on to the caller.
     */
    @Override
    public IData getData(
        ClientRequestInfo clientInformation,
        EntityData entityData,
        SortManager sortManager,
        FilterManager filterManager)
        throws Exception
    {
        this._sortManager = sortManager;
        this._filterManager = filterManager;
        
        this._clientInformation = clientInformation;
        this._entityData = entityData;

        // The value read under ClientPartySummaryId is held as the client id. Below it is only
        // tested for null, to decide whether the fixed-client path is taken.
        Entity entity = EntityType.Document.getEntity();
                
        Integer clientPartyRoleId = (Integer)entityData.getEntityValueFromDataCollection(
            "ClientPartySummaryId", entity);
        
        Integer isClientReadOnly = (Integer)entityData.getEntityValueFromDataCollection(
            "IsClientReadOnly", entity);
        
        Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
        
        Integer actionDefinitionAvailabilityId = (Integer)entityData.getEntityValueFromDataCollection(
            "ActionDefinitionAvailabilityId", documentDefinitionEntity);
        
        Integer documentDefinitionId = (Integer)entityData.getEntityValueFromDataCollection("DocumentDefinitionId",
            documentDefinitionEntity);
        
        Entity basicDocumentEntity = EntityType.BasicDocument.getEntity();
        
        Integer salesPromotionDefinitionId = (Integer)entityData.getEntityValueFromDataCollection(
            "SalesPromotionDefinitionId", basicDocumentEntity);

        DataTable dataTable = new DataTable();
        DataColumnCollection columns = new DataColumnCollection();
        
        Document document = null;
        
        // Scans every entity element and keeps the last one that is a Document. If there is none,
        // document stays null and the document-based rules below are skipped.
        Iterator<IEntityElement> entityElementIterator = entityData.getEntityElementEntryIterator().iterator();        
        while(entityElementIterator.hasNext())
        {
            IEntityElement entityElement = entityElementIterator.next();
            
            if(entityElement instanceof Document)
            {
                document = (Document)entityElement;
            }
        }
       
        // When the flag was not supplied, a document with an audited document id counts as
        // read-only (1) and any other document as editable (0).
        if(isClientReadOnly == null && document != null)
        {
            isClientReadOnly =  document.getAuditedDocumentId() != null ? 1 : 0;            
        }
        
        // A document that is already saved is always read-only, whatever the previous steps set.
        // For example, a new document with no audit id and no flag gives 0, while any saved
        // document gives 1.
        if(document != null && !document.isNew())
        {            
            isClientReadOnly = 1;
        }
        
        Integer linkedEntityId = null;
        Integer linkedEntityElementId = null;
        
        IData partyList;

        // The fixed-client path needs both a client id and a flag equal to 1. If either one is
        // missing, the full availability list is built even for a read-only document.
        if (clientPartyRoleId != null && isClientReadOnly != null && isClientReadOnly.equals(1))
        {
            partyList = this.getPartyRole();
        }
        else
        {
            Entity salesPromotionDefinitionEntity = EntityType.SalesPromotionDefinition.getEntity();

            Integer promotionActionDefinitionAvailabiltyId = (Integer) entityData.getEntityValueFromDataCollection(
                    "ActionDefinitionAvailabilityId", salesPromotionDefinitionEntity);
           
            Integer salePromotionActionMultiplicityModeId = (Integer)entityData.getEntityValueFromDataCollection(
                "ActionMultiplicityModeId", salesPromotionDefinitionEntity);
            
            Integer documentActionMultiplicityModeId = null;
            DocumentDefinition documentDefinition;
            
            if(document != null)
            {
                documentDefinition = document.getDocumentDefinition();

                // The document's multiplicity mode is used only when the definition has no
                // execution level. Otherwise it stays null and getPartyRoleList skips the
                // document-multiplicity removal.
                if(documentDefinition.getDocumentExecutionLevel() == null)
                {
                    documentActionMultiplicityModeId = documentDefinition.getActionMultiplicityModeId();
                }

                linkedEntityId = document.getLinkedEntityId();

                linkedEntityElementId = document.getLinkedEntityElementId();                
            }

            // Without a document, the linked entity ids stay null. The document-multiplicity
            // queries then require documents with no linked entity.
            partyList = this.getPartyRoleList(documentDefinitionId, actionDefinitionAvailabilityId,
                salesPromotionDefinitionId, promotionActionDefinitionAvailabiltyId,
                salePromotionActionMultiplicityModeId, documentActionMultiplicityModeId,
                linkedEntityId, linkedEntityElementId);
        }

        // The order in which columns are added here must match the order of createIndexTable and
        // createValue, because rows are loaded by position.
        DataColumn column = new DataColumn(PartyRoleIdText);
        columns.add(column);

        DataColumn column1 = new DataColumn(NameText);
        columns.add(column1);

        DataColumn column2 = new DataColumn(AddressText);
        columns.add(column2);

        DataColumn column3 = new DataColumn(PartyRoleTypeIdText);
        columns.add(column3);

        DataColumn column4 = new DataColumn(PartyRoleTypeNameText);
        columns.add(column4);

        DataColumn column5 = new DataColumn(CityText);
        columns.add(column5);

        DataColumn column6 = new DataColumn(StreetText);
        columns.add(column6);

        DataColumn column7 = new DataColumn(HouseNumberText);
        columns.add(column7);

        DataColumn column8 = new DataColumn(PostalCodeText);
        columns.add(column8);

        DataColumn column9 = new DataColumn(WebPageText);
        columns.add(column9);

        DataColumn column10 = new DataColumn(TelecomText);
        columns.add(column10);

        DataColumn column11 = new DataColumn(EmailText);
        columns.add(column11);

        DataColumn column12 = new DataColumn(ShortNameText);
        columns.add(column12);

        DataColumn column13 = new DataColumn(CountyText);
        columns.add(column13);

        DataColumn column14 = new DataColumn(SubprovinceText);
        columns.add(column14);

        DataColumn column15 = new DataColumn(ProvinceText);
        columns.add(column15);

        DataColumn column16 = new DataColumn(CountryText);
        columns.add(column16);

        DataColumn column17 = new DataColumn(RowStyleIdMapping);
        columns.add(column17);

        DataColumn column18 = new DataColumn(WarningIconId);
        columns.add(column18);

        DataColumn column19 = new DataColumn(AccessoryIconId);
        columns.add(column19);

        DataColumn column20 = new DataColumn(StatusName);
        columns.add(column20);

        dataTable.loadColumns(columns);

        // Column positions are looked up once for the source table, not once per row. Each source
        // row then becomes one output row.
        Iterator<DataRow> iterator = partyList.getData().getRows().iterator();
        int[] idxTable = this.createIndexTable(partyList.getData().getColumns());

        while (iterator.hasNext())
        {
            DataRow item = iterator.next();

            List<Object> values = this.createValue(item, idxTable);

            dataTable.loadDataRow(values.toArray());
        }

        return new Data(dataTable);
    }
         
    /**
     * Wraps a name, a database type and one value into a single-value query parameter.
     */
    protected final DbParameterSingleValue createParameter(
        String name,
        DbType type,
        Object value)
    {
        DbParameterSingleValue parameter = new DbParameterSingleValue();

        parameter.setName(name);
        parameter.setType(type);
        parameter.addValue(value);

        return parameter;
    }
    
    /**
     * Maps each output column, in output order, to its position in the source table. For example,
     * entry 0 holds the source index of PartyRoleId, whatever its position there.
     */
    private int[] createIndexTable(DataColumnCollection columnCollection)
    {
        int[] result = 
        {        
            columnCollection.getColumnIndex(PartyRoleIdText),
            columnCollection.getColumnIndex(NameText),
            columnCollection.getColumnIndex(AddressText),
            columnCollection.getColumnIndex(PartyRoleTypeIdText),
            columnCollection.getColumnIndex(PartyRoleTypeNameText),
            columnCollection.getColumnIndex(CityText),
            columnCollection.getColumnIndex(StreetText),
            columnCollection.getColumnIndex(HouseNumberText),
            columnCollection.getColumnIndex(PostalCodeText),
            columnCollection.getColumnIndex(WebPageText),
            columnCollection.getColumnIndex(TelecomText),
            columnCollection.getColumnIndex(EmailText),
            columnCollection.getColumnIndex(ShortNameText),
            columnCollection.getColumnIndex(CountyText),
            columnCollection.getColumnIndex(SubprovinceText),
            columnCollection.getColumnIndex(ProvinceText),
            columnCollection.getColumnIndex(CountryText),
            columnCollection.getColumnIndex(RowStyleIdMapping),
            columnCollection.getColumnIndex(WarningIconId),
            columnCollection.getColumnIndex(AccessoryIconId),
            columnCollection.getColumnIndex(StatusName)
        };
        
        return result;
    }
    
    /**
     * Reads one source row through the index table and returns its values in output column order.
     * Ids, the role type, the row style and the icon columns are read as integers, and all other
     * columns as strings.
     */
    private List<Object> createValue(DataRow item, int[] idxTable) throws NumberFormatException
    {
        List<Object> values = new ArrayList<Object>();
               
        Integer partyRoleId = item.getValueAsInt(idxTable[0]);
        String name = item.getValueAsString(idxTable[1]);
        String address = item.getValueAsString(idxTable[2]);
        Integer roleTypeId = item.getValueAsInt(idxTable[3]);
        String roleTypeName = item.getValueAsString(idxTable[4]);
        String city = item.getValueAsString(idxTable[5]);
        String street = item.getValueAsString(idxTable[6]);
        String houseNumber = item.getValueAsString(idxTable[7]);
        String postalCode = item.getValueAsString(idxTable[8]);
        String webPage = item.getValueAsString(idxTable[9]);
        String telecom = item.getValueAsString(idxTable[10]);
        String email = item.getValueAsString(idxTable[11]);
        String shortName = item.getValueAsString(idxTable[12]);
        String county = item.getValueAsString(idxTable[13]);
        String subprovince = item.getValueAsString(idxTable[14]);
        String province = item.getValueAsString(idxTable[15]);
        String country = item.getValueAsString(idxTable[16]);
        Integer rowStyleId = item.getValueAsInt(idxTable[17]);
        Integer warningIconId = item.getValueAsInt(idxTable[18]);
        Integer accessoryIconId = item.getValueAsInt(idxTable[19]);
        String statusName = item.getValueAsString(idxTable[20]);
        
        values.add(partyRoleId);
        values.add(name);
        values.add(address);
        values.add(roleTypeId);
        values.add(roleTypeName);
        values.add(city);
        values.add(street);
        values.add(houseNumber);
        values.add(postalCode);
        values.add(webPage);
        values.add(telecom);
        values.add(email);
        values.add(shortName);
        values.add(county);
        values.add(subprovince);
        values.add(province);
        values.add(country);
        values.add(rowStyleId);
        values.add(warningIconId);
        values.add(accessoryIconId);
        values.add(statusName);
                
        return values;
    }
    
    /**
     * Removes from the list parties that already have a document of this definition under the
     * given multiplicity mode. Any mode other than the three handled leaves the builder empty, so
     * nothing is queried or removed.
     */
    private void deletePartiesWithUnavailableDocumentDefinition(
        DataRowCollection dataRowCollection, Integer documentDefinitionId,
        ActionMultiplicityMode actionMultiplicityMode, Integer linkedEntity,
        Integer linkedEntityElement)
        throws Exception
    {
        StringBuilder queryTextBuilder = new StringBuilder();
        
        switch(actionMultiplicityMode)
        {            
            case Once:
            {
                queryTextBuilder.append(SelectClientWithOneMultiplicityDocumentDoneQuery);                
                break;
            }
            case OnceWithinPeriod:
            {
                queryTextBuilder.append(SelectClientWithOneInPeriodMultiplicityDocumentDoneQuery);             
                break;
            }
            case OnceWithinTheScheduleLine:
            {
                queryTextBuilder.append(SelectClientWithOneInScheduleMultiplicityDocumentDoneQuery);             
                break;
            }
            default:
                break;
        }        
        
        // Linked-entity conditions are appended only when a query was chosen. Equality is used
        // only if both ids are present. For example, entity 5 and element 12 produce "and
        // doc.LinkedEntityId = 5" and "and doc.LinkedEntityElementId = 12". If either id is null,
        // both columns must be null.
        if(queryTextBuilder.length() > 0)
        {               
            if(linkedEntity != null && linkedEntityElement != null)
            {
                queryTextBuilder.append("  and doc.LinkedEntityId = ");
                queryTextBuilder.append(linkedEntity);
                queryTextBuilder.append(" \n");

                queryTextBuilder.append("  and doc.LinkedEntityElementId = ");
                queryTextBuilder.append(linkedEntityElement);
                queryTextBuilder.append(" \n");
            }
            else
            {
                queryTextBuilder.append("  and doc.LinkedEntityId is null \n");
                queryTextBuilder.append("  and doc.LinkedEntityElementId is null \n");       
            }

            // The query's parameter name matches the @DocumentDefinitionId placeholder used by all
            // three document queries.
            List<Integer> partiesToDelete = this.getPartyRoleListToDelete("@DocumentDefinitionId", 
                documentDefinitionId, queryTextBuilder.toString());

            this.removeRowsForParties(dataRowCollection, partiesToDelete);
        }
    }
    
    /**
     * Promotion counterpart of the document removal. There are no linked-entity conditions, and
     * for any unhandled mode queryText stays null and the list is left unchanged.
     */
    private void deletePartiesWithUnavailablePromotionsDefinitions(
        DataRowCollection dataRowCollection, Integer salesPromotionDefinitionId,
        ActionMultiplicityMode actionMultiplicityMode)
        throws Exception
    {
        String queryText;
        
        switch(actionMultiplicityMode)
        {
            case Once:
            {
                queryText = SelectClientWithOneMultiplicitySalesPromotionDoneQuery;
                break;
            }
            case OnceWithinPeriod:
            {
                queryText = SelectClientWithOneInPeriodMultiplicitySalesPromotionDoneQuery;
                break;
            }
            case OnceWithinTheScheduleLine:
            {
                queryText = SelectClientWithOneInScheduleMultiplicitySalesPromotionDoneQuery;
                break;
            }
            default:
            {
                queryText = null;
            }
        }
        
        if(queryText != null)
        {           
            List<Integer> partiesToDelete = this.getPartyRoleListToDelete("@SalesPromotionDefinitionId", 
                salesPromotionDefinitionId, queryText);

            this.removeRowsForParties(dataRowCollection, partiesToDelete);
        }        
    }
    
    /**
     * Compares the two lists by PartyRoleId. Rows of the main list whose party is missing from the
     * addressation list are queued, and so are addressation rows whose party is missing from the
     * main list. The queue is then removed from the main collection, so it keeps only parties
     * found in both lists.
     */
    private void deletePartiesWithUncorrectAddressation(
        DataRowCollection dataRowCollection, IData partyListForPromotionAddressation)                        
    {
        Iterator<DataRow> iterator = dataRowCollection.iterator();
               
        DataTable dataTableForPromotionAddressation = partyListForPromotionAddressation.getData();        
        DataRowCollection rowsForPromotionAddressation = dataTableForPromotionAddressation.getRows();
                
        Iterator<DataRow> iteratorForPromotionAddressation = rowsForPromotionAddressation.iterator();
           
        DataRowCollection rowsWithUncorrectAddresation = new DataRowCollection();
                         
        while(iterator.hasNext())
        {
            DataRow row = iterator.next();
                        
            if(!rowsForPromotionAddressation.containsByColumn(row, PartyRoleIdText))
            {
                rowsWithUncorrectAddresation.add(row);
            }            
        }
        
        while(iteratorForPromotionAddressation.hasNext())
        {
            DataRow row = iteratorForPromotionAddressation.next();
                        
            if(!dataRowCollection.containsByColumn(row, PartyRoleIdText))
            {
                rowsWithUncorrectAddresation.add(row);
            }
        }        
                                      
        dataRowCollection.removeAll(rowsWithUncorrectAddresation);        
    }
    
    /**
     * Fetches the fixed-client rows by resolving the data repository registered as
     * ClientPartyRoleInDocument and passing it the request, entity data, sort and filter stored by
     * getData.
     */
    private IData getPartyRole()
        throws Exception
    {
        IRepositoryFactory neonRepositoryFactory = 
            RepositoryFactory.getInstance().getNeonRepositoryFactory();

        IDataRepository repository = neonRepositoryFactory.
            getDataRepository(new RepositoryIdentity(Repository.ClientPartyRoleInDocument.getValue()));

        IData result = repository.getData(_clientInformation, _entityData, _sortManager, _filterManager);
        
        return result;
    }
    
    /**
     * Builds the availability list and then narrows it in place. The returned IData wraps the same
     * row collection that the removal helpers change.
     */
    private IData getPartyRoleList(Integer documentDefinitionId, Integer actionDefinitionAvailabilityId,
        Integer salesPromotionDefinitionId, Integer promotionActionDefinitionAvailabiltyId,
        Integer salePromotionActionMultiplicityModeId, Integer documentActionMultiplicityModeId,
        Integer linkedEntityId, Integer linkedEntityElementId)        
        throws Exception
    {       
        // The ids are appended as text. For availability 3 and definition 7 the clause reads
        // "docd.ActionDefinitionAvailabilityId = 3 and docd.DocumentDefinitionId = 7 and (...)". A
        // null id appears as the text null, and an SQL equality with null matches no row.
        StringBuilder whereClause = new StringBuilder(" docd.ActionDefinitionAvailabilityId = ");
        whereClause.append(actionDefinitionAvailabilityId);                
        whereClause.append(" and docd.DocumentDefinitionId = ");
        whereClause.append(documentDefinitionId);                
        // A role with no content definition accepts any party role type. Otherwise the party's
        // role type must equal the content definition's type.
        whereClause.append(" and (docrdc.DocumentRoleContentDefinitionId is null or " +
            "docrdc.PartyRoleTypeId = prt.PartyRoleTypeId)");               

        QueryHook queryHook = new QueryHook(joinClause, whereClause.toString());
        
        Entity entity = EntityType.TaskDefinition.getEntity();
        
        // TaskPartyList reads the availability from the TaskDefinition AvailabilityId field of the
        // entity data, so it is set before each query and left set afterwards.
        EntityField field = new EntityField(entity, "AvailabilityId");
        _entityData.setValue(field, actionDefinitionAvailabilityId);        
        
        TaskPartyList partyListRepository = new TaskPartyList(null);
        
        IData result = partyListRepository.getData(_clientInformation, _entityData, _sortManager,   
            _filterManager, queryHook);
        
        DataRowCollection dataRowCollection = result.getData().getRows();
        
        // Any promotion availability other than null or 1 counts as a restriction and triggers a
        // second query.
        boolean hasPromotionAvailabilityRestriction = promotionActionDefinitionAvailabiltyId != null && 
            !promotionActionDefinitionAvailabiltyId.equals(1);
        
        if(salesPromotionDefinitionId != null && hasPromotionAvailabilityRestriction)
        {          
            // The same field is overwritten with the promotion availability, and the list is
            // loaded again with the same join and where hook, so both lists are limited to the
            // same document definition.
            _entityData.setValue(field, promotionActionDefinitionAvailabiltyId);

            IData partyListForPromotionAddressation = partyListRepository.getData(
                _clientInformation, _entityData, _sortManager, _filterManager, queryHook);

            // The narrowing runs only if the second list has rows. An empty or null promotion list
            // leaves the main list as it is.
            if(partyListForPromotionAddressation != null && partyListForPromotionAddressation.totalRowCount() > 0)
            {                
                this.deletePartiesWithUncorrectAddressation(dataRowCollection, partyListForPromotionAddressation);
            }
        }
        
        // Document multiplicity is applied first and only to a non-empty list. The promotion
        // multiplicity below then works on whatever rows remain.
        if(documentActionMultiplicityModeId != null)
        {
            ActionMultiplicityMode actionMultiplicityMode = 
                ActionMultiplicityMode.getType(documentActionMultiplicityModeId);                                       
            
            if (dataRowCollection.isEmpty() != true)
            {
                this.deletePartiesWithUnavailableDocumentDefinition(dataRowCollection, documentDefinitionId,
                    actionMultiplicityMode, linkedEntityId, linkedEntityElementId);
            }
        }
        if(salePromotionActionMultiplicityModeId != null)
        {            
            ActionMultiplicityMode actionMultiplicityMode = 
                ActionMultiplicityMode.getType(salePromotionActionMultiplicityModeId);
            
            if (salesPromotionDefinitionId != null && dataRowCollection.isEmpty() != true)
            {
                this.deletePartiesWithUnavailablePromotionsDefinitions(dataRowCollection,
                    salesPromotionDefinitionId, actionMultiplicityMode);
            }            
        }
        
        return result;       
    }
    
    private List<Integer> getPartyRoleListToDelete(String paramName, Integer paramValue,
        String select)
        throws Exception
    {
        List<Integer> result = new ArrayList<Integer>();
        
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
                
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();       
        query.setQueryTemplate(select);
        query.addSingleParameter(paramName, DbType.Integer, paramValue);        
        query.addSingleParameter("@DeletedStatusMarker", DbType.Integer, StatusMarkerDefinition.Deleted);
        
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();        
        
        query.addSingleParameter("@userId", DbType.Integer, userId);
        
        IDataReader reader = connector.executeReader(query);
               
        // Each nextResult moves to the next result row, whose PartyRoleId is read as an integer.
        // The distinct keyword in every query keeps each id to one row.
        while(reader.nextResult())
        {
            int partyRoleIdIdx = reader.getOrdinal(PartyRoleIdText); 
            result.add(reader.getInt32(partyRoleIdIdx));
        }
        
        reader.close();
        
        return result;
    }

    /**
     * Removes every row whose PartyRoleId is in the given list. The rows are queued first and
     * removed after the loop, so the collection never changes while its iterator is in use.
     */
    private void removeRowsForParties(DataRowCollection dataRowCollection, List<Integer> partiesToDelete)
    {
        int partiesToDeletCount = partiesToDelete.size();

        if(partiesToDeletCount > 0)
        {
            Iterator<DataRow> iterator = dataRowCollection.iterator();
            int partyRoleIdTextColumnIndex = dataRowCollection.getColumnIndex(PartyRoleIdText); 
            DataRowCollection rowsToDelete = new DataRowCollection();
            
            Integer partyRoleId;
            DataRow row;
            
            // The counter starts at the number of ids and drops by one on each matching row, and
            // the scan stops when it reaches zero. With ids [4, 9] and rows 4, 7, 9, 11, it stops
            // after row 9 and never reads row 11.
            while(iterator.hasNext() && partiesToDeletCount > 0)
            {
                row = iterator.next();
                
                partyRoleId = row.getValueAsInt(partyRoleIdTextColumnIndex);
                
                if(partiesToDelete.contains(partyRoleId))
                {
                    if (!rowsToDelete.contains(row))
                        rowsToDelete.add(row);
                    
                    partiesToDeletCount--;
                }                
            }
                        
            dataRowCollection.removeAll(rowsToDelete);
        }
    }
}
