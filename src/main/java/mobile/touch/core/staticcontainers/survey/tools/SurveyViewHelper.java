/*
 * Static helpers for survey screens, with no instance state. createDataSource builds a list-choice
 * data source for one section entry definition id, and two methods turn application parameter
 * strings into a photo time limit and a maximum file size.
 * getSurveySectionEntryDataSourceColumnMapping builds column names for entry definitions and
 * caches them in a shared static SparseArray. getSurveySectionEntryDefinitionIdFromColumnMapping
 * reads that cache back, or parses the name if the id is not cached. The remaining methods check
 * that a survey section is present, choose a card or context menu by the section's entity type,
 * and hand off to ContainerViewHelper.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnItemClicked;
import zallatia.datasource.DataSource;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionLineDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;

import neon.core.component.ContainerWindowManager;
import neon.core.component.DataSourceProvider;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.repository.Repository;
import neon.core.rules.RuleApplier;

/**
 * Helper class for survey View Handler.
 */
public class SurveyViewHelper
{
    /* SurveyDefinition static container id. */
    private static final int CARD_CONTAINER_ID_SURVEY_DEFINITION = 1306;

    /**
     * Public column keys for list-choice rows (id, RGB colour, display text), exposed so callers
     * read the same names.
     */
    public static final String LIST_CHOICE_ID_MAPPING = "EntryId";
    public static final String LIST_CHOICE_COLOR_RGB_MAPPING = "ColorRGB";
    public static final String LIST_CHOICE_DISPLAY_MAPPING = "Name";

    /**
     * Resolved once, when the class is initialised, through the Dictionary with a fallback text.
     * It labels the single item of the menu built in showRemoveContextMenu.
     */
    private static final String DELETE_MENU_TEXT = Dictionary.getInstance().translate("3bffd696-1945-4f65-a6e9-94f45d5c01fc"
            , "Usuń", ContextType.UserMessage);

    /**
     * Repository id that createDataSource wraps in a RepositoryIdentity for every list-choice data
     * source.
     */
    private static final int LIST_CHOICE_REPOSITORY_ID = Repository.SurveyEntryManyFromManyList.getValue();
    /**
     * Cache from entry definition id to its plain (non-audit) column name. The forward method
     * fills it and the reverse lookup reads it. Entries are only added, never removed, so it grows
     * for as long as the class stays loaded.
     */
    private static final SparseArray<String> SURVEY_SECTION_ENTRY_DATA_SOURCE_COLUMN_MAPPIN_COLLECTION =
            new SparseArray<>();

    /**
     * Create data source.
     *
     * @param surveySectionEntryDefinitionId Survey section entry definition identifier.
     * @return Data source of list choice entries.
     */
    public static IDataSource createDataSource(Integer surveySectionEntryDefinitionId)
    {
        // Every call creates a new data source over the same list-choice repository, served by the
        // shared DataSourceProvider.
        final RepositoryIdentity entryRepositoryIdentity = new RepositoryIdentity(SurveyViewHelper.LIST_CHOICE_REPOSITORY_ID);
        final IDataSource result = new DataSource(entryRepositoryIdentity, 0, DataSourceProvider.getInstance());

        // The context data holds the entry definition id as its only value. It is the only input
        // this method gives the data source besides the repository.
        EntityData entityData = SurveyViewHelper.createEntityData(surveySectionEntryDefinitionId);

        result.setContextData(entityData);

        // The anonymous listener captures result, so the rules are applied to this same data
        // source each time it finishes loading, not only the first time.
        result.setOnLoaded(new IBaseDataSource.OnLoaded()
        {
            @Override
            public void loaded() throws Exception
            {
                RuleApplier.ApplyRulesOnDataSource(result, null);
            }
        });

        return result;
    }

    private static EntityData createEntityData(Integer surveySectionEntryDefinitionId)
    {
        EntityData result = new EntityData();

        // Field key is the Id field of the SurveySectionEntryDefinition entity; a null id is
        // stored as given.
        EntityField entityField = new EntityField(EntityType.SurveySectionEntryDefinition.getEntity(), "Id");

        result.setValue(entityField, surveySectionEntryDefinitionId);


        return result;
    }

