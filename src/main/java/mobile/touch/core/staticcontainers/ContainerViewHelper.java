/*
 * Opens the app's card views, context-menu dialogs, creator windows and shopping-cart windows for
 * domain records. Each entry point casts the Android Context to IActivity to read the caller's
 * container ids. Where an id is given, it looks up the record, then packs the record and chosen
 * field values into a new EntityData. That bundle goes to the ContainerWindowManager singleton
 * together with a fixed container id. The two fill methods are shared builders used by the
 * additional-fact and consumer-promotion entry points. A lookup that returns null ends the call
 * quietly; some entry points log exceptions while others let them propagate.
 */
package mobile.touch.core.staticcontainers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.IActivity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productInstance.ProductInstance;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;

import neon.core.component.ContainerWindowManager;
import neon.core.service.ComponentService;

/**
 * Holds only static members and no instance state. The constants below are the container ids,
 * component ids and field-name keys that the methods pass to the window manager and to EntityData.
 */
public class ContainerViewHelper
{
    /**
     * Container id of the creator window opened by showConsumerPromotionRealizationCreator through
     * loadContainerWindow.
     */
    private static final int CONSUMER_PROMOTION_CREATOR_CONTAINER_ID = 998;

    /**
     * Card container ids, each used as the first argument of loadWindow or loadContainerWindow by
     * a single method: the product catalog entry card, product instance card, consumer promotion
     * card, additional fact card, logged-user card and planner.
     */
    private static final int CARD_CONTAINER_ID_PRODUCT = 171;
    private static final int CARD_CONTAINER_ID_PRODUCT_INSTANCE = 1588;
    private static final int CARD_CONTAINER_ID_CONSUMER_PROMOTION = 479;
    private static final int CARD_CONTAINER_ID_ADDITIONAL_FACT = 533;
    private static final int CARD_CONTAINER_ID_LOGGED_USER = 851;
    private static final int CARD_CONTAINER_ID_PLANNER = 1116;
    /**
     * The two definition card ids open only when the definition has no valid HTML presentation
     * values; otherwise the presentation selector window opens instead.
     */
    private static final int CONSUMER_PROMOTION_DEFINITION_CARD_CONTAINER_ID = 452;
    private static final int SALES_PROMOTION_DEFINITION_CARD_CONTAINER_ID = 1219;
    /**
     * Selector dialog opened by showPresentationSelector, which is reached from both definition
     * card methods and can also be called directly.
     */
    private static final int HTML_PRESENTATION_SELECTOR_WINDOW = 1583;
    private static final int DOCUMENT_TYPE_WINDOW = 245;
    /**
     * Container opened by showProductCardView. Unlike the other windows, it is reached without
     * looking the product up first.
     */
    private static final int CONTAINER_ID_PRODUCT_CARD_SELECT = 669;
    /**
     * Shopping cart windows, both opened with loadContainerWindow: the add dialog from
     * showAddToCartDialog and the preview from showShoppingCartPreview.
     */
    private static final int SHOPPING_CART_ADD_WINDOW = 1666;
    private static final int SHOPPING_CART_PREVIEW_WINDOW = 1670;

    /**
     * Person and organization card component ids. They are never passed to a window directly, only
     * through COMPONENT_IDS_FOR_PARTY_ROLE.
     */
    private static final int COMPONENT_ID_PERSON_CARD = 1720;
    private static final int COMPONENT_ID_ORGANIZATION_CARD = 1739;
    /**
     * Candidate components handed to ComponentService when choosing the card container and view
     * for a party role. The reference is final, but the list itself is a mutable ArrayList that
     * the static block fills.
     */
    private static final List<Integer> COMPONENT_IDS_FOR_PARTY_ROLE = new ArrayList<Integer>();

    /**
     * Context-menu dialog ids, each opened with loadContainerDialogWindow by the matching
     * show...ContextMenu method.
     */
    private static final int CONTEXT_MENU_CONTAINER_ID_PRODUCT = 1057;
    private static final int CONTEXT_MENU_CONTAINER_ID_CONSUMER_PROMOTION = 1084;
    private static final int CONTEXT_MENU_CONTAINER_ID_PARTY_ROLE = 832;
    private static final int CONTEXT_MENU_CONTAINER_ID_ADDITIONAL_FACT = 1085;

    /**
     * Field names under which values are stored in EntityData. Changing a string changes the key
     * that the opened window receives for that value.
     */
    private static final String CONSUMER_PROMOTION_OBJECT_CATEGORY_ID_MAPPING = "ConsumerPromotionObjectCategoryId";
    private static final String SHOW_IN_CONTEXT_MENU_MAPPING = "UIShowInContextMenu";
    private static final String PRODUCT_CATALOG_ENTRY_ID_MAPPING = "ProductCatalogEntryId";
    private static final String PRODUCT_INSTANCE_ID_MAPPING = "ProductInstanceId";
    private static final String PRODUCT_ID_MAPPING = "ProductId";
    private static final String NAME_COLUMN_MAPPING = "Name";

    /**
     * Runs once when the class is loaded, before any method can read the list. The organization
     * card is added before the person card, so that is the order passed to ComponentService.
     */
    static
    {
        COMPONENT_IDS_FOR_PARTY_ROLE.add(COMPONENT_ID_ORGANIZATION_CARD);
        COMPONENT_IDS_FOR_PARTY_ROLE.add(COMPONENT_ID_PERSON_CARD);
    }

