/*
 * Decides whether a survey is available by switching on an availability mode id and then checking
 * dates, a consumer promotion's status markers or a repository query for active promotion
 * activities. The result starts as true. A null mode id, a mode with no case here (6, for
 * instance), or a mode whose required inputs are null therefore leaves the survey available. Mode
 * 5 is the exception and returns false when the end date is missing. Modes 7 and 8 compare the
 * device's current day, with time stripped, against a window built from a day shift and an
 * optional duration.
 */
package mobile.touch.domain.entity.survey;

import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.DateCalculator;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;

public class SurveyAvailabilityModeChecker
{
    /**
     * Returns true when the survey may be offered under the given mode. currentDate is
     * dereferenced in modes 1, 2 and 5 once their date guards pass, and in mode 3 only for an
     * executed or realized promotion with an end date.
     */
    public static boolean checkAvailabilityMode(Integer nSurveyAvailabilityModeId, Date startDate, Date endDate,
                    Date currentDate, Date lastRealizationDate, Integer nStartShift, Integer nDuration,
                    Integer additionalContextEntityElementId, Integer nConsumerPromotionEntityElementId,
                    @Nullable ConsumerPromotion consumerPromotion)
            throws Exception
    {
        boolean checkAvailability = true;
        List<StatusMarkerDefinition> cpStatusMarker;

        if (nSurveyAvailabilityModeId != null)
        {
            switch (nSurveyAvailabilityModeId)
            {
                // available before the start date
                case 1:

                    if (startDate != null)
                        checkAvailability = currentDate.before(startDate);
                    break;

                // available between the start and end dates
                case 2:

                    if (startDate != null && endDate != null)
                        checkAvailability = (currentDate.compareTo(startDate) >= 0 &&
                                currentDate.compareTo(endDate) <= 0);
                    break;

                // unavailable once the consumer promotion is executed or realized and past its end date
                case 3:

                    if (consumerPromotion != null)
                    {
                        boolean bExecStatus = false;

                        cpStatusMarker = consumerPromotion.getStatusMarker();

                        // A null marker list counts as neither executed nor realized, so the
                        // survey stays available.
                        if (cpStatusMarker != null)
                            bExecStatus = cpStatusMarker.contains(StatusMarkerDefinition.Executed) ||
                                    cpStatusMarker.contains(StatusMarkerDefinition.Realized);

                        // The survey becomes unavailable only when the promotion is executed or
                        // realized, has an end date, and the current date is strictly after that
                        // end date. On the end date itself it is still available.
                        if (bExecStatus && endDate != null &&
                                (endDate == null || currentDate.compareTo(endDate)  > 0))
                            checkAvailability = false;
                        else
                            checkAvailability = true;
                    }
                    break;

                // available only with an active consumer promotion activity
                case 4:

                    if (additionalContextEntityElementId != null)
                    {
                        ConsumerPromotionActivityRepository cpaRepository = (ConsumerPromotionActivityRepository)
                                RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getEntity());

                        // The repository result replaces the default, so false from it hides the
                        // survey. Without a context element id, the survey stays available.
                        checkAvailability = cpaRepository.isAnyActiveConsumerPromotionActivity(additionalContextEntityElementId,
                                lastRealizationDate, nConsumerPromotionEntityElementId);
                    }
                    break;

                // available from the end date on
                case 5:

                    // Inclusive of the end date. A null end date makes the survey unavailable.
                    if (endDate != null && currentDate.compareTo(endDate) >= 0)
                        checkAvailability = true;
                    else
                        checkAvailability = false;
                    break;

                // window shifted back from the start date
                case 7:

                    if (nStartShift != null)
                    {
                        Date minimumDate;
                        Date maximumDate;

                        // Example: start on the 10th with shift 3 gives minimum the 7th. Duration
                        // 2 gives maximum the 8th. Without a duration the maximum is the 9th, the
                        // day before the start.
                        Date temp = DateCalculator.getDateWithoutTime(startDate);
                        minimumDate = DateCalculator.dateAddDays(temp, nStartShift * -1);

                        // Uses the device's current day, not the currentDate argument.
                        Date currentDateWithoutTime = DateCalculator.getDateWithoutTime(new Date());

                        if (nDuration != null)
                            maximumDate = DateCalculator.dateAddDays(minimumDate, nDuration - 1);
                        else
                            maximumDate = DateCalculator.dateAddDays(temp, -1);

                        checkAvailability = DateCalculator.isBetween(currentDateWithoutTime, minimumDate, maximumDate);
                    }
                    break;

                // window shifted forward from the end date
                case 8:

                    if (nStartShift != null)
                    {
                        Date minimumDate;
                        Date maximumDate = null;

                        // Example: end on the 10th with shift 2 gives minimum the 12th, and
                        // duration 3 gives maximum the 14th. Without a duration the maximum stays
                        // null when passed to isBetween.
                        Date temp = DateCalculator.getDateWithoutTime(endDate);
                        minimumDate = DateCalculator.dateAddDays(temp, nStartShift);

                        Date currentDateWithoutTime = DateCalculator.getDateWithoutTime(new Date());

                        if (nDuration != null)
                            maximumDate = DateCalculator.dateAddDays(minimumDate, nDuration - 1);

                        checkAvailability = DateCalculator.isBetween(currentDateWithoutTime, minimumDate, maximumDate);
                    }
                    break;

                default:
                    break;
            }
        }

        return checkAvailability;
    }
}
