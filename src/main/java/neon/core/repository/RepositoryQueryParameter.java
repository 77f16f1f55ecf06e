package neon.core.repository;

import zallatia.common.FieldType;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.entity.EntityType;

/**
 * Describes one parameter of a repository query: its name (mapping), the field of the binding
 * entity that supplies its value, and its flags.
 */
public class RepositoryQueryParameter extends EntityElement {

    private static final Entity _entity = EntityType.RepositoryQueryParameter.getEntity();

    private final int _repositoryQueryParameterId;
    private final int _repositoryQueryId;
    private final String _mapping;
    private final int _entityId;
    private final String _entityMapping;
    private final boolean _isRequired;
    private final Object _defaultValue;
    private final boolean _isGlobal;
    private final FieldType _fieldType;
    private final boolean _isCollection;

    /**
     * The Integer arguments are unboxed into int fields. Passing null for
     * repositoryQueryParameterId, repositoryQueryId or entityId throws NullPointerException.
     */
    public RepositoryQueryParameter(
            Integer repositoryQueryParameterId,
            Integer repositoryQueryId,
            String mapping,
            Integer entityId,
            String entityMapping,
            boolean isRequired,
            String defaultValue,
            boolean isGlobal,
            FieldType fieldType,
            boolean isCollection
    ){
        // Every parameter is created in state New with the shared RepositoryQueryParameter entity.
        super(EntityState.New, _entity);

        _repositoryQueryParameterId = repositoryQueryParameterId;
        _repositoryQueryId = repositoryQueryId;
        _mapping = mapping;
        _entityId = entityId;
        _entityMapping = entityMapping;
        _isRequired = isRequired;
        // The default value arrives as a String but is stored and returned as Object.
        // getDefaultValue hands back that String, not a value converted to _fieldType.
        _defaultValue = defaultValue;
        _isGlobal = isGlobal;
        _fieldType = fieldType;
        _isCollection = isCollection;
    }

    /**
     * Domyślna wartość, która zostanie przypisana do zapytania. Parametr opcjonalny.
     *
     * @return wartość domyślna, która zostanie przypisana do zapytania
     */
    public Object getDefaultValue() {
        return _defaultValue;
    }

    /**
     * Id obiektu wiążącego, który posiada pole wskazane przez właściwość Pole obiektu wiązanego.
     *
     * @return identyfikator obiektu wiążącego, który posiada pole wskazane przez właściwość Pole obiektu wiązanego
     */
    public int getEntityId() {
        return _entityId;
    }

    /**
     * Ścieżka pola w obiekcie wiążącym, którego wartości będą wykorzystane w parametrze.
     *
     * @return ścieżka pola w obiekcie wiążącym, którego wartości będą wykorzystane w parametrze
     */
    public String getEntityMapping() {
        return _entityMapping;
    }

    /**
     * Typ pola parametru.
     *
     * @return typ pola parametru
     */
    public FieldType getFieldType() {
        return _fieldType;
    }

    /**
     * Nazwa parametru.
     *
     * @return nazwa parametru
     */
    public String getMapping() {
        return _mapping;
    }

    /**
     * Id zapytania, w ramach którego zostanie wykorzystany parametr.
     *
     * @return identyfikator zapytania, w ramach którego zostanie wykorzystany parametr
     */
    public int getRepositoryQueryId() {
        return _repositoryQueryId;
    }

    /**
     * Id parametru.
     *
     * @return identyfikator parametru
     */
    public int getRepositoryQueryParameterId() {
        return _repositoryQueryParameterId;
    }

    /**
     * Czy parametr jest kolekcją, która zostanie podstawiona pod element IN ('Id1', 'Id2', ...)
     *
     * @return czy parametr jest kolekcją
     */
    public boolean isCollection() {
        return _isCollection;
    }

    /**
     * Czy parametr jest globalny.
     *
     * @return czy parametr jest globalny
     */
    public boolean isGlobal() {
        return _isGlobal;
    }

    /**
     * Czy parametr jest wymagany.
     *
     * @return czy parametr jest wymagany
     */
    public boolean isRequired() {
        return _isRequired;
    }
}
