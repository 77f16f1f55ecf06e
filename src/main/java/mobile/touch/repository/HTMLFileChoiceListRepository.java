/*
 * Builds a four-column table that lists the files attached to an entity's HTML presentation
 * attribute. getData resolves that presentation from the first entity in the supplied EntityData.
 * Elements that support attributes use their own getter; other elements are dispatched on their
 * entity type to a per-type lookup. The lookup then adds one row per valid binary value. Party
 * roles and offer-presentation catalog entries search the same fixed attribute id in two maps in
 * turn. When nothing is found, the table still gets a single row with every cell null.
 */
package mobile.touch.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.incentive.Incentive;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.product.ProductCatalog;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.report.GenericReport;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.repository.GenericDataDbRepository;

public class HTMLFileChoiceListRepository
	extends GenericDataDbRepository
{
	/**
	 * Sizes both the column collection and every row array, so it must stay equal to the number of
	 * columns added in createColumns.
	 */
	private final static int ColumnCount = 4;
	/**
	 * Key looked up in the HTML attribute maps of party roles, parties, catalog entries and
	 * products.
	 */
	private final static int HTMLPresentationSystemAttributeId = 100279;
	
	public HTMLFileChoiceListRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	/**
	 * Only the first entity is examined. The method returns null when the EntityData has no first
	 * entity or the chosen lookup finds nothing.
	 */
	@Nullable
	public static AttributeHTMLValue getHTMLPresentation(EntityData entityData)
			throws Exception
	{
		AttributeHTMLValue attributeHTMLValue = null;
		IEntityElement firstEntityElement = entityData.getFirstEntity();
		
		if(firstEntityElement != null)
		{
			if(firstEntityElement instanceof AttributeSupportBaseEntityElement)
			{
				AttributeSupportBaseEntityElement attributeSupportBaseEntityElement =
						(AttributeSupportBaseEntityElement)firstEntityElement;
				attributeHTMLValue = attributeSupportBaseEntityElement.getHTMLPresentation();
			}
			else
			{
				attributeHTMLValue = HTMLFileChoiceListRepository
						.getHTMLPresentationForEntityElement(firstEntityElement);
			}
		}
		
		return attributeHTMLValue;
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationForEntityElement(@NonNull IEntityElement entityElement)
			throws Exception
	{
		AttributeHTMLValue attributeHTMLValue = null;
		
		// The case is chosen from the element's entity id, not its Java class. Each branch casts
		// the element to the class matching that type.
		EntityType entityType = EntityType.getType(entityElement.getEntity().getId());
		
		switch(entityType)
		{
			case PartyRole:
				attributeHTMLValue = getHTMLPresentationFromPartyRole((PartyRole)entityElement);
				break;
			
			case ProductCatalog:
				attributeHTMLValue = getHTMLPresentationFromProductCatalog((ProductCatalog)entityElement);
				break;
			
			case ProductCatalogEntry:
				ProductCatalogEntry productCatalogEntry = (ProductCatalogEntry) entityElement;
				// Catalog entries that come from an offer presentation use the two-map attribute
				// lookup. The break inside the if stops them from also reaching the plain getter
				// below.
				if(productCatalogEntry.getIsFromOfferPresentation())
				{
					attributeHTMLValue =  getHTMLPresentationFromProductCatalogEntryOfferPresentation((ProductCatalogEntry)entityElement);
					break;
				}
				
				attributeHTMLValue = getHTMLPresentationFromProductCatalogEntry((ProductCatalogEntry)entityElement);
				break;
			
			case Survey:
				attributeHTMLValue = getHTMLPresentationFromSurvey((Survey)entityElement);
				break;
			
			case GenericReport:
				attributeHTMLValue = getHTMLPresentationFromGenericReport((GenericReport)entityElement);
				break;
			
			case OfferPresentationDefinition:
				attributeHTMLValue = getHTMLPresentationFromOfferPresentationDefinition((OfferPresentationDefinition) entityElement);
				break;
				
			case Incentive:
				attributeHTMLValue = getHTMLPresentationFromIncentive((Incentive) entityElement);
				break;
			
			// Any other entity type leaves the result null, which getData turns into one empty
			// row.
			default:
				break;
		}
		
		return attributeHTMLValue;
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromGenericReport(@NonNull GenericReport genericReport)
			throws Exception
	{
		return genericReport.getHTMLPresentation();
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromIncentive(@NonNull Incentive incentive)
			throws Exception
	{
		return incentive.getHTMLPresentation();
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromOfferPresentationDefinition(
			@NonNull OfferPresentationDefinition offerPresentationDefinition)
			throws Exception
	{
		return offerPresentationDefinition.getHTMLPresentation();
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromPartyRole(@NonNull PartyRole partyRole)
			throws Exception
	{
		AttributeHTMLValue attributeHTMLValue = null;
		// Both maps are read without a null check, so the getters must return non-null maps.
		final Map<Integer, AttributeHTMLValue> partyRoleHTMLAttributes = partyRole.getPartyRoleHTMLAttributes();
		
		attributeHTMLValue = partyRoleHTMLAttributes.get(HTMLPresentationSystemAttributeId);
		
		// The role-level value wins; the party-level map is consulted only when the role map has
		// no entry for the id or maps it to null.
		if(attributeHTMLValue == null)
		{
			final Map<Integer, AttributeHTMLValue> partyHTMLAttributes = partyRole.getPartyHTMLAttributes();
			attributeHTMLValue = partyHTMLAttributes.get(HTMLPresentationSystemAttributeId);
		}
		
		return attributeHTMLValue;
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromProductCatalog(@NonNull ProductCatalog productCatalog)
			throws Exception
	{
		return productCatalog.getHTMLPresentation();
	}
	
	@Nullable
	public static AttributeHTMLValue getHTMLPresentationFromProductCatalogEntry
			(@NonNull ProductCatalogEntry productCatalogEntry)
			throws Exception
	{
		return productCatalogEntry.getHTMLPresentation();
	}
	
	@Nullable
	public static AttributeHTMLValue getHTMLPresentationFromProductCatalogEntryOfferPresentation
			(@NonNull ProductCatalogEntry productCatalogEntry)
			throws Exception
	{
		AttributeHTMLValue attributeHTMLValue = null;
		final Map<Integer, AttributeHTMLValue> productCatalogEntryHTMLAttributes = productCatalogEntry.
				getProductCatalogEntryHTMLAttributes();
		
		// The entry-level value takes precedence over the product-level one, in the same way party
		// role takes precedence over party.
		attributeHTMLValue = productCatalogEntryHTMLAttributes.get(HTMLPresentationSystemAttributeId);
		
		if (attributeHTMLValue == null)
		{
			final Map<Integer, AttributeHTMLValue> productHTMLAttributes = productCatalogEntry.getProductHTMLAttributes();
			attributeHTMLValue = productHTMLAttributes.get(HTMLPresentationSystemAttributeId);
		}
		
		return attributeHTMLValue;
	}
	
	@Nullable
	private static AttributeHTMLValue getHTMLPresentationFromSurvey(@NonNull Survey survey)
			throws Exception
	{
		return survey.getHTMLPresentation();
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filters)
			throws Exception
	{
		DataTable dataTable = new DataTable();
		this.createColumns(dataTable);
		
		// Stays null when no presentation is found, which selects the single empty row below.
		List<AttributeBinaryValue> binaryValues = null;
		final AttributeHTMLValue htmlValue = getHTMLPresentation(entityData);
		
		if(htmlValue != null)
		{
			binaryValues = htmlValue.getAllValidValues();
		}
		
		// For example, a presentation with three valid values yields three rows. A missing
		// presentation, or an empty or null value list, yields exactly one row whose four cells
		// are all null, so the table never comes back without rows.
		if((binaryValues == null) || (binaryValues.isEmpty()))
		{
			this.createRow(dataTable, null);
		}
		else
		{
			for(AttributeBinaryValue value : binaryValues)
			{
				this.createRow(dataTable, value);
			}
		}
		
		Data data = new Data(dataTable);
		return data;
	}
	
	/**
	 * The order of additions defines the cell indexes used by createRow: 0 name, 1 binary value
	 * id, 2 downloaded flag, 3 the value object.
	 */
	private void createColumns(DataTable dataTable)
	{
		DataColumnCollection dataColumns = new DataColumnCollection(HTMLFileChoiceListRepository.ColumnCount);
		
		DataColumn nameColumn = new DataColumn("Name");
		dataColumns.add(nameColumn);
		
		DataColumn identifierColumn = new DataColumn("AttributeValueBinaryId");
		dataColumns.add(identifierColumn);
		
		DataColumn isDownloadedColumn = new DataColumn("IsDownloaded");
		dataColumns.add(isDownloadedColumn);
		
		DataColumn binaryAttributeColumn = new DataColumn("AttributeValue");
		dataColumns.add(binaryAttributeColumn);
		
		// getData calls this before any createRow, so every row is loaded against these four
		// columns.
		dataTable.loadColumns(dataColumns);
	}
	
	/**
	 * A null value leaves all four cells null; otherwise the cells follow the column order set in
	 * createColumns.
	 */
	private void createRow(DataTable dataTable, AttributeBinaryValue value)
	{
		Object[] rowValues = new Object[HTMLFileChoiceListRepository.ColumnCount];
		
		if(value != null)
		{
			rowValues[0] = value.getName();
			rowValues[1] = value.getId();
			// 1 when the file has a local path, i.e. it was already downloaded
			rowValues[2] = value.getPath() != null ? 1 : 0;
			// The whole value object is stored, so a consumer of the row can reach the binary
			// value itself and not only its name and id.
			rowValues[3] = value;
		}
		
		dataTable.loadDataRow(rowValues);
	}
}
