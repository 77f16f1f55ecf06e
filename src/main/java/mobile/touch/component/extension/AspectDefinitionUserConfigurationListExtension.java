/*
 * Backs each row of a multi-row list with a stored user configuration whose active flag follows
 * the row's selection. On refresh, it resolves column positions once and walks the rows. Rows
 * without a configuration id get a new record, which is persisted and whose id is written into the
 * row. Rows with an id have their record loaded. Every record is cached by row item id, and rows
 * with a nonzero IsActive are preselected. A click stores the row's selection as 1 or 0, then
 * re-runs alert determination or switches all reminder notifications. afterInitialization must run
 * before any refresh or click, since both use the list control it captures.
 */
package mobile.touch.component.extension;

import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AspectDefinitionUserConfiguration;
import mobile.touch.domain.entity.alert.AlertManager;
import mobile.touch.domain.entity.systemreminder.SystemReminderManager;

import neon.core.component.ActionType;

public class AspectDefinitionUserConfigurationListExtension extends BaseComponentCustomExtension
{
    /**
     * Column names that createIndexes resolves to positions in the row collection.
     */
    public static final String IsActiveColumnMapping = "IsActive";
    public static final String AspectDefinitionUserConfigurationIdColumnMapping = "AspectDefinitionUserConfigurationId";
    public static final String DefinitionIdColumnMapping = "DefinitionId";
    public static final String EntityIdColumnMapping = "EntityId";

    /**
     * Key used to fetch the alert manager from the component's global data on the first
     * alert-definition click.
     */
    public static final Entity AlertManagerEntity = EntityType.AlertManager.getEntity();

    /**
     * Set once the indexes are resolved, after which they are never recomputed, so later row
     * collections must keep the same column layout.
     */
    private boolean _isIndexesCreated;
    private int _isActiveColumnIndex;
    private int _aspectDefinitionUserConfigurationIdColumnIndex;
    private int _definitionIdColumnIndex;
    private int _entityIdColumnIndex;

    private MultiRowList _control;
    /**
     * Maps a row's item id to its configuration; refilled on each refresh and read on click, so a
     * click on a row not cached by the last refresh changes nothing.
     */
    private final SparseArray<AspectDefinitionUserConfiguration> _configurationCollection = new SparseArray<>();
    /**
     * Forwards list clicks to handleItemClicked with the adapter position.
     */
    private final OnItemClicked _listItemClicked = new OnItemClicked()
    {
        @Override
        public void itemClicked(int position) throws Exception
        {
            AspectDefinitionUserConfigurationListExtension.this.handleItemClicked(position);
        }
    };

    /**
     * Fetched lazily on the first alert-definition click and reused afterwards.
     */
    private AlertManager _alertManager;

    public AspectDefinitionUserConfigurationListExtension(IComponent component)
    {
        super(component);
    }

    // region overrides

    @Override
    public void afterAction(EntityData componentData, int actionTypeId) throws Exception
    {
        // Only refresh is handled; after any other action the cache and selection stay as they
        // were.
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            IDataSource dataSource = this._control.getDataSource();
            DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

            // With no row collection nothing is rebuilt, and the cache keeps the previous
            // refresh's entries.
            if (dataRowCollection != null)
            {
                this.createIndexes(dataRowCollection);

                Integer isActive;
                Integer definitionId;
                Integer entityId;
                Integer aspectDefinitionUserConfigurationId;

                AspectDefinitionUserConfiguration configuration;

                // The current user becomes the owner of any configuration created below.
                int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
                List<Object> objectList = new ArrayList<>();

                // Cleared so entries for rows gone since the last refresh do not linger.
                this._configurationCollection.clear();

                for (DataRow dataRow : dataRowCollection)
                {
                    isActive = dataRow.getValueAsInt(this._isActiveColumnIndex);

                    aspectDefinitionUserConfigurationId = dataRow.getValueAsInt(this._aspectDefinitionUserConfigurationIdColumnIndex);

                    // A null id means no stored configuration exists yet for this definition and
                    // entity, so one is created and persisted to give later clicks a record to
                    // update.
                    if (aspectDefinitionUserConfigurationId == null)
                    {
                        definitionId = dataRow.getValueAsInt(this._definitionIdColumnIndex);
                        entityId = dataRow.getValueAsInt(this._entityIdColumnIndex);

                        configuration = new AspectDefinitionUserConfiguration();

                        configuration.setIsActive(isActive);
                        configuration.setAppUserId(userId);
                        configuration.setEntityElementId(definitionId);
                        configuration.setEntityId(entityId);
                        configuration.setIsActive(isActive);

                        configuration.persist();

                        aspectDefinitionUserConfigurationId = configuration.getAspectDefinitionUserConfigurationId();

                        // The new id is written back so the row now carries the record's id and
                        // the selection list below can include it.
                        dataRow.setValue(this._aspectDefinitionUserConfigurationIdColumnIndex,
                                aspectDefinitionUserConfigurationId);
                    }
                    else
                    {
                        configuration = AspectDefinitionUserConfiguration.find(aspectDefinitionUserConfigurationId);
                    }

                    this._configurationCollection.append(dataRow.getItemId(), configuration);

                    // For example, IsActive 1 adds the id to the selection, while 0 or null leaves
                    // it out; the list holds configuration ids, not row item ids.
                    if (isActive != null && !isActive.equals(0))
                    {
                        objectList.add(aspectDefinitionUserConfigurationId);
                    }
                }

                // Replaces the control's selection so checked rows match the stored flags.
                this._control.setSelectedObjectList(objectList);
            }
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // Captured here because afterAction and handleItemClicked both dereference it.
        this._control = (MultiRowList) this.getComponent().getComponentObjectMediator().getObject();
        this._control.setOnItemClicked(this._listItemClicked);
    }

