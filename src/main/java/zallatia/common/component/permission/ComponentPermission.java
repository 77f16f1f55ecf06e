/*
 * Permission on a component, identified by id. The constructor chosen fixes its type: the id-only
 * form makes an `Authorization` with null value and feature element id, and the full form makes a
 * `Parameter` carrying a value and an optional feature element id.
 */
package zallatia.common.component.permission;

public class ComponentPermission
{
    public enum PermissionType
    {
        Authorization,
        Parameter
    }

    /**
     * Package-private final fields, readable within this package directly.
     */
    final int _id;
    final String _value;
    final PermissionType _type;
    final Integer _featureEntityElementId;

    public Integer getFeatureEntityElementId()
    {
        return _featureEntityElementId;
    }

    public int getId()
    {
        return _id;
    }

    public PermissionType getType()
    {
        return _type;
    }

    public String getValue()
    {
        return _value;
    }


    public ComponentPermission(int id)
    {
        this._id = id;
        this._value = null;
        this._type = PermissionType.Authorization;
        this._featureEntityElementId = null;
    }

    public ComponentPermission(int id, String value, Integer featureEntityElementId)
    {
        this._id = id;
        this._value = value;
        this._type = PermissionType.Parameter;
        this._featureEntityElementId = featureEntityElementId;
    }
}
