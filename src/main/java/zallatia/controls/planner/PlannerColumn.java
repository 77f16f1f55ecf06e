/*
 * Describes one planner column as a date range. The constructor builds its header text once: a
 * single formatted date, "start-end" for a range, or the TODAY_TRANSLATE text when asked to show
 * the current day. Style and selection stay mutable, while the dates and text are fixed.
 */
package zallatia.controls.planner;

import zallatia.common.ColumnType;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.IColumnInfo;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.columns.Column;

public class PlannerColumn extends Column implements IColumnInfo
    {
    /**
     * Values for setStyle; a new column has a null style until one is assigned.
     */
    public static final int HOLLIDAY_COLUMN_STYLE = 1;
    public static final int AbsenceColumnStyle = 2;
    public static final int WEEKLY_COLUMN_STYLE = 3;
    public static final int WEEKLY_WITH_DISPLAY_WEEK_NUMBERS_COLUMN_STYLE = 4;
    public static final int MONTHLY_COLUMN_STYLE = 5;
    private static final String TODAY_TRANSLATE = Dictionary.getInstance().translate("3bd98010-a238-432d-bc5b-7e6b5f4f502e", "Dziś", ContextType.UserMessage);

    private Integer _style;
    private boolean _selected;
    private final Date _startDate;
    private final Date _endDate;
    private final String _infoText;
    private final boolean _currentDate;

    PlannerColumn(Date startDate, Date endDate, boolean showCurrent) throws Exception
	{
	super(ColumnType.Planner);
	this._startDate = startDate;
	this._endDate = endDate;
	// Only the start date decides whether a column is current, even for a multi-day range.
	this._currentDate = DateCalculator.isCurrentDate(startDate);
	StringBuilder datesTextBuilder = new StringBuilder();
	// Equal start and end dates give one formatted date; otherwise both dates are joined with "-".
	if (_startDate.compareTo(_endDate) == 0)
	    {
	    datesTextBuilder.append(ValueFormatter.getStringValue(startDate.getDate(), null));
	    }
	else
	    {
	    datesTextBuilder.append(ValueFormatter.getStringValue(startDate.getDate(), null));
	    datesTextBuilder.append("-");
	    datesTextBuilder.append(ValueFormatter.getStringValue(endDate.getDate(), null));
	    }

	// When showCurrent is set and the start date is today, the TODAY_TRANSLATE text replaces the
	// dates entirely.
	this._infoText = showCurrent && _currentDate ? TODAY_TRANSLATE : datesTextBuilder.toString();
	}

    public Date getEndDate()
	{
	return _endDate;
	}

    public String getInfoText()
	{
	return _infoText;
	}

    public Date getStartDate()
	{
	return _startDate;
	}

    public Integer getStyle()
	{
	return _style;
	}

    public void setStyle(Integer style)
	{
	this._style = style;
	}

    public boolean isCurrentDate()
	{
	return _currentDate;
	}

    @Override
    public boolean isFrozen()
	{
	// Planner columns never freeze, so they always scroll with the table.
	return false;
	}

    public boolean isSelected()
	{
	return _selected;
	}

    public void setSelected(boolean selected)
	{
	this._selected = selected;
	}

    }
