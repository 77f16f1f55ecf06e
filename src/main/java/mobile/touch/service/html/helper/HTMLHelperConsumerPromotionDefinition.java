/*
 * Serves consumer promotion definitions to an HTML window. JavaScript calls arrive with a callback
 * id, and each public getter loads data, turns it into JSON and hands it back through
 * returnFunctionResult together with an error message. Getters that take no explicit id read the
 * definition id, the type id list or the party role from the window's context data, then delegate
 * to their ById or explicit-argument counterparts. Detail views are assembled from the definition
 * entity and from repositories for roles, party roles, activity definitions and promotion objects;
 * list views run one list query whose rows are mapped to JSON keys by prepareJSONColumns. An
 * HTMLException message becomes the error text sent back, while any other exception is only logged
 * and whatever result was built so far, or an empty one, is returned.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.repository.IDataRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionListRepository;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleMultiplicity;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDefinitionObjectsListRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JSONColumn;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.QueryHook;
import neon.core.repository.Repository;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTMLHelperConsumerPromotionDefinition extends HTMLHelper {
	/**
	 * Column names read from query result rows and from context data;
	 * COLUMN_CONSUMER_PROMOTION_DEFINITION_ID also names the context field and the query filter
	 * that carry the definition id.
	 */
	private static final String COLUMN_CONSUMER_PROMOTION_DEFINITION_ID = "ConsumerPromotionDefinitionId";
	private static final String COLUMN_CONSUMER_PROMOTION_TYPE_ID = "ConsumerPromotionTypeId";
	private static final String COLUMN_CONSUMER_PROMOTION_TYPE_NAME = "ConsumerPromotionTypeName";
	private static final String COLUMN_CONSUMER_PROMOTION_ROLE_TYPE_ID = "ConsumerPromotionRoleTypeId";
	private static final String COLUMN_CONSUMER_PROMOTION_ROLE_TYPE_NAME = "ConsumerPromotionTypeName";
	private static final String COLUMN_CONSUMER_PROMOTION_ROLE_DEFINITION_ID =  "ConsumerPromotionRoleDefinitionId";
	private static final String COLUMN_PARTY_ROLE_ID = "PartyRoleId";
	private static final String COLUMN_PARTY_ROLE_NAME = "PartyRoleName";
	private static final String COLUMN_PRODUCT_TYPE_ID = "ProductTypeId";
	private static final String COLUMN_OBJECT_ENTITY_ID = "ObjectEntityId";
	private static final String COLUMN_OBJECT_ENTITY_ELEMENT_ID = "ObjectEntityElementId";
	private static final String COLUMN_OBJECT_NAME = "ObjectName";
	private static final String COLUMN_PRICE = "Price";
	private static final String COLUMN_MIN_PRICE = "MinPrice";
	private static final String COLUMN_QUANTITY = "Quantity";
	private static final String COLUMN_COST = "Cost";
	private static final String COLUMN_UNIT_ID = "UnitId";
	private static final String COLUMN_UNIT_NAME = "UnitName";
	private static final String COLUMN_MAX_PRICE = "MaxPrice";
	private static final String COLUMN_CONSUMER_PROMOTION_OBJECT_CATEGORY_ID = "ConsumerPromotionObjectCategoryId";
	private static final String COLUMN_CONSUMER_PROMOTION_OBJECT_CATEGORY_NAME = "ConsumerPromotionObjectCategoryName";
	private static final String COLUMN_CONSUMER_PROMOTION_TYPE_OBJECT_CATEGORY_ID = "ConsumerPromotionTypeObjectCategoryId";
	private static final String COLUMN_CONSUMER_PROMOTION_OBJECT_ID = "ConsumerPromotionObjectId";
	private static final String COLUMN_ID = "Id";
	private static final String COLUMN_DESCRIPTION = "Description";
	private static final String COLUMN_NAME = "Name";	
	private static final String COLUMN_IS_UPCOMING = "IsUpcoming";
	/**
	 * The list mapping reads this column as text and emits it under the scheduleDescription key,
	 * the same key the detail view fills from getDayCountInfo.
	 */
	private static final String COLUMN_DAY_COUNT = "DayCount";
	/**
	 * Holds the type id list: read as a String from context data and, when non-empty, set as a
	 * filter value on the list query.
	 */
	private static final String COLUMN_CONSUMER_PROMOTION_TYPES_COLLECTION = "ConsumerPromotionTypesCollection";
	private static final String COLUMN_ACTION_DEFINITION_AVAILABILITY_ID = "ActionDefinitionAvailabilityId";
	private static final String COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME = "ActionDefinitionAvailabilityName";
	
	/**
	 * Keys of the JSON objects sent back to the HTML side; renaming one changes what the page's
	 * scripts receive.
	 */
	private static final String JSON_CONSUMER_PROMOTION_DEFINITION_ID = "consumerPromotionDefinitionId";
	private static final String JSON_CONSUMER_PROMOTION_TYPE_ID = "consumerPromotionTypeId";
	private static final String JSON_CONSUMER_PROMOTION_TYPE_NAME = "consumerPromotionTypeName";
	private static final String JSON_ROLE_TYPE_ID = "roleTypeId";
	private static final String JSON_ROLE_NAME = "roleName";
	private static final String JSON_ROLE_DEFINITION_ID = "roleDefinitionId";
	private static final String JSON_PARTY_ROLE_ID = "partyRoleId";
	private static final String JSON_PARTY_ROLE_NAME = "partyRoleName";
	private static final String JSON_PRODUCT_TYPE_ID = "productTypeId";
	private static final String JSON_ENTITY_ID = "entityId";
	private static final String JSON_ENTITY_ELEMENT_ID = "entityElementId";
	private static final String JSON_NAME = "name";
	private static final String JSON_PRICE = "price";
	private static final String JSON_MIN_PRICE = "minPrice";
	private static final String JSON_QUANTITY = "quantity";
	private static final String JSON_COST = "cost";
	private static final String JSON_UNIT_ID = "unitId";
	private static final String JSON_UNIT_NAME = "unitName";
	private static final String JSON_MAX_PRICE = "maxPrice";
	private static final String JSON_CONSUMER_PROMOTION_OBJECT_CATEGORY_ID = "consumerPromotionObjectCategoryId";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_IS_UPCOMING = "isUpcoming";
	private static final String JSON_SCHEDULE_ID = "scheduleId";
	private static final String JSON_DATE_START = "dateStart";
	private static final String JSON_DATE_END = "dateEnd";	
	/**
	 * Shared key under which prepareJSONColumns places any feature column, plain or binary, so
	 * each list row exposes the requested feature as value.
	 */
	private static final String JSON_VALUE = "value";
	private static final String JSON_FEATURES = "features";
	private static final String JSON_BINARY_FEATURES = "binaryFeatures";
	private static final String JSON_SINGLE_ROLES = "singleRoles";
	private static final String JSON_MULTI_ROLES = "multiRoles";
	private static final String JSON_PARTIES = "parties";
	private static final String JSON_CURRENT_SCHEDULE = "currentSchedule";
	private static final String JSON_OBJECTS = "objects";
	private static final String JSON_SCHEDULES = "schedules";
	private static final String JSON_SCHEDULE_DESCRIPTION = "scheduleDescription";
	private static final String JSON_ACTIVITY_DEFINITIONS = "activityDefinitions";
	private static final String JSON_ACTIVITY_DEFINITION_ID = "activityDefinitionId";
	private static final String JSON_ACTIVITY_TYPE_ID = "activityTypeId";
	private static final String JSON_ACTIVITY_TYPE_NAME = "activityTypeName";
	private static final String JSON_ACTION_DEFINITION_AVAILABILITY_ID = "actionDefinitionAvailabilityId";
	private static final String JSON_ACTION_DEFINITION_AVAILABILITY_NAME = "actionDefinitionAvailabilityName";
	private static final String JSON_CONSUMER_PROMOTION_ACTIVITY_CATEGORY_ID = "consumerPromotionActivityCategoryId";
	private static final String JSON_IS_FIXED_DATE = "isFixedDate";
	private static final String JSON_DEFAULT_START_DATE_SHIFT = "defaultStartDateShift";
	private static final String JSON_DEFAULT_DURATION = "defaultDuration";
	private static final String JSON_PLANNED_COST = "plannedCost";

	/**
	 * Passes the data provider, window and bridge to HTMLHelper, which supplies the context data,
	 * JSON helpers and returnFunctionResult that every method here relies on.
	 */
	public HTMLHelperConsumerPromotionDefinition(@NonNull IGlobalDataProvider globalDataProvider,
												 @NonNull IHTMLWindow window,
												 @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge) {
		super(globalDataProvider, window, javaScriptToNativeBridge);
	}
	
	
	
	/**
	 * Finalizes consumer promotion definition consumer.
	 * 
	 * @param consumerPromotionDefinitionId
	 * @param partyRoleId
	 */
	public void finalizeConsumePromotion(int consumerPromotionDefinitionId, @Nullable Integer partyRoleId) {
		// Opens the native realization creator for the definition and the optional party role,
		// sharing this helper's context data; a failure is only logged, and the page gets no
		// callback or error text either way.
		try {
			ContainerViewHelper.showConsumerPromotionRealizationCreator(this.getWindowContext(),
					consumerPromotionDefinitionId, partyRoleId, this._contextData);
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}	
	}
	
	
	/**
	 * Get consumer promotion definition base on id obtained form context.
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinition(int callbackId) {
		// The id comes from context and is 0 when absent; the page then receives the same
		// structure as from getConsumerPromotionDefinitionById.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionById(callbackId, consumerPromotionDefinitionId);
	}
	
	/**
	 * Get consumer promotion definition activity list based on id obtained from context
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionActivityDefinitions(int callbackId) {
		// Same context id lookup as getConsumerPromotionDefinition, followed by the activity
		// definitions grouped by category.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdActivityDefinitions(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get selected binary feature of consumer promotion definition obtained from context.
	 * 
	 * @param callbackId
	 * @param featureId
	 * @param withThumbnails
	 */
	public void getConsumerPromotionDefinitionBinaryFeature(int callbackId, int featureId, int withThumbnails) {
		// withThumbnails is forwarded unchanged, and further down only the value 1 turns
		// thumbnails on.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdBinaryFeature(callbackId, consumerPromotionDefinitionId, featureId, withThumbnails);
	}
	
	
	/**
	 * Get all the binary features.
	 * 
	 * @param callbackId
	 * @param withThumbnails
	 */
	public void getConsumerPromotionDefinitionBinaryFeatures(int callbackId, int withThumbnails) {
		// Delegates with the context id; the int withThumbnails reaches the base helper as is.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdBinaryFeatures(callbackId, consumerPromotionDefinitionId, withThumbnails);
	}
		
	
	/**
	 * Get consumer promotion definition pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionById(int callbackId, int consumerPromotionDefinitionId) {
		// Starts as an empty object, so an id with no definition yields an empty object and a null
		// error message.
		JSONObject result = new JSONObject();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// The internal method fills this same object in place, so if it throws midway, the
				// keys written before the failure are still sent back.
				result = this.getConsumerPromotionDefinitionInternal(consumerPromotionDefinition, result);
			}
		}
		catch (HTMLException e) {
			// Only HTMLException messages reach the page; any other exception is logged and leaves
			// errorMessage null, so the caller sees a possibly partial result with no error.
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		// Runs after both catch blocks, so the callback is answered on success, on a missing
		// definition and on failure alike.
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition activity definitions list pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdActivityDefinitions(int callbackId, int consumerPromotionDefinitionId) {
		// Left null so that both a missing definition and a failure in the internal method end in
		// the same empty-array reply below.
		JSONArray result = null;
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				result = this.getConsumerPromotionDefinitionActivityDefinitionsInternal(consumerPromotionDefinition);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		// Ensures the page receives an array rather than null.
		if (result == null) {
			result = new JSONArray();
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get binary feature for selected consumer promotion pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 * @param featureId
	 * @param withThumbnails
	 */
	public void getConsumerPromotionDefinitionByIdBinaryFeature(int callbackId, int consumerPromotionDefinitionId, int featureId, int withThumbnails) {
		JSONObject result = new JSONObject();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// The attribute map is looked up by featureId; an id the definition lacks leaves
				// the result as an empty object.
				Map<Integer, AttributeValue> attributes = consumerPromotionDefinition.getAllAttributes();
				AttributeValue binaryFeature = attributes.get(featureId);
				if (binaryFeature != null) {
					// withThumbnails acts as a flag: 1 requests thumbnails, and any other value,
					// such as 0 or 2, does not.
					result = this.attributeValueToJSON(binaryFeature, (withThumbnails == 1), result);
				}
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get binary features for consumer promotion definition pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 * @param withThumbnails
	 */
	public void getConsumerPromotionDefinitionByIdBinaryFeatures(int callbackId, int consumerPromotionDefinitionId, int withThumbnails) {
		JSONArray result = new JSONArray();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// getEntityBinaryFeatures appends into the array created above and returns it; the
				// int withThumbnails is passed straight through.
				result = this.getEntityBinaryFeatures(consumerPromotionDefinition, withThumbnails, result);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition pointed by id. Data collections included. 
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdData(int callbackId, int consumerPromotionDefinitionId) {
		JSONObject result = new JSONObject();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// Builds the same object as getConsumerPromotionDefinitionById, then adds three
				// collections on top of it.
				result = this.getConsumerPromotionDefinitionInternal(consumerPromotionDefinition, result);
				
				// All three collections are built before any of them is attached, so an exception
				// while loading schedules or activity definitions leaves none of objects,
				// schedules or activityDefinitions in the result, while the base keys stay.
				JSONArray objects = this.getConsumerPromotionDefinitionObjectsInternal(consumerPromotionDefinition);
				JSONArray schedules = this.getConsumerPromotionDefinitionSchedulesInternal(consumerPromotionDefinition);
				JSONArray activityDefinitions = this.getConsumerPromotionDefinitionActivityDefinitionsInternal(consumerPromotionDefinition);

				putValueIntoJSONObject(result, JSON_OBJECTS, objects);
				putValueIntoJSONObject(result, JSON_SCHEDULES, schedules);
				putValueIntoJSONObject(result, JSON_ACTIVITY_DEFINITIONS, activityDefinitions);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition feature pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 * @param featureId
	 */
	public void getConsumerPromotionDefinitionByIdFeature(int callbackId, int consumerPromotionDefinitionId, int featureId) {
		JSONObject result = new JSONObject();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				Map<Integer,AttributeValue> attributes = consumerPromotionDefinition.getAllAttributes();
				// Plain features are looked up in the same attribute map as binary ones; the
				// difference is only the false thumbnail flag below.
				AttributeValue attribute = attributes.get(featureId);
				
				if (attribute != null) {
					result = this.attributeValueToJSON(attribute, false, result);
				}
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition features pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdFeatures(int callbackId, int consumerPromotionDefinitionId) {
		JSONArray result = new JSONArray();
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// getEntityFeatures appends the definition's features to the passed array and
				// returns it.
				result = this.getEntityFeatures(consumerPromotionDefinition, result);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}	
	
	
	/**
	 * Returns collection of multi entity consumer promotion roles that are involved in the consumer promotion definition. Multi parties only.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdMultiRoles(int callbackId, int consumerPromotionDefinitionId) {
		// Same null start and empty-array fallback as the other collection getters.
		JSONArray result = null;
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// Only roles of multiplicity Many are returned, grouped by role type.
				result = this.getConsumerPromotionDefinitionMultiRolesInternal(consumerPromotionDefinition);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		if (result == null) {
			result = new JSONArray();  
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition objects collection pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdObjects(int callbackId, int consumerPromotionDefinitionId) {
		JSONArray result = null;
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// Objects come grouped by object category; see
				// getConsumerPromotionDefinitionObjectsInternal.
				result = this.getConsumerPromotionDefinitionObjectsInternal(consumerPromotionDefinition);				
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		if (result == null) {
			result = new JSONArray();
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition schedules collection pointed by id.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdSchedules(int callbackId, int consumerPromotionDefinitionId) {
		JSONArray result = null;
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// One entry per schedule of the definition, each shaped like the currentSchedule
				// object of the detail view.
				result = this.getConsumerPromotionDefinitionSchedulesInternal(consumerPromotionDefinition);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		if (result == null) {
			result = new JSONArray();
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition single roles collection.
	 * 
	 * @param callbackId
	 * @param consumerPromotionDefinitionId
	 */
	public void getConsumerPromotionDefinitionByIdSingleRoles(int callbackId, int consumerPromotionDefinitionId) {
		JSONArray result = null;
		String errorMessage = null;
		try {
			ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			if (consumerPromotionDefinition != null) {
				// Single roles come from a separate list query and are returned flat, one object
				// per row.
				result = this.getConsumerPromotionDefinitionSingleRolesInternal(consumerPromotionDefinition);
			}
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		if (result == null) {
			result = new JSONArray();
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * Get consumer promotion definition based on id obtained from context. Data collections included. 
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionData(int callbackId) {
		// Context id, 0 when absent, then the full detail object with objects, schedules and
		// activity definitions.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdData(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get consumer promotion definition feature based on id obtained from context. 
	 * 
	 * @param callbackId
	 * @param featureId
	 */
	public void getConsumerPromotionDefinitionFeature(int callbackId, int featureId) {
		// Context id plus featureId; the reply is a single feature object, or empty when the
		// definition lacks it.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdFeature(callbackId, consumerPromotionDefinitionId, featureId);
	}	
	
	
	/**
	 * Get consumer promotion definition features collection obtained from context.
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionFeatures(int callbackId) {
		// Context id, then the plain features array of the definition.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdFeatures(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get consumer promotion definition multi roles collection obtained from context. Multi party roles only.
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionMultiRoles(int callbackId) {
		// Context id, then the Many-multiplicity roles grouped by role type.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdMultiRoles(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get consumer promotion definition objects collection based on id obtained from context.
	 * 
	 * @param callbackId	
	 */
	public void getConsumerPromotionDefinitionObjects(int callbackId) {
		// Context id, then the object categories with their objects.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdObjects(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get consumer promotion definition schedules collection base on id obtained from context.
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionSchedules(int callbackId) {
		// Context id, then all schedules of the definition.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdSchedules(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * Get consumer promotion definition collection based on id obtained from context. Single party roles only.	
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionSingleRoles(int callbackId) {
		// Context id, then the flat single-role list.
		int consumerPromotionDefinitionId = this.getConsumerPromotionDefinitionId();
		this.getConsumerPromotionDefinitionByIdSingleRoles(callbackId, consumerPromotionDefinitionId);
	}
	
	
	/**
	 * 
	 * @param callbackId
	 * @param consumerPromotionTypeIds
	 * @param partyRoleId
	 */
	public void getConsumerPromotionDefinitionsBaseInformation(int callbackId, @NonNull String consumerPromotionTypeIds,
			@Nullable Integer partyRoleId) {
		// The list query result is appended to this array; a failure before any rows are written
		// leaves it empty.
		JSONArray result = new JSONArray();
		String errorMessage = null;
		try {
			// Requests the full set of base columns; prepareJSONColumns maps each of these names
			// to its JSON key and type, in this order.
			String[] columns = new String[] {
					COLUMN_CONSUMER_PROMOTION_DEFINITION_ID, 
					COLUMN_NAME,
					COLUMN_CONSUMER_PROMOTION_TYPE_ID,
					COLUMN_CONSUMER_PROMOTION_TYPE_NAME,
					COLUMN_DESCRIPTION,
					COLUMN_IS_UPCOMING,
					COLUMN_DAY_COUNT,
					COLUMN_ACTION_DEFINITION_AVAILABILITY_ID,
					COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME
			};
			// Image size 0, no query hook and a null feature type: none of the requested columns
			// starts with attr_, so featureType is never consulted here.
			result = this.getConsumerPromotionDefinitionsBaseInformationInternal(
					result, columns, consumerPromotionTypeIds, 0, partyRoleId, null, null);
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * 
	 * @param callbackId
	 */
	public void getConsumerPromotionDefinitionsContextBaseInformation(int callbackId) {
		// Type ids come from context as one String, empty when absent, which the list query treats
		// as no type filter; a null party role id likewise drops the party filter.
		String consumerPromotionTypeIds = this.getConsumerPromotionTypeIds();
		Integer partyRoleId = this.getClientPartyRoleIdFromContextData();
		this.getConsumerPromotionDefinitionsBaseInformation(callbackId, consumerPromotionTypeIds, partyRoleId);
	}
	
	
	/**
	 * 
	 * @param callbackId
	 * @param featureId
	 * @param withThumbnails
	 */
	public void getConsumerPromotionDefinitionsContextWithBinaryFeature(int callbackId, int featureId, int withThumbnails) {
		// Same context lookups as getConsumerPromotionDefinitionsContextBaseInformation, then the
		// list with one binary feature column per row.
		String consumerPromotionTypeIds = this.getConsumerPromotionTypeIds();
		Integer partyRoleId = this.getClientPartyRoleIdFromContextData();
		this.getConsumerPromotionDefinitionsWithBinaryFeature(callbackId, featureId, withThumbnails, consumerPromotionTypeIds, partyRoleId);
	}
	
	
	/**
	 * 
	 * @param callbackId
	 * @param featureId
	 */
	public void getConsumerPromotionDefinitionsContextWithFeature(int callbackId, int featureId) {
		// Same context lookups, then the list with one plain feature column per row.
		String consumerPromotionTypeIds = this.getConsumerPromotionTypeIds();
		Integer partyRoleId = this.getClientPartyRoleIdFromContextData();
		this.getConsumerPromotionDefinitionsWithFeature(callbackId, featureId, consumerPromotionTypeIds, partyRoleId);
	}
	

	/**
	 * 
	 * @param callbackId
	 * @param featureId
	 * @param withThumbnails
	 * @param consumerPromotionTypeIds
	 * @param partyRoleId
	 */
	public void getConsumerPromotionDefinitionsWithBinaryFeature(int callbackId, int featureId, int withThumbnails, 
			@NonNull String consumerPromotionTypeIds, @Nullable Integer partyRoleId) {
		// Each row carries only the definition id and one binary feature value.
		JSONArray result = new JSONArray();
		String errorMessage =  null;
		try {
			// The second name is built by the base helper for this feature on the definition
			// entity; prepareJSONColumns maps it to a Blob value column only when it starts with
			// attr_ and ends with _binary.
			String[] columns = new String[] {
					COLUMN_CONSUMER_PROMOTION_DEFINITION_ID,				
					createBinaryFeatureColumnName(featureId, EntityType.ConsumerPromotionDefinition.getValue()).toString()
			};
			
			// When Attribute.find returns null, no hook is built and the query runs without one.
			Attribute attribute = Attribute.find(featureId);
			QueryHook queryHook = null;
			// Stays DbType.NULL in this method; binary columns take DbType.Blob in
			// prepareJSONColumns whatever featureType holds.
			DbType featureType = DbType.NULL;
			if (attribute != null) {
				// The hook is told whether thumbnails are wanted, using the same 1-means-true rule
				// as the other binary getters.
				queryHook = this.createQueryHookForBinaryAttribute(EntityType.ConsumerPromotionDefinition.getValue(), attribute, withThumbnails == 1 ? true : false);
			}			
			
			// withThumbnails is passed as the imageSize argument that putRowsToJSONArray receives.
			result = this.getConsumerPromotionDefinitionsBaseInformationInternal(result, columns, consumerPromotionTypeIds,
					withThumbnails, partyRoleId, queryHook, featureType);
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	

	/**
	 * 
	 * @param callbackId
	 * @param featureId
	 * @param consumerPromotionTypeIds
	 * @param partyRoleId
	 */
	public void getConsumerPromotionDefinitionsWithFeature(int callbackId, int featureId, @NonNull String consumerPromotionTypeIds, 
			@Nullable Integer partyRoleId) {
		// Each row carries only the definition id and one plain feature value.
		JSONArray result = new JSONArray();
		String errorMessage =  null;
		
		try {
			String[] columns = new String[] {
					COLUMN_CONSUMER_PROMOTION_DEFINITION_ID,				
					createFeatureColumnName(featureId,	EntityType.ConsumerPromotionDefinition.getValue()).toString()
			};
			
			Attribute attribute = Attribute.find(featureId);
			QueryHook queryHook = null;
			DbType featureType = DbType.NULL;
			if (attribute != null) {
				// The feature's own DbType types the value column; with no attribute, featureType
				// stays DbType.NULL, which is not a Java null, so prepareJSONColumns still adds
				// the column with that type.
				featureType = this.getFeatureDbType(attribute);
				queryHook = this.createQueryHookForAttribute(EntityType.ConsumerPromotionDefinition.getValue(), attribute);
			}
			
			// Image size 0, since plain feature values carry no images.
			result = this.getConsumerPromotionDefinitionsBaseInformationInternal(result, columns, consumerPromotionTypeIds, 
					0, partyRoleId, queryHook, featureType);
		}
		catch (HTMLException e) {
			errorMessage = e.getMessage();
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
		this.returnFunctionResult(callbackId, result, errorMessage);
	}
	
	
	/**
	 * 
	 * @param consumerPromotionDefinitionId
	 */
	public void openConsumerPromotionDefinitionCard(int consumerPromotionDefinitionId) {
		try {
			// The party role id is read from the PartyRole entity's Id field in context and may be
			// null; a non-Integer value throws ClassCastException, which is caught and logged like
			// any other failure.
			Integer partyRoleId = (Integer) this._contextData.getValue(EntityType.PartyRole.getEntity(), "Id");
			ContainerViewHelper.showConsumerPromotionDefinitionCardView(this.getWindowContext(),
					consumerPromotionDefinitionId, partyRoleId, this._contextData);
		}
		catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		
	}
	
	
	
	/**
	 * Convert object into json structure.
	 * 
	 * @param actionDefinitionSchedule
	 * @return ActionDefinitionSchedule in JSON structure.
	 */
	@NonNull
	private JSONObject createActionDefinitionScheduleJsonObject(@Nullable ActionDefinitionSchedule actionDefinitionSchedule) {
		// Never returns null: a null schedule yields an empty object, which is what
		// currentSchedule holds when the definition has no current schedule.
		JSONObject result = new JSONObject();
		if (actionDefinitionSchedule != null) {
			putValueIntoJSONObject(result, JSON_SCHEDULE_ID,
					actionDefinitionSchedule.getActionDefinitionScheduleId());
			putValueIntoJSONObject(result, JSON_DATE_START, actionDefinitionSchedule.getDateStart());
			putValueIntoJSONObject(result, JSON_DATE_END, actionDefinitionSchedule.getDateEnd());			
		}
		
		return result;
	}	
	
	
	/**
	 * Internal methods for get consumer promotion definition activity definitions.
	 * 
	 * @param consumerPromotionDefinition
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionActivityDefinitionsInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition) throws Exception {
		// Builds one JSON object per activity category, each holding its category id, name and an
		// activityDefinitions array of the definitions in that category.
		JSONArray result = new JSONArray();
		ConsumerPromotionActivityDefinitionRepository repository  = 
				(ConsumerPromotionActivityDefinitionRepository) RepositoryFactory.getInstance().getEntityRepository(
						EntityType.ConsumerPromotionActivityDefinition.getValue());
		List<ConsumerPromotionActivityDefinition> consumerPromotionActivityDefinitions = repository.findList(consumerPromotionDefinition.getConsumerPromotionDefinitionId());
		// Grouping compares each item only with the previous one, so definitions of one category
		// must arrive adjacent: categories 3,3,5 give two groups, while 3,5,3 give three, with
		// category 3 appearing twice.
		int lastCategoryId = -1;
		JSONArray activityDefsJSONArray = null;
		for (ConsumerPromotionActivityDefinition consumerPromotionActivityDefinition : consumerPromotionActivityDefinitions) {
			int consumerPromotionActivityCategoryId = consumerPromotionActivityDefinition.getConsumerPromotionActivityCategoryId();
			// -1 is the starting value: a first item whose category id is -1 opens no group,
			// activityDefsJSONArray stays null, and such items are skipped until a different id
			// appears.
			if (lastCategoryId != consumerPromotionActivityCategoryId) {
				lastCategoryId = consumerPromotionActivityCategoryId;
				
				JSONObject categoryJSONObject = new JSONObject();
				putValueIntoJSONObject(categoryJSONObject, JSON_CONSUMER_PROMOTION_ACTIVITY_CATEGORY_ID, consumerPromotionActivityCategoryId);
				putValueIntoJSONObject(categoryJSONObject, JSON_NAME, consumerPromotionActivityDefinition.getConsumerPromotionActivityCategoryName());
				
				// A fresh array per category; the items added below go into the most recently
				// opened group.
				activityDefsJSONArray = new JSONArray();
				putValueIntoJSONObject(categoryJSONObject, JSON_ACTIVITY_DEFINITIONS, activityDefsJSONArray);
				
				result.put(categoryJSONObject);
			}
			
			if (activityDefsJSONArray != null) {
				JSONObject activityDefJSONObject = new JSONObject();
				putValueIntoJSONObject(activityDefJSONObject, JSON_ACTIVITY_DEFINITION_ID, consumerPromotionActivityDefinition.getConsumerPromotionActivityDefinitionId());
				putValueIntoJSONObject(activityDefJSONObject, JSON_ACTIVITY_TYPE_ID, consumerPromotionActivityDefinition.getConsumerPromotionActivityTypeId());
				putValueIntoJSONObject(activityDefJSONObject, JSON_ACTIVITY_TYPE_NAME, consumerPromotionActivityDefinition.getActivityTypeName());
				putValueIntoJSONObject(activityDefJSONObject, JSON_DESCRIPTION, consumerPromotionActivityDefinition.getDescription());
				// The isFixedDate flag passes through booleanToJSON, the same conversion used for
				// isUpcoming in the detail view.
				putValueIntoJSONObject(activityDefJSONObject,  JSON_IS_FIXED_DATE,
						booleanToJSON(consumerPromotionActivityDefinition.isFixedDate()));
				putValueIntoJSONObject(activityDefJSONObject,  JSON_DEFAULT_START_DATE_SHIFT, consumerPromotionActivityDefinition.getDefaultStartDateShift());
				putValueIntoJSONObject(activityDefJSONObject, JSON_DEFAULT_DURATION, consumerPromotionActivityDefinition.getDefaultDuration());
				putValueIntoJSONObject(activityDefJSONObject, JSON_PLANNED_COST, consumerPromotionActivityDefinition.getPlannedCost());
				putValueIntoJSONObject(activityDefJSONObject, JSON_DATE_START, consumerPromotionActivityDefinition.getDateStart());
				putValueIntoJSONObject(activityDefJSONObject, JSON_DATE_END, consumerPromotionActivityDefinition.getDateEnd());

				// Each activity definition carries its own features and binary features, the
				// binary ones fetched without thumbnails (0).
				JSONArray features = this.getEntityFeatures(consumerPromotionActivityDefinition);
				JSONArray binaryFeatures = this.getEntityBinaryFeatures(consumerPromotionActivityDefinition, 0);
				
				putValueIntoJSONObject(activityDefJSONObject, JSON_FEATURES, features);
				putValueIntoJSONObject(activityDefJSONObject, JSON_BINARY_FEATURES, binaryFeatures);
				activityDefsJSONArray.put(activityDefJSONObject);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Get consumer promotion definition id from context, 0 when absent.
	 * 
	 * @return
	 */
	@NonNull
	private Integer getConsumerPromotionDefinitionId() {
		// Reads the definition id from the ConsumerPromotionDefinition entity in context; the cast
		// expects an Integer, and a missing value becomes 0 so callers never unbox null.
		EntityField entityField = new EntityField(EntityType.ConsumerPromotionDefinition.getEntity(),
				COLUMN_CONSUMER_PROMOTION_DEFINITION_ID);
		Integer result = (Integer) this.getValueFromContextData(entityField);
		if (result == null) {
			result = 0;
		}
		
		return result;
	}
		
	
	/**
	 * Get consumer promotion definition internal method.
	 * 
	 * @param consumerPromotionDefinition
	 * @param jsonObject
	 * @return
	 * @throws Exception
	 */
	private JSONObject getConsumerPromotionDefinitionInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition,
			JSONObject jsonObject) throws Exception {
		// Fills the caller's object in place and returns it: scalar fields first, then role
		// collections, the current schedule and features, each of which may query repositories and
		// throw.
		putValueIntoJSONObject(jsonObject, JSON_CONSUMER_PROMOTION_DEFINITION_ID, 
				consumerPromotionDefinition.getConsumerPromotionDefinitionId());
		putValueIntoJSONObject(jsonObject, JSON_NAME, consumerPromotionDefinition.getName());
		putValueIntoJSONObject(jsonObject, JSON_DESCRIPTION, consumerPromotionDefinition.getDescription());
		putValueIntoJSONObject(jsonObject, JSON_CONSUMER_PROMOTION_TYPE_ID, consumerPromotionDefinition.getConsumerPromotionTypeId());
		putValueIntoJSONObject(jsonObject, JSON_CONSUMER_PROMOTION_TYPE_NAME, consumerPromotionDefinition.getConsumerPromotionTypeName());
		putValueIntoJSONObject(jsonObject, JSON_ACTION_DEFINITION_AVAILABILITY_ID, consumerPromotionDefinition.getActionDefinitionAvailabilityId());
		putValueIntoJSONObject(jsonObject, JSON_ACTION_DEFINITION_AVAILABILITY_NAME, consumerPromotionDefinition.getActionDefinitionAvailabilityName());
		putValueIntoJSONObject(jsonObject, JSON_IS_UPCOMING, booleanToJSON(consumerPromotionDefinition.getIsUpcoming()));
		// getDayCountInfo(false) supplies the text stored under scheduleDescription.
		putValueIntoJSONObject(jsonObject, JSON_SCHEDULE_DESCRIPTION, consumerPromotionDefinition.getDayCountInfo(false));
		
		// Roles come from two sources: single roles from a list query with party names already in
		// the rows, multi roles from entity repositories grouped by role type.
		JSONArray singleRoles = this.getConsumerPromotionDefinitionSingleRolesInternal(consumerPromotionDefinition);
		JSONArray multiRoles = this.getConsumerPromotionDefinitionMultiRolesInternal(consumerPromotionDefinition);		
		JSONObject currentSchedule = createActionDefinitionScheduleJsonObject(consumerPromotionDefinition.getCurrentActionDefinitionSchedule());
		
		putValueIntoJSONObject(jsonObject, JSON_CURRENT_SCHEDULE, currentSchedule);
		putValueIntoJSONObject(jsonObject, JSON_SINGLE_ROLES, singleRoles);
		putValueIntoJSONObject(jsonObject, JSON_MULTI_ROLES, multiRoles);

		JSONArray features = this.getEntityFeatures(consumerPromotionDefinition);
		// 0 keeps binary features without thumbnails in the detail view.
		JSONArray binaryFeatures = this.getEntityBinaryFeatures(consumerPromotionDefinition, 0);
		
		putValueIntoJSONObject(jsonObject, JSON_FEATURES, features);
		putValueIntoJSONObject(jsonObject, JSON_BINARY_FEATURES, binaryFeatures);
		
		return jsonObject;		
	}	
	
	
	/**
	 * Internal method for get collection of multi roles.
	 * 
	 * @param consumerPromotionDefinition
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionMultiRolesInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition) throws Exception {
		// Produces one object per role type with roleTypeId, roleName, roleDefinitionId and a
		// parties array.
		JSONArray result = new JSONArray();
		
		ConsumerPromotionRoleRepository consumerPromotionRoleRepository = (ConsumerPromotionRoleRepository) 
				RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
		PartyRoleRepository partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance()
				.getEntityRepository(EntityType.PartyRole.getValue());
		// Only roles of multiplicity Many are fetched; the grouping below expects roles of one
		// type to be adjacent in this list.
		List<ConsumerPromotionRole> multiRoles = consumerPromotionRoleRepository.
				getRolesForConsumerPromotionDefinition(consumerPromotionDefinition.getConsumerPromotionDefinitionId(), 
						ConsumerPromotionRoleMultiplicity.Many.getValue());
		
		// Same adjacent-group rule and -1 starting value as the activity definitions: a role type
		// id of -1 at the start opens no group and those roles are skipped.
		int lastTypeId = -1;
		JSONArray partiesJSONArray = null;
		for (ConsumerPromotionRole consumerPromotionRole : multiRoles) {
			int consumerPromotionRoleTypeId = consumerPromotionRole.getConsumerPromotionRoleTypeId();
			if (lastTypeId != consumerPromotionRoleTypeId) {
				lastTypeId = consumerPromotionRoleTypeId;
				
				JSONObject typeJSONObject = new JSONObject();
				putValueIntoJSONObject(typeJSONObject, JSON_ROLE_TYPE_ID, 
						consumerPromotionRole.getConsumerPromotionRoleTypeId());
				putValueIntoJSONObject(typeJSONObject, JSON_ROLE_NAME,
						consumerPromotionRole.getConsumerPromotionRoleTypeName());
				// The role definition id is taken from the first role of each type group; later
				// roles of the same type do not change it.
				putValueIntoJSONObject(typeJSONObject, JSON_ROLE_DEFINITION_ID, 
						consumerPromotionRole.getConsumerPromotionRoleDefinitionId());
				
				partiesJSONArray = new JSONArray();
				putValueIntoJSONObject(typeJSONObject, JSON_PARTIES, partiesJSONArray);
				
				result.put(typeJSONObject);
			}
			
			if (partiesJSONArray != null) {
				// Each party is loaded by id, one lookup per role; a role whose party role is not
				// found is skipped, so a type group can end with an empty parties array.
				PartyRole partyRole = (PartyRole) partyRoleRepository.find(
						consumerPromotionRole.getPartyRoleId(), null);
				if (partyRole != null) {
					JSONObject partyJSONObject = new JSONObject();
					putValueIntoJSONObject(partyJSONObject, JSON_PARTY_ROLE_ID,
							partyRole.getId());
					putValueIntoJSONObject(partyJSONObject, JSON_PARTY_ROLE_NAME,
							partyRole.getNameText());
					
					// Features are read from the consumer promotion role entity, not from the
					// party role.
					JSONArray features = this.getEntityFeatures(consumerPromotionRole);
					putValueIntoJSONObject(partyJSONObject, JSON_FEATURES, features);
					
					partiesJSONArray.put(partyJSONObject);
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Get consumer promotion definition objects internal.
	 * 
	 * @param consumerPromotionDefinition
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionObjectsInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition) throws Exception {
		// Produces one object per object category, each with its objects array, from a list query
		// filtered by definition id.
		JSONArray result = new JSONArray();
		
		EntityData entityData = new EntityData();
		entityData.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), COLUMN_CONSUMER_PROMOTION_DEFINITION_ID, 
				consumerPromotionDefinition.getConsumerPromotionDefinitionId());
		
		ConsumerPromotionDefinitionObjectsListRepository querryRepository = 
				new ConsumerPromotionDefinitionObjectsListRepository(null);
		IData queryResult = querryRepository.getData(entityData);
		// A null query result yields an empty array.
		if (queryResult != null) {
			DataRowCollection rows = queryResult.getData().getRows();
			// Category columns
			int consumerPromotionObjectCategoryIdIndex = rows.getColumnIndex(
					COLUMN_CONSUMER_PROMOTION_OBJECT_CATEGORY_ID);
			int consumerPromotionObjectCategoryNameIndex = rows.getColumnIndex(
					COLUMN_CONSUMER_PROMOTION_OBJECT_CATEGORY_NAME);
			int consumerPromotionTypeObjectCategoryIdIndex = rows.getColumnIndex(
					COLUMN_CONSUMER_PROMOTION_TYPE_OBJECT_CATEGORY_ID);
			int productTypeIdIndex = rows.getColumnIndex(COLUMN_PRODUCT_TYPE_ID);
			// Object columns
			int consumerPromotionObjectIdIndex = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_OBJECT_ID);
			int objectEntityIdIndex = rows.getColumnIndex(COLUMN_OBJECT_ENTITY_ID);
			int objectEntityElementIdIndex = rows.getColumnIndex(COLUMN_OBJECT_ENTITY_ELEMENT_ID);
			int objectNameIndex = rows.getColumnIndex(COLUMN_OBJECT_NAME);
			int priceIndex = rows.getColumnIndex(COLUMN_PRICE);
			int minPriceIndex = rows.getColumnIndex(COLUMN_MIN_PRICE);
			int maxPriceIndex = rows.getColumnIndex(COLUMN_MAX_PRICE);
			int quantityIndex = rows.getColumnIndex(COLUMN_QUANTITY);
			int costIndex = rows.getColumnIndex(COLUMN_COST);
			int unitIdIndex = rows.getColumnIndex(COLUMN_UNIT_ID);
			int unitNameIndex = rows.getColumnIndex(COLUMN_UNIT_NAME);
			
			// Same adjacent-group rule as the activity definitions: rows must be ordered by
			// category id for each category to appear once.
			int lastCategoryId = -1;
			JSONArray objectsJSONArray = null;
			for (DataRow row : rows) {
				// The category id decides grouping; the category name and product type below come
				// from the first row of each group.
				int consumerPromotionObjectCategoryId = row.getValueAsInt(consumerPromotionObjectCategoryIdIndex);
				if (lastCategoryId != consumerPromotionObjectCategoryId) {
					lastCategoryId = consumerPromotionObjectCategoryId;
					
					JSONObject categoryJSONObject = new JSONObject();
					putValueIntoJSONObject(categoryJSONObject, 
							JSON_CONSUMER_PROMOTION_OBJECT_CATEGORY_ID, consumerPromotionObjectCategoryId);
					putValueIntoJSONObject(categoryJSONObject, 
							JSON_NAME, 
							row.getValueAsString(consumerPromotionObjectCategoryNameIndex));
					putValueIntoJSONObject(categoryJSONObject, JSON_PRODUCT_TYPE_ID, 
							row.getValueAsInt(productTypeIdIndex));
					
					objectsJSONArray = new JSONArray();
					putValueIntoJSONObject(categoryJSONObject, JSON_OBJECTS, objectsJSONArray);
					
					result.put(categoryJSONObject);
				}
				
				if (objectsJSONArray != null) {
					// A row whose object entity id is null adds no object, though its category may
					// already have been opened, leaving an empty objects array.
					Integer objectEntityId = row.getValueAsInt(objectEntityIdIndex);
					if (objectEntityId != null) {
						JSONObject objectJSONObject = new JSONObject();
						putValueIntoJSONObject(objectJSONObject, JSON_ENTITY_ID, 
								row.getValueAsInt(objectEntityIdIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_ENTITY_ELEMENT_ID, 
								row.getValueAsInt(objectEntityElementIdIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_NAME, 
								row.getValueAsString(objectNameIndex));
						// Prices, quantity, cost and unit id are read as strings, so they reach
						// the page as text rather than numbers.
						putValueIntoJSONObject(objectJSONObject, JSON_PRICE, 
								row.getValueAsString(priceIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_MIN_PRICE, 
								row.getValueAsString(minPriceIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_MAX_PRICE, 
								row.getValueAsString(maxPriceIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_QUANTITY, 
								row.getValueAsString(quantityIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_COST, 
								row.getValueAsString(costIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_UNIT_ID, 
								row.getValueAsString(unitIdIndex));
						putValueIntoJSONObject(objectJSONObject, JSON_UNIT_NAME, 
								row.getValueAsString(unitNameIndex));
						
						// The type object category id and the object id together select the
						// features of each object.
						int consumerPromotionTypeObjectCategoryId = 
								row.getValueAsInt(consumerPromotionTypeObjectCategoryIdIndex);
						int consumerPromotionObjectId = row.getValueAsInt(consumerPromotionObjectIdIndex);
						
						JSONArray featuresJSONArray = this.getFeatures(
								EntityType.ConsumerPromotionTypeObjectCategory.getValue(), 
								consumerPromotionTypeObjectCategoryId, 								
								EntityType.ConsumerPromotionObject.getValue(), 
								consumerPromotionObjectId);
						// Binary features pass 0, so objects carry no thumbnails.
						JSONArray binaryFeaturesJSONArray = this.getBinaryFeatures(
								EntityType.ConsumerPromotionTypeObjectCategory.getValue(), 
								consumerPromotionTypeObjectCategoryId, 								 
								EntityType.ConsumerPromotionObject.getValue(), 
								consumerPromotionObjectId, 0);
						
						putValueIntoJSONObject(objectJSONObject, JSON_FEATURES, featuresJSONArray);
						putValueIntoJSONObject(objectJSONObject, JSON_BINARY_FEATURES, binaryFeaturesJSONArray);
						
						objectsJSONArray.put(objectJSONObject);
					}
				}
			}
			
			return result;
		}
		
		return result;
	}	
	
	
	/**
	 * 
	 * @param consumerPromotionDefinition
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionSchedulesInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition) throws Exception {
		JSONArray result = new JSONArray();
		
		// One object per schedule, in the order getAllSchedules returns them, each with
		// scheduleId, dateStart and dateEnd.
		List<ActionDefinitionSchedule> schedules = consumerPromotionDefinition.getAllSchedules();		
		for (ActionDefinitionSchedule actionDefinitionSchedule : schedules) {
			JSONObject jsonObject = createActionDefinitionScheduleJsonObject(actionDefinitionSchedule);
			result.put(jsonObject);
		}
		
		
		return result;
	}
	
	
	/**
	 * Internal method for get single roles collection.
	 * 
	 * @param consumerPromotionDefinition
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionSingleRolesInternal(@NonNull ConsumerPromotionDefinition consumerPromotionDefinition) throws Exception {
		JSONArray result = new JSONArray();
		JSONObject jsonObject;
		// RequestContext(0, null) wrapped in a ClientRequestInfo follows the same pattern as the
		// list query in getConsumerPromotionDefinitionsBaseInformationInternal.
		RequestContext requestContext = new RequestContext(0, null);
		
		EntityData entityData = new  EntityData();
		entityData.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), COLUMN_CONSUMER_PROMOTION_DEFINITION_ID,
				consumerPromotionDefinition.getConsumerPromotionDefinitionId());
		
		// Unlike multi roles, single roles come flat: one object per row with role and party
		// fields, no grouping and no features.
		IDataRepository repository = RepositoryFactory.getInstance().getDataRepository(Repository.ConsumerPromotionSingleRoleList.getValue());
		Data queryResult = (Data) repository.getData(new ClientRequestInfo(Repository.ConsumerPromotionSingleRoleList.getValue(), requestContext),
				entityData);
		
		DataRowCollection rows = queryResult.getData().getRows();
		// Column indexes are resolved once from the result's columns and reused for every row.
		int consumerPromotionRoleTypeIdIndex = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_ROLE_TYPE_ID);
		int consumerPromotionRoleTypeNameIndex = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_ROLE_TYPE_NAME);
		int consumerPromotionRoleDefinitionIdIndex = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_ROLE_DEFINITION_ID);
		int partyRoleIdIndex = rows.getColumnIndex(COLUMN_PARTY_ROLE_ID);
		int partyRoleNameIndex = rows.getColumnIndex(COLUMN_PARTY_ROLE_NAME);
		
		for (DataRow dataRow : rows) {
			// A new object per row, so rows never share JSON state.
			jsonObject = new JSONObject();
			
			putValueIntoJSONObject(jsonObject, JSON_ROLE_TYPE_ID, 
					dataRow.getValueAsInt(consumerPromotionRoleTypeIdIndex));
			putValueIntoJSONObject(jsonObject, JSON_ROLE_NAME, 
					dataRow.getValueAsString(consumerPromotionRoleTypeNameIndex));
			putValueIntoJSONObject(jsonObject, JSON_ROLE_DEFINITION_ID, 
					dataRow.getValueAsInt(consumerPromotionRoleDefinitionIdIndex));			
			putValueIntoJSONObject(jsonObject, JSON_PARTY_ROLE_ID, 
					dataRow.getValueAsInt(partyRoleIdIndex));
			putValueIntoJSONObject(jsonObject, JSON_PARTY_ROLE_NAME, 
					dataRow.getValueAsString(partyRoleNameIndex));
			
			result.put(jsonObject);
		}
		
		return result;
	}	
	
	
	/**
	 * Get consumer promotion definition base information.
	 * 
	 * @param result
	 * @param columns
	 * @param consumerPromotionTypeIds
	 * @param imageSize
	 * @param partyRoleId
	 * @param queryHook
	 * @param featureType
	 * @return
	 * @throws Exception
	 */
	private JSONArray getConsumerPromotionDefinitionsBaseInformationInternal(@NonNull JSONArray result,
	                                                                         @NonNull String[] columns,
	                                                                         @NonNull String consumerPromotionTypeIds,
	                                                                         int imageSize,
	                                                                         @Nullable Integer partyRoleId,
	                                                                         @Nullable QueryHook queryHook,
	                                                                         @Nullable DbType featureType) throws Exception {
		// Runs the promotion list query: filters are collected into entityData, and the optional
		// hook adds the feature column.
		ConsumerPromotionListRepository repository = 
				(ConsumerPromotionListRepository) RepositoryFactory.getInstance().getDataRepository(
						Repository.ConsumerPromotionListRepository.getValue());
		
		// RequestContext(0, null) is wrapped in the ClientRequestInfo passed below.
		RequestContext requestContext = new RequestContext(0, null);
		
		EntityData entityData = new EntityData();
		// Without a party role id, no party filter is set.
		if (partyRoleId != null) {
			entityData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
		}
		
		// An empty type id string sets no type filter.
		if (!consumerPromotionTypeIds.isEmpty()) {
			entityData.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), 
					COLUMN_CONSUMER_PROMOTION_TYPES_COLLECTION, consumerPromotionTypeIds);
		}
		
		// When the window context holds an offer presentation definition, it is added as an entity
		// element of the filter data.
		OfferPresentationDefinition offerPresentationDefinition = (OfferPresentationDefinition) 
				this.getEntityFromContext(EntityType.OfferPresentationDefinition.getEntity());
		if (offerPresentationDefinition != null) {
			entityData.addEntityElement(EntityType.OfferPresentationDefinition.getEntity(), offerPresentationDefinition);
		}		
				
		// The hook, when present, is handed to the repository together with the filter data.
		Data queryResult = (Data) repository.getData(new ClientRequestInfo(Repository.ConsumerPromotionListRepository.getValue(), requestContext),
				entityData, null, null, queryHook);
		DataTable dataTable = queryResult.getData();
		DataRowCollection rows = dataTable.getRows();
		// Column indexes are resolved once from the result, then every row is written through the
		// same JSONColumn list.
		List<JSONColumn> jsonColumn = 	this.prepareJSONColumns(rows, columns, featureType);	
		
		// Rows are appended to the caller's array, which is also returned; imageSize goes to the
		// base helper's row conversion.
		return this.putRowsToJSONArray(result, rows, jsonColumn, imageSize);
	}
	
	
	/**
	 * Get consumer promotion definition type id collection.
	 * 
	 * @return
	 */
	@NonNull
	private String getConsumerPromotionTypeIds() {
		// Same context lookup as getConsumerPromotionDefinitionId, but for the type id list and
		// cast to String; an absent value becomes empty so callers can test isEmpty.
		EntityField entityField = new EntityField(EntityType.ConsumerPromotionDefinition.getEntity(),
				COLUMN_CONSUMER_PROMOTION_TYPES_COLLECTION);
		String result = (String) this.getValueFromContextData(entityField);
		if (result == null) {
			result = "";
		}
		
		return result;
	}
	
	
	/**
	 * 
	 * @param rows
	 * @param columns
	 * @param featureType
	 * @return
	 */
	@NonNull
	private List<JSONColumn> prepareJSONColumns(@NonNull DataRowCollection rows, @NonNull String[] columns, @Nullable DbType featureType) {
		// Output order follows the columns array; a name that matches no rule produces no entry,
		// so the JSON rows omit it.
		List<JSONColumn> result = new ArrayList<JSONColumn>();
		int index;
		
		for (int i = 0, j = columns.length; i < j; i++) {
			String columnName = columns[i];
			
			// Each known base column maps to a fixed JSON key and DbType; DayCount is the one
			// whose key, scheduleDescription, does not echo its column name.
			if (columnName.equals(COLUMN_CONSUMER_PROMOTION_DEFINITION_ID)) {
				index = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_DEFINITION_ID); 
				result.add(JSONColumn.create(index, DbType.Integer, JSON_CONSUMER_PROMOTION_DEFINITION_ID));
			}
			else if (columnName.equals(COLUMN_NAME)) {
				index = rows.getColumnIndex(COLUMN_NAME);
				result.add(JSONColumn.create(index, DbType.Text, JSON_NAME));
			}
			else if (columnName.equals(COLUMN_CONSUMER_PROMOTION_TYPE_ID)) {
				index = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_TYPE_ID);
				result.add(JSONColumn.create(index, DbType.Integer, JSON_CONSUMER_PROMOTION_TYPE_ID));
			}
			else if (columnName.equals(COLUMN_CONSUMER_PROMOTION_TYPE_NAME)) {
				index = rows.getColumnIndex(COLUMN_CONSUMER_PROMOTION_TYPE_NAME);
				result.add(JSONColumn.create(index, DbType.Text, JSON_CONSUMER_PROMOTION_TYPE_NAME));
			}
			else if (columnName.equals(COLUMN_DESCRIPTION)) {
				index = rows.getColumnIndex(COLUMN_DESCRIPTION);
				result.add(JSONColumn.create(index, DbType.Text, JSON_DESCRIPTION));
			}
			else if (columnName.equals(COLUMN_IS_UPCOMING)) {
				index = rows.getColumnIndex(COLUMN_IS_UPCOMING);
				// IsUpcoming is typed Boolean, so the list emits it through the base helper's
				// boolean handling, unlike the detail view, which uses booleanToJSON.
				result.add(JSONColumn.create(index, DbType.Boolean, JSON_IS_UPCOMING));
			}
			else if (columnName.equals(COLUMN_DAY_COUNT)) {
				index = rows.getColumnIndex(COLUMN_DAY_COUNT);
				result.add(JSONColumn.create(index, DbType.Text, JSON_SCHEDULE_DESCRIPTION));
			}
			else if (columnName.equals(COLUMN_ACTION_DEFINITION_AVAILABILITY_ID)) {
				index = rows.getColumnIndex(COLUMN_ACTION_DEFINITION_AVAILABILITY_ID);
				result.add(JSONColumn.create(index, DbType.Integer, JSON_ACTION_DEFINITION_AVAILABILITY_ID));
			}
			else if (columnName.equals(COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME)) {
				index = rows.getColumnIndex(COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME);
				result.add(JSONColumn.create(index, DbType.Text, JSON_ACTION_DEFINITION_AVAILABILITY_NAME));				
			}
			else if (columnName.startsWith("attr_") && columnName.endsWith("_binary")) {
				index = rows.getColumnIndex(columnName);
				result.add(JSONColumn.create(index, DbType.Blob, JSON_VALUE));
			}
			else if (columnName.startsWith("attr_") && !columnName.endsWith("_color")) {
				if (featureType != null) {
					index = rows.getColumnIndex(columnName);
					result.add(JSONColumn.create(index, featureType, JSON_VALUE));
				}
			}
		}
		
		return result;
	}	
}
