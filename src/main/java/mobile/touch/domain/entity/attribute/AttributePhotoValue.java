/*
 * Represents one photo stored as a binary attribute value. It also serves as a one-element
 * binary-file collection, so a single photo and AttributePhotoCollectionValue answer the same
 * interface. The shorter constructors chain into the full one, defaulting the compress format to
 * JPEG and, in the shortest, the attribute sequence to 1. Deletion is recorded only through the
 * entity state. Reading and writing the sequence goes to sequenceForBinary, which lets
 * AttributePhotoValueComparator order photos by their binary sequence.
 */
package mobile.touch.domain.entity.attribute;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import zallatia.common.Date;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.files.IBinaryFile;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;

public class AttributePhotoValue extends AttributeBinaryValue {
	/**
	 * Entity descriptor used by find() to look the value up.
	 */
	private static final Entity _entity = EntityType.AttributeValuePhoto.getEntity();
	private CompressFormat _compressFormat;
	
	public AttributePhotoValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
							   int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
					   Integer enabledRuleId, Integer requiredRuleId, int attributeValueId,
					   int sequenceForBinary, String description, String fileType, int size,
					   String name, Bitmap thumbnail, String attributeName, Integer sequence,
					   boolean hasValue, Integer defaultValueAlgorithmId, 
					   Integer validationAlgorithmId, Integer visibileRuleSetId, 
					   CompressFormat compressFormat, Integer validationRuleSetId, Date createDate,
					   Integer sortModeId, Integer availabilityRuleSetId) {
		super(parentEntity, id, entityId, entityElementId, attributeId, attributeAssignmentId, 
			  attributeEntryId, enabledRuleId, requiredRuleId, attributeValueId,
			  sequenceForBinary, description, fileType, size, name, attributeName, 
			  thumbnail, sequence, hasValue, defaultValueAlgorithmId, 
			  validationAlgorithmId, visibileRuleSetId, validationRuleSetId,
			  createDate, sortModeId, availabilityRuleSetId, AttributeValueType.Photo);
		
		_attributeType = AttributeValueType.Photo;
		_compressFormat = compressFormat;
		_parentEntities.add(EntityType.BinaryAttributeValue.getEntity());
	}	
	
	public AttributePhotoValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
			   int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
	   		   Integer enabledRuleId, Integer requiredRuleId, int attributeValueId,
	   		   int sequenceForBinary, String description, String fileType, int size,
	   		   String name, Bitmap thumbnail, String attributeName, Integer sequence,
	   		   boolean hasValue, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
	   		   Integer visibileRuleSetId, Integer validationRuleSetId, Date createDate,
	   		   Integer sortModeId,  Integer availabilityRuleSetId){
		
		// Same as the full constructor, with CompressFormat.JPEG as the compress format.
		this(parentEntity, id, entityId, entityElementId, attributeId, 
			 attributeAssignmentId, attributeEntryId,
			 enabledRuleId, requiredRuleId, attributeValueId,
			 sequenceForBinary, description, fileType, size,
			 name, thumbnail, attributeName, sequence,
			 hasValue, defaultValueAlgorithmId, validationAlgorithmId,
			 visibileRuleSetId, CompressFormat.JPEG, validationRuleSetId, createDate, sortModeId, availabilityRuleSetId);     
	}
	
	public AttributePhotoValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
							   int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
							   Integer enabledRuleId, Integer requiredRuleId, int attributeValueId,
							   int sequenceForBinary, String description, String fileType, int size,
							   String name, Bitmap thumbnail, String attributeName,
							   boolean hasValue, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
							   Integer visibileRuleSetId, Integer validationRuleSetId, Date createDate,
							   Integer sortModeId, Integer availabilityRuleSetId){
		
		// The attribute sequence is fixed to 1; sequenceForBinary still comes from the caller.
		this(parentEntity,id, entityId, entityElementId, attributeId, 
			 attributeAssignmentId, attributeEntryId,
			 enabledRuleId, requiredRuleId, attributeValueId,
			 sequenceForBinary, description,fileType, size,
			 name, thumbnail, attributeName, 1,
			 hasValue, defaultValueAlgorithmId, validationAlgorithmId,
			 visibileRuleSetId, validationRuleSetId, createDate, sortModeId, availabilityRuleSetId);
	}
	
	public static AttributePhotoValue find(int id) throws Exception {
		// The lookup key is the AttributeValueId column. The cast throws ClassCastException if the
		// finder returns another element type, and a null result passes through as null.
		EntityIdentity entityIdentity = new EntityIdentity("AttributeValueId", id);
		return (AttributePhotoValue) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	@Override
	public IBinaryFile createNewBinaryFile(PhotoFile photoFile, String name, String fileName, Integer sequence) throws Exception {
		// Unlike the collection, this overwrites the fields of this object in place and returns
		// this, so a single photo attribute holds at most one file. The compress format is taken
		// from the PhotoFile here rather than defaulted.
		setName(name);
		setFileType(photoFile.getFileType());
		setSequence(sequence);
		setThumbnail(photoFile.getThumbnail());
		setSize((int)photoFile.getFileSize());
		setPath(photoFile.getPath());
		setFileName(photoFile.getFileName());
		setCompressFormat(photoFile.getCompressFormat());
		setCreateDate(photoFile.getCreateDate());
		setHasValue(true);

		// Re-adding a photo after deletion revives the entity: New when never stored (id 0),
		// otherwise Changed. modified() below runs in every case.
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
		
		modified();
		
		return this;
	}

	@Override
	public void deleteBinaryFile(IBinaryFile photoFile) throws Exception {
		// The argument is not used; this object marks itself Deleted whatever file is passed.
		setState(EntityState.Deleted);
		modified();
	}

	@Override
	public List<? extends IBinaryFile> getCollection() {
		List<AttributePhotoValue> result = new ArrayList<AttributePhotoValue>(1);
		
		// The single item is listed when it has a value or already has a stored binary id. Entity
		// state is not checked, so a Deleted photo with a nonzero binary id is still returned.
		if (hasValue() == true || getAttributeValueBinaryId() != 0)
		{
			result.add(this);
		} 
		
		return result;
	}

	@Override
	public CompressFormat getCompressFormat() {
		return _compressFormat;
	}

	@Override
	public void setCompressFormat(CompressFormat compressFormat) {
		_compressFormat = compressFormat;
	}

	@Override
	public Integer getSequence() {
		// The sequence is stored in sequenceForBinary, not in the attribute sequence passed to the
		// constructor.
		return getSequenceForBinary();
	}

	@Override
	public void setSequence(Integer sequence) throws Exception{
		setSequenceForBinary(sequence);
	}

	@Override
	public boolean isDeleted() {
		return (getState() == EntityState.Deleted);
	}

	@Override
	public void setIsDeleted(boolean isDeleted) {
		if (isDeleted)
		{
			setState(EntityState.Deleted);
		}
		else if (getState() == EntityState.Deleted)
		{
			// Undeleting restores New for id 0 and Changed for any other id. setIsDeleted(false)
			// on an item that is not Deleted changes nothing.
			setState(this.getId() == 0 ? EntityState.New : EntityState.Changed);
		}
	}
	
	@Override
	public void updateDeletedMarker() throws Exception
	{
		// Unlike the collection, this marks the value Deleted without checking anything.
		setState(EntityState.Deleted);
		modified();
	}
}
