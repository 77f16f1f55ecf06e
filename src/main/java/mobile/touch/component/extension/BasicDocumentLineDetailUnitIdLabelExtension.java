/*
 * Hides a label in the document line detail form when the line's document is defined at
 * product-instance detail level. The constructor takes the label from the component's object
 * mediator. afterInitialization looks up the first BasicDocumentLine in the container component's
 * static data, follows it to its document and definition, and hides the label only for
 * DocumentDetailLevel.ProductInstance. The other lifecycle hooks are empty, and isReplaceAction
 * returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.Label;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;

public class BasicDocumentLineDetailUnitIdLabelExtension
    extends BaseComponentCustomExtension
{

    /**
     * Encja linia dokumentu sprzedaży.
     */
    private BasicDocumentLine _basicDocumentLine;

    private Label _control;

    public BasicDocumentLineDetailUnitIdLabelExtension(IComponent component)
    {
        super(component);
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

        // The component must have a mediator whose object is a Label; a missing mediator or
        // another control type fails here, in the constructor.
        _control = (Label)componentObjectMediator.getObject();

    }

    @Override
    public void afterInitialization()
        throws Exception
    {
        // Reloads _basicDocumentLine on every call. A missing line, document or definition leaves
        // the label as it is.
        findBasicDocumentLineEntity();
        if (_basicDocumentLine != null)
        {
            BasicDocument basicDocument = _basicDocumentLine.getBasicDocument();
            if (basicDocument != null)
            {
                DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();
                if (documentDefinition != null
                    && documentDefinition.getDocumentDetailLevel() == DocumentDetailLevel.ProductInstance)
                {
                    // The label is only ever hidden here; no branch makes it visible again for
                    // other detail levels.
                    _control.setVisible(false);
                }
            }
        }
    }

    @Override
    public void afterAction(EntityData actionData, int typeId)
        throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
        throws Exception
    {

        return null;
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {

    }

    @Override
    public void beforeAction(EntityData actionData, Action action)
        throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
        throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {

    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    /**
     * Szukaj encji BasicDocumentLine.
     * 
     * @throws Exception
     *             Wyjatek.
     */
    private void findBasicDocumentLineEntity()
        throws Exception
    {
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        // Takes the first BasicDocumentLine element and stays null when there is none. The static
        // data must exist, because it is used without a null check.
        _basicDocumentLine =
            (BasicDocumentLine)componentData.getFirstElement(EntityType.BasicDocumentLine.getEntity());
    }

}