    /**
     * Gets max time for image add to survey section.
     * @param clientContext Context.
     * @return Date.
     */
    public static Date getLimitPhotoDate(Object clientContext)
            throws Exception
    {
        // Application parameter 4 is read with the client context, and its string value is read as
        // a number of hours. The returned parameter object is used without a null check.
        IAppParameterValue appParamValue =
                AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(4)
                        , null, clientContext);
        String value = appParamValue.getValue();

        Date limitDate = null;

        // A null parameter value skips both branches, so the method returns null and callers must
        // handle a missing limit.
        if (value != null)
        {
            // The exact text "0" is a special case: the limit becomes a Date built from 0L rather
            // than a time counted back from now.
            if (value.equals("0"))
            {
                limitDate = new Date(0L);
            }
            else
            {
                // Any other value must parse as an integer, or Integer.valueOf throws
                // NumberFormatException. Example: "24" gives the current time minus 24 hours; "-3"
                // moves the limit 3 hours into the future.
                Integer allowHourAgo = Integer.valueOf(value);

                Calendar calendar = GregorianCalendar.getInstance();

                calendar.add(Calendar.HOUR_OF_DAY, -allowHourAgo);

                limitDate = new Date(calendar.getTime());
            }
        }

        return limitDate;
    }

    /**
     * Gets max file size.
     *
     * @return Max file size.
     */
    public static Integer getMaxFileSize()
            throws Exception
    {
        // Application parameter 55 is read without a client context, unlike the photo limit.
        final AppParameterValueManager instance = AppParameterValueManager.getInstance();
        Integer maxSize = null;

        final IAppParameterValue paramValue = instance.getAppParameterValue(Integer.valueOf(55), null);

        // Returns null when the parameter is missing, has no value, or its value is null. Example:
        // "5120" gives 5120, while a non-numeric text throws NumberFormatException.
        if(paramValue != null && paramValue.hasValue())
        {
            final String strValue = paramValue.getValue();

            if (strValue != null)
            {
                maxSize = Integer.valueOf(strValue);
            }
        }

        return maxSize;
    }

    /**
     * Gets mapping column in data source.
     *
     * @param surveySectionEntryDefinition Survey section entry definition.
     * @param isAuditAnswer Is audit data source.
     * @return Mapping survey section entry id.
     */
    public static String getSurveySectionEntryDataSourceColumnMapping(
            SurveySectionEntryDefinition surveySectionEntryDefinition, boolean isAuditAnswer)
    {
        // The id is unboxed into an int key for the SparseArray lookup, which returns null for an
        // id not yet cached.
        Integer id = surveySectionEntryDefinition.getId();
        String mapping = SURVEY_SECTION_ENTRY_DATA_SOURCE_COLUMN_MAPPIN_COLLECTION.get(id);

        // First call for an id builds and caches the name. Example: id 12 with entity type value V
        // gives "__V_12"; later calls return the cached text.
        if(mapping == null)
        {
             mapping = "__" + EntityType.SurveySectionEntryDefinition.getValue() + "_" + id;

            SURVEY_SECTION_ENTRY_DATA_SOURCE_COLUMN_MAPPIN_COLLECTION.append(id, mapping);
        }

        // The audit form adds a trailing "$" only to the returned text, so the cache always holds
        // the plain name. Example: id 12 with isAuditAnswer true returns "__V_12$".
        if(isAuditAnswer)
        {
            StringBuilder builder = new StringBuilder(mapping);
            builder.append("$");
            mapping = builder.toString();
        }

        return mapping;
    }

    /**
     * Reads the survey section entry definition id back from a column mapping.
     *
     * @param mapping Column mapping.
     * @return Definition id and whether the mapping is an audit one.
     */
    public static Pair<Integer, Boolean> getSurveySectionEntryDefinitionIdFromColumnMapping(String mapping)
    {
        boolean isAudit = false;

        // Everything from the last "$" onward is cut off, and finding one marks the mapping as
        // audit. Example: "__V_12$" becomes "__V_12" with isAudit true.
        int end = mapping.lastIndexOf("$");

        if(end > -1)
        {
            mapping = mapping.substring(0, end);
        }

        // If a cached name matches, its key is the definition id.
        int indexOfValue = SURVEY_SECTION_ENTRY_DATA_SOURCE_COLUMN_MAPPIN_COLLECTION.indexOfValue(mapping);
        isAudit = end > -1;

        // The indexOfValue variable is reused to hold the id. With no cached match, the text after
        // the last underscore is parsed, e.g. "__V_12" gives 12. With no underscore, lastIndexOf
        // returns -1 and the whole text is parsed. Non-numeric text throws NumberFormatException.
        indexOfValue = indexOfValue < 0 ? Integer.valueOf(mapping.substring(mapping.lastIndexOf("_") + 1))
                : SURVEY_SECTION_ENTRY_DATA_SOURCE_COLUMN_MAPPIN_COLLECTION.keyAt(indexOfValue);

        return new Pair<>(indexOfValue, isAudit);
    }

    /**
     * Shows additional fact instance context menu.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showAdditionalFactContextMenu(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        // A null section, or a section with no entity element id, makes the call do nothing. The
        // same guard pattern is used by the card and menu methods below.
        if (section != null)
        {
            Integer additionalFactInstanceid = section.getEntityElementId();

            if (additionalFactInstanceid != null)
            {
                // The survey is used without a null check, unlike in the product methods, so this
                // path needs a section attached to a survey.
                Survey survey = section.getSurvey();
                PartyRole clientPartyRole = survey.getClientPartyRole();

                ContainerViewHelper.showAdditionalFactInstanceContextMenu(context, additionalFactInstanceid
                        , clientPartyRole, section);
            }
        }
    }

    /**
     * Shows promotion card.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showConsumerPromotionCard(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Integer consumerPromotionId = section.getEntityElementId();

            if (consumerPromotionId != null)
            {
                // The entity element id is passed as the consumer promotion id, along with the
                // section itself.
                ContainerViewHelper.showConsumerPromotionCard(context, consumerPromotionId, section);
            }
        }
    }

    /**
     * Shows context menu.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showConsumerPromotionContextMenu(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Integer consumerPromotionId = section.getEntityElementId();

            if (consumerPromotionId != null)
            {
                // Same guard and id as the promotion card, routed to the promotion context menu
                // instead.
                ContainerViewHelper.showConsumerPromotionContextMenu(context, consumerPromotionId, section);
            }
        }
    }

    /**
     * Shows fact card for given survey section.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showFactCard(@NonNull final Context context, @Nullable final SurveySection section)
            throws Exception
    {
        if (section != null)
        {
            Integer additionalFactInstanceId = section.getEntityElementId();

            if (additionalFactInstanceId != null)
            {
                // Like the context menu variant, the client party role comes from the section's
                // survey, which must be present.
                Survey survey = section.getSurvey();
                PartyRole clientPartyRole = survey.getClientPartyRole();

                ContainerViewHelper.showAdditionalFactInstanceCard(context, additionalFactInstanceId
                        , clientPartyRole, section);
            }
        }
    }

    /**
     * Shows party context menu.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showPartyContextMenu(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Integer partyRoleId = section.getEntityElementId();

            if (partyRoleId != null)
            {
                // The entity element id is passed as the party role id, together with the section.
                ContainerViewHelper.showPartyContextMenu(context, partyRoleId, section);
            }
        }
    }

    /**
     * Shows party role card for given section.
     *
     * @param context        Context.
     * @param surveySection Survey section.
     */
    public static void showPartyRoleCard(@NonNull final Context context,
                                         @Nullable final SurveySection surveySection)
    {
        if (surveySection != null)
        {
            Integer partyRoleId = surveySection.getEntityElementId();

            if (partyRoleId != null)
            {
                // The only handler here that passes no section and declares no checked exception;
                // it sends just the party role id.
                ContainerViewHelper.showPartyRoleCard(context, partyRoleId);
            }
        }
    }

    /**
     * Shows product card for survey section.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showProductCardViewForSection(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Survey survey = section.getSurvey();
            // A section without a survey still opens a card, with a null client party role id.
            Integer clientPartyRoleId = survey != null ? survey.getClientPartyRoleId() : null;
            Integer entityId = section.getEntityId();
            Integer entityElementId = section.getEntityElementId();
            Integer productInstanceId = section.getProductInstanceId();
            boolean isProductInstance = productInstanceId != null;

            // An inventory entry is first resolved to the entity and element it points to. If the
            // repository returns null, entityId stays InventoryEntry, none of the branches below
            // match, and no card opens unless there is a product instance.
            if (entityId == EntityType.InventoryEntry.getValue())
            {
                InventoryEntryRepository entryRepository =
                        (InventoryEntryRepository) RepositoryFactory.getInstance().
                                getEntityRepository(EntityType.InventoryEntry.getValue());

                Pair<Integer, Integer> inventoryEntry =
                        entryRepository.getEntryEntityElementIdForEntry(entityElementId);

                if (inventoryEntry != null)
                {
                    entityId = inventoryEntry.first;
                    entityElementId = inventoryEntry.second;
                }
            }

            // A product instance id takes priority over the entity type, and only that id is
            // passed.
            if (isProductInstance)
            {
                ContainerViewHelper.showProductInstanceCardView(context, null, productInstanceId);
            }
            else if (entityId == EntityType.Product.getValue())
            {
                Integer consumerPromotionObjectCategoryId = null;

                // Only line mode 4 supplies a consumer promotion object category, taken from the
                // line definition's element id; any other mode passes null.
                if (section.getSurveySectionLineModeId() == 4)
                {
                    SurveySectionLineDefinition lineDefinition = section.getLineDefinition();
                    consumerPromotionObjectCategoryId = lineDefinition.getEntityElementId();
                }

                ContainerViewHelper.showProductCardView(context, entityElementId
                        , consumerPromotionObjectCategoryId, clientPartyRoleId);
            }
            else if (entityId == EntityType.ProductCatalogEntry.getValue())
            {
                // Catalog entries open the catalog card with the element id and client party role;
                // other entity types fall through with no action.
                ContainerViewHelper.showProductCatalogCardView(context, entityElementId, clientPartyRoleId);
            }
        }
    }

    /**
     * Shows product context menu for given section.
     *
     * @param context Context.
     * @param section Survey section.
     */
    public static void showProductContextMenu(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Integer entityElementId = section.getEntityElementId();
            Integer entityId = section.getEntityId();

            Survey survey = section.getSurvey();
            Integer clientPartyRoleId = survey != null ? survey.getClientPartyRoleId() : null;
            Integer productInstanceId = section.getProductInstanceId();
            Integer consumerPromotionObjectCategoryId = null;

            // The category lookup applies only to Product or InventoryEntry sections. Unlike the
            // card path, the inventory entry is not resolved here, so the raw entity id and
            // element id go to the menu.
            if (entityId != null && (entityId == EntityType.Product.getValue()
                    || entityId == EntityType.InventoryEntry.getValue()))
            {
                if (section.getSurveySectionLineModeId() == 4)
                {
                    SurveySectionLineDefinition surveySectionLineDef = section.getLineDefinition();
                    consumerPromotionObjectCategoryId = surveySectionLineDef.getEntityElementId();
                }
            }

            // The menu is requested even when entityId or entityElementId is null; only the
            // section itself must be non-null.
            ContainerViewHelper.showProductContextMenu(context, entityId, entityElementId, productInstanceId
                    , consumerPromotionObjectCategoryId, clientPartyRoleId, section);
        }
    }

    /**
     * Shows remove from survey context menu.
     *
     * @param context Context.
     * @param section Survey Section.
     */
    public static void showRemoveContextMenu(@NonNull final Context context, @Nullable final SurveySection section)
            throws Exception
    {
        // The menu is built only when UICanBeDeleted equals 1; any other value shows nothing.
        if (section != null && section.getUICanBeDeleted().equals(1))
        {
            ContextMenu menu = new ContextMenu(context);

            final ContextMenuItem item = new ContextMenuItem(context);
            item.setText(DELETE_MENU_TEXT);
            // The item icon is looked up by drawable id 1773 through the component mediator.
            Drawable image = NeoNComponentObjectMediator.getDrawable(1773);
            item.setImage(image);
            item.setOnItemClicked(new OnItemClicked()
            {
                @Override
                public void itemClicked(int position) throws Exception
                {
                    // Clicking the single item removes the section at once, with no further prompt
                    // in this code.
                    section.remove();
                }
            });

            menu.addContextMenuItem(item);
            menu.show();
        }
    }

    /**
     * Shows survey definition card window.
     *
     * @param context Current context.
     * @param survey Survey entity.
     */
    public static void showSurveyDefinitionCard(@NonNull final Context context, @Nullable final Survey survey)
    {
        if (survey != null)
        {
            // The context must implement IActivity, or the cast throws ClassCastException. Its
            // container ids let the card window open under the current container.
            IActivity activity = (IActivity) context;
            int commandContainerId = activity.getContainerId();
            int uniqueContainerId = activity.getUniqueContainerId();
            EntityData entityData = new EntityData();
            SurveyDefinition surveyDefinition = survey.getSurveyDefinition();
            // The survey must have a loaded definition; the entity of that definition keys every
            // value set below.
            Entity entity = surveyDefinition.getEntity();

            entityData.addEntityElement(entity, surveyDefinition);
            entityData.setValue(entity, "Id", survey.getDefinitionId());
            // The card opens with realization, review and survey list all turned off (0), so it is
            // read-only in those respects, and it carries the definition's catalog id collection.
            entityData.setValue(entity, "UIEnableRealization", 0);
            entityData.setValue(entity, "UIEnableReview", 0);
            entityData.setValue(entity, "SurveyCatalogIdCollection", surveyDefinition.getSurveyCatalogIdCollection());
            entityData.setValue(entity, "EnableSurveyList", 0);
            // Opens the static container CARD_CONTAINER_ID_SURVEY_DEFINITION under the caller's
            // container, passing -1 and nulls for the other window arguments.
            ContainerWindowManager.getInstance().loadContainerWindow(CARD_CONTAINER_ID_SURVEY_DEFINITION
                    , commandContainerId, entityData, null, uniqueContainerId, -1, null);
        }
    }

    /**
     * Shows given survey section card.
     *
     * @param context       Context.
     * @param surveySection Survey section.
     */
    public static void showSurveySectionCard(@NonNull final Context context, @Nullable final SurveySection surveySection)
            throws Exception
    {
        if (surveySection != null)
        {
            Integer entityId = surveySection.getEntityId();

            if (entityId != null)
            {
                EntityType entityType = EntityType.getType(entityId);

                // Unlike the context menu switch, entity types not listed here have no default, so
                // no card opens for them.
                switch (entityType)
                {
                    case PartyRole:

                        showPartyRoleCard(context, surveySection);
                        break;
                    case Product:
                    case ProductCatalogEntry:
                    case InventoryEntry:

                        showProductCardViewForSection(context, surveySection);
                        break;
                    case ConsumerPromotion:

                        showConsumerPromotionCard(context, surveySection);
                        break;
                    case AdditionalFactInstance:

                        showFactCard(context, surveySection);
                        break;
                }
            }
        }
    }

    /**
     * Shows survey section context menu.
     *
     * @param context Context
     * @param section Section.
     */
    public static void showSurveySectionContextMenu(@NonNull final Context context
            , @Nullable final SurveySection section) throws Exception
    {
        if (section != null)
        {
            Integer entityId = section.getEntityId();

            if (entityId != null)
            {
                EntityType entityType = EntityType.getType(entityId);

                // Sections of entity types not listed here fall to the delete menu, which still
                // applies its own UICanBeDeleted check.
                switch (entityType)
                {
                    case PartyRole:

                        showPartyContextMenu(context, section);
                        break;
                    case Product:
                    case ProductCatalogEntry:
                    case InventoryEntry:

                        showProductContextMenu(context, section);
                        break;
                    case ConsumerPromotion:

                        showConsumerPromotionContextMenu(context, section);
                        break;
                    case AdditionalFactInstance:

                        showAdditionalFactContextMenu(context, section);
                        break;
                    default:

                        showRemoveContextMenu(context, section);
                        break;
                }
            }
        }
    }
}
