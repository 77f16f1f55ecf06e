/*
 * Hands out one display view per calendar ViewMode, creating each view the first time its mode is
 * requested and returning that same cached instance on every later getView call. The four cached
 * fields start null and only getView fills them. clear forwards to whichever views exist and keeps
 * them cached for reuse. The binary services, paints and calendar data passed to the constructor
 * are shared by every view it builds.
 */
package zallatia.controls.calendar.views.factory;

import android.content.Context;

import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.calendar.views.displayviews.IDisplayView;
import zallatia.controls.calendar.views.displayviews.day.DayView;
import zallatia.controls.calendar.views.displayviews.list.ListView;
import zallatia.controls.calendar.views.displayviews.month.MonthView;
import zallatia.controls.calendar.views.displayviews.week.WeekView;

public class ViewFactory {
    private IBinaryService _binaryProvider;
    private IBinaryService _businessBinaryProvider;
    private CalendarPaints _calendarPaints;
    private CalendarData _calendarData;

    /**
     * Cache slots, one per mode; each stays null until its mode is first requested.
     */
    private IDisplayView _dayScrollView;
    private IDisplayView _listLayout;
    private IDisplayView _monthLayout;
    private IDisplayView _weekScrollView;

    public ViewFactory(IBinaryService binaryProvider, IBinaryService businessBinaryProvider,
                       CalendarPaints calendarPaints, CalendarData calendarData) {
        this._binaryProvider = binaryProvider;
        this._businessBinaryProvider = businessBinaryProvider;
        this._calendarPaints = calendarPaints;
        this._calendarData = calendarData;
    }

    /**
     * Clears only the views already created. The cached references are kept, so the next getView
     * returns the same, now cleared, instance.
     */
    public void clear() {
        if (_dayScrollView != null) {
            _dayScrollView.clear();
        }
        if (_listLayout != null) {
            _listLayout.clear();
        }
        if (_monthLayout != null) {
            _monthLayout.clear();
        }
        if (_weekScrollView != null) {
            _weekScrollView.clear();
        }
    }

    /**
     * The Context is used only when a view is first built; later calls for the same mode return
     * the cached view and ignore the context passed in. Any mode without a case below yields null.
     */
    public IDisplayView getView(Context context, ViewMode calendarDisplayMode) {
        IDisplayView result = null;


        switch (calendarDisplayMode) {
            case DayView:
                if (_dayScrollView == null) {
                    _dayScrollView = new DayView(context, _binaryProvider, _calendarPaints, _calendarData);
                }
                result = _dayScrollView;
                break;
            case ListView:
                if (_listLayout == null) {
                    // The list view is the only one given the business binary service, and it gets
                    // no paints.
                    _listLayout = new ListView(context, this._binaryProvider, _businessBinaryProvider, this._calendarData);
                }
                result = _listLayout;
                break;
            case MonthView:
                if (_monthLayout == null) {
                    // The month view is built without any binary service.
                    _monthLayout = new MonthView(context, this._calendarPaints, this._calendarData);
                }
                result = _monthLayout;
                break;
            case WeekView:
                if (_weekScrollView == null) {
                    _weekScrollView = new WeekView(context, _binaryProvider, _calendarPaints, _calendarData);
                }
                result = _weekScrollView;
                break;
            default:
                break;
        }

        return result;
    }
}
