/*
 * A date range entity element of the Period type. A start and an end date are each either stored
 * directly or, when unset, derived as today plus a day offset at the time of each call. Helpers
 * give the current date and year and the first and last day of the current month. Text setters
 * parse dates with the shared DateFormatter, and setStartDate writes the same field as
 * setBeginDate.
 */
package neon.core.entity;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Period extends EntityElement
{
	private static final Entity _entity = EntityType.Period.getEntity();
	
    /**
     * Serves as both the begin and the start date; getStartDate and setStartDate use this field.
     */
    private Date _beginDate;
    private int _datePeriodType;
    private Date _endDate;
    /**
     * Days added to today, used by getEndDate only while _endDate is null.
     */
    private Integer _endDateOffset;
    private Integer _startDateOffset;
    private int _timePeriodId;
    
    public Period()
    {
        super(EntityState.New, _entity);
    }

    public Period(Date beginDate, Date endDate)
    {
        super(EntityState.New, _entity);
        _beginDate = beginDate;
        _endDate = endDate;
    }
    
    public Date getBeginDate()
    {
    	return _beginDate;
    }

    public void setBeginDate(Date date)
    {
    	_beginDate = date;
    }

    public Date getCurrentDate()
    {
    	return DateCalculator.getCurrentDate();
    }
    
    /**
     * Taken from a new calendar in the default time zone and locale.
     */
    public int getCurrentYear()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(GregorianCalendar.YEAR);
        
        return year;
    }
    
    public int getDatePeriodType()
    {
    	return _datePeriodType;
    }

    public void setDatePeriodType(int datePeriodType)
    {
    	_datePeriodType = datePeriodType;
    }
    
    /**
     * A stored date wins, and the offset is ignored. With no date and an offset of -7, the result
     * is seven days before now, keeping the current time of day, and it is recomputed on each
     * call. With neither set, the result is null.
     */
    public Date getEndDate()
    {
        Date result = _endDate;
        if ((_endDateOffset != null) && (result == null)) 
        {
            GregorianCalendar calendar = new GregorianCalendar();              
            calendar.add(GregorianCalendar.DAY_OF_MONTH, _endDateOffset);
            result = new Date(calendar.getTime());
        }
        
        return result;
    }

    public void setEndDate(Date date)
    {
        _endDate = date;
    }

	/**
	 * A null or empty text clears the end date; any other text is parsed, and a parse failure
	 * surfaces as LibraryException.
	 */
	public void setEndDate(String dateText) throws LibraryException
	{
		setEndDate(dateText != null && !dateText.isEmpty() ? DateFormatter.getInstance().parseDateTime(dateText) : null);
	}
    
	public Integer getEndDateOffset()
    {
    	return _endDateOffset;
    }
    
    public void setEndDateOffset(Integer endDateOffset)
    {
    	_endDateOffset = endDateOffset;
    }

    /**
     * Only the day field changes, so the current time of day is kept: called on the 17th at 14:30
     * it gives the 1st at 14:30.
     */
    public Date getFirstDayCurrentMonth()
    {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        
        return new Date(date.getTime());
    }
    
    /**
     * getActualMaximum follows the month's length, for example 29 in a leap-year February, and the
     * time of day is kept.
     */
    public Date getLastDayCurrentMonth()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date lastDayOfMonth = new Date(cal.getTime());
        
        return lastDayOfMonth;
    }
    
    /**
     * Same rule as getEndDate, using _beginDate and _startDateOffset.
     */
    public Date getStartDate()
    {
        Date result = _beginDate;
        if ((_startDateOffset != null) && (result == null)) 
        {
            GregorianCalendar calendar = new GregorianCalendar();              
            calendar.add(GregorianCalendar.DAY_OF_MONTH, _startDateOffset);
            result = new Date(calendar.getTime());
        }        
        
        return result;
    }

    public void setStartDate(Date date)
    {
    	setBeginDate(date);
    }

	/**
	 * A null or empty text clears the begin date; any other text is parsed, and a parse failure
	 * surfaces as LibraryException.
	 */
	public void setStartDate(String dateText) throws LibraryException
	{
		setBeginDate(dateText != null && !dateText.isEmpty() ? DateFormatter.getInstance().parseDateTime(dateText) : null);
	}
    
	public Integer getStartDateOffset()
    {
    	return _startDateOffset;
    }
    
    public void setStartDateOffset(Integer startDateOffset)
    {
    	_startDateOffset = startDateOffset;
    }
    
    public int getTimePeriodId()
    {
    	return _timePeriodId;
    }
    
    public void setTimePeriodId(int timePeriodId)
    {
    	_timePeriodId = timePeriodId;
    }
}
