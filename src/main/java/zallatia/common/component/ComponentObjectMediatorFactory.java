/*
 * A singleton factory that asks a pluggable IComponentObjectMediatorProvider for the
 * ComponentObjectMediator matching an object type id and its properties. The provider should be
 * installed before the first createObjectMediator call.
 */
package zallatia.common.component;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class ComponentObjectMediatorFactory {
    
    private static volatile ComponentObjectMediatorFactory _instance = null;
    private IComponentObjectMediatorProvider _componentObjectMediatorProvider;
    
    private ComponentObjectMediatorFactory() {}
    
    /**
     * Double-checked locking: the volatile field and the second check inside the lock ensure that
     * only one factory is ever built and published.
     */
    public static ComponentObjectMediatorFactory getInstance() {
        
        if(_instance == null) {
            synchronized (ComponentObjectMediatorFactory.class) {
                if(_instance == null) {
                    _instance = new ComponentObjectMediatorFactory();
                }
            }
        }
        
        return _instance;
    }
    
    public ComponentObjectMediator createObjectMediator(int objectTypeId, ComponentObjectProperties properties) throws Exception {
        
        // A missing provider is reported as a translated LibraryException rather than a null
        // dereference.
        if(_componentObjectMediatorProvider == null) {
            throw new LibraryException(Dictionary.getInstance().translate("a260b5f0-7fdd-4442-ab5b-fbb7d70d9f18", "Nie ustawiono dostawcy mediatorów.", ContextType.Error));
        }
        
        return _componentObjectMediatorProvider.createObjectMediator(objectTypeId, properties);
    }
    
    /**
     * Passing null is accepted and makes later createObjectMediator calls throw.
     */
    public void setComponentObjectMediatorProvider(IComponentObjectMediatorProvider provider) {
        _componentObjectMediatorProvider = provider;
    }
}
