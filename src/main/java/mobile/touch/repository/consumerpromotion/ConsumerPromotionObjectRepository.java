/*
 * Stores, reads and copies consumer-promotion object rows and their activity link rows through
 * parameterized SQL on the inherited _connector. Writes enter through modify, which turns a New
 * object matching an existing product row into an update, dispatches on state to insertEntity,
 * updateEntity or deleteEntity, then saves attributes and rewrites links. Reads resolve column
 * ordinals once with createIndexTable and build one object per row, some grouped by category in
 * nested SparseArrays. Copy methods create realization rows from a definition or a template
 * promotion, carrying attribute values and binary or photo payloads along. Keys come from a
 * per-table TablePoolRepository counter.
 */
package mobile.touch.repository.consumerpromotion;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.repository.RequestContext;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributePhotoValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.promotion.ProductSelectionListRepository;

import neon.core.entity.TablePool;
import neon.core.repository.Repository;
import neon.core.repository.TablePoolRepository;

/**
 * Inherits _connector, createParameter, modifyAllAttributes and the attribute repository getters
 * from AttributeSupportBaseRepository. Every SQL statement built in this class runs through
 * _connector except those in existObject and existProductObject, which take a connector from
 * DataBaseManager's DbManager instead.
 */
public class ConsumerPromotionObjectRepository
    extends AttributeSupportBaseRepository
{

    // region fields
    private TablePoolRepository _tablePoolRepository;

    /**
     * Each Idx constant is a slot in the int[] built by createIndexTable, not a column ordinal;
     * the slot holds the ordinal the reader reports for that column, so the reading code stays
     * correct whatever order a select lists its columns in. The Name constants, prefixed with "@",
     * give the SQL parameter names in createParams and the EntityIdentity keys in find. The slots
     * run from 0 to 15 with no gaps, which is why ColumnsCount is 16.
     */
    private final static int ConsumerPromotionObjectIdIdx = 0;
    private final static String ConsumerPromotionObjectIdName = "ConsumerPromotionObjectId";

    private final static int ConsumerPromotionObjectCategoryIdIdx = 1;
    private final static String ConsumerPromotionObjectCategoryIdName = "ConsumerPromotionObjectCategoryId";

    private final static int EntityIdIdx = 2;
    private final static String EntityIdName = "EntityId";

    private final static int EntityElementIdIdx = 3;
    private final static String EntityElementIdName = "EntityElementId";

    private final static int ObjectEntityIdIdx = 4;
    private final static String ObjectEntityIdName = "ObjectEntityId";

    private final static int ObjectEntityElementIdIdx = 5;
    private final static String ObjectEntityElementIdName = "ObjectEntityElementId";

    private static final int PriceIdx = 6;
    private static final String PriceName = "Price";

    private static final int MinPriceIdx = 7;
    private static final String MinPriceName = "MinPrice";

    private static final int MaxPriceIdx = 8;
    private static final String MaxPriceName = "MaxPrice";

    private static final int PseudoQuantityIdx = 9;
    private static final String QuantityName = "Quantity";

    private static final int UnitIdIdx = 10;
    private static final String UnitIdName = "UnitId";

    private static final int CostIdx = 11;
    private static final String CostName = "Cost";
    
    private static final int SelectedBudgetUseDefinitionIdIdx = 12;
    private static final String SelectedBudgetUseDefinitionIdName = "SelectedBudgetUseDefinitionId";

    private static final int SelectedBudgetIdIdx = 13;
    private static final String SelectedBudgetIdName = "SelectedBudgetId";

    private static final int SettledCostIdx = 14;
    private static final String SettledCostName = "SettledCost";

    /**
     * Has no Name partner beside it; the matching parameter name comes from SettledQuantityName,
     * declared among the query strings further down.
     */
    private static final int SettledQuantityIdx = 15;

    /**
     * Keys for the values put into EntityData before asking ProductSelectionListRepository for a
     * category's product list in copyConsumerPromotionObjectsFromTemplate; they are not column
     * slots and have no Idx partner.
     */
    private static final String ProductCatalogIdName = "ProductCatalogId";
    private static final String RestrictionAttributeValueName = "RestrictionAttributeValue";
    private static final String ConsumerPromotionTypeIdName = "ConsumerPromotionTypeId";
    

    /**
     * Must equal the highest Idx plus one (15 + 1 = 16). Adding a column means a new slot, a
     * larger count and a matching getOrdinal line in createIndexTable; a slot at or past this size
     * makes the array write throw ArrayIndexOutOfBoundsException.
     */
    private static final int ColumnsCount = 16;
    /**
     * Used both as the SQL table name and as the key TablePoolRepository.getNextUniqueId draws
     * object ids from, so both uses refer to the same table.
     */
    private static final String TableName = "dbo_ConsumerPromotionObject";

    /**
     * Translated once when the class is initialized, from the key and fallback text given;
     * getObjectName copies it into a StringBuilder and appends the type name and id.
     */
    private static final String UnsupportedObjectEntityIdMessage = Dictionary.getInstance().translate("586ecb3d-1148-4ef4-9fa2-137b5c04a428", "Nieobsługiwany typ kartoteki dla obiektu kontraktu", ContextType.UserMessage);
    // endregion

    // region constructor
    public ConsumerPromotionObjectRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {       
        // Only forwards the identity; no table pool or helper repository is created until a method
        // needs one.
        super(repositoryIdentity);
    }
    // endregion

    // region protected methods
    @SuppressLint("DefaultLocale")
    private ConsumerPromotionObject insertEntity(ConsumerPromotionObject item)
            throws Exception
    {
        // Inserts one row inside its own begin/commit pair. A null or 0 id is treated as
        // unassigned and replaced by the next pooled key, while any other id is kept as given,
        // which is how createConsumerPromotionObjectFromTemplate inserts with a key it drew
        // itself. Settled cost and quantity are recomputed from documents before the insert. The
        // id is written back and the state set to Unchanged only after executeNonQuery succeeds;
        // any exception rolls back and is rethrown as is.
        try
        {
            //start transakcji.
            _connector.beginTransaction();

            ConsumerPromotionObject consumerPromotionObject = item;

            Integer id = consumerPromotionObject.getConsumerPromotionObjectId();
            // Both null and 0 mean no key yet: an object with id 0 gets, say, pooled key 501,
            // while one carrying id 37 is inserted as 37.
            if ((id == null) || (id == 0))
            {
                // Created on first need and then shared with modifyLinkedActivities, so one pool
                // repository serves every insert on this instance.
                if (_tablePoolRepository == null)
                {
                    _tablePoolRepository = new TablePoolRepository(null);
                }
                TablePool entity = _tablePoolRepository.getNextUniqueId(TableName);
                id = entity.getTableUniqueId();
            }

            // Both helpers read getConsumerPromotion() for the promotion id and type, so the
            // object must carry its promotion before insert. Each overwrites the stored value only
            // when its sum query returns a non-null total, so an object with no matching document
            // lines keeps the settled values it came with.
            setupObjectSettledCost(consumerPromotionObject);
            setupObjectSettledQuantity(consumerPromotionObject);

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            // The key is passed separately because the object's own id field may still be null or
            // 0 here; it is set on the object only once the row exists.
            List<DbParameter> parameterList = createParams(consumerPromotionObject, id);
            query.setParameterList(parameterList);
            
            _connector.executeNonQuery(query);

            consumerPromotionObject.setConsumerPromotionObjectId(id);
            consumerPromotionObject.setState(EntityState.Unchanged);

            // String.format runs with the default locale, the reason the DefaultLocale lint
            // warning is suppressed on this method; the text is debug output only.
            Logger.logMessage(Logger.LogType.Debug, String.format("ConsumerPromotionObject zapisany: id=%d", id));

            //commit transakcji.
            _connector.commitTransaction();

            return consumerPromotionObject;
        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();

            throw e;
        }
    }

    protected ConsumerPromotionObject updateEntity(ConsumerPromotionObject item)
            throws Exception
    {
        // Rewrites an existing row by its current id inside its own transaction, with no key
        // allocation and no settled-value recompute. UpdateQuery assigns neither SettledCost nor
        // SettledQuantity, so an update leaves both columns as stored; they change through
        // insertEntity and the two settle methods. On success the state becomes Unchanged; a
        // failure rolls back and rethrows.
        try
        {
            //start transakcji.
            _connector.beginTransaction();

            ConsumerPromotionObject consumerPromotionObject = item;

            Integer id = consumerPromotionObject.getConsumerPromotionObjectId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(consumerPromotionObject, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            consumerPromotionObject.setState(EntityState.Unchanged);

            //commit transakcji.
            _connector.commitTransaction();

            return consumerPromotionObject;
        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();

            throw e;
        }
    }

    /**
     * Deletes the single row for the object's id and opens no transaction of its own, so it runs
     * inside whatever the caller has open; modify opens one around it. It returns null, which
     * modify hands back for deleted items. Link rows are removed separately by
     * modifyLinkedActivities.
     */
    protected ConsumerPromotionObject deleteEntity(ConsumerPromotionObject item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionObjectId", DbType.Integer, item.getConsumerPromotionObjectId());
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        _connector.executeNonQuery(query);

        return null;
    }
    // endregion

    // region public
    public void copyObjectsForPromotion(ConsumerPromotion consumerPromotion)
            throws Exception
    {
        // The definition's objects are read before the transaction starts.
        // findConsumerPromotionObjects already points each one at this promotion, with
        // EntityElementId set to the promotion id, while keeping the definition row's object id.
        List<ConsumerPromotionObject> objectsList = findConsumerPromotionObjects(consumerPromotion);
        Iterator<ConsumerPromotionObject> iterator = objectsList.iterator();
        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();

        // One transaction spans the whole loop, and the catch below rolls it back once and
        // rethrows if saving or copying attributes fails for any object.
        try
        {
            //start transakcji.
            _connector.beginTransaction();

            while(iterator.hasNext())
            {
                ConsumerPromotionObject consumerPromotionObject = iterator.next();
                // Captured before the id is cleared below, because the attribute copy needs the
                // definition row's id to find the values it copies.
                Integer definitionConsumerPromotionObjectId = consumerPromotionObject.getConsumerPromotionObjectId();

                // Resolved while the object still holds the definition id, since
                // getLinkedActivitiesFromDefinition binds getConsumerPromotionObjectId as
                // @ConsumerPromotionObjectId to reach the definition's links and maps them to this
                // promotion's activities.
                ArrayList<Object> linkedActivitiesList = getLinkedActivitiesFromDefinition(consumerPromotionObject);
                consumerPromotionObject.setConsumerPromotionActivityIdList(linkedActivitiesList);

                // Clearing the id removes the definition row's key from the object before it is
                // saved; copyObjectsAttributesForPromotion then reads the id back from the object,
                // so the save has to leave the new key on it.
                consumerPromotionObject.setConsumerPromotionObjectId(null);
                consumerPromotionObject.persist();

                // The int parameters unbox consumerPromotionId and the captured definition id, so
                // both must be non-null at this point.
                copyObjectsAttributesForPromotion(consumerPromotionId, definitionConsumerPromotionObjectId, consumerPromotionObject);

            }

            //commit transakcji.
            _connector.commitTransaction();

        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();

            throw e;
        }

    }

    public void copyObjectsAttributesForPromotion(int consumerPromotionId, int definitionConsumerPromotionObjectId, ConsumerPromotionObject consumerPromotionObject)
            throws Exception
    {
        // Read after the save, so this is the new row's key rather than the definition's.
        Integer newPromotionObjectId = consumerPromotionObject.getConsumerPromotionObjectId();

        // Nothing is copied when the object has no category or when no type-object-category can be
        // resolved for that category and this promotion; both lookups must succeed before any
        // attribute work starts.
        if (consumerPromotionObject.getConsumerPromotionObjectCategoryId() != null)
        {
            Integer objectTypeId = findConsumerPromotionTypeObjectCategoryId(consumerPromotionObject.getConsumerPromotionObjectCategoryId(), consumerPromotionId);
            if (objectTypeId != null)
            {
                AttributeValueRepository attributeValueRepository = getAttributeValueRepository();

                //wartości atrybutów z definicji.
                Map<Integer, AttributeValue> oldList = attributeValueRepository.findList(null, EntityType.ConsumerPromotionTypeObjectCategory.getValue(), objectTypeId, EntityType.ConsumerPromotionObject.getValue(), definitionConsumerPromotionObjectId, false);
                //wartości atrybutów z realizacji.
                Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(null, EntityType.ConsumerPromotionObjectAttribute.getValue(), objectTypeId, EntityType.ConsumerPromotionObject.getValue(), newPromotionObjectId, true);

                // Merging comes before the save, and the save before the loop below: the loop
                // reads item.getId() as the new value id after modifyAttributeList has stored the
                // map, and skips any value whose id is still null or 0.
                attributeValueRepository.useAsDefaultValues(attributeValueList, oldList, true, true);
                attributeValueRepository.modifyAttributeList(attributeValueList);

                //Kopiowanie atrybutów type binary. Musimy skopiować wartości atrybutów.
                if (attributeValueList != null)
                {
                    // copyBinaryAttribute does nothing for value types without payloads, so the
                    // loop can visit every value and let the type decide.
                    Iterator<AttributeValue> iterator = attributeValueList.values().iterator();
                    while (iterator.hasNext())
                    {
                        AttributeValue item = iterator.next();
                        Integer newAttributeValueId = item.getId();
                        Integer attributeId = item.getAttributeId();

                        // The definition map is looked up by attribute id, so an attribute present
                        // only on the realization side gets no payload copy.
                        if (oldList.containsKey(attributeId))
                        {
                            Integer oldAttributeValueId = oldList.get(attributeId).getId();
                            // All four conditions must hold: an old value id of 15 with a new
                            // value id of 0 skips the copy, 0 being treated as no id here just as
                            // in insertEntity.
                            if ((oldAttributeValueId != null) && (oldAttributeValueId != 0) && (newAttributeValueId != null) && (newAttributeValueId != 0))
                            {
                                // The value's own EntityId and attribute entry id are passed
                                // through so the copied payloads carry the same owner type and
                                // entry as the new value.
                                copyBinaryAttribute(item.getAttributeType().getValue(), oldAttributeValueId, newAttributeValueId, item.getEntityId(), newPromotionObjectId, attributeId, item.getAttributeEntryId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the object row with its definition and with the type-object-category of the
     * definition's promotion type, so it finds something only for a definition-side row:
     * cpo.EntityId must be the literal 220 and the object's EntityElementId is matched against
     * cpd.ConsumerPromotionDefinitionId. Returns null when no row matches.
     */
    public Integer getConsumerPromotionTypeObjectCategoryId(ConsumerPromotionObject consumerPromotionObject)
            throws LibraryException
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(SelectConsumerPromotionTypeObjectCategoryId);

        dbQuery.addSingleParameter("@EntityElementId", DbType.Integer, consumerPromotionObject.getEntityElementId());
        dbQuery.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObject.getConsumerPromotionObjectCategoryId());
        dbQuery.addSingleParameter("@ObjectEntityId", DbType.Integer, consumerPromotionObject.getObjectEntityId());
        dbQuery.addSingleParameter("@ObjectEntityElementId", DbType.Integer, consumerPromotionObject.getObjectEntityElementId());
        Integer id = (Integer) _connector.executeScalar(dbQuery);
        return id;
    }

    /**
     * Removes every object row whose EntityElementId is this promotion id and whose EntityId is
     * the literal 222 written into DeleteCollectionQuery. No transaction is opened here, and rows
     * in dbo_ConsumerPromotionObjectLink are left as they are.
     */
    public void deleteObjectsForPromotion(int consumerPromotionId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteCollectionQuery);

        _connector.executeNonQuery(query);
    }

    /**
     * Returns true when SelectExisting finds a row matching all five values exactly. The query
     * runs on the connector obtained from DataBaseManager's DbManager rather than on this
     * repository's _connector; existProductObject does the same.
     */
    public boolean existObject(Integer consumerPromotionObjectCategoryId, Integer entityId, Integer entityElementId, Integer objectEntityId, Integer objectEntityElementId)
            throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(SelectExisting);

        dbQuery.addSingleParameter("@EntityId", DbType.Integer, entityId);
        dbQuery.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
        dbQuery.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
        dbQuery.addSingleParameter("@ObjectEntityId", DbType.Integer, objectEntityId);
        dbQuery.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        // Only presence matters: any non-null scalar, whatever its value, counts as an existing
        // row.
        Object id = dbConnector.executeScalar(dbQuery);

        return (id != null);
    }

    /**
     * Same five-column match as existObject, but returns the matched ConsumerPromotionObjectId
     * itself, or null when nothing matches, and runs through _connector with a parameter list
     * built by createParameter.
     */
    public Integer getConsumerPromotionObjectId(Integer entityId, Integer entityElementId, Integer consumerPromotionObjectCategoryId, Integer objectEntityId, Integer objectEntityElementId) 
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        DbParameterSingleValue consumerPromotionObjectCategoryIdParam = createParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
        parameterList.add(consumerPromotionObjectCategoryIdParam);

        DbParameterSingleValue objectEntityIdParam = createParameter("@ObjectEntityId", DbType.Integer, objectEntityId);
        parameterList.add(objectEntityIdParam);

        DbParameterSingleValue objectEntityElementIdParam = createParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        parameterList.add(objectEntityElementIdParam);

        query.setQueryTemplate(SelectConsumerPromotionObjectQuery);
        query.setParameterList(parameterList);

        Integer id = (Integer) _connector.executeScalar(query);

        return id;
    }

    /**
     * Reads the EntityId stored on the category row, not on any object row; null when no category
     * has this id.
     */
    public Integer getCategoryEntityId(Integer consumerPromotionObjectCategoryId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectEntityIdQuery);
        query.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
        Integer id = (Integer) _connector.executeScalar(query);
        return id;
    }

    /**
     * Reads the category's ProductTypeId, the same column SelectProductNameQuery joins product
     * catalogs on; null when no category row matches.
     */
    public Integer getProductTypeId(Integer consumerPromotionObjectCategoryId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectProductTypeIdQuery);
        query.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
        Integer id = (Integer) _connector.executeScalar(query);
        return id;
    }

    @SuppressLint("DefaultLocale")
    public void insertIfNotExists(Integer consumerPromotionObjectCategoryId, Integer entityId, Integer entityElementId, Integer objectEntityId, Integer objectEntityElementId)
            throws Exception
    {
        // Inserts only when no row with the same five values exists, so a second call with the
        // same arguments after a successful first one writes nothing. The new object gets only
        // these five fields, state New and no key; persist then saves it and
        // copyAttributesFromDefinition fills its attribute values from the matching definition
        // object.
        boolean existing = existObject(consumerPromotionObjectCategoryId, entityId, entityElementId, objectEntityId, objectEntityElementId);

        if (!existing)
        {
            ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject();

            consumerPromotionObject.setConsumerPromotionObjectCategoryId(consumerPromotionObjectCategoryId);
            consumerPromotionObject.setEntityId(entityId);
            consumerPromotionObject.setEntityElementId(entityElementId);
            consumerPromotionObject.setObjectEntityId(objectEntityId);
            consumerPromotionObject.setObjectEntityElementId(objectEntityElementId);

            consumerPromotionObject.setState(EntityState.New);

            consumerPromotionObject.persist();

            // The key is read back from the object after persist, so the attribute copy targets
            // the row just written; copyAttributesFromDefinition itself does nothing unless
            // entityId equals the ConsumerPromotion entity type value.
            copyAttributesFromDefinition(consumerPromotionObject.getConsumerPromotionObjectId(), consumerPromotionObjectCategoryId, entityId, entityElementId, objectEntityId, objectEntityElementId);

            Logger.logMessage(Logger.LogType.Debug, String.format("ConsumerPromotionObject zapisany: id=%d", consumerPromotionObject.getConsumerPromotionObjectId()));
        }
    }

    public void copyConsumerPromotionObjectsFromTemplate(ConsumerPromotion consumerPromotion)
        throws Exception
    {
        // Copies the template promotion's objects into this promotion, category by category,
        // inside one transaction. For each category that still resolves, the category is bound to
        // this promotion and its type, a set of allowed products is gathered, and each template
        // object that passes is written as a new row by createConsumerPromotionObjectFromTemplate.
        // The template must be set on the promotion; when it holds no objects the transaction is
        // opened and committed with nothing written.
        ConsumerPromotion template = consumerPromotion.getTemplateConsumerPromotion();
        SparseArray<SparseArray<ConsumerPromotionObject>> templateConsumerPromotionObjectsByCategory = template.getObjects();

        RepositoryIdentity repositoryIdentity;
        // Both helper repositories are fetched from RepositoryFactory before the transaction
        // starts and reused for every category.
        repositoryIdentity = new RepositoryIdentity(Repository.ProductSelectionListRepository.getValue());
        ProductSelectionListRepository productSelectionListRepository = 
                (ProductSelectionListRepository) RepositoryFactory.getInstance().getDataRepository(repositoryIdentity);
        ConsumerPromotionObjectCategoryRepository consumerPromotionObjectCategoryRepository =
                (ConsumerPromotionObjectCategoryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionObjectCategory.getValue());

        try
        {
            //start transakcji.
            _connector.beginTransaction();

            if (templateConsumerPromotionObjectsByCategory != null)
            {
                int categoryCount = templateConsumerPromotionObjectsByCategory.size();

                //dla każdej tabeli kategorii
                for (int catIndex = 0; catIndex < categoryCount; catIndex++)
                {
                    // keyAt here and valueAt further down share catIndex, so the category id and
                    // its table of template objects stay paired.
                    Integer consumerPromotionObjectCategoryId = templateConsumerPromotionObjectsByCategory.keyAt(catIndex);

                    EntityIdentity entityIdentity = new EntityIdentity(ConsumerPromotionObjectCategoryIdName, consumerPromotionObjectCategoryId);
                    ConsumerPromotionObjectCategory consumerPromotionObjectCategory = 
                        (ConsumerPromotionObjectCategory) consumerPromotionObjectCategoryRepository.find(entityIdentity);
                    // A category id that no longer resolves to a category is skipped, and none of
                    // its template objects are copied.
                    if (consumerPromotionObjectCategory != null)
                    {
                        // The category is given the target promotion's type before its
                        // type-object-category is fetched and before getConsumerPromotionTypeId is
                        // read below, and the promotion is attached before the restriction value
                        // is read.
                        consumerPromotionObjectCategory.setConsumerPromotionTypeId(consumerPromotion.getConsumerPromotionTypeId());
                        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory =
                            consumerPromotionObjectCategory.getConsumerPromotionTypeObjectCategory();

                        Integer consumerPromotionTypeObjectCategoryId = 
                            consumerPromotionTypeObjectCategory.getConsumerPromotionTypeObjectCategoryId();

                        // objectRestrictions turns true when the type-object-category has a
                        // restriction attribute or when any catalog yields a non-empty product
                        // list; restrictedProductList collects the union of those lists.
                        List<Integer> restrictedProductList = new ArrayList<Integer>();
                        boolean objectRestrictions = false;

                        consumerPromotionObjectCategory.setConsumerPromotion(consumerPromotion);

                        String restrictionAttributeValue = null;
                        if (consumerPromotionTypeObjectCategory.getRestrictionAttributeId() != null)
                        {
                            restrictionAttributeValue = consumerPromotionObjectCategory.getRestrictionAttributeValue();
                            objectRestrictions = true;
                        }
                        Integer consumerPromotionTypeId = consumerPromotionObjectCategory.getConsumerPromotionTypeId();

                        List<Integer> productCatalogList = consumerPromotionObjectCategory.getProductCatalogIdList();
                        for (Integer productCatalogId : productCatalogList)
                        {
                            // A non-null list already held by the promotion is used as is, even
                            // when empty; only null triggers the product selection query below.
                            List<Integer> productList = consumerPromotion.getRestrictionProductIdList(consumerPromotionTypeObjectCategoryId, productCatalogId);
                            if (productList == null)
                            {
                                // The query input carries the category element plus four named
                                // values: the restriction attribute value (null when the
                                // type-object-category has no restriction attribute), the
                                // promotion type id, the category id and the current catalog id.
                                EntityData entityData = new EntityData();
                                entityData.addEntityElement(EntityType.ConsumerPromotionObjectCategory.getEntity(), consumerPromotionObjectCategory);
                                entityData.setValue(EntityType.ConsumerPromotionObjectCategory.getEntity(),
                                                    RestrictionAttributeValueName, restrictionAttributeValue);
                                entityData.setValue(EntityType.ConsumerPromotionObjectCategory.getEntity(),
                                                    ConsumerPromotionTypeIdName, consumerPromotionTypeId);
                                entityData.setValue(EntityType.ConsumerPromotionObjectCategory.getEntity(),
                                                    ConsumerPromotionObjectCategoryIdName, consumerPromotionObjectCategoryId);
                                entityData.setValue(EntityType.ProductCatalog.getEntity(),
                                                    ProductCatalogIdName, productCatalogId);
                                
                                RequestContext requestContext = new RequestContext(0, null);
                                ClientRequestInfo clientRequestInfo = new ClientRequestInfo(Repository.ProductSelectionListRepository.getValue(), requestContext);

                                Data data = 
                                    (Data) productSelectionListRepository.getData(clientRequestInfo, entityData);

                                // Each layer, from data to table to rows to the ProductId column,
                                // may be absent; any gap leaves productList null, and that catalog
                                // then adds nothing.
                                if (data != null)
                                {
                                    DataTable dataTable = data.getData();
                                    if (dataTable != null)
                                    {
                                        DataRowCollection rows = dataTable.getRows();
                                        if (rows != null && !rows.isEmpty())
                                        {
                                            // The column is located by name; -1 means the result
                                            // has no ProductId column.
                                            int productIdIndex = rows.getColumnIndex("ProductId");
                                            if (productIdIndex > -1)
                                            {
                                                productList = new ArrayList<Integer>();
                                                for (DataRow row : rows)
                                                {
                                                    productList.add(row.getValueAsInt(productIdIndex));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Example: catalog A yields [5, 7] and catalog B yields nothing, so
                            // restrictedProductList becomes [5, 7] and restrictions are on.
                            if (productList != null && !productList.isEmpty())
                            {
                                objectRestrictions = true;
                                restrictedProductList.addAll(productList);
                            }
                        }

                        SparseArray<ConsumerPromotionObject> templateConsumerPromotionObjects = templateConsumerPromotionObjectsByCategory.valueAt(catIndex);
                        // valueAt(catIndex) is the template's object table for the category id
                        // read at the top of this iteration.
                        int objectsCount = templateConsumerPromotionObjects.size();

                        // Three outcomes: with no restrictions every template object is copied;
                        // with restrictions and a non-empty list only objects whose
                        // ObjectEntityElementId is in it are copied; with restrictions but an
                        // empty list, as when a restriction attribute is set and no catalog yields
                        // products, nothing is copied for this category. Continuing the example,
                        // template objects for products 5 and 9 give one new row, for 5.
                        if (!objectRestrictions || !restrictedProductList.isEmpty())
                        {
                            //dla każdego obiektu w tabeli
                            for (int objIndex = 0; objIndex < objectsCount; objIndex++)
                            {
                                ConsumerPromotionObject templateConsumerPromotionObject = 
                                    templateConsumerPromotionObjects.valueAt(objIndex);
                                // List.contains compares with Integer.equals, so matching is by
                                // numeric id value.
                                if (!objectRestrictions || restrictedProductList.contains(templateConsumerPromotionObject.getObjectEntityElementId()))
                                {
                                    // The returned object is not kept; each call inserts its row
                                    // and saves its attributes straight away.
                                    createConsumerPromotionObjectFromTemplate(consumerPromotion, 
                                                                              consumerPromotionObjectCategory,
                                                                              consumerPromotionTypeObjectCategory,
                                                                              templateConsumerPromotionObject);
                                }
                            }
                        }
                    }
                }
            }
            //commit transakcji.
            _connector.commitTransaction();
        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();

            throw e;
        }
    }

    @Override
    public EntityElement find(Integer id, Integer additionalElementId)
            throws Exception
    {
        // additionalElementId is ignored; the lookup is by object id alone through the
        // identity-based overload.
        EntityIdentity entityIdentity = new EntityIdentity(ConsumerPromotionObjectIdName, id);
        return find(entityIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        // Reads the first matching row only and builds the object with no promotion attached,
        // since null is passed, so a caller needing getConsumerPromotion must set it. The reader
        // is closed before getLinkedActivities runs its own query on the same connector. Returns
        // null when no row matches, and then no link query is run.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        Map<String, Object> keys = entityIdentity.getKeys();

        // Map.get returns null when the identity was built under another key name, so such an
        // identity binds a null id.
        DbParameterSingleValue identifier = createParameter("@" + ConsumerPromotionObjectIdName, DbType.Integer, keys.get(ConsumerPromotionObjectIdName));
        parameterList.add(identifier);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        ConsumerPromotionObject consumerPromotionObject = null;
        // nextResult serves as the row cursor throughout this repository; true means a row is
        // available to read.
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            consumerPromotionObject = createConsumerPromotionObject(reader, indexTable, null);
        }
        reader.close();
        if (consumerPromotionObject != null)
        {
            ArrayList<Object> linkedActivitiesList = getLinkedActivities(consumerPromotionObject);
            consumerPromotionObject.setConsumerPromotionActivityIdList(linkedActivitiesList);
        }

        return consumerPromotionObject;
    }

    public List<ConsumerPromotionObject> findConsumerPromotionObjects(ConsumerPromotion consumerPromotion) throws Exception
    {
        // Loads the object rows of the promotion's definition (EntityId literal 220 with the
        // definition id) and builds each as if it belonged to this promotion: EntityId becomes the
        // ConsumerPromotion entity type value and EntityElementId this promotion's id, while
        // ConsumerPromotionObjectId keeps the definition row's key. copyObjectsForPromotion relies
        // on that key to reach the definition's links and attributes before clearing it.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();
        Integer consumerPromotionDefinitionId = consumerPromotion.getConsumerPromotionDefinitionId();

        DbParameterSingleValue parameter = new DbParameterSingleValue();
        parameter.setName("@ConsumerPromotionDefinitionId");
        parameter.setType(DbType.Integer);
        parameter.addValue(consumerPromotionDefinitionId);
        parameterList.add(parameter);

        query.setQueryTemplate(SelectObjects);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        List<ConsumerPromotionObject> objectsList = new ArrayList<ConsumerPromotionObject>();
        // SelectObjects has no EntityId or EntityElementId columns, so this loop never reads those
        // two slots; every other slot is read.
        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
            Integer consumerPromotionObjectCategoryId = reader.getInt32(indexTable[ConsumerPromotionObjectCategoryIdIdx]);
            Integer objectEntityId = reader.getInt32(indexTable[ObjectEntityIdIdx]);
            Integer objectEntityElementId = reader.getInt32(indexTable[ObjectEntityElementIdIdx]);

            BigDecimal price = reader.getNReal(indexTable[PriceIdx]);
            BigDecimal minPrice = reader.getNReal(indexTable[MinPriceIdx]);
            BigDecimal maxPrice = reader.getNReal(indexTable[MaxPriceIdx]);
            Integer consumerPromotionObjectId = reader.getInt32(indexTable[ConsumerPromotionObjectIdIdx]);
            BigDecimal pseudoQuantity = reader.getNReal(indexTable[PseudoQuantityIdx]);
            Integer unitId = reader.getNInt32(indexTable[UnitIdIdx]);
            BigDecimal cost = reader.getNReal(indexTable[CostIdx]);
            Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[SelectedBudgetUseDefinitionIdIdx]);
            Integer selectedBudgetId = reader.getNInt32(indexTable[SelectedBudgetIdIdx]);

            BigDecimal settledCost = reader.getNReal(indexTable[SettledCostIdx]);
            BigDecimal settledQuantity = reader.getNReal(indexTable[SettledQuantityIdx]);

            // This constructor takes the key, owner entity, owner element and category in that
            // order, the same order createConsumerPromotionObject uses, and receives the promotion
            // last.
            ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject(consumerPromotionObjectId,
                                                                                          EntityType.ConsumerPromotion.getValue(),
                                                                                          consumerPromotionId,
                                                                                          consumerPromotionObjectCategoryId, 
                                                                                          objectEntityId, 
                                                                                          objectEntityElementId, 
                                                                                          price, 
                                                                                          minPrice, 
                                                                                          maxPrice, 
                                                                                          pseudoQuantity, 
                                                                                          unitId, 
                                                                                          cost, 
                                                                                          selectedBudgetUseDefinitionId, 
                                                                                          selectedBudgetId,
                                                                                          settledCost, 
                                                                                          settledQuantity, 
                                                                                          consumerPromotion);
            objectsList.add(consumerPromotionObject);
        }
        reader.close();
        return objectsList;
    }

    public int findObjectsCount(Integer entityElementId, Integer consumerPromotionObjectCategoryId)
            throws LibraryException
    {
        // Counts rows sharing an EntityElementId and category with no EntityId filter, so rows of
        // different owner types that share the element id are counted together. Returns 0 when the
        // reader yields no row.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = createParamsForObjectsCount(entityElementId, consumerPromotionObjectCategoryId);
        query.setQueryTemplate(SelectObjectsCountQuery);

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // "Quantity" here is the alias given to count() in SelectObjectsCountQuery, not the
        // Quantity column of the table.
        int quantityIdx = reader.getOrdinal("Quantity");
        int result = 0;

        if (reader.nextResult())
        {
            result = reader.getInt32(quantityIdx);
        }
        reader.close();

        return result;
    }

    /**Szuka obiektów opisujących kontrakt.
    \param consumerPromotion kontrakt dla którego mają być pozyskane obiekty
    \return SparseArray(Integer kategorIobiektuKontraktu, SparseArray(Integer obiektKontraktu, obiektKontraktu))
    */
    public SparseArray<SparseArray<ConsumerPromotionObject>> findObjectsForPromotionRealization(ConsumerPromotion consumerPromotion)
            throws Exception
    {
        // Rows are selected by owner: EntityId is the ConsumerPromotion entity type value and
        // EntityElementId this promotion's id. Each row's linked activities are read while this
        // reader is still open. Example: rows (object 10, category 3), (11, 3) and (12, 5) give
        // {3: {10, 11}, 5: {12}}.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();

        DbParameterSingleValue entityIdParam = createParameter("@" + EntityIdName, DbType.Integer, EntityType.ConsumerPromotion.getValue());
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdIdParam = createParameter("@" + EntityElementIdName, DbType.Integer, consumerPromotionId);
        parameterList.add(entityElementIdIdParam);

        query.setQueryTemplate(SelectListForPromotionQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        SparseArray<SparseArray<ConsumerPromotionObject>> result = new SparseArray<SparseArray<ConsumerPromotionObject>>();
        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
            // The promotion passed in is attached to every object built here.
            ConsumerPromotionObject consumerPromotionObject = createConsumerPromotionObject(reader, indexTable, consumerPromotion);
            ArrayList<Object> linkedActivitiesList = getLinkedActivities(consumerPromotionObject);
            consumerPromotionObject.setConsumerPromotionActivityIdList(linkedActivitiesList);

            // Key and category are read from the reader again for the grouping; they are the same
            // values the object was just built with.
            Integer consumerPromotionObjectId = reader.getInt32(indexTable[ConsumerPromotionObjectIdIdx]);
            Integer consumerPromotionObjectCategoryId = reader.getInt32(indexTable[ConsumerPromotionObjectCategoryIdIdx]);

            // The first row of a category creates and registers its inner table; later rows of
            // that category reuse it.
            SparseArray<ConsumerPromotionObject> objectsInCategory = result.get(consumerPromotionObjectCategoryId);
            if (objectsInCategory == null)
            {
                objectsInCategory = new SparseArray<ConsumerPromotionObject>();
                result.put(consumerPromotionObjectCategoryId, objectsInCategory);
            }
            // SparseArray.append adds at the end when the key is larger than every existing key
            // and otherwise falls back to put, so rows in any order still end up sorted by key,
            // and a repeated object id replaces the earlier object.
            objectsInCategory.append(consumerPromotionObjectId, consumerPromotionObject);
        }
        reader.close();

        return result;
    }

    public List<ConsumerPromotionObject> findObjectsForPromotionRealizationAndCategory(
            ConsumerPromotion consumerPromotion, ConsumerPromotionObjectCategory consumerPromotionObjectCategory)
            throws Exception
    {
        // Like findObjectsForPromotionRealization but limited to one category and returning a flat
        // list in reader order. Objects are built with the category and its type-object-category
        // and with the promotion's new-marker flag, and no linked activities are loaded. Each is
        // marked Unchanged because it matches its stored row.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();
        Integer consumerPromotionObjectCategoryId = consumerPromotionObjectCategory.getConsumerPromotionObjectCategoryId();

        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = consumerPromotionObjectCategory.getConsumerPromotionTypeObjectCategory();

        boolean isInStatusWithNewMarker = consumerPromotion.isInStatusWithNewMarker();
        
        query.setQueryTemplate(SelectListForPromotionAndCategoryQuery);

        query.addSingleParameter("@" + EntityIdName, DbType.Integer, EntityType.ConsumerPromotion.getValue());
        query.addSingleParameter("@" + EntityElementIdName, DbType.Integer, consumerPromotionId);
        query.addSingleParameter("@" + ConsumerPromotionObjectCategoryIdName, DbType.Integer, consumerPromotionObjectCategoryId);

        IDataReader reader = _connector.executeReader(query);
        List<ConsumerPromotionObject> result = new ArrayList<ConsumerPromotionObject>();
        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
            Integer consumerPromotionObjectId = reader.getInt32(indexTable[ConsumerPromotionObjectIdIdx]);
            
            Integer entityId = reader.getInt32(indexTable[EntityIdIdx]);
            Integer entityElementId = reader.getInt32(indexTable[EntityElementIdIdx]);
            Integer objectEntityId = reader.getInt32(indexTable[ObjectEntityIdIdx]);
            Integer objectEntityElementId = reader.getInt32(indexTable[ObjectEntityElementIdIdx]);
            
            BigDecimal price = reader.getNReal(indexTable[PriceIdx]);
            BigDecimal minPrice = reader.getNReal(indexTable[MinPriceIdx]);
            BigDecimal maxPrice = reader.getNReal(indexTable[MaxPriceIdx]);
            BigDecimal pseudoQuantity = reader.getNReal(indexTable[PseudoQuantityIdx]);
            Integer unitId = reader.getNInt32(indexTable[UnitIdIdx]);
            BigDecimal cost = reader.getNReal(indexTable[CostIdx]);

            Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[SelectedBudgetUseDefinitionIdIdx]);
            Integer selectedBudgetId = reader.getNInt32(indexTable[SelectedBudgetIdIdx]);

            BigDecimal settledCost = reader.getNReal(indexTable[SettledCostIdx]);
            BigDecimal settledQuantity = reader.getNReal(indexTable[SettledQuantityIdx]);

            ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject(consumerPromotionObjectCategory,
                                                                                          consumerPromotionTypeObjectCategory,
                                                                                          isInStatusWithNewMarker,
                                                                                          consumerPromotionObjectId,
                                                                                          entityId,
                                                                                          entityElementId,
                                                                                          objectEntityId, 
                                                                                          objectEntityElementId, 
                                                                                          price, 
                                                                                          minPrice, 
                                                                                          maxPrice, 
                                                                                          pseudoQuantity, 
                                                                                          unitId, 
                                                                                          cost, 
                                                                                          selectedBudgetUseDefinitionId, 
                                                                                          selectedBudgetId,
                                                                                          settledCost,
                                                                                          settledQuantity);
            consumerPromotionObject.setState(EntityState.Unchanged);
            result.add(consumerPromotionObject);
        }
        reader.close();

        return result;
    }

    public String getObjectName(int consumerPromotionObjectCategoryId, int objectEntityId, int objectEntityElementId)
            throws Exception
    {
        // The query depends on the object's entity type: Product and AttributeEntry each have a
        // name query, and any other type throws. The message ends with " (id=N)." when
        // EntityType.getType gives Unknown, and has the enum name inserted before "id=" for a
        // known but unsupported type. Both parameters are bound in every supported case even
        // though the attribute entry query uses only @ObjectEntityElementId.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        if (objectEntityId == EntityType.Product.getValue())
        {
            // The product query returns the catalog entry name when exactly one linked catalog row
            // matches, otherwise the product's own name.
            query.setQueryTemplate(SelectProductNameQuery);
        }
        else if (objectEntityId == EntityType.AttributeEntry.getValue())
        {
            query.setQueryTemplate(SelectAttributeEntryNameQuery);
        }
        else
        {
            StringBuilder messageBuilder = new StringBuilder(UnsupportedObjectEntityIdMessage);
            messageBuilder.append(" (");
            
            EntityType entityType = EntityType.getType(objectEntityId);
            if (entityType != EntityType.Unknown)
            {
                messageBuilder.append(entityType.name());
                messageBuilder.append(" ");
            }
            
            messageBuilder.append("id=");
            messageBuilder.append(objectEntityId);
            messageBuilder.append(").");
            
            throw new LibraryException(messageBuilder.toString());
        }
        query.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);
        query.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        return (String) _connector.executeScalar(query);
    }

    public void modifyConsumerPromotionObjectSettledCost(Integer consumerPromotionObjectId, BigDecimal valueChange)
            throws Exception
    {
        // Adds valueChange to the SettledCost stored in the database, treating a NULL column as 0:
        // stored NULL plus 12.50 gives 12.50, and a later -2.50 gives 10.00. The amount is bound
        // as text from toPlainString, which writes 1E+3 as 1000 rather than in exponent form. The
        // object in memory is not updated.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SettlePromotionObjectQuery);
        if (query != null)
        {
            query.addSingleParameter("@ConsumerPromotionObjectId", DbType.Integer, consumerPromotionObjectId);
            // A null change is passed on as a null parameter value.
            String bd = (valueChange != null) ? valueChange.toPlainString() : null;
            query.addSingleParameter("@ValueChange", DbType.Real, bd);
            _connector.executeNonQuery(query);
        }
    }

    public void modifyConsumerPromotionObjectSettledQuantity(Integer consumerPromotionObjectId, BigDecimal quantityChange)
            throws Exception
    {
        // Same as the cost version but for SettledQuantity: stored NULL plus 3 gives 3, and a
        // later 2 gives 5. The object in memory keeps its old quantity.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SettlePromotionObjectQuantityQuery);
        if (query != null)
        {
            query.addSingleParameter("@ConsumerPromotionObjectId", DbType.Integer, consumerPromotionObjectId);
            String bd = (quantityChange != null) ? quantityChange.toPlainString() : null;
            query.addSingleParameter("@QuantityChange", DbType.Real, bd);
            _connector.executeNonQuery(query);
        }
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        // Runs the whole save in one transaction: the state dispatch, then modifyAllAttributes,
        // then the link rewrite, with rollback and rethrow on any failure. Attributes are saved
        // after the row step, so a new row already has its key when they are written; Unchanged
        // objects still get their attributes and links saved. Returns the saved object, or null
        // for Deleted.
        try
        {
            //start transakcji.
            _connector.beginTransaction();
        
            ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject) item;
            EntityState entityState = item.getState();

            //Oznaczenie jako nowy, ale w rzeczywistości może obiekt istnieć, spróbuję to sprawdzić.
            boolean isNew = entityState.equals(EntityState.New);
            // A New object that matches an existing product row for the same promotion and
            // category adopts that row's key and is saved as Changed, so a repeated save updates
            // instead of inserting a duplicate. Only the local state changes; item.getState()
            // still reports New until updateEntity sets Unchanged.
            if (isNew)
            {
                Integer id = existProductObject(consumerPromotionObject);
                if(id != null)
                {
                    consumerPromotionObject.setConsumerPromotionObjectId(id);
                    entityState = EntityState.Changed;
                }
            }

            switch (entityState)
            {
                case Unchanged:
                {
                    break;
                }
                case New:
                {
                    item = insertEntity(consumerPromotionObject);
                    break;
                }
                case Changed:
                {
                    item = updateEntity(consumerPromotionObject);
                    break;
                }
                case Deleted:
                {
                    item = deleteEntity(consumerPromotionObject);
                    break;
                }
                // Any other state throws a LibraryException with a translated message, which the
                // catch below rolls back and rethrows.
                default:
                {
                    throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
                }
            }
            // Receives the local state, so an adopted existing row has its attributes saved as
            // Changed rather than New.
            modifyAllAttributes(consumerPromotionObject, entityState);

            // Runs after the row step: insertEntity and updateEntity leave the object Unchanged,
            // which makes modifyLinkedActivities delete and rewrite the links, while deleteEntity
            // leaves the state Deleted, so the links are only deleted.
            modifyLinkedActivities(consumerPromotionObject);
            
            //commit transakcji.
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();
            
            throw e;
        }
    }

    public String getLinkedActivitiesNames(ConsumerPromotionObject consumerPromotionObject, boolean forDefinition)
        throws Exception
    {
        // Returns the linked activity names joined with ", ", each being the activity's own name
        // or, when that is NULL, its type's name; links to an activity named "Display" and an
        // unnamed one of type "Tasting" give "Display, Tasting". The definition query reads
        // activity definitions under the literals 220 and 226, the realization query activities
        // under 222 and 227. The loop keeps the last value read, and "" remains only if the reader
        // yields no row.
        String result = "";
        Integer objectEntityElementId = consumerPromotionObject.getObjectEntityElementId();
        Integer objectCategoryId = consumerPromotionObject.getConsumerPromotionObjectCategoryId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        if (forDefinition)
        {
            query.setQueryTemplate(SelectLinkedActivitiesNamesForDefinitionQuery);
        }
        else
        {
            query.setQueryTemplate(SelectLinkedActivitiesNamesForRealisationQuery);
        }

        query.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, objectCategoryId);
        Integer entityElementId;
        // For a definition lookup the owner is the promotion's definition id when the object
        // carries a promotion; otherwise, and for every realization lookup, it is the object's own
        // EntityElementId.
        if (forDefinition && consumerPromotionObject.getConsumerPromotion() != null)
        {
            entityElementId = consumerPromotionObject.getConsumerPromotion().getConsumerPromotionDefinitionId();
        }
        else
        {
            entityElementId = consumerPromotionObject.getEntityElementId();
        }
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            result = reader.getString(0);
        }
        reader.close();

        return result;
    }
    // endregion
    
    // region private
    private void deleteLinkedActivities(Integer consumerPromotionObjectId)
            throws Exception
    {
        // Removes every link row of the object whatever its link EntityId, so definition-side and
        // realization-side links alike go; no transaction is opened here.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(DeleteLinkQuery);
        query.addSingleParameter("@ConsumerPromotionObjectId", DbType.Integer, consumerPromotionObjectId);
        _connector.executeNonQuery(query);
    }

    private void modifyLinkedActivities(ConsumerPromotionObject item)
            throws Exception
    {
        // A Deleted object only loses its link rows. Otherwise, inside a transaction, all link
        // rows are deleted and one row per entry of getConsumerPromotionActivityIdList is
        // inserted, each with a pooled key from TableLinkName and the literal EntityId 227. A null
        // list leaves the object with no links, and a repeated activity id gets a row per
        // occurrence. Example: list [31, 32] leaves exactly two link rows, whatever was linked
        // before.
        try
        {
            EntityState entityState = item.getState();

            if (entityState == EntityState.Deleted)
            {
                // No transaction is begun on this branch; the delete runs in whatever the caller
                // has open, modify's on the usual path.
                deleteLinkedActivities(item.getConsumerPromotionObjectId());
            }
            else
            {
                _connector.beginTransaction();

                deleteLinkedActivities(item.getConsumerPromotionObjectId());

                if (_tablePoolRepository == null)
                {
                    _tablePoolRepository = new TablePoolRepository(null);
                }

                List<Object> activitiesList = item.getConsumerPromotionActivityIdList();
                if (activitiesList != null)
                {
                    for (Object activityId : activitiesList)
                    {
                        // A key is drawn per link row, so n activities consume n keys from the
                        // link table's counter.
                        TablePool entity = _tablePoolRepository.getNextUniqueId(TableLinkName);
                        Integer id = entity.getTableUniqueId();
                        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                        query.setQueryTemplate(InsertLinkQuery);
    
                        List<DbParameter> parameterList = new ArrayList<DbParameter>();
                        DbParameterSingleValue consumerPromotionObjectLinkIdParam = createParameter("@ConsumerPromotionObjectLinkId", DbType.Integer, id);
                        parameterList.add(consumerPromotionObjectLinkIdParam);
    
                        DbParameterSingleValue consumerPromotionObjectIdParam = createParameter("@ConsumerPromotionObjectId", DbType.Integer, item.getConsumerPromotionObjectId());
                        parameterList.add(consumerPromotionObjectIdParam);
    
                        // @EntityElementId receives each activity id, so the link row records
                        // which activity the object is tied to.
                        DbParameterSingleValue consumerPromotionActivityIdParam = createParameter("@EntityElementId", DbType.Integer, activityId);
                        parameterList.add(consumerPromotionActivityIdParam);
    
                        query.setParameterList(parameterList);
    
                        _connector.executeNonQuery(query);
                    }
                }
                _connector.commitTransaction();
            }
        }
        catch (Exception e)
        {
            //rollback transakcji.
            _connector.rollbackTransaction();
            
            throw e;
        }
    }

    private void copyBinaryAttribute(Integer attributeValueTypeId, int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId, Integer attributeId, Integer attributeEntryId)
        throws Exception
    {
        // Dispatches on the value type: Binary and Photo copy one payload, the two collection
        // types and HTMLPresentation copy every payload found under the old value, and any other
        // type reaches the default and copies nothing.
        AttributeValueType type = AttributeValueType.getType(attributeValueTypeId);
        switch (type)
        {
            case Binary:
                copyAttributeBinaryValue(oldAttributeValueId, newAttributeValueId, entityId, newPromotionObjectId);
                break;
            case BinaryCollection:
                copyAttributeBinaryCollectionValue(oldAttributeValueId, newAttributeValueId, entityId, newPromotionObjectId, attributeId, attributeEntryId);
                break;
            case Photo:
                copyAttributePhotoValue(oldAttributeValueId, newAttributeValueId, entityId, newPromotionObjectId);
                break;
            case PhotoCollection:
                copyAttributePhotoCollectionValue(oldAttributeValueId, newAttributeValueId, entityId, newPromotionObjectId, attributeId, attributeEntryId);
                break;
            case HTMLPresentation:
                copyAttributeHTMLValue(oldAttributeValueId, newAttributeValueId, entityId, newPromotionObjectId, attributeId, attributeEntryId);
                break;
            default:
        }
    }

    private void copyAttributeBinaryCollectionValue(int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId, Integer attributeId, Integer attributeEntryId)
        throws Exception
    {
        // The old value's payloads are found by an identity keyed "AttributeValueId" and filtered
        // to the Binary type. Each is re-pointed at the new owner element and new value id,
        // flagged doCopy and passed to the binary value repository's modify; an empty result
        // copies nothing.
        EntityIdentity binaryCollectionEntityIdentity = new EntityIdentity(ProductSecondDescriptionAttributeValueIdName, oldAttributeValueId);
        AttributeBinaryValueRepository attributeBinaryValueRepository = getAttributeBinaryValueRepository();
        List<AttributeBinaryValue> binaryValueList = attributeBinaryValueRepository.findAll(binaryCollectionEntityIdentity, null, entityId, newPromotionObjectId, attributeId, attributeEntryId, null, null, null, AttributeValueType.Binary);

        for (AttributeBinaryValue attributeBinaryValue : binaryValueList)
        {
            // Zeroing both ids and marking the payload New turns the loaded record into one to
            // create rather than an edit of the old one.
            attributeBinaryValue.setId(0);
            attributeBinaryValue.setAttributeValueBinaryId(0);
            attributeBinaryValue.setState(EntityState.New);
            attributeBinaryValue.setEntityId(entityId);
            attributeBinaryValue.setEntityElementId(newPromotionObjectId);
            attributeBinaryValue.setAttributeValueId(newAttributeValueId);
            attributeBinaryValue.setDoCopy(true);
            attributeBinaryValueRepository.modify(attributeBinaryValue);
        }
    }

    private void copyAttributeBinaryValue(int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId)
        throws Exception
    {
        // Single-payload variant of the collection copy: find returns one payload or null, and
        // null means nothing is copied. The same resets are applied as in the collection copy.
        EntityIdentity binaryEntityIdentity = new EntityIdentity(ProductSecondDescriptionAttributeValueIdName, oldAttributeValueId);
        AttributeBinaryValueRepository attributeBinaryValueRepository = getAttributeBinaryValueRepository();
        EntityElement entityElement = attributeBinaryValueRepository.find(binaryEntityIdentity);
        if (entityElement != null)
        {
            AttributeBinaryValue attributeBinaryValue = (AttributeBinaryValue) entityElement;
            attributeBinaryValue.setId(0);
            attributeBinaryValue.setAttributeValueBinaryId(0);
            attributeBinaryValue.setState(EntityState.New);
            attributeBinaryValue.setEntityId(entityId);
            attributeBinaryValue.setEntityElementId(newPromotionObjectId);
            attributeBinaryValue.setAttributeValueId(newAttributeValueId);
            attributeBinaryValue.setDoCopy(true);
            attributeBinaryValueRepository.modify(attributeBinaryValue);
        }
    }

    private void copyAttributeHTMLValue(int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId, Integer attributeId, Integer attributeEntryId)
        throws Exception
    {
        // Same steps as the binary collection copy, but findAll is filtered to HTMLPresentation
        // payloads, which are handled by the binary value repository.
        EntityIdentity binaryCollectionEntityIdentity = new EntityIdentity(ProductSecondDescriptionAttributeValueIdName, oldAttributeValueId);
        AttributeBinaryValueRepository attributeBinaryValueRepository = getAttributeBinaryValueRepository();
        List<AttributeBinaryValue> binaryValueList = attributeBinaryValueRepository.findAll(binaryCollectionEntityIdentity, null, entityId, newPromotionObjectId, attributeId, attributeEntryId, null, null, null, AttributeValueType.HTMLPresentation);

        for (AttributeBinaryValue attributeBinaryValue : binaryValueList)
        {
            attributeBinaryValue.setId(0);
            attributeBinaryValue.setAttributeValueBinaryId(0);
            attributeBinaryValue.setState(EntityState.New);
            attributeBinaryValue.setEntityId(entityId);
            attributeBinaryValue.setEntityElementId(newPromotionObjectId);
            attributeBinaryValue.setAttributeValueId(newAttributeValueId);
            attributeBinaryValue.setDoCopy(true);
            attributeBinaryValueRepository.modify(attributeBinaryValue);
        }
    }

    private void copyAttributePhotoCollectionValue(int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId, Integer attributeId, Integer attributeEntryId)
        throws Exception
    {
        // Photo payloads get the same resets as binary ones plus setHasValue(true) and are saved
        // through the photo value repository; findAll here takes no type filter.
        EntityIdentity photoCollectionEntityIdentity = new EntityIdentity(ProductSecondDescriptionAttributeValueIdName, oldAttributeValueId);
        AttributePhotoValueRepository attributePhotoValueRepository = getAttributePhotoValueRepository();
        List<AttributePhotoValue> photoValueList = attributePhotoValueRepository.findAll(photoCollectionEntityIdentity, null, entityId, newPromotionObjectId, attributeId, attributeEntryId, null, null, null);

        for (AttributePhotoValue attributePhotoValue : photoValueList)
        {
            attributePhotoValue.setId(0);
            attributePhotoValue.setAttributeValueBinaryId(0);
            attributePhotoValue.setState(EntityState.New);
            attributePhotoValue.setEntityId(entityId);
            attributePhotoValue.setEntityElementId(newPromotionObjectId);
            attributePhotoValue.setAttributeValueId(newAttributeValueId);
            attributePhotoValue.setHasValue(true);
            attributePhotoValue.setDoCopy(true);
            attributePhotoValueRepository.modify(attributePhotoValue);
        }
    }

    private void copyAttributePhotoValue(int oldAttributeValueId, int newAttributeValueId, Integer entityId, int newPromotionObjectId)
        throws Exception
    {
        // Single-photo variant of the collection copy; a null find result copies nothing.
        EntityIdentity photoEntityIdentity = new EntityIdentity(ProductSecondDescriptionAttributeValueIdName, oldAttributeValueId);
        AttributePhotoValueRepository attributePhotoValueRepository = getAttributePhotoValueRepository();
        EntityElement entityElement = attributePhotoValueRepository.find(photoEntityIdentity);
        if (entityElement != null)
        {
            AttributePhotoValue attributePhotoValue = (AttributePhotoValue) entityElement;
            attributePhotoValue.setId(0);
            attributePhotoValue.setAttributeValueBinaryId(0);
            attributePhotoValue.setState(EntityState.New);
            attributePhotoValue.setEntityId(entityId);
            attributePhotoValue.setEntityElementId(newPromotionObjectId);
            attributePhotoValue.setAttributeValueId(newAttributeValueId);
            attributePhotoValue.setHasValue(true);
            attributePhotoValue.setDoCopy(true);
            attributePhotoValueRepository.modify(attributePhotoValue);
        }
    }    

    @NonNull
    private ConsumerPromotionObject createConsumerPromotionObject(IDataReader reader, int[] indexTable,
                                                                  ConsumerPromotion consumerPromotion)
        throws Exception
    {
        // Reads every column through its slot in indexTable, so the reader must come from a select
        // with all sixteen columns, as SelectQuery, SelectListForPromotionQuery and
        // SelectListForPromotionAndCategoryQuery have. The promotion may be null, as find passes
        // it. The object is marked Unchanged because it mirrors its stored row.
        Integer consumerPromotionObjectId = reader.getInt32(indexTable[ConsumerPromotionObjectIdIdx]);
        Integer consumerPromotionObjectCategoryId = reader.getInt32(indexTable[ConsumerPromotionObjectCategoryIdIdx]);
        Integer entityId = reader.getInt32(indexTable[EntityIdIdx]);
        Integer entityElementId = reader.getInt32(indexTable[EntityElementIdIdx]);
        Integer objectEntityId = reader.getInt32(indexTable[ObjectEntityIdIdx]);
        Integer objectEntityElementId = reader.getInt32(indexTable[ObjectEntityElementIdIdx]);

        BigDecimal price = reader.getNReal(indexTable[PriceIdx]);
        BigDecimal minPrice = reader.getNReal(indexTable[MinPriceIdx]);
        BigDecimal maxPrice = reader.getNReal(indexTable[MaxPriceIdx]);
        BigDecimal pseudoQuantity = reader.getNReal(indexTable[PseudoQuantityIdx]);
        Integer unitId = reader.getNInt32(indexTable[UnitIdIdx]);
        BigDecimal cost = reader.getNReal(indexTable[CostIdx]);
        Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[SelectedBudgetUseDefinitionIdIdx]);
        Integer selectedBudgetId = reader.getNInt32(indexTable[SelectedBudgetIdIdx]);

        BigDecimal settledCost = reader.getNReal(indexTable[SettledCostIdx]);
        BigDecimal settledQuantity = reader.getNReal(indexTable[SettledQuantityIdx]);

        ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject(consumerPromotionObjectId, 
                                                                                      entityId, 
                                                                                      entityElementId, 
                                                                                      consumerPromotionObjectCategoryId, 
                                                                                      objectEntityId, 
                                                                                      objectEntityElementId, 
                                                                                      price, 
                                                                                      minPrice, 
                                                                                      maxPrice, 
                                                                                      pseudoQuantity, 
                                                                                      unitId, 
                                                                                      cost, 
                                                                                      selectedBudgetUseDefinitionId, 
                                                                                      selectedBudgetId,
                                                                                      settledCost, 
                                                                                      settledQuantity, 
                                                                                      consumerPromotion);
        consumerPromotionObject.setState(EntityState.Unchanged);
        return consumerPromotionObject;
    }

    private ConsumerPromotionObject createConsumerPromotionObjectFromTemplate(ConsumerPromotion consumerPromotion,
                                                                              ConsumerPromotionObjectCategory consumerPromotionObjectCategory,
                                                                              ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory,
                                                                              ConsumerPromotionObject template)
        throws Exception
    {        
        // Draws the key up front from a fresh TablePoolRepository, so insertEntity keeps it
        // instead of drawing another. The new row takes EntityId from the template,
        // EntityElementId from the target promotion and the other values from the template, except
        // that both budget ids start null. Settled values are copied from the template, but
        // insertEntity replaces each when its document sum is non-null.
        TablePoolRepository repository = new TablePoolRepository(null);
        Integer consumerPromotionObjectId = repository.getNextUniqueId(TableName).getTableUniqueId();
        
        ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject(consumerPromotionObjectCategory,
                                                                                      consumerPromotionTypeObjectCategory,
                                                                                      consumerPromotion.isInStatusWithNewMarker(),
                                                                                      consumerPromotionObjectId,
                                                                                      template.getEntityId(),
                                                                                      consumerPromotion.getConsumerPromotionId(),
                                                                                      template.getObjectEntityId(), 
                                                                                      template.getObjectEntityElementId(), 
                                                                                      template.getPrice(), 
                                                                                      template.getMinPrice(), 
                                                                                      template.getMaxPrice(), 
                                                                                      template.getPseudoQuantity(), 
                                                                                      template.getUnitId(), 
                                                                                      template.getCost(), 
                                                                                      null,
                                                                                      null,
                                                                                      template.getSettledCost(), 
                                                                                      template.getSettledQuantity());
        consumerPromotionObject.setState(EntityState.New);
        // Attributes are copied in memory and both loaded flags set before the row exists; they
        // are written only after insertEntity has stored the row.
        consumerPromotionObject.copyAttributes(template);
        consumerPromotionObject.setDidLoadedAttributes(true);
        consumerPromotionObject.setDidLoadedBinaryAttributes(true);
        
        // insertEntity opens its own transaction here, inside the one begun by
        // copyConsumerPromotionObjectsFromTemplate.
        insertEntity(consumerPromotionObject);

        // Saved as New with the key set above, so the copied values are created for the new row.
        modifyAllAttributes(consumerPromotionObject, EntityState.New);
        
        return consumerPromotionObject;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        // Stores, per slot, the ordinal the reader reports for that column name. Example: in
        // SelectObjects ConsumerPromotionObjectId is the seventh column, so slot 0 holds 6
        // (ordinals start at 0, as getString(0) for the first column shows elsewhere), while in
        // SelectQuery slot 0 holds 0. Callers read only the slots of columns their select
        // contains.
        int[] result = new int[ColumnsCount];
        result[ConsumerPromotionObjectIdIdx] = reader.getOrdinal("ConsumerPromotionObjectId");
        result[ConsumerPromotionObjectCategoryIdIdx] = reader.getOrdinal("ConsumerPromotionObjectCategoryId");
        result[EntityIdIdx] = reader.getOrdinal("EntityId");
        result[EntityElementIdIdx] = reader.getOrdinal("EntityElementId");
        result[ObjectEntityIdIdx] = reader.getOrdinal("ObjectEntityId");
        result[ObjectEntityElementIdIdx] = reader.getOrdinal("ObjectEntityElementId");
        result[PriceIdx] = reader.getOrdinal("Price");
        result[MinPriceIdx] = reader.getOrdinal("MinPrice");
        result[MaxPriceIdx] = reader.getOrdinal("MaxPrice");
        result[PseudoQuantityIdx] = reader.getOrdinal("Quantity");
        result[UnitIdIdx] = reader.getOrdinal("UnitId");
        result[CostIdx] = reader.getOrdinal("Cost");
        result[SelectedBudgetUseDefinitionIdIdx] = reader.getOrdinal("SelectedBudgetUseDefinitionId");
        result[SelectedBudgetIdIdx] = reader.getOrdinal("SelectedBudgetId");
        result[SettledCostIdx] = reader.getOrdinal("SettledCost");
        result[SettledQuantityIdx] = reader.getOrdinal("SettledQuantity");
        
        return result;
    }

    private List<DbParameter> createParams(
            Integer consumerPromotionObjectId, Integer consumerPromotionObjectCategoryId, 
            Integer entityId, Integer entityElementId, 
            Integer objectEntityId, Integer objectEntityElementId,
            BigDecimal price, BigDecimal minPrice, BigDecimal maxPrice, 
            BigDecimal pseudoQuantity, Integer unitId, BigDecimal cost, 
            Integer selectedBudgetUseDefinitionId, Integer selectedBudgetId,
            BigDecimal settledCost, BigDecimal settledQuantity)
    {
        // Binds all sixteen values by name; the names match the placeholders in InsertQuery and
        // cover those in UpdateQuery. Ids are bound as Integer, the pseudo-quantity as Real, and
        // prices, costs and both settled values as Real2.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionObjectIdParam = createParameter("@" + ConsumerPromotionObjectIdName, DbType.Integer, consumerPromotionObjectId);
        parameterList.add(consumerPromotionObjectIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@" + EntityIdName, DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        DbParameterSingleValue entityElementIdParam = createParameter("@" + EntityElementIdName, DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        DbParameterSingleValue consumerPromotionObjectCategoryIdParam = createParameter("@" + ConsumerPromotionObjectCategoryIdName, DbType.Integer, consumerPromotionObjectCategoryId);
        parameterList.add(consumerPromotionObjectCategoryIdParam);

        DbParameterSingleValue objectEntityIdParam = createParameter("@" + ObjectEntityIdName, DbType.Integer, objectEntityId);
        parameterList.add(objectEntityIdParam);

        DbParameterSingleValue objectEntityElementIdParam = createParameter("@" + ObjectEntityElementIdName, DbType.Integer, objectEntityElementId);
        parameterList.add(objectEntityElementIdParam);

        DbParameterSingleValue priceParam = createParameter("@" + PriceName, DbType.Real2, price);
        parameterList.add(priceParam);

        DbParameterSingleValue minPriceParam = createParameter("@" + MinPriceName, DbType.Real2, minPrice);
        parameterList.add(minPriceParam);

        DbParameterSingleValue maxPriceParam = createParameter("@" + MaxPriceName, DbType.Real2, maxPrice);
        parameterList.add(maxPriceParam);

        DbParameterSingleValue pseudoQuantityParam = createParameter("@" + QuantityName, DbType.Real, pseudoQuantity);
        parameterList.add(pseudoQuantityParam);

        DbParameterSingleValue unitIdParam = createParameter("@" + UnitIdName, DbType.Integer, unitId);
        parameterList.add(unitIdParam);

        DbParameterSingleValue costParam = createParameter("@" + CostName, DbType.Real2, cost);
        parameterList.add(costParam);

        DbParameterSingleValue selectedBudgetUseDefinitionIdParam = createParameter("@" + SelectedBudgetUseDefinitionIdName, DbType.Integer, selectedBudgetUseDefinitionId);
        parameterList.add(selectedBudgetUseDefinitionIdParam);

        DbParameterSingleValue selectedBudgetIdParam = createParameter("@" + SelectedBudgetIdName, DbType.Integer, selectedBudgetId);
        parameterList.add(selectedBudgetIdParam);

        DbParameterSingleValue settledCostParam = createParameter("@" + SettledCostName, DbType.Real2, settledCost);
        parameterList.add(settledCostParam);

        DbParameterSingleValue settledQuantityParam = createParameter("@" + SettledQuantityName, DbType.Real2, settledQuantity);
        parameterList.add(settledQuantityParam);
        
        return parameterList;
        
    }

    /**
     * Reads every field from the object except the key, which the caller passes so insertEntity
     * can bind a freshly drawn id before it is stored on the object.
     */
    private List<DbParameter> createParams(ConsumerPromotionObject object, Integer consumerPromotionObjectId)
    {
        return createParams(consumerPromotionObjectId,
                            object.getConsumerPromotionObjectCategoryId(),
                            object.getEntityId(),
                            object.getEntityElementId(),
                            object.getObjectEntityId(),
                            object.getObjectEntityElementId(),
                            object.getPrice(),
                            object.getMinPrice(),
                            object.getMaxPrice(),
                            object.getPseudoQuantity(),
                            object.getUnitId(),
                            object.getCost(),
                            object.getSelectedBudgetUseDefinitionId(),
                            object.getSelectedBudgetId(),
                            object.getSettledCost(),
                            object.getSettledQuantity());
    }

    /**
     * Binds the element id and category id for SelectObjectsCountQuery; the first argument is an
     * owner element id, not an object key.
     */
    private List<DbParameter> createParamsForObjectsCount(Integer id, Integer categoryId)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityElementIdParam = createParameter("@" + EntityElementIdName, DbType.Integer, id);
        parameterList.add(entityElementIdParam);

        DbParameterSingleValue categoryIdParam = createParameter("@" + ConsumerPromotionObjectCategoryIdName, DbType.Integer, categoryId);
        parameterList.add(categoryIdParam);
        
        return parameterList;
    }

    private Integer existProductObject(ConsumerPromotionObject object)
            throws Exception
    {
        // Checks for an existing row only when the object belongs to a promotion, that is its
        // EntityId equals the ConsumerPromotion entity type value; otherwise returns null at once.
        // The match always uses the Product entity type as ObjectEntityId, whatever the object
        // holds, plus its owner, category and element id. Example: an object for promotion 40,
        // category 3 and product 17 returns the key of the stored row with those values, or null
        // if there is none.
        Integer result = null;
        if ((object != null) && (object.getEntityId() == EntityType.ConsumerPromotion.getValue()))
        {
            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
            dbQuery.setQueryTemplate(SelectExisting);

            dbQuery.addSingleParameter("@EntityId", DbType.Integer, object.getEntityId());
            dbQuery.addSingleParameter("@EntityElementId", DbType.Integer, object.getEntityElementId());
            dbQuery.addSingleParameter("@ConsumerPromotionObjectCategoryId", DbType.Integer, object.getConsumerPromotionObjectCategoryId());
            dbQuery.addSingleParameter("@ObjectEntityId", DbType.Integer, EntityType.Product.getValue());
            dbQuery.addSingleParameter("@ObjectEntityElementId", DbType.Integer, object.getObjectEntityElementId());

            DbManager manager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = manager.getDbConnector();

            result = (Integer) dbConnector.executeScalar(dbQuery);
        }
        return result;
    }

    private Integer findConsumerPromotionTypeObjectCategoryId(Integer consumerPromotionObjectCategoryId,
                                                              Integer consumerPromotionId)
        throws Exception
    {
        // Delegates to the type-object-category repository obtained from RepositoryFactory, which
        // resolves the id from the object category and promotion id; null means no match.
        ConsumerPromotionTypeObjectCategoryRepository repository = 
            (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());

        return repository.findConsumerPromotionTypeObjectCategoryId(consumerPromotionObjectCategoryId, consumerPromotionId);
    }

    private Integer getObjectFromDefinitionId(Integer objectEntityId, Integer objectEntityElementId,
                                             Integer consumerPromotionObjectCategoryId, 
                                             Integer consumerPromotionId) 
        throws Exception
    {
        // Finds the definition object that corresponds to a realization object: the promotion row
        // supplies its definition id, and the object row must sit under the literal EntityId 220
        // with the same object entity, element and category. Returns that object's key, or null.
        // The local name constants hold the same text as the class constants they shadow.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final String ObjectEntityIdName = "ObjectEntityId";
        DbParameterSingleValue objectEntityIdParam = new DbParameterSingleValue("@" + ObjectEntityIdName, DbType.Integer, objectEntityId);
        parameterList.add(objectEntityIdParam);

        final String ObjectEntityElementIdName = "ObjectEntityElementId";
        DbParameterSingleValue objectEntityElementIdParam = new DbParameterSingleValue("@" + ObjectEntityElementIdName, DbType.Integer, objectEntityElementId);
        parameterList.add(objectEntityElementIdParam);

        final String ConsumerPromotionObjectCategoryIdName = "ConsumerPromotionObjectCategoryId";
        DbParameterSingleValue consumerPromotionObjectCategoryIdParam = new DbParameterSingleValue("@" + ConsumerPromotionObjectCategoryIdName, DbType.Integer, consumerPromotionObjectCategoryId);
        parameterList.add(consumerPromotionObjectCategoryIdParam);

        final String ConsumerPromotionIdName = "ConsumerPromotionId";
        DbParameterSingleValue consumerPromotionIdParam = new DbParameterSingleValue("@" + ConsumerPromotionIdName, DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        query.setQueryTemplate(ObjectIsOnDefintionQuery);
        query.setParameterList(parameterList);

        Integer result = null;
        // A null scalar means the definition holds no matching object, and null is returned.
        Object scalar = _connector.executeScalar(query);
        if (scalar != null)
        {
            result = (Integer) scalar;
        }
        return result;
    }

    private void copyAttributesFromDefinition(Integer consumerPromotionObjectId,
                                              Integer consumerPromotionObjectCategoryId,
                                              Integer entityId,
                                              Integer entityElementId,
                                              Integer objectEntityId,
                                              Integer objectEntityElementId)
        throws Exception
    {
        // Acts only when every id is present and entityId is the ConsumerPromotion entity type
        // value; entityElementId is then treated as the promotion id. With no type-object-category
        // for that category and promotion, nothing happens.
        if (     (consumerPromotionObjectCategoryId != null)
              && (entityId != null)
              && (entityElementId != null)
              && (entityId == EntityType.ConsumerPromotion.getValue())
              && (objectEntityId != null)
              && (objectEntityElementId != null))
        {
            Integer consumerPromotionTypeObjectCategoryId = 
                findConsumerPromotionTypeObjectCategoryId(consumerPromotionObjectCategoryId, 
                                                          entityElementId);
            if (consumerPromotionTypeObjectCategoryId != null)
            {
                AttributeValueRepository attributeValueRepository = getAttributeValueRepository();
                
                Integer objectIdFromDefinition = 
                    getObjectFromDefinitionId(objectEntityId, objectEntityElementId,
                                              consumerPromotionObjectCategoryId, 
                                              entityElementId);
                // When the definition has a matching object, its values under the
                // type-object-category become the defaults merged into this object's values.
                // Otherwise the other list is read with this object's own key under the
                // type-object-category owner and merged with false as the third flag. Both reads
                // pass true as the last findList argument, unlike
                // copyObjectsAttributesForPromotion, which passes false for its definition read.
                if (objectIdFromDefinition != null)
                {
                    //wartości atrybutów z definicji.
                    Map<Integer, AttributeValue> oldList = 
                        attributeValueRepository.findList(null, EntityType.ConsumerPromotionTypeObjectCategory.getValue(), 
                                                          consumerPromotionTypeObjectCategoryId, EntityType.ConsumerPromotionObject.getValue(), 
                                                          objectIdFromDefinition, true);
                    //wartości atrybutów z realizacji.
                    Map<Integer, AttributeValue> attributeValueList = 
                        attributeValueRepository.findList(null, EntityType.ConsumerPromotionObjectAttribute.getValue(), 
                                                          consumerPromotionTypeObjectCategoryId, EntityType.ConsumerPromotionObject.getValue(), 
                                                          consumerPromotionObjectId, true);

                    attributeValueRepository.useAsDefaultValues(attributeValueList, oldList, true, true);
                    attributeValueRepository.modifyAttributeList(attributeValueList);
                }
                else
                {
                    //wartości atrybutów z definicji.
                    Map<Integer, AttributeValue> oldList = 
                        attributeValueRepository.findList(null, EntityType.ConsumerPromotionTypeObjectCategory.getValue(), 
                                                          consumerPromotionTypeObjectCategoryId, EntityType.ConsumerPromotionObject.getValue(), 
                                                          consumerPromotionObjectId, true);
                    //wartości atrybutów z realizacji.
                    Map<Integer, AttributeValue> attributeValueList = 
                        attributeValueRepository.findList(null, EntityType.ConsumerPromotionObjectAttribute.getValue(), 
                                                          consumerPromotionTypeObjectCategoryId, EntityType.ConsumerPromotionObject.getValue(), 
                                                          consumerPromotionObjectId, true);

                    attributeValueRepository.useAsDefaultValues(attributeValueList, oldList, false, true);
                    attributeValueRepository.modifyAttributeList(attributeValueList);
                }
            }
        }
    }

    private void setupObjectSettledCost(ConsumerPromotionObject object)
            throws Exception
    {
        // Sums the value of document lines on documents linked to this promotion (LinkedEntityId
        // literal 222) whose definition and status are configured for the promotion type and
        // object category, taking the net value after discount when ObjectActionValueTypeId is 1
        // and the gross value otherwise. Lines are matched by ProductId or by
        // ProductCatalogEntryId, chosen by whether @ObjectEntityId equals 82 or 84. Example:
        // matching lines worth 10.00 and 5.50 give 15.50; with no matching lines SUM gives NULL
        // and the object's value stays as it was.
        Integer objectCategoryId = object.getConsumerPromotionObjectCategoryId();
        Integer promotionTypeId = object.getConsumerPromotion().getConsumerPromotionTypeId();
        Integer objectEntityId = object.getObjectEntityId();
        Integer objectEntityElementId = object.getObjectEntityElementId();
        Integer consumerPromotionId = object.getConsumerPromotion().getConsumerPromotionId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SettledCostQuery);

        query.addSingleParameter("@PromotionTypeId", DbType.Integer, promotionTypeId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, objectCategoryId);
        query.addSingleParameter("@ObjectEntityId", DbType.Integer, objectEntityId);
        query.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        BigDecimal value = (BigDecimal) _connector.executeScalar(query);
        if (value != null)
        {
            object.setSettledCost(value);
        }
    }

    private void setupObjectSettledQuantity(ConsumerPromotionObject object)
            throws Exception
    {
        // Same matching as setupObjectSettledCost, but sums line quantities, with ProcessType 3
        // and ObjectQuantitySettlementObjectCategoryId in place of ProcessType 2 and the action
        // category column. Example: matching lines of 2 and 3 units give 5; no lines leave the
        // quantity unchanged.
        Integer objectCategoryId = object.getConsumerPromotionObjectCategoryId();
        Integer promotionTypeId = object.getConsumerPromotion().getConsumerPromotionTypeId();
        Integer objectEntityId = object.getObjectEntityId();
        Integer objectEntityElementId = object.getObjectEntityElementId();
        Integer consumerPromotionId = object.getConsumerPromotion().getConsumerPromotionId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SettledQuantityQuery);

        query.addSingleParameter("@PromotionTypeId", DbType.Integer, promotionTypeId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, objectCategoryId);
        query.addSingleParameter("@ObjectEntityId", DbType.Integer, objectEntityId);
        query.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        BigDecimal quantity = (BigDecimal) _connector.executeScalar(query);
        if (quantity != null)
        {
            object.setSettledQuantity(quantity);
        }
    }

    public ArrayList<Object> getLinkedActivities(ConsumerPromotionObject consumerPromotionObject)
            throws Exception
    {
        // Reads realization links (object EntityId literal 222, link EntityId 227) for object rows
        // matching this object's promotion, element and category rather than its key, so every
        // object row sharing those three values contributes. NULL ids are skipped; the ids come
        // back as boxed Integers in an Object list, the form setConsumerPromotionActivityIdList
        // takes.
        ArrayList<Object> result = new ArrayList<Object>();
        Integer objectEntityElementId = consumerPromotionObject.getObjectEntityElementId();
        Integer objectCategoryId = consumerPromotionObject.getConsumerPromotionObjectCategoryId();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectLinkedActivitiesFromRealisationQuery);

        query.addSingleParameter("@ObjectEntityElementId", DbType.Integer, objectEntityElementId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, objectCategoryId);

        Integer entityElementId = consumerPromotionObject.getEntityElementId();
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            Integer id = reader.getInt32(0);
            if (id != null)
            {
                result.add(id);
            }
        }

        reader.close();

        return result;
    }

    public ArrayList<Object> getLinkedActivitiesFromDefinition(ConsumerPromotionObject consumerPromotionObject)
            throws Exception
    {
        // Maps the definition-side links (link EntityId literal 226) of this object's current key
        // to activities of this promotion whose activity definition and activity category match,
        // returning their ids. The activity category comes from the type-object-category and is
        // null when that is absent. getConsumerPromotion() must be non-null;
        // copyObjectsForPromotion calls this while the key is still the definition row's.
        ArrayList<Object> result = new ArrayList<Object>();

        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = 
            consumerPromotionObject.getConsumerPromotionTypeObjectCategory();
        Integer consumerPromotionActivityCategoryId = null;
        if (consumerPromotionTypeObjectCategory != null)
        {
            consumerPromotionActivityCategoryId = 
                consumerPromotionTypeObjectCategory.getConsumerPromotionActivityCategoryId();
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectLinkedActivitiesFromDefinitionQuery);

        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionObject.getConsumerPromotion().getConsumerPromotionId());
        query.addSingleParameter("@ConsumerPromotionActivityCategoryId", DbType.Integer, consumerPromotionActivityCategoryId);
        query.addSingleParameter("@ConsumerPromotionObjectId", DbType.Integer, consumerPromotionObject.getConsumerPromotionObjectId());

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            Integer id = reader.getInt32(0);
            if (id != null)
            {
                result.add(id);
            }
        }

        reader.close();

        return result;
    }

    // endregion

    // region fields to query
    private static final String TableLinkName = "dbo_ConsumerPromotionObjectLink";

    /**
     * Selects all sixteen columns for one key, under the same column names createIndexTable looks
     * up.
     */
    private static final String SelectQuery = "select " +
            " ConsumerPromotionObjectId, EntityId, EntityElementId, " +
            " ConsumerPromotionObjectCategoryId, " +
            " ObjectEntityId, " +
            " ObjectEntityElementId, " +
            " Price, " +
            " MinPrice, " +
            " MaxPrice, " +
            " Quantity, " +
            " UnitId, " +
            " Cost, " +
            " SelectedBudgetUseDefinitionId, " +
            " SelectedBudgetId, " +
            " SettledCost, " +
            " SettledQuantity" +
            " from " +
            " dbo_ConsumerPromotionObject where " +
            " ConsumerPromotionObjectId = @ConsumerPromotionObjectId ";

    /**
     * Sixteen columns and sixteen named placeholders, matching the names createParams binds.
     */
    private static final String InsertQuery = "insert into dbo_ConsumerPromotionObject(" +
            "ConsumerPromotionObjectId, " +
            "EntityId, " +
            "EntityElementId, " +
            "ConsumerPromotionObjectCategoryId, " +
            "ObjectEntityId, " +
            "ObjectEntityElementId, " +
            "Price, " +
            "MinPrice, " +
            "MaxPrice, " +
            "Quantity, " +
            "UnitId, " +
            "Cost, " +
            "SelectedBudgetUseDefinitionId, " +
            "SelectedBudgetId, " +
            "SettledCost, " +
            "SettledQuantity) values(" +
            "@ConsumerPromotionObjectId, " +
            "@EntityId, " +
            "@EntityElementId, " +
            "@ConsumerPromotionObjectCategoryId, " +
            "@ObjectEntityId, " +
            "@ObjectEntityElementId, " +
            "@Price, " +
            "@MinPrice, " +
            "@MaxPrice, " +
            "@Quantity, " +
            "@UnitId, " +
            "@Cost, " +
            "@SelectedBudgetUseDefinitionId, " +
            "@SelectedBudgetId, " +
            "@SettledCost, " +
            "@SettledQuantity)";

    /**
     * Sets thirteen columns by key; SettledCost and SettledQuantity are not assigned, so updates
     * leave both as stored.
     */
    private static final String UpdateQuery =
            "update " +
            " dbo_ConsumerPromotionObject set " +
            " EntityId = @EntityId, " +
            " EntityElementId = @EntityElementId, " +
            " ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId, " +
            " ObjectEntityId = @ObjectEntityId, " +
            " ObjectEntityElementId = @ObjectEntityElementId, " +
            " Price = @Price, " +
            " MinPrice = @MinPrice, " +
            " MaxPrice = @MaxPrice, " +
            " Quantity = @Quantity, " +
            " UnitId = @UnitId, " +
            " Cost = @Cost, " +
            " SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
            " SelectedBudgetId = @SelectedBudgetId " +
            " where " +
            " ConsumerPromotionObjectId = @ConsumerPromotionObjectId ";

    private static final String DeleteQuery = "DELETE FROM dbo_ConsumerPromotionObject WHERE ConsumerPromotionObjectId = @ConsumerPromotionObjectId";

    private static final String DeleteLinkQuery = "DELETE FROM dbo_ConsumerPromotionObjectLink WHERE ConsumerPromotionObjectId = @ConsumerPromotionObjectId";

    private static final String DeleteCollectionQuery = "DELETE FROM dbo_ConsumerPromotionObject WHERE EntityId = 222 AND EntityElementId = @ConsumerPromotionId";

    private static final String InsertLinkQuery = "insert into dbo_ConsumerPromotionObjectLink(ConsumerPromotionObjectLinkId, " +
                                                                                             "ConsumerPromotionObjectId, " +
                                                                                             "EntityId, " +
                                                                                             "EntityElementId) values(" +
                                                                                             "@ConsumerPromotionObjectLinkId, " +
                                                                                             "@ConsumerPromotionObjectId, " +
                                                                                             "227, " +
                                                                                             "@EntityElementId)";

    /**
     * Five-column match used by existObject and existProductObject; returns the key of a matching
     * row.
     */
    private static final String SelectExisting = "select " +
                                                 " ConsumerPromotionObjectId " +
                                                 " from " +
                                                 " dbo_ConsumerPromotionObject where " +
                                                 " EntityId = @EntityId " +
                                                 " and EntityElementId = @EntityElementId " +
                                                 " and ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
                                                 " and ObjectEntityId = @ObjectEntityId " +
                                                 " and ObjectEntityElementId = @ObjectEntityElementId";


    
    /**
     * Same filter as SelectExisting, used by getConsumerPromotionObjectId through _connector.
     */
    private static final String SelectConsumerPromotionObjectQuery = "SELECT " +
                                                 " ConsumerPromotionObjectId " +
                                                 " FROM " +
                                                 " dbo_ConsumerPromotionObject " +
                                                 " WHERE " +
                                                 "   EntityId = @EntityId " +
                                                 "   and EntityElementId = @EntityElementId " +
                                                 "   and ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
                                                 "   and ObjectEntityId = @ObjectEntityId " +
                                                 "   and ObjectEntityElementId = @ObjectEntityElementId";

    private static final String SelectEntityIdQuery = "select " +
                                                 " EntityId " +
                                                 " from " +
                                                 " dbo_ConsumerPromotionObjectCategory " +
                                                 " where " +
                                                 " ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

    private static final String SelectProductTypeIdQuery = "select " +
                                                 " ProductTypeId " +
                                                 " from " +
                                                 " dbo_ConsumerPromotionObjectCategory " +
                                                 " where " +
                                                 " ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

    /**
     * All sixteen columns for one owner, read through createIndexTable and
     * createConsumerPromotionObject.
     */
    private static final String SelectListForPromotionQuery = "select " +
                                                 " ConsumerPromotionObjectId, " +
                                                 " EntityId, EntityElementId, " +
                                                 " ConsumerPromotionObjectCategoryId, " +
                                                 " ObjectEntityId, " +
                                                 " ObjectEntityElementId, " +
                                                 " Price, " +
                                                 " MinPrice, " +
                                                 " MaxPrice, " +
                                                 " Quantity, " +
                                                 " UnitId, " +
                                                 " Cost, " +
                                                 " SelectedBudgetUseDefinitionId, " +
                                                 " SelectedBudgetId, " +
                                                 " SettledCost, " +
                                                 " SettledQuantity" +
                                                 " from " +
                                                 " dbo_ConsumerPromotionObject where " +
                                                 " EntityId = @EntityId " +
                                                 " and EntityElementId = @EntityElementId";

    /**
     * As SelectListForPromotionQuery with a category filter added.
     */
    private static final String SelectListForPromotionAndCategoryQuery = "select " +
                                                 " ConsumerPromotionObjectId, " +
                                                 " EntityId, " +
                                                 " EntityElementId, " +
                                                 " ConsumerPromotionObjectCategoryId, " +
                                                 " ObjectEntityId, " +
                                                 " ObjectEntityElementId, " +
                                                 " Price, " +
                                                 " MinPrice, " +
                                                 " MaxPrice, " +
                                                 " Quantity, " +
                                                 " UnitId, " +
                                                 " Cost, " +
                                                 " SelectedBudgetUseDefinitionId, " +
                                                 " SelectedBudgetId, " +
                                                 "  SettledCost, " +
                                                 " SettledQuantity" +
                                                 " from " +
                                                 " dbo_ConsumerPromotionObject where " +
                                                 " EntityId = @EntityId " +
                                                 " and EntityElementId = @EntityElementId " +
                                                 " and ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

    /**
     * Column order differs from the other selects and EntityId and EntityElementId are absent; the
     * slots built by createIndexTable keep the reading code independent of that order.
     */
    private static final String SelectObjects = "select ConsumerPromotionObjectCategoryId, ObjectEntityId, ObjectEntityElementId, Price, MinPrice, MaxPrice, ConsumerPromotionObjectId, Quantity, UnitId, Cost, SelectedBudgetUseDefinitionId, SelectedBudgetId, SettledCost, SettledQuantity" +
            " from dbo_ConsumerPromotionObject "+
            " where EntityId = 220 and EntityElementId = @ConsumerPromotionDefinitionId";
    // Pobiera wszystkie obiekty (produkty i atrybuty) dla danej definicji promocji.

    private static final String ObjectIsOnDefintionQuery = "select \t" +
                                                       "cpo.ConsumerPromotionObjectId " +
                                                       "from \t" +
                                                       "dbo_ConsumerPromotion cp " +
                                                       "inner join dbo_ConsumerPromotionObject cpo on cpo.EntityId = 220 and cpo.EntityElementId = cp.ConsumerPromotionDefinitionId \t" +
                                                       "\tand cpo.ObjectEntityId = @ObjectEntityId \t" +
                                                       "\tand cpo.ObjectEntityElementId = @ObjectEntityElementId \t" +
                                                       "\tand cpo.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
                                                       "where " +
                                                       "\tcp.ConsumerPromotionId = @ConsumerPromotionId";

    /**
     * count is aliased Quantity, the column name findObjectsCount looks up.
     */
    private static final String SelectObjectsCountQuery = "select  \t" +
                                                          "count(ConsumerPromotionObjectId)  as Quantity " +
                                                          "from \t" +
                                                          "dbo_ConsumerPromotionObject where \t" +
                                                          "EntityElementId = @EntityElementId \t" +
                                                          "and ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId";

    private static final String SelectConsumerPromotionTypeObjectCategoryId = "select cptoc.ConsumerPromotionTypeObjectCategoryId from dbo_ConsumerPromotionObject cpo " +
                                                          "join dbo_ConsumerPromotionDefinition cpd on cpo.EntityElementId = cpd.ConsumerPromotionDefinitionId " +
                                                          "join dbo_ConsumerPromotionTypeObjectCategory cptoc on cpd.ConsumerPromotionTypeId = cptoc.ConsumerPromotionTypeId and cpo.ConsumerPromotionObjectCategoryId = cptoc.ConsumerPromotionObjectCategoryId " +
                                                          "where cpo.ObjectEntityId = @ObjectEntityId and cpo.ObjectEntityElementId = @ObjectEntityElementId " +
                                                          "and cptoc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId " +
                                                          "and cpd.ConsumerPromotionDefinitionId = @EntityElementId and cpo.EntityId = 220 ";

    /**
     * Joins the category's product type to the catalogs linked to the category, their entries and
     * the requested product. When count gives 1, that single catalog entry's name is returned;
     * with more than one matching entry the product's own name is used.
     */
    private static final String SelectProductNameQuery =  "select " +
                                                          "case " +
                                                          "when count(cpocpcv.ProductCatalogId) = 1 then prdce.Name " +
                                                          "else prd.Name " +
                                                          "end as Name " +
                                                          "from dbo_ConsumerPromotionObjectCategory cpoc " +
                                                          "join dbo_ProductCatalog prdc on prdc.ContainsProducttypeid = cpoc.ProductTypeId " +
                                                          "join dbo_ConsumerPromotionObjectCategoryProductCatalogVV cpocpcv on cpocpcv.ConsumerPromotionObjectCategoryId = cpoc.ConsumerPromotionObjectCategoryId " +
                                                          "and cpocpcv.ProductCatalogId = prdc.ProductCatalogId " +
                                                          "join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogId = prdc.ProductCatalogId " +
                                                          "join dbo_Product prd on prd.ProductId = prdce.ProductId " +
                                                          "and prd.ProductId = @ObjectEntityElementId " +
                                                          "where " +
                                                          "cpoc.ConsumerPromotionObjectCategoryId = @ConsumerPromotionObjectCategoryId ";

    private static final String SelectAttributeEntryNameQuery = 
                                                        "select ae.Name as Name " +
                                                        "from " +
                                                        "dbo_AttributeEntry ae " +
                                                        "where " +
                                                        "ae.AttributeEntryId = @ObjectEntityElementId ";
    
    /**
     * Key name of the identity used to find binary and photo payloads by the attribute value they
     * belong to.
     */
    private static final String ProductSecondDescriptionAttributeValueIdName = "AttributeValueId";

    /**
     * IFNULL makes a NULL SettledCost count as 0 before the change is added.
     */
    private static final String SettlePromotionObjectQuery = "UPDATE dbo_ConsumerPromotionObject SET SettledCost = IFNULL(SettledCost,0) + @ValueChange WHERE ConsumerPromotionObjectId = @ConsumerPromotionObjectId";

    /**
     * ProcessType 2 selects the action statuses counted for cost, and each line contributes its
     * net or gross value after discount depending on the value type.
     */
    private static final String SettledCostQuery = "SELECT SUM(CASE WHEN dld.ObjectActionValueTypeId = 1 THEN bdl.NetValueAfterDiscount ELSE bdl.GrossValueAfterDiscount END) as Value\n" +
                                                   "FROM dbo_ConsumerPromotionDocumentLinkDefinition dld\n" +
                                                   "JOIN dbo_ConsumerPromotionDocumentActionStatus das ON dld.ConsumerPromotionDocumentLinkDefinitionId = das.ConsumerPromotionDocumentLinkDefinitionId AND das.OperationType = 1 AND ProcessType = 2\n" +
                                                   "JOIN dbo_Document d ON d.DocumentDefinitionId = dld.DocumentDefinitionId AND d.StatusId = das.StatusId\n" +
                                                   "JOIN dbo_BasicDocumentLine bdl ON d.DocumentId = bdl.DocumentId\n" +
                                                   "JOIN dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId\n\n" +
                                                   "WHERE dld.EntityId = 221\n" +
                                                   "AND dld.EntityElementId = @PromotionTypeId\n" +
                                                   "AND dld.ObjectActionConsumerPromotionObjectCategoryId = @ObjectCategoryId \n" +
                                                   "AND d.LinkedEntityId = 222 AND d.LinkedEntityElementId = @ConsumerPromotionId \n" +
                                                   "AND ((pce.ProductId = @ObjectEntityElementId AND @ObjectEntityId = 82) OR (pce.ProductCatalogEntryId = @ObjectEntityElementId AND @ObjectEntityId = 84))";

                                                                                
    /**
     * Parameter name for the settled quantity, used by createParams.
     */
    private static final String SettledQuantityName = "SettledQuantity";

    private static final String SettlePromotionObjectQuantityQuery = "UPDATE dbo_ConsumerPromotionObject SET SettledQuantity = IFNULL(SettledQuantity,0) + @QuantityChange WHERE ConsumerPromotionObjectId = @ConsumerPromotionObjectId";

    /**
     * Same joins as SettledCostQuery, with ProcessType 3 and the quantity-settlement category
     * column, summing line Quantity.
     */
    private static final String SettledQuantityQuery = "SELECT SUM(bdl.Quantity) as Quantity\n" +
                                                       "FROM dbo_ConsumerPromotionDocumentLinkDefinition dld\n" +
                                                       "JOIN dbo_ConsumerPromotionDocumentActionStatus das ON dld.ConsumerPromotionDocumentLinkDefinitionId = das.ConsumerPromotionDocumentLinkDefinitionId AND das.OperationType = 1 AND ProcessType = 3\n" +
                                                       "JOIN dbo_Document d ON d.DocumentDefinitionId = dld.DocumentDefinitionId AND d.StatusId = das.StatusId\n" +
                                                       "JOIN dbo_BasicDocumentLine bdl ON d.DocumentId = bdl.DocumentId\n" +
                                                       "JOIN dbo_ProductCatalogEntry pce ON pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId\n\n" +
                                                       "WHERE dld.EntityId = 221\n" +
                                                       "AND dld.EntityElementId = @PromotionTypeId\n" +
                                                       "AND dld.ObjectQuantitySettlementObjectCategoryId = @ObjectCategoryId \n" +
                                                       "AND d.LinkedEntityId = 222 AND d.LinkedEntityElementId = @ConsumerPromotionId \n" +
                                                       "AND ((pce.ProductId = @ObjectEntityElementId AND @ObjectEntityId = 82) OR (pce.ProductCatalogEntryId = @ObjectEntityElementId AND @ObjectEntityId = 84))";
    

    /**
     * Starts from the definition-side link rows (EntityId 226) of one object and returns the
     * realization activities created from those activity definitions in the given promotion and
     * activity category.
     */
    private static final String SelectLinkedActivitiesFromDefinitionQuery = "select ConsumerPromotionActivityId \n" +
                                                                            " from dbo_ConsumerPromotionObjectLink cpol \n" +
                                                                            " inner join dbo_ConsumerPromotionActivity cpa on cpa.ConsumerPromotionActivityDefinitionId = cpol.EntityElementId and cpa.ConsumerPromotionId = @ConsumerPromotionId and cpa.ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId \n" +
                                                                            " where cpol.ConsumerPromotionObjectId = @ConsumerPromotionObjectId and cpol.EntityId = 226 ";

    /**
     * Matches object rows by promotion, element and category rather than by key, and keeps only
     * link rows under EntityId 227.
     */
    private static final String SelectLinkedActivitiesFromRealisationQuery = "select \n" +
                                                                             "  ol.EntityElementId from \n" +
                                                                             "  dbo_ConsumerPromotionObjectLink ol \n" +
                                                                             "  join dbo_ConsumerPromotionObject cpo ON cpo.ConsumerPromotionObjectId = ol.ConsumerPromotionObjectId where \n" +
                                                                             "  cpo.EntityId = 222 AND cpo.EntityElementId = @EntityElementId AND cpo.ObjectEntityElementId = @ObjectEntityElementId \n" +
                                                                             "  AND ol.EntityId = 227 AND cpo.ConsumerPromotionObjectCategoryId = @ObjectCategoryId";

    /**
     * Each activity name falls back to its type name, and GROUP_CONCAT joins the names with ", ".
     */
    private static final String SelectLinkedActivitiesNamesForRealisationQuery = "select \n" +
                                                                                 "  GROUP_CONCAT(IFNULL(ad.Name, at.Name), ', ') from \n" +
                                                                                 "  dbo_ConsumerPromotionObjectLink ol \n" +
                                                                                 "  join dbo_ConsumerPromotionActivity ad ON ol.EntityElementId = ad.ConsumerPromotionActivityId " +
                                                                                 "  join dbo_ConsumerPromotionActivityType at ON ad.ConsumerPromotionActivityType = at.ConsumerPromotionActivityTypeId " +
                                                                                 "  join dbo_ConsumerPromotionObject cpo ON cpo.ConsumerPromotionObjectId = ol.ConsumerPromotionObjectId where \n" +
                                                                                 "  cpo.EntityId = 222 AND cpo.EntityElementId = @EntityElementId AND cpo.ObjectEntityElementId = @ObjectEntityElementId " +
                                                                                 "  AND ol.EntityId = 227 AND cpo.ConsumerPromotionObjectCategoryId = @ObjectCategoryId";

    /**
     * Definition-side counterpart, joining activity definitions under owner EntityId 220 and link
     * EntityId 226.
     */
    private static final String SelectLinkedActivitiesNamesForDefinitionQuery = "select \n" +
                                                                                "  GROUP_CONCAT(IFNULL(ad.Name, at.Name), ', ') from \n" +
                                                                                "  dbo_ConsumerPromotionObjectLink ol \n" +
                                                                                "  join dbo_ConsumerPromotionActivityDefinition ad ON ol.EntityElementId = ad.ConsumerPromotionActivityDefinitionId " +
                                                                                "  join dbo_ConsumerPromotionActivityType at ON ad.ConsumerPromotionActivityTypeId = at.ConsumerPromotionActivityTypeId " +
                                                                                "  join dbo_ConsumerPromotionObject cpo ON cpo.ConsumerPromotionObjectId = ol.ConsumerPromotionObjectId where \n" +
                                                                                "  cpo.EntityId = 220 AND cpo.EntityElementId = @EntityElementId AND cpo.ObjectEntityElementId = @ObjectEntityElementId " +
                                                                                "  AND ol.EntityId = 226 AND cpo.ConsumerPromotionObjectCategoryId = @ObjectCategoryId";
    // endregion
}
