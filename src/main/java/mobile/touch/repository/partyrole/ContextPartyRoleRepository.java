/*
 * Builds a fixed thirteen-column party role table for a consumer promotion context. getData first
 * looks for a client party role id on the consumer promotion entity. Failing that, it looks for an
 * action definition availability id on the promotion definition, falling back to the promotion
 * type's local one. It fetches source rows with getPartyRole or getPartyRoleList, then copies each
 * row into the result table by cached column position. The request arguments are kept in fields so
 * the private fetch helpers can reuse them, and each helper writes its filter value into the
 * shared EntityData before querying.
 */
package mobile.touch.repository.partyrole;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.repository.IDataRepository;
import zallatia.repository.IRepositoryFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;

public class ContextPartyRoleRepository extends GenericDataDbRepository
{
	/**
	 * Positions of each named column in the source rows. They are filled by createIndexes and are
	 * only meaningful once _isIndexesCreated is true.
	 */
	private int _partyRoleIdColumnIndex;
	private int _nameColumnIndex;
	private int _addressColumnIndex;
	private int _partyRoleTypeIdColumnIndex;
	private int _partyRoleTypeNameColumnIndex;	
	private int _cityColumnIndex;
	private int _streetColumnIndex;
	private int _houseNumberColumnIndex;
	private int _postalCodeColumnIndex;
	private int _webPageColumnIndex;
	private int _telecomColumnIndex;
	private int _emailColumnIndex;
	private int _shortNameColumnIndex;
	
	/**
	 * Set once per instance, so later calls reuse the first result's column positions; every later
	 * source result must therefore share that column layout.
	 */
	private boolean _isIndexesCreated;
	
	/**
	 * Per-call request state: getData assigns it before either fetch helper runs, and the helpers
	 * read it instead of taking parameters.
	 */
	private SortManager _sortManager;
	private FilterManager _filterManager;
	private ClientRequestInfo _clientInformation;
	private EntityData _entityData;

