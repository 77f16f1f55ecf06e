/*
 * On a Click, a freshly loaded Document card is prepared for editing. Each Document in the
 * container component's static data passes its communication task id and current step on to the
 * loaded document. The loaded document is then added under its own entity and flagged
 * force-editable and edit-from-review. afterProcessComponentData returns the componentData it was
 * given for every action type, changed only on a Click.
 */
package mobile.touch.component.extension;

import android.support.annotation.NonNull;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;

/**
 * Base class for extensions that adjust the Document entity on loading card data
 */
public abstract class RunWizardOnDocumentCardExtension extends BaseComponentCustomExtension
{
    /**
     * Both afterProcessComponentData and correctDocumentEntityType use this generic Document
     * entity as the key to look up the first document element.
     */
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    public RunWizardOnDocumentCardExtension(@NonNull IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            // The cast expects the first Document element to be a Document. If there is none, the
            // copying is skipped, but the entity type correction below still runs.
            Document loadedDocument = (Document) componentData.getFirstElement(DocumentEntity);

            if (loadedDocument != null)
            {
                EntityData staticComponentData = this.getComponent()
                        .getContainer()
                        .getContainerComponent()
                        .getStaticComponentData();

                // Every Document in the static data is applied in iteration order. When there are
                // several, the last one's current step wins, along with the last non-null task id.
                for (IEntityElement entityElement : staticComponentData.getEntityElementEntryIterator())
                {
                    if (entityElement instanceof Document)
                    {
                        // A null task id on the source leaves the loaded document's task id
                        // unchanged. The current step is copied in every case, null included.
                        final Document sourceDocument = (Document) entityElement;

                        // Assign communication task to document
                        if (sourceDocument.getCommunicationTaskId() != null)
                            loadedDocument.setCommunicationTaskId(sourceDocument.getCommunicationTaskId());

                        // Assign current step mark to document
                        loadedDocument.setCurrentStep(sourceDocument.getCurrentStep());
                    }
                }
            }

            // This looks up the first Document again. When there is none, it changes nothing.
            this.correctDocumentEntityType(componentData);
        }

        return componentData;
    }

    /**
     * Correct Document entity type to proper one.
     * @param componentData Component data.
     */
    private void correctDocumentEntityType(EntityData componentData) throws Exception
    {
        Document document = (Document) componentData.getFirstElement(DocumentEntity);

        if (document != null)
        {
            // Set correct entity type
            Entity targetDocumentEntity = document.getEntity();
            // The document is added under the entity returned by document.getEntity(), which can
            // be a more specific entity than the generic Document key used for the lookup.
            componentData.addEntityElement(targetDocumentEntity, document);

            document.setForceEditableDocument(true);
            document.setEditFromReview(true);
        }
    }
}
