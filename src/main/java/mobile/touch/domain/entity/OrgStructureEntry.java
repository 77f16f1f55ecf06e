/*
 * Models one node of an organisation structure, with its entry id, level id, level number, level
 * name, name and parent id, loaded by entry id through EntityElementFinder. It plugs into the
 * attribute support of its base class in two ways: attribute definitions are keyed on the
 * OrgStructureLevel entity and this entry's level id, while attribute values are keyed on this
 * entity and the entry id. The repository the base class needs is obtained lazily from
 * RepositoryFactory and cached.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.OrgStructureEntryRepository;
import mobile.touch.repository.RepositoryFactory;

public class OrgStructureEntry extends AttributeSupportBaseEntityElement
{

	private static final Entity _entity;
	
	static
	{
		_entity = EntityType.OrgStructureEntry.getEntity();
	}

	private OrgStructureEntryRepository _orgStructureEntryRepository;
	
	private int _orgStructureEntryId;
	
	private int _orgStructureLevelId;

    private int _orgStructureLevel;

	private String _orgStructureLevelName; 

    private String _name;

	private Integer _parentId;

	/**
	 * The id, level id and level arguments are unboxed into int fields, so passing null for any of
	 * them throws NullPointerException. The parent id stays an Integer and may be null.
	 */
	public OrgStructureEntry(Integer orgStructureEntryId, Integer orgStructureLevelId, Integer orgStructureLevel, String orgStructureLevelName, String name, Integer parentId)
	{
		super(_entity, null);
		
		_orgStructureEntryId = orgStructureEntryId;
		_orgStructureLevelId = orgStructureLevelId;
		_orgStructureLevel = orgStructureLevel;
		_orgStructureLevelName = orgStructureLevelName;
		_name = name;
		_parentId = parentId;
	}
	
	public static OrgStructureEntry find(int orgStructureEntryId)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("OrgStructureEntryId", orgStructureEntryId);
		return (OrgStructureEntry) EntityElementFinder.find(entityIdentity, OrgStructureEntry._entity);
	}

	/**
	 * Attribute definitions are owned by the structure level, not by this entry, so entries on the
	 * same level id resolve the same definitions.
	 */
	@Override
	public Integer getAttributeEntityElementId()
			throws Exception
	{
		return _orgStructureLevelId;
	}

	@Override
	public Integer getAttributeEntityId()
			throws Exception
	{
		return EntityType.OrgStructureLevel.getValue();
	}

	/**
	 * Attribute values, by contrast, are stored against this individual entry.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _orgStructureEntryId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return this.getEntity().getId();
	}
	
	/**
	 * Pobiera nazwę organizacji, oddziału oferty.
	 * @return Nazwa organizacji, oddziału oferty.
	 */
	public String getName()
	{
		return _name;
	}
	
	public int getOrgStructureEntryId()
	{
		return _orgStructureEntryId;
	}
	
	public int getOrgStructureLevel()
	{
		return _orgStructureLevel;
	}
	
	public int getOrgStructureLevelId()
	{
		return _orgStructureLevelId;
	}
	
	public String getOrgStructureLevelName()
	{
		return _orgStructureLevelName;
	}
	
	public Integer getParentId()
	{
		return _parentId;
	}
	
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
			throws Exception
	{
		return this.getOrgStructureEntryRepository();
	}

	/**
	 * Created on first use and then reused. The cast throws ClassCastException if the factory
	 * returns another repository type for this entity.
	 */
	private OrgStructureEntryRepository getOrgStructureEntryRepository()
			throws Exception
	{
		if (_orgStructureEntryRepository == null)
		{
			RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
			_orgStructureEntryRepository = (OrgStructureEntryRepository)
					repositoryFactory.getEntityRepository(OrgStructureEntry._entity);
		}

		return _orgStructureEntryRepository;
	}
}
