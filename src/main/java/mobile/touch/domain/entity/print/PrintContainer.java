/*
 * Holds one print container record as a plain entity element. The constructor binds each instance
 * to the print container entity, which is taken once from EntityType. The static find builds an
 * identity keyed "PrintContainerId" and passes it, with that same entity, to EntityElementFinder.
 * All other members only store and return nullable values for base container, entity element,
 * entity, file name, name and realization method, with no checks or derived state.
 */
package mobile.touch.domain.entity.print;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class PrintContainer extends TouchEntityElement
{
    /**
     * Resolved once when the class loads and shared by every instance and by find, so both use the
     * same entity descriptor.
     */
    private static final Entity _entity = EntityType.PrintContainer.getEntity();
    
    private Integer _containerBaseId;
    private Integer _entityElementId;
    private Integer _entityId;
    private String _fileName;
    private String _name;
    private Integer _realizationMethod;

    public PrintContainer()
    {
        super(PrintContainer._entity);
    }
    
    public static PrintContainer find(int printContainerId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("PrintContainerId", printContainerId);
        // A null from the finder passes through the cast as null, so callers must check the result
        // before use.
        return (PrintContainer)EntityElementFinder.find(entityIdentity, PrintContainer._entity);
    }
    
    public Integer getContainerBaseId()
    {
        return _containerBaseId;
    }

    public void setContainerBaseId(Integer containerBaseId)
    {
        _containerBaseId = containerBaseId;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getRealizationMethod()
    {
        return _realizationMethod;
    }

    public void setRealizationMethod(Integer realizationMethod)
    {
        _realizationMethod = realizationMethod;
    }
}
