/*
 * Shows or hides the container window's title after the component's children are initialized,
 * depending on whether the document is in review. It locates the document in this component's
 * static data, trying the generic Document entity first and then each concrete document entity. A
 * concrete document found this way is registered under the Document entity, so later lookups
 * succeed on the first try. The other lifecycle hooks are empty.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.IContainerWindow;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

public class DocumentCardHeaderMainPanelExtension
        extends BaseComponentCustomExtension
{
    /**
     * These entities are tried in turn when locating the document; the Document entity is also the
     * key under which a found document is stored.
     */
    private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
    private static final Entity AvailabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
    private static final Entity SettlementDocumentEntity = EntityType.SettlementDocument.getEntity();

    public DocumentCardHeaderMainPanelExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
    }

    @Override
    public void afterAction(EntityData data, int actionType)
            throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {

    }

    @Override
    public void beforeAction(EntityData data, Action userAction)
        throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {
        Document document = null;

        boolean showHeader = true;

        // findDocumentEntity throws rather than returning null when nothing is found, so a missing
        // document ends this hook before the title is touched.
        document = findDocumentEntity();

        if (document != null)
        {
            // Only an IsReview value of exactly 1 shows the title. Example: a document with
            // IsReview 0, or any value other than 1, hides it.
            if (document.getIsReview() == 1)
            {
                showHeader = true;
            }
            else
            {
                showHeader = false;
            }
        }

        // The title belongs to the window that hosts the container, not to this component's own
        // control.
        IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();
        containerWindow.showTitle(showHeader);
    }

    //region Rozne funkcje

    /**
     * Odnajduje w danych statycznych komponentu encje typu Document. Jesli nie potrafi jej odnalezc to
     * rzuca wyjatkiem
     *
     * @return Encja Document
     * @throws LibraryException
     */
    private Document findDocumentEntity()
            throws LibraryException
    {
        // Searches this component's own static data, not the container component's data.
        EntityData entityData = _component.getStaticComponentData();

        // Order of lookup: Document, BasicDocument, AvailabilityCheckDocument,
        // PriceReductionDocument, AmountDocument, SettlementDocument. The first non-null hit wins,
        // and each hit is cast to Document, so anything stored under these entities must be a
        // Document.
        Document document = (Document) entityData.getFirstElement(DocumentEntity);
        if (document == null)
        {
            document = (Document) entityData.getFirstElement(BasicDocumentEntity);
            if (document == null)
            {
                document = (Document) entityData.getFirstElement(AvailabilityCheckDocumentEntity);
                if (document == null)
                {
                    document = (Document) entityData.getFirstElement(PriceReductionDocumentEntity);
                    if (document == null)
                    {
                        document = (Document) entityData.getFirstElement(AmountDocumentEntity);
                        if (document == null)
                        {
                            document = (Document) entityData.getFirstElement(SettlementDocumentEntity);
                            if (document == null)
                            {
                                // When none of the six entities is present a LibraryException is
                                // raised, so callers never get null back.
                                throw new LibraryException(Dictionary.getInstance().translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
                                    "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
                            }
                        }
                    }
                }
            }

            // Registering the document under the Document entity means the next call finds it with
            // the first lookup; this runs only when it was not already stored there.
            entityData.addEntityElement(DocumentEntity, document);
        }

        return document;
    }

    //endregion
}
