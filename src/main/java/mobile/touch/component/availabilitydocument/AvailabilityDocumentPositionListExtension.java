/*
 * Prepares the position list of an availability check document. It shows or hides the audited
 * columns, and when a row is clicked it puts the matching document line into this component's
 * static data. The constructor reads the document from the container component's static data.
 * afterInitialization keeps the list's data source and sets column visibility. beforeOnActionsDone
 * then takes the first selected row and searches the document's lines for one that matches it at
 * the document's detail level, using the rules in isThisLine.
 */
package mobile.touch.component.availabilitydocument;

import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/** Extension listy pozycji dokumentu sprawdzenia dostępności */
public class AvailabilityDocumentPositionListExtension extends BaseComponentCustomExtension
{
    /**
     * Document read in the constructor. When it is null, the columns keep their configured
     * visibility and no line is matched on click.
     */
    private Document _document;
    /**
     * Set in afterInitialization and read in beforeOnActionsDone, so handling a click relies on
     * initialization having run first.
     */
    private IDataSource _dataSource;

    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    /**
     * Kept as an Integer so that List.contains compares it by equals against the boxed action type
     * ids.
     */
    private static final Integer ClickActionId = ActionType.Click.getValue();

    public AvailabilityDocumentPositionListExtension(IComponent component) throws LibraryException
    {
        super(component);
        findDocumentEntity();
    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
    }

    @Override
    public void afterInitialization()
    {
        MultiRowList control = (MultiRowList)_component.getComponentObjectMediator().getObject();

        //znalezienie datasource dla multirowlisty
        _dataSource = control.getDataSource();

        try
        {
            // Errors while setting column visibility are handled here so that initialization still
            // completes.
            hideAuditedColumn(control);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    @Override
    public void afterInitializeChildren()
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // Either a plain click or an action button click starts the lookup.
        if (actionTypeIds.contains(ClickActionId) || actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            List<DataRow> list = _dataSource.getSelectedItems();

            if (!list.isEmpty())
            {
                // Only the first selected row is used, even when several are selected.
                DataRow row = list.get(0);

                // These four row values are the keys compared with each line; which of them count
                // depends on the detail level.
                Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");
                Integer batchId = row.getValueAsInt("BatchId");
                String serialNumber = row.getValueAsString("SerialNumber");
                Integer productInstanceId = row.getValueAsInt("ProductInstanceId");

                // The detail level comes from the document's definition; a null document gives a
                // null level, and the instanceof test below then stops before it is used.
                DocumentDetailLevel documentLevel = _document == null ? null : _document.getDocumentDefinition().getDocumentDetailLevel();

                if (_document instanceof AvailabilityCheckDocument)
                {
                    AvailabilityCheckDocumentLine entity = null;

                    AvailabilityCheckDocument availabilityCheckDocument = (AvailabilityCheckDocument)_document;
                    List<AvailabilityCheckDocumentLine> lineList = availabilityCheckDocument.getLines();

                    // The loop stops at the first matching line, so if several lines match, the
                    // earliest one in the list is taken.
                    for (Iterator<AvailabilityCheckDocumentLine> iterator = lineList.iterator(); iterator.hasNext() && entity == null;)
                    {
                        AvailabilityCheckDocumentLine item = iterator.next();

                        if(isThisLine(item, documentLevel, productCatalogEntryId, batchId, serialNumber, productInstanceId))
                        {
                            entity = item;
                        }
                    }

                    if (entity != null)
                    {
                        EntityData entityData = _component.getStaticComponentData();

                        // Static data is created and stored on first use; later clicks add to that
                        // same object.
                        if(entityData == null)
                        {
                            entityData = new EntityData();
                            _component.setStaticComponentData(entityData);
                        }

                        // The line is added to the existing data rather than replacing what
                        // earlier clicks put there.
                        entityData.addEntityElement(entity.getEntity(), entity);
                    }
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    private void findDocumentEntity() throws LibraryException
    {
        IContainer parentContainer = _component.getContainer();
        IComponent parentComponent = parentContainer.getContainerComponent();

        EntityData componentData = parentComponent.getStaticComponentData();

        _document = (Document)componentData.getFirstElement(DocumentEntity);
    }

    /**
     * Shows AuditedAvailability and AuditedQuantity only when the document has an audited document
     * id, and hides both otherwise. Other columns are not touched. refreshColumns then applies the
     * change. Nothing happens when there is no document.
     */
    private void hideAuditedColumn(MultiRowList control) throws Exception
    {
        if (_document != null)
        {
            List<IColumnInfo> columns = control.getColumns();

            for (IColumnInfo column : columns)
            {
                if(column.getFieldMapping().equals("AuditedAvailability"))
                {
                    if(_document.getAuditedDocumentId()==null)
                    {
                        column.setIsHidden(true);
                    }
                    else
                    {
                        column.setIsHidden(false);
                    }
                }

                if(column.getFieldMapping().equals("AuditedQuantity"))
                {
                    if(_document.getAuditedDocumentId()==null)
                    {
                        column.setIsHidden(true);
                    }
                    else
                    {
                        column.setIsHidden(false);
                    }
                }
            }

            control.refreshColumns();
        }
    }

    /**
     * Checks a line against the row keys for the given detail level. Product needs only the
     * catalog entry id. ProductAndBatch also needs the batch id, and ProductAndSerialNumber the
     * serial number. ProductInstance needs a non-null instance id equal to the row's. For example,
     * at ProductAndBatch a line with entry 5 and batch 7 against a row with entry 5 and batch 8
     * gives false. Any other level gives false.
     */
    private boolean isThisLine(AvailabilityCheckDocumentLine item, DocumentDetailLevel documentLevel, Integer productCatalogEntryId, Integer batchId, String serialNumber, Integer productInstanceId)
    {
        boolean result = true;

        switch (documentLevel)
        {
            case Product:

                // equals is called on the line's value, so a null value read from the row simply
                // fails to match.
                result = item.getProductCatalogEntryId().equals(productCatalogEntryId);

                break;
            case ProductAndBatch:

                if (!(item.getProductCatalogEntryId().equals(productCatalogEntryId) && item.getBatchId().equals(batchId)))
                {
                    result = false;
                }

                break;
            case ProductAndSerialNumber:

                if (!(item.getProductCatalogEntryId().equals(productCatalogEntryId) && item.getSerialNumber().equals(serialNumber)))
                {
                    result = false;
                }

                break;
            case ProductInstance:

                // A line without an instance id never matches at this level, even when the row's
                // id is also null.
                Integer itemProductInstanceId = item.getProductInstanceId();

                if (!(item.getProductCatalogEntryId().equals(productCatalogEntryId) && itemProductInstanceId != null && itemProductInstanceId.equals(productInstanceId)))
                {
                    result = false;
                }

                break;
            default:
                result = false;
                break;
        }

        return result;
    }
}
