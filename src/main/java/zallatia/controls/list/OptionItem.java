/*
 * Holds one option row for OptionListAdapter: a fixed index used to look it up, a fixed display
 * name, and a counter that can change after creation and shows as a badge when above zero.
 */
package zallatia.controls.list;

public class OptionItem
{
    /* members  */

    private final int _index;
    private int _optionCounter;
    private final String _optionName;

    /* c-tor  */

    public OptionItem(int index, int counter, String name)
    {
        this._index = index;
        this._optionCounter = counter;
        this._optionName = name;
    }

    /* public methods  */

    public int getIndex()
    {
        return this._index;
    }

    public Integer getOptionCounter()
    {
        return this._optionCounter;
    }

    public void setOptionCounter(int counter)
    {
        this._optionCounter = counter;
    }

    public String getOptionName()
    {
        return this._optionName;
    }
}
