/*
 * Extends a document product list component with three behaviours. After its children initialise,
 * it hides the list's keyboard for documents at the ProductAndSerialNumber detail level. It also
 * wires a quick unit-change combo box to one document line: it refreshes the combo's choices,
 * selects the line's unit, binds the line's UnitId to the combo and registers a change listener.
 * The matching disconnect undoes all of this and empties the combo's rows. Finally, it can append
 * a hidden, filterable "DivisibilityCheck" column to the list's data table. Subclasses supply the
 * document, the combo's component id and the change handling; the base versions return null, -1
 * and nothing.
 */
package mobile.touch.component.document;

import android.support.annotation.Nullable;
import android.view.ViewGroup;

import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.validation.Binding;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.SequenceWithChoiceComboBox;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;

/**
 * Rozszerzenie obsługujące komponent DocumentProductList
 */
public class DocumentProductListExtension extends BaseComponentCustomExtension
{
    /** Opis błędu podziału jednostki. */
    private static final String DivisibilityErrorText = Dictionary.getInstance().translate("229d33cb-1b01-2e21-2ae4-1658cba12e27", "Błędny podział jednostki", ContextType.UserMessage);

    /** Opis jeżeli kolumna przyjmuje wartość nie. */
    private static final String NoText = Dictionary.getInstance().translate("51e7073a-cbf4-4b6b-90de-dcf41aca99a8", "Nie", ContextType.UserMessage);
    /** Opis jeżeli kolumna przyjmuje wartość tak. */
    private static final String YesText = Dictionary.getInstance().translate("a29d33cb-bb01-4e11-8ae4-7658cba15e47", "Tak", ContextType.UserMessage);

    /** Komponent graficzny listy. */
    protected MultiRowList _control;

    /**
     * Resolved lazily by getQuickUnitChangeCombo and cached; it stays null until the lookup finds
     * it.
     */
    private SequenceWithChoiceComboBox _quickUnitChangeCombo;

    /**
     * One listener instance is held so that removeOnSelectedChanged can be given the same object
     * that addOnSelectedChanged registered; a new anonymous instance would not be equal to it.
     */
    private OnSelectedChanged _onQuickUnitChangeComboChanged
    = new OnSelectedChanged()
    {
        public void selectedChanged() throws Exception
        {
            // Forwards the selection change to an overridable hook, which is empty here.
            handleQuickUnitChangeComboChanged();
        }
    };

    /**
     * Tworzy nową instancję obiektu.
     * @param component Komponent.
     */
    public DocumentProductListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization()  throws Exception
    { }

    /**
     * The keyboard is hidden only when the document, the control and the ProductAndSerialNumber
     * detail level are all present. Because the base getDocument returns null, this has effect
     * only in subclasses.
     */
    @Override
    public void afterInitializeChildren()  throws Exception
    {
        Document document = this.getDocument();

        /* W sytuacji gdy dokument nie jest null oraz jego poziom szczegółowości jest typu
         * DocumentDetailLevel.ProductAndSerialNumber to wyłączamy klawiaturę. */
        if (document != null
        && _control != null
        && document.getDocumentDefinition().getDocumentDetailLevel().equals(DocumentDetailLevel.ProductAndSerialNumber))
        {
            Keyboard keyboard = _control.getKeyboard();

            if (keyboard != null)
            {
                // Both the keyboard style and the list's keyboard visibility are changed; nothing
                // happens when the list has no keyboard.
                keyboard.setKeyboardStyle(KeyboardStyle.HIDDEN);
                _control.setKeyboardVisibility(false);
            }
        }
    }

    @Override
    public void afterObjectPropertiesSet()  throws Exception
    { }

    @Override
    public void beforeAction(EntityData data, Action action)  throws Exception
    { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    /**
     * No action type is replaced by this extension.
     */
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    @Override
    public void afterAction(EntityData data, int triggerActionType) throws Exception
    { }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypes)  throws Exception
    { }


    protected void handleQuickUnitChangeComboChanged() throws Exception
    {
    }

