/*
 * Carries the context, flags and listeners that row creators read when building list rows. Three
 * constructors fill it: one for a list with action buttons and a given line color, one for a Row
 * presentation driven by cell click and long-click listeners, and one that copies most values from
 * AdapterParameters and derives button visibility from image ids. Fields that the chosen
 * constructor does not set keep Java defaults (null, false, 0), or, for lineColor, the initializer
 * value.
 */
package zallatia.controls.multirowlist.rowcreator;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.AdapterParameters;

public class RowCreatorParameters
{
    /**
     * The caller's lineColor replaces the default; the grouping mappings stay null, so
     * HierarchicalRowCreator puts columns without a level under the default level.
     */
    public RowCreatorParameters(Context context,
                                boolean showActionButton,
                                int lineColor,
                                PresentationType presentation,
                                View.OnClickListener itemActionButtonClick,
                                boolean showSelector,
                                boolean showActionButtonSeparator,
                                boolean showSectionActionButton,
                                View.OnClickListener sectionActionButtomClick)
    {
        this.context = context;
        this.showActionButton = showActionButton;
        this.presentation = presentation;
        this.actionItemClick = itemActionButtonClick;
        this.sectionActionItemClick = sectionActionButtomClick;
        this.showSelector = showSelector;
        this.lineColor = lineColor;
        this.nameColumnWidthInColumnPresentation = null;
        this.showActionButtonSeparator = showActionButtonSeparator;
        this.actionButtonWidth = null;
        this.showSectionActionButton = showSectionActionButton;
    }

    /**
     * Always Row presentation with the selector shown and every action button hidden; lineColor
     * keeps its initializer value.
     */
    public RowCreatorParameters(Context context, View.OnClickListener cellClick, View.OnLongClickListener cellLongClickListener)
    {
        this.context = context;
        this.showActionButton = false;
        this.presentation = PresentationType.Row;
        this.actionItemClick = null;
        this.sectionActionItemClick = null;
        this.dataItemClick = cellClick;
        this.showSelector = true;
        this.nameColumnWidthInColumnPresentation = null;
        this.showActionButtonSeparator = false;
        this.actionButtonWidth = null;
        this.dataItemLongClick = cellLongClickListener;
        this.showSectionActionButton = false;
    }

    /**
     * lineColor is not copied from the adapter parameters and keeps its initializer value.
     */
    public RowCreatorParameters(AdapterParameters adapterParameters,
                                View.OnClickListener technicalItemClick,
                                View.OnClickListener cellClick,
                                View.OnClickListener dataItemActionClick,
                                View.OnLongClickListener cellLongClickListener)
    {
        this.context = adapterParameters.context;
        // The action, slave and section buttons each show only for a positive image id; a null,
        // zero or negative id hides them, e.g. id 0 gives false.
        this.showActionButton = (adapterParameters.actionButtonImageId != null && adapterParameters.actionButtonImageId > 0);
        this.showSlaveActionButton = (adapterParameters.slaveActionButtonImageId != null && adapterParameters.slaveActionButtonImageId > 0);
        this.presentation = adapterParameters.presentation;
        this.actionItemClick = adapterParameters.itemActionButtonClick;
        this.sectionActionItemClick = adapterParameters.sectionActionButtomClick;
        this.technicalItemClick = technicalItemClick;
        this.dataItemClick = cellClick;
        this.dataItemLongClick = cellLongClickListener;
        this.multiChoiceCheckBoxEnabled = adapterParameters.multiChoiceCheckBoxEnabled;
        this.imageCollectionItemHeight = adapterParameters.imageCollectionItemHeight;
        this.showSelector = adapterParameters.showSelector;
        this.binarySourceTypeId = adapterParameters.binarySourceTypeId;
        this.nameColumnWidthInColumnPresentation = adapterParameters.nameColumnWidthInColumnPresentation;
        // In HierarchicalRowCreator a null groupingLevelMapping sends level-less columns to the
        // default level, while a non-null one makes them an error.
        this.groupingLevelMapping = adapterParameters.groupingLevelMapping;
        this.groupingParentMapping = adapterParameters.groupingParentMapping;
        this.showActionButtonSeparator = adapterParameters.showActionButtonSeparator;
        this.listStyle = adapterParameters.listStyle;
        this.centerVerticalContent = adapterParameters.centerVerticalContent;
        this.dataItemActionClick = dataItemActionClick;
        this.actionButtonWidth = adapterParameters.actionButtonWidth;
        this.isPrintMode = adapterParameters.isPrintMode;
        this.showSectionActionButton = (adapterParameters.sectionActionButtonImageId != null && adapterParameters.sectionActionButtonImageId > 0);
    }

    /**
     * Final fields are set by each constructor and cannot change afterwards; the others can be
     * reassigned by any code holding the object.
     */
    public final boolean showActionButton;
    public final boolean showActionButtonSeparator;

    public boolean showSlaveActionButton;
    /**
     * No constructor sets it, so it stays null until assigned directly.
     */
    public Integer slaveActionButtonBinaryDataId;

    public final PresentationType presentation;
    public final View.OnClickListener actionItemClick;
    public final View.OnClickListener sectionActionItemClick;
    public View.OnClickListener technicalItemClick;
    public View.OnClickListener dataItemClick;
    public View.OnClickListener dataItemActionClick;
    public View.OnLongClickListener dataItemLongClick;
    public final boolean showSelector;
    /**
     * Default line color from RGB 183, 188, 198; only the first constructor overwrites it.
     */
    public int lineColor = Color.rgb(0xb7, 0xbc, 0xc6);
    public final Context context;
    public final Integer nameColumnWidthInColumnPresentation;
    public final Integer actionButtonWidth;
    public boolean multiChoiceCheckBoxEnabled;
    public Integer imageCollectionItemHeight;
    public Integer binarySourceTypeId;
    public String groupingLevelMapping;
    public String groupingParentMapping;
    /**
     * A ListStyle code for ListStyles.getStyle; it stays 0, which matches no code and yields no
     * style, unless the adapter constructor copies a value.
     */
    public int listStyle;
    public boolean centerVerticalContent;
    public boolean isPrintMode;
    /**
     * No constructor sets it, so it is false until assigned.
     */
    public boolean isTableView;
    public final boolean showSectionActionButton;
}
