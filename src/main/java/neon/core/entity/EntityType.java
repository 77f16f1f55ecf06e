/*
 * Enumerates entity kinds, each tied to a signed integer code and to one Entity object built from
 * that code when the constant is created. The static map lets getType turn a code back into its
 * constant. Element classes such as Images, Period and NeoNCache fetch the shared Entity through
 * getEntity to pass to their constructors.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum EntityType 
{
	ExternalDataSource(-389),
	WizardProperties(-387),
	StackElement(-377),
	FrameworkAttribute(-128),
	Unknown(0),
	SelectedItems(-162),
	ContainerBase(-149),
	Entity(-102),
	EntityField(-103),
	ComponentDefinition(-107),
	Component(-108),
	RepositoryQuery(-121),
	RepositoryDetail(-262),
	RepositoryQueryParameter(-122),
	Period(-127),
	EntityElementSelection(-129),
	TablePool(-159),
	DatabaseInfo(-400),
	Images(-199),
	Location(-195),
	NearbyClients(-196),
	ListProperties(-197),
	ContainerProperties(-200),
	MenuProperties(-201),
	Replication(-228),
	ButtonProperties(-230),
	ElementSelection(-234),
	ChartProperties(-344),
	Attribute(15),
	AttributeAssignment(16),
	DocumentRoleType(120),
	Product(82),
	ProductScopeObject(264),
	StringConcatenation(-299),
	NeoNCache(-305),
	ErrorLog(-178),
	BenchmarkDefinition(-318),
	Benchmark(-317),
	BenchmarkStep(-321),
	BenchmarkStepDefinition(-319),
	ComponentActionType(-110),
	Repository(-104),
	Command(-140),
	TileProperties(-320),
	DefaultContainerAction(-322),
	Document(114),
	DocumentDefinition(109),
	InventoryEntry(266),
	InventoryEntryLog(402),
	PlannerManager(566),
	AlertDefinition(636),
	AlertManager(638),
	PartyRoleOwnerType(565),
	ProductInstance(794),
	PhotoHistoryContext(-345),
	OfferPresentationDefinition(410)
	;
	
	private int _value;
	private Entity _entity;
	
	/**
	 * Maps each code to its constant; a LinkedHashMap keeps declaration order.
	 */
	private static final Map<Integer, EntityType> _lookup = new LinkedHashMap<>();

    /**
     * Filled here rather than in the constructor because an enum constructor cannot use static
     * fields, which are set up only after all constants exist. A repeated code would keep the
     * later constant, since put overwrites.
     */
    static
    {
         for (EntityType attr : EnumSet.allOf(EntityType.class))
        	 _lookup.put(attr.getValue(), attr);
    }

    EntityType(int value)
    {
    	_value = value;
    	_entity = new Entity(value);
    }
    
    /**
     * Never returns null: getType(-102) gives Entity, while an unlisted code such as 999 falls
     * back to Unknown, the same result as getType(0).
     */
    public static EntityType getType(int value)
    {
    	EntityType result = _lookup.get(value);
    	if (result == null)
    		result = EntityType.Unknown;
    	
    	return result;
    }
    
    public Entity getEntity()
    {
    	return _entity;
    }
    
    public int getValue()
    {
    	return _value;
    }
}
