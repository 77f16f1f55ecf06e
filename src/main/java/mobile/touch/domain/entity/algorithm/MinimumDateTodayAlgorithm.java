/*
 * Checks that a date is not earlier than a computed lower limit and returns a Boolean. The limit
 * is usually a fixed number of days back from the start of today. In the dynamic way it is instead
 * built from a day count read from a dynamic field of the current user or of the owner entity's
 * party role. That count is applied forward or backward from today while skipping holidays,
 * weekends or nothing. loadParameters fills the configuration fields first; evaluate then calls
 * getLimitDate, which sends the work to the calendar helpers, and holiday data comes through a
 * HolidayRepository created on first use and kept on the instance.
 */
package mobile.touch.domain.entity.algorithm;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.controls.calendar.HolidayDaysSearcher;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.holiday.HolidayRepository;

import neon.core.IGlobalDataProvider;
import neon.core.component.ContainerWindowManager;
import neon.core.entity.IDynamicFieldSupport;

public class MinimumDateTodayAlgorithm extends Algorithm
{
    /**
     * Parameter ids read in loadParameters.
     */
    private static final int DaysBackCountAttribute = -114;
    private static final int DaysCalculationWayAttribute = -391;
    private static final int SourceEntityAttribute = -388;
    private static final int AttributeId = -389;
    private static final int SkipHolidayDaysAttribute = -390;
    private static final int DaysCalculationModeAttribute = -392;

    /**
     * Attribute entry ids that the values loaded into _sourceEntity, _daysCalculationWay,
     * _daysCalculationMode and _skipHolidayDays are compared against.
     */
    private static final int SourceEntityPartyRole = -3346;
    private static final int SourceEntityUser = -3345;
    private static final int CalculationWayDynamic = -3351;
    private static final int DaysCalculationModeForward = -3354;
    private static final int SkipHolidaysMode = -3349;
    private static final int SkipWeekendsMode = -3348;
    private static final int SkipNothingMode = -3347;

    /**
     * Entity type used to pick the first party-role element from the global const data when the
     * day count comes from the current user.
     */
    private static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();

    /**
     * Each stays 0 when its parameter is missing, and 0 matches no named case: the way falls to
     * the fixed days-back branch, the mode to backward, the source to a day count of 0, and the
     * skip mode to no branch at all, which leaves the dynamic limit null.
     */
    private int _daysCalculationWay;
    private int _sourceEntity;
    private int _attributeId;
    private int _skipHolidayDays;
    private int _daysCalculationMode;
    /**
     * Boxed so it can stay null; the fixed days-back branch unboxes it, so that branch needs it
     * loaded.
     */
    private Integer _daysBackCount;
    /**
     * Created on first use by getHolidayDays and reused by later calls.
     */
    private HolidayRepository _holidayRepository;

    public MinimumDateTodayAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
    {
        super(algorithmId, definition, data, returnValueType);
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws Exception
    {
        Boolean operationResult;
        Date dateToCompareWith = (Date)evaluatedValue;
        // The limit is computed before the null check, so holiday or user lookups run even when
        // the value turns out to be null.
        Date dateLimit = getLimitDate();
        if(dateToCompareWith == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("84e8d8fb-01ae-4ea9-96fc-fa148563569c",
                    "Błąd podczas wykonywania algorytmu! Daty nie mogą być Nullem.", ContextType.Error));
        }

        // A null limit (dynamic way with an unmatched skip mode) gives false; otherwise the date
        // passes when it equals or follows the limit, e.g. limit today 00:00 and value today 10:15
        // gives true.
        operationResult = (dateLimit != null) && (dateToCompareWith.compareTo(dateLimit) >= 0);
        return operationResult;
    }

