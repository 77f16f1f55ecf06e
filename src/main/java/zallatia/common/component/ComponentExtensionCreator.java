/*
 * A singleton that delegates creation of a component's custom extension to a provider installed
 * through setComponentExtensionProvider. While no provider is set, create throws a translated
 * LibraryException, and setting null brings that state back.
 */
package zallatia.common.component;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class ComponentExtensionCreator {
	
	private static volatile ComponentExtensionCreator _instance = null;
	private IComponentExtensionProvider _componentExtensionProvider;
	
	private ComponentExtensionCreator() {}
	
	/**
	 * Created lazily with double-checked locking on the class; the volatile field makes the new
	 * instance visible to other threads.
	 */
	public static ComponentExtensionCreator getInstance() {
		
		if (_instance == null) {
			synchronized (ComponentExtensionCreator.class) {
				if (_instance == null) {
					_instance = new ComponentExtensionCreator();
				}
			}
		}
		
		return _instance;
	}
	
	public IComponentCustomExtension create(IComponent component) throws Exception {
		
		if(_componentExtensionProvider == null) {
			throw new LibraryException(Dictionary.getInstance().translate("d3210df1-117b-49cb-a04e-0261099a927f", "Nie ustawiono dostawcy rozszerzeń komponentu.", ContextType.Error));
		}
		
		// Whatever the provider returns, null included, is passed back to the caller unchanged.
		return _componentExtensionProvider.create(component);
	}
	
	public void setComponentExtensionProvider(IComponentExtensionProvider provider) {
		_componentExtensionProvider = provider;
	}

}
