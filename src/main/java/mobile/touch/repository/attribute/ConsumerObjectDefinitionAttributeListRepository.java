/*
 * Builds the name/value data table of attributes shown for one consumer promotion object. getData
 * takes the first entity from the request, and collectAttributeValues works out the type-object
 * category id and the object id whose attribute values are loaded. Rows are then grouped by that
 * category, followed by one row of linked activities when the object's category names an activity
 * category. When the object belongs to a consumer promotion, both ids come from the Select query
 * in getParameters; otherwise they come from the object repository and the object itself.
 * collectAttributeValues stores the category id in a field that getData reads right after, so the
 * two must run in that order.
 */
package mobile.touch.repository.attribute;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;

@SuppressLint("UseSparseArrays")
public class ConsumerObjectDefinitionAttributeListRepository extends BaseNameValueRepository
{
    //#region Constants

    private static final String Select = "select cpo.ConsumerPromotionObjectId as ConsumerPromotionObjectDefinitionId, " +
            "cptoc.ConsumerPromotionTypeObjectCategoryId " +
            "from dbo_ConsumerPromotionObject cpo " +
            "join dbo_ConsumerPromotion cp on cpo.EntityElementId = cp.ConsumerPromotionDefinitionId " +
            "and cpo.EntityId = @EntityId " +
            "join dbo_ConsumerPromotionTypeObjectCategory cptoc on cp.ConsumerPromotionTypeId = cptoc.ConsumerPromotionTypeId " +
            "where cpo.ObjectEntityId = @ObjectEntityId " +
            "and cpo.ObjectEntityElementId = @ObjectEntityElementId " +
            "and cptoc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
            "and cp.ConsumerPromotionId = @EntityElementId ";

    //#endregion
    //#region Fields

    private Integer _consumerPromotionTypeObjectCategoryId;
    /**
     * Database connector used only by getParameters to run Select; it stays null if the lookup in
     * the constructor throws.
     */
    private IDbConnector _connector;

    //#endregion
    //#region Constructors

    public ConsumerObjectDefinitionAttributeListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);

        // A failure to get the connector is handed to ExceptionHandler rather than rethrown, so
        // construction still completes, with _connector left null.
        try
        {
            _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    //#endregion
    //#region Functions

    @Override
    public IData getData(ClientRequestInfo requestInfo, EntityData data, SortManager sortManager,
                         FilterManager filterManager) throws Exception
    {
        // getEntity yields null when data is null, which ends the request here with a translated
        // LibraryException.
        TouchEntityElement entity = getEntity(data);

        if (entity == null)
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate("98ad5bed-3400-42a5-99ce-ce492a52e60b", "Nie odnaleziono encji, której atrybuty mają być wyświetlone",
                            ContextType.Error));
        }

        DataTable resultDataTable = new DataTable();

        createColumns(resultDataTable, true);

        // This call must come before the null check below, because it sets
        // _consumerPromotionTypeObjectCategoryId for the current request.
        List<AttributeValue> attributesList = collectAttributeValues(entity);

        // With no category id (for example, when Select matched no row), no attribute rows are
        // added and the table holds at most the activities row.
        if (_consumerPromotionTypeObjectCategoryId != null)
        {
            createRowsByClassification(resultDataTable, EntityType.ConsumerPromotionTypeObjectCategory.getValue(),
                    _consumerPromotionTypeObjectCategoryId, attributesList, "Value", 1, 1,
                    null);
        }

        // Added after the attribute rows, so the activities row ends up last in the table.
        addConnectedActivityData(resultDataTable, entity);

        Data result = new Data(resultDataTable);

        return result;
    }

    /**
     * Casts the entity to ConsumerPromotionObject and adds one "Activities" row only when the
     * object has a type-object category and that category has an activity category name. The row's
     * value is the linked activity names, built by the object repository with the flag set to
     * true.
     */
    private void addConnectedActivityData(DataTable resultDataTable, TouchEntityElement entity) throws Exception
    {
        ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject)entity;
        ConsumerPromotionTypeObjectCategory category = consumerPromotionObject.getConsumerPromotionTypeObjectCategory();

        if (category != null)
        {
            String activityCategoryName = category.getConsumerPromotionActivityCategoryName();

            if (activityCategoryName != null)
            {
                ConsumerPromotionObjectRepository cpoRepository = (ConsumerPromotionObjectRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

                String linkedActivitiesNames = cpoRepository.getLinkedActivitiesNames(consumerPromotionObject, true);

                createRow(resultDataTable, null, "Activities", activityCategoryName, linkedActivitiesNames, null, 1, null);
            }
        }
    }

    /**
     * Returns the object's attribute values as a list and overwrites
     * _consumerPromotionTypeObjectCategoryId as a side effect. The list is empty when no category
     * id can be found.
     */
    @SuppressWarnings("unchecked")
    private List<AttributeValue> collectAttributeValues(TouchEntityElement entity) throws Exception
    {
        ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject)entity;
        Integer consumerPromotionObjectId;

        List<AttributeValue> attributesList = new ArrayList<>();

        // Objects owned by a consumer promotion resolve both ids through Select: pair.first is the
        // type-object category id and pair.second is the matching object definition id.
        if (consumerPromotionObject.getEntityId() == EntityType.ConsumerPromotion.getValue())
        {

            Pair<Integer, Integer> parameters = getParameters(consumerPromotionObject);
            _consumerPromotionTypeObjectCategoryId = parameters.first;
            consumerPromotionObjectId = parameters.second;
        }
        else
        {
            // czy to pobranie atrybutow nie powinno zostac przeniesione do encji
            // tak by to bylo wywolywane bezposrednio z encji?

            ConsumerPromotionObjectRepository cpoRepository = (ConsumerPromotionObjectRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

            // For any other owner, the category id is looked up by the object repository and the
            // object's own id is used for the value lookup.
            _consumerPromotionTypeObjectCategoryId = cpoRepository.getConsumerPromotionTypeObjectCategoryId(consumerPromotionObject);
            consumerPromotionObjectId = consumerPromotionObject.getConsumerPromotionObjectId();
        }

        // A null category id skips the lookup and leaves attributesList empty.
        if (_consumerPromotionTypeObjectCategoryId != null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AttributeValue.getValue());

            // Values are looked up by the category (as classification) and the object id; the
            // map's values are flattened into the list in the map's own iteration order.
            Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(consumerPromotionObject,
                    EntityType.ConsumerPromotionTypeObjectCategory.getValue(), _consumerPromotionTypeObjectCategoryId,
                    EntityType.ConsumerPromotionObject.getValue(), consumerPromotionObjectId,
                    false, false, false);

            attributesList.addAll(attributeValueList.values());
        }

        return attributesList;
    }

    /**
     * Returns null for null input; otherwise casts the first entity, so a non-TouchEntityElement
     * fails with ClassCastException.
     */
    private TouchEntityElement getEntity(EntityData entityData)
    {
        TouchEntityElement result = null;

        if (entityData != null)
        {
            result = (TouchEntityElement)entityData.getFirstEntity();
        }

        return result;
    }

    /**
     * Runs Select with five parameters taken from the object and reads only the first row. It
     * returns (type-object category id, object definition id), and both are null when no row
     * matches.
     */
    private Pair<Integer, Integer> getParameters(ConsumerPromotionObject consumerPromotionObject) throws LibraryException
    {
        Integer resultDefinitionId = null;
        Integer resultTypeId = null;

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(Select);
        // The EntityId is fixed to the promotion definition type, so only objects attached to a
        // promotion definition join, through EntityElementId, to the promotion being viewed.
        dbQuery.addSingleParameter("@EntityId", DbType.Integer, EntityType.ConsumerPromotionDefinition.getValue());
        dbQuery.addSingleParameter("@EntityElementId", DbType.Integer, consumerPromotionObject.getEntityElementId());
        dbQuery.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer,
                consumerPromotionObject.getConsumerPromotionObjectCategoryId());
        dbQuery.addSingleParameter("@ObjectEntityId", DbType.Integer, consumerPromotionObject.getObjectEntityId());
        dbQuery.addSingleParameter("@ObjectEntityElementId", DbType.Integer, consumerPromotionObject.getObjectEntityElementId());

        IDataReader reader = _connector.executeReader(dbQuery);

        // Any rows after the first are ignored.
        if (reader.nextResult())
        {
            resultDefinitionId = reader.getInt32(0);
            resultTypeId = reader.getInt32(1);
        }

        reader.close();

        // The pair order is the reverse of the reads: first is column 1 (category id) and second
        // is column 0 (object definition id), which is how collectAttributeValues unpacks it.
        return Pair.create(resultTypeId, resultDefinitionId);
    }

    //#endregion
}