    @Override
    protected void loadParameters() throws Exception
    {
        AttributeValue daysBackCount = getParameter(DaysBackCountAttribute);
        AttributeValue daysCalculationWay = getParameter(DaysCalculationWayAttribute, false);
        AttributeValue sourceEntity = getParameter(SourceEntityAttribute, false);
        AttributeValue attributeId = getParameter(AttributeId, false);
        AttributeValue skipHolidayDays = getParameter(SkipHolidayDaysAttribute, false);
        AttributeValue daysCalculationMode = getParameter(DaysCalculationModeAttribute, false);

        // If any of the six parameters is missing, nothing is loaded and every field keeps its
        // default.
        if (daysBackCount == null || daysCalculationWay == null || sourceEntity == null || attributeId == null
                || daysCalculationMode == null || skipHolidayDays == null)
            return;

        if (daysBackCount.getValue() != null)
        {
            _daysBackCount = (Integer) daysBackCount.getValue();
        }
        // Choice-type parameters are read by attribute entry id, numeric ones by value.
        if (daysCalculationWay.getAttributeEntryId() != null)
        {
            _daysCalculationWay = daysCalculationWay.getAttributeEntryId();
        }
        if (sourceEntity.getAttributeEntryId() != null)
        {
            _sourceEntity = sourceEntity.getAttributeEntryId();
        }
        if (attributeId.getValue() != null)
        {
            _attributeId = (Integer) attributeId.getValue();
        }
        if (skipHolidayDays.getAttributeEntryId() != null)
        {
            _skipHolidayDays = skipHolidayDays.getAttributeEntryId();
        }
        if(daysCalculationMode.getAttributeEntryId()!= null)
        {
            _daysCalculationMode = daysCalculationMode.getAttributeEntryId();
        }
    }

    /**
     * Returns the start of the day reached by moving daysToAdd days from now, plus as many extra
     * days as there are holidays in the covered span, so that daysToAdd non-holiday days lie
     * inside it.
     */
    private Date getDateWithoutHolidays(int daysToAdd, boolean calculateDaysForward) throws Exception
    {
        SparseArray<GregorianCalendar> holidayDays = getHolidayDays();
        int holidayDaysInPeriod = 0;
        Calendar currentCalendar = new GregorianCalendar();
        Date currentDate = new Date(currentCalendar.getTime());
        int daysToAddWithHolidays;

        // Widens the span until the days left after removing holidays reach daysToAdd. The exit
        // test subtracts the newly counted holidays from the span built with the previous count.
        // For daysToAdd 5 and one holiday, pass one spans 5 days, finds 1 holiday and repeats
        // because 5 > 4. Pass two spans 6 days, still finds 1 holiday and stops because 5 > 5 is
        // false, so the span is 6 days.
        do
        {
            // Each pass restarts from the same moment, taken once before the loop.
            currentCalendar.setTime(currentDate);
            daysToAddWithHolidays = daysToAdd + holidayDaysInPeriod;
            Date taskStartDate = new Date(currentCalendar.getTime()); //create new date instance
            if (calculateDaysForward)
            {
                currentCalendar.add(Calendar.DAY_OF_MONTH, daysToAddWithHolidays);
            }
            else
            {
                currentCalendar.add(Calendar.DAY_OF_MONTH, -daysToAddWithHolidays);
            }
            Date taskEndDate = new Date(currentCalendar.getTime());

            Date dateFrom;
            Date dateTo;

            // The range is always passed earliest date first, so going backward swaps the two
            // ends.
            if (calculateDaysForward)
            {
                dateFrom = taskStartDate;
                dateTo = taskEndDate;
            }
            else
            {
                dateFrom = taskEndDate;
                dateTo = taskStartDate;
            }
            holidayDaysInPeriod = getHolidayDaysInRange(holidayDays, dateFrom, dateTo);
        }
        while (daysToAdd > daysToAddWithHolidays - holidayDaysInPeriod);

        // The result is rebuilt from a fresh calendar set to midnight today, not from the loop's
        // calendar, and then shifted by the final span.
        Calendar limitDate = new GregorianCalendar();
        limitDate.set(Calendar.HOUR_OF_DAY, 0);
        limitDate.set(Calendar.MINUTE, 0);
        limitDate.set(Calendar.MILLISECOND, 0);
        limitDate.set(Calendar.SECOND, 0);

        if (calculateDaysForward)
        {
            limitDate.add(Calendar.DAY_OF_MONTH, daysToAddWithHolidays);
        }
        else
        {
            limitDate.add(Calendar.DAY_OF_MONTH, -daysToAddWithHolidays);
        }
        return new Date(limitDate.getTime());
    }

