/*
 * Lists container connection kinds by numeric id and maps an id back to its constant through a
 * table filled once when the enum is initialized; getDefinition returns null for an unlisted id,
 * not Unknown.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Typ połączenia kontenera, które definiuje jednoznacznie polecenie do wykonania za zdarzeniem na kontenerze
 */
public enum ContainerBussinessDefinition 
{	
	Unknown(-1),
	DocumentWizards(21)
	;
	
	private static final Map<Integer, ContainerBussinessDefinition> _lookup = new HashMap<Integer, ContainerBussinessDefinition>();

    static
    {
        for(ContainerBussinessDefinition attr : EnumSet.allOf(ContainerBussinessDefinition.class))
             _lookup.put(attr.getId(), attr);
    }

    int _id;
    
    private ContainerBussinessDefinition(int id)
    {
    	_id = id;
    }
    
    public static ContainerBussinessDefinition getDefinition(int id)
    {
    	return _lookup.get(id);
    }
    
    public int getId()
    {
    	return _id;
    }
}
