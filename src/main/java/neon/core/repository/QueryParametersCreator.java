/*
 * Builds database input parameters for a repository query and fills collection placeholders
 * straight into the query text. For each query parameter, a value is looked up in one of three
 * places: the global entities (current user, application configuration, or the shared global data
 * provider), an EntityData collection, or a varargs context of entity elements. If no value is
 * found and the parameter is required, its default is used. Scalar parameters become
 * DbParameterSingleValue objects whose DbType comes from the FieldType, while collection
 * parameters of String type are substituted into the SQL text. Call setGlobalDataProvider before
 * any global lookup that falls through to the provider.
 */
package neon.core.repository;

import zallatia.common.ApplicationContext;
import zallatia.common.FieldType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.ParameterDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import neon.core.Configuration;
import neon.core.IGlobalDataProvider;

public class QueryParametersCreator {

    /**
     * Shared by all static calls and set only through setGlobalDataProvider. While it is null, a
     * provider lookup throws inside the try block, the exception is handled there, and the lookup
     * returns null.
     */
    private static IGlobalDataProvider _globalDataProvider;

    /**
     * Guid and String both map to Text, and Decimal and Object both map to Real. Any FieldType not
     * listed keeps DbType.NULL.
     */
    private static DbType convertFieldTypeToDbType(FieldType fieldType) {
        DbType result = DbType.NULL;

        switch (fieldType) {
            case Bool:
                result = DbType.Boolean;
                break;
            case Decimal:
                result = DbType.Real;
                break;
            case Guid:
            case String:
                result = DbType.Text;
                break;
            case Object:
                result = DbType.Real;
                break;
            case Image:
                result = DbType.Blob;
                break;
            case Int:
                result = DbType.Integer;
                break;
            case Datetime:
                result = DbType.DateTime;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The default replaces the value only when the parameter is required, the default is non-null
     * and the value is null. For example, required with a null value and a default of 5 gives 5;
     * the same case when not required gives null.
     */
    private static DbParameterSingleValue createParameter(String name, Object value, boolean isRequired, Object defaultValue, FieldType fieldType) {
        DbParameterSingleValue result = new DbParameterSingleValue();

        Object parameterValue = (isRequired && defaultValue != null && value == null) ? defaultValue : value;
        DbType type = convertFieldTypeToDbType(fieldType);

        result.setDirection(ParameterDirection.Input);
        result.setName(name);
        result.setType(type);
        result.addValue(parameterValue);

        return result;
    }

    /**
     * The result has one entry per query parameter, in query order. With withValues false every
     * value stays null and isValue stays false, so required parameters get their defaults and all
     * others get null.
     */
    public static List<DbParameterSingleValue> createParameterList(RepositoryQuery query, EntityData entityData, boolean withValues) {
        List<DbParameterSingleValue> result = new ArrayList<DbParameterSingleValue>();
        List<RepositoryQueryParameter> parameters = query.getParameters();

        for (RepositoryQueryParameter item : parameters) {
            Object value = null;
            boolean isValue = false;

            if (withValues) {
                // This Entity is built only from the parameter's entity id and serves as the
                // lookup key.
                Entity entity = new Entity(item.getEntityId());
                String mapping = item.getEntityMapping();

                if (item.isGlobal()) {
                    value = getFromGlobalEntities(mapping, entity);

                    if (value != null) {
                        isValue = true;
                    } else {
                        isValue = false;
                    }
                } else {
                    // With no entityData, the value stays null and isValue stays false, so the
                    // default may still apply.
                    if (entityData != null) {
                        // Presence is checked apart from the value, so a stored null counts as
                        // found. The caller then passes a null default, and the null is kept
                        // instead of being replaced.
                        isValue = entityData.isEntityValueFromDataCollection(mapping, entity);
                        value = entityData.getEntityValueFromDataCollection(mapping, entity);
                    }
                }
            }

            DbParameterSingleValue parameter = createParameter(item.getMapping(), value, item.isRequired(), (isValue) ? null : item.getDefaultValue(), item.getFieldType());

            result.add(parameter);
        }

        return result;
    }

    /**
     * Resolves values from entityData.
     */
    public static List<DbParameterSingleValue> createParameterList(RepositoryQuery query, EntityData entityData) {
        return createParameterList(query, entityData, true);
    }

    /**
     * Builds parameters without looking up values, so only the defaults of required parameters are
     * filled.
     */
    public static List<DbParameterSingleValue> createParameterList(RepositoryQuery query) {
        return createParameterList(query, null, false);
    }

    /**
     * In this context variant, presence means a non-null value. Unlike the EntityData variant, a
     * null found in the context still lets the default apply.
     */
    public static List<DbParameterSingleValue> createParameterList(RepositoryQuery query, IEntityElement... context) throws Exception {
        List<DbParameterSingleValue> result = new ArrayList<DbParameterSingleValue>();
        List<RepositoryQueryParameter> parameters = query.getParameters();

        for (RepositoryQueryParameter item : parameters) {
            Entity entity = new Entity(item.getEntityId());
            String mapping = item.getEntityMapping();
            Object value = null;
            boolean isValue = false;

            if (item.isGlobal()) {
                value = getFromGlobalEntities(mapping, entity);

                if (value != null) {
                    isValue = true;
                } else {
                    isValue = false;
                }
            } else {
                // The array is null only when the caller passes an explicit null. An empty array
                // simply finds nothing.
                if (context != null) {
                    value = getValueFromContextEntities(entity, mapping, context);

                    if (value != null) {
                        isValue = true;
                    } else {
                        isValue = false;
                    }
                }
            }

            DbParameterSingleValue parameter = createParameter(item.getMapping(), value, item.isRequired(), (isValue) ? null : item.getDefaultValue(), item.getFieldType());

            result.add(parameter);
        }

        return result;
    }

    /**
     * Collection parameters are skipped because prepareCollectionParameters writes them into the
     * query text. The result can therefore be shorter than the parameter list.
     */
    public static List<DbParameterSingleValue> createParameterListWithoutCollection(RepositoryQuery query, EntityData entityData) {
        List<DbParameterSingleValue> result = new ArrayList<DbParameterSingleValue>();
        List<RepositoryQueryParameter> parameters = query.getParameters();

        for (RepositoryQueryParameter item : parameters) {
            if (!item.isCollection()) {
                Entity entity = new Entity(item.getEntityId());
                String mapping = item.getEntityMapping();
                Object value = null;
                boolean isValue = false;

                if (item.isGlobal()) {
                    value = getFromGlobalEntities(mapping, entity);

                    if (value != null) {
                        isValue = true;
                    } else {
                        isValue = false;
                    }
                } else {
                    if (entityData != null) {
                        isValue = entityData.isEntityValueFromDataCollection(mapping, entity);
                        value = entityData.getEntityValueFromDataCollection(mapping, entity);
                    }
                }

                DbParameterSingleValue parameter = createParameter(item.getMapping(), value, item.isRequired(), (isValue) ? null : item.getDefaultValue(), item.getFieldType());

                result.add(parameter);
            }
        }

        return result;
    }

    /**
     * The fixed mapping names are checked in order before the provider is asked. "Id" is
     * special-cased only when the entity id is 33, and "IsSystem" always yields 2. Any other name
     * goes to the provider's constant data, where a failure is handled and null is returned.
     */
    private static Object getFromGlobalEntities(String mapping, Entity entity) {
        Object result = null;

        if (mapping.equals("UserId")) {
            result = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        } else if (mapping.equals("ApplicationId")) {
            result = Configuration.getApplicationId();
        } else if (mapping.equals("VersionId")) {
            result = Configuration.getApplicationVersionName();
        } else if (mapping.equals("IsSystem")) {
            result = 2;
        } else if (mapping.equals("Id") && entity.getId() == 33) {
            result = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        } else {
            try {
                result = _globalDataProvider.getConstData().getValue(entity, mapping);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

        return result;
    }

    /**
     * Walks the context in order and stops at the first element that yields a non-null value. If
     * an element's own entity and its parent entities all differ from the requested one, its
     * associated element for that id is used instead, and a null association skips the element.
     * Example: for context [a, b], if a is unrelated with no association and b matches, the value
     * comes from b. If a matches but gives null, b is still tried.
     */
    public static Object getValueFromContextEntities(Entity entity, String fieldMapping, IEntityElement... context) throws Exception {
        Object value = null;
        Integer entityId = entity.getId();

        if (context != null) {
            for (int i = 0; value == null && i < context.length; i++) {
                IEntityElement element = context[i];
                Entity elementEntity = element.getEntity();
                List<Entity> parentEntities = element.getParentEntities();

                if (!elementEntity.equals(entity) && !parentEntities.contains(entity)) {
                    element = element.getAssociatedEntity(entityId);

                    if (element == null) {
                        elementEntity = null;
                    } else {
                        elementEntity = element.getEntity();
                    }
                }

                if (element != null) {
                    if (elementEntity != null) {
                        value = EntityData.getValueFromEntityElement(element, fieldMapping);
                    }
                }
            }
        }

        return value;
    }

    /**
     * Handles only collection parameters, and each one must be of String type. Every occurrence of
     * the parameter's mapping name in queryStr is replaced by the resolved value, or by the text
     * null when nothing resolves. Non-collection parameters are left as they are and handled by
     * createParameterListWithoutCollection.
     */
    public static String prepareCollectionParameters(RepositoryQuery query, EntityData entityData, String queryStr) throws Exception {

        for (ListIterator<RepositoryQueryParameter> iterator = query.getParameters().listIterator(); iterator.hasNext();) {
            RepositoryQueryParameter item = iterator.next();

            if (item.isCollection()) {
                if (item.getFieldType() == FieldType.String) {
                    Entity entity = new Entity(item.getEntityId());
                    String mapping = item.getEntityMapping();
                    Object value = null;
                    boolean isValue = false;

                    if (item.isGlobal()) {
                        value = getFromGlobalEntities(mapping, entity);

                        if (value != null) {
                            isValue = true;
                        } else {
                            isValue = false;
                        }
                    } else {
                        if (entityData != null) {
                            isValue = entityData.isEntityValueFromDataCollection(mapping, entity);
                            value = entityData.getEntityValueFromDataCollection(mapping, entity);
                        }
                    }

                    // The default is used only when no value was found and the parameter is
                    // required.
                    Object defaultValue = item.getDefaultValue();

                    if (!isValue) {
                        if (item.isRequired() && defaultValue != null) {
                            value = defaultValue;
                        }
                    }

                    String parameterName = item.getMapping();

                    if (value == null) {
                        // replaceAll reads parameterName as a regular expression, so
                        // metacharacters in a mapping name change what matches.
                        queryStr = queryStr.replaceAll(parameterName, "null");
                    } else {
                        // replace substitutes the text literally. The value must be a String, or
                        // the cast throws ClassCastException.
                        queryStr = queryStr.replace(parameterName, (String) value);
                    }
                } else {
                    // Stops at the first collection parameter that is not a String. Since the
                    // modified string is returned only at the end, the substitutions already made
                    // are not returned to the caller.
                    throw new LibraryException(Dictionary.getInstance().translate("84623fe7-6e0c-4479-9071-fd6559af01d4", "Nieobsługiwany typ wartości parametru dla kolekcji identyfikatorów", ContextType.Error));
                }
            }
        }

        return queryStr;
    }

    /**
     * Follows the same substitution rules, but non-global values come from the context elements,
     * and presence is judged by a non-null value.
     */
    public static String prepareCollectionParameters(RepositoryQuery query, String queryStr, IEntityElement... context) throws Exception {
        List<RepositoryQueryParameter> parameters = query.getParameters();

        for (RepositoryQueryParameter item : parameters) {
            if (item.isCollection()) {
                if (item.getFieldType() == FieldType.String) {
                    Entity entity = new Entity(item.getEntityId());
                    String mapping = item.getEntityMapping();
                    Object value = null;
                    boolean isValue = false;

                    if (item.isGlobal()) {
                        value = getFromGlobalEntities(mapping, entity);

                        if (value != null) {
                            isValue = true;
                        } else {
                            isValue = false;
                        }
                    } else {
                        if (context != null) {
                            value = getValueFromContextEntities(entity, mapping, context);

                            if (value != null) {
                                isValue = true;
                            } else {
                                isValue = false;
                            }
                        }
                    }

                    Object defaultValue = item.getDefaultValue();

                    if (!isValue) {
                        if (item.isRequired() && defaultValue != null) {
                            value = defaultValue;
                        }
                    }

                    String parameterName = item.getMapping();

                    if (value == null) {
                        queryStr = queryStr.replaceAll(parameterName, "null");
                    } else {
                        queryStr = queryStr.replace(parameterName, (String) value);
                    }
                } else {
                    throw new LibraryException(Dictionary.getInstance().translate("84623fe7-6e0c-4479-9071-fd6559af01d4", "Nieobsługiwany typ wartości parametru dla kolekcji identyfikatorów", ContextType.Error));
                }
            }
        }

        return queryStr;
    }

    /**
     * Replaces the shared provider for every later lookup in this class.
     */
    public static void setGlobalDataProvider(IGlobalDataProvider globalDataProvider) {
        _globalDataProvider = globalDataProvider;
    }
}
