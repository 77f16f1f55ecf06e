/*
 * Holds one activity defined in a consumer promotion definition: type, planned quantity and cost,
 * date rules, removal rule set, category and display name, nearly all fixed at construction.
 * Dynamic attributes come from AttributeSupportBaseEntityElement. Their definitions are addressed
 * through the activity type (the ConsumerPromotionActivityType entity and the type id). Their
 * values are addressed through this definition (its own entity id and the definition id).
 * getDynamicField searches the three inherited attribute maps in turn, and getDynamicFieldValue
 * unwraps the found field. The repository that backs attribute loading is resolved from
 * RepositoryFactory each time it is needed.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityDefinitionRepository;

import neon.core.entity.IDynamicField;

public class ConsumerPromotionActivityDefinition extends AttributeSupportBaseEntityElement {
    /**
     * Shared entity descriptor for all definitions, used by the constructor, find and
     * getAttributeValueEntityId.
     */
    private static final Entity _entity = EntityType.ConsumerPromotionActivityDefinition.getEntity();

    private final int _consumerPromotionActivityDefinitionId;
    private final int _consumerPromotionDefinitionId;
    private final int _consumerPromotionActivityTypeId;
    private final Integer _plannedQuantity;
    private final String _description;
    private final boolean _fixedDate;
    private final Integer _defaultStartDateShift;
    private final Integer _defaultDuration;
    private final BigDecimal _plannedCost;
    private final int _removalAllowedRuleSetId;
    private final String _activityTypeName;
    private final Date _dateStart;
    private final Date _dateEnd;
    /**
     * Category id, category name and name are the only non-final fields; of them, only the
     * category id has a setter.
     */
    private Integer _consumerPromotionActivityCategoryId;
    private String _consumerPromotionActivityCategoryName;
    private String _name;

    public ConsumerPromotionActivityDefinition(
            int consumerPromotionActivityDefinitionId,
            int consumerPromotionDefinitionId,
            int consumerPromotionActivityTypeId,
            Integer plannedQuantity,
            String description,
            boolean fixedDate,
            Integer defaultStartDateShift,
            Integer defaultDuration,
            BigDecimal plannedCost,
            int removalAllowedRuleSetId,
            String activityTypeName,
            Date dateStart,
            Date dateEnd,
            Integer consumerPromotionActivityCategoryId,
            String consumerPromotionActivityCategoryName,
            String name) {
        super(_entity, null);

        // Sets the inherited purpose id to the same fixed value for every definition, before the
        // own fields are assigned.
        _entityPurposeId = 2;

        _consumerPromotionActivityDefinitionId = consumerPromotionActivityDefinitionId;
        _consumerPromotionDefinitionId = consumerPromotionDefinitionId;
        _consumerPromotionActivityTypeId = consumerPromotionActivityTypeId;
        _plannedQuantity = plannedQuantity;
        _description = description;
        _fixedDate = fixedDate;
        _defaultStartDateShift = defaultStartDateShift;
        _defaultDuration = defaultDuration;
        _plannedCost = plannedCost;
        _removalAllowedRuleSetId = removalAllowedRuleSetId;
        _activityTypeName = activityTypeName;
        _dateStart = dateStart;
        _dateEnd = dateEnd;
        _consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
        _consumerPromotionActivityCategoryName = consumerPromotionActivityCategoryName;
        _name = name;
    }

    public static ConsumerPromotionActivityDefinition find(int consumerPromotionActivityDefinitionId) throws Exception {
        // Looks the definition up by the "ConsumerPromotionActivityDefinitionId" column; the cast
        // assumes the finder returns this type for this entity.
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionActivityDefinitionId", Integer.valueOf(consumerPromotionActivityDefinitionId));

        return (ConsumerPromotionActivityDefinition)EntityElementFinder.find(entityIdentity, _entity);
    }

    public String getActivityTypeName() {
        return _activityTypeName;
    }

    /**
     * Attribute definitions are resolved by the activity type id, not by this definition's id.
     */
    @Override
    public Integer getAttributeEntityElementId() throws Exception {
        return _consumerPromotionActivityTypeId;
    }

    /**
     * Pairs with getAttributeEntityElementId: the element id above belongs to the activity type
     * entity.
     */
    @Override
    public Integer getAttributeEntityId() throws Exception {
        return EntityType.ConsumerPromotionActivityType.getValue();
    }

    /**
     * Attribute values, unlike their definitions, are stored against this definition's own id.
     */
    @Override
    public Integer getAttributeValueEntityElementId() {
        return _consumerPromotionActivityDefinitionId;
    }

    /**
     * Uses the entity held by the base class, which is the shared _entity passed in the
     * constructor.
     */
    @Override
    public Integer getAttributeValueEntityId() {
        return getEntity().getId();
    }

    public Integer getConsumerPromotionActivityCategoryId() {
        return _consumerPromotionActivityCategoryId;
    }

    public void setConsumerPromotionActivityCategoryId(Integer consumerPromotionActivityCategoryId) {
        this._consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
    }

    public String getConsumerPromotionActivityCategoryName() {
        return _consumerPromotionActivityCategoryName;
    }

    public int getConsumerPromotionActivityDefinitionId() {
        return _consumerPromotionActivityDefinitionId;
    }

    /**
     * Asks the factory on every call and casts to the concrete repository;
     * getAttributeSupportBaseRepository relies on this method.
     */
    public ConsumerPromotionActivityDefinitionRepository getConsumerPromotionActivityDefinitionRepository() throws Exception {
        return (ConsumerPromotionActivityDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivityDefinition.getValue());
    }

    public int getConsumerPromotionActivityTypeId() {
        return _consumerPromotionActivityTypeId;
    }

    public int getConsumerPromotionDefinitionId() {
        return _consumerPromotionDefinitionId;
    }

    public Date getDateEnd() {
        return _dateEnd;
    }

    public Date getDateStart() {
        return _dateStart;
    }

    public Integer getDefaultDuration() {
        return _defaultDuration;
    }

    public Integer getDefaultStartDateShift() {
        return _defaultStartDateShift;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * Each map is first touched through its getter and then read through the field. An id present
     * in several maps resolves in the order simple, many-of-many, one-of-many. An id in none of
     * them gives null.
     */
    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception {

        IDynamicField value = null;

        if (this.getSimpleAttributes().containsKey(attributeId))
            value = _simpleAttributes.get(attributeId);

        else if (this.getManyOfManyAttributes().containsKey(attributeId))
            value = _manyOfManyAttributes.get(attributeId);

        else if (this.getOneOfManyAttributes().containsKey(attributeId))
            value = _oneOfManyAttributes.get(attributeId);

        return value;

    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception {

        // The cast assumes every stored dynamic field is an AttributeValue.
        AttributeValue value = (AttributeValue) getDynamicField(attributeId);

        Object result = null;

        // A missing attribute yields null rather than an error.
        if (value != null) {
            result = value.getValue();
        }

        return result;

    }

    /**
     * Falls back to the activity type name when no own name was given; for example, a null name
     * with type name "Tasting" returns "Tasting".
     */
    public String getName() throws Exception {
        return _name == null ? getActivityTypeName() : _name;
    }

    public BigDecimal getPlannedCost() {
        return _plannedCost;
    }

    public Integer getPlannedQuantity() {
        return _plannedQuantity;
    }

    public int getRemovalAllowedRuleSetId() {
        return _removalAllowedRuleSetId;
    }

    public boolean isFixedDate() {
        return _fixedDate;
    }

    /**
     * Supplies the repository the base class uses to load attribute maps and values.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception {
        return getConsumerPromotionActivityDefinitionRepository();
    }

}
