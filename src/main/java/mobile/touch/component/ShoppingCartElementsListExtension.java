/*
 * Extends a shopping cart element list so that edits in list rows and in a separate quick unit
 * change combo are written back to the cart. afterInitialization fetches the MultiRowList and
 * hooks its selection and row-change listeners. After a refresh, afterAction stores the
 * ShoppingCart, builds the column index table and registers a removal callback with
 * ShoppingCartManager. createIdxTable fills the table only once _multiRowList is set. Selecting a
 * row finds the cart element by product id and rebinds the combo to it. Row edits to Quantity or
 * UnitId set and persist the element. Combo changes copy the element's unit id and name back into
 * the selected row. After a removal, selection and combo state are cleared and the list reloads.
 */
package mobile.touch.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.SequenceWithChoiceComboBox;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.shoppingcart.AfterRemoveShoppingCartElement;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;

import neon.core.component.ActionType;

public class ShoppingCartElementsListExtension extends BaseComponentCustomExtension {

    /**
     * Component id used to find the combo in the container, in getQuickUnitChangeCombo.
     */
    private static final int QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID = 119133;

    private MultiRowList _multiRowList;
    private ShoppingCart _shoppingCart;
    protected SequenceWithChoiceComboBox _quickUnitChangeCombo;

    private static final String COLUMN_MAPPING_PRODUCT_ID = "ProductId";
    private static final String COLUMN_MAPPING_QUANTITY = "Quantity";
    private static final String COLUMN_MAPPING_UNIT_ID = "UnitId";
    private static final String COLUMN_MAPPING_UNIT_NAME = "UnitName";
    /**
     * Slots in _indexTable, not column positions; the real positions are looked up by name in
     * createIdxTable.
     */
    private static final int COLUMN_IDX_PRODUCT_ID = 0;
    private static final int COLUMN_IDX_QUANTITY = 1;
    private static final int COLUMN_IDX_UNIT_ID = 2;
    private static final int COLUMN_IDX_UNIT_NAME = 3;

    /**
     * Holds the data row column index for each slot above; until createIdxTable runs, every entry
     * is 0.
     */
    int[] _indexTable = new int[4];

    /**
     * Registered with ShoppingCartManager on each refresh so that removals reset this list.
     */
    private AfterRemoveShoppingCartElement _afterRemoveShoppingCartElement = new AfterRemoveShoppingCartElement() {
        @Override
        public void afterRemove() throws Exception {
            afterRemoveShoppingCartElement();
        }
    };

