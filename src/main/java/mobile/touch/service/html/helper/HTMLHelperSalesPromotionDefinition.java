/*
 * Serves sales promotion definition data to JavaScript running in an HTML window, through the
 * bridge passed to the constructor. Each data getter takes a callId, builds a JSONObject or
 * JSONArray from the SalesPromotionDefinition entity, a repository or a direct query, and always
 * answers through returnFunctionResult. The variants without an explicit id read the definition
 * id, the type id filter or the client party role from the helper's context data, then delegate to
 * the variant that takes explicit arguments. An HTMLException turns into the error message sent
 * back. Any other exception is only logged, and whatever result was built so far is still
 * returned. Two methods open native views instead of returning data.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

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
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.SalesPromotionListInDocumentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionObjectsRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JSONColumn;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.QueryHook;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stateless bridge target: apart from what HTMLHelper holds, it keeps no state between calls.
 * Every public getter is independent, and it may be called in any order once the window's context
 * data is set.
 */
public class HTMLHelperSalesPromotionDefinition
    extends HTMLHelper
{
    //region Columns

    private static final String COLUMN_ID = "Id";

    /**
     * These names must match the column aliases in the repository result sets exactly, because
     * every lookup goes through getColumnIndex by name rather than by position.
     */
    private static final String COLUMN_SALES_PROMOTION_DEFINITION_ID = "SalesPromotionDefinitionId";

    private static final String COLUMN_NAME = "Name";

    private static final String COLUMN_DESCRIPTION = "Description";

    private static final String COLUMN_SALES_PROMOTION_TYPE_NAME = "SalesPromotionTypeName";

    private static final String COLUMN_IS_UPCOMING = "IsUpcoming";

    private static final String COLUMN_DAY_COUNT = "DayCount";

    private static final String COLUMN_BENEFITS = "Benefits";

    private static final String COLUMN_ACTION_DEFINITION_AVAILABILITY_ID = "ActionDefinitionAvailabilityId";

    private static final String COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME = "ActionDefinitionAvailabilityName";

    private static final String COLUMN_PRODUCT_NAME = "ProductName";

    private static final String COLUMN_PRODUCT_ID = "ProductId";

    private static final String COLUMN_SALES_PROMOTION_GIFT_TYPE_ID = "SalesPromotionGiftTypeId";

    private static final String COLUMN_ENTITY_ID = "EntityId";

    //endregion

    //region JSON column names

    private static final String JSON_SALES_PROMOTION_DEFINITION_ID = "salesPromotionDefinitionId";

    /**
     * Keys of the JSON sent to the page. Several of them (name, value) are reused across different
     * object shapes, so the page tells shapes apart by the method it called, not by the keys.
     */
    private static final String JSON_NAME = "name";

    private static final String JSON_DESCRIPTION = "description";

    private static final String JSON_SALES_PROMOTION_TYPE_ID = "salesPromotionTypeId";

    private static final String JSON_SALES_PROMOTION_TYPE_NAME = "salesPromotionTypeName";

    private static final String JSON_ACTION_DEFINITION_AVAILABILITY_ID = "actionDefinitionAvailabilityId";

    private static final String JSON_ACTION_DEFINITION_AVAILABILITY_NAME = "actionDefinitionAvailabilityName";

    private static final String JSON_IS_UPCOMING = "isUpcoming";

    private static final String JSON_SCHEDULE_ID = "scheduleId";

    private static final String JSON_SCHEDULE_DESCRIPTION = "scheduleDescription";

    private static final String JSON_DATE_START = "dateStart";

    private static final String JSON_DATE_END = "dateEnd";

    private static final String JSON_CURRENT_SCHEDULE = "currentSchedule";

    private static final String JSON_FEATURES = "features";

    private static final String JSON_BINARY_FEATURES = "binaryFeatures";

    private static final String JSON_TYPE_NAME = "typeName";

    private static final String JSON_BENEFITS = "benefits";

    private static final String JSON_SCHEDULES = "schedules";

    private static final String JSON_VALUE = "value";

    private static final String JSON_PRODUCT_ID = "productId";

    private static final String JSON_OBJECTS = "objects";

    private static final String JSON_ENTITY_ELEMENT_ID = "entityElementId";

    private static final String JSON_ENTITY_ID = "entityId";

    /**
     * Has the same text as JSON_NAME, so a benefit object and a definition object both expose
     * their label under "name". A benefit's product name is therefore written with the same key as
     * a definition's name.
     */
    private static final String JSON_SALES_PROMOTION_BENEFIT_NAME = "name";

    private static final String JSON_SALES_PROMOTION_BENEFIT_TYPE = "type";

    /**
     * Key for the document definition id in the document type list. The matching label goes under
     * JSON_NAME.
     */
    private static final String JSON_DOCUMENT_TYPE_ID = "documentTypeId";

    //endregion

    private static final String SALES_PROMOTION_TYPES_COLLECTION = "SalesPromotionTypesCollection";

    //region Constructor

    public HTMLHelperSalesPromotionDefinition(@NonNull IGlobalDataProvider globalDataProvider,
                                              @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
    {
        // All window, bridge and context data access used below, such as _contextData,
        // getValueFromContextData and returnFunctionResult, comes from the HTMLHelper base
        // initialised here.
        super(globalDataProvider, window, javaScriptToNativeBridge);
    }

    //endregion

    //region Public methods

    public void finalizeSalesPromotion(int salesPromotionDefinitionId, @Nullable Integer clientPartyRoleId,
                                       @Nullable Integer documentDefinitionId)
    {
        // Has no callId, so nothing is reported back to the page. A failure to open the document
        // creator is only logged, and the JavaScript side gets no signal of it.
        try
        {
            // Passes the definition id, the optional document definition and the optional client
            // party role, together with this helper's context data, so that the creator starts in
            // the same context as the window.
            ContainerViewHelper.showDocumentCreator(this.getWindowContext(), documentDefinitionId, clientPartyRoleId,
                    salesPromotionDefinitionId, null, _contextData);
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    public void getSalesPromotionDefinition(int callId)
    {
        // When the context holds no definition id, getSalesPromotionDefinitionId yields 0, and the
        // lookup below runs with id 0.
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionById(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionBenefits(int callId)
    {
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdBenefits(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionBinaryFeature(int callId, int featureId, int withThumbnails)
    {
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdBinaryFeature(callId, salesPromotionDefinitionId, featureId,
                withThumbnails);
    }

    public void getSalesPromotionDefinitionBinaryFeatures(int callId, int withThumbnails)
    {
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdBinaryFeatures(callId, salesPromotionDefinitionId, withThumbnails);
    }

    public void getSalesPromotionDefinitionById(int callId, int salesPromotionDefinitionId)
    {
        // Starts as an empty object, not null. A missing definition or a logged exception
        // therefore still sends {} to the page rather than null.
        JSONObject result = new JSONObject();
        String errorMessage = null;

        try
        {
            // find may return null for an unknown id. In that case the empty object is returned
            // with no error message.
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                // The internal builder fills the passed object in place and returns it, so
                // reassigning result keeps the same instance.
                result = this.getSalesPromotionDefinitionInternal(salesPromotionDefinition, result);
            }
        }
        catch(HTMLException ex)
        {
            // Only HTMLException messages reach the page as errors. For every other exception,
            // errorMessage stays null, so the page sees a success carrying partial or empty data.
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        // Reached on every path, so each callId gets exactly one answer.
        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdBenefits(int callId, int salesPromotionDefinitionId)
    {
        // Left null until the benefits array is built. The null check after the try block turns a
        // missing definition or an exception into an empty array.
        JSONArray result = null;
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                result = this.getSalesPromotionDefinitionBenefitsInternal(salesPromotionDefinition);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        // Ensures the page always receives an array, for example [] when find returned null.
        if(result == null)
        {
            result = new JSONArray();
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdBinaryFeature(int callId, int salesPromotionDefinitionId,
                                                             int featureId, int withThumbnails)
    {
        // Only the exact value 1 enables thumbnails. Both 0 and 2 give false.
        boolean isThumbnails = (withThumbnails == 1);
        JSONObject result = new JSONObject();
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                // Attribute values are keyed by attribute id, so featureId selects one feature. An
                // id the definition lacks leaves the result as {}.
                Map<Integer, AttributeValue> attributeValues = salesPromotionDefinition.getAllAttributes();
                AttributeValue attributeValue = attributeValues.get(featureId);

                if(attributeValue != null)
                {
                    // Shares the JSON conversion with the plain feature getter. The only
                    // difference is the thumbnail flag.
                    result = this.attributeValueToJSON(attributeValue, isThumbnails, result);
                }
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdBinaryFeatures(int callId, int salesPromotionDefinitionId,
                                                              int withThumbnails)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                // Here the int flag goes to the base helper unchanged, not converted to a boolean
                // as in the single-feature getter. How values other than 0 or 1 are treated
                // depends on that helper.
                result = this.getEntityBinaryFeatures(salesPromotionDefinition, withThumbnails, result);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdData(int callId, int salesPromotionDefinitionId)
    {
        JSONObject result = new JSONObject();
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                // Builds the full card payload: the base fields first, then three arrays added
                // under benefits, objects and schedules.
                result = this.getSalesPromotionDefinitionInternal(salesPromotionDefinition, result);
                // All three arrays are computed before any of them is put. If, for example, the
                // objects query throws, the page gets the base fields with none of the three
                // arrays attached.
                JSONArray benefitsJSONArray = this.getSalesPromotionDefinitionBenefitsInternal(salesPromotionDefinition);
                JSONArray objectsJSONArray = this.getSalesPromotionDefinitionObjectsInternal(salesPromotionDefinition);
                JSONArray schedulesJSONArray = this.getSalesPromotionDefinitionSchedulesInternal(salesPromotionDefinition);
                this.putValueIntoJSONObject(result, JSON_BENEFITS, benefitsJSONArray);
                this.putValueIntoJSONObject(result, JSON_OBJECTS, objectsJSONArray);
                this.putValueIntoJSONObject(result, JSON_SCHEDULES, schedulesJSONArray);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdDocumentTypes(int callId, int salesPromotionDefinitionId)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            // The factory returns an untyped entity repository looked up by entity type, so the
            // cast assumes this entity type is registered to a DocumentDefinitionRepository.
            DocumentDefinitionRepository documentsDefinitionsRepository =
                    (DocumentDefinitionRepository)RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.DocumentDefinition.getValue());

            // Maps document definition id to its name for the given sales promotion definition.
            // The definition itself is not loaded here, so an unknown id simply yields an empty
            // map.
            SparseArray<String> documentDefinitions =
                    documentsDefinitionsRepository.getDocumentDefinitionsIdsAndNamesForSalesPromotionDefinition(salesPromotionDefinitionId);

            // Iterates by index, because SparseArray is not Iterable. Entries come out in
            // ascending key order, so the array is sorted by document definition id.
            int itemsCount = documentDefinitions.size();
            for(int i = 0; i < itemsCount; i++)
            {
                // Each entry becomes {documentTypeId, name}. For example, the key 7 with the name
                // "Order" gives {"documentTypeId":7,"name":"Order"}.
                JSONObject documentDefinitionJSONObject = new JSONObject();
                int key = documentDefinitions.keyAt(i);
                this.putValueIntoJSONObject(documentDefinitionJSONObject, JSON_DOCUMENT_TYPE_ID, key);
                this.putValueIntoJSONObject(documentDefinitionJSONObject, JSON_NAME, documentDefinitions.get(key));
                // Items are appended as they are built. An exception part way through therefore
                // returns the entries already added.
                result.put(documentDefinitionJSONObject);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdFeature(int callId, int salesPromotionDefinitionId, int featureId)
    {
        JSONObject result = new JSONObject();
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                Map<Integer, AttributeValue> attributeValues = salesPromotionDefinition.getAllAttributes();

                AttributeValue attributeValue = attributeValues.get(featureId);

                if(attributeValue != null)
                {
                    // Plain features are always converted without thumbnails. Use the binary
                    // feature getter when thumbnails are needed.
                    result = this.attributeValueToJSON(attributeValue, false, result);
                }
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdFeatures(int callId, int salesPromotionDefinitionId)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                // The base helper appends every feature of the definition into the passed array.
                result = this.getEntityFeatures(salesPromotionDefinition, result);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdObjects(int callId, int salesPromotionDefinitionId)
    {
        // Same null-to-empty pattern as the benefits getter: the page gets [] when the definition
        // is missing or the query throws.
        JSONArray result = null;
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                result = this.getSalesPromotionDefinitionObjectsInternal(salesPromotionDefinition);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        if(result == null)
        {
            result = new JSONArray();
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionByIdSchedules(int callId, int salesPromotionDefinitionId)
    {
        // Null until schedules are built. It is replaced by [] below on a missing definition or a
        // logged exception.
        JSONArray result = null;
        String errorMessage = null;

        try
        {
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if(salesPromotionDefinition != null)
            {
                result = this.getSalesPromotionDefinitionSchedulesInternal(salesPromotionDefinition);
            }
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        if(result == null)
        {
            result = new JSONArray();
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionData(int callId)
    {
        // Context variant of the combined data getter. It uses 0 as the id when the context has
        // none.
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdData(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionDocumentTypes(int callId)
    {
        // Context variant. Unlike the other getters, the document types lookup never loads the
        // definition entity itself.
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdDocumentTypes(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionFeature(int callId, int featureId)
    {
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdFeature(callId, salesPromotionDefinitionId, featureId);
    }

    public void getSalesPromotionDefinitionFeatures(int callId)
    {
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdFeatures(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionObjects(int callId)
    {
        // Context variant of the objects getter.
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdObjects(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionSchedules(int callId)
    {
        // Context variant of the schedules getter.
        int salesPromotionDefinitionId = this.getSalesPromotionDefinitionId();
        this.getSalesPromotionDefinitionByIdSchedules(callId, salesPromotionDefinitionId);
    }

    public void getSalesPromotionDefinitionsBaseInformation(int callId, @NonNull String salesPromotionTypeIds,
                                                            @Nullable Integer clientPartyRoleId)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            // These column names decide which fields each list item carries. prepareJSONColumns
            // maps each one to a JSON key and type, so adding a name here without a branch there
            // drops it silently.
            String[] columns = new String[]{ COLUMN_SALES_PROMOTION_DEFINITION_ID,
                                             COLUMN_NAME,
                                             COLUMN_SALES_PROMOTION_TYPE_NAME,
                                             COLUMN_DESCRIPTION,
                                             COLUMN_IS_UPCOMING,
                                             COLUMN_DAY_COUNT,
                                             COLUMN_BENEFITS,
                                             COLUMN_ACTION_DEFINITION_AVAILABILITY_ID,
                                             COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME };

            // Passes 0 for thumbnails and null for both the query hook and the feature type. No
            // attr_ column is requested, so no feature mapping is needed.
            result = this.getSalesPromotionDefinitionsBaseInformationInternal(result, columns, salesPromotionTypeIds, 0,
                    clientPartyRoleId, null, null);
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionsContextBaseInformation(int callId)
    {
        // Yields "" when the context holds no type filter. The internal query then adds no type
        // filter at all.
        String salesPromotionTypeIds = this.getSalesPromotionTypeIds();
        // May be null. The party role filter is then left out of the request.
        Integer clientPartyRoleId = this.getClientPartyRoleIdFromContextData();
        this.getSalesPromotionDefinitionsBaseInformation(callId, salesPromotionTypeIds, clientPartyRoleId);
    }

    public void getSalesPromotionDefinitionsContextWithBinaryFeature(int callId, int featureId, int withThumbnails)
    {
        String salesPromotionTypeIds = this.getSalesPromotionTypeIds();
        Integer clientPartyRoleId = this.getClientPartyRoleIdFromContextData();
        this.getSalesPromotionDefinitionsWithBinaryFeature(callId, featureId, withThumbnails, salesPromotionTypeIds,
                clientPartyRoleId);
    }

    public void getSalesPromotionDefinitionsContextWithFeature(int callId, int featureId)
    {
        String salesPromotionTypeIds = this.getSalesPromotionTypeIds();
        Integer clientPartyRoleId = this.getClientPartyRoleIdFromContextData();
        this.getSalesPromotionDefinitionsWithFeature(callId, featureId, salesPromotionTypeIds, clientPartyRoleId);
    }

    public void getSalesPromotionDefinitionsWithBinaryFeature(int callId, int featureId, int withThumbnails,
                                                              @NonNull String salesPromotionTypeIds,
                                                              @Nullable Integer clientPartyRoleId)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            // Requests only the id and one generated binary feature column. prepareJSONColumns
            // maps that column only if its name starts with attr_ and ends with _binary, and
            // writes it under the key "value".
            String[] columns = new String[]
            {
                COLUMN_SALES_PROMOTION_DEFINITION_ID,
                this.createBinaryFeatureColumnName(featureId, EntityType.SalesPromotionDefinition.getValue()).toString()
            };

            // An unknown attribute leaves the hook null and the type at DbType.NULL. The query
            // then runs without the extra feature column, and the Blob mapping still looks up the
            // column by name.
            Attribute attribute = Attribute.find(featureId);
            QueryHook queryHook = null;
            DbType featureFieldType = DbType.NULL;

            if(attribute != null)
            {
                // The hook receives a boolean derived from withThumbnails == 1, while the row
                // conversion below receives the raw int.
                queryHook = this.createQueryHookForBinaryAttribute(EntityType.SalesPromotionDefinition.getValue(),
                        attribute, withThumbnails == 1);
            }

            result = this.getSalesPromotionDefinitionsBaseInformationInternal(result, columns, salesPromotionTypeIds,
                    withThumbnails, clientPartyRoleId, queryHook, featureFieldType);
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void getSalesPromotionDefinitionsWithFeature(int callId, int featureId,
                                                        @NonNull String salesPromotionTypeIds,
                                                        @Nullable Integer clientPartyRoleId)
    {
        JSONArray result = new JSONArray();
        String errorMessage = null;

        try
        {
            // Requests the id and one generated feature column. A non-binary attr_ column is
            // mapped only when its name does not end with _color and a non-null type is given.
            String[] columns = new String[]
            {
                COLUMN_SALES_PROMOTION_DEFINITION_ID,
                this.createFeatureColumnName(featureId, EntityType.SalesPromotionDefinition.getValue()).toString()
            };

            Attribute attribute = Attribute.find(featureId);
            QueryHook queryHook = null;
            // Starts as DbType.NULL rather than null. Even with an unknown attribute, the feature
            // column still gets a JSONColumn, typed as DbType.NULL.
            DbType featureFieldType = DbType.NULL;

            if(attribute != null)
            {
                // The JSON value type follows the attribute's own type, so each row's feature
                // value is read with the matching type.
                featureFieldType = this.getFeatureDbType(attribute);
                queryHook = this.createQueryHookForAttribute(EntityType.SalesPromotionDefinition.getValue(), attribute);
            }

            result = this.getSalesPromotionDefinitionsBaseInformationInternal(result, columns, salesPromotionTypeIds, 0,
                    clientPartyRoleId, queryHook, featureFieldType);
        }
        catch(HTMLException ex)
        {
            errorMessage = ex.getMessage();
        }
        catch(Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callId, result, errorMessage);
    }

    public void openSalesPromotionDefinitionCard(int salesPromotionDefinitionId)
    {
        try
        {
            // The party role id is read from context and may be null. It is passed on as it is.
            Integer partyRoleId = (Integer) _contextData.getValue(EntityType.PartyRole.getEntity(), "Id");

            // Like finalizeSalesPromotion, this opens a view and reports nothing back to the page.
            // A failure is only logged.
            ContainerViewHelper.showSalesPromotionDefinitionCardView(this.getWindowContext(), salesPromotionDefinitionId,
                    partyRoleId, _contextData);
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    //endregion

    //region Private methods

    @NonNull
    private JSONObject createActionDefinitionScheduleJsonObject(@Nullable ActionDefinitionSchedule actionDefinitionSchedule)
    {
        // A null schedule, for example when the definition has no current schedule, yields {}
        // rather than null. Callers can then always nest the result.
        JSONObject result = new JSONObject();

        if(actionDefinitionSchedule != null)
        {
            // Only the schedule id and its start and end dates are exported. Other schedule fields
            // never reach the page.
            this.putValueIntoJSONObject(result, JSON_SCHEDULE_ID, actionDefinitionSchedule.getActionDefinitionScheduleId());
            this.putValueIntoJSONObject(result, JSON_DATE_START, actionDefinitionSchedule.getDateStart());
            this.putValueIntoJSONObject(result, JSON_DATE_END, actionDefinitionSchedule.getDateEnd());
        }

        return result;
    }

    private QueryHook createQueryHookForSalesPromotionObjects()
    {
        // Builds a hook that adds one extra select-list entry, keyed by the EntityId column name
        // with a fixed expression aliased as EntityId. Every row of the objects query therefore
        // carries the same EntityId value, which is read back as entityId.
        QueryHook queryHook;
        LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();

        columnList.put(COLUMN_ENTITY_ID, "82 as EntityId");

        queryHook = new QueryHook(null, null, columnList);

        return queryHook;
    }

    private JSONArray getSalesPromotionDefinitionBenefitsInternal(@NonNull SalesPromotionDefinition salesPromotionDefinition)
            throws Exception
    {
        // Stays empty when the query is not configured or returns no rows. The page then receives
        // [].
        JSONArray result = new JSONArray();

        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        // Looks up a stored query by repository id instead of using a repository object. A null
        // result means no query is configured for it.
        RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider()
                .getQueryInfo(Repository.SalesPromotionGiftBenefitsRepository.getValue());

        if (repositoryQuery != null)
        {
            DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
            // The parameter name must match the placeholder in the stored query text. The value is
            // the definition's own id, not the id the caller passed.
            query.addSingleParameter("@SalesPromotionDefinitionId", DbType.Integer,
                    salesPromotionDefinition.getSalesPromotionDefinitionId());

            DataBaseManager dbManager = DataBaseManager.getInstance();
            IDbConnector connector = dbManager.getDbManager().getDbConnector();

            // Runs the query directly on the shared connector, outside the repository layer used
            // by the other data methods.
            DataTable dataTable = connector.executeDataTable(query);
            DataRowCollection rows = dataTable.getRows();

            if (rows != null && !rows.isEmpty())
            {
                // Column positions are resolved once before the loop. Every row is then read by
                // index, which relies on all rows sharing one column layout.
                int productIdColumnIndex = rows.getColumnIndex(COLUMN_PRODUCT_ID);
                int productNameColumnIndex = rows.getColumnIndex(COLUMN_PRODUCT_NAME);
                int salesPromotionGiftTypeIdColumnIndex =
                        rows.getColumnIndex(COLUMN_SALES_PROMOTION_GIFT_TYPE_ID);

                for (DataRow row : rows)
                {
                    JSONObject documentRowJSONObject = new JSONObject();

                    // Each benefit repeats its parent definition id. The product name goes under
                    // "name" and the gift type id under "type".
                    this.putValueIntoJSONObject(documentRowJSONObject, JSON_SALES_PROMOTION_DEFINITION_ID,
                            salesPromotionDefinition.getSalesPromotionDefinitionId());
                    this.putValueIntoJSONObject(documentRowJSONObject, JSON_PRODUCT_ID,
                            row.getValueAsInt(productIdColumnIndex));
                    this.putValueIntoJSONObject(documentRowJSONObject, JSON_SALES_PROMOTION_BENEFIT_NAME,
                            row.getValueAsString(productNameColumnIndex));
                    this.putValueIntoJSONObject(documentRowJSONObject, JSON_SALES_PROMOTION_BENEFIT_TYPE,
                            row.getValueAsInt(salesPromotionGiftTypeIdColumnIndex));

                    result.put(documentRowJSONObject);
                }
            }
        }

        return result;
    }

    @NonNull
    private Integer getSalesPromotionDefinitionId()
    {
        EntityField entityField;
        // Identifies the SalesPromotionDefinitionId value of the SalesPromotionDefinition entity
        // in the window's context data.
        entityField = new EntityField(EntityType.SalesPromotionDefinition.getEntity(),
                COLUMN_SALES_PROMOTION_DEFINITION_ID);

        // The cast assumes the context stores this value as an Integer. A missing value becomes 0,
        // so the method never returns null, as its @NonNull annotation states.
        Integer salesPromotionDefinitionId = (Integer)this.getValueFromContextData(entityField);

        if(salesPromotionDefinitionId == null)
        {
            salesPromotionDefinitionId = 0;
        }

        return salesPromotionDefinitionId;
    }

    private JSONObject getSalesPromotionDefinitionInternal(@NonNull SalesPromotionDefinition salesPromotionDefinition,
                                                           JSONObject jsonObject)
            throws Exception
    {
        // Copies the scalar fields that the page shows on the definition card. The type is
        // exported as both id and name, and availability likewise.
        this.putValueIntoJSONObject(jsonObject, JSON_SALES_PROMOTION_DEFINITION_ID,
                salesPromotionDefinition.getSalesPromotionDefinitionId());
        this.putValueIntoJSONObject(jsonObject, JSON_NAME, salesPromotionDefinition.getName());
        this.putValueIntoJSONObject(jsonObject, JSON_DESCRIPTION, salesPromotionDefinition.getDescription());
        this.putValueIntoJSONObject(jsonObject, JSON_SALES_PROMOTION_TYPE_ID,
                salesPromotionDefinition.getSalesPromotionTypeId());
        this.putValueIntoJSONObject(jsonObject, JSON_SALES_PROMOTION_TYPE_NAME,
                salesPromotionDefinition.getSalesPromotionTypeName());
        this.putValueIntoJSONObject(jsonObject, JSON_ACTION_DEFINITION_AVAILABILITY_ID,
                salesPromotionDefinition.getActionDefinitionAvailabilityId());
        this.putValueIntoJSONObject(jsonObject, JSON_ACTION_DEFINITION_AVAILABILITY_NAME,
                salesPromotionDefinition.getActionDefinitionAvailabilityName());
        this.putValueIntoJSONObject(jsonObject, JSON_IS_UPCOMING, salesPromotionDefinition.getIsUpcoming());
        // The scheduleDescription key carries the text from getDayCountInfo. The list query fills
        // the same key from its DayCount column.
        this.putValueIntoJSONObject(jsonObject, JSON_SCHEDULE_DESCRIPTION, salesPromotionDefinition.getDayCountInfo(false));

        // Always adds a currentSchedule object. It is empty when there is no current schedule, so
        // the page can read its fields without a null check.
        JSONObject currentScheduleJSONObject = this.createActionDefinitionScheduleJsonObject(salesPromotionDefinition.getCurrentActionDefinitionSchedule());
        this.putValueIntoJSONObject(jsonObject, JSON_CURRENT_SCHEDULE, currentScheduleJSONObject);

        JSONArray featuresJSONArray = this.getEntityFeatures(salesPromotionDefinition);
        // Binary features are embedded without thumbnails (0). Callers that need thumbnails use
        // the binary feature getters instead.
        JSONArray binaryFeaturesJSONArray = this.getEntityBinaryFeatures(salesPromotionDefinition, 0);
        this.putValueIntoJSONObject(jsonObject, JSON_FEATURES, featuresJSONArray);
        this.putValueIntoJSONObject(jsonObject, JSON_BINARY_FEATURES, binaryFeaturesJSONArray);

        return jsonObject;
    }

    private JSONArray getSalesPromotionDefinitionObjectsInternal(@NonNull SalesPromotionDefinition salesPromotionDefinition)
            throws Exception
    {
        JSONArray result = new JSONArray();

        // The entity data passes the definition both as an entity element and as an explicit id
        // value. The objects repository reads whichever it needs to build its query.
        EntityData entityData = new EntityData();
        entityData.addEntityElement(EntityType.SalesPromotionDefinition.getEntity(), salesPromotionDefinition);
        entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(),
                COLUMN_SALES_PROMOTION_DEFINITION_ID, salesPromotionDefinition.getSalesPromotionDefinitionId());

        QueryHook queryHook = this.createQueryHookForSalesPromotionObjects();

        // A new repository is created on each call, with a null constructor argument, rather than
        // being taken from the RepositoryFactory.
        SalesPromotionDefinitionObjectsRepository salesPromotionDefinitionObjectsRepository =
                new SalesPromotionDefinitionObjectsRepository(null);
        // Combines the repository query with the EntityId hook. A null result leaves the array
        // empty.
        IData dataTable = salesPromotionDefinitionObjectsRepository.getData(entityData, queryHook);

        if(dataTable != null)
        {
            DataRowCollection rows = dataTable.getData().getRows();
            // The ProductId column is exported as entityElementId, while entityId comes from the
            // hook column. Each object is therefore identified by the pair of those two ids.
            int productIdColumnIndex = rows.getColumnIndex(COLUMN_PRODUCT_ID);
            int nameColumnIndex = rows.getColumnIndex(COLUMN_NAME);
            int entityIdColumnIndex = rows.getColumnIndex(COLUMN_ENTITY_ID);

            for(DataRow row: rows)
            {
                JSONObject objectJSONObject = new JSONObject();

                this.putValueIntoJSONObject(objectJSONObject, JSON_ENTITY_ELEMENT_ID,
                        row.getValueAsInt(productIdColumnIndex));
                this.putValueIntoJSONObject(objectJSONObject, JSON_NAME, row.getValueAsString(nameColumnIndex));
                this.putValueIntoJSONObject(objectJSONObject, JSON_ENTITY_ID,
                        row.getValueAsInt(entityIdColumnIndex));

                result.put(objectJSONObject);
            }
        }

        return result;
    }

    private JSONArray getSalesPromotionDefinitionSchedulesInternal(@NonNull SalesPromotionDefinition salesPromotionDefinition)
            throws Exception
    {
        JSONArray result = new JSONArray();

        // Each schedule becomes one object in list order, through the same builder used for
        // currentSchedule.
        List<ActionDefinitionSchedule> actionDefinitionSchedules =
                salesPromotionDefinition.getActionDefinitionSchedules();
        for(ActionDefinitionSchedule actionDefinitionSchedule: actionDefinitionSchedules)
        {
            JSONObject actionDefinitionScheduleJSONObject =
                    this.createActionDefinitionScheduleJsonObject(actionDefinitionSchedule);

            result.put(actionDefinitionScheduleJSONObject);
        }

        return result;
    }

    private JSONArray getSalesPromotionDefinitionsBaseInformationInternal(@NonNull JSONArray result,
                                                                          @NonNull String[] columns,
                                                                          @NonNull String salesPromotionTypeIds,
                                                                          int withThumbnails,
                                                                          @Nullable Integer clientPartyRoleId,
                                                                          @Nullable QueryHook queryHook,
                                                                          @Nullable DbType featureFieldType)
            throws Exception
    {
        // The data repository is fetched by repository id and cast. The id must map to a
        // SalesPromotionListInDocumentRepository, or the cast throws and the caller logs it.
        SalesPromotionListInDocumentRepository salesPromotionListInDocumentRepository =
                (SalesPromotionListInDocumentRepository)RepositoryFactory.getInstance()
                        .getDataRepository(Repository.SalesPromotionListRepository.getValue());

        // Builds the request filters. The party role is set only when known, the type id
        // collection only when non-empty, and the offer presentation definition only when the
        // context holds one.
        RequestContext requestContext = new RequestContext(0, null);
        EntityData entityData = new EntityData();
        if(clientPartyRoleId != null)
        {
            entityData.setValue(EntityType.PartyRole.getEntity(), "Id", clientPartyRoleId);
        }
        // An empty string means no type filter. The collection value is then absent from the
        // entity data, not set to "".
        if(!salesPromotionTypeIds.isEmpty())
        {
            entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(),
                    SALES_PROMOTION_TYPES_COLLECTION, salesPromotionTypeIds);
        }
        // When the window was opened for an offer presentation, its definition goes to the
        // repository as an entity element, which can narrow the list to that presentation.
        OfferPresentationDefinition offerPresentationDefinition = (OfferPresentationDefinition) this.getEntityFromContext(EntityType.OfferPresentationDefinition.getEntity());
        if(offerPresentationDefinition != null)
        {
            entityData.addEntityElement(EntityType.OfferPresentationDefinition.getEntity(),
                    offerPresentationDefinition);
        }

        Data data = (Data)salesPromotionListInDocumentRepository
                .getData(new ClientRequestInfo(Repository.SalesPromotionListRepository.getValue(),
                        requestContext), entityData, queryHook);
        DataTable dataTable = data.getData();
        DataRowCollection rows = dataTable.getRows();
        // Maps the requested column names to source indexes and JSON keys, then converts every
        // row. withThumbnails is forwarded for binary columns.
        List<JSONColumn> jsonColumns = this.prepareJSONColumns(rows, columns, featureFieldType);
        result = this.putRowsToJSONArray(result, rows, jsonColumns, withThumbnails);

        return result;
    }

    @NonNull
    private String getSalesPromotionTypeIds()
    {
        EntityField entityField = new EntityField(EntityType.SalesPromotionDefinition.getEntity(),
                SALES_PROMOTION_TYPES_COLLECTION);
        String salesPromotionTypeIds = (String)this.getValueFromContextData(entityField);

        if(salesPromotionTypeIds == null)
        {
            salesPromotionTypeIds = "";
        }

        return salesPromotionTypeIds;
    }

    @NonNull
    private List<JSONColumn> prepareJSONColumns(@NonNull DataRowCollection rows, @NonNull String[] columns,
                                                @Nullable DbType featureFieldType)
    {
        // JSONColumns come out in the order of the requested columns. A name with no matching
        // branch adds nothing, so the output never has more entries than columns.
        List<JSONColumn> result = new ArrayList<JSONColumn>();

        int length = columns.length;
        for(int i = 0; i < length; i++)
        {
            String column = columns[i];
            int sourceColumnIndex;
            // For example, columns {SalesPromotionDefinitionId, Name} produce two entries: Integer
            // at that column's index under salesPromotionDefinitionId, and Text under name.
            if(column.equals(COLUMN_SALES_PROMOTION_DEFINITION_ID))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_SALES_PROMOTION_DEFINITION_ID);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Integer, JSON_SALES_PROMOTION_DEFINITION_ID));
            }
            else if(column.equals(COLUMN_NAME))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_NAME);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text, JSON_NAME));
            }
            else if(column.equals(COLUMN_SALES_PROMOTION_TYPE_NAME))
            {
                // The type name is exported under typeName, not under salesPromotionTypeName as in
                // the single definition JSON.
                sourceColumnIndex = rows.getColumnIndex(COLUMN_SALES_PROMOTION_TYPE_NAME);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text, JSON_TYPE_NAME));
            }
            else if(column.equals(COLUMN_DESCRIPTION))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_DESCRIPTION);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text, JSON_DESCRIPTION));
            }
            else if(column.equals(COLUMN_IS_UPCOMING))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_IS_UPCOMING);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Boolean, JSON_IS_UPCOMING));
            }
            else if(column.equals(COLUMN_DAY_COUNT))
            {
                // The DayCount column is exported as text under scheduleDescription, matching the
                // key that the single definition JSON fills from getDayCountInfo.
                sourceColumnIndex = rows.getColumnIndex(COLUMN_DAY_COUNT);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text, JSON_SCHEDULE_DESCRIPTION));
            }
            else if(column.equals(COLUMN_BENEFITS))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_BENEFITS);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text, JSON_BENEFITS));
            }
            else if(column.equals(COLUMN_ACTION_DEFINITION_AVAILABILITY_ID))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_ACTION_DEFINITION_AVAILABILITY_ID);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Integer,
                        JSON_ACTION_DEFINITION_AVAILABILITY_ID));
            }
            else if(column.equals(COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME))
            {
                sourceColumnIndex = rows.getColumnIndex(COLUMN_ACTION_DEFINITION_AVAILABILITY_NAME);
                result.add(JSONColumn.create(sourceColumnIndex, DbType.Text,
                        JSON_ACTION_DEFINITION_AVAILABILITY_NAME));
            }
            else if(column.startsWith("attr_"))
            {
                // For a name such as attr_X_binary, the column becomes a Blob under "value".
                // featureFieldType is ignored in this branch.
                if(column.endsWith("_binary"))
                {
                    sourceColumnIndex = rows.getColumnIndex(column);
                    result.add(JSONColumn.create(sourceColumnIndex, DbType.Blob, JSON_VALUE));
                }
                else
                {
                    // Non-binary attr_ columns ending in _color are skipped entirely. Any other
                    // such column is mapped only when a feature type is given, and it then becomes
                    // "value" with that type.
                    if(!column.endsWith("_color"))
                    {
                        if(featureFieldType != null)
                        {
                            sourceColumnIndex = rows.getColumnIndex(column);
                            result.add(JSONColumn.create(sourceColumnIndex, featureFieldType, JSON_VALUE));
                        }
                    }
                }
            }
        }

        // The list is never null. With no matching column names it is empty, and the rows then
        // convert to objects with no mapped keys.
        return result;
    }

    //endregion
}