    // endregion

    private void createIndexes(DataRowCollection dataRowCollection)
    {
        // A null collection leaves the indexes unresolved and the flag false, so a later call can
        // still resolve them.
        if (this._isIndexesCreated == false && dataRowCollection != null)
        {
            this._isActiveColumnIndex = dataRowCollection.getColumnIndex(
                    AspectDefinitionUserConfigurationListExtension.IsActiveColumnMapping);

            this._aspectDefinitionUserConfigurationIdColumnIndex = dataRowCollection.getColumnIndex(
                    AspectDefinitionUserConfigurationListExtension.AspectDefinitionUserConfigurationIdColumnMapping);

            this._definitionIdColumnIndex = dataRowCollection.getColumnIndex(
                    AspectDefinitionUserConfigurationListExtension.DefinitionIdColumnMapping);

            this._entityIdColumnIndex = dataRowCollection.getColumnIndex(
                    AspectDefinitionUserConfigurationListExtension.EntityIdColumnMapping);

            this._isIndexesCreated = true;
        }
    }

    private void handleItemClicked(int position) throws Exception
    {
        DataTableAdapter customAdapter = this._control.getCustomAdapter();
        // The position is looked up through the adapter, and a null item or row makes the click a
        // no-op.
        DisplayItem displayItem = (DisplayItem) customAdapter.getItem(position);

        if (displayItem != null)
        {
            DataRow dataRow = displayItem.getDataRow();

            if (dataRow != null)
            {
                IDataSource dataSource = this._control.getDataSource();
                int itemId = dataRow.getItemId();
                AspectDefinitionUserConfiguration configuration = this._configurationCollection.get(itemId);

                if (configuration != null)
                {
                    // The stored flag mirrors the data source's selection state for the row when
                    // the handler runs: selected gives 1, otherwise 0.
                    boolean isSelected = dataSource.isSelected(dataRow);
                    configuration.setIsActive(isSelected ? 1 : 0);
                    configuration.persist();

                    // The configuration's entity id decides the follow-up; other entity types only
                    // get the persisted flag.
                    EntityType entityType = EntityType.getType(configuration.getEntityId());

                    switch (entityType)
                    {
                        case AlertDefinition:

                            if (this._alertManager == null)
                            {
                                EntityData componentData = this._component.getGlobalComponentData();
                                this._alertManager = (AlertManager)componentData.getFirstElement(
                                        AlertManagerEntity);
                            }

                            // Alerts are re-determined only for this configuration's element,
                            // using the active flag just persisted.
                            this._alertManager.deteremineAlerts(configuration.getEntityElementId());


                            break;

                        case ActionReminderTime:

                            // One row toggles every reminder notification at once, not only the
                            // clicked one.
                            if (isSelected)
                                SystemReminderManager.getInstance().turnOnAllNotifications();
                            else
                            SystemReminderManager.getInstance().turnOffAllNotifications();

                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(
            int actionTypeId)
    {
        // Returns false for every action type, so this extension replaces no action.
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionTypeId)
    {

    }

    /**
     * No work is done at this stage; the same holds for the other empty hooks below.
     */
    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {

    }

    @Override
    public void beforeAction(EntityData componentData, Action action)
            throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(
            Action action, EntityData componentData)
            throws Exception
    {
        // Returns null instead of a processed copy of componentData.
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIdList)
            throws Exception
    {

    }
}
