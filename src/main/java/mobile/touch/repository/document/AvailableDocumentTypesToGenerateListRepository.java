/*
 * Builds a list of the document types that can be derived from the document or consumer promotion
 * held in the request's entity data. The source entity is found by trying several entity types in
 * a fixed order. A basic document whose definition differs from the requested one is replaced by
 * its related availability check document. The derivation factory for that source supplies
 * derivation definitions, and each becomes one row of a five-column table that is returned as
 * data. The two-argument getData delegates with null sort and filter managers.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.Collection;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;

import neon.core.repository.GenericDataDbRepository;

public class AvailableDocumentTypesToGenerateListRepository extends GenericDataDbRepository
{
	
	/**
	 * These are row positions and must follow the column order built in createColumns: 0
	 * DocumentDefinitionId, 1 Name, 2 IconId, 3 DerivedDocument, 4 DocumentDerivationDefinition.
	 */
	private static final int DERIVED_DOCUMENT_INDEX = 3;
	private static final int DOCUMENT_DEFINITION_ID_INDEX = 0;
	private static final int DOCUMENT_DERIVATION_DEFINITION_INDEX = 4;
	private static final int ICON_ID_INDEX = 2;
	private static final int NAME_INDEX = 1;

	public AvailableDocumentTypesToGenerateListRepository(RepositoryIdentity identity)
	{
		super(identity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
									FilterManager filterManager)
		throws Exception
	{
		DerivedDocumentSupport derivedDocumentSupportEntity = findDerivedDocumentSupportEntity(entityData);

		// Every other not-found path in findDerivedDocumentSupportEntity already throws. A null
		// here can only come from its switch to the related availability check document.
		if (derivedDocumentSupportEntity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
				"0524989f-d48a-4cd1-9223-f5a16305b4ed", "Nie odnaleziono encji Document ani ConsumerPromotion w żądanych danych", ContextType.Error));
		}

		DataTable dataTable = new DataTable();
		DataColumnCollection columns = createColumns();
		dataTable.loadColumns(columns);

		int columnCount = columns.size();

		// The false flag is passed to the factory unchanged, and rows are added in the
		// collection's iteration order.
		Collection<DocumentDerivationDefinition> availableDocumentTypesToGenerateUponRequestCollection = 
			DerivedDocumentFactory.getDerivedDocumentFactory(derivedDocumentSupportEntity).getAvailableDocumentTypesToGenerateUponRequestCollection(
				derivedDocumentSupportEntity,false);
		
		for(DocumentDerivationDefinition item : availableDocumentTypesToGenerateUponRequestCollection)
		{
			DocumentDefinition derivedDocumentDefinition = item.getDerivedDocumentDefinition();
			
			Integer documentDefinitionId = derivedDocumentDefinition.getDocumentDefinitionId();
			
			String displayName = item.getDisplayName();
			// The derivation's display name wins. For example, a null display name on a definition
			// named Order shows Order.
			String name = displayName == null ?  derivedDocumentDefinition.getName() : displayName;
			
			Integer iconId = derivedDocumentDefinition.getIconId();
				
			createNewRow(dataTable, columnCount, documentDefinitionId, name, iconId, item);
		}

		IData result = new Data(dataTable);

		return result;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
		throws Exception
	{
		return this.getData(clientInformation, entityData, null, null);
	}
	
	private DataColumnCollection createColumns()
	{
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn documentDefinitionIdColumn = new DataColumn("DocumentDefinitionId");
		columns.add(documentDefinitionIdColumn);
		
		DataColumn nameColumn = new DataColumn("Name");
		columns.add(nameColumn);
		
		DataColumn iconIdColumn = new DataColumn("IconId");
		columns.add(iconIdColumn);
		
		DataColumn derivedDocumentColumn = new DataColumn("DerivedDocument");
		columns.add(derivedDocumentColumn);
		
		DataColumn documentDerivationDefinitionColumn = new DataColumn("DocumentDerivationDefinition");
		columns.add(documentDerivationDefinitionColumn);
		
		return columns;
	}
	
	private void createNewRow(DataTable dataTable, int columnCount, Integer documentDefinitionId, String name, Integer iconId, 
								DocumentDerivationDefinition item)
	{
		// columnCount comes from createColumns, so the array has exactly one slot per table
		// column.
		Object[] rowData = new Object[columnCount];
		
		rowData[AvailableDocumentTypesToGenerateListRepository.DOCUMENT_DEFINITION_ID_INDEX] = documentDefinitionId;
		rowData[AvailableDocumentTypesToGenerateListRepository.NAME_INDEX] = name;
		rowData[AvailableDocumentTypesToGenerateListRepository.ICON_ID_INDEX] = iconId;
		// DerivedDocument stays null, while the last column holds the derivation definition object
		// itself rather than an id.
		rowData[AvailableDocumentTypesToGenerateListRepository.DERIVED_DOCUMENT_INDEX] = null;
		rowData[AvailableDocumentTypesToGenerateListRepository.DOCUMENT_DERIVATION_DEFINITION_INDEX] = item;
		
		dataTable.loadDataRow(rowData);
	}
	
	private DerivedDocumentSupport findDerivedDocumentSupportEntity(EntityData entityData)
		throws LibraryException
	{
		// Document is tried first, then ConsumerPromotion. Only when both are absent are the
		// document subtypes tried in turn, ending with the SettledDocument value of a settlement
		// document line, and the first non-null hit ends the search.
		DerivedDocumentSupport derivedDocumentSupport = (DerivedDocumentSupport)entityData.getFirstElement(EntityType.Document.getEntity());
		
		if(derivedDocumentSupport == null)
		{
			derivedDocumentSupport = (DerivedDocumentSupport)entityData.getFirstElement(EntityType.ConsumerPromotion.getEntity());
		}
		
		if(derivedDocumentSupport == null)
		{
			derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.BasicDocument.getEntity());
			
			if(derivedDocumentSupport == null)
			{
				derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.AvailabilityCheckDocument.getEntity());
			}
			
			if(derivedDocumentSupport == null)
			{
				derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.PriceReductionDocument.getEntity());
			}
			
			if (derivedDocumentSupport == null)
			{
				derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.AmountDocument.getEntity());
			}
			
			if(derivedDocumentSupport == null)
			{
				derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.SettlementDocument.getEntity());
			}
			
			if(derivedDocumentSupport == null)
			{
				derivedDocumentSupport = (Document)entityData.getValue(EntityType.SettlementDocumentLine.getEntity(), "SettledDocument");
			}
		}
		
		if (derivedDocumentSupport == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("0524989f-d48a-4cd1-9223-f5a16305b4ed",
					"Nie odnaleziono encji Document ani ConsumerPromotion w żądanych danych", ContextType.Error));
		}
		else if (derivedDocumentSupport instanceof Document)
		{
			// A document found under any type is also added as Document. This happens before the
			// related-document switch below, so the original document is the one registered.
			entityData.addEntityElement(EntityType.Document.getEntity(), (Document)derivedDocumentSupport);
		}

		boolean readFromRelatedDocument = false;

		// A null value, or a source that is not a BasicDocument, keeps the found entity as the
		// source.
		Object value = entityData.getEntityValueFromDataCollection("DocumentDefinitionId", EntityType.DocumentDefinition.getEntity());

		// A requested definition other than the document's own one refers to its related availability check document
		if (value != null && derivedDocumentSupport instanceof BasicDocument)
		{
			Integer documentDefinitionId = (Integer)value;
			Integer documentDefinitionIdFromEntity = ((BasicDocument)derivedDocumentSupport).getDocumentDefinitionId();

			// For example, a basic document with definition 7 stays the source when 7 is
			// requested, while a request for 9 switches to its related availability check
			// document.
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
			// The cast holds because the flag is set to true only for a BasicDocument.
			derivedDocumentSupport = ((BasicDocument) derivedDocumentSupport).getRelatedAvailabilityCheckDocument();
		}

		return derivedDocumentSupport;
	}	
}
