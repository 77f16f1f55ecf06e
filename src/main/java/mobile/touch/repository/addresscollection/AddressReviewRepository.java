/*
 * Builds the review table of collected addresses for one entity. getData picks the entity that
 * supports address collections from the supplied entity elements. createDataTable then walks that
 * entity's collections that are neither deleted nor empty. For each collection it groups the live
 * items by item definition id and turns each group into one row. In each row, the AddressData cell
 * is styled multi-line text. Rows are filled by the index constants, so the column order from
 * createColumns and those constants must stay in step.
 */
package mobile.touch.repository.addresscollection;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import zallatia.common.CustomColor;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.document.BasicDocument;

import neon.core.repository.GenericDataDbRepository;

/**
 * Repository providing review data of collected addresses.
 */
public class AddressReviewRepository extends GenericDataDbRepository
{
	/**
	 * The four index constants match the order in which createColumns adds its columns: definition
	 * name 0, item definition name 1, address text 2, definition id 3. Changing one side alone
	 * puts row values under the wrong column.
	 */
	private static final int AddressCollectionDefinitionNameIndex = 0;
	private static final int AddressCollectionItemDefinitionNameIndex = 1;
	private static final int AddressDataIndex = 2;
	private static final int AddressCollectionDefinitionIdIndex = 3;
	/**
	 * Placed between the address use name and the selected address, with a space on each side.
	 */
	private static final String AddressSeparator = " \u25CF ";
	private static final char NewLineChar = '\n';
	/**
	 * Entity key used to read DocumentDefinitionId from the supplied entity data when the found
	 * element is a document.
	 */
	private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

