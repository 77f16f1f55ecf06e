/*
 * Combines up to five plain operands and five negated operands with logical OR and returns the
 * outcome from getResult. Operands left null are skipped. Each set operand is converted by the
 * inherited getBooleanValue.
 */
package neon.core.entity.logical;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;

/* ********************************
 *		Logical Or
 * ********************************/
public class LogicalOr extends LogicalEntity
{
    //#region Pola w˙gľlne encji
    private static final Entity _entity = new Entity(-292);
    //#endregion

    /**
     * Konstruktor domyúlny
     */
    public LogicalOr()
    {
        super(EntityState.New, _entity);
    }

    @Override
    public Boolean getResult() throws LibraryException
    {
        // Starts false, so when no operand is set the result is false. A negated operand makes the
        // result true when it reads as false; for example, a firstNotValue of 0 gives !false,
        // which is true. Every set operand is still converted after result turns true, so an
        // unsupported type throws regardless.
        boolean result = false;

        if (_firstValue != null)
            result = getBooleanValue(_firstValue);
        if (_secondValue != null)
            result |= getBooleanValue(_secondValue);
        if (_thirdValue != null)
            result |= getBooleanValue(_thirdValue);
        if (_fourthValue != null)
            result |= getBooleanValue(_fourthValue);
        if (_fifthValue != null)
            result |= getBooleanValue(_fifthValue);

        if (_firstNotValue != null)
            result |= !getBooleanValue(_firstNotValue);
        if (_secondNotValue != null)
            result |= !getBooleanValue(_secondNotValue);
        if (_thirdNotValue != null)
            result |= !getBooleanValue(_thirdNotValue);
        if (_fourthNotValue != null)
            result |= !getBooleanValue(_fourthNotValue);
        if (_fifthNotValue != null)
            result |= !getBooleanValue(_fifthNotValue);

        return result;
    }
}
