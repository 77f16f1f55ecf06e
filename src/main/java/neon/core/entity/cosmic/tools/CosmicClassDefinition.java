/*
 * Describes one class to generate: its entity type id, the mapping CosmicClassBuilder uses as the
 * simple class name, and field definitions kept in insertion order, which is the order the builder
 * emits them.
 */
package neon.core.entity.cosmic.tools;

import android.support.annotation.NonNull;

import zallatia.common.FieldType;

import java.util.ArrayList;
import java.util.List;

public class CosmicClassDefinition
{
    private final int _entityTypeId;
    private final String _classMapping;
    private final List<CosmicFieldDefinition> _fields;

    public CosmicClassDefinition(int entityTyepId, @NonNull String classMapping)
    {
        _entityTypeId = entityTyepId;
        _classMapping = classMapping;
        _fields = new ArrayList<>();
    }

    public void addField(int entityFieldId, @NonNull String mapping, FieldType type)
    {
        _fields.add(new CosmicFieldDefinition(entityFieldId, mapping, type));
    }

    public int getEntityTypeId()
    {
        return _entityTypeId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CosmicFieldDefinition> getFields()
    {
        return _fields;
    }

    String getClassMapping()
    {
        return _classMapping;
    }
}
