package mobile.touch.service;

import android.annotation.SuppressLint;

import mobile.touch.domain.EntityType;

/**
 * The annotation only switches off Android lint's suggestion to use SparseArray in place of a
 * HashMap keyed by integers. This class holds a plain int array, so the annotation has no effect
 * on what the method below returns.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService {
    /**
     * Holds the cached table. It is null until the first call finishes and is never cleared
     * afterwards, so every later call returns the same array instance. Nothing here stops a caller
     * from writing into that array, and any such write would be seen by all later callers.
     */
    private static int[] $SWITCH_TABLE$mobile$touch$domain$EntityType;

    // Lazily builds the lookup that maps EntityType ordinals to switch case labels.
    static int[] $SWITCH_TABLE$mobile$touch$domain$EntityType() {
        // The field is read once into a local, so the null check and the returned value use the
        // same reference. No lock is taken. Two threads that arrive while the field is still null
        // can each build their own table, because both run the same steps on the same enum.
        // Whichever assignment happens last stays in the field.
        int[] table = $SWITCH_TABLE$mobile$touch$domain$EntityType;
        if (table == null) {
            // The length comes from the EntityType loaded at runtime, not from the list of entries
            // below. If that enum has constants this method does not name, their slots get no
            // value and stay 0. Since no entry below writes 0, a 0 always means "no label for this
            // constant". For example, if the enum had 400 constants, the array would have 400
            // slots and every slot not named below would read 0.
            table = new int[EntityType.values().length];
            // Each entry sits in its own try block. If the loaded EntityType lacks one referenced
            // constant, only that entry is skipped and the rest are still filled. A single try
            // around every entry would stop at the first missing constant and leave the later
            // slots at 0.
            try {
                // The index is the constant's ordinal and the value is its label. For example, if
                // ActionContext had ordinal 0, slot 0 would hold 80. If the enum is reordered, the
                // same label moves to the new ordinal slot, because the index is read from
                // ordinal() each time the table is built, not written here as a fixed number.
                table[EntityType.ActionContext.ordinal()] = 80;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActionDefinitionAvailability.ordinal()] = 97;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActionDefinitionSchedule.ordinal()] = 98;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActionReminderTime.ordinal()] = 291;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActionSchema.ordinal()] = 191;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityContextFilterContentDefinition.ordinal()] = 164;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityContextFilterDefinition.ordinal()] = 163;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityContextFilterRoleDefinition.ordinal()] = 165;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityModification.ordinal()] = 179;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivitySelection.ordinal()] = 120;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityTriggerAttributeValueDefinition.ordinal()] = 310;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityTriggerDefinition.ordinal()] = 241;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ActivityTypeChoiceList.ordinal()] = 227;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AdditionalFactDefinition.ordinal()] = 172;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AdditionalFactDefinitionAssignment.ordinal()] = 173;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AdditionalFactInstance.ordinal()] = 171;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressCollection.ordinal()] = 248;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressCollectionAssignment.ordinal()] = 252;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressCollectionDefinition.ordinal()] = 250;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressCollectionItem.ordinal()] = 249;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressCollectionItemDefinition.ordinal()] = 251;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressGeoDefinition.ordinal()] = 334;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressGeoDefinitionElement.ordinal()] = 335;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AddressSelection.ordinal()] = 123;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AlertDefinition.ordinal()] = 277;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AlertManager.ordinal()] = 278;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AlertType.ordinal()] = 276;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Algorithm.ordinal()] = 184;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AlgorithmDefinition.ordinal()] = 185;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AmountDocument.ordinal()] = 211;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AppParameter.ordinal()] = 189;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AppParameterValue.ordinal()] = 188;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AppUser.ordinal()] = 31;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AppUserDef.ordinal()] = 82;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AppUserInfo.ordinal()] = 221;
            } catch (NoSuchFieldError e) {}
            try {
                // The constant name is used exactly as the enum declares it. Changing the spelling
                // here alone would make this entry throw NoSuchFieldError, or fail to compile, and
                // the label would be lost.
                table[EntityType.AppplicationUser.ordinal()] = 26;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AreaAssignmentRestrictionDefinition.ordinal()] = 311;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AspectDefinitionUserConfiguration.ordinal()] = 292;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AssignableEntityElementSelection.ordinal()] = 13;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Attribute.ordinal()] = 43;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeAssignment.ordinal()] = 44;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeClassification.ordinal()] = 329;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeClassificationDefinition.ordinal()] = 330;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeEntry.ordinal()] = 45;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValue.ordinal()] = 73;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValueBinary.ordinal()] = 55;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValueHTMLPresentation.ordinal()] = 314;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValuePhoto.ordinal()] = 85;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValuePhotoCollection.ordinal()] = 86;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributeValueType.ordinal()] = 56;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributesForDocumentLineEntityId.ordinal()] = 199;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AttributesForInventoryState.ordinal()] = 204;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AvailabilityCheckDocument.ordinal()] = 125;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AvailabilityCheckDocumentLine.ordinal()] = 124;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.AvailableOrgStructureLevel.ordinal()] = 320;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BasicDocument.ordinal()] = 104;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BasicDocumentLine.ordinal()] = 103;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Batch.ordinal()] = 200;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BinaryAttributeValue.ordinal()] = 53;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BinaryCollectionAttributeValue.ordinal()] = 54;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BooleanAttributeValue.ordinal()] = 49;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Budget.ordinal()] = 216;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BudgetDimensionElementDefinition.ordinal()] = 215;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BudgetLog.ordinal()] = 218;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BudgetType.ordinal()] = 214;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.BudgetUseTriggerDefinition.ordinal()] = 217;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ButtonProperties.ordinal()] = 6;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CarEvent.ordinal()] = 203;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CarEventStereotype.ordinal()] = 202;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CarEventType.ordinal()] = 201;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.City.ordinal()] = 339;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Communication.ordinal()] = 114;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationActualGoal.ordinal()] = 168;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationContentAssignment.ordinal()] = 122;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationContentDefinition.ordinal()] = 108;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationContentType.ordinal()] = 111;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationDefinition.ordinal()] = 112;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationExecution.ordinal()] = 115;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationGoal.ordinal()] = 167;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationLack.ordinal()] = 121;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationPossibleContentDefinition.ordinal()] = 169;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationStep.ordinal()] = 116;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationStepDefinition.ordinal()] = 109;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationStepElement.ordinal()] = 117;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationStepElementDefinition.ordinal()] = 110;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationTask.ordinal()] = 118;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationTaskExecution.ordinal()] = 119;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.CommunicationTaskRAOIndicator.ordinal()] = 327;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ComponentColumn.ordinal()] = 23;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ComponentColumnLayout.ordinal()] = 22;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotion.ordinal()] = 153;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionAcitvityAttribute.ordinal()] = 155;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionActivity.ordinal()] = 158;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionActivityCategory.ordinal()] = 293;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionActivityDefinition.ordinal()] = 157;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionActivityType.ordinal()] = 156;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionAttribute.ordinal()] = 154;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionDefinition.ordinal()] = 151;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionLog.ordinal()] = 159;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionObject.ordinal()] = 160;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionObjectAttribute.ordinal()] = 240;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionObjectCategory.ordinal()] = 150;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionObjectCategoryEntity.ordinal()] = 317;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionRole.ordinal()] = 307;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionRoleAssignment.ordinal()] = 308;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionRoleDefinition.ordinal()] = 303;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionRoleType.ordinal()] = 305;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionType.ordinal()] = 152;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionTypeActivityCategory.ordinal()] = 294;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionTypeAvailableActivityType.ordinal()] = 161;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ConsumerPromotionTypeObjectCategory.ordinal()] = 162;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ContainerProperties.ordinal()] = 9;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Coordinate.ordinal()] = 74;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Country.ordinal()] = 337;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.County.ordinal()] = 336;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Currency.ordinal()] = 96;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DataRange.ordinal()] = 14;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DateTimeAttributeValue.ordinal()] = 52;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DecimalAttributeValue.ordinal()] = 48;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DefaultContainerAction.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DeviceInformationLog.ordinal()] = 212;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DistributionHistoryFactDefinition.ordinal()] = 222;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DistributionHistoryFactDefinitionList.ordinal()] = 224;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DistributionHistoryFactType.ordinal()] = 223;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Document.ordinal()] = 102;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentClassification.ordinal()] = 210;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentClassificationDefinition.ordinal()] = 219;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentClassificationDocumentDefinition.ordinal()] = 220;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentDefinition.ordinal()] = 101;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentDerivationDefinition.ordinal()] = 236;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentEvent.ordinal()] = 265;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentPartySummary.ordinal()] = 206;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentRoleType.ordinal()] = 105;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentSplitStatusDefinition.ordinal()] = 333;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DocumentSplitSuggestion.ordinal()] = 332;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.DummyEntityForProductCatalogHTMLVisualization.ordinal()] = 321;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ElementSelection.ordinal()] = 7;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EmailAddress.ordinal()] = 67;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EmailAddressSys.ordinal()] = 16;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EmergencyDispatchDocument.ordinal()] = 322;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Entity.ordinal()] = 27;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EntityElement.ordinal()] = 21;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EntityElementSelection.ordinal()] = 24;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EntityElementsByEntity.ordinal()] = 106;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EntityField.ordinal()] = 28;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.EntityFinder.ordinal()] = 318;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.FileGeneratorContainer.ordinal()] = 323;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.FilterAttributeListProperties.ordinal()] = 264;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GPSSupport.ordinal()] = 198;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GenericReport.ordinal()] = 194;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GenericReportDetail.ordinal()] = 285;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeographicAddress.ordinal()] = 66;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeographicAddressLine.ordinal()] = 70;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeographicAddressSys.ordinal()] = 19;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeolocationDefinition.ordinal()] = 196;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeolocationExecutionPointConfigurationElement.ordinal()] = 197;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.GeolocationLog.ordinal()] = 195;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Gift.ordinal()] = 283;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Gratis.ordinal()] = 282;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Image.ordinal()] = 15;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Incentive.ordinal()] = 300;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveComponent.ordinal()] = 309;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveComponentDefinition.ordinal()] = 304;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveComponentType.ordinal()] = 302;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveDefinition.ordinal()] = 299;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveSystemKind.ordinal()] = 301;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IncentiveSystemType.ordinal()] = 298;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.InfoForUser.ordinal()] = 20;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.IntegerAttributeValue.ordinal()] = 47;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Inventory.ordinal()] = 225;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.InventoryEntry.ordinal()] = 182;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.InventoryEntryLog.ordinal()] = 226;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.InventoryType.ordinal()] = 181;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.LackActivityFilter.ordinal()] = 267;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ListProperties.ordinal()] = 10;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Location.ordinal()] = 12;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.LoggedUser.ordinal()] = 40;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.LogicalAnd.ordinal()] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.LogicalOr.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ManyActivityDefinition.ordinal()] = 178;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ManyOfManyAttributeValue.ordinal()] = 51;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Message.ordinal()] = 231;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.MessageDefinition.ordinal()] = 232;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.NearbyClients.ordinal()] = 11;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OfferPresentation.ordinal()] = 271;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OfferPresentationDefinition.ordinal()] = 229;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OfferPresentationTechnicalContent.ordinal()] = 269;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OfferPresentationTechnicalContentApplication.ordinal()] = 270;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OfferPresentationType.ordinal()] = 230;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OneOfManyAttributeValue.ordinal()] = 50;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OrgStructureEntry.ordinal()] = 32;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OrgStructureLevel.ordinal()] = 33;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OrgStructurePermission.ordinal()] = 38;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.OrganizationName.ordinal()] = 71;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Party.ordinal()] = 57;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyName.ordinal()] = 65;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRelationDirection.ordinal()] = 63;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRelationship.ordinal()] = 64;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRelationshipType.ordinal()] = 60;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRole.ordinal()] = 61;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRoleOwner.ordinal()] = 256;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRoleOwnerDefinition.ordinal()] = 306;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRoleOwnerType.ordinal()] = 257;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyRoleType.ordinal()] = 62;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PartyType.ordinal()] = 58;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Period.ordinal()] = 25;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Permission.ordinal()] = 35;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PermissionLog.ordinal()] = 39;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PermissionScope.ordinal()] = 37;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PermissionScopeStereotype.ordinal()] = 36;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PersonName.ordinal()] = 72;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PlannerManager.ordinal()] = 255;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Post.ordinal()] = 186;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PriceList.ordinal()] = 94;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PriceReductionDocument.ordinal()] = 207;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PriceReductionDocumentLine.ordinal()] = 208;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PriceType.ordinal()] = 95;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PrintContainer.ordinal()] = 268;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Product.ordinal()] = 88;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductCatalog.ordinal()] = 87;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductCatalogEntry.ordinal()] = 90;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductIdentifier.ordinal()] = 93;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductIdentifierType.ordinal()] = 92;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductInstance.ordinal()] = 316;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductInstanceAttribute.ordinal()] = 315;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScope.ordinal()] = 177;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeDefinition.ordinal()] = 176;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeLine.ordinal()] = 319;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeLineDetail.ordinal()] = 281;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeObject.ordinal()] = 180;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeObjectAttributes.ordinal()] = 239;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeObjectUnitMarker.ordinal()] = 274;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopePresentationSet.ordinal()] = 205;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductScopeType.ordinal()] = 175;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductSet.ordinal()] = 138;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductType.ordinal()] = 84;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ProductsAssignment.ordinal()] = 190;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.PromotionalCampaign.ordinal()] = 213;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Province.ordinal()] = 99;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAODefinitionAssignment.ordinal()] = 261;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicator.ordinal()] = 263;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicatorAssignment.ordinal()] = 262;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicatorCommunication.ordinal()] = 328;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicatorDefinition.ordinal()] = 259;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicatorStereotype.ordinal()] = 260;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAOIndicatorType.ordinal()] = 258;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RAORouteOptimalization.ordinal()] = 266;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RegisteredIdentifier.ordinal()] = 75;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.RegisteredIdentifierType.ordinal()] = 59;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ReminderDefinition.ordinal()] = 275;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ReminderMechanism.ordinal()] = 279;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Replication.ordinal()] = 8;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ReportDefinition.ordinal()] = 295;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesAggregateDefinition.ordinal()] = 183;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesChannel.ordinal()] = 228;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotion.ordinal()] = 145;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionConditionDefinition.ordinal()] = 141;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionConditionThreshold.ordinal()] = 149;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionConditionThresholdDefinition.ordinal()] = 142;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionContent.ordinal()] = 147;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionDefinition.ordinal()] = 140;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionGiftBenefit.ordinal()] = 143;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionGiftBenefitDefinition.ordinal()] = 144;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionObjectDefiniton.ordinal()] = 139;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionPartyRoleValuation.ordinal()] = 297;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionPartyRoleValuationDefinition.ordinal()] = 296;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionPriceBenefit.ordinal()] = 146;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionPriceBenefitDefinition.ordinal()] = 148;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionType.ordinal()] = 253;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesPromotionsAndContractsHTMLVisualization.ordinal()] = 331;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SalesTaxPolicy.ordinal()] = 89;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SessionLog.ordinal()] = 30;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SettlementDocument.ordinal()] = 238;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SettlementDocumentLine.ordinal()] = 237;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ShoppingCart.ordinal()] = 325;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ShoppingCartElement.ordinal()] = 324;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ShoppingCartManager.ordinal()] = 326;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ShortDateAttributeValue.ordinal()] = 192;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Signature.ordinal()] = 242;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SignatureCollection.ordinal()] = 247;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SignatureCollectionAssignment.ordinal()] = 246;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SignatureCollectionDefinition.ordinal()] = 245;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SignatureDefinition.ordinal()] = 243;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SignatureLackReason.ordinal()] = 244;
            } catch (NoSuchFieldError e) {}
            // This is the lowest label in the table. Labels start at 1 so that 0 stays free for
            // constants that are not listed.
            try {
                table[EntityType.StackElement.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Status.ordinal()] = 79;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.StatusWorkflowDefinition.ordinal()] = 81;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Street.ordinal()] = 338;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.StringConcatenation.ordinal()] = 254;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Subprovince.ordinal()] = 100;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Survey.ordinal()] = 128;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyCustomFieldEntry.ordinal()] = 136;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyDefinition.ordinal()] = 132;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyDefinitionLink.ordinal()] = 166;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyPage.ordinal()] = 129;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyPageDefinition.ordinal()] = 133;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySection.ordinal()] = 130;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionDefinition.ordinal()] = 135;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionEntry.ordinal()] = 131;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionEntryBinaryValue.ordinal()] = 170;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionEntryDefinition.ordinal()] = 134;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionEntryProperty.ordinal()] = 174;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionEntrySelectedValue.ordinal()] = 137;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveySectionLineDefinition.ordinal()] = 284;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.SurveyType.ordinal()] = 286;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TabProperties.ordinal()] = 235;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Target.ordinal()] = 287;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TargetCalculator.ordinal()] = 289;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TargetKind.ordinal()] = 313;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TargetManager.ordinal()] = 290;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TargetRankingDefinition.ordinal()] = 312;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TargetTemplate.ordinal()] = 288;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Task.ordinal()] = 77;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TaskActivity.ordinal()] = 113;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TaskContext.ordinal()] = 107;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TaskDefinition.ordinal()] = 76;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TaskLog.ordinal()] = 83;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TaskPriority.ordinal()] = 78;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TelecomAddress.ordinal()] = 68;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TelecomAddressSys.ordinal()] = 17;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TerritorialDivision.ordinal()] = 187;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TextAttributeValue.ordinal()] = 46;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Threshold.ordinal()] = 272;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ThresholdValue.ordinal()] = 273;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TimeAttributeValue.ordinal()] = 193;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TimePeriod.ordinal()] = 127;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.TimePeriodType.ordinal()] = 126;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.Unit.ordinal()] = 91;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UnitMarkerDefinition.ordinal()] = 209;
            } catch (NoSuchFieldError e) {}
            try {
                // Unknown gets a label of its own like any other constant. It is not the value
                // used for constants missing from this list; those read 0.
                table[EntityType.Unknown.ordinal()] = 29;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UnsupportedPartyRole.ordinal()] = 280;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UserActivityTimeLog.ordinal()] = 234;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UserCurrentApplication.ordinal()] = 41;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UserCurrentDictionary.ordinal()] = 42;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UserMessageStatus.ordinal()] = 233;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.UserRole.ordinal()] = 34;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.ValueFromRepository.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.WebAddress.ordinal()] = 69;
            } catch (NoSuchFieldError e) {}
            try {
                table[EntityType.WebAddressSys.ordinal()] = 18;
            } catch (NoSuchFieldError e) {}
            // The field is set only after every entry has been attempted. If something other than
            // NoSuchFieldError is thrown part-way through, the field stays null and the next call
            // rebuilds the table from scratch.
            $SWITCH_TABLE$mobile$touch$domain$EntityType = table;
        }
        // The returned array always has one slot per EntityType constant. Indexing it with
        // ordinal() therefore cannot go out of bounds for a constant of the enum loaded at
        // runtime.
        return table;
    }
}
