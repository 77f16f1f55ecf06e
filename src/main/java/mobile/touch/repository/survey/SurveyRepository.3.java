package mobile.touch.repository.survey;

import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

/**
 * Adds no members, so any abstract IMultiplicitySupport methods must come from
 * ActivityExecutionBaseRepository.
 */
public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{

}
