/*
 * Connects a PresentationBinaryBag control to an entity by gathering the entity's HTML, photo and
 * binary attribute values into one flat list of files for the control to show. On a Refresh
 * action, doAction asks getAttributeValueFromEntity for the attribute values that match the
 * control's bag type. prepareData then drops the values that isVisible rejects and flattens the
 * rest through the createDataSource overloads. preparePhotoHistoryContext looks up a photo history
 * context for each distinct attribute id in that list. The control lives in the inherited _control
 * field, set by setObject and read by getControl, so doAction and setObjectProperty need setObject
 * to have run first.
 */
package mobile.touch.component.componentmediator;

import android.support.annotation.NonNull;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.entity.EntityData;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.controls.PresentationBinaryBag;
import mobile.touch.controls.PresentationBinaryBagType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalogEntry;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.entity.PhotoHistoryContext;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class ComponentPresentationBinaryBagMediator
        extends NeoNComponentObjectMediator
{
    //region Override Methods

    @Override
    public void doAction(Action action, EntityData entityData)
            throws Exception
    {
        // Read before the common action handling, though only the Refresh branch uses it.
        final PresentationBinaryBag control = this.getControl();

        // Actions the base mediator handles itself return true here and go no further; of the
        // rest, only Refresh is acted on, and any other action type is ignored without error.
        if (this.doCommonAction(action, entityData) == false)
        {
            final int actionTypeId = action.getActionTypeId();

            switch (ActionType.getType(actionTypeId))
            {
                case Refresh:
                    // The file list is built first because the photo history lookup works from the
                    // attribute ids of the files that passed the visibility filter; both then
                    // reach the control in one refresh call.
                    List<IBinaryFile> attributeData = prepareData(entityData);
                    Map<Integer, PhotoHistoryContext> photoHistoryContext = preparePhotoHistoryContext(entityData, attributeData);
                    control.refresh(attributeData, photoHistoryContext);
                    break;
            }
        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
            throws Exception
    {
        // Base initialization runs before layout properties are applied and before the listener is
        // attached.
        this.initialize();

        this.setLayoutProperties(controlContainer, layoutData);

        final PresentationBinaryBag control = this.getControl();

        // With no control set yet, no listener is registered and initialize returns without error.
        if (control != null)
        {
            control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
            {
                @Override
                public void windowVisibilityChanged(boolean value)
                        throws Exception
                {
                    // Only becoming visible triggers a redraw, and hiding the window does nothing.
                    // refreshView passes no new data, unlike the Refresh action, which rebuilds
                    // the list from the entity.
                    if (value == true)
                    {
                        control.refreshView();
                    }
                }
            });
        }
    }

    @Override
    public void setObject(Object obj)
    {
        // The cast throws ClassCastException for any object that is not a PresentationBinaryBag,
        // and getControl relies on the field holding this type.
        this._control = (PresentationBinaryBag)obj;
    }

    @Override
    public void setObjectProperty(int attributeID, String value)
            throws Exception
    {
        final Attribute attribute = Attribute.getType(attributeID);

        // Attributes common to all controls are applied by the base class, and only those it does
        // not handle fall through to the bag-specific cases below.
        if (setControlProperty(attribute, value) == false)
        {
            final PresentationBinaryBag control = this.getControl();

            // A null value leaves the control's current setting unchanged.
            if (value != null)
            {
                switch (attribute)
                {
                    case PresentationBinaryBagType:
                        // The value is parsed as a decimal integer, so a non-numeric string throws
                        // NumberFormatException; for example, "2" becomes 2 before
                        // PresentationBinaryBagType.getType maps it.
                        control.setBagType(PresentationBinaryBagType.getType(Integer.valueOf(value)));
                        break;
                    // BooleanTools turns the string into the flag that shows or hides the photo
                    // history button.
                    case ShowPhotoHistoryButton:
                        boolean visible = BooleanTools.getBooleanValue(value);
                        control.setShowPhotoHistory(visible);
                        break;
                }
            }
        }
    }

    //endregion

    //region Private Methods

    private boolean calculateFromRule(Integer ruleSetId)
            throws Exception
    {
        // A value is visible by default: a null rule set id, or an id for which RulesManager
        // returns no rule set, yields true. Only an existing rule set can hide the value, by
        // evaluating to false against the control's rules context.
        boolean result = true;

        if (ruleSetId != null)
        {
            final RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

            if (ruleSet != null)
            {
                final PresentationBinaryBag control = this.getControl();
                result = ruleSet.evaluate(control.getRulesContext());
            }
        }

        return result;
    }

    /**
     * Copies the collection's photos into a new list typed as IBinaryFile, so the result can join
     * the flattened list without touching the attribute's own list.
     */
    private List<IBinaryFile> createDataSource(AttributePhotoCollectionValue collection)
    {
        List<AttributePhotoValue> attributeValue = collection.getValue();
        List<IBinaryFile> result = new ArrayList<IBinaryFile>(attributeValue);
        return result;
    }

    private List<IBinaryFile> createDataSource(AttributeBinaryValue value)
    {
        List<IBinaryFile> result = new ArrayList<IBinaryFile>();
        // A single binary value with size 0 contributes nothing: an empty attachment yields an
        // empty list, while one of 1024 bytes yields a list of one.
        if (value.getSize() > 0)
        {
            result.add(value);
        }
        return result;
    }

    /**
     * An HTML presentation value holds several binary parts, and all of them are returned in the
     * order the value lists them.
     */
    private List<IBinaryFile> createDataSource(AttributeHTMLValue htmlValue)
    {
        List<AttributeBinaryValue> attributeValue = htmlValue.getValue();
        List<IBinaryFile> result = new ArrayList<IBinaryFile>(attributeValue);
        return result;
    }

    /**
     * Copies the items the same way as the photo collection overload; unlike the single binary
     * overload, the items are not checked for size.
     */
    private List<IBinaryFile> createDataSource(AttributeBinaryCollectionValue collection)
    {
        List<AttributeBinaryValue> attributeValue = collection.getValue();
        List<IBinaryFile> result = new ArrayList<IBinaryFile>(attributeValue);
        return result;
    }

    private List<AttributeValue> getAttributeValueFromEntity(EntityData entityData)
            throws Exception
    {
        // The order of additions below becomes the order in which the files appear in the control.
        List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

        // Only the first entity of the data is examined, and the cast throws ClassCastException if
        // that entity is not a TouchEntityElement.
        final TouchEntityElement entity = (TouchEntityElement)entityData.getFirstEntity();

        final PresentationBinaryBag control = this.getControl();

        // The branches are tested in this order and only the first matching type is used, so an
        // entity matched by an earlier check never reaches the more generic
        // AttributeSupportBaseEntityElement branch.
        if (entity instanceof ProductCatalogEntry)
        {
            switch (control.getBagType())
            {
                // ALL gathers every group the narrower cases gather, in the order HTML, photo,
                // photo collection, binary collection, then single binary, each time with
                // entry-level attributes before product-level ones.
                case ALL:
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryHTMLAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductHTMLAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryPhotoAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductPhotoAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryPhotoCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductPhotoCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryBinaryCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductBinaryCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryBinaryAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductBinaryAttributes().values());
                    break;
                case HTML:
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryHTMLAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductHTMLAttributes().values());
                    break;
                case PHOTO:
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryPhotoAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductPhotoAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryPhotoCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductPhotoCollectionAttributes().values());
                    break;
                case MULTIMEDIA:
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryBinaryCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductBinaryCollectionAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductCatalogEntryBinaryAttributes().values());
                    attributeValues.addAll(((ProductCatalogEntry)entity).getProductBinaryAttributes().values());
                    break;
            }
        }
        else if (entity instanceof Product)
        {
            switch (control.getBagType())
            {
                case ALL:
                    attributeValues.addAll(((Product)entity).getProductHTMLAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductPhotoAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductPhotoCollectionAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductBinaryCollectionAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductBinaryAttributes().values());
                    break;
                case HTML:
                    attributeValues.addAll(((Product)entity).getProductHTMLAttributes().values());
                    break;
                case PHOTO:
                    attributeValues.addAll(((Product)entity).getProductPhotoAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductPhotoCollectionAttributes().values());
                    break;
                case MULTIMEDIA:
                    attributeValues.addAll(((Product)entity).getProductBinaryCollectionAttributes().values());
                    attributeValues.addAll(((Product)entity).getProductBinaryAttributes().values());
                    break;
            }
        }
        else if (entity instanceof PartyRole)
        {
            // Role-level groups come before party-level ones, except for single binary attributes,
            // where the party's are added before the role's in both ALL and MULTIMEDIA.
            switch (control.getBagType())
            {
                case ALL:
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleHTMLAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyHTMLAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRolePhotoAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyPhotoAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRolePhotoCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyPhotoCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleBinaryCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyBinaryCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyBinaryAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleBinaryAttributes().values());
                    break;
                case HTML:
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleHTMLAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyHTMLAttributes().values());
                    break;
                case PHOTO:
                    attributeValues.addAll(((PartyRole)entity).getPartyRolePhotoAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyPhotoAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRolePhotoCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyPhotoCollectionAttributes().values());
                    break;
                case MULTIMEDIA:
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleBinaryCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyBinaryCollectionAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyBinaryAttributes().values());
                    attributeValues.addAll(((PartyRole)entity).getPartyRoleBinaryAttributes().values());
                    break;
            }
        }
        else if (entity instanceof AttributeSupportBaseEntityElement)
        {
            // Handles other attribute-supporting entities. Here single binaries come before binary
            // collections, the reverse of the branches above.
            final AttributeSupportBaseEntityElement attEntity = (AttributeSupportBaseEntityElement)entity;

            switch (control.getBagType())
            {
                case ALL:
                    attributeValues.addAll(attEntity.getHTMLAttributes().values());
                    attributeValues.addAll(attEntity.getPhotoAttributes().values());
                    attributeValues.addAll(attEntity.getPhotoCollectionAttributes().values());
                    attributeValues.addAll(attEntity.getBinaryAttributes().values());
                    attributeValues.addAll(attEntity.getBinaryCollectionAttributes().values());
                    break;
                case HTML:
                    attributeValues.addAll(attEntity.getHTMLAttributes().values());
                    break;
                case PHOTO:
                    attributeValues.addAll(attEntity.getPhotoAttributes().values());
                    attributeValues.addAll(attEntity.getPhotoCollectionAttributes().values());
                    break;
                case MULTIMEDIA:
                    attributeValues.addAll(attEntity.getBinaryAttributes().values());
                    attributeValues.addAll(attEntity.getBinaryCollectionAttributes().values());
                    break;
            }
        }

        // An entity that matches no branch, or a bag type with no case, gives an empty list and
        // therefore an empty control.
        return attributeValues;
    }

    private PresentationBinaryBag getControl()
    {
        // Returns null until setObject has been called.
        return (PresentationBinaryBag)this._control;
    }

    private boolean isVisible(final AttributeValue attributeValue)
            throws Exception
    {
        // The rule set is checked first; when it hides the value, behaviors are neither fetched
        // nor applied.
        boolean result = calculateFromRule(attributeValue.getVisibileRuleSetId());
        if (result)
        {
            // Behaviors of the "Value" property are passed to onPropertyBehaviorChange, even when
            // null, before the visibility flag is read.
            final PropertyBehavior propertyBehavior = attributeValue.getBehaviors("Value");
            attributeValue.onPropertyBehaviorChange(propertyBehavior);

            // A missing behavior, or one with no Visible entry (defaulting to true), keeps the
            // value visible; only an explicit false hides it.
            if (propertyBehavior != null &&
                    PropertyBehavior.getBehaviorValue(BehaviorType.Visible, propertyBehavior, true) == false)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    @NonNull
    private List<IBinaryFile> prepareData(EntityData entityData)
            throws Exception
    {
        List<IBinaryFile> result = new ArrayList<>();

        final List<AttributeValue> attributeValues = this.getAttributeValueFromEntity(entityData);

        List<IBinaryFile> list;
        for (AttributeValue attributeValue : attributeValues)
        {
            if (isVisible(attributeValue))
            {
                // Reset on each pass so that an attribute type with no case below adds nothing,
                // instead of adding the previous attribute's files again.
                list = null;

                final AttributeValueType type = attributeValue.getAttributeType();
                switch (type)
                {
                    // Each cast follows the reported attribute type, so a value whose class
                    // disagrees with its type throws ClassCastException.
                    case Binary:
                        AttributeBinaryValue binaryValue = (AttributeBinaryValue)attributeValue;
                        list = createDataSource(binaryValue);
                        break;
                    case BinaryCollection:
                        AttributeBinaryCollectionValue binaryCollection = (AttributeBinaryCollectionValue)attributeValue;
                        list = createDataSource(binaryCollection);
                        break;
                    case Photo:
                        AttributePhotoValue photoValue = (AttributePhotoValue)attributeValue;
                        list = createDataSource(photoValue);
                        break;
                    case PhotoCollection:
                        AttributePhotoCollectionValue photoCollection = (AttributePhotoCollectionValue)attributeValue;
                        list = createDataSource(photoCollection);
                        break;
                    case HTMLPresentation:
                        AttributeHTMLValue htmlValue = (AttributeHTMLValue)attributeValue;
                        list = createDataSource(htmlValue);
                        break;
                }

                if (list != null)
                {
                    // Files are appended in attribute order; for example, a visible photo
                    // collection of 3 photos followed by a binary of size 0 adds 3 files and then
                    // none.
                    result.addAll(list);
                }
            }
        }

        return result;
    }

    private Map<Integer, PhotoHistoryContext> preparePhotoHistoryContext(EntityData entityData, List<IBinaryFile> data)
            throws Exception
    {
        Map<Integer, PhotoHistoryContext> photoHistoryContext = new HashMap<Integer, PhotoHistoryContext>();

        TouchEntityElement entity = (TouchEntityElement)entityData.getFirstEntity();

        // Holds distinct ids only, so several files of one attribute cause one lookup: files from
        // attributes 7, 7 and 9 give the set {7, 9} and at most two map entries.
        Set<Integer> attributes = new HashSet<Integer>();

        for (IBinaryFile file : data)
        {
            // Each file is cast to AttributeBinaryValue to read its attribute id, and a file of
            // any other class throws ClassCastException.
            Integer attributeId = ((AttributeBinaryValue)file).getAttributeId();
            attributes.add(attributeId);
        }

        for (Integer attributeId: attributes)
        {
            PhotoHistoryContext context = null;

            // Only these four entity types supply photo history, so any other entity yields an
            // empty map.
            if (entity instanceof PartyRole)
            {
                context = ((PartyRole)entity).getPhotoHistoryContext(attributeId);
            }
            else if (entity instanceof ConsumerPromotion)
            {
                context = ((ConsumerPromotion)entity).getPhotoHistoryContext(attributeId);
            }
            else if (entity instanceof Document)
            {
                context = ((Document)entity).getPhotoHistoryContext(attributeId);
            }
            else if (entity instanceof DocumentLine)
            {
                context = ((DocumentLine)entity).getPhotoHistoryContext(attributeId);
            }

            // Null contexts are left out, so the control receives entries only for attributes that
            // have a history.
            if (context != null)
                photoHistoryContext.put(attributeId, context);
        }

        return photoHistoryContext;
    }

    //endregion
}
