/*
 * Attribute value whose content is a list of AttributeBinaryValue files, exposed through
 * IBinaryFileCollection so files can be added and removed. createNewBinaryFile appends a file and
 * brings a Deleted attribute back to New or Changed, and deletes and setValue mark the attribute
 * modified. getAllValidValues filters the list by each item's availability rule set, checked
 * against the owner entity. updateDeletedMarker marks the whole attribute Deleted once none of its
 * files remain undeleted.
 */
package mobile.touch.domain.entity.attribute;

import android.support.annotation.NonNull;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binaryedit.IBinaryFileCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.rules.RulesChecker;

public class AttributeHTMLValue extends AttributeValue implements IBinaryFileCollection
{
	/**
	 * The object owns this list instance. The constructor and setValue copy elements into it, so
	 * getValue and getCollection always hand out this same list.
	 */
	private List<AttributeBinaryValue> _value = new ArrayList<AttributeBinaryValue>();
	private int _id;
	
	private static final Entity _entity = EntityType.AttributeValueHTMLPresentation.getEntity();
	
	public AttributeHTMLValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			Integer enabledRuleId, Integer requiredRuleId, List<AttributeBinaryValue> value, String name,
			Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId)
	{
		// logHistory is passed as false, so this attribute keeps no start value.
		super(_entity, parentEntity, AttributeValueType.HTMLPresentation, id, entityId,
				entityElementId, attributeId, attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name,
				sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId, false, sortModeId);
		
		_id = id;
		// Copies the caller's elements rather than keeping their list; a null list throws
		// NullPointerException.
		_value.addAll(value);
	}
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// super.clone is shallow and would share the list, so each item is copied with createCopy
		// into a fresh list.
		AttributeHTMLValue result = (AttributeHTMLValue)super.clone();
		List<AttributeBinaryValue> resultValues = new ArrayList<AttributeBinaryValue>();
		
		for (AttributeBinaryValue value : _value)
		{	 
		    AttributeBinaryValue target = (AttributeBinaryValue) value.createCopy();
		    resultValues.add(target);
		}
		
		result._value = resultValues;
		
		return result;
	}
	@Override
	public IBinaryFile createNewBinaryFile(PhotoFile file, String name, String fileName, Integer sequence) throws Exception 
	{
		// The new item starts with zero ids and takes its type, size and thumbnail from the file;
		// a null sequence throws on intValue().
		AttributeBinaryValue result = new AttributeBinaryValue(this.getOwnerEntity(), 0, 0, 0, 0, null, null, null, 
				null, 0, sequence.intValue(), null, file.getFileType(), (int)file.getFileSize(), 
				name, null, file.getThumbnail(), true, 
				null, null, null, null, null, null, null, AttributeValueType.Binary);
		
		result.setPath(file.getPath());
		result.setFileName(file.getFileName());
		result.setCompressFormat(file.getCompressFormat());
		result.setDoCopy(true);
		
		_value.add(result);
		
		// Adding a file revives a Deleted attribute: with id 0 it becomes New, otherwise Changed.
		if (getState() == EntityState.Deleted)
		{
			if (this.getId().intValue() == 0)
			{
				this.setState(EntityState.New);
			}
			else
			{
				this.setState(EntityState.Changed);
			}
		}
		else
		{
			this.modified();
		}
		
		return result;
	}
	@Override
	public void deleteBinaryFile(IBinaryFile binaryFile) throws Exception 
	{
		// Any other IBinaryFile type is ignored and the attribute is not marked modified.
		if (binaryFile instanceof AttributeBinaryValue)
		{
			AttributeBinaryValue binaryValue = (AttributeBinaryValue)binaryFile;
			
			_value.remove(binaryValue);
			
			this.modified();
		}
	}
	
	@NonNull
	public List<AttributeBinaryValue> getAllValidValues()
	{
		List<AttributeBinaryValue> result = new ArrayList<>();
		
		if (!_value.isEmpty())
		{
			// Items whose rule check throws are logged and skipped, so one failing rule does not
			// stop the rest.
			RulesChecker checker = new RulesChecker(_ownerEntity);
			
			for (AttributeBinaryValue item : _value)
			{
				try
				{
					if (checker.getSingleRuleResult(item.getAvailabilityRuleSetId()))
					{
						result.add(item);
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.logException(ex);
				}
			}
			
			return result;
		}
		else
		{
			return result;
		}
	}
	
	@Override
	public List<? extends IBinaryFile> getCollection()
	{
		return _value;
	}
	@Override
	public String getDisplayValue() 
	{
		return null;
	}
	
	@Override
	public Integer getId()
	{
		return _id;
	}
	
	@Override
	public void setId(Integer id) throws Exception
	{
		super.setId(id);
		
		_id = id;
	}
	
	public Integer getItemCount()
	{
		return _value.size();
	}
	@Override
	public IPhotoHistoryContext getPhotoHistoryContext() 
	{
		return null;
	}
	@Override
	public void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext) 
	{
		// Nie jest używane.
	}
	
	public Integer getUIHasAnyValidValue()
	{
		List<AttributeBinaryValue> allValidValues = getAllValidValues();
		
		// Yields 1 when at least one item passes its rule, else 0; every rule is evaluated on each
		// call.
		return allValidValues.isEmpty() ? 0 : 1;
	}
	@Override
	public List<AttributeBinaryValue> getValue()
	{
		return _value;
	}
	
	/*
	 * Metoda ustawia wartość atrybutu.
	 */
	public void setValue(List<AttributeBinaryValue> value) throws Exception
	{
		// When the caller passes the list from getValue, clearing it first would empty both, so
		// the copy is skipped for the same instance.
		if (value != _value)
		{
			_value.clear();
			_value.addAll(value);
		}
		
		// Notification and modified run even when the same list was passed in.
		this.notifyValueChanged();
		
		this.onPropertyChange("Value", _value);
		
		this.modified();
	}
	
	@Override
	public boolean isMulti()
	{
		return true;
	}
	
	/**
	 * Oznacza atrybut jako usunięty, gdy wszystkie jego pliki są usunięte.
	 */
	@Override
	public void updateDeletedMarker() throws Exception 
	{
		boolean founded = false;
		Iterator<AttributeBinaryValue> iterator = _value.iterator();
		// Stops at the first undeleted item. For example, [Deleted, Changed] stops at the second
		// item and the attribute keeps its state, while an empty list leaves founded false and
		// marks it Deleted.
		while (iterator.hasNext() && !founded)
		{
			AttributeBinaryValue item = iterator.next();
			if(item.getState() != EntityState.Deleted)
			{
				founded = true;
			}
			else
			{
				founded = false;
			}
		}
		
		if (!founded)
		{
			this.setState(EntityState.Deleted);
		}
		
		this.modified();
	}
}
