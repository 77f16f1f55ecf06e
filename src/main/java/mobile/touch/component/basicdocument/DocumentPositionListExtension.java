/*
 * Publishes the document line that matches the row selected in a multi-row position list, so it
 * can be used after a click. The constructor reads the document from the container component's
 * static data. afterInitialization keeps the list's data source. beforeOnActionsDone combines the
 * two: it takes the first selected row and scans the document's lines with isThisLine, whose rule
 * depends on the document's detail level. It then stores the matching line in this component's
 * static data.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/**
 * The class DocumentPositionListExtension.
 */
public class DocumentPositionListExtension extends BaseComponentCustomExtension
{
    //region Constants

    /**
     * Constant value of Click action.
     */
    private static final Integer ClickActionId = ActionType.Click.getValue();

    /**
     * Document Entity.
     */
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    //endregion

    //region Fields

    /**
     * Data source.
     */
    private IDataSource _dataSource;

    /**
     * Document, containing positions.
     */
    private Document _document;

    //endregion

    //region Constructors

    /**
     * Constructor.
     *
     * @param component Component object.
     */
    @SuppressWarnings("unused")
    public DocumentPositionListExtension(IComponent component) throws LibraryException
    {
        super(component);
        // The document is looked up at construction, so the container component's static data must
        // already be present.
        findDocumentEntity();
    }

    //endregion

    //region BaseComponentCustomExtension

    @Override
    public void afterAction(EntityData contextData, int actionTypeId) throws Exception
    {
    }

    @Override
    public void afterInitialization()
    {
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
        MultiRowList multiRowList = (MultiRowList) componentObjectMediator.getObject();
        // beforeOnActionsDone reads the selection through this data source, so initialization must
        // come before any click.
        this._dataSource = multiRowList.getDataSource();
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
    public void beforeAction(EntityData contextData, Action action)
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> observation) throws Exception
    {
        // Work starts only if the observations include a plain click or an action-button click.
        if (!observation.contains(ClickActionId) && !observation.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            return;
        }

        List<DataRow> rows = _dataSource.getSelectedItems();

        // With no selection nothing happens. With several selected rows, only the first is used.
        if (!rows.isEmpty())
        {
            DataRow selectedRow = rows.get(0);

            Integer productCatalogEntryId = selectedRow.getValueAsInt("ProductCatalogEntryId");
            Integer batchId = selectedRow.getValueAsInt("BatchId");
            String serialNumber = selectedRow.getValueAsString("SerialNumber");
            Integer productInstanceId = selectedRow.getValueAsInt("ProductInstanceId");
            // The detail level decides which of the row values identify a line.
            DocumentDetailLevel documentLevel = _document.getDocumentDefinition().getDocumentDetailLevel();

            // Positions of documents that are not a BasicDocument are never published.
            if (_document instanceof BasicDocument)
            {
                List<BasicDocumentLine> lineList;
                BasicDocumentLine selectedLine = null;

                lineList = ((BasicDocument) _document).getAllLines();

                for (BasicDocumentLine line : lineList)
                {
                    // The first matching line wins. The check sits at the top of the loop, so the
                    // loop ends one pass after the match.
                    if (selectedLine != null)
                    {
                        break;
                    }

                    // The line id is read on every pass, but it is the same row value each time.
                    Integer documentLineId = selectedRow.getValueAsInt("DocumentLineId");
                    boolean isThisLine = isThisLine(line, documentLevel, productCatalogEntryId,
                            batchId, serialNumber, productInstanceId, documentLineId);

                    if (isThisLine)
                    {
                        selectedLine = line;
                    }
                }

                if (selectedLine != null)
                {
                    EntityData entityData = this._component.getStaticComponentData();
                    // Static data is created on demand so the matched line always has a place to
                    // go.
                    if (entityData == null)
                    {
                        entityData = new EntityData();
                        this._component.setStaticComponentData(entityData);
                    }

                    // The selected line is added under its own entity type.
                    entityData.addEntityElement(selectedLine.getEntity(), selectedLine);
                }
            }
        }
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData contextData, int actionTypeId)
    {
    }

    //endregion

    //region Other methods

    /**
     * Find Document Entity.
     *
     * @throws LibraryException
     */
    private void findDocumentEntity() throws LibraryException
    {
        // This is the same container data that the other document extensions read.
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        this._document = (Document) componentData.getFirstElement(DocumentEntity);
    }

    /**
     * Determine if it's the given line.
     * @param line Document line to check if for given parameters it is unique document line.
     * @param documentLevel Document level from <code>DocumentDetailLevel</code>.
     * @param productCatalogEntryId ID of product catalog entry.
     * @param batchId ID of batch.
     * @param serialNumber Number of serial.
     * @param productInstanceId Product instance id.
     * @param documentLineId Unique line number.
     */
	@SuppressWarnings("RedundantIfStatement")
    private boolean isThisLine(BasicDocumentLine line,
                            DocumentDetailLevel documentLevel,
                            Integer productCatalogEntryId,
                            Integer batchId,
                            String serialNumber,
                            Integer productInstanceId,
                            Integer documentLineId)
    {
        // The result starts as true, and each case can only clear it.
        boolean result = true;

        switch (documentLevel)
        {
            case Product:
            {
                // Product level: a line matches when both the catalog entry and the document line
                // id agree. Example: a row with entry 10 and line id 3 does not match a line with
                // entry 10 and line id 4.
                if (!line.getProductCatalogEntryId().equals(productCatalogEntryId) || !Binding.objectsEqual(line.getDocumentLineId(), documentLineId))
                {
                    result = false;
                }

                break;
            }
            case ProductAndBatch:
            {
                // Product-and-batch level: the catalog entry and the batch id must both match.
                if (!line.getProductCatalogEntryId().equals(productCatalogEntryId) ||
                        !line.getBatchId().equals(batchId))
                {
                    result = false;
                }

                break;
            }
            case ProductAndSerialNumber:
            {
                // Product-and-serial-number level: the catalog entry and the serial number must
                // both match.
                if (!line.getProductCatalogEntryId().equals(productCatalogEntryId) ||
                        !line.getSerialNumber().equals(serialNumber))
                {
                    result = false;
                }

                break;
            }
            case ProductInstance:
            {
                Integer lineProductInstanceId = line.getProductInstanceId();

                // A line without a product instance id never matches at instance level.
                if (!line.getProductCatalogEntryId().equals(productCatalogEntryId) ||
                        lineProductInstanceId == null ||
                        !lineProductInstanceId.equals(productInstanceId))
                {
                    result = false;
                }

                break;
            }
            default:
            {
                // Other detail levels never match, so nothing is published for them.
                result = false;
                break;
            }
        }

        return result;
    }

    //endregion
}
