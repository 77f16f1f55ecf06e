/*
 * Binds an entity to a component through its mediator, choosing the route from the component's
 * connected entity id: 15 binds an element looked up in a collection on the entity, -103 binds the
 * entity itself, and any other value throws. Both routes bind only when the component is
 * initialized and the mediator has control. Otherwise the entity is stored on the component for
 * later, and a completed bind clears that stored entity. The collection is read by reflection,
 * calling the getter named "get" plus the mapping.
 */
package neon.core.component;

import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;

import java.lang.reflect.Method;
import java.util.Map;

public class ComponentAutoBinding {

    /**
     * These are the connected entity id values that doAutoBinding switches on.
     */
    private static final int Attribute = 15;
    private static final int EntityField = -103;
    private static final String GetterPrefix = "get";

    /**
     * The element mapping is parsed before the initialized check, so even the deferred path throws
     * NumberFormatException unless the mapping is a decimal integer. For example, "12" becomes the
     * collection key 12.
     */
    private static void doAttributeAutobinding(final NeoNComponentObjectMediator neoNComponentObjectMediator, final IComponent component, final IEntityElement entity) throws Exception{
        final String entityFieldMapping = component.getConnectedCollectionEntityFieldMapping();
        final String entityElementMapping = component.getConnectedEntityElementMapping();
        final Integer entityElementId = Integer.parseInt(entityElementMapping);
        final String mappingEntityFieldMapping = component.getConnectedCollectionMappingEnitytFieldMapping();
        final String secondaryEntityFieldMapping = component.getConnectedSecondaryEntityFieldMapping();

        if(component.isInitialized() && neoNComponentObjectMediator.hasControl()){
            // The getter's result is cast unchecked to a map keyed by Integer. A null result, or a
            // missing key in the next step, each throws a translated LibraryException.
            final Map<Integer, Object> collection = (Map<Integer, Object>)getValueFromObject(entity, entityFieldMapping);
            if(collection == null){
                throw new LibraryException(
                        Dictionary.getInstance().translate("e913e790-8d78-46a1-b8cb-059e90976807",
                                "Nie znaleziono wymaganej kolekcji w encji.",
                                ContextType.Error));
            }
            // A value that is not an EntityElement throws ClassCastException here.
            final IEntityElement collectionElement = (EntityElement)collection.get(entityElementId);
            if(collectionElement == null){
                throw new LibraryException(
                        Dictionary.getInstance().translate("16a37670-2066-4d34-a35c-b66c04b3ee20",
                                "Nie znaleziono wymaganego elementu w kolekcji.",
                                ContextType.Error));
            }
            // Binds the collection element rather than the passed entity, using the collection's
            // own field mapping.
            neoNComponentObjectMediator.doAutoBinding(collectionElement, mappingEntityFieldMapping, secondaryEntityFieldMapping);
            component.setEntityToAutoBind(null);
        }else{
            component.setEntityToAutoBind(entity);
        }
    }

    public static void doAutoBinding(final NeoNComponentObjectMediator neoNComponentObjectMediator, final IComponent component, final IEntityElement entity) throws Exception{
        final Integer connectedEntityId = component.getConnectedEntityId();
        // The switch unboxes the Integer, so a null connected entity id throws
        // NullPointerException.
        switch (connectedEntityId){
            case Attribute:
                doAttributeAutobinding(neoNComponentObjectMediator, component, entity);
                break;
            case EntityField:
                doEntityFieldAutobinding(neoNComponentObjectMediator, component, entity);
                break;
            default:
                throw new LibraryException("Nieznany typ autobindingu.");
        }
    }

    private static void doEntityFieldAutobinding(final NeoNComponentObjectMediator neoNComponentObjectMediator, final IComponent component, final IEntityElement entity) throws Exception{
        final String connectedEntityElementMapping = component.getConnectedEntityElementMapping();
        final String connectedSecondaryEntityFieldMapping = component.getConnectedSecondaryEntityFieldMapping();

        if(component.isInitialized() && neoNComponentObjectMediator.hasControl()){
            neoNComponentObjectMediator.doAutoBinding(entity, connectedEntityElementMapping, connectedSecondaryEntityFieldMapping);
            component.setEntityToAutoBind(null);
        }else{
            component.setEntityToAutoBind(entity);
        }

    }

    /**
     * Only public no-argument methods are found, inherited ones included; e.g. mapping "Items"
     * calls getItems(). Any failure, such as a missing method or an exception thrown by the
     * getter, is wrapped in a LibraryException that names the method and the entity class.
     */
    private static Object getValueFromObject(final Object object, final String mapping) throws LibraryException {
        Object result = null;
        final String methodName = GetterPrefix+mapping;
        try {
            final Method method = object.getClass().getMethod(methodName);
            if (method != null) {
                result = method.invoke(object);
            }
        } catch (Exception ex) {
            final String message = Dictionary.getInstance().translate("ac712999-1779-45eb-bd0f-ac220f9aec5b", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(message, "Nie można wywołać metody: "+methodName+" z encji: "+object.getClass().getName(), ex);
        }
        return result;
    }

}