    /**
     * Uruchomienie obsługi szybkiej zmiany jednostki dla wybranej pozycji.
     * @param documentLine Pozycja, której będzie zmieniana jednostka.
     * @param hideCombo Czy chowamy obiekt combo.
     * @throws Exception Wyjątek.
     */
    public void connectQuickUnitChangeComboWithSelectedLine(DocumentLine documentLine, boolean hideCombo) throws Exception
    {
        boolean isVisible = true;
        SequenceWithChoiceComboBox quickUnitChangeCombo = this.getQuickUnitChangeCombo();

        if (quickUnitChangeCombo != null)
        {
            // The line and its document are dereferenced here, so they must be non-null once the
            // combo exists. Example: hideCombo false, quantity editable 1 and set promotion 0
            // gives visible; any other editable or promotion value hides the combo.
            isVisible = !hideCombo && documentLine.getIsQuantityEditable() == 1 && documentLine.getDocument().getIsSetPromotion() == 0;

            quickUnitChangeCombo.setVisible(isVisible);

            if (isVisible)
            {
                // The line is wrapped as a BasicDocumentLine element so that the manager's refresh
                // reloads the unit choices for this particular line.
                EntityData entityData = new EntityData();
                Entity entity = EntityType.BasicDocumentLine.getEntity();

                entityData.addEntityElement(entity, documentLine);

                ComboBoxManager manager = quickUnitChangeCombo.getManager();

                manager.refresh(entityData);

                // The line's current unit is selected before the binding and the listener are
                // attached.
                quickUnitChangeCombo.setSelectedValue(documentLine.getUnitId());

                // Binds the line's UnitId property to the combo's SelectedValue.
                Binding binding
                = new Binding(documentLine, quickUnitChangeCombo, "UnitId", "SelectedValue");

                quickUnitChangeCombo.addBinding(binding);
                // disconnectQuickUnitChangeComboWithSelectedLine removes both this listener and
                // the binding added above.
                quickUnitChangeCombo.addOnSelectedChanged(_onQuickUnitChangeComboChanged);
            }
        }
    }

    /**
     * Wyłączenie szybkiej zmiany jednostki.
     * @return Operacja się udała.
     * @throws Exception Błąd.
     */
    public boolean disconnectQuickUnitChangeComboWithSelectedLine() throws Exception
    {
        // Delegates with hideCombo false, so the combo keeps its current visibility.
        return this.disconnectQuickUnitChangeComboWithSelectedLine(false);
    }

    /**
     * Wyłączenie szybkiej zmiany jednostki.
     * @param hideCombo Ustawiamy na niewidoczny.
     * @return Operacja się udała.
     * @throws Exception Błąd.
     */
    public boolean disconnectQuickUnitChangeComboWithSelectedLine(boolean hideCombo) throws Exception
    {
        boolean result = false;
        SequenceWithChoiceComboBox quickUnitChangeCombo = this.getQuickUnitChangeCombo();

        if (quickUnitChangeCombo != null)
        {
            // The return value is whatever removeOnSelectedChanged reports; the bindings,
            // selection and rows are cleared regardless.
            result = quickUnitChangeCombo.removeOnSelectedChanged(_onQuickUnitChangeComboChanged);

            quickUnitChangeCombo.clearBindings();

            ComboBoxManager manager = quickUnitChangeCombo.getManager();

            manager.clearSelection();

            IDataSource dataSource = manager.getDataSource();

            if (dataSource != null)
            {
                DataRowCollection dataRowCollection
                = dataSource.getDataRowCollection();

                if (dataRowCollection != null)
                {
                    // Emptying the rows removes the choices loaded for the previous line.
                    dataRowCollection.clear();
                }
            }

            if (hideCombo)
            {
                quickUnitChangeCombo.setVisible(false);
            }
        }

        return result;
    }

    /**
     * The base version returns -1, and getQuickUnitChangeCombo passes that id to the container
     * lookup, so subclasses must override it to supply a real id.
     */
    protected /*virtual*/ int getQuickProductUnitChangeComponentId()
    {
        return -1;
    }

    /**
     * The base version returns null, which makes afterInitializeChildren skip the keyboard change.
     */
    @Nullable
    protected /*virtual*/ Document getDocument()
    {
        return null;
    }

