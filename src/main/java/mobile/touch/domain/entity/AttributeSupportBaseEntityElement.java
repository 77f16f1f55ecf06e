/*
 * Abstract base for persisted entity elements that keep attribute values in eight maps keyed by
 * attribute id. The maps form two groups that load separately and lazily: simple, one-of-many and
 * many-of-many through loadAttributes, and binary, binary-collection, HTML, photo and
 * photo-collection through loadBinaryAttributes. Subclasses supply the repository and the entity
 * ids, and the repository is handed this element to load, copy or merge. The public putAll methods
 * and loaded-flag setters let the maps be filled and marked loaded from outside the class. A
 * reload listener runs after each group loads, and copyAttributes runs the general listener after
 * copying from a template.
 */
package mobile.touch.domain.entity;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.IAttributeSupport;
import mobile.touch.domain.entity.attribute.OnReloadAttributes;
import mobile.touch.domain.entity.attribute.OnReloadBinaryAttributes;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.entity.IDynamicField;
import neon.core.entity.IDynamicFieldSupport;
import neon.core.entity.PhotoHistoryContext;

public abstract class AttributeSupportBaseEntityElement extends TouchPersistanceEntityElement
                                                        implements IAttributeSupport, IDynamicFieldSupport
{
    /**
     * Called after the binary group loads; the other listener covers the non-binary group and
     * copyAttributes.
     */
    protected OnReloadBinaryAttributes _onReloadBinaryAttributes;

    public void copyAttributes(AttributeSupportBaseEntityElement template) throws Exception
    {
        AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

        // Clearing first means attributes the template lacks do not survive the copy; the loaded
        // flags are left as they are.
        clearAllAttributes();

        attributeSupportBaseRepository.copyAttributes(this, template);

        // Runs the general reload listener; the binary listener is not called here.
        if (_onReloadAttributes != null)
        {
            _onReloadAttributes.onReload();
        }
    }

    //region Fields

    protected final Map<Integer, AttributeValue> _simpleAttributes =
            new HashMap<Integer, AttributeValue>();
    protected final Map<Integer, AttributeOneOfManyValue> _oneOfManyAttributes =
            new HashMap<Integer, AttributeOneOfManyValue>();
    protected final Map<Integer, AttributeManyOfManyValue> _manyOfManyAttributes =
            new HashMap<Integer, AttributeManyOfManyValue>();
    protected final Map<Integer, AttributeBinaryValue> _binaryAttributes =
            new HashMap<Integer, AttributeBinaryValue>();
    protected final Map<Integer, AttributeBinaryCollectionValue> _binaryCollectionAttributes =
            new HashMap<Integer, AttributeBinaryCollectionValue>();
    protected final Map<Integer, AttributeHTMLValue> _htmlAttributes =
        new HashMap<Integer, AttributeHTMLValue>();
    protected final Map<Integer, AttributePhotoValue> _photoAttributes =
            new HashMap<Integer, AttributePhotoValue>();
    protected final Map<Integer, AttributePhotoCollectionValue> _photoCollectionAttributes =
            new HashMap<Integer, AttributePhotoCollectionValue>();
    protected OnReloadAttributes _onReloadAttributes;

    /**
     * No load method in this class sets these to true; until setDidLoadedAttributes(true) or
     * setDidLoadedBinaryAttributes(true) is called, each getter call clears and reloads its group.
     */
    protected boolean _didLoadedAttributes;
    protected boolean _didLoadedBinaryAttributes;

    private AttributeHTMLValue _htmlPresentation;

    //endregion

    //region Constructors

    public AttributeSupportBaseEntityElement(Entity entity, EntityElement parentEntity)
    {
        super(entity, parentEntity);
    }

    //endregion

    //region Getters / Setters

    @Override
    public final Map<Integer, AttributeValue> getAllAttributes() throws Exception
    {
        // A new map, so adding to or removing from it leaves this element's maps unchanged, though
        // the value objects are shared.
        Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

        if (!_didLoadedAttributes)
        {
            loadAttributes();
        }

        if (!_didLoadedBinaryAttributes)
        {
            loadBinaryAttributes();
        }

        // Later putAll calls overwrite earlier ones, so an id held in two maps would take the HTML
        // map's value here, while getAttributeValue takes the simple map's value first.
        result.putAll(_simpleAttributes);
        result.putAll(_oneOfManyAttributes);
        result.putAll(_manyOfManyAttributes);
        result.putAll(_binaryAttributes);
        result.putAll(_binaryCollectionAttributes);
        result.putAll(_photoAttributes);
        result.putAll(_photoCollectionAttributes);
        result.putAll(_htmlAttributes);

        return result;
    }

    @Override
    public final Object getAttributeAttributeValue(Integer attributeId, Integer featureAttributeId) throws Exception
    {
        AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

        return attributeSupportBaseRepository.getAttributeAttributeValue(this, attributeId, featureAttributeId);
    }

    /**
     * Returns attribute value for attributeId.
     *
     * @param attributeId Attribute id.
     *
     */
    public final AttributeValue getAttributeValue(Integer attributeId)  throws Exception
    {
        AttributeValue result = null;

        // Each getter runs its group's load check, so this may trigger repository loads; the first
        // map holding the id wins, and null means none holds it.
        if (this.getSimpleAttributes().containsKey(attributeId))
        {
            result = _simpleAttributes.get(attributeId);
        }
        else if (this.getOneOfManyAttributes().containsKey(attributeId))
        {
            result = _oneOfManyAttributes.get(attributeId);
        }
        else if (this.getManyOfManyAttributes().containsKey(attributeId))
        {
            result = _manyOfManyAttributes.get(attributeId);
        }
        else if (this.getBinaryAttributes().containsKey(attributeId))
        {
            result = _binaryAttributes.get(attributeId);
        }
        else if (this.getBinaryCollectionAttributes().containsKey(attributeId))
        {
            result = _binaryCollectionAttributes.get(attributeId);
        }
        else if (this.getPhotoAttributes().containsKey(attributeId))
        {
            result = _photoAttributes.get(attributeId);
        }
        else if (this.getPhotoCollectionAttributes().containsKey(attributeId))
        {
            result = _photoCollectionAttributes.get(attributeId);
        }
        else if (this.getHTMLAttributes().containsKey(attributeId))
        {
            result = _htmlAttributes.get(attributeId);
        }

        return result;
    }

    @Override
    public final Map<Integer, AttributeBinaryValue> getBinaryAttributes() throws Exception
    {
        // Each binary-group getter runs the binary load check before returning its map.
        loadBinaryAttributes();

        return _binaryAttributes;
    }

    @Override
    public final Map<Integer, AttributeBinaryCollectionValue> getBinaryCollectionAttributes() throws Exception
    {
        loadBinaryAttributes();

        return _binaryCollectionAttributes;
    }

    public final boolean getDidLoadedAttributes()
    {
      return _didLoadedAttributes;
    }
    public final void setDidLoadedAttributes(boolean value)
    {
      _didLoadedAttributes = value;
    }

    public final boolean getDidLoadedBinaryAttributes()
    {
      return _didLoadedBinaryAttributes;
    }
    public final void setDidLoadedBinaryAttributes(boolean value)
    {
      _didLoadedBinaryAttributes = value;
    }

    /**
     * Returns dynamic field for attributeId.
     *
     * @param attributeId Attribute id.
     *
     */
    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        return null;
    }

    /**
     * Returns dynamic field value.
     */
    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        return null;
    }

    /**
     * Together with getAttributeEntityId and getAttributeValueEntityId, a null here makes both
     * load methods return without loading.
     */
    public abstract Integer getAttributeEntityElementId() throws Exception;

    public abstract Integer getAttributeValueEntityId();

    public abstract Integer getAttributeValueEntityElementId();

    @Override
    public final Map<Integer, AttributeHTMLValue> getHTMLAttributes() throws Exception
    {
        loadBinaryAttributes();

        return _htmlAttributes;
    }

    @Nullable
    public AttributeHTMLValue getHTMLPresentation()
            throws Exception
    {
        // Kept after the first non-null result; a null from the repository is fetched again on the
        // next call, and setHtmlPresentation replaces the kept value.
        if (_htmlPresentation == null)
        {
            AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

            _htmlPresentation = attributeSupportBaseRepository.findHTMLPresentation(this);
        }

        return _htmlPresentation;
    }

    /**
     * Returns null here and is not final, so subclasses can supply these ids.
     */
    public Integer getHTMLPresentationAttributeEntityElementId() throws Exception
    {
        return null;
    }

    public Integer getHTMLPresentationAttributeEntityId() throws Exception
    {
        return null;
    }

    public int getHTMLPresentationEntityId() throws Exception
    {
        // Uses this element's own entity id.
        return getEntity().getId();
    }

     /**
      * Returns null here, as does getPhotoHistoryContext; neither is final.
      */
     public Integer getLimitPhotoHour() throws Exception {
        return null;
    }

    @Override
    public final Map<Integer, AttributeManyOfManyValue> getManyOfManyAttributes()
            throws Exception
    {
        loadAttributes();

        return _manyOfManyAttributes;
    }

    @Override
    public final Map<Integer, AttributeOneOfManyValue> getOneOfManyAttributes() throws Exception
    {
        loadAttributes();

        return _oneOfManyAttributes;
    }

    @Override
    public final Map<Integer, AttributePhotoValue> getPhotoAttributes() throws Exception
    {
        loadBinaryAttributes();

        return _photoAttributes;
    }

    @Override
    public final Map<Integer, AttributePhotoCollectionValue> getPhotoCollectionAttributes() throws Exception
    {
        loadBinaryAttributes();

        return _photoCollectionAttributes;
    }

    public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue) throws Exception
    {
        return null;
    }

    @Override
    public final Map<Integer, AttributeValue> getSimpleAttributes() throws Exception
    {
        loadAttributes();

        return _simpleAttributes;
    }

    public int getUIHasHTMLAttributes() throws Exception
    {
        AttributeHTMLValue attributeHTMLValue = this.getHTMLPresentation();

        // 0 when there is no HTML presentation; otherwise the presentation's own value.
        return attributeHTMLValue == null ? 0 : attributeHTMLValue.getUIHasAnyValidValue();
    }

    public void mergeAttributes(AttributeSupportBaseEntityElement template) throws Exception
    {
        AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

        // Both sides come from getAllAttributes, which loads both groups of each element first;
        // the maps passed are new maps, but their values are the elements' own objects.
        attributeSupportBaseRepository.mergeAttributes(this.getAllAttributes(), template.getAllAttributes());
    }

    /**
     * Adds or replaces entries without clearing, so entries already held stay unless overwritten
     * by the same id.
     */
    public final void putAllBinaryAttributes(Map<Integer, AttributeBinaryValue> attributes)
    {
        _binaryAttributes.putAll(attributes);
    }

    public final void putAllBinaryCollectionAttributes(Map<Integer, AttributeBinaryCollectionValue> attributes)
    {
        _binaryCollectionAttributes.putAll(attributes);
    }

    public final void putAllHTMLAttributes(Map<Integer, AttributeHTMLValue> attributes)
    {
        _htmlAttributes.putAll(attributes);
    }

    public final void putAllManyOfManyAttributes(Map<Integer, AttributeManyOfManyValue> attributes)
    {
        _manyOfManyAttributes.putAll(attributes);
    }

    public void putAllOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> attributes)
    {
        _oneOfManyAttributes.putAll(attributes);
    }

    public final void putAllPhotoAttributes(Map<Integer, AttributePhotoValue> attributes)
    {
        _photoAttributes.putAll(attributes);
    }

    public final void putAllPhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> attributes)
    {
        _photoCollectionAttributes.putAll(attributes);
    }

    public final void putAllSimpleAttributes(Map<Integer, AttributeValue> attributes)
    {
        _simpleAttributes.putAll(attributes);
    }

    public void setHtmlPresentation(AttributeHTMLValue htmlPresentation)
    {
        _htmlPresentation = htmlPresentation;
    }

    public void setOnReloadAttributes(OnReloadAttributes onReloadAttributes)
    {
        _onReloadAttributes = onReloadAttributes;
    }

    public void setOnReloadBinaryAttributes(OnReloadBinaryAttributes onReloadBinaryAttributes)
    {
        _onReloadBinaryAttributes = onReloadBinaryAttributes;
    }

    //endregion

    //region Protected methods

    //region Abstract
    public abstract Integer getAttributeEntityId() throws Exception;

    protected abstract AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception;

    //endregion

    //region Regular

    protected void afterLoadAttributes() throws Exception
    {

    }

    protected void afterLoadBinaryAttributes()
    {

    }

    protected void loadAttributes() throws Exception
    {
        if (!_didLoadedAttributes)
        {
            // If any of these three ids is null, nothing loads and the maps keep their current
            // content; getAttributeValueEntityElementId is not checked.
            if (getAttributeEntityId() == null ||
                    getAttributeEntityElementId() == null ||
                    getAttributeValueEntityId() == null)
            {
                return;
            }

            AttributeSupportBaseRepository attributeSupportBaseRepository = this.getAttributeSupportBaseRepository();

            // Only this group's maps are cleared, so binary-group values survive a non-binary
            // load.
            _simpleAttributes.clear();
            _oneOfManyAttributes.clear();
            _manyOfManyAttributes.clear();

            // The hook and then the listener run after the repository returns, so both see the
            // loaded maps.
            attributeSupportBaseRepository.loadAttributes(this);

            afterLoadAttributes();

            if (_onReloadAttributes != null)
            {
                _onReloadAttributes.onReload();
            }
        }
    }

    protected void loadBinaryAttributes() throws Exception
    {
        if (!_didLoadedBinaryAttributes)
        {
            if (this.getAttributeEntityId() == null ||
                    this.getAttributeEntityElementId() == null ||
                    this.getAttributeValueEntityId() == null)
            {
                return;
            }

            AttributeSupportBaseRepository attributeSupportBaseRepository = this.getAttributeSupportBaseRepository();

            // Clears only the five binary-group maps.
            _binaryAttributes.clear();
            _binaryCollectionAttributes.clear();
            _htmlAttributes.clear();
            _photoAttributes.clear();
            _photoCollectionAttributes.clear();

            attributeSupportBaseRepository.loadBinaryAttributes(this);

            afterLoadBinaryAttributes();

            if (_onReloadBinaryAttributes != null)
            {
                _onReloadBinaryAttributes.onReload();
            }
        }
    }

    protected void reloadAttributes() throws Exception
    {
        // Clearing the flag forces a repository load, provided the three ids checked in
        // loadAttributes are non-null.
        this.setDidLoadedAttributes(false);

        this.loadAttributes();
    }

    protected void reloadBinaryAttributes() throws Exception
    {
        this.setDidLoadedBinaryAttributes(false);
        this.loadBinaryAttributes();
    }

    //endregion

    //endregion

    //region Private methods

    private void clearAllAttributes()
    {
        // Empties all eight maps without touching the loaded flags or the kept HTML presentation.
        _simpleAttributes.clear();
        _oneOfManyAttributes.clear();
        _manyOfManyAttributes.clear();
        _binaryAttributes.clear();
        _binaryCollectionAttributes.clear();
        _htmlAttributes.clear();
        _photoAttributes.clear();
        _photoCollectionAttributes.clear();
    }

    //endregion
}
