/*
 * Shows or hides the "generate documents" menu item of a document header review panel, based on
 * the document in the panel's data. Only afterProcessComponentData does work, and only for
 * RefreshStaticData actions; the other lifecycle hooks are empty. That method first resolves the
 * document, switching to the related availability-check document when the definition ids differ.
 * It then looks up and caches the menu item in the panel's container, and sets its visibility from
 * the document's derived-document flag.
 */
package mobile.touch.component.document;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.menu.MenuItem;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;

/**
 * Klasa rozszerzenia dla komponentu panelu przeglądu nagłówka dokumentu.
 */
public class DocumentHeaderReviewPanelExtension extends BaseComponentCustomExtension
{
    /** Id przycisku generowania dokumentu. */
    public static final int GenerateDocumentsMenuItem = 56435;

    /** Encja definicji dokumentu. */
    private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

    /** Encja dokumentu. */
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    /** Przycisk generowania dokumentów. */
    private MenuItem _generateDocumentsMenuItem;


    /**
     * Konstruktor.
     *
     * @param component Komponent.
     */
    public DocumentHeaderReviewPanelExtension(IComponent component)
    {
        super(component);
    }


    @Override
    public void afterInitialization()  throws Exception
    {
    }

    @Override
    public void afterInitializeChildren()  throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet()  throws Exception
    {
    }

    @Override
    public void beforeAction(EntityData data, Action action)  throws Exception
    {

    }

    @Override
    public void afterAction(EntityData data, int triggerActionType) throws Exception
    {

    }

    /**
     * Returns false for every action type, so this extension claims no action to replace.
     */
    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypes)  throws Exception
    {
    }

    /**
     * Every path returns null; the method only changes the menu item's visibility and never
     * supplies replacement data.
     */
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        if (action.getActionTypeId() == ActionType.RefreshStaticData.getValue())
        {
            // Przycisk "Generuj dokumenty" jest widoczny tylko, gdy są dokumenty pochodne do wygenerowania na żądanie.
            Document document = this.getDocumentFromEntityData(entityData);
            if (document != null)
            {
                // The lookup runs only once; later refreshes reuse the cached menu item.
                this.findGenerateDocumentsMenuItem();
                if (_generateDocumentsMenuItem != null)
                {
                    // Any positive flag shows the item and zero hides it; for example, 2 makes it
                    // visible.
                    _generateDocumentsMenuItem.setVisible(
                            document.getIsAnyDerivedDocumentToGenerateUponRequest() > 0);
                }
            }
        }

        return null;
    }


    /**
     * Odnajduje przycisk generowania dokumentów.
     */
    private void findGenerateDocumentsMenuItem()
    {
        // The container is queried only while the field is still null, so the cast object is
        // reused afterwards.
        if (_generateDocumentsMenuItem == null)
        {
            // The component is found in the panel's container by the GenerateDocumentsMenuItem
            // constant.
            IComponent generateDocumentsMenuItemComponent = this.getComponent().getContainer().
                    getOriginalComponent(DocumentHeaderReviewPanelExtension.GenerateDocumentsMenuItem);

            ComponentObjectMediator mediator = generateDocumentsMenuItemComponent.getComponentObjectMediator();
            _generateDocumentsMenuItem
                    = (MenuItem)mediator.getObject();
        }
    }


    /**
     * Pobiera obiekt dokumentu z danych encji.
     *
     * @param entityData Dane encji.
     * @return Dokument pobrany z danych encji.
     */
    private Document getDocumentFromEntityData(EntityData entityData)
    {
        // The starting candidate is the first Document element in the data, which may be null.
        Document document = (Document)entityData.getFirstElement(
                DocumentEntity);

        boolean readFromRelatedDocument = false;

        // The definition id carried for the DocumentDefinition entity decides whether the
        // document's own data or its related document is used.
        Object value = entityData.getEntityValueFromDataCollection("DocumentDefinitionId", DocumentDefinitionEntity);
        // A switch is considered only when an id is present and the document is a BasicDocument;
        // otherwise the first element is returned unchanged.
        if (value != null && document instanceof BasicDocument)
        {
            Integer documentDefinitionId = (Integer)value;
            Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();

            // Integer.equals compares values. For example, if the data carries 7 and the
            // document's definition is 7, the document is kept; if it is 9, the related document
            // is used.
            if (documentDefinitionIdFromEntity.equals(documentDefinitionId))
            {
                readFromRelatedDocument = false;
            }
            else
            {
                readFromRelatedDocument = true;
            }
        }

        if (readFromRelatedDocument)
        {
            // The flag can only be true after the instanceof check passed, so this cast matches
            // that check.
            document = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
        }

        return document;
    }
}