    /**
     * Dodaje kolumnę filtrującą dla podziału ilości dokumentu.
     */
    protected void addDivisibilityCheckFilterColumn() throws Exception
    {
        if (_control != null)
        {
            IData data = _control.getDataSource().getItems();

            if (data != null)
            {
                DataTable dataTable = data.getData();

                // getColumnIndex returns -1 only when the column is absent, so repeated calls add
                // the column at most once.
                if (dataTable != null && dataTable.getColumns().getColumnIndex("DivisibilityCheck") == -1)
                {
                    int newIndex;
                    // The existing columns are copied, the table is cleared and reloaded with the
                    // new column appended, and then each row is extended to the new width.
                    DataColumnCollection columns = new DataColumnCollection();
                    columns.addAll(dataTable.getColumns());
                    dataTable.clearColumns();
                    columns.add(new DataColumn("DivisibilityCheck"));
                    dataTable.loadColumns(columns);
                    dataTable.addColumnToDataRowCollection();
                    // The index is read back from the collection rather than assumed, and the same
                    // index is used for the filter, the row values and the list column.
                    newIndex = columns.getColumnIndex("DivisibilityCheck");
                    dataTable.getRows().addFilterColumn(newIndex);

                    for (DataRow row : dataTable.getRows())
                    {
                        // Each existing row starts at "0", the value that the filter maps to the
                        // "No" text.
                        row.setValue(newIndex, "0");
                    }

                    IColumnInfo divColumn = createDivisibilityCheckColumn(newIndex);
                    // The LinkedHashMap keeps the filter choices in the order Yes, then No; their
                    // values "1" and "0" match the strings stored in the rows.
                    Map<String, String> filterValueItems = new LinkedHashMap<String, String>();
                    filterValueItems.put(YesText, "1");
                    filterValueItems.put(NoText, "0");

                    if (divColumn != null)
                    {
                        divColumn.setCustomFilterValueItems(filterValueItems);
                        _control.addColumn(divColumn);
                    }
                }
            }
        }
    }

    /**
     * Tworzy kolumnę informującą czy produkt ma błędną podzielność jednostki.
     * @param columnId - Identyfikator kolumny.
     * @return Utworzona kolumna modelu listy.
     */
    private IColumnInfo createDivisibilityCheckColumn(int columnId)
    {
        // The column is hidden and the user cannot filter, sort or reorder it; it reads the
        // DivisibilityCheck field at the index passed in.
        CheckColumn checkColumn = new CheckColumn();

        checkColumn.setColumnId(columnId);
        checkColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        checkColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        checkColumn.setLevel(0);
        checkColumn.setFieldMapping("DivisibilityCheck");
        checkColumn.setHeader(DivisibilityErrorText);
        checkColumn.setIsExtraItem(false);
        checkColumn.setIsHidden(true);
        checkColumn.setCanUserFilter(false);
        checkColumn.setCanUserReorder(false);
        checkColumn.setCanUserSort(false);

        return checkColumn;
    }

    protected void disableRewriteEntityValues()
    {
    }

    protected void enableRewriteEntityValues()
    {
    }

    private SequenceWithChoiceComboBox getQuickUnitChangeCombo()
    {
        // While the combo has not been found, each call repeats the container lookup.
        if (_quickUnitChangeCombo == null)
        {
            int quickProductUnitChangeComponentId
            = this.getQuickProductUnitChangeComponentId();

            IComponent quickProductUnitChangeComponent
            = _component.getContainer().getOriginalComponent(quickProductUnitChangeComponentId);

            if (quickProductUnitChangeComponent != null)
            {
                ComponentObjectMediator quickMediator
                = quickProductUnitChangeComponent.getComponentObjectMediator();

                if (quickMediator != null)
                {
                    // This cast requires the mediated object to be a SequenceWithChoiceComboBox;
                    // any other type raises ClassCastException.
                    _quickUnitChangeCombo
                    = (SequenceWithChoiceComboBox)quickMediator.getObject();
                }
            }
        }

        return _quickUnitChangeCombo;
    }
}
