/*
 * Combines up to five plain operands and five negated operands with logical AND and returns the
 * outcome from getResult. Operands left null are skipped. Each set operand is turned into a
 * boolean by the inherited getBooleanValue.
 */
package neon.core.entity.logical;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;

public class LogicalAnd extends LogicalEntity
{
    //#region Pola w˙gľlne encji
    private static final Entity _entity = new Entity(-291);
    //#endregion

    /**
     * Konstruktor domyúlny
     */
    public LogicalAnd() {
        super(EntityState.New, _entity);
    }

    @Override
    public Boolean getResult() throws LibraryException {
        // Starts true, so when no operand is set the result is true. Assigning the first operand
        // here is the same as ANDing it, because result is still true at that point. Every set
        // operand is converted even after result turns false, so an operand of an unsupported type
        // throws whatever the others hold.
        boolean result = true;

        if (_firstValue != null)
            result = getBooleanValue(_firstValue);
        if (_secondValue != null)
            result &= getBooleanValue(_secondValue);
        if (_thirdValue != null)
            result &= getBooleanValue(_thirdValue);
        if (_fourthValue != null)
            result &= getBooleanValue(_fourthValue);
        if (_fifthValue != null)
            result &= getBooleanValue(_fifthValue);

        if (_firstNotValue != null)
            result &= !getBooleanValue(_firstNotValue);
        if (_secondNotValue != null)
            result &= !getBooleanValue(_secondNotValue);
        if (_thirdNotValue != null)
            result &= !getBooleanValue(_thirdNotValue);
        if (_fourthNotValue != null)
            result &= !getBooleanValue(_fourthNotValue);
        if (_fifthNotValue != null)
            result &= !getBooleanValue(_fifthNotValue);

        return result;
    }
}
