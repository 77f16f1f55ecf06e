/*
 * Carries the table settings, event map, callbacks and flags that a planner view adapter needs,
 * all as public fields. The constructor sets every final field and onSelectionChanged,
 * showProgressBar, dataSource and isZoomButtonsVisible. It leaves controlHeight, _showMonths and
 * _properties at 0, false and null until a caller assigns them.
 */
package zallatia.controls.planner;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.common.planner.PlannerEvent;
import zallatia.controls.events.OnCellClicked;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnPlannerSelectionChanged;
import zallatia.controls.multirowlist.adapter.IAdapterParameters;
import zallatia.controls.table.adapter.TableViewAdapterParameter;
import zallatia.datasource.IDataSource;

import java.util.Map;

public class PlannerViewAdapterParameters implements IAdapterParameters
    {


/**
 * The arguments are all positional and several share the OnItemClicked type, so keep their order
 * in step with each call site; onRowClicked comes after dataSource.
 */
public PlannerViewAdapterParameters(TableViewAdapterParameter tableParameters,
		    Map<Pair<Integer, Date>, PlannerEvent> eventCollection,
		    OnItemClicked onRowSelected, OnItemClicked onLongRowClicked,
		    OnItemClicked onColumnSelected,
		    OnItemClicked onLongColumnClicked, OnCellClicked onCellClicked,
		    OnPlannerSelectionChanged onSelectionChanged,
		    boolean showProgressBar, IDataSource dataSource,
		    OnItemClicked onRowClicked,
		    boolean isZoomButtonsVisible,
		    IZoomEnabled zoomEnabled)

	{
	this.tableParameters = tableParameters;
	this.eventCollection = eventCollection;
	this.onRowSelected = onRowSelected;
	this.onLongRowClicked = onLongRowClicked;
	this.onColumnSelected = onColumnSelected;
	this.onLongColumnClicked = onLongColumnClicked;
	this.onCellClicked = onCellClicked;
	this.onSelectionChanged = onSelectionChanged;
	this.showProgressBar = showProgressBar;
	this.dataSource = dataSource;
	this.onRowClicked = onRowClicked;
	this.isZoomButtonsVisible = isZoomButtonsVisible;
	this.zoomEnabled = zoomEnabled;
	}

    public final TableViewAdapterParameter tableParameters;
    /**
     * Events keyed by an integer paired with a Date.
     */
    public final Map<Pair<Integer, Date>, PlannerEvent> eventCollection;
    public final OnItemClicked onRowSelected;
    public final OnItemClicked onLongRowClicked;
    public final OnItemClicked onColumnSelected;
    public final OnItemClicked onLongColumnClicked;
    public final OnItemClicked onRowClicked;
    public final OnCellClicked onCellClicked;
    public OnPlannerSelectionChanged onSelectionChanged;
    public boolean showProgressBar;
    public int controlHeight;
    public IDataSource dataSource;
    public boolean _showMonths;
    public boolean isZoomButtonsVisible;
    /**
     * Asked with a flag telling whether the monthly view is current.
     */
    public final IZoomEnabled zoomEnabled;
    public IPlannerManagerProperties _properties;
    }
