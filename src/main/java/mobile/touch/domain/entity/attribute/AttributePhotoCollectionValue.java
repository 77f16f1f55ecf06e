/*
 * Keeps a multi-valued photo attribute as a list of AttributePhotoValue items and exposes that
 * list through the binary-file collection interface. Adding a photo builds a new item from a
 * PhotoFile and appends it, and deleting one removes it from the list. Each change goes through
 * the inherited state handling so that the owner is marked as changed. Adding a photo revives the
 * collection's own state from Deleted, and updateDeletedMarker sets it back to Deleted once no
 * undeleted item remains. The photo history context is only stored and returned.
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

import neon.core.entity.PhotoHistoryContext;

public class AttributePhotoCollectionValue extends AttributeValue implements IBinaryFileCollection {
	private List<AttributePhotoValue> _value;
	private static final Entity _entity = EntityType.AttributeValuePhotoCollection.getEntity();
	private IPhotoHistoryContext _photoHistoryContext;
	
	public AttributePhotoCollectionValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
			   int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, Integer enabledRuleId,
			   Integer requiredRuleId, List<AttributePhotoValue> value, String name, Integer sequence,
			   Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			   Integer validationRuleSetId, Integer sortModeId) {
		super(_entity, parentEntity, AttributeValueType.PhotoCollection, id, entityId, entityElementId, attributeId, attributeAssignmentId,
				attributeEntryId, enabledRuleId, requiredRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
				visibileRuleSetId, validationRuleSetId, false, sortModeId);	
		// The caller's items are copied into a list this object owns, so later changes to the
		// caller's list do not reach it; a null list makes addAll throw NullPointerException.
		_value = new ArrayList<AttributePhotoValue>();
		_attributeType = AttributeValueType.PhotoCollection;
		_value.addAll(value);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		// super.clone() is a shallow copy whose _value would be the same list object as this
		// one's, so the loop below gives the clone its own list.
		AttributePhotoCollectionValue result = (AttributePhotoCollectionValue) super.clone();

		List<AttributePhotoValue> resultValues = new ArrayList<AttributePhotoValue>();
		
		for (Iterator<AttributePhotoValue> iterator = _value.iterator(); iterator.hasNext();) {
			AttributePhotoValue value = iterator.next();
			// Each item is replaced by its createCopy() result, so adding, removing or editing
			// items on the clone leaves this object's items alone.
			AttributePhotoValue target = (AttributePhotoValue) value.createCopy();
			resultValues.add(target);
		}
		
		result._value = resultValues;
		
		return result;
	}
	
	@Override
	public IBinaryFile createNewBinaryFile(PhotoFile photoFile, String name, String fileName, Integer sequence) throws Exception {

		// This matches the 26-argument AttributePhotoValue constructor, which defaults the
		// compress format to JPEG. It uses id 0, hasValue true and no attribute sequence, and puts
		// the given sequence into sequenceForBinary, which is what AttributePhotoValue.getSequence
		// returns. The file size is narrowed from long to int.
		AttributePhotoValue result = new AttributePhotoValue(getOwnerEntity(), 0, 0, 0, 0, null, null, null, null, 0, sequence, null, photoFile.getFileType(),
															(int)photoFile.getFileSize(), name, photoFile.getThumbnail(), null, null, true,
															null, null, null, null, photoFile.getCreateDate(), null, null);
		
		result.setPath(photoFile.getPath());
		result.setFileName(photoFile.getFileName());
		
		_value.add(result);
		
		// A collection marked Deleted is revived when a photo is added: New if it was never stored
		// (id 0), otherwise Changed. Only the non-deleted branch calls modified().
		if (getState() == EntityState.Deleted)
		{
			if (this.getId() == 0)
			{	
				setState(EntityState.New);	
			}	
			else
			{	
				setState(EntityState.Changed);
			}	
		}
		else
		{
			modified();
		}
		
		return result;
	}

	@Override
	public void deleteBinaryFile(IBinaryFile photoFile) throws Exception {
		// Arguments of any other IBinaryFile type are ignored and nothing is marked modified.
		// remove() matches by equals and does nothing if the item is absent.
		if (photoFile instanceof AttributePhotoValue)
		{
	        _value.remove(photoFile);
	        modified();
		}
	}

	@Override
	public List<? extends IBinaryFile> getCollection() {
		// The live internal list is returned, so callers that change it change this attribute
		// without any state update.
		return _value;
	}

	@Override
	public String getDisplayValue() {
		// A photo collection has no text form.
		return null;
	}

	public Integer getItemCount() {
		return _value.size();
	}

	@Override
	public IPhotoHistoryContext getPhotoHistoryContext() {
		return _photoHistoryContext;
	}

	public void setPhotoHistoryContext(PhotoHistoryContext photoHistoryContext) {
		this._photoHistoryContext = photoHistoryContext;
	}
	
	@Override
	public List<AttributePhotoValue> getValue() {
		return _value;
	}

	public void setValue(List<AttributePhotoValue> value) throws Exception{
		// The items are copied before the list is cleared, so passing this object's own list from
		// getValue() keeps its items.
		List<AttributePhotoValue> newValue = new ArrayList<AttributePhotoValue>(value);
		_value.clear();
		
		_value.addAll(newValue);
		
		// Listeners are notified first, then the "Value" property change is raised with the new
		// list, and only then is the entity marked modified.
		notifyValueChanged();
		
		onPropertyChange("Value", _value);
		
		modified();
	}

	@Override
	public boolean isMulti() {
		return true;
	}

	public void setDoCopy(boolean doCopy){
		// Only the items present now are updated; photos added later keep their own setting.
		for(AttributePhotoValue attributePhotoValue : _value){
			attributePhotoValue.setDoCopy(doCopy);
		}
	}

	@Override
	public void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext) {
		_photoHistoryContext = photoHistoryContext;
	}
	
	@Override
	public void updateDeletedMarker() throws Exception
	{
		boolean founded = false;
		
		// The loop stops at the first item not in Deleted state, so founded ends true if any item
		// is still alive. Example: [Deleted, Changed] sets it true on the second item. An empty
		// list leaves it false, so the collection is marked Deleted.
		for(Iterator<AttributePhotoValue> iterator = _value.iterator(); iterator.hasNext() && founded == false; )
		{
			AttributePhotoValue item = iterator.next();
			
			if (item.getState() != EntityState.Deleted)
			{
				founded = true;
			}
			else
			{
				founded = false;
			}
		}
		
		if (founded == false)
		{
			setState(EntityState.Deleted);
		}
		
		// modified() runs whether or not the state was changed above.
		modified();
	}
}
