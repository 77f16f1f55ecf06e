/*
 * Holds the data for one indicator shown in a planner column, whose date range is given at
 * construction, and builds the indicator's text label. Most members are plain properties that are
 * only stored and returned. The label is rebuilt by updateIndicatorLabelText, which
 * setIndicatorRealEndDate calls. So the start dates, the null-date text and the null-end flag must
 * be set before the real end date for that rebuild to use them.
 */
package zallatia.controls.planner.cell;

import android.text.format.DateUtils;

import zallatia.common.Date;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PlannerCellIndicator
{
	private String _indicatorLabelText;
	private float _periodPercentStart;
	private float _periodPercentEnd;
	private float _periodLength;
	private Date _indicatorStartDate;
	private Date _indicatorEndDate;
	private Date _indicatorRealStartDate;
	private Date _indicatorRealEndDate;
	private String _plannerHeaderTextForNullDate;
	/**
	 * _indicatorRealEndDateIsNull is set only through its setter, not derived from
	 * _indicatorRealEndDate; _isShortDate is written by updateIndicatorLabelText.
	 */
	private boolean _indicatorRealEndDateIsNull, _isShortDate;
	private boolean _indicatorSatisfied;
	private Date _columnDateStart;
	private Date _columnDateEnd;
	private boolean _showIndicatorHeader;

	private boolean _isSatysfiedByCurrentUserVisit;


	/**
	 * The column start date later decides, in updateIndicatorLabelText, whether the label starts
	 * from the real start date.
	 */
	public PlannerCellIndicator(Date columnDateStart, Date columnDateEnd)
	{
		_columnDateStart = columnDateStart;
		_columnDateEnd = columnDateEnd;
	}

	/**
	 * @return the indicatorEndDate
	 */
	public Date getIndicatorEndDate()
	{
		return _indicatorEndDate;
	}

	/**
	 * @param indicatorEndDate the indicatorEndDate to set
	 */
	public void setIndicatorEndDate(Date indicatorEndDate)
	{
		_indicatorEndDate = indicatorEndDate;
	}

	/**
	 * @return the indicatorLabelText
	 */
	public String getIndicatorLabelText()
	{
		return _indicatorLabelText;
	}

	/**
	 * @param indicatorLabelText the indicatorLabelText to set
	 */
	public void setIndicatorLabelText(String indicatorLabelText)
	{
		_indicatorLabelText = indicatorLabelText;
	}

	/**
	 * @return the indicatorRealEndDate
	 */
	public Date getIndicatorRealEndDate()
	{
		return _indicatorRealEndDate;
	}

	/**
	 * @param indicatorRealEndDate the indicatorRealEndDate to set
	 */
	public void setIndicatorRealEndDate(Date indicatorRealEndDate)
	{
		// Storing the real end date rebuilds the label at once, from whatever the other fields
		// hold at this moment.
		_indicatorRealEndDate = indicatorRealEndDate;
		updateIndicatorLabelText();
	}

	/**
	 * @return the indicatorRealStartDate
	 */
	public Date getIndicatorRealStartDate()
	{
		return _indicatorRealStartDate;
	}

	/**
	 * @param indicatorRealStartDate the indicatorRealStartDate to set
	 */
	public void setIndicatorRealStartDate(Date indicatorRealStartDate)
	{
		_indicatorRealStartDate = indicatorRealStartDate;
	}

	/**
	 * @return the indicatorStartDate
	 */
	public Date getIndicatorStartDate()
	{
		return _indicatorStartDate;
	}

	/**
	 * @param indicatorStartDate the indicatorStartDate to set
	 */
	public void setIndicatorStartDate(Date indicatorStartDate)
	{
		_indicatorStartDate = indicatorStartDate;
	}

	/**
	 * @return the periodLength
	 */
	public float getPeriodLength()
	{
		return _periodLength;
	}

	/**
	 * @param periodLength the periodLength to set
	 */
	public void setPeriodLength(float periodLength)
	{
		_periodLength = periodLength;
	}

	/**
	 * @return the periodPercentEnd
	 */
	public float getPeriodPercentEnd()
	{
		return _periodPercentEnd;
	}

	/**
	 * @param periodPercentEnd the periodPercentEnd to set
	 */
	public void setPeriodPercentEnd(float periodPercentEnd)
	{
		_periodPercentEnd = periodPercentEnd;
	}

	/**
	 * @return the periodPercentStart
	 */
	public float getPeriodPercentStart()
	{
		return _periodPercentStart;
	}

	/**
	 * @param periodPercentStart the periodPercentStart to set
	 */
	public void setPeriodPercentStart(float periodPercentStart)
	{
		_periodPercentStart = periodPercentStart;
	}

	/**
	 * @return the plannerHeaderTextForNullDate
	 */
	public String getPlannerHeaderTextForNullDate()
	{
		return _plannerHeaderTextForNullDate;
	}

	/**
	 * @param plannerHeaderTextForNullDate the plannerHeaderTextForNullDate to set
	 */
	public void setPlannerHeaderTextForNullDate(String plannerHeaderTextForNullDate)
	{
		_plannerHeaderTextForNullDate = plannerHeaderTextForNullDate;
	}

	public boolean isIndicatorSatisfied()
	{
		return _indicatorSatisfied;
	}

	public void setIndicatorSatisfied(boolean indicatorSatisfied)
	{
		_indicatorSatisfied = indicatorSatisfied;
	}

	public boolean isSatysfiedByCurrentUserVisit()
	{
		return _isSatysfiedByCurrentUserVisit;
	}

	public boolean isShortDate()
	{
		return _isShortDate;
	}

	public boolean isShowIndicatorHeader()
	{
		return _showIndicatorHeader;
	}

	public void setShowIndicatorHeader(boolean showIndicatorHeader)
	{
		_showIndicatorHeader = showIndicatorHeader;
	}

	public void setIsIndicatorRealEndDateIsNull(boolean indicatorRealEndDateIsNull)
	{
		_indicatorRealEndDateIsNull = indicatorRealEndDateIsNull;
	}

	public void setIsSatysfiedByCurrentUserVisit(boolean satysfiedByCurrentUserVisit)
	{
		_isSatysfiedByCurrentUserVisit = satysfiedByCurrentUserVisit;
	}

	/**
	 * When the null flag is set, the label becomes the null-date text and is marked not short.
	 * Otherwise both _indicatorStartDate and _indicatorRealEndDate are needed; if either is null,
	 * the label and _isShortDate keep their previous values.
	 */
	public void updateIndicatorLabelText()
	{
		if (_indicatorRealEndDateIsNull)
		{
			_isShortDate = false;
			_indicatorLabelText = _plannerHeaderTextForNullDate;
		}
		else if (_indicatorStartDate != null && _indicatorRealEndDate != null)
		{
			Calendar calendar = new GregorianCalendar();
			StringBuilder sb = new StringBuilder();
			// The real start is used only when it lies before the column start, compared by
			// getTime, so an indicator that began earlier shows that earlier start. Otherwise the
			// start date is used.
			if (_indicatorRealStartDate != null && _indicatorRealStartDate.getTime() < _columnDateStart.getTime())
			{
				calendar.setTime(_indicatorRealStartDate);
			}
			else
			{
				calendar.setTime(_indicatorStartDate);
			}

			String startYear = String.valueOf(calendar.get(Calendar.YEAR));
			// Month names are abbreviated names from DateUtils in the device locale; day and year
			// are plain numbers.
			String StartMonth = DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
			String StartDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

			calendar.setTime(_indicatorRealEndDate);
			String endYear = String.valueOf(calendar.get(Calendar.YEAR));
			String endMonth = DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
			String endDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

			// Read after the calendar moved to the real end date, so currentYear equals endYear
			// and the test below reduces to start and end falling in the same year.
			String currentYear = String.valueOf(calendar.get(Calendar.YEAR));
			if (startYear.equals(currentYear) && endYear.equals(currentYear))
			{
				// Same year and same month give the short form: just the day when both days match,
				// or "3-7" for days 3 to 7. Both cases set _isShortDate true.
				if (StartMonth.equals(endMonth))
				{
					if (StartDay.equals(endDay))
					{
						sb.append(StartDay);
					}
					else
					{
						sb.append(StartDay);
						sb.append("-");
						sb.append(endDay);
					}

					_isShortDate = true;
				}
				else
				{
					// Same year but different months put day and month on each side, such as "28
					// M1 - 2 M2", where M1 and M2 are the abbreviated month names.
					sb.append(StartDay);
					sb.append(" ");
					sb.append(StartMonth);
					sb.append(" ");
					sb.append("-");
					sb.append(" ");
					sb.append(endDay);
					sb.append(" ");
					sb.append(endMonth);

					_isShortDate = false;
				}
			}
			else
			{
				// Different years add the year to each side, giving "D1 M1 Y1 - D2 M2 Y2".
				sb.append(StartDay);
				sb.append(" ");
				sb.append(StartMonth);
				sb.append(" ");
				sb.append(startYear);
				sb.append(" ");
				sb.append("-");
				sb.append(" ");
				sb.append(endDay);
				sb.append(" ");
				sb.append(endMonth);
				sb.append(" ");
				sb.append(endYear);

				_isShortDate = false;
			}

			_indicatorLabelText = sb.toString();
		}
	}
}
