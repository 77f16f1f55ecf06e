/*
 * An entity element of the Images type that holds an image id, a name, a type id and a list of
 * binary files. It starts in the New state, and the constructor sets every value.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.files.IBinaryFile;

import java.util.ArrayList;
import java.util.List;

public class Images extends EntityElement
{
	private static final Entity _entity = EntityType.Images.getEntity();

	private final List<IBinaryFile> _imageCollection = new ArrayList<IBinaryFile>();
	private final Integer _imageId;
	private final String _name;
	private final Integer _typeId;

	/**
	 * Copies the given files into this element's own list, so later changes to the caller's list
	 * are not seen here. A null list makes addAll throw NullPointerException.
	 */
	public Images(Integer imageId, List<IBinaryFile> imageCollection, String name, Integer typeId) 
	{
		super(EntityState.New, _entity);

		_imageId = imageId;
		_imageCollection.addAll(imageCollection);
		_name = name;
		_typeId = typeId;
	}

	/**
	 * Returns the internal list itself, so callers that change it change this element.
	 */
	public List<IBinaryFile> getImageCollection()
	{
		return _imageCollection;
	}

	/**
	 * Unboxes the Integer id to int, so a null id throws NullPointerException here.
	 */
	public int getImageId()
	{
		return _imageId;
	}

	public String getName()
	{
		return _name;
	}

	public Integer getTypeId()
	{
		return _typeId;
	}
}
