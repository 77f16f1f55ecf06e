package mobile.touch.domain.entity.survey;

/**
 * Contains all the possibilities on how survey section entry definition can
 * be treated during audit.
 */
public enum SurveySectionEntryDefinitionAuditMode
{
    /**
     * Survey definition entry is is_for_audit.
     */
    IS_FOR_CONTROL(1),

    /**
     * Invisible unless survey is being audited by controller.
     */
    VISIBLE_ONLY_FOR_CONTROLER(2),

    /**
     * Invisible during audit.
     */
    INVISIBLE_DURING_CONTROL(3),

    /**
     * Not for audit.
     */
    NOT_FOR_CONTROL(4);

    /**
     * Numeric code of the mode, 1 to 4 in declaration order. getValue returns it unchanged, so
     * reordering the constants does not change the codes.
     */
    private final Integer _value;

    SurveySectionEntryDefinitionAuditMode(Integer value)
    {
        _value = value;
    }

    /**
     * Gets value.
     * 
     * @return Value.
     */
    public Integer getValue()
    {
        return _value;
    }
}
