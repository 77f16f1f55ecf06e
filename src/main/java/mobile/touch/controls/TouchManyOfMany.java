/*
 * Multi-select combo box whose selected ids mirror the integer value list of a many-of-many
 * attribute value entity. Attaching an entity marks its ids as selected, passes the attribute id
 * and selected list to the combo manager's refresh, and then marks those ids in the data source
 * and reloads the content list. Clear, delete and select actions first update the entity's list,
 * then let the base combo handle the action, then fire the selected-changed notification, so the
 * entity is updated before listeners run. Attaching through entity data also binds the entity's
 * Value field to this control's ValueList property.
 */
package mobile.touch.controls;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zallatia.common.IControlProperties;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.validation.Binding;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;

public class TouchManyOfMany extends ComboBoxMulti
{
    /**
     * Entity-collection keys searched first and second when locating the attribute value inside
     * entity data.
     */
    private static final Entity AttributeValueEntity = EntityType.AttributeValue.getEntity();

    private static final Entity ManyOfManyAttributeValueEntity = EntityType.ManyOfManyAttributeValue.getEntity();

    /**
     * The attribute value whose integer list is kept in step with the combo selection; most
     * handlers below require it to be set.
     */
    private AttributeManyOfManyValue _attributeEntity ;

    private boolean _isRefreshingAttributesValues;
    
    public TouchManyOfMany(Context context) throws Exception
    {
      this(context, null);

        this.setControlProperties();
    }

    public TouchManyOfMany(Context context, AttributeSet attrs) throws Exception
    {
      super(context, attrs);

        this.setControlProperties();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Takes focus on every touch before the base combo handles the event.
        this.requestFocus();
        return super.dispatchTouchEvent(event);
    }

    @Nullable
    public List<Integer> getValueList()
    {
        // Null while no attribute entity is attached; otherwise the entity's current value list.
        List<Integer> values = null;
        if (_attributeEntity != null)
        {
            values = _attributeEntity.getValue();
        }
        return values;
    }

    public void setValueList(ArrayList<Integer> value)
    {
    }
    
    public void refresh(EntityData entityData) throws Exception
    {
       getManager().refresh(entityData);
    }

    public void setAttribute(EntityData attributeEntityData) throws Exception
    {
        // Does nothing unless the data holds one of the two attribute value collections; unlike
        // the other overload, any previously attached entity is replaced.
        if (attributeEntityData.entityCollectionContainKey(AttributeValueEntity) || attributeEntityData.entityCollectionContainKey(ManyOfManyAttributeValueEntity))
        {
            _attributeEntity = (AttributeManyOfManyValue) attributeEntityData.getFirstElement(AttributeValueEntity);

            if (_attributeEntity == null) // fall back to the many-of-many attribute value
            {
                _attributeEntity = (AttributeManyOfManyValue) attributeEntityData.getFirstElement(ManyOfManyAttributeValueEntity);
            }

            int attributeId = _attributeEntity.getAttributeId();
            // Each stored id is marked selected before the combo data and list are refreshed.
            for (Integer id : _attributeEntity.getValue())
            {
                this.setSelectedValue(id);
            }

            // Binding is set up here only; attaching an entity directly through the other overload
            // adds no binding.
            this.setupBinding();
            this.refreshComboBox(attributeId);
            this.refreshList();            
        }
    }

    public void setAttribute(AttributeManyOfManyValue attributeEntity) throws Exception
    {
        // Only the first attachment takes effect; later calls are ignored while an entity is held.
        if(_attributeEntity == null)
        {
            _attributeEntity = attributeEntity;

            int attributeId = _attributeEntity.getAttributeId();
            for (Integer id : _attributeEntity.getValue())
            {
                this.setSelectedValue(id);
            }
            this.refreshComboBox(attributeId);
            this.refreshList();
        }
    }

    public void setColumnMapping(String value)
    {
      getManager().setColumnMapping(value);
    }


    public void setControlProperties() throws Exception
    {
        IControlProperties controlProperties = new ControlPropertiesProvider();

        // Reads the quick-search minimum item count from ControlPropertiesProvider and applies it
        // to the inner combo's manager.
        ComboBoxManager manager = _selectCombo.getManager();
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
    }

