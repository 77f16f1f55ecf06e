/*
 * Declares a single check, existsExecution, which takes a multiplicity mode, creator, customer,
 * object, stage and action ids plus a start and finish date, and answers with a boolean.
 */
package mobile.touch.repository;

import zallatia.common.Date;
import zallatia.common.exception.LibraryException;

import mobile.touch.domain.entity.task.ActionMultiplicityMode;

public interface IMultiplicitySupport
{
	boolean existsExecution(ActionMultiplicityMode multiplicityMode, Integer creatorId, Integer customerId,
			Integer objectId, Integer stageId, Date startDate, Date finishDate, Integer actionId) throws LibraryException;
}
