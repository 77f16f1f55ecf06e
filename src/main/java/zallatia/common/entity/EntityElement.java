package zallatia.common.entity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.GpsJobComplete;
import zallatia.common.validation.INotifyPropertyChange;
import zallatia.common.validation.IValidationSupport;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyBehaviorHandler;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base entity
 */
public abstract class EntityElement implements IEntityElement, IValidationSupport, INotifyPropertyChange {

    /**
     * The element's own entity is always the first entry of the parent list; subclasses may add
     * inherited parents after it.
     */
    public EntityElement(EntityIdentity identity, EntityState state, Entity entity) {
        _identity = identity;
        _state = state;
        _entity = entity;
        _parentEntities.add(entity);
    }

    public EntityElement(EntityState state, Entity entity) {
        this(null, state, entity);
    }

    /**
     * Set provider for associated entities
     */
    public static void setAssociatedEntityElementProvider(IEntityElementAssociationProvider entityElementAssociationProvider) {
        // Static, so one provider serves every element; it must be set before afterCreation,
        // afterLoad or getAssociatedEntity run.
        _entityElementAssociationProvider = entityElementAssociationProvider;
    }

    /**
     * Additional operation must be performed after concrete entity is created.
     */
    public void afterCreation() throws Exception {
        // Association info is merged, not replaced, so running this and afterLoad on one instance
        // keeps older keys and overwrites matching ones.
        initializeEntityAssociationInfo();
    }

    /**
     * Concrete entity operation to perform on the end of load operation
     */
    public void afterLoad() throws Exception {
        initializeEntityAssociationInfo();
    }

    /**
     * Additional validation before save, if entity see if data is ok.
     */
    public boolean beforeSaveExtraValidation() throws Exception {
        return true;
    }

    /**
     * Remove all loaded entity associated links
     */
    public void clearLoadedAssociatedEntities() {
        _associatedEntities.clear();
    }

    /**
     * Connect concrete property to mapping
     */
    public void connect(String mapping) {
        _connections.put(mapping, true);
    }

    /**
     * Compare two entities to each other
     */
    @Override
    public boolean equals(Object o) {
        // Equality looks only at the entity definition, so elements of the same entity are equal
        // even with different identity or state.
        boolean result = false;

        if (o instanceof EntityElement) {
            EntityElement elementO = (EntityElement) o;
            result = _entity.equals(elementO._entity);
        }
        return result;
    }

    /**
     * Get additional context sometimes should be attached e.g. user entity can be formula context.
     */
    public EntityElement getAdditionalFormulaContext() {
        return _additionalFormulaContext;
    }

    /**
     * Compute entity default hash code
     */
    public int hashCode() {
        // Kept in step with equals: equal elements share the entity id as hash code.
        return _entity.getId();
    }

    /**
     * Set additional context e.g. user context for this entity
     */
    public void setAdditionalFormulaContext(EntityElement additionalFormulaContext) {
        _additionalFormulaContext = additionalFormulaContext;
    }

    public EntityElement getAssociatedEntity(Integer referenceId) throws Exception {
        // Delegates to the shared static provider, passing this element as source.
        EntityElement result = _entityElementAssociationProvider.getAssociatedEntity(this, referenceId);
        return result;
    }

    /**
     * Get behaviours if available, implemented in each concrete entity.
     */
    public PropertyBehavior getBehaviors(String propertyName) throws Exception {
        return null;
    }

    /**
     * Get base entity data definition
     */
    public Entity getEntity() {
        return _entity;
    }

    /**
     * Get entity association info
     *
     * @param entityReferenceId IdReference
     * @return info
     */
    public final String getEntityAssociationInfo(Integer entityReferenceId){
        // Returns null for a reference id the provider did not report.
        return _entityAssociationInfo.get(entityReferenceId);
    }

    /**
     * Get entity purpose id current either entity is in view mode or edit mode.
     * @see zallatia.common.entity.EntityPurpose
     */
    public Integer getEntityPurposeId() {
        return _entityPurposeId;
    }

    /**
     * Set entity purpose identity
     */
    public void setEntityPurposeId(@NonNull Integer entityPurposeId) {
        _entityPurposeId = entityPurposeId;
    }

    /**
     * Entity identity - Key - Value
     */
    public EntityIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(EntityIdentity identity) {
        _identity = identity;
    }

    /**
     * Associated loaded references entity during fetch object
     */
    public Map<Integer, Pair<Object, EntityElement>> getLoadedAssociatedEntities() {
        // Returns the live map; changes by callers are seen here and cleared by
        // clearLoadedAssociatedEntities.
        return _associatedEntities;
    }

    /**
     * Get EntityElement implemented owner entity
     */
    public EntityElement getOwnerEntity() {
        return _ownerEntity;
    }