    /**
     * Construct entity data object for additional fact.
     * @param entityData Entity data.
     * @param entity Entity element.
     */
    public static void fillAdditionalFactEntityData(
            EntityData entityData,
            AdditionalFactInstance entity)
    {
        // Both permission flags are written on the AdditionalFactDefinitionAssignment entity with
        // the value 0. The same local variable is reused for the second field, UICanModifyFact,
        // despite its name.
        EntityField additionalFactDefinitionCanModifyField = new EntityField(
                EntityType.AdditionalFactDefinitionAssignment.getEntity(),
                "UICanDeleteFact");

        entityData.setValue(additionalFactDefinitionCanModifyField, 0);

        additionalFactDefinitionCanModifyField = new EntityField(
                EntityType.AdditionalFactDefinitionAssignment.getEntity(),
                "UICanModifyFact");

        entityData.setValue(additionalFactDefinitionCanModifyField, 0);

        // Only the name is copied from the instance. This method does not add the instance element
        // itself, so callers add it before calling. A null entity makes getName throw
        // NullPointerException.
        EntityField nameField = new EntityField(EntityType.AdditionalFactInstance.getEntity(), "Name");
        entityData.setValue(nameField, entity.getName());
    }

    /**
     * Construct entity data object for consumer promotion.
     * @param entityData Entity data.
     * @param entity Entity element.
     */
    public static void fillConsumerPromotionEntityData(
            EntityData entityData,
            ConsumerPromotion entity)
    {
        // The promotion element is added here, so callers only add their parent entity before
        // calling. Callers that add a parent do so first, which places it ahead of the promotion
        // in the bundle.
        entityData.addEntityElement(entity);

        EntityField nameField = new EntityField(EntityType.ConsumerPromotion.getEntity(), NAME_COLUMN_MAPPING);
        entityData.setValue(nameField, entity.getName());

        // The id and type id are also stored as scalar fields under ConsumerPromotion, next to the
        // element itself.
        EntityField consumerPromotionIdField = new EntityField(EntityType.ConsumerPromotion.getEntity(), "ConsumerPromotionId");
        entityData.setValue(consumerPromotionIdField, entity.getConsumerPromotionId());

        EntityField consumerPromotionTypeIdField = new EntityField(EntityType.ConsumerPromotion.getEntity(), "ConsumerPromotionTypeId");
        entityData.setValue(consumerPromotionTypeIdField, entity.getConsumerPromotionTypeId());

        ConsumerPromotionDefinition consumerPromotionDefinition = entity.getConsumerPromotionDefinition();

        // The definition is attached only when the promotion has one. A promotion without a
        // definition still yields a usable bundle instead of failing.
        if(consumerPromotionDefinition != null)
        {
            entityData.addEntityElement(consumerPromotionDefinition);
        }
    }

