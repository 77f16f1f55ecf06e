/*
 * Loads the rows for a nearby-clients list and hands them back as IData. If the list properties
 * hold a DataSource, its items are returned as they are. Otherwise prepareQueryParameters turns
 * the repository's stored query template into SQL: it fills in start-point location values,
 * substitutes markers for the RAO summary, hook, route and party-role-type clauses, and attaches
 * parameters. The query is then run and applyAddressationToDataSource drops rows whose party role
 * is outside the allowed set. entityData is both read and written along this path, so location
 * values set early are available when parameters are built.
 */
package mobile.touch.repository;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.maps.LocationSettingsManager;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.Location;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.rao.RAORouteOptimalization;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.rao.RAOIndicatorRepository;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class NearbyClientsRepository extends GenericDataDbRepository
{
   /**
    * Used both as the result-table column name and as the PartyRole property read from entityData,
    * so rows and the context client are matched on the same Id.
    */
   protected static final String PartyRoleIdColumnMapping = "Id";

   //Location
   private static final String LatitudeMapping = "Latitude";
   private static final String LatitudeDegreeLengthMapping = "LatitudeDegreeLength";
   private static final String LongitudeMapping = "Longitude";
   private static final String LongitudeDegreeLengthMapping = "LongitudeDegreeLength";

   /**
    * Resolved once per instance and used only to check for and read a DataSource from entityData.
    */
   private Entity _listPropertiesEntity = EntityType.ListProperties.getEntity();

   public NearbyClientsRepository(RepositoryIdentity identity)
   {
      super(identity);
   }


   /**
    * Returns null when entityData is null; the sort and filter managers are not used. The
    * DataSource path skips both query building and addressation filtering.
    */
   @Override
   public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
   {
      IData result = null;

      if (entityData != null)
      {
         if (entityData.isEntityValueFromDataCollection("DataSource", this._listPropertiesEntity))
         {
            DataSource source = (DataSource)entityData.getValue(this._listPropertiesEntity, "DataSource");
            result = source.getItems();
         }
         else
         {
            DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), clientRequestInfo, entityData);
            if (query == null)
            {
               throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
            }

            DbManager manager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = manager.getDbConnector();
            DataTable dataTable = dbConnector.executeDataTable(query);

            // Filtering runs before wrapping in Data, so removed rows never reach the caller.
            applyAddressationToDataSource(dataTable, entityData);

            Data data = new Data(dataTable);

            result = data; 
         }
      }

      return result;
   }

   @Override
   public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
   {
      // Delegates with no sort or filter manager, giving the same result as the full overload.
      return this.getData(clientInformation, entityData, null, null);
   }

   /**
    * Builds the allowed party-role ids as the union of customer-profile party roles over every
    * action definition availability, plus the context client, then removes every row whose Id is
    * not in it. Example: availabilities 3 and 7 yield [10,11] and [11,12], context client 20, so
    * rows with Id 10, 11, 12 or 20 stay; duplicates do no harm because the list is only queried
    * with contains.
    */
   private void applyAddressationToDataSource(DataTable dataTable, EntityData entityData) throws Exception
   {
      CommunicationDefinitionRepository communicationDefinitionRepository = new CommunicationDefinitionRepository(null);

      List<Integer> actionDefinitionAvailabilityIdList = communicationDefinitionRepository.getActionDefinitionAvailabilityIdList();

      Integer contextClientId = null;
      if (entityData != null)
      {
         Entity partyRole = EntityType.PartyRole.getEntity();
         contextClientId = (Integer)entityData.getEntityValueFromDataCollection(PartyRoleIdColumnMapping, partyRole);
      }

      List<Integer> includedPartyRoleIdCollections = null;

      for (Integer actionDefinitionAvailabilityId : actionDefinitionAvailabilityIdList)
      {
         List<Integer> includedPartyRoleIdCollection = CheckAddressationManager.getInstance().getPartyRoleIdInCustomerProfile(actionDefinitionAvailabilityId, this.getIdentity());

         // The list stays null when there are no availability ids; then the context client is not
         // added either, and the loop below removes every row.
         if(includedPartyRoleIdCollections == null)
            includedPartyRoleIdCollections = new ArrayList<Integer>();

         includedPartyRoleIdCollections.addAll(includedPartyRoleIdCollection);
      }

      // Keeps the client from the current context visible even when no customer profile includes
      // it.
      if((contextClientId != null) && (includedPartyRoleIdCollections != null) && (!includedPartyRoleIdCollections.contains(contextClientId)))
         includedPartyRoleIdCollections.add(contextClientId);

       DataRowCollection rows = dataTable.getRows();

       // The addressation lookups above have already run before this early return on an empty
       // table.
       if (rows.isEmpty())
         return;

       DataColumnCollection columns = dataTable.getColumns();


       DataColumn dataColumn = columns.get(PartyRoleIdColumnMapping);

       int partyRoleIdColumnIndex = (dataColumn == null) ? -1 : dataColumn.getIndex();

       // Rows are gathered first and removed after the loop instead of being removed while the
       // iterator walks the collection.
       List<DataRow> toDeleteCollection = new ArrayList<DataRow>();

       Iterator<DataRow> iterator = rows.fullIterator();

       while (iterator.hasNext())
       {
          DataRow dataRow = iterator.next();

          Integer partyRoleId = dataRow.getValueAsInt(partyRoleIdColumnIndex);

          if ((includedPartyRoleIdCollections != null) && (includedPartyRoleIdCollections.contains(partyRoleId)))
            continue;

          toDeleteCollection.add(dataRow);
       }

       if (!toDeleteCollection.isEmpty())
       {
          rows.removeAll(toDeleteCollection);
       }
   }

   /**
    * Fills a default start point only when PresentationType is not 1 and neither latitude nor
    * longitude is set, using the logged user's home location. Values are stored as strings,
    * matching how setupLocationValues later parses them.
    */
   private void initializeStartPointValuesIfNeeded(EntityData entityData) throws Exception
   {
      Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();

      Entity locationEntity = EntityType.Location.getEntity();

      Integer presentationType = (Integer)entityData.getValue(nearbyClientsEntity, "PresentationType");

      boolean isPartyStartingPoint = ((presentationType != null) && (presentationType == 1));

      Object latitudeText = entityData.getValue(locationEntity, "Latitude");
      Object longitudeText = entityData.getValue(locationEntity, "Longitude");

      if((isPartyStartingPoint == false) && (latitudeText == null && longitudeText == null))
      {
         final int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
         final LoggedUser loggedUser = LoggedUser.find(userId);

         final Location homeLocation = loggedUser.getHomeLocation();

         if(homeLocation != null)
         {
            //Case for crearting start point

            LocationSettingsManager locationSettingsManager = LocationSettingsManager.getInstance();

            // The latitude call passes true only while the GPS settings window flag is false;
            // because the flag is set to true straight after, the longitude call always passes
            // false.
            final Double latitude = homeLocation.getLatitude(locationSettingsManager.isGpsSettingsWindowOpened() ? false : true);

            locationSettingsManager.setGpsSettingsWindowOpened(true);
            final Double longitude = homeLocation.getLongitude(locationSettingsManager.isGpsSettingsWindowOpened() ? false : true);

            // Nothing is written unless both coordinates are available, so a half-filled start
            // point never appears.
            if (longitude != null)
            {
               if (latitude != null)
               {
                  entityData.setValue(locationEntity, "Latitude", latitude.toString());
                  entityData.setValue(locationEntity, "Longitude", longitude.toString());
               }
            }

         }

      }
   }

   /**
    * Throws LibraryException when the identity is null or no query is registered for its id.
    * Template text is rewritten step by step, then stored back into the DbExecuteSingleQuery along
    * with the business parameters.
    */
   private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, EntityData entityData) throws Exception
   {
      if (identity == null)
      {
         throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
      }

      RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());
      if (query == null)
      {
         throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
      }

      // Must run before createParameterList below, which builds parameters from the entityData
      // this call writes into.
      setupLocationValues(entityData);

      DbExecuteSingleQuery dbQuery = query.asSingleQuery();
      String queryStr = dbQuery.getQueryTemplate();

      StringBuilder columnsBuilder = new StringBuilder();
      StringBuilder joinsBuilder = new StringBuilder();
      StringBuilder whereBuilder = new StringBuilder();

      RAOIndicatorRepository raoIndicatorRepository = (RAOIndicatorRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.RAOIndicator.getValue());
      final Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

      StringBuilder newRAOSummarySelect = new StringBuilder(" (");
      newRAOSummarySelect.append(raoIndicatorRepository.getRAOSummarySelect(userId, null));
      newRAOSummarySelect.append(") ");

      // Every occurrence of the table name is swapped for a parenthesized subquery for the current
      // user, e.g. "from dbo_RAOIndicatorSummary s" becomes "from ( <summary select> ) s".
      queryStr = queryStr.replace("dbo_RAOIndicatorSummary", newRAOSummarySelect);

      // Hook clauses are added only for dynamic queries with a column-layout definition id;
      // otherwise the builders stay empty and the #columns#, #joins# and #where# markers are
      // replaced with empty strings.
      if (query.isDynamic())
      {
         Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
         if (sourceId != null)
         {
            QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
            columnsBuilder.append(queryHook.getColumns());
            joinsBuilder.append(queryHook.getJoinClause());
            whereBuilder.append(queryHook.getWhereClause());
         }
      }
   
      RAORouteOptimalization raoRouteOptimalization = (RAORouteOptimalization)entityData.getFirstElement(EntityType.RAORouteOptimalization.getEntity());
      boolean raoFilterWasApply = ((raoRouteOptimalization != null) && (raoRouteOptimalization.getFilterWasApply() == 1));
      if(raoFilterWasApply)
      {
         RAOManager raoManager = RAOManager.getInstance();
         QueryHook RAOHook = raoManager.createHookForPartyRoleList(entityData);

         queryStr = queryStr.replace("/*#raoJoins#*/", RAOHook.getJoinClause());
         queryStr = queryStr.replace("/*#raoWhere#*/", RAOHook.getWhereClause());

         Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
   
         Boolean isRouteIsVisibleAndChecked = (Boolean)entityData.getValue(nearbyClientsEntity, "IsRouteVisible");
   
         // The in-route markers get the same RAO clauses only when IsRouteVisible is explicitly
         // false; null or true leaves them as comments.
         if((isRouteIsVisibleAndChecked != null) && (!isRouteIsVisibleAndChecked))
         {
            queryStr = queryStr.replace("/*#raoInRouteJoins#*/", RAOHook.getJoinClause());
            queryStr = queryStr.replace("/*#raoInRouteWhere#*/", RAOHook.getWhereClause());
         }
   
      }

      queryStr = queryStr.replace("#columns#", columnsBuilder.toString());
      queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
      queryStr = queryStr.replace("#where#", whereBuilder.toString());

      Entity offerPresentationDefinitionEntity = EntityType.OfferPresentationDefinition.getEntity();
      List<IEntityElement> elements = entityData.getEntityElementList(offerPresentationDefinitionEntity);

      String partRoleTypeIds = null;
      Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
      Boolean value = (Boolean)entityData.getValue(nearbyClientsEntity, "RouteIsVisibleAndChecked");
      Boolean isRouteVisible = (Boolean)entityData.getValue(nearbyClientsEntity, "IsRouteVisible");

      // The first OfferPresentationDefinition element takes precedence over the NearbyClients
      // PartyRoleTypeIds property; if that element is null, no type filter is applied.
      if ((elements != null) && (!elements.isEmpty()))
      {
         OfferPresentationDefinition definition = (OfferPresentationDefinition)elements.get(0);
         if(definition != null)
         {
            partRoleTypeIds = definition.getPartyRoleTypeIds();
         }
      }
      else
        partRoleTypeIds = (String)entityData.getValue(nearbyClientsEntity, "PartyRoleTypeIds");

      if(partRoleTypeIds != null)
      {
         Entity partyRoleEntity = EntityType.PartyRole.getEntity();
         Integer partyRoleId = (Integer)entityData.getValue(partyRoleEntity, "Id");

         StringBuilder sb = new StringBuilder();
         // With ids "1,2" and party role 5 this yields "and (pr.PartyRoleTypeId in (1,2) or
         // pr.PartyRoleId = 5) ", so the current party role stays in the result whatever its type;
         // without an id it yields "and (pr.PartyRoleTypeId in (1,2))".
         if(partyRoleId != null)
         {
            sb.append("and (pr.PartyRoleTypeId in (").append(partRoleTypeIds).append(")");
            sb.append(" or pr.PartyRoleId = ").append(partyRoleId).append(") ");
         }
         else
         {
            sb.append("and (pr.PartyRoleTypeId in (").append(partRoleTypeIds).append("))");
         }

         // The in-route type marker is filled only when the route is explicitly not visible. The
         // main type marker is filled in all cases.
         if((isRouteVisible == null) || isRouteVisible)
         {
            queryStr = queryStr.replace("/*#typeWhere#*/", sb.toString());
         }
         else
         {
            queryStr = queryStr.replace("/*#typeWhere#*/", sb.toString());
            queryStr = queryStr.replace("/*#typeInRouteWhere#*/", sb.toString());
         }
      }

      // Collection parameters are expanded into the text before the template is stored;
      // single-value parameters are attached afterwards.
      queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);
      dbQuery.setQueryTemplate(queryStr);

      List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
      dbQuery.addParameterListWithValue(businessParameters);

      return dbQuery;
   }

   /**
    * When both coordinates are present, parses their string form with Double.valueOf, which throws
    * NumberFormatException on non-numeric text, and stores the degree lengths Location computes
    * from them. The start point is filled first so that a default home location also gets degree
    * lengths.
    */
   private void setupLocationValues(EntityData entityData) throws Exception
   {
      if (entityData != null)
      {
         Entity locationEntity = EntityType.Location.getEntity();
  
         this.initializeStartPointValuesIfNeeded(entityData);
  
         Object latitude = entityData.getValue(locationEntity, LatitudeMapping);
         Object longitude = entityData.getValue(locationEntity, LongitudeMapping);
  
         if (latitude != null && longitude != null)
         {
            Location location = new Location();
            location.setLatitude(Double.valueOf(latitude.toString()));
            location.setLongitude(Double.valueOf(longitude.toString()));
  
            String latitudeDegreeLength = location.getLatitudeDegreeLength();
            String longitudeDegreeLength = location.getLongitudeDegreeLength();
  
            entityData.setValue(locationEntity, LatitudeDegreeLengthMapping, latitudeDegreeLength);
            entityData.setValue(locationEntity, LongitudeDegreeLengthMapping, longitudeDegreeLength);
         }
      }
   }

}