	public ContextPartyRoleRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
		_isIndexesCreated = false;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
	{
		// Stored first because getPartyRole and getPartyRoleList forward these same four values to
		// the downstream repository.
		this._sortManager = sortManager;
		this._filterManager = filterManager;
		this._clientInformation = clientInformation;
		this._entityData = entityData;
		
		Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
		
		// A client party role id, when present, wins over any availability id, which is only
		// consulted as an alternative source below.
		Integer clientPartyRoleId = (Integer) entityData.getEntityValueFromDataCollection("ClientPartyRoleId", consumerPromotionEntity);

		Entity consumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();
		
		Integer actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("ActionDefinitionAvailabilityId", consumerPromotionDefinitionEntity);
		
		// The definition's availability id takes precedence; the promotion type's local id is read
		// only when the definition has none.
		if (actionDefinitionAvailabilityId == null)
		{
			Entity consumerPromotionTypeEntity = EntityType.ConsumerPromotionType.getEntity();
			
			actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("LocalPromotionActionDefinitionAvailabilityId", consumerPromotionTypeEntity);
		}
		
		DataTable dataTable = new DataTable();
		DataColumnCollection dataColumnCollection = new DataColumnCollection();
		IData partyRole = null;
		
		// When both ids are null, partyRole stays null and the method returns a table with the
		// thirteen columns and no rows.
		if (clientPartyRoleId != null || actionDefinitionAvailabilityId != null)
		{
			// For example, with clientPartyRoleId 5 and availability id 7, only getPartyRole(5)
			// runs and the availability id is ignored.
			if (clientPartyRoleId != null)
			{
				partyRole = this.getPartyRole(clientPartyRoleId);				
			}
			else
			{
				partyRole = this.getPartyRoleList(actionDefinitionAvailabilityId);				
			}
		}
		
		// The order in which these columns are added must match the order of values in
		// createValue, because loadDataRow fills columns by position.
		DataColumn partyRoleId = new DataColumn("PartyRoleId");
		dataColumnCollection.add(partyRoleId);
		
		DataColumn partyRoleName = new DataColumn("Name");
		dataColumnCollection.add(partyRoleName);
		
		DataColumn address = new DataColumn("Address");
		dataColumnCollection.add(address);
		
		DataColumn partyRoleTypeId = new DataColumn("PartyRoleTypeId");
		dataColumnCollection.add(partyRoleTypeId);
		
		DataColumn partyRoleTypeName = new DataColumn("PartyRoleTypeName");
		dataColumnCollection.add(partyRoleTypeName);

		DataColumn city = new DataColumn("City");
		dataColumnCollection.add(city);
		
		DataColumn street = new DataColumn("Street");
		dataColumnCollection.add(street);
		
		DataColumn houseNumber = new DataColumn("HouseNumber");
		dataColumnCollection.add(houseNumber);

		DataColumn postalCode = new DataColumn("PostalCode");
		dataColumnCollection.add(postalCode);
		
		DataColumn webPage = new DataColumn("WebPage");
		dataColumnCollection.add(webPage);

		DataColumn telecom = new DataColumn("Telecom");
		dataColumnCollection.add(telecom);
		
		DataColumn email = new DataColumn("Email");
		dataColumnCollection.add(email);

		DataColumn shortName = new DataColumn("ShortName");
		dataColumnCollection.add(shortName);
		
		dataTable.loadColumns(dataColumnCollection);
		
		if (partyRole != null)
		{
			DataRowCollection dataRowCollection = partyRole.getData().getRows();
			
			// An empty or missing row collection skips index creation, so the cached positions are
			// only taken from a result that actually has rows.
			if (dataRowCollection != null && dataRowCollection.fullSize() > 0)
			{
				Iterator<DataRow> iteratorDataRowCollection = dataRowCollection.iterator();
				
				// Must run before the first createValue call, which reads the cached positions.
				this.createIndexes(dataRowCollection);
				
				while (iteratorDataRowCollection.hasNext())
				{
					DataRow dataRow = iteratorDataRowCollection.next();
					
					List<Object> rowValues = this.createValue(dataRow);
					
					// Each row arrives as a positional array in the thirteen-column order defined
					// above.
					dataTable.loadDataRow(rowValues.toArray());					
				}
			}
		}
		
		Data data = new Data(dataTable);
		
		return data;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Delegates with no sort or filter; the nulls are forwarded unchanged to whichever
		// downstream repository is queried.
		return this.getData(clientInformation, entityData, null, null);
	}
	

	/**
	 * Looks up each column position by name in the source rows, only on the first call, then sets
	 * the flag so later calls return immediately.
	 */
	private void createIndexes(DataRowCollection dataRowCollection)
	{
		if (!this._isIndexesCreated)
		{
			this._partyRoleIdColumnIndex = dataRowCollection.getColumnIndex("PartyRoleId");
			this._nameColumnIndex = dataRowCollection.getColumnIndex("Name");
			this._addressColumnIndex = dataRowCollection.getColumnIndex("Address");
			this._partyRoleTypeIdColumnIndex = dataRowCollection.getColumnIndex("PartyRoleTypeId");
			this._partyRoleTypeNameColumnIndex = dataRowCollection.getColumnIndex("PartyRoleTypeName");
			this._cityColumnIndex = dataRowCollection.getColumnIndex("City");
			this._streetColumnIndex = dataRowCollection.getColumnIndex("Street");
			this._houseNumberColumnIndex = dataRowCollection.getColumnIndex("HouseNumber");
			this._postalCodeColumnIndex = dataRowCollection.getColumnIndex("PostalCode");
			this._webPageColumnIndex = dataRowCollection.getColumnIndex("WebPage");
			this._telecomColumnIndex = dataRowCollection.getColumnIndex("Telecom");
			this._emailColumnIndex = dataRowCollection.getColumnIndex("Email");
			this._shortNameColumnIndex = dataRowCollection.getColumnIndex("ShortName");
			this._isIndexesCreated = true;
		}
	}
	

