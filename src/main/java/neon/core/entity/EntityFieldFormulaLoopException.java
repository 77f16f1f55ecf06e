/*
 * Signals that a value recalculation came back to a formula already running, and carries that
 * formula so the handler can read its propagation flag.
 */
package neon.core.entity;

import zallatia.common.exception.LibraryException;

public class EntityFieldFormulaLoopException extends LibraryException {

    private static final long serialVersionUID = -5328517614150971169L;

    private final EntityFieldFormula _causedFormula;

    public EntityFieldFormulaLoopException(final EntityFieldFormula causedFormula) {

	super("", "Zap\u0119tlenie we wzorach");
	this._causedFormula = causedFormula;
    }

    public EntityFieldFormula getCausedFormula() {
	return this._causedFormula;
    }
}
