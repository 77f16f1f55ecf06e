package mobile.touch.domain.entity.survey;

/**
 * Plain int codes, starting at 1, rather than an enum.
 */
public class DefaultValuesMode
{
    // <editor-fold desc="Public fields and properties">

    public static final int None = 1;
    public static final int LastExecution = 2;
    public static final int LastExecutionWithinSchedule = 3;

    // </editor-fold>
}