	/**
	 * Reads the two id columns as integers and the rest as strings using the cached positions,
	 * returning them in the same order as the table's columns; the integer reads are the ones that
	 * can surface a NumberFormatException.
	 */
	private List<Object> createValue(DataRow dataRow) throws NumberFormatException
	{		
		List<Object> values = new ArrayList<Object>();
		
		Integer partyRoleId = dataRow.getValueAsInt(this._partyRoleIdColumnIndex);
		String name = dataRow.getValueAsString(this._nameColumnIndex);
		String address = dataRow.getValueAsString(this._addressColumnIndex);		
		Integer partyRoleTypeId = dataRow.getValueAsInt(this._partyRoleTypeIdColumnIndex);
		String partyRoleTypeName = dataRow.getValueAsString(this._partyRoleTypeNameColumnIndex);
		String city = dataRow.getValueAsString(this._cityColumnIndex);
		String street = dataRow.getValueAsString(this._streetColumnIndex);
		String houseNumber = dataRow.getValueAsString(this._houseNumberColumnIndex);
		String postalCode = dataRow.getValueAsString(this._postalCodeColumnIndex);
		String webPage = dataRow.getValueAsString(this._webPageColumnIndex);
		String telecom = dataRow.getValueAsString(this._telecomColumnIndex);
		String email = dataRow.getValueAsString(this._emailColumnIndex);
		String shortName = dataRow.getValueAsString(this._shortNameColumnIndex);

		values.add(partyRoleId);
		values.add(name);
		values.add(address);	
		values.add(partyRoleTypeId);
		values.add(partyRoleTypeName);
		values.add(city);
		values.add(street);
		values.add(houseNumber);
		values.add(postalCode);
		values.add(webPage);
		values.add(telecom);
		values.add(email);
		values.add(shortName);
		
		return values;
	}
	

	/**
	 * Queries the ClientPartyRoleInDocument repository through the neon repository factory, after
	 * putting the id into the shared EntityData as the Document entity's ClientPartySummaryId.
	 */
	private IData getPartyRole(int partyRoleId) throws Exception
	{
		Entity documentEntity = EntityType.Document.getEntity();
		EntityField clientPartyRoleIdField = new EntityField(documentEntity, "ClientPartySummaryId");
		
		// This mutates the EntityData the caller passed to getData, and the value remains set
		// after the call returns.
		this._entityData.setValue(clientPartyRoleIdField, Integer.valueOf(partyRoleId));
		
		IRepositoryFactory neonRepositoryFactory = RepositoryFactory.getInstance().getNeonRepositoryFactory();
		IDataRepository dataRepository = neonRepositoryFactory.getDataRepository(new RepositoryIdentity(Repository.ClientPartyRoleInDocument.getValue()));
		
		IData data = dataRepository.getData(this._clientInformation, this._entityData, this._sortManager, this._filterManager); 
		
		return data;
	}
	
	/**
	 * Queries a TaskPartyList repository for the parties tied to an availability id, which is
	 * passed as the TaskDefinition entity's AvailabilityId.
	 */
	private IData getPartyRoleList(int actionDefinitionAvailabilityId) throws Exception
	{
		Entity taskDefinitionEntity = EntityType.TaskDefinition.getEntity();
		EntityField availabilityIdField = new EntityField(taskDefinitionEntity, "AvailabilityId");
		
		// As in getPartyRole, this writes into the caller's EntityData before the query reads it.
		this._entityData.setValue(availabilityIdField, Integer.valueOf(actionDefinitionAvailabilityId));
		
		// A new TaskPartyList with a null identity is created on each call, and the stored request
		// state is passed straight to its getData.
		TaskPartyList partyListRepository = new TaskPartyList(null);
		IData data = partyListRepository.getData(this._clientInformation, this._entityData, this._sortManager, this._filterManager);
		
		return data;
	}
}
