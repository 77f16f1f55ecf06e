/*
 * Chooses, from the adapter parameters, which view creator builds the display items and which row
 * creator builds the row views, then forwards item and section calls to the chosen view creator.
 * The constructor picks a hierarchical view when both the grouping level and parent mappings are
 * set, a grouped view when a groupBy column is set, and the normal view otherwise. A layout column
 * mapping marks the leveled subtype, independently of that choice. For leveled lists
 * createRowCreator must run before createView, because it fills the defined-level list the grouped
 * and normal views read, and it also sets the level count.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import android.view.View;

import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.rowcreator.HierarchicalRowCreator;
import zallatia.controls.multirowlist.rowcreator.IRowCreator;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.multirowlist.rowcreator.RowCreatorParameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RowItemsFactory
{
    private final Type _type;
    private final SubType _subType;
    private final AdapterParameters _parameters;
    private final IRowItemsCreator _creator;
    /**
     * Stays 0 until createRowCreator builds a hierarchical row creator.
     */
    private int _levels;

    /**
     * This same list instance is handed to GroupedView or NormalView and refilled in place, so
     * they see levels added after construction.
     */
    private final List<Integer> _definedLayoutLevels = new ArrayList<>();

    public RowItemsFactory(AdapterParameters parameters, List<ListButtonRow> listButtonRowCollection)
    {
        _parameters = parameters;

        // NormalView uses this flag to choose per-row items over per-column items.
        boolean _isNormalPresesentation = parameters.presentation.equals(PresentationType.Row);
        List<ListButtonRow> _listButtonRowCollection = listButtonRowCollection;

        String groupingLevelMapping = parameters.groupingLevelMapping;
        String groupingParentMapping = parameters.groupingParentMapping;

        // Both mappings are required, and a hierarchy takes precedence over groupBy.
        boolean hierarchicalShit = (groupingLevelMapping != null && groupingParentMapping != null);
        boolean leveledView = parameters.columnLayoutColumnMapping != null;

        _subType = leveledView ? SubType.Leveled : SubType.Regular;

        String groupBy = parameters.groupBy;
        String overGroupBy = parameters.overGroupBy;

        if (hierarchicalShit)
        {
            // Hierarchical

            _type = Type.Hierarchical;

            _creator = new HierarchicalView(
                    parameters,
                    groupingLevelMapping,
                    groupingParentMapping,
                    _isNormalPresesentation,
                    _listButtonRowCollection
            );
        }
        else if (groupBy != null)
        {
            // Grouped

            _type = Type.Grouped;

            _creator = new GroupedView(
                    groupBy,
                    parameters,
                    _isNormalPresesentation,
                    _listButtonRowCollection,
                    _definedLayoutLevels,
                    overGroupBy
            );
        }
        else
        {
            // Standard
            _type = Type.Regular;

            _creator = new NormalView(
                    parameters,
                    _isNormalPresesentation,
                    _listButtonRowCollection,
                    _definedLayoutLevels
            );
        }
    }

    public IRowCreator createRowCreator(
                View.OnClickListener _itemTechnicalButtonClick, View.OnClickListener _dataItemClick,
                View.OnClickListener _dataItemActionClick, View.OnLongClickListener _dataItemLongClick)
                    throws Exception
    {
        // Defaults to a non-table view.
        return createRowCreator(
                _itemTechnicalButtonClick,
                _dataItemClick,
                _dataItemActionClick,
                _dataItemLongClick,
                false
        );
    }

    public IRowCreator createRowCreator(
            View.OnClickListener _itemTechnicalButtonClick, View.OnClickListener _dataItemClick,
            View.OnClickListener _dataItemActionClick, View.OnLongClickListener _dataItemLongClick, boolean isTableView)
                throws Exception
    {
        RowCreatorParameters rowParameters = new RowCreatorParameters(
                _parameters,
                _itemTechnicalButtonClick,
                _dataItemClick,
                _dataItemActionClick,
                _dataItemLongClick
        );

        rowParameters.isTableView = isTableView;

        // A leveled list uses the hierarchical row creator even when its items come from the
        // grouped or normal view.
        boolean hierarchical = (_type == Type.Hierarchical || _subType == SubType.Leveled);
        IRowCreator result;

        if (hierarchical)
        {
            HierarchicalRowCreator creator = new HierarchicalRowCreator(
                    rowParameters,
                    _parameters.columnList
            );

            _levels = creator.getLevels();

            if (_subType == SubType.Leveled)
            {
                // Refilled in place rather than replaced, keeping the reference the view creator
                // holds; if createView runs first the list is empty, every level index is -1, and
                // NormalView gives leveled rows type 999.
                _definedLayoutLevels.clear();
                _definedLayoutLevels.addAll(creator.getDefinedLevels());
            }

            result = creator;
        }
        else
        {
            result = new RowCreator(
                    rowParameters,
                    _parameters.columnList
            );
        }

        return result;
    }

    public void createView(List<DisplayItem> displayItems) throws Exception
    {
        _creator.createItems(displayItems);
    }

    public void createView(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception
    {
        _creator.createItems(displayItems, sortDataSource);
    }

    public int getLevelCount()
    {
        return _levels;
    }

    public LinkedHashMap<Character, Integer> getSections()
    {
        return _creator.getSections();
    }

    public Type getType()
    {
        return _type;
    }

    public void setMultiChoiceCheckBoxEnabled(boolean isEnable)
    {
        // Changes the parameters object that the view creator and later row creator parameters
        // were given, not a private copy.
        _parameters.multiChoiceCheckBoxEnabled = isEnable;
    }

    //region Inner classes

    public enum Type
    {
        Regular, Hierarchical, Grouped
    }

    public enum SubType
    {
        Regular, Leveled
    }

    //endregion Inner classes
}
