/*
 * Keeps a supplier choice list in step with the Document held by its container.
 * afterInitialization runs once: it reads the document, makes the dialog's cancel button restore
 * it, and sorts the list by Name ascending. After each Refresh, rows whose PartyRoleId is not
 * among the document's position suppliers are removed, and a built row labelled as the undefined
 * supplier is added or removed. A Click creates a document for the chosen supplier and puts it,
 * with its definition id, into the action's entity data.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.SortDirection;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.basicdocument.BasicDocumentWizardExtension;
import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;

public class SupplierChoiceListExtension extends BaseComponentCustomExtension
{
    private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();

    /**
     * Translated once when the class loads, so a later language change does not reach this label.
     */
    private static final String UndefinedSupplierName =
            Dictionary.getInstance().translate("873c5c9e-104e-4eca-a388-35447a5997aa", "Dostawca nieokre\u015blony",
                    ContextType.UserMessage);

    /**
     * Column and value names shared by the list rows, the click's entity data and the built
     * undefined-supplier row.
     */
    private static final String DocumentDefinitionIdMapping = "DocumentDefinitionId";
    private static final String NameMapping = "Name";
    private static final String IdMapping = "Id";
    private static final String PartyRoleIdMapping = "PartyRoleId";

    private Document _document;
    private MultiRowList _list;

    private BasicDocumentWizardExtension _basicDocumentWizardExtension = null;
    /**
     * Makes the body of afterInitialization run only once, even when the hook is called again.
     */
    private boolean _isInitialized = false;
    /**
     * Built on the first refresh that has rows and reused afterwards, so rows.add and rows.remove
     * always work on the same object.
     */
    private DataRow _undefinedSupplierDataRow = null;

    public SupplierChoiceListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void beforeAction(final EntityData entityData, final Action action) throws Exception
    {

    }

    @Override
    public void afterAction(final EntityData entityData, final int actionTypeId) throws Exception
    {
        // Until afterInitialization has found both the list and the document, refreshes and clicks
        // are ignored.
        if (_list != null && _document != null)
        {
            if (ActionType.Refresh.getValue() == actionTypeId)
            {
                boolean refreshAdapter = false;

                IDataSource dataSource = _list.getDataSource();
                if (dataSource != null)
                {
                    List<Integer> supplierList = _document.getPositionsSupplierList(true);

                    DataRowCollection rows = dataSource.getDataRowCollection();
                    // When the source has no rows at all, nothing is removed, no undefined row is
                    // built or added, and the adapter is not refreshed.
                    if(rows.fullSize() > 0)
                    {
                        List<DataRow> rowsToRemove = new ArrayList<DataRow>();

                        int columnPartyRoleIdIndex = rows.getColumnIndex(PartyRoleIdMapping);

                        // Rows to drop are collected first and removed after the loop, so the
                        // collection is not changed while it is being iterated.
                        for (DataRow row : rows)
                        {
                            // For example, with suppliers [5, -1] and rows for party roles 5 and
                            // 7, the row for 7 is marked for removal and the undefined row is then
                            // added.
                            Integer partyRoleId = row.getValueAsInt(columnPartyRoleIdIndex);

                            if (!supplierList.contains(partyRoleId))
                            {
                                rowsToRemove.add(row);
                            }
                        }

                        // Tworzenie DataRow z informacja o dostawcy nieokreslonym
                        if (_undefinedSupplierDataRow == null)
                        {
                            int columnsCount = dataSource.getColumnsCount();
                            int nameIndex = rows.getColumnIndex(NameMapping);

                            // The array is sized to the source's column count and only Name is
                            // filled, so every other column of this row, PartyRoleId included, is
                            // null.
                            Object[] content = new Object[columnsCount];
                            content[nameIndex] = UndefinedSupplierName;

                            IData items = dataSource.getItems();
                            DataTable dataTable = items.getData();

                            _undefinedSupplierDataRow = new DataRow(dataTable, content, rows.size());
                        }

                        if (!rowsToRemove.isEmpty())
                        {
                            rows.removeAll(rowsToRemove);

                            refreshAdapter = true;
                        }

                        // An entry of -1 in the supplier list brings in the undefined-supplier
                        // row; without it the row is taken out again.
                        if (supplierList.contains(-1))
                        {
                            // The boolean from add or remove tells whether the rows changed, and
                            // only a change asks for an adapter refresh.
                            if (rows.add(_undefinedSupplierDataRow))
                            {
                                refreshAdapter = true;
                            }
                        }
                        else if (rows.remove(_undefinedSupplierDataRow))
                        {
                            refreshAdapter = true;
                        }

                        // The adapter is refreshed once per Refresh and only when rows were
                        // removed or the undefined row was added or removed.
                        if (refreshAdapter)
                        {
                            _list.refreshAdapter();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void replacedDoAction(final EntityData entityData, final int actionTypeId)
    {

    }

    @Override
    public EntityData afterProcessComponentData(final Action action, final EntityData entityData)
            throws Exception
    {
        if (_list != null && _document != null)
        {
            if(ActionType.Click.getValue() == action.getActionTypeId())
            {
                // The party role Id of the clicked row, cast to Integer; a value of another type
                // throws ClassCastException.
                Integer supplierPartyRoleId = (Integer)entityData.getValue(PartyRoleEntity, IdMapping);

                Document document = _document.createDocumentForSupplier(supplierPartyRoleId);
                // The new document is added under the generic Document entity and under its own
                // entity type, and its definition id is written to the entity data.
                entityData.addEntityElement(DocumentEntity, document);
                entityData.addEntityElement(document.getEntity(), document);
                entityData.setValue(DocumentDefinitionEntity, DocumentDefinitionIdMapping, document.getDocumentDefinitionId());
            }
        }
        // Always returns null; the click's effect is the change to the entity data that was passed
        // in.
        return null;
    }

    @Override
    public void beforeOnActionsDone(final List<Integer> actionsDone) throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(final int actionType)
    {
        return false;
    }

    @Override
    public void afterInitialization() throws Exception
    {
        if(!_isInitialized)
        {
            if (_component != null)
            {
                // Links this component's refresh to the Document entity type.
                _component.setRefreshEntityId(EntityType.Document.getValue());

                IContainer container = _component.getContainer();
                EntityData entityData = container.getContainerComponent().getStaticComponentData();

                // The first Document in the container's static data; when there is none, refresh
                // and click handling stay off.
                _document = (Document)entityData.getFirstElement(DocumentEntity);

                // The cast assumes the container window is a ContainerDialogActivity.
                ContainerDialogActivity containerDialogActivity = (ContainerDialogActivity) container.getContainerWindow();
                containerDialogActivity.setCancelButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (_document != null) {
                            try {
                                _document.restoreAfterCancelSupplierDocument();
                            } catch (Exception e) {
                                // An exception from the restore goes to ExceptionHandler rather
                                // than out of the click listener.
                                ExceptionHandler.handleException(e);
                            }
                        }
                    }
                });

                ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
                if (componentObjectMediator != null)
                {
                    // The mediator's object is assumed to be a MultiRowList; sorting by Name
                    // ascending keeps the suppliers, the undefined row included, in name order.
                    _list = (MultiRowList)componentObjectMediator.getObject();
                    _list.setSortMapping(NameMapping);
                    _list.setSortDirection(SortDirection.Ascending);
                }
            }

            // Set even when _component is null, so a later call does not try to initialize again.
            _isInitialized = true;
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }
}
