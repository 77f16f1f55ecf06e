/*
 * Value holder for one generated field: its id, the mapping that names the field and its
 * accessors, and the type the builder maps to a Java type.
 */
package neon.core.entity.cosmic.tools;

import zallatia.common.FieldType;

class CosmicFieldDefinition
{
    private final int _entityFieldId;
    private final String _mapping;
    private final FieldType _type;

    CosmicFieldDefinition(int entityFieldId, String mapping, FieldType type)
    {
        _entityFieldId = entityFieldId;
        _mapping = mapping;
        _type = type;
    }

    public int getEntityFieldId()
    {
        return _entityFieldId;
    }

    public String getMapping()
    {
        return _mapping;
    }

    public FieldType getType()
    {
        return _type;
    }
}
