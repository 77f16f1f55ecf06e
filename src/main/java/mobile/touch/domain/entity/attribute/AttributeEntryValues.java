/*
 * Holds a name and a nullable Integer colour value in public mutable fields.
 */
package mobile.touch.domain.entity.attribute;

public class AttributeEntryValues
{
    public String _name;

    public Integer _colorRGB;

    public AttributeEntryValues(String name, Integer colorRGB)
    {
        _name = name;
        _colorRGB = colorRGB;
    }
}
