/*
 * Pairs a use-mode value, fixed at construction, with a changeable flag that marks whether it is
 * in use; the flag starts false.
 */
package mobile.touch.controls.address.usemode;

public class UseModeItem
{
    private final String _value;
    private boolean _isUsed = false;

    public UseModeItem(String value)
    {
        _value = value;
    }
    
    public String getValue()
    {
        return _value;
    }

    public boolean isUsed()
    {
        return _isUsed;
    }

    public void setUsed(boolean isUsed)
    {
        _isUsed = isUsed;
    }
}