    /**
     * Set EntityElement implemented owner entity
     */
    public void setOwnerEntity(EntityElement ownerEntity) {
        _ownerEntity = ownerEntity;
    }

    /**
     * Get parent entity collection, normally if inherits from other entity contains parent entities list
     */
    public List<Entity> getParentEntities() {
        return _parentEntities;
    }

    public PropertyBehaviorHandler getPropertyBehaviorChangeHandler() {
        return _propertyBehaviorHandler;
    }

    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangedHandler;
    }

    /**
     * Get current state of entity e.g. added,changed,deleted
     */
    public EntityState getState() {
        return _state;
    }

    /**
     * Set state of the entity
     */
    public void setState(EntityState value) {
        this._state = value;
    }

    /**
     * Get validation info e.g. lower as zero, max length is 16 etc.
     */
    public PropertyValidation getValidateInfo(String propertyName) throws Exception {
        return null;
    }

    public void initializeEntityFieldFormulasAfterCreate() throws Exception {
        //To override by extenders
    }

    public boolean isAnyConnectionAvailable() {
        boolean result = false;
        // Stops at the first true entry; null values are skipped, so an empty map gives false.
        Iterator<Boolean> booleanIterator = _connections.values().iterator();
        while (booleanIterator.hasNext() && !result) {
            Boolean value = booleanIterator.next();
            if (value != null)
                result = value;
        }
        return result;
    }

    /**
     * Check if property is in connections entries, if not return false.
     */
    public boolean isConnectionAvailable(String mapping) {

        boolean result = false;
        // A mapping never connected, or stored as null, counts as not available.
        Boolean value = _connections.get(mapping);

        if (value != null)
            result = value;

        return result;
    }

    /**
     * Implemented in concrete Entity
     */
    public boolean isPropertyValidated(String property) {
        return false;
    }

    /**
     * Is possible to reload this entity.
     */
    public boolean isReloadEnable() {
        return true;
    }

    /**
     * Implemented the Entity owner of this property
     */
    public void modifyPropertyBehaviorIfNeeded(PropertyBehavior propertyBehavior) {
    }

    /**
     * Handle PropertyBehavior for this entity
     */
    public void onPropertyBehaviorChange(PropertyBehavior propertyBehavior) {
        if (_propertyBehaviorHandler != null)
            _propertyBehaviorHandler.firePropertyBehaviorChanged(propertyBehavior);
    }

    /**
     * Set property change value no validation is performed.
     */
    public void onPropertyChange(String property, Object value) throws Exception {
        // Property listeners are notified first, then the owner is told this child changed.
        if (_propertyChangedHandler != null)
            _propertyChangedHandler.firePropertyChange(property, value);

        if (_ownerEntity != null)
            _ownerEntity.handlePropertyEntityChanged(this);
    }

    public boolean processGpsSupport(Context context, GpsJobComplete gpsJobComplete) throws Exception {
        return false;
    }

    /**
     * Set data after entity was created
     */
    public void setDataAfterCreation(EntityData data) throws Exception {
    }

    public void setUniqueContainerId(int containerId) {
    }

    /**
     * Validate all properties this should be implemented in extended implementation
     */
    public List<PropertyValidation> validate() throws Exception {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        return result;
    }

    protected void handlePropertyEntityChanged(EntityElement entity) throws Exception {
    }

    private void initializeEntityAssociationInfo() {

        // A null map from the provider adds nothing and leaves earlier info in place.
        Map<Integer, String> map = _entityElementAssociationProvider.getAssociationInfo(this);

        if(map != null)
            _entityAssociationInfo.putAll(map);
    }
    private static IEntityElementAssociationProvider _entityElementAssociationProvider;
    /**
     * References to parent entities. Normally one parent with concrete identity.
     */
    protected final List<Entity> _parentEntities = new ArrayList<Entity>();
    protected EntityElement _ownerEntity;
    private final Map<Integer, Pair<Object, EntityElement>> _associatedEntities = new HashMap<>();
    private final Map<Integer, String> _entityAssociationInfo = new HashMap<>();
    private final PropertyBehaviorHandler _propertyBehaviorHandler = new PropertyBehaviorHandler();
    private final PropertyChangeHandler _propertyChangedHandler = new PropertyChangeHandler(this);
    private Entity _entity;
    private EntityIdentity _identity;
    /**
     * New elements start in edit mode unless a subclass or caller sets View.
     */
    protected Integer _entityPurposeId = EntityPurpose.Edit;
    private EntityState _state;
    /**
     * Only connect writes here, always with true.
     */
    private Map<String, Boolean> _connections = new HashMap<String, Boolean>();
    @Nullable
    private EntityElement _additionalFormulaContext;
}