    /**
     * Show information about party role in context menu.
     * @param context Context.
     * @param partyRoleId Party role id for which information will be shown.
     * @param parentEntity Info about parent entity
     * @throws Exception Exception.
     */
    public static void showPartyContextMenu(
            @NonNull Context context,
            int partyRoleId,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // The cast requires context to implement IActivity. Otherwise ClassCastException reaches
        // the caller, because this method catches nothing and declares throws Exception.
        IActivity hostActivity = (IActivity)context;

        // Both ids are read before the lookup and passed unchanged as the caller and host
        // arguments of the dialog call.
        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

        EntityData entityData = new EntityData();

        // A parent entity, when given, goes in first, ahead of the party role element.
        if(parentEntity != null)
        {
            entityData.addEntityElement(parentEntity);
        }

        PartyRole partyRole = PartyRole.find(partyRoleId);

        // When no party role has this id, the method returns without opening anything and the
        // prepared bundle is dropped.
        if (partyRole != null)
        {
            entityData.addEntityElement(partyRole);

            // Each field is keyed by its own entity type: the name under PartyName and the primary
            // geographic address id under GeographicAddress, not under PartyRole.
            EntityField nameField = new EntityField(EntityType.PartyName.getEntity(), NAME_COLUMN_MAPPING);
            entityData.setValue(nameField, partyRole.getName());

            EntityField partyAddressGeoField = new EntityField(EntityType.GeographicAddress.getEntity(), "AddressGeoId");
            entityData.setValue(partyAddressGeoField,partyRole.getPrimaryGeoAddressId());

            EntityField partyAddressEmailField = new EntityField(EntityType.EmailAddress.getEntity(), "Email");
            EmailAddress defaultEmailAddress = partyRole.getDefaultEmailAddress();
            // If the role has no default email address, the Email field is still written, with
            // null, rather than skipped. The telecom Number field below follows the same pattern.
            entityData.setValue(partyAddressEmailField, defaultEmailAddress == null ? null : defaultEmailAddress.getEmail());

            EntityField partyAddressTelecomField = new EntityField(EntityType.TelecomAddress.getEntity(), "Number");
            TelecomAddress defaultTelecomAddress = partyRole.getDefaultTelecomAddress();
            entityData.setValue(partyAddressTelecomField,defaultTelecomAddress == null ? null : defaultTelecomAddress.getNumber());

            // -1 takes the view-id argument that showPartyRoleCard fills with a resolved view id.
            // The two nulls fill the remaining optional arguments.
            ContainerWindowManager.getInstance().loadContainerDialogWindow(
                    CONTEXT_MENU_CONTAINER_ID_PARTY_ROLE,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Opening party role card view.
     * @param context Context.
     * @param partyRoleId Party role id.
     */
    public static void showPartyRoleCard(@NonNull Context context, @Nullable Integer partyRoleId)
    {
        // All three values stay null unless ComponentService returns a pair. The window opens only
        // when the container id ends up set.
        Integer partyRoleCardContainerId = null, partyRoleCardViewId = null;
        EntityData partyRoleCardEntityData = null;

        // Every exception, including a failed IActivity cast, is logged through ExceptionHandler
        // and swallowed, so callers never see an error from this method.
        try
        {
            // A null id, or an id with no matching party role, opens nothing.
            if (partyRoleId != null)
            {
                PartyRole partyRole = PartyRole.find(partyRoleId);
                if (partyRole == null)
                {
                    return;
                }
                Integer partyRoleTypeId = partyRole.getPartyRoleTypeId();
                // Picks the container and view from the organization and person card components
                // using the role's type id and the PartyRole entity value. Roles of different
                // types can therefore open different cards.
                Pair<Integer, Integer> containerIdAndViewId = ComponentService.getBusinessContainerIdAndViewId(
                    COMPONENT_IDS_FOR_PARTY_ROLE,
                    14,
                    partyRoleTypeId,
                    EntityType.PartyRole.getValue());

                // When nothing matches, the pair is null, the container id stays null, and no
                // window opens.
                if (containerIdAndViewId != null)
                {
                    partyRoleCardContainerId = containerIdAndViewId.first;
                    partyRoleCardViewId = containerIdAndViewId.second;
                    partyRoleCardEntityData = new EntityData();
                    partyRoleCardEntityData.addEntityElement(partyRole);
                }

                // This condition also covers a returned pair whose first value is null; in that
                // case nothing opens either.
                if (partyRoleCardContainerId != null)
                {
                    final IActivity hostActivity = (IActivity) context;

                    final int callerContainerId = hostActivity.getContainerId();
                    final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

                    // Unlike the context-menu methods, this opens a full container window and
                    // passes the resolved view id instead of -1.
                    ContainerWindowManager.getInstance().loadContainerWindow(
                        partyRoleCardContainerId,
                        callerContainerId,
                        partyRoleCardEntityData,
                        null,
                        hostUniqueContainerId,
                        partyRoleCardViewId,
                        null);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.logException(e);
        }
    }

    /**
     * Show information about additional fact instance in context menu.
     * @param context Context.
     * @param additionalFactInstanceId Additional fact instance id for which information will be shown.
     * @param partyRole Parent party role information.
     * @param parentEntity Info about parent entity
     * @throws Exception Exception.
     */
    public static void showAdditionalFactInstanceContextMenu(
            @NonNull Context context,
            int additionalFactInstanceId,
            @NonNull PartyRole partyRole,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // A missing instance ends the call without opening anything. Exceptions from the lookup or
        // the window call propagate to the caller.
        AdditionalFactInstance additionalFactInstance = AdditionalFactInstance.find(additionalFactInstanceId);

        if (additionalFactInstance != null)
        {
            IActivity hostActivity = (IActivity)context;

            final int callerContainerId = hostActivity.getContainerId();
            final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

            EntityData entityData = new EntityData();

            if(parentEntity != null)
            {
                entityData.addEntityElement(parentEntity);
            }

            // The instance and party role are added after any parent. partyRole is marked non-null
            // and is added exactly as passed.
            entityData.addEntityElement(additionalFactInstance);
            entityData.addEntityElement(partyRole);

            // Adds the two permission flags, both 0, and the fact name. The instance element is
            // not added inside this call, which is why it is added just above.
            fillAdditionalFactEntityData(entityData, additionalFactInstance);

            // Opens the additional fact context menu as a dialog, with -1 as the view id.
            ContainerWindowManager.getInstance().loadContainerDialogWindow(
                    CONTEXT_MENU_CONTAINER_ID_ADDITIONAL_FACT,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Show information about additional fact instance.
     * @param context Context.
     * @param additionalFactInstanceId Additional fact instance id for which information will be shown.
     * @param partyRole Parent party role information.
     * @param parentEntity Info about parent entity
     * @throws Exception Exception.
     */
    public static void showAdditionalFactInstanceCard(
            @NonNull Context context,
            int additionalFactInstanceId,
            PartyRole partyRole,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // Builds the same bundle as showAdditionalFactInstanceContextMenu. The only difference is
        // that it opens the additional fact card with loadContainerWindow instead of a dialog.
        AdditionalFactInstance additionalFactInstance = AdditionalFactInstance.find(additionalFactInstanceId);

        if (additionalFactInstance != null)
        {
            IActivity hostActivity = (IActivity)context;

            final int callerContainerId = hostActivity.getContainerId();
            final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

            EntityData entityData = new EntityData();

            if(parentEntity != null)
            {
                entityData.addEntityElement(parentEntity);
            }

            entityData.addEntityElement(additionalFactInstance);
            // partyRole has no nullness annotation here and is passed to addEntityElement as
            // given.
            entityData.addEntityElement(partyRole);

            fillAdditionalFactEntityData(entityData, additionalFactInstance);

            ContainerWindowManager.getInstance().loadContainerWindow(
                    CARD_CONTAINER_ID_ADDITIONAL_FACT,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Show information about consumer promotion in context menu.
     * @param context Context.
     * @param consumerPromotionId Consumer promotion id for which information will be shown.
     * @param parentEntity Info about parent entity
     * @throws Exception Exception.
     */
    public static void showConsumerPromotionContextMenu(
            @NonNull Context context,
            int consumerPromotionId,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // A promotion that cannot be found ends the call silently. Any exception propagates, since
        // nothing is caught here.
        ConsumerPromotion consumerPromotion = ConsumerPromotion.find(consumerPromotionId);

        if (consumerPromotion != null)
        {
            IActivity hostActivity = (IActivity)context;

            final int callerContainerId = hostActivity.getContainerId();
            final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

            EntityData entityData = new EntityData();

            if(parentEntity != null)
            {
                entityData.addEntityElement(parentEntity);
            }

            // Adds the promotion element, its name, id and type id fields, and its definition when
            // it has one.
            fillConsumerPromotionEntityData(entityData, consumerPromotion);

            // Opens the consumer promotion context menu as a dialog.
            ContainerWindowManager.getInstance().loadContainerDialogWindow(
                    CONTEXT_MENU_CONTAINER_ID_CONSUMER_PROMOTION,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Show information about consumer promotion.
     * @param context Context.
     * @param consumerPromotionId Consumer promotion id for which information will be shown.
     * @param parentEntity Info about parent entity
     * @throws Exception Exception.
     */
    public static void showConsumerPromotionCard(
            @NonNull Context context,
            int consumerPromotionId,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // Same lookup and bundle as showConsumerPromotionContextMenu, but opened as a full card
        // window.
        ConsumerPromotion consumerPromotion = ConsumerPromotion.find(consumerPromotionId);

        if (consumerPromotion != null)
        {
            IActivity hostActivity = (IActivity)context;

            final int callerContainerId = hostActivity.getContainerId();
            final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

            EntityData entityData = new EntityData();

            if(parentEntity != null)
            {
                entityData.addEntityElement(parentEntity);
            }

            fillConsumerPromotionEntityData(entityData, consumerPromotion);

            ContainerWindowManager.getInstance().loadContainerWindow(
                    CARD_CONTAINER_ID_CONSUMER_PROMOTION,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Show information about consumer promotion definition - consumer promotion definition card.
     * @param context Context.
     * @param consumerPromotionDefinitionId Consumer promotion definition id for which information will be shown.
     * @param currentPartyRoleId Current party role id.
     * @param contextData Context data.
     */
    public static void showConsumerPromotionDefinitionCardView(@NonNull Context context, int consumerPromotionDefinitionId, @Nullable Integer currentPartyRoleId, @Nullable EntityData contextData)
    {
        // Any exception, including a failed cast or an exception from showPresentationSelector, is
        // logged and not rethrown.
        try
        {
            ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
            if (consumerPromotionDefinition != null)
            {
                EntityData entityData = new EntityData();

                // The definition id is written from the parameter, and the type id from the found
                // definition, both as scalar fields on the definition entity.
                entityData.setValue(
                    EntityType.ConsumerPromotionDefinition.getEntity(),
                    "ConsumerPromotionDefinitionId",
                    consumerPromotionDefinitionId);

                entityData.setValue(
                    EntityType.ConsumerPromotionDefinition.getEntity(),
                    "ConsumerPromotionTypeId",
                    consumerPromotionDefinition.getConsumerPromotionTypeId());

                // The party role id is stored under PartyRole Id only when one is given.
                if (currentPartyRoleId != null)
                {
                    entityData.setValue(EntityType.PartyRole.getEntity(), "Id", currentPartyRoleId);
                }

                // This overload takes the entity type explicitly, unlike the single-argument
                // addEntityElement calls used elsewhere.
                entityData.addEntityElement(EntityType.ConsumerPromotionDefinition.getEntity(), consumerPromotionDefinition);

                if (contextData != null)
                {
                    // Only the first CommunicationExecution element is taken from contextData;
                    // nothing else in it is copied. The cast assumes that element is a
                    // CommunicationExecution.
                    CommunicationExecution communicationExecution =
                            (CommunicationExecution) contextData.getFirstElement(EntityType.CommunicationExecution.getEntity());

                    if (communicationExecution != null)
                    {
                        entityData.addEntityElement(EntityType.CommunicationExecution.getEntity(), communicationExecution);
                        // The communication id is stored under the CommunicationExecution entity
                        // here, as in showConsumerPromotionRealizationCreator. The sales-promotion
                        // card and the document creator store it under Communication instead.
                        entityData.setValue(EntityType.CommunicationExecution.getEntity(), "CommunicationId", communicationExecution.getCommunicationId());
                    }
                }

                AttributeHTMLValue HTMLPresentation = consumerPromotionDefinition.getHTMLPresentation();

                // If the definition has at least one valid HTML presentation value, the selector
                // dialog opens and the bundle built above goes unused. The selector receives only
                // the definition and its entity id. A null presentation or an empty list opens the
                // card instead.
                if (HTMLPresentation != null && !HTMLPresentation.getAllValidValues().isEmpty())
                {
                    showPresentationSelector(context, consumerPromotionDefinition);
                }
                else
                {
                    final IActivity activity = (IActivity) context;
                    // loadWindow takes the activity itself rather than the caller and host
                    // container ids that the loadContainerWindow calls pass.
                    ContainerWindowManager.getInstance().loadWindow(CONSUMER_PROMOTION_DEFINITION_CARD_CONTAINER_ID, activity, entityData, null, -1, null, false);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    /**
     * Show information about sales promotion definition - sales promotion definition card.
     * @param context Context.
     * @param salesPromotionDefinitionId Sales promotion definition id for which information will be shown.
     * @param currentPartyRoleId Current party role id.
     * @param contextData Context data.
     */
    public static void showSalesPromotionDefinitionCardView(@NonNull Context context, int salesPromotionDefinitionId, @Nullable Integer currentPartyRoleId, @Nullable EntityData contextData)
    {
        try
        {
            // Follows the same steps as showConsumerPromotionDefinitionCardView, using sales
            // promotion fields and the sales promotion card container. Exceptions are logged the
            // same way.
            SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

            if (salesPromotionDefinition != null)
            {
                EntityData entityData = new EntityData();

                entityData.setValue(
                    EntityType.SalesPromotionDefinition.getEntity(),
                    "SalesPromotionDefinitionId",
                    salesPromotionDefinitionId);

                entityData.setValue(
                    EntityType.SalesPromotionDefinition.getEntity(),
                    "SalesPromotionTypeId",
                    salesPromotionDefinition.getSalesPromotionTypeId());

                // The party role id is written only when given, under the same PartyRole Id key as
                // the other methods use.
                if (currentPartyRoleId != null)
                {
                    entityData.setValue(EntityType.PartyRole.getEntity(), "Id", currentPartyRoleId);
                }

                entityData.addEntityElement(EntityType.SalesPromotionDefinition.getEntity(), salesPromotionDefinition);

                if (contextData != null)
                {
                    // Only the first CommunicationExecution in contextData is carried over. It is
                    // cast without a type check.
                    CommunicationExecution communicationExecution =
                            (CommunicationExecution) contextData.getFirstElement(EntityType.CommunicationExecution.getEntity());

                    if (communicationExecution != null)
                    {
                        entityData.addEntityElement(EntityType.CommunicationExecution.getEntity(), communicationExecution);
                        // Here the communication id is stored under the Communication entity,
                        // while the execution element itself is stored under
                        // CommunicationExecution.
                        entityData.setValue(EntityType.Communication.getEntity(), "CommunicationId", communicationExecution.getCommunicationId());
                    }
                }

                AttributeHTMLValue HTMLPresentation = salesPromotionDefinition.getHTMLPresentation();

                // When there is at least one valid HTML presentation value, the selector opens
                // instead of the card, and the prepared bundle is not used.
                if (HTMLPresentation != null && !HTMLPresentation.getAllValidValues().isEmpty())
                {
                    showPresentationSelector(context, salesPromotionDefinition);
                }
                else
                {
                    final IActivity activity = (IActivity) context;
                    ContainerWindowManager.getInstance().loadWindow(SALES_PROMOTION_DEFINITION_CARD_CONTAINER_ID, activity, entityData, null, -1, null, false);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    /**
     * Open html presentation list - html presentation selector.
     * @param context Context.
     * @param entityElement Entity element.
     */
    public static void showPresentationSelector(@NonNull Context context, @NonNull EntityElement entityElement)
    {
        // The cast throws ClassCastException if context is not an IActivity. Nothing is caught
        // here, so a direct caller sees it, while the two definition card methods log it.
        final IActivity hostActivity = (IActivity) context;
        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

        EntityData entityData = new EntityData();

        // EntityId is the id of the descriptor returned by entityElement.getEntity(), not the
        // record id of the element itself.
        EntityField entityIdField = new EntityField(EntityType.AttributeValueHTMLPresentation.getEntity(), "EntityId");
        entityData.setValue(entityIdField, entityElement.getEntity().getId());

        // The element is added after its entity id field is set. The selector bundle contains
        // nothing else.
        entityData.addEntityElement(entityElement);

        ContainerWindowManager.getInstance().loadContainerDialogWindow(
                HTML_PRESENTATION_SELECTOR_WINDOW,
                callerContainerId,
                entityData,
                null,
                hostUniqueContainerId,
                -1,
                null);
    }

    /**
     * Show information about product - product card view
     * @param context Context.
     * @param productId Product identifier.
     * @param consumerPromotionObjectCategoryId Consumer promotion object category.
     * @param currentPartyRoleId Current user or promotion participant.
     */
    public static void showProductCardView(@NonNull Context context, @NonNull Integer productId, @Nullable Integer consumerPromotionObjectCategoryId, @Nullable Integer currentPartyRoleId)
    {
        // No lookup is done: the product id is passed through as given, even if no such product
        // exists.
        EntityData params = new EntityData();

        params.setValue(EntityType.Product.getEntity(), PRODUCT_ID_MAPPING, productId);

        // The consumer promotion object category and the party role id are each written only when
        // not null.
        if (consumerPromotionObjectCategoryId != null)
        {
            params.setValue(EntityType.ConsumerPromotionObject.getEntity(), CONSUMER_PROMOTION_OBJECT_CATEGORY_ID_MAPPING, consumerPromotionObjectCategoryId);
        }
        if(currentPartyRoleId != null)
        {
            params.setValue(EntityType.PartyRole.getEntity(), "Id", currentPartyRoleId);
        }
        final IActivity activity = (IActivity)context;
        // The last argument is true here, while every other loadWindow call in this class passes
        // false.
        ContainerWindowManager.getInstance().loadWindow(CONTAINER_ID_PRODUCT_CARD_SELECT, activity, params, null, -1, null, true);
    }

    /**
     * Show information about product catalog entry - product card view.
     * @param context Context.
     * @param productCatalogEntryId Product catalog entry id for which information will be shown.
     * @param currentPartyRoleId Current party role
     */
    public static void showProductCatalogCardView(
            @NonNull Context context,
            @NonNull Integer productCatalogEntryId,
            @Nullable Integer currentPartyRoleId)
    {
        try
        {
            // Catalog entries are looked up with find_2, the same lookup used by the catalog-entry
            // branch of showProductContextMenu. A missing entry opens nothing.
            ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);

            if (productCatalogEntry != null)
            {
                EntityData entityData = new EntityData();
                entityData.addEntityElement(productCatalogEntry);

                // The current party role, when given, is stored as MultimediaVisibilityPartyRoleId
                // on the catalog entry entity.
                if (currentPartyRoleId != null)
                {
                    entityData.setValue(
                            EntityType.ProductCatalogEntry.getEntity(),
                            "MultimediaVisibilityPartyRoleId",
                            currentPartyRoleId);
                }

                final IActivity activity = (IActivity) context;
                // Any exception from the lookup, the cast or the window call is logged and
                // swallowed.
                ContainerWindowManager.getInstance().loadWindow(
                        CARD_CONTAINER_ID_PRODUCT,
                        activity,
                        entityData,
                        null,
                        -1,
                        null,
                        false);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    /**
     * Show information about product instance - product instance card view.
     * @param context Context.
     * @param productId Product identifier.
     * @param productInstanceId Product instance identifier.
     * @throws Exception Exception.
     */
    public static void showProductInstanceCardView(
            @NonNull Context context,
            Integer productId,
            @NonNull Integer productInstanceId)
            throws Exception
    {
        // Nothing is caught here, so exceptions from the lookup or the window call propagate. A
        // missing instance opens nothing.
        ProductInstance productInstance = ProductInstance.find(productInstanceId);

        if (productInstance != null)
        {
            final IActivity activity = (IActivity)context;

            EntityData params = new EntityData();
            // The instance id is stored both as a scalar field and through the instance element
            // added next.
            params.setValue(EntityType.ProductInstance.getEntity(), PRODUCT_INSTANCE_ID_MAPPING, productInstanceId);
            params.addEntityElement(productInstance);

            // The caller's product id wins when given. For example, passing null for an instance
            // whose product is 42 yields ProductId 42. Passing 7 yields 7, whatever product the
            // instance refers to.
            productId = productId == null ? productInstance.getProductId() : productId;
            params.setValue(EntityType.Product.getEntity(), PRODUCT_ID_MAPPING, productId);
            // The catalog entry id is fixed at 0, the same value that the product-instance branch
            // of showProductContextMenu writes.
            params.setValue(EntityType.ProductCatalogEntry.getEntity(), PRODUCT_CATALOG_ENTRY_ID_MAPPING, 0);

            ContainerWindowManager.getInstance().loadWindow(CARD_CONTAINER_ID_PRODUCT_INSTANCE, activity, params, null, -1, null, false);
        }
    }

    /**
     * Show information about product in context menu.
     * @param context                           Context.
     * @param entityId                          Entity type identifier (product, product catalog entry or inventory entry).
     * @param entityElementId                   Identifier of the element of the given entity.
     * @param productInstanceId                 Product instance identifier.
     * @param consumerPromotionObjectCategoryId Id of consumer promotion object category.
     * @param partyRoleId                       Id of party role.
     * @param parentEntity                      Info about parent entity
     * @throws Exception Exception.
     */
    public static void showProductContextMenu(
            @NonNull Context context,
            @Nullable Integer entityId,
            @Nullable Integer entityElementId,
            @Nullable Integer productInstanceId,
            @Nullable Integer consumerPromotionObjectCategoryId,
            @Nullable Integer partyRoleId,
            @Nullable EntityElement parentEntity)
            throws Exception
    {
        // The container ids are read before any lookup, so a context that is not an IActivity
        // fails before anything is searched.
        final IActivity hostActivity = (IActivity)context;
        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

        EntityData entityData = new EntityData();
        // Only a branch that finds its record sets this flag, and the flag alone decides whether
        // the dialog opens.
        boolean showContextMenu = false;

        // The parent entity and party role id are written before any branch runs. If no record is
        // then found, they are simply dropped with the bundle.
        if(parentEntity != null)
        {
            entityData.addEntityElement(parentEntity);
        }

        if(partyRoleId != null)
        {
            entityData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
        }

        // A non-null productInstanceId takes priority. The entityId branches are skipped even when
        // the instance is not found, and the menu then stays closed.
        if (productInstanceId != null)
        {
            ProductInstance productInstance = ProductInstance.find(productInstanceId);

            if (productInstance != null)
            {
                showContextMenu = true;

                entityData.setValue(EntityType.ProductInstance.getEntity(), PRODUCT_INSTANCE_ID_MAPPING, productInstanceId);
                entityData.addEntityElement(productInstance);
                // The product id and name come from the instance. The show-in-context-menu flag
                // goes on ProductInstance, and the catalog entry id is set to 0.
                entityData.setValue(EntityType.Product.getEntity(), PRODUCT_ID_MAPPING, productInstance.getProductId());
                entityData.setValue(EntityType.Product.getEntity(), NAME_COLUMN_MAPPING, productInstance.getProductName());

                entityData.setValue(EntityType.ProductInstance.getEntity(), SHOW_IN_CONTEXT_MENU_MAPPING, true);
                entityData.setValue(EntityType.ProductCatalogEntry.getEntity(), PRODUCT_CATALOG_ENTRY_ID_MAPPING, 0);
            }
        }
        else if(entityId != null && entityElementId != null)
        {
            // entityId decides how entityElementId is read: as a product id, as a catalog entry
            // id, or as an inventory entry id resolved to its product. Any other entityId opens
            // nothing.
            if(entityId == EntityType.Product.getValue())
            {
                Product product = Product.find(entityElementId);

                if (product != null)
                {
                    showContextMenu = true;

                    // Only scalar fields are written for a product: its id, its name and the show
                    // flag. No Product element is added.
                    entityData.setValue(EntityType.Product.getEntity(), PRODUCT_ID_MAPPING, entityElementId);
                    entityData.setValue(EntityType.Product.getEntity(), NAME_COLUMN_MAPPING, product.getName());
                    entityData.setValue(EntityType.Product.getEntity(), SHOW_IN_CONTEXT_MENU_MAPPING, true);

                    // The promotion object category is passed on only in the two branches that
                    // resolve to a product.
                    if (consumerPromotionObjectCategoryId != null)
                    {
                        entityData.setValue(EntityType.ConsumerPromotionObject.getEntity(), CONSUMER_PROMOTION_OBJECT_CATEGORY_ID_MAPPING, consumerPromotionObjectCategoryId);
                    }
                }
            }
            else if(entityId == EntityType.ProductCatalogEntry.getValue())
            {
                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(entityElementId);

                if (productCatalogEntry != null)
                {
                    showContextMenu = true;

                    // The catalog entry's name is stored under Product Name, the same key the
                    // other branches use. The show flag goes on the entry's own entity descriptor.
                    entityData.setValue(EntityType.Product.getEntity(), NAME_COLUMN_MAPPING, productCatalogEntry.getName());
                    entityData.setValue(productCatalogEntry.getEntity(), SHOW_IN_CONTEXT_MENU_MAPPING, true);
                    // The entry object is changed before it is added and carries partyRoleId,
                    // which may be null.
                    productCatalogEntry.setMultimediaVisibilityPartyRoleId(partyRoleId);
                    entityData.addEntityElement(productCatalogEntry);
                }
            }
            else if(entityId == EntityType.InventoryEntry.getValue())
            {
                // The repository is fetched by the InventoryEntry value and cast. If the factory
                // returned another repository type, the cast would throw ClassCastException.
                InventoryEntryRepository inventoryEntryRepository =
                        (InventoryEntryRepository)RepositoryFactory.getInstance()
                                .getEntityRepository(EntityType.InventoryEntry.getValue());

                // The pair holds the entity type value first and the element id second. A null
                // pair leaves the menu closed.
                Pair<Integer, Integer> entryEntityElement = inventoryEntryRepository.getEntryEntityElementIdForEntry(entityElementId);

                if(entryEntityElement != null)
                {
                    Integer entity = entryEntityElement.first;
                    Integer id = entryEntityElement.second;

                    // Only an inventory entry that points to a product opens the menu. Any other
                    // entity type leaves showContextMenu false.
                    if(entity == EntityType.Product.getValue())
                    {
                        Product product = Product.find(id);

                        if(product != null)
                        {
                            showContextMenu = true;

                            entityData.setValue(EntityType.Product.getEntity(), PRODUCT_ID_MAPPING, id);
                            entityData.setValue(EntityType.Product.getEntity(), NAME_COLUMN_MAPPING, product.getName());
                            entityData.setValue(EntityType.Product.getEntity(), SHOW_IN_CONTEXT_MENU_MAPPING, true);

                            if (consumerPromotionObjectCategoryId != null)
                            {
                                entityData.setValue(EntityType.ConsumerPromotionObject.getEntity(), CONSUMER_PROMOTION_OBJECT_CATEGORY_ID_MAPPING, consumerPromotionObjectCategoryId);
                            }
                        }
                    }
                }
            }
        }

        // One dialog call serves every branch, so each branch only fills the bundle and sets the
        // flag.
        if(showContextMenu)
        {
            ContainerWindowManager.getInstance().loadContainerDialogWindow(
                    CONTEXT_MENU_CONTAINER_ID_PRODUCT,
                    callerContainerId,
                    entityData,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }

    /**
     * Show consumer promotion realization creator window.
     * @param context Context.
     * @param consumerPromotionDefinitionId Consumer promotion definition.
     * @param clientPartyRoleId Client party role id.
     * @param contextData Context data.
     */
    public static void showConsumerPromotionRealizationCreator(@NonNull Context context, @Nullable Integer consumerPromotionDefinitionId, @Nullable Integer clientPartyRoleId, @Nullable EntityData contextData)
    {
        // A null definition id does nothing. A definition that cannot be found is also silent, and
        // exceptions inside are logged.
        if(consumerPromotionDefinitionId != null)
        {
            try
            {
                ConsumerPromotionDefinition consumerPromotionDefinition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
                if (consumerPromotionDefinition != null)
                {
                    final IActivity hostActivity = (IActivity) context;
                    final int callerContainerId = hostActivity.getContainerId();
                    final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

                    EntityData entityData = new EntityData();
                    // The definition id is stored both as a scalar field and through the
                    // definition element added further down.
                    entityData.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), "ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);

                    // A new ConsumerPromotion is built in memory with the definition id and, when
                    // given, the client party role, and is handed to the creator window as its
                    // starting record.
                    ConsumerPromotion consumerPromotion = new ConsumerPromotion();
                    consumerPromotion.setConsumerPromotionDefinitionId(consumerPromotionDefinitionId);

                    if (clientPartyRoleId != null)
                    {
                        consumerPromotion.setClientPartyRoleId(clientPartyRoleId);
                        // The client id is also stored as PartyRole Id, the key the card methods
                        // use for the party role.
                        entityData.setValue(EntityType.PartyRole.getEntity(), "Id", clientPartyRoleId);
                    }

                    entityData.addEntityElement(consumerPromotionDefinition);
                    // The new promotion is added with its entity type given explicitly, after the
                    // definition element.
                    entityData.addEntityElement(EntityType.ConsumerPromotion.getEntity(), consumerPromotion);

                    if (contextData != null)
                    {
                        // Only the first CommunicationExecution is taken from contextData, and its
                        // communication id is stored under CommunicationExecution.
                        CommunicationExecution communicationExecution =
                                (CommunicationExecution) contextData.getFirstElement(EntityType.CommunicationExecution.getEntity());

                        if (communicationExecution != null)
                        {
                            entityData.addEntityElement(EntityType.CommunicationExecution.getEntity(), communicationExecution);
                            entityData.setValue(EntityType.CommunicationExecution.getEntity(), "CommunicationId", communicationExecution.getCommunicationId());
                        }
                    }

                    // The creator opens as a full container window, not as a dialog.
                    ContainerWindowManager.getInstance().loadContainerWindow(
                            CONSUMER_PROMOTION_CREATOR_CONTAINER_ID,
                            callerContainerId,
                            entityData,
                            null,
                            hostUniqueContainerId,
                            -1,
                            null);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
    }

    /**
     * Show document creator / document view window.
     * @param context Context.
     * @param documentDefinitionId Document definition id.
     * @param clientPartyRoleId Client party role id.
     * @param salesPromotionDefinitionId Sales promotion definition id.
     * @param parentEntity Parent entity.
     * @param contextData Context data.
     */
    public static void showDocumentCreator(@NonNull Context context,
                                           @Nullable Integer documentDefinitionId,
                                           @Nullable Integer clientPartyRoleId,
                                           @Nullable Integer salesPromotionDefinitionId,
                                           @Nullable EntityElement parentEntity,
                                           @Nullable EntityData contextData)
    {
        // No record lookup happens here. Each given id becomes a field and nulls are skipped, so a
        // call with every optional argument null still opens the dialog, with an empty bundle.
        final IActivity hostActivity = (IActivity) context;
        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();


        EntityData entityData = new EntityData();

        // The document definition, sales promotion definition and party role ids are stored as
        // scalar fields under their own entity types.
        if (documentDefinitionId != null)
        {
            entityData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId", documentDefinitionId);
        }

        if (salesPromotionDefinitionId != null)
        {
            entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(), "SalesPromotionDefinitionId", salesPromotionDefinitionId);
        }

        if (clientPartyRoleId != null)
        {
            entityData.setValue(EntityType.PartyRole.getEntity(), "Id", clientPartyRoleId);
        }

        // The parent entity is added after the scalar fields. Order is not significant for
        // setValue keys, which stay separate from the elements.
        if (parentEntity != null)
        {
            entityData.addEntityElement(parentEntity);
        }

        if (contextData != null)
        {
            // The first CommunicationExecution in contextData, if any, is added, and its
            // communication id is stored under Communication.
            CommunicationExecution communicationExecution =
                    (CommunicationExecution) contextData.getFirstElement(EntityType.CommunicationExecution.getEntity());

            if (communicationExecution != null)
            {
                entityData.addEntityElement(EntityType.CommunicationExecution.getEntity(), communicationExecution);
                entityData.setValue(EntityType.Communication.getEntity(), "CommunicationId", communicationExecution.getCommunicationId());
            }
        }

        // Nothing is caught, so a failed cast or window call propagates, although the method
        // declares no checked exception.
        ContainerWindowManager.getInstance().loadContainerDialogWindow(
                DOCUMENT_TYPE_WINDOW,
                callerContainerId,
                entityData,
                null,
                hostUniqueContainerId,
                -1,
                null);
    }

    /**
     * Show my card view.
     * @param context Context.
     */
    public static void showMyCard(@NonNull Context context)
    {
        // Passes null for the entity data, so the logged-user card receives no parameters from
        // this call.
        final IActivity hostActivity = (IActivity)context;

        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

        ContainerWindowManager.getInstance().loadContainerWindow(
                CARD_CONTAINER_ID_LOGGED_USER,
                callerContainerId,
                null,
                null,
                hostUniqueContainerId,
                -1,
                null);
    }

    /**
     * Show planner window.
     * @param context Context.
     */
    public static void showPlanner(@NonNull Context context)
    {
        // Like showMyCard, this opens a fixed window with no entity data, using only the caller's
        // container ids.
        final IActivity hostActivity = (IActivity)context;

        final int callerContainerId = hostActivity.getContainerId();
        final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

        ContainerWindowManager.getInstance().loadContainerWindow(
                CARD_CONTAINER_ID_PLANNER,
                callerContainerId,
                null,
                null,
                hostUniqueContainerId,
                -1,
                null);
    }

    /**
     * Show add to shopping cart dialog.
     * @param context Context.
     * @param shoppingCartDefinitionId Shopping cart definition id.
     * @param createdElement Element added to shopping cart.
     * @param titleName Title name
     */
    public static void showAddToCartDialog(
        @NonNull Context context,
        Integer shoppingCartDefinitionId,
        ShoppingCartElement createdElement,
        String titleName)
    {
        // The definition id and the created element must both be non-null, or nothing opens.
        // titleName is not checked and may be null.
        if (shoppingCartDefinitionId != null && createdElement != null)
        {
            IActivity activity = (IActivity) context;

            int callerContainerId = activity.getContainerId();
            int hostUniqueContainerId = activity.getUniqueContainerId();

            EntityData inParams = new EntityData();
            inParams.setValue(EntityType.ShoppingCart.getEntity(), "ShoppingCartDefinitionId", shoppingCartDefinitionId);
            // The title is stored as Product Name on the Product entity, next to the cart
            // definition id on ShoppingCart.
            inParams.setValue(EntityType.Product.getEntity(), NAME_COLUMN_MAPPING, titleName);
            // The element being added to the cart travels as an entity element, so the dialog gets
            // the object itself and not only its id.
            inParams.addEntityElement(createdElement);

            // The add dialog opens as a full container window with -1 as the view id.
            ContainerWindowManager.getInstance().loadContainerWindow(
                SHOPPING_CART_ADD_WINDOW,
                callerContainerId,
                inParams,
                null,
                hostUniqueContainerId,
                -1,
                null);
        }
    }

    /**
     * Show shopping cart preview window.
     * @param context            Context.
     * @param shoppingCartDefinitionId Shopping definition id.
     */
    public static void showShoppingCartPreview(
            @NonNull Context context,
            @Nullable Integer shoppingCartDefinitionId)
            throws Exception
    {
        // A null definition id opens nothing. Exceptions from the cart manager or the window
        // propagate to the caller.
        if(shoppingCartDefinitionId != null)
        {
            final IActivity hostActivity = (IActivity) context;
            final int callerContainerId = hostActivity.getContainerId();
            final int hostUniqueContainerId = hostActivity.getUniqueContainerId();

            // The cart comes from the ShoppingCartManager singleton by definition id and is added
            // to the bundle exactly as returned.
            ShoppingCartManager shoppingCartManager = ShoppingCartManager.getInstance();
            ShoppingCart shoppingCart = shoppingCartManager.getShoppingCart(shoppingCartDefinitionId);

            EntityData inParams = new EntityData();
            inParams.setValue(EntityType.ShoppingCart.getEntity(), "ShoppingCartDefinitionId", shoppingCartDefinitionId);
            inParams.addEntityElement(shoppingCart);

            // The preview opens as a full container window with the definition id and the cart as
            // its only inputs.
            ContainerWindowManager.getInstance().loadContainerWindow(
                    SHOPPING_CART_PREVIEW_WINDOW,
                    callerContainerId,
                    inParams,
                    null,
                    hostUniqueContainerId,
                    -1,
                    null);
        }
    }
}
