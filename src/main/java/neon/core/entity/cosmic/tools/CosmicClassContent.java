/*
 * Carries one generated class from CosmicClassBuilder to CosmicEntityElementProvider: its entity
 * type id, fully qualified name, class file path and bytes. Only this package can construct it.
 */
package neon.core.entity.cosmic.tools;

import android.support.annotation.NonNull;

public class CosmicClassContent
{
    private final byte[] _bytes;
    private final String _classFileName;
    private final String _fullClassName;
    private final int _entityTypeId;
    private final String _quotedFullClassName;

    CosmicClassContent(int entityTypeId, @NonNull String fullClassName, @NonNull String classFileName, byte[] bytes)
    {
        _entityTypeId = entityTypeId;
        _fullClassName = fullClassName;
        _classFileName = classFileName;
        // Jar entry path form, for example a.b.Order becomes a/b/Order.class.
        _quotedFullClassName = fullClassName.replace('.', '/') + ".class";
        _bytes = bytes;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }

    public String getClassFileName()
    {
        return _classFileName;
    }

    public int getEntityTypeId()
    {
        return _entityTypeId;
    }

    public String getFullClassName()
    {
        return _fullClassName;
    }

    String getQuotedFullClassName()
    {
        return _quotedFullClassName;
    }
}
