/*
 * Sets the header text of an incentive ranking list after each refresh. The constructor resolves
 * the MultiRowList control through setupControl. afterAction reads UIMaxResultNumber from the
 * refreshed data, and only for the values 1 and 6 createHeaderTitle builds the header from one of
 * two translated titles plus the structure name from the list's first data row.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class IncentiveRankingListViewExtension extends BaseComponentCustomExtension
{
    /**
     * Both titles are translated once per class load; each literal is the text passed to translate
     * with its key.
     */
    private static final String AllRankingTitle = Dictionary.getInstance().translate("318da40a-93d7-4fd3-b9ce-b9d30fe4e392", "Pełny ranking", ContextType.UserMessage);
    private static final String RealizationTitle = Dictionary.getInstance().translate("42154913-038f-489d-b9d4-57937cd7c1c7", "Ranking realizacji", ContextType.UserMessage);

    private MultiRowList _control;

    public IncentiveRankingListViewExtension(IComponent component)
    {
        super(component);

        try
        {
            // The control is needed before any refresh, so it is fetched here; a failure is
            // handled and leaves the control null.
            this.setupControl();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
        if(actionTypeId == ActionType.Refresh.getValue())
        {
            Entity incentive = EntityType.Incentive.getEntity();

            Integer rowCount = (Integer) entityData.getValue(incentive, "UIMaxResultNumber");

            // Any other row count leaves the header unchanged.
            if(rowCount == 1 || rowCount == 6)
            {
                this.createHeaderTitle(rowCount);
            }
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    { }

    @Override
    public void afterInitializeChildren()
            throws Exception
    { }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    { return null; }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    { }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    { }

    @Override
    public boolean isReplaceAction(int actionId)
    { return false; }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    { }

    /**
     * Fetches the control only while the field is null, so repeated calls keep the first object.
     */
    protected void setupControl()
            throws Exception
    {
        if (_control == null)
        {
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            _control = (MultiRowList) mediator.getObject();
        }
    }

    private void createHeaderTitle(int rowCount)
    {
        //to buduje nagłówek listy dla wybranych ustawień widoku rankingu

        StringBuilder title = new StringBuilder(rowCount == 1 ? AllRankingTitle : RealizationTitle);

        DataSource dataSource = (DataSource)_control.getDataSource();

        // With an empty or missing data source the header is just the title.
        if(dataSource != null && dataSource.getCount() > 0)
        {
            DataRow dataRow = dataSource.getRow(0);

            if(dataRow != null )
            {
                int columnId = dataRow.getColumnId("UIStructureName");
                // Example: first-row UIStructureName "North" with row count 6 gives the
                // realization title, then " - North"; a null name adds nothing.
                String subTitle = dataRow.getValueAsString(columnId);

                if(subTitle != null)
                {
                    title.append(" - ");
                    title.append(subTitle);
                }
            }
        }

        _control.setHeaderText(title.toString());
    }
}