	public AddressReviewRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception
	{
		// Delegates with no sort or filter manager, so both overloads build the same table.
		return getData(clientInformation, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
			SortManager orders, FilterManager filterManager)
			throws Exception
	{
		// Throws LibraryException when no supplied element supports address collections, so that
		// case never yields an empty table.
		IAddressCollectionSupport entityWithAddressCollection = getAddressCollectionSupportEntity(entityData);

		Data result = createDataTable(entityWithAddressCollection);

		return result;
	}

	/**
	 * Appends to addressDataBuilder address item.
	 *
	 * @param addressDataBuilder
	 *            Builder.
	 * @param item
	 *            Item.
	 */
	private void appendAddressItem(
			SpannableStringBuilder addressDataBuilder,
			AddressCollectionItem item)
	{
		// Point sizes passed to createFormatedText. The party role name line uses 14.7 (main size
		// plus 0.7) in bold, and every other part uses 12 in normal weight.
		int mainAddressSize = 14;
		int secondaryAddressSize = 12;

		String partyRoleName = item.getPartyRoleName();
		// Only the selected address is always appended. A null party role name drops that line and
		// its newline, and a null use name drops both the name and the separator. Example: role
		// "Payer", use "Billing", address "Main St 1" gives "Payer", a newline, then "Billing",
		// the separator and "Main St 1".
		if (partyRoleName != null)
		{
			SpannableString partyRoleNameFormatedText = SpannableTextUtils.createFormatedText(partyRoleName,
					Color.BLACK,
					mainAddressSize + 0.7f,
					Typeface.BOLD);
			addressDataBuilder.append(partyRoleNameFormatedText);
			addressDataBuilder.append(NewLineChar);
		}

		String addressUseName = item.getAddressUseName();
		if (addressUseName != null)
		{
			SpannableString addressUseNameFormatedText = SpannableTextUtils.createFormatedText(addressUseName,
					Color.BLACK,
					Float.valueOf(secondaryAddressSize),
					Typeface.NORMAL);
			addressDataBuilder.append(addressUseNameFormatedText);

			addressDataBuilder.append(SpannableTextUtils.createFormatedText(AddressSeparator,
					Integer.valueOf(CustomColor.DEFAULT_TEXT_COLOR),
					Float.valueOf(secondaryAddressSize),
					Integer.valueOf(Typeface.NORMAL)));
		}

		// No null check here, because createRowsForCollection calls this method only for items
		// whose selected address is non-null.
		addressDataBuilder.append(SpannableTextUtils.createFormatedText(item.getSelectedAddress(),
				Integer.valueOf(CustomColor.DEFAULT_TEXT_COLOR),
				Float.valueOf(secondaryAddressSize),
				Integer.valueOf(Typeface.NORMAL)));
	}

	/**
	 * Collects address by definition id.
	 *
	 * @param addressItems
	 *            Address items.
	 * @return Array of list of address collection item
	 */
	private SparseArray<List<AddressCollectionItem>> collectAdreresByDefinitionId(
			List<AddressCollectionItem> addressItems)
	{
		// SparseArray keeps its keys sorted, whether append adds at the end or falls back to a
		// sorted insert. Later iteration by index therefore visits groups in ascending item
		// definition id order.
		SparseArray<List<AddressCollectionItem>> addressItemByDefinitionCollection = new SparseArray<>();
		for (AddressCollectionItem item : addressItems)
		{
			// Deleted items are dropped here, so a definition whose items are all deleted gets no
			// group and no row.
			if (item.getState() != EntityState.Deleted)
			{
				// The Integer id is unboxed for the SparseArray calls, so each kept item must
				// carry a non-null item definition id.
				Integer addressCollectionItemDefinitionId = item.getAddressCollectionItemDefinitionId();
				List<AddressCollectionItem> list = addressItemByDefinitionCollection.get(addressCollectionItemDefinitionId);
				if (list == null)
				{
					list = new ArrayList<>();
					addressItemByDefinitionCollection.append(addressCollectionItemDefinitionId,
							list);
				}
				list.add(item);
			}

		}
		return addressItemByDefinitionCollection;
	}

	/**
	 * Creates columns.
	 *
	 * @return Columns.
	 */
	private DataColumnCollection createColumns()
	{
		DataColumnCollection result = new DataColumnCollection();

		DataColumn definitionNameColumn = new DataColumn("AddressCollectionDefinitionName");
		result.add(definitionNameColumn);

		DataColumn itemDefinitionNameColumn = new DataColumn("AddressCollectionItemDefinitionName");
		result.add(itemDefinitionNameColumn);

		DataColumn addressDataColumn = new DataColumn("AddressData");

		result.add(addressDataColumn);

		DataColumn definitionIdColumn = new DataColumn("AddressCollectionDefinitionId");
		result.add(definitionIdColumn);

		return result;
	}

	/**
	 * Creates data table.
	 *
	 * @param entityWithAddressCollection
	 *            Entity element.
	 * @return Data table.
	 * @throws Exception
	 *             Excpetion when creating table.
	 */
	private Data createDataTable(IAddressCollectionSupport entityWithAddressCollection)
			throws Exception
	{

		// Columns are loaded before any row. columnCount, which is 4 here, sizes every row array
		// built later.
		DataTable dataTable = new DataTable();

		DataColumnCollection columns = createColumns();
		dataTable.loadColumns(columns);

		int columnCount = columns.size();

		List<AddressCollection> addressCollections = entityWithAddressCollection.getAddressCollections(false);
		for (AddressCollection collection : addressCollections)
		{
			// Collections that are deleted or have size zero add no rows.
			if (collection.getState() != EntityState.Deleted && collection.size() > 0)
			{
				createRowsForCollection(dataTable, columnCount, collection);
			}
		}

		Data result = new Data(dataTable);

		return result;
	}

	/**
	 * Creates a new row in data table.
	 * 
	 * @param dataTable
	 *            Data table.
	 * @param columnCount
	 *            Number of columns.
	 * @param addressCollectionDefinitionId
	 *            Address collection definition identification.
	 * @param collectionDefinitionName
	 *            Collection definition name.
	 * @param addressDataBuilder
	 *            Address data builder.
	 * @param addressCollectionItemDefinitionName
	 *            Address collection item definition name.
	 */
	private void createNewRow(
			DataTable dataTable,
			int columnCount,
			Integer addressCollectionDefinitionId,
			String collectionDefinitionName,
			SpannableStringBuilder addressDataBuilder,
			String addressCollectionItemDefinitionName)
	{
		// Each cell is placed by its index constant rather than by argument order. The AddressData
		// cell holds the builder itself, which keeps its text spans, not a plain String.
		Object[] rowData = new Object[columnCount];
		rowData[AddressCollectionDefinitionIdIndex] = addressCollectionDefinitionId;
		rowData[AddressCollectionDefinitionNameIndex] = collectionDefinitionName;
		rowData[AddressCollectionItemDefinitionNameIndex] = addressCollectionItemDefinitionName;
		rowData[AddressDataIndex] = addressDataBuilder;

		dataTable.loadDataRow(rowData);
	}

	/**
	 * Creates row for single collection.
	 * 
	 * @param dataTable
	 *            Data table.
	 * @param columnCount
	 *            Number of columns.
	 * @param collection
	 *            Address collection.
	 * @throws Exception
	 *             Exception when creating rows.
	 */
	private void createRowsForCollection(
			DataTable dataTable,
			int columnCount,
			AddressCollection collection)
			throws Exception
	{
		Integer addressCollectionDefinitionId = collection.getAddressCollectionDefinitionId();
		String collectionDefinitionName = collection.getAddressCollectionDefinition().getDisplayName();

		List<AddressCollectionItem> addressItems = collection.getAllAddressItems();

		SparseArray<List<AddressCollectionItem>> addressItemByDefinitionCollection = collectAdreresByDefinitionId(addressItems);

		// One row per item definition group. Every row of one collection repeats that collection's
		// definition id and display name.
		for (int i = 0; i < addressItemByDefinitionCollection.size(); i++)
		{
			List<AddressCollectionItem> items = addressItemByDefinitionCollection.valueAt(i);

			SpannableStringBuilder addressDataBuilder = new SpannableStringBuilder();

			for (Iterator<AddressCollectionItem> iterator = items.iterator(); iterator.hasNext();)
			{
				AddressCollectionItem item = iterator.next();

				// Items without a selected address add nothing. After an appended item, two
				// newlines forming a blank line are added whenever the group has any further item,
				// whatever that item's state or address.
				if (item.getState() != EntityState.Deleted && item.getSelectedAddress() != null)
				{
					appendAddressItem(addressDataBuilder, item);
					if (iterator.hasNext())
					{
						addressDataBuilder.append(NewLineChar);
						addressDataBuilder.append(NewLineChar);
					}
				}
			}

			// A group whose items all lack a selected address leaves the builder empty and
			// produces no row. The item definition name is taken from the first item, since every
			// item in a group shares one definition id.
			if (addressDataBuilder.length() > 0)
			{
				AddressCollectionItem addressCollectionFirstItem = items.get(0);
				AddressCollectionItemDefinition addressCollectionItemDefinition = addressCollectionFirstItem.getAddressCollectionItemDefinition();
				String addressCollectionItemDefinitionName = addressCollectionItemDefinition.getName();

				createNewRow(dataTable,
						columnCount,
						addressCollectionDefinitionId,
						collectionDefinitionName,
						addressDataBuilder,
						addressCollectionItemDefinitionName);
			}
		}
	}

	/**
	 * Gets {@code IAddressCollectionSupport} entity.
	 * 
	 * @param entityData
	 *            Entity candidates.
	 * @return Found entity.
	 * @throws LibraryException
	 *             If entity is not found.
	 */
	private IAddressCollectionSupport getAddressCollectionSupportEntity(
			EntityData entityData)
			throws LibraryException
	{
		IAddressCollectionSupport entityWithSignatures = null;

		// The loop ends once an element has been chosen. If the related availability check
		// document that replaced it is null, the variable is null again and the search goes on
		// with the later elements.
		for (Iterator<IEntityElement> iterator = entityData.getEntityElementEntryIterator().iterator(); entityWithSignatures == null
				&& iterator.hasNext();)
		{
			IEntityElement entityElement = iterator.next();
			if (entityElement instanceof IAddressCollectionSupport)
			{
				entityWithSignatures = (IAddressCollectionSupport) entityElement;

				// Check if it is document type, document could be of different
				// definitions so we need to get information about related
				// availability check document.
				if (entityWithSignatures.getAddressCollectionObjectEntityId().intValue() == EntityType.Document.getValue())
				{
					Object value = entityData.getEntityValueFromDataCollection("DocumentDefinitionId",
							DocumentDefinitionEntity);

					// A null DocumentDefinitionId in the entity data keeps the document itself.
					if (value != null)
					{
						if (entityWithSignatures instanceof BasicDocument)
						{
							BasicDocument document = (BasicDocument) entityWithSignatures;

							Integer documentDefinitionId = (Integer) value;
							Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();

							// When the definition id in the entity data differs from the
							// document's own, the related availability check document is used in
							// its place. The value from the data collection is cast to Integer for
							// this comparison.
							if (!documentDefinitionIdFromEntity.equals(documentDefinitionId))
							{
								entityWithSignatures = document.getRelatedAvailabilityCheckDocument();
							}
						}
					}
				}
			}
		}

		// Reached with null when no element qualifies, including the case where every replacing
		// related document was null.
		if (entityWithSignatures == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("b00731e0-d205-4eb2-ad4d-9c68d8432614",
					"Nie odnaleziono wymaganych danych w dostarczonych danych",
					ContextType.Error));
		}

		return entityWithSignatures;
	}
}