    public void setDataSource(IDataSource dataSource)
    {
      getManager().setDataSource(dataSource);
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {}

    public void setValueMapping(String value) {
        getManager().setValueMapping(value);
    }

    @Override
    protected void handleClearClicked() throws Exception
    {
        // The entity is emptied before the base combo clears its selection, so listeners notified
        // afterwards see an empty list.
        this.clearAttributeList();
        super.handleClearClicked();
        this.invokeSelectedChangedCollection();
    }

    @Override
    protected void handleComboClick() throws Exception
    {
        // Pushes the entity's ids into the data source selection before the list is opened.
        this.refreshList();
        super.handleComboClick();
    }

    @Override
    protected void handleItemDelete(long id) throws Exception
    {
        // Removes the id from the entity before the base combo drops the item.
        this.deleteFromAttributeList(id);
        super.handleItemDelete(id);
        this.invokeSelectedChangedCollection();
    }

    @Override
    protected void handleSelectItems() throws Exception
    {
        // Copies the combo's new selection into the entity before notification.
        this.refreshAttributeValues();
        super.handleSelectItems();
        this.invokeSelectedChangedCollection();
    }

    private void clearAttributeList() throws Exception
    {
        _attributeEntity.clearValues();
    }

    private void deleteFromAttributeList(long id) throws Exception
    {
        // Narrows the long id through its decimal text, such as 42L to "42" to 42; ids outside the
        // int range throw NumberFormatException.
        String strAttributeId = String.valueOf(id);
        Integer attributeId = Integer.parseInt(strAttributeId);
        _attributeEntity.remove(attributeId);
    }

    private void fillListWithIntValues(List<Integer> values)
    {
        if (values != null)
        {
          ComboBoxManager manager = getManager();
            String valueMapping = manager.getValueMapping();
            // Ids are copied into an Object list to match setSelectedIdItems, which matches them
            // against the value-mapping column.
            List<Object> itemIdCollection = new ArrayList<Object>(values.size());

            IDataSource dataSource = manager.getDataSource();
            for (Integer value : values)
            {
                itemIdCollection.add(value);
            }
            dataSource.setSelectedIdItems(itemIdCollection, valueMapping);
        }
    }

    private List<Integer> getItems()
    {
        List<Integer> dataList = new ArrayList<Integer>();
        ComboBoxManager manager = this.getManager();
        Iterator<DataRow> iterator = manager.getSelectedItems().iterator();
        String valueMapping = manager.getValueMapping();

        while (iterator.hasNext())
        {
            DataRow data = iterator.next();
            // Reads the value-mapping column of each selected row; a null value is kept as a null
            // entry, and any non-Integer value fails the cast.
            Object value = data.getValueAsObject(valueMapping);
            Integer valueInt = null;
            if (value != null)
                valueInt = (Integer) value;
            dataList.add(valueInt);
        }

        return dataList;
    }

    private void refreshAttributeValues() throws Exception
    {
        // Guards against re-entrant updates of the attribute values
        if (!_isRefreshingAttributesValues)
        {
            _isRefreshingAttributesValues = true;

            // The combo selection replaces the entity's whole list, not just added or removed ids.
            List<Integer> items = getItems();

            _attributeEntity.setValue(items);

            _isRefreshingAttributesValues = false;
        }
    }

    private void refreshComboBox(int attributeId) throws Exception
    {
        // Builds parameters of Attribute.AttributeId and ElementSelection.SelectedList and hands
        // them to the manager's refresh.
        EntityData entityData = new EntityData();

        Entity attributeEntity = EntityType.Attribute.getEntity();
        EntityField attributeIdField = new EntityField(attributeEntity, "AttributeId");
        entityData.setValue(attributeIdField, Integer.valueOf(attributeId));

        Entity elementSelectionEntity = EntityType.ElementSelection.getEntity();
        EntityField selectedList = new EntityField(elementSelectionEntity, "SelectedList");
        List<Integer> valueCollection = _attributeEntity.getValue();
        entityData.setValue(selectedList, valueCollection);

        this.refresh(entityData);
    }

    private void refreshList()
    {
        // Marks the entity's ids as selected in the data source, then reloads the list so the
        // marks show.
        List<Integer> values = _attributeEntity.getValue();
        this.fillListWithIntValues(values);
        ComboBoxManager manager = this.getManager();
        manager.reloadContentList();
    }

    private void setupBinding() throws Exception
    {
        // Links the entity's Value field to this control's ValueList property.
        Binding binding = new Binding(_attributeEntity, this, "Value", "ValueList");
        this.addBinding(binding);
    }
}
