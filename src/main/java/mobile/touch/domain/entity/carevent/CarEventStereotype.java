package mobile.touch.domain.entity.carevent;

/**
 * Enumeration represented stereotype of car event.
 */
public enum CarEventStereotype
{

    /**
     * Stereotype for car events which represent change car.
     */
    CarChange(1),

    /**
     * Stereotype for car events which represent start work, first event
     * of work day.
     */
    DayBegin(2),

    /**
     * Stereotype for car events which represent end of work day.
     */
    DayEnd(3);

    /**
     * Integer value matched by getType.
     */
    private int _value;

    /**
     * Initializes a new instance of the <classname>CarEventStereotype</classname> class.
     * @param value Integer value of stereotype.
     */
    private CarEventStereotype(int value)
    {
        this._value = value;
    }

    /**
     * Gets enumeration by integer value.
     * @param value Integer value.
     * @return Value of <classname>CarEventStereotype</classname> enumeration. Method returns null when value
     *         is not found.
     */
    public static CarEventStereotype getType(int value)
    {
        // Linear scan that stops at the first match and returns null when nothing matches.
        // values() builds a new array on each call, including once per loop step.
        CarEventStereotype result = null;
        int size = CarEventStereotype.values().length;

        for (int i = 0; i < size && result == null; ++i)
        {
            CarEventStereotype tmp = CarEventStereotype.values()[i];

            if (tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return result;
    }

    /**
     * Gets integer value of enumeration.
     * @return Integer value of enumeration.
     */
    public int getValue()
    {
        return this._value;
    }

}