    /**
     * Kept as a field so the same listener instance can be removed and re-added when the combo is
     * rebound.
     */
    protected OnSelectedChanged _onQuickUnitChangeComboChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleQuickUnitChangeComboChanged();
        }
    };

    private final OnSelectedChanged _onSelectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleSelectedShoppingCartElement();
        }
    };

    /**
     * Acts on the selected row rather than the row passed in, and only for the Quantity and UnitId
     * columns; other column names are ignored.
     */
    private final IDataRowChanged _dataRowChanged = new IDataRowChanged() {
        @Override
        public void changed(DataRow row, String columnName) throws Exception {

            DataRow selectedRow = getSelectedRow();

            if (selectedRow != null) {
                Integer productId = selectedRow.getValueAsInt(_indexTable[COLUMN_IDX_PRODUCT_ID]);

                if (productId != null) {
                    ShoppingCartElement shoppingCartElement = getShoppingCartElement(selectedRow);

                    if (shoppingCartElement != null) {
                        // Each accepted change is persisted at once and the adapter refreshed so
                        // the list shows the stored value.
                        if (columnName.equals(COLUMN_MAPPING_QUANTITY)) {
                            BigDecimal quantity = selectedRow.getValueAsReal(_indexTable[COLUMN_IDX_QUANTITY]);

                            shoppingCartElement.setQuantity(quantity);
                            shoppingCartElement.persist();
                            _multiRowList.refreshAdapter();
                        } else if (columnName.equals(COLUMN_MAPPING_UNIT_ID)) {
                            Integer unitId = selectedRow.getValueAsInt(_indexTable[COLUMN_IDX_UNIT_ID]);

                            // A null unit id is not written, while quantity is passed through as
                            // read.
                            if (unitId != null) {
                                shoppingCartElement.setUnitId(unitId);
                                shoppingCartElement.persist();
                                _multiRowList.refreshAdapter();
                            }
                        }
                    }
                }
            }
        }
    };

    public ShoppingCartElementsListExtension(@NonNull IComponent component) {
        super(component);
    }

    @Override
    public void afterAction(EntityData resultData, int actionType) throws Exception {

        // Only refresh results carry the cart; until then _shoppingCart is null and
        // getShoppingCartElement returns null.
        if (actionType == ActionType.Refresh.getValue()) {
            _shoppingCart = (ShoppingCart) resultData.getFirstElement(EntityType.ShoppingCart.getEntity());
            createIdxTable();
            // Registered on every refresh, so the manager's removal callback points at this
            // extension.
            ShoppingCartManager.getInstance().setAfterRemoveShoppingCartElement(_afterRemoveShoppingCartElement);
        }
    }

    @Override
    public void afterInitialization() throws Exception {

        _multiRowList = (MultiRowList) _component.getComponentObjectMediator().getObject();
        _multiRowList.setOnSelectedChanged(_onSelectedChanged);
        _multiRowList.setDataRowChanged(_dataRowChanged);
        _multiRowList.setCloseSearchButtonAlwaysVisible(false);
    }

    @Override
    public void afterInitializeChildren() throws Exception {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception {

        return null;
    }

    @Override
    public void beforeAction(EntityData resultData, Action action) throws Exception {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions) throws Exception {
    }

    @Override
    public boolean isReplaceAction(int actionType) {

        return false;
    }

    @Override
    public void replacedDoAction(EntityData resultData, int actionType) {
    }

    /**
     * Old bindings and the change listener are dropped first, so the refresh and setSelectedValue
     * calls below cannot reach handleQuickUnitChangeComboChanged.
     */
    protected void connectQuickUnitChangeComboWithShoppingCartElement(ShoppingCartElement shoppingCartElement) throws Exception {

        SequenceWithChoiceComboBox combo = getQuickUnitChangeCombo();

        if (combo != null) {
            combo.clearBindings();
            combo.removeOnSelectedChanged(_onQuickUnitChangeComboChanged);

            // The combo manager is refreshed with an EntityData that holds just this element.
            EntityData entityData = new EntityData();

            entityData.addEntityElement(EntityType.ShoppingCartElement.getEntity(), shoppingCartElement);

            ComboBoxManager comboManager = combo.getManager();

            comboManager.refresh(entityData);
            combo.setSelectedValue(shoppingCartElement.getUnitId());

            // Binds the element's UnitId to the combo's SelectedValue; the change listener is
            // added back only after the binding.
            Binding unitChangeComboBinding = new Binding(shoppingCartElement, combo, "UnitId", "SelectedValue");

            combo.addBinding(unitChangeComboBinding);
            combo.addOnSelectedChanged(_onQuickUnitChangeComboChanged);
        }
    }

    /**
     * Returns null while the list or its data source is not yet available.
     */
    protected DataRowCollection getDataRowCollection() {

        DataRowCollection dataRowCollection = null;

        if (_multiRowList != null) {
            IDataSource dataSource = _multiRowList.getDataSource();

            if (dataSource != null) {
                dataRowCollection = dataSource.getDataRowCollection();
            }
        }

        return dataRowCollection;
    }

    /**
     * Finds the combo through the container by its component id on first use and caches it; while
     * the component or its mediator is missing it stays null and is looked up again on the next
     * call.
     */
    protected SequenceWithChoiceComboBox getQuickUnitChangeCombo() {

        if (_quickUnitChangeCombo == null) {

            IComponent quickProductUnitChangeComponent = _component.getContainer().getOriginalComponent(QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID);

            if (quickProductUnitChangeComponent != null) {

                ComponentObjectMediator quickMediator = quickProductUnitChangeComponent.getComponentObjectMediator();

                if (quickMediator != null) {
                    _quickUnitChangeCombo = (SequenceWithChoiceComboBox) quickMediator.getObject();
                }
            }
        }

        return _quickUnitChangeCombo;
    }

    /**
     * Reads unit id and name from the element, which the combo binding updates, and copies them
     * into the selected row before updating the list's fake text box.
     */
    protected void handleQuickUnitChangeComboChanged() throws Exception {

        DataRow selectedDataRow = getSelectedRow();
        // With no selected row, getShoppingCartElement returns null and nothing is written.
        ShoppingCartElement shoppingCartElement = this.getShoppingCartElement(selectedDataRow);

        if (shoppingCartElement != null) {

            Integer unitId = shoppingCartElement.getUnitId();
            String unitName = shoppingCartElement.getUnitName();

            selectedDataRow.setValue(_indexTable[COLUMN_IDX_UNIT_ID], unitId);
            selectedDataRow.setValue(_indexTable[COLUMN_IDX_UNIT_NAME], unitName);
            _multiRowList.updateFakeTextBox();
        }
    }

    /**
     * The combo listener is removed before its selection is cleared, so that clearing cannot reach
     * handleQuickUnitChangeComboChanged; then the list and data source selections are cleared and
     * the list reloads with its old context data.
     */
    private void afterRemoveShoppingCartElement() throws Exception {

        if (_multiRowList != null) {

            SequenceWithChoiceComboBox quickUnitChange = getQuickUnitChangeCombo();

            if (quickUnitChange != null) {
                quickUnitChange.clearBindings();
                quickUnitChange.removeOnSelectedChanged(_onQuickUnitChangeComboChanged);

                ComboBoxManager comboManager = quickUnitChange.getManager();

                comboManager.clearSelection();
            }

            _multiRowList.clearSelection();

            IDataSource dataSource = _multiRowList.getDataSource();

            if (dataSource != null) {
                dataSource.clearSelectedItems();
            }

            _multiRowList.refreshWithOldContextData();
        }
    }

    /**
     * Looks up each mapped column by name; with no data row collection yet, the table keeps its
     * previous values.
     */
    private void createIdxTable() throws LibraryException {

        if (getDataRowCollection() != null) {
            DataRowCollection dataRowCollection = getDataRowCollection();

            _indexTable[COLUMN_IDX_PRODUCT_ID] = dataRowCollection.getColumnIndex(COLUMN_MAPPING_PRODUCT_ID);
            _indexTable[COLUMN_IDX_QUANTITY] = dataRowCollection.getColumnIndex(COLUMN_MAPPING_QUANTITY);
            _indexTable[COLUMN_IDX_UNIT_ID] = dataRowCollection.getColumnIndex(COLUMN_MAPPING_UNIT_ID);
            _indexTable[COLUMN_IDX_UNIT_NAME] = dataRowCollection.getColumnIndex(COLUMN_MAPPING_UNIT_NAME);
        }
    }

    @Nullable
    private DataRow getSelectedRow() {

        DataRow selectedDataRow = null;
        List<DataRow> selectedRowCollection = _multiRowList.getSelectedItems();

        if (selectedRowCollection.isEmpty() == false) {
            selectedDataRow = selectedRowCollection.get(0);
        }

        return selectedDataRow;
    }

    @Nullable
    private ShoppingCartElement getShoppingCartElement(DataRow selectedDataRow) {

        ShoppingCartElement shoppingCartElement = null;

        if (_shoppingCart != null && selectedDataRow != null) {

            Integer productId = selectedDataRow.getValueAsInt(_indexTable[COLUMN_IDX_PRODUCT_ID]);

            if (productId != null) {
                shoppingCartElement = _shoppingCart.getShoppingCartElement(productId);
            }
        }

        return shoppingCartElement;
    }

    /**
     * Runs on list selection change; the combo is rebound only when an element matches, but the
     * adapter is notified for any selected row.
     */
    private void handleSelectedShoppingCartElement() throws Exception {

        if (_shoppingCart != null) {
            DataRow selectedDataRow = getSelectedRow();

            if (selectedDataRow != null) {
                ShoppingCartElement shoppingCartElement = this.getShoppingCartElement(selectedDataRow);

                if (shoppingCartElement != null) {
                    this.connectQuickUnitChangeComboWithShoppingCartElement(shoppingCartElement);
                }

                _multiRowList.getCustomAdapter()
                        .notifyDataSetChanged();
            }
        }
    }
}