    /**
     * Moves a working-day count from now, treating Saturday and Sunday as non-working; a count of
     * 0 only moves a weekend start to the nearest weekday in the chosen direction.
     */
    private Date getDateWithoutWeekends(int daysToAdd, boolean calculateDaysForward)
    {
        Calendar currentCalendar = new GregorianCalendar();
        // Starting on a weekday makes daysToWeekEnd below at least 1, so each pass makes progress.
        skipWeekends(currentCalendar, calculateDaysForward);
        int daysLeft = daysToAdd;
        while (daysLeft > 0)
        {
            int currentWeekDay = currentCalendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Backward, day - 1 steps reach Sunday;
            // forward, 7 - day steps reach Saturday. Example: forward from Monday (2) with 5 days
            // left, 5 steps land on Saturday, daysLeft becomes 0, and skipWeekends moves on to the
            // next Monday.
            int daysToWeekEnd = currentWeekDay - 1;
            if(calculateDaysForward)
                daysToWeekEnd = 7 - currentWeekDay;
            int daysToAddBeforeWeekEnd;
            if (daysLeft < daysToWeekEnd)
            {
                daysToAddBeforeWeekEnd = daysLeft;
            }
            else
            {
                daysToAddBeforeWeekEnd = daysToWeekEnd;
            }

            if (calculateDaysForward)
            {
                currentCalendar.add(Calendar.DAY_OF_MONTH, daysToAddBeforeWeekEnd);
            }
            else
            {
                currentCalendar.add(Calendar.DAY_OF_MONTH, -daysToAddBeforeWeekEnd);
            }
            daysLeft -= daysToAddBeforeWeekEnd;
            // Puts the calendar back on a weekday before the next pass or the return.
            skipWeekends(currentCalendar, calculateDaysForward);
        }

        // Only seconds and milliseconds are cleared, so this result keeps the current hour and
        // minute, unlike the other branches, which start at midnight.
        currentCalendar.set(Calendar.MILLISECOND, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        return new Date(currentCalendar.getTime());
    }

    /**
     * Reads the day count from dynamic field _attributeId of the party role associated with the
     * given element. Returns 0 when the object is not an EntityElement, when the associated
     * element has no dynamic-field support, or when the field is null.
     */
    private int getDaysCountFromPartyRole(Object evaluatedObj) throws Exception
    {
        int result = 0;
        if(evaluatedObj instanceof EntityElement)
        {
            EntityElement currentEntityElem = (EntityElement) evaluatedObj;
            EntityElement partyRoleEntityElem = currentEntityElem.getAssociatedEntity(EntityType.PartyRole.getValue());
            if(partyRoleEntityElem instanceof IDynamicFieldSupport)
            {
                IDynamicFieldSupport dynamicFieldSupportEntityElem = (IDynamicFieldSupport) partyRoleEntityElem;
                // The field value is cast to Integer, so a non-integer value throws
                // ClassCastException.
                Integer value = (Integer) dynamicFieldSupportEntityElem.getDynamicFieldValue(_attributeId);
                result = value != null ? value : 0;
            }
        }
        return result;
    }

    private int getDaysCountFromSource(Object evaluatedObject) throws Exception
    {
        int result = 0;
        // 0 means no source was loaded.
        if(_sourceEntity == 0)
            return result;

        // An unrecognised source gives 0 days.
        switch (_sourceEntity)
        {
            case SourceEntityUser:
                result = getDaysCountFromUser();
                break;
            case SourceEntityPartyRole:
                result = getDaysCountFromPartyRole(evaluatedObject);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Treats the first party-role element of the global const data as the AppUser and reads its
     * dynamic field _attributeId; any missing link along the way gives 0.
     */
    private int getDaysCountFromUser() throws Exception
    {
        int result = 0;
        IGlobalDataProvider globalDataProvider = ContainerWindowManager.getInstance().getGlobalDataProvider();
        if(globalDataProvider != null)
        {
            EntityData globalData = globalDataProvider.getConstData();
            if(globalData != null)
            {
                // The element is cast to AppUser, so a party-role element of another class throws
                // ClassCastException.
                AppUser appUser = (AppUser) globalData.getFirstElement(PartyRoleEntity);
                if(appUser != null)
                {
                    Integer value =  (Integer) appUser.getDynamicFieldValue(_attributeId);
                    result = value != null ? value : 0;
                }
            }
        }
        return result;
    }

    private SparseArray<GregorianCalendar> getHolidayDays() throws Exception
    {
        if(_holidayRepository == null)
        {
            _holidayRepository = new HolidayRepository();
        }
        // The holiday list is requested from the repository on every call; only the repository
        // object is cached.
        return _holidayRepository.getHolidayDay();
    }

    /**
     * Counts the holidays HolidayDaysSearcher returns between the two dates; both dates are first
     * cut to midnight so the time of day does not shift the range.
     */
    private int getHolidayDaysInRange(SparseArray<GregorianCalendar> holidayDays, Date dateFrom, Date dateTo)
    {
        Calendar c1 = new GregorianCalendar();
        c1.setTime(dateFrom);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        Calendar c2 = new GregorianCalendar();
        c2.setTime(dateTo);

        c2.set(Calendar.HOUR_OF_DAY, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        Collection<Date> holidayDaysWhileTaskIsCurrent = HolidayDaysSearcher.getInstance().getDateListInRange(
                holidayDays, new Date(c1.getTime()), new Date(c2.getTime()));

        return holidayDaysWhileTaskIsCurrent.size();
    }

    /**
     * Only the dynamic way uses the configured source and skip mode; every other value, including
     * an unloaded 0, uses the fixed count of days back.
     */
    private Date getLimitDate() throws Exception
    {
        Date resultLimitDate;
        switch (_daysCalculationWay)
        {
            case CalculationWayDynamic:
                // The dynamic day count is taken from the inherited _ownerEntity, not from the
                // value being evaluated.
                resultLimitDate = getLimitDateDynamic(_ownerEntity);
                break;
            default:
                // Negated so a positive days-back count moves into the past: 3 gives midnight
                // three days before today.
                resultLimitDate = getLimitDate(-_daysBackCount);
                break;
        }
        return resultLimitDate;
    }

    /**
     * Returns the beginning of the current day shifted by the given number of days.
     *
     * @param daysBackCount number of days to add to the current date (negative values go back).
     * @return beginning of the current day shifted by the given number of days.
     */
    private Date getLimitDate(int daysBackCount)
    {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, daysBackCount);
        return new Date(cal.getTime());
    }

    /**
     * Returns null when _skipHolidayDays matches none of the three skip modes.
     */
    private Date getLimitDateDynamic(Object evaluatedObject) throws Exception
    {
        int daysCount = getDaysCountFromSource(evaluatedObject);
        Date resultDate = null;
        boolean calculateDaysForward;
        // Only the forward entry id counts forward; every other value, including 0, counts
        // backward.
        switch (_daysCalculationMode)
        {
            case DaysCalculationModeForward:
                calculateDaysForward = true;
                break;
            default:
                calculateDaysForward = false;
                break;
        }
        switch (_skipHolidayDays)
        {
            case SkipHolidaysMode:
                resultDate = getDateWithoutHolidays(daysCount, calculateDaysForward);
                break;
            case SkipWeekendsMode:
                resultDate = getDateWithoutWeekends(daysCount, calculateDaysForward);
                break;
            case SkipNothingMode:
                // Example: 4 days counted backward gives -4, i.e. midnight four days before today.
                int daysToAdd = daysCount * (calculateDaysForward ? 1 : -1);
                resultDate = getLimitDate(daysToAdd);
                break;
        }
        return resultDate;
    }

    /**
     * Moves a weekend date to the nearest weekday in the given direction: forward, Saturday +2 and
     * Sunday +1 reach Monday; backward, Saturday -1 and Sunday -2 reach Friday; weekdays stay
     * unchanged.
     */
    private void skipWeekends(Calendar currentCalendar, boolean calculateDaysForward)
    {
        int currentWeekDay = currentCalendar.get(Calendar.DAY_OF_WEEK);
        int daysToAdd = 0;
        if(calculateDaysForward)
        {
            if (currentWeekDay == Calendar.SATURDAY)
                daysToAdd = 2;
            else if (currentWeekDay == Calendar.SUNDAY)
                daysToAdd = 1;
        }
        else
        {
            if (currentWeekDay == Calendar.SATURDAY)
                daysToAdd = -1;
            else if (currentWeekDay == Calendar.SUNDAY)
                daysToAdd = -2;
        }
        currentCalendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
    }
}
