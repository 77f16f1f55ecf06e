/*
 * Delegates every range-picker call to one IRangeView that setChoiceType picks from the
 * TimeDateFormat: a date, time or date-time view. The factory keeps the context and both listeners
 * from construction and wires them into each new view. Callers call setChoiceType first, then
 * create to build the View, then the getters and setters, which all forward to the current view.
 */
package zallatia.controls.datetime.factory;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import zallatia.common.Date;
import zallatia.common.TimeDateFormat;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.Calendar;

public class RangeViewFactory
{
    private final Context _context;
    private final OnDateTimeChanged _dateTimeChanged;
    private final CompoundButton.OnCheckedChangeListener _noDateChecked;

    /**
     * Null until setChoiceType runs, and every other public method dereferences it, so calling any
     * of them earlier throws NullPointerException.
     */
    private IRangeView _control;

    public RangeViewFactory(Context context, OnDateTimeChanged dateTimeChanged, CompoundButton.OnCheckedChangeListener noDateChecked)
    {
        _context = context;
        _dateTimeChanged = dateTimeChanged;
        _noDateChecked = noDateChecked;
    }


    public View create(Calendar initialDate)
    {
        final View result = _control.createView(_context, initialDate);

        return result;
    }

    public Calendar getCalendar()
    {
        return _control.getCalendar();
    }

    public String getHint()
    {
        return _control.getHint();
    }

    public void setAllDay(boolean value)
    {
        _control.setAllDay(value);
    }

    /**
     * Each call replaces the view with a new instance, so settings held by the old one, such as
     * min and max dates, are lost; the listeners are reattached below, but the other setters must
     * be called again.
     */
    public void setChoiceType(TimeDateFormat format) throws LibraryException
    {
        switch (format)
        {
            case Date:
            {
                _control = new DateRangeView();
                break;
            }
            case Time:
            {
                _control = new TimeRangeView();
                break;
            }
            case TimeDate:
            {
                _control = new DateTimeRangeView();
                break;
            }
            default:
            {
                // Any other format value ends in a LibraryException that carries a
                // dictionary-translated user message and a separate technical description.
                String description = Dictionary.getInstance().translate("65076a62-56a8-4eb1-a81d-8471fcc53916",
                        "Błąd w danych aplikacji.", ContextType.UserMessage);
                throw new LibraryException(description, "Nieokreślony typ dialogu wyboru zakresu daty.");
            }
        }

        // Reached only for a known format, so every new view receives both listeners.
        _control.setDateTimeChanged(_dateTimeChanged);
        _control.setNoDateChanged(_noDateChecked);
    }

    public void setDateCanBeEmpty(boolean dateCanBeEmpty)
    {
        _control.setDateCanBeEmpty(dateCanBeEmpty);
    }

    public void setMaxDate(Date dateTimeMax)
    {
        _control.setMaxDate(dateTimeMax);
    }

    public void setMinDate(Date dateTimeMin)
    {
        _control.setMinDate(dateTimeMin);
    }

    public void updateDate(Calendar calendar)
    {
        _control.updateDate(calendar);
    }

    public void updateDateEnabled(boolean enabled)
    {
        _control.setDateEnabled(enabled);
    }

    public void updateNoDateText(String noDateText)
    {
        _control.setNoDateText(noDateText);
    }
}
