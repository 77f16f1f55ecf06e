package neon.core;

import zallatia.common.entity.Entity;

/**
 * Obiekt reprezentujący tabelę w bazie danych. Zawiera informacje o nazwie, aliasie, encji i kluczu głównym.
 */
public class Table {
    private final Entity _entity;
    private final String _primaryKeyName;
    private final String _alias;
    private final String _name;


    /**
     * Konstruktor. Nazwa klucza głównego budowana jest od razu na podstawie nazwy tabeli.
     */
    public Table(String name, String alias, Entity entity) {
        _name = name;
        _alias = alias;
        _entity = entity;

        // Fixed at construction. Example: name "Customer" gives primary key "CustomerId".
        StringBuilder primaryKeyBuilder = new StringBuilder(_name);
        primaryKeyBuilder.append("Id");
        _primaryKeyName = primaryKeyBuilder.toString();
    }


    /**
     * Zwraca alias przypisany dla tabeli.
     */
    public String getAlias() {
        return _alias;
    }


    /**
     * Zwraca instancję encji powiązanej z tabelą.
     */
    public Entity getEntity() {
        return _entity;
    }


    /**
     * Nazwa tabeli.
     */
    public String getName() {
        return _name;
    }


    /**
     * Zwraca klucz główny dla tabeli.
     */
    public String getPrimaryKeyName() {
        return _primaryKeyName;
    }
}
