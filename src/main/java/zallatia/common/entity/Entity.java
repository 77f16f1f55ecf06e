/*
 * An identity value compared only by its integer id and exact runtime class, used as the map key
 * in EntityData and EntityDataContext.
 */
package zallatia.common.entity;

public class Entity
{
    private final int _id;

    public Entity(int id)
    {
        _id = id;
    }

    @Override
    public final boolean equals(Object o)
    {
        boolean equal = true;

        boolean result = false;
        if (o != null)
        {
            if (o == this)
            {
                result = true;
            }
            else
            {
                // Comparing exact classes rather than using instanceof means a subclass instance
                // never equals a plain Entity with the same id, and hashCode returning the id
                // keeps equal objects in the same bucket.
                if (this.getClass() == o.getClass())
                {
                    result = _id != ((Entity) o)._id ? false : equal;
                }
            }
        }

        return result;
    }

    public final int getId()
    {
        return _id;
    }

    @Override
    public final int hashCode()
    {
        return _id;
    }

    @Override
    public String toString()
    {
        return new StringBuilder(64).append("Entity id=").append(_id).toString();
    }
}
