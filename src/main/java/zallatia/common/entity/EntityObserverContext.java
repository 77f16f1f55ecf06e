package zallatia.common.entity;

/**
 * Class represent informative context data used in Entity Data Observer pattern. 
 * Holds the entity data the observers are notified about.
 */
public class EntityObserverContext {

    public EntityObserverContext(EntityData data)
    {
       // The data is fixed at construction and shared with every notified observer.
       _data = data;
    }
    
    public final EntityData getData(){
        return _data;
    }

    private final EntityData _data;
}
