/*
 * Holds an attribute value made of a list of binary items and exposes it as an
 * IBinaryFileCollection. New items come from PhotoFile objects through createNewBinaryFile,
 * removals go through deleteBinaryFile, and each change marks the element modified. The entity
 * state follows the items: adding to a deleted collection revives it, while updateDeletedMarker
 * sets Deleted once no item is left undeleted. clone gives the copy its own list of item copies.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binaryedit.IBinaryFileCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;

public class AttributeBinaryCollectionValue extends AttributeValue implements IBinaryFileCollection {

    private static final Entity _entity = EntityType.BinaryCollectionAttributeValue.getEntity();

    private List<AttributeBinaryValue> _value = new ArrayList<AttributeBinaryValue>();
    
    /**
     * Mirrors the id given to the base class; setId updates both, so getId stays in step.
     */
    private int _id;

    public AttributeBinaryCollectionValue(EntityElement parentEntity, int id, int entityId, int entityElementId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, Integer enabledRuleId, Integer requiredRuleId, List<AttributeBinaryValue> value, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId) {

        super(AttributeBinaryCollectionValue._entity, parentEntity, AttributeValueType.BinaryCollection, id, entityId, entityElementId, attributeId, attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId, false, sortModeId);

        _id = id;
        // Copies the caller's items into this object's own list, so later changes to the caller's
        // list do not show here; a null list throws NullPointerException.
        _value.addAll(value);
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException {

        // The new list of createCopy results built below replaces whatever list the base clone
        // left in the result, so the result never shares this object's list.
        AttributeBinaryCollectionValue result = (AttributeBinaryCollectionValue) super.clone();

        List<AttributeBinaryValue> resultValues = new ArrayList<AttributeBinaryValue>();
        for (AttributeBinaryValue value : _value) {

            AttributeBinaryValue target = (AttributeBinaryValue) value.createCopy();
            resultValues.add(target);
        }

        result._value = resultValues;

        return result;
    }

    @Override
    public IBinaryFile createNewBinaryFile(PhotoFile file, String name, String fileName, Integer sequence)
        throws Exception {

        // The ids are 0 and most references are null, so the item starts out unsaved; the long
        // file size is narrowed to int, which keeps only its low 32 bits.
        AttributeBinaryValue result = new AttributeBinaryValue(this.getOwnerEntity(), 0, 0, 0, 0, null, null, null, null, 0, sequence, null, file.getFileType(), (int) file.getFileSize(), name, null, file.getThumbnail(), true, null, null, null, null, null, null, null, AttributeValueType.Binary);
        result.setPath(file.getPath());
        result.setFileName(file.getFileName());
        result.setCompressFormat(file.getCompressFormat());
        result.setDoCopy(true);

        _value.add(result);

        // A deleted collection that gains an item must be stored again: id 0 means it was never
        // saved, so it becomes New, and otherwise it becomes Changed.
        if (this.getState() == EntityState.Deleted) {
            if (this.getId() == 0)
                this.setState(EntityState.New);
            else
                this.setState(EntityState.Changed);
        } else {
            this.modified();
        }

        return result;
    }

    @Override
    public void deleteBinaryFile(IBinaryFile binaryFile)
        throws Exception {

        // Other IBinaryFile types are ignored without marking a change; removal uses equals and
        // drops the first match.
        if (binaryFile instanceof AttributeBinaryValue) {
            _value.remove(binaryFile);
            this.modified();
        }
    }

    @Override
    public List<? extends IBinaryFile> getCollection() {

        return _value;
    }

    @Override
    public String getDisplayValue() {

        return null;
    }
    
    @Override
    public Integer getId() {
        return _id;
    }
    
    @Override
    public void setId(Integer id) throws Exception {
        super.setId(id);
        _id = id;
    }

    public Integer getItemCount() {

        return _value.size();
    }

    @Override
    public IPhotoHistoryContext getPhotoHistoryContext() {

        return null;
    }

    @Override
    public void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext) {

    }

    @Override
    public List<AttributeBinaryValue> getValue() {

        return _value;
    }

    public void setValue(List<AttributeBinaryValue> value)
        throws Exception {

        // Without this check, passing this object's own list would clear it before addAll reads
        // it, leaving it empty.
        if (value != _value) {
            _value.clear();
            _value.addAll(value);
        }

        // The notifications and modified run even when the same list was passed back.
        this.notifyValueChanged();
        this.onPropertyChange("Value", _value);
        this.modified();
    }

    @Override
    public boolean isMulti() {

        return true;
    }

    // Marks the whole collection as deleted once none of its items remains undeleted.
    @Override
    public void updateDeletedMarker()
        throws Exception {

        boolean founded = false;

        Iterator<AttributeBinaryValue> iterator = _value.iterator();
        // The loop stops at the first item not in Deleted state; an empty list never enters it, so
        // an empty collection is marked Deleted too.
        while (iterator.hasNext() && !founded) {

            AttributeBinaryValue item = iterator.next();

            if (item.getState() != EntityState.Deleted)
                founded = true;
            else
                founded = false;
        }

        if (!founded) {
            this.setState(EntityState.Deleted);
        }

        // Runs whether or not the state changed.
        this.modified();
    }
}
