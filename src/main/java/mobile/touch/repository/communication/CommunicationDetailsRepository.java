/*
 * Builds a one-row table of display values for the single Communication carried in the request's
 * entity data. getData takes that Communication, or throws a translated LibraryException if there
 * is none. It has createColumns define fifteen named columns, then collects fifteen values in the
 * same order and loads them as one row. Besides the communication's own fields, it draws values
 * from three other sources: the party role repository for the initiator name, a lookup of the
 * audited communication by id, and the geolocation log repository for this communication.
 */
package mobile.touch.repository.communication;

import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationLack;
import mobile.touch.domain.entity.gps.GeolocationLog;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

/*
 * Provides the detail properties of a Communication as a single data row.
 */
public class CommunicationDetailsRepository extends BaseNameValueRepository
{

     public CommunicationDetailsRepository(RepositoryIdentity repositoryIdentity)
     {
         super(repositoryIdentity);
     }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filters) throws Exception
    {
        Entity communicationEntity = EntityType.Communication.getEntity();
        // Only the first Communication element is read; any further Communication elements in the
        // entity data are ignored.
        Communication communication = (Communication) entityData.getFirstElement(communicationEntity);

        if (communication == null)
        {
            // Without a Communication there is nothing to describe, so the request fails here
            // instead of returning an empty table.
            throw new LibraryException(
                    Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
                            "Nie odnaleziono encji Communication w żądanych danych",
                            ContextType.Error));
        }

        DataTable table = new DataTable();
        List<Object> listElements = new ArrayList<Object>();
        // The row is passed later as a plain array, so the column order defined in createColumns
        // must match the order of the add calls below exactly.
        createColumns(table);
        // For these eight fields a null is replaced by an empty string, so the row holds "" rather
        // than null for missing dates, intervals, content and outcome.
        listElements.add(communication.getDatePlannedStart() != null ? communication.getDatePlannedStart() : "");
        listElements.add(communication.getDatePlannedEnd() != null ? communication.getDatePlannedEnd() : "");
        listElements.add(communication.getPlannedTimeInterval() != null ? communication.getPlannedTimeInterval() : "");
        listElements.add(communication.getDateInitiated() != null ? communication.getDateInitiated() : "");
        listElements.add(communication.getDateCompleted() != null ? communication.getDateCompleted() : "");
        listElements.add(communication.getRealizedTimeInterval() != null ? communication.getRealizedTimeInterval() : "");
        listElements.add(communication.getContent() != null ? communication.getContent() : "");
        listElements.add(communication.getOutcome() != null ? communication.getOutcome() : "");

        //Przyczyna czynności
        CommunicationLack communicationLack = communication.getCommunicationLack();
        // Both a missing lack object and a lack whose display value is null end up as "", because
        // of the second check below.
        String lack = communicationLack == null ? "" : communicationLack.getDisplayValue();
        if(lack == null)
            lack = "";
        listElements.add(lack);

        
        // Fills the ActivityType column with the text built by buildActivityType.
        listElements.add(this.buildActivityType(communication));
          
        
        //Inicjator
        PartyRoleRepository prRepository = new PartyRoleRepository(this.getIdentity());
        // The audited user id is resolved to a name through the party role repository; when it is
        // null the column stays "" and no lookup is made.
        Integer initiatorId = communication.getAuditedUserId();        
        String initiatorName = "";
        if(initiatorId != null)
        {
            initiatorName = prRepository.getPartyRoleName(initiatorId);
        }         
        listElements.add(initiatorName);
        
        //Audited communication
        Integer initiatorCommunicationId = communication.getAuditedCommunicationId();
        String communicationSubject = null;
        Date initiationDate = null;
        // Subject and initiation date both stay null when there is no audited communication id or
        // when Communication.find returns nothing for it.
        if(initiatorCommunicationId != null)
        {
            Communication auditedCommunication = Communication.find(initiatorCommunicationId);
            if(auditedCommunication != null)
            {
                communicationSubject = auditedCommunication.getSubject();
                initiationDate = auditedCommunication.getDateInitiated();
            }
        }
        // Unlike the earlier columns, these two values are added as null, not "", when nothing was
        // found.
        listElements.add(communicationSubject);
        listElements.add(initiationDate);
        
        //Geolokalizacja
        GeolocationLogRepository geolocationLogRepository = 
                (GeolocationLogRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.GeolocationLog.getValue());
        // The log is looked up by the Communication entity type value together with this
        // communication's id.
        GeolocationLog geolocationLog = geolocationLogRepository.findGeolocationLog(EntityType.Communication.getValue(), 
                                                                                    communication.getCommunicationId());
        // With no log, both the status name and the distance are null; with a log, the status name
        // and distance come from that same record.
        listElements.add(geolocationLog != null ? geolocationLog.getGeolocationStatus().getName() : null);
        listElements.add(geolocationLog != null ? geolocationLog.getDistance() : null);
        
        Object[] elements = listElements.toArray(); 
        
        // Loads the fifteen collected values as the table's only row.
        table.loadDataRow(elements);

        return new Data(table);
    }
    
    /**
     * Produces the entity type value of CommunicationDefinition followed directly by the
     * definition id, as text. For example, a type value of 7 and a definition id of 31 give "731".
     */
    private String buildActivityType(Communication communication)
    {   
        // Starting from "" makes each += a string concatenation, so two numbers are joined as text
        // rather than added.
        String activityType = "";
        activityType += EntityType.CommunicationDefinition.getValue();
        activityType += communication.getCommunicationDefinitionId();
        
        return activityType;
    }
    
    /**
     * Defines the fifteen columns in the fixed order that getData fills them; adding or moving a
     * column here requires the same change to the values in getData.
     */
    private void createColumns(DataTable table)
    {
        DataColumnCollection columnCollection = new DataColumnCollection();

        DataColumn colDatePlannedStart = new DataColumn("DatePlannedStart");
        columnCollection.add(colDatePlannedStart);

        DataColumn colDatePlannedEnd = new DataColumn("DatePlannedEnd");
        columnCollection.add(colDatePlannedEnd);

        DataColumn colPlannedTimeInterval = new DataColumn("PlannedTimeInterval");
        columnCollection.add(colPlannedTimeInterval);

        DataColumn colDateInitiated = new DataColumn("DateInitiated");
        columnCollection.add(colDateInitiated);

        DataColumn colDateCompleted = new DataColumn("DateCompleted");
        columnCollection.add(colDateCompleted);

        DataColumn colRealizedTimeInterval = new DataColumn("RealizedTimeInterval");
        columnCollection.add(colRealizedTimeInterval);

        DataColumn colContent = new DataColumn("Content");
        columnCollection.add(colContent);

        DataColumn colOutcome = new DataColumn("Outcome");
        columnCollection.add(colOutcome);

        DataColumn colCommunicationLackReason = new DataColumn("CommunicationLackReason");
        columnCollection.add(colCommunicationLackReason);
        
        DataColumn colActivityType = new DataColumn("ActivityType");
        columnCollection.add(colActivityType);
        
        DataColumn colAuditedUser = new DataColumn("AuditedUser");
        columnCollection.add(colAuditedUser);
        
        DataColumn colAuditedCommunication = new DataColumn("AuditedCommunicationSubject");
        columnCollection.add(colAuditedCommunication);
        
        DataColumn colAuditedInitiatedDate = new DataColumn("AuditedInitiatedDate");
        columnCollection.add(colAuditedInitiatedDate);
        
        DataColumn colGeolocalizationStatus = new DataColumn("GeolocalizationStatus");
        columnCollection.add(colGeolocalizationStatus);
        
        DataColumn colDistance = new DataColumn("Distance");
        columnCollection.add(colDistance);
        
        // The columns are loaded only after all of them have been added to the collection.
        table.loadColumns(columnCollection);
    }

}
