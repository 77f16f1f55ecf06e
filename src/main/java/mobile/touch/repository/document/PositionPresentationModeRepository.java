/*
 * Builds an in-memory table listing the presentation modes a document's positions can be shown in,
 * rather than querying the database. getData pulls the Document out of the request's entity data
 * and hands it to createData. createData lays out the columns from createColumns and then adds
 * rows through createRow. The first row is always the standard mode. A units row follows only when
 * the document enables the units summary, then one attribute-mode row for each configured summary
 * attribute id.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.AttributeData;
import mobile.touch.core.AttributeDataManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.repository.GenericDataDbRepository;

public class PositionPresentationModeRepository
		extends GenericDataDbRepository
{
	//Standard tryb prezentacji pozycji.
	private static final int StandardMode = 0;
	
	//Jednostki tryb prezentacji pozycji.
	private static final int UnitsMode = 1;
	
	//Atrybut tryb prezentacji pozycji.
	private static final int AttributeMode = 2;

	/**
	 * Both display texts are translated once, when the class loads, and shared by every call.
	 */
	private static final String StandardText = Dictionary.getInstance()
			.translate("96ec9c3e-3185-48a6-b5fa-daa764dbb323", "Standard", ContextType.UserMessage);
	
	private static final String UnitsText = Dictionary.getInstance()
			.translate("bc3c6594-b1bf-4216-b889-1b339658a651", "Jednostki", ContextType.UserMessage);	
	
	public PositionPresentationModeRepository(RepositoryIdentity id)
	{
		super(id);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
			FilterManager filterManager)
			throws Exception
	{
		IData result = null;
				
		// A null entityData yields a null result rather than an exception.
		if (entityData != null)
		{
			Entity documentEntity = EntityType.Document.getEntity();			
			// Only the first Document element is used if the entity data holds several.
			Document document = (Document)entityData.getFirstElement(documentEntity);
			
			if (document == null)
			{
				throw new LibraryException(Dictionary.getInstance()
						.translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));				
			}

			result = this.createData(document);
		}
		
		return result;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{		
		// Passes null sort and filter managers; the four-argument overload never reads them.
		return this.getData(clientInformation, entityData, null, null);
	}
	
	/**
	 * Column order must match the order in which createRow adds values, because rows are loaded
	 * positionally.
	 */
	protected DataColumnCollection createColumns()
	{		 		
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn idColumn = new DataColumn("Id");		
		columns.add(idColumn);

		DataColumn nameColumn = new DataColumn("Name");							 		
		columns.add(nameColumn);
		
		DataColumn modeIdColumn = new DataColumn("ModeId");		
		columns.add(modeIdColumn);		
		
		DataColumn attributeIdColumn = new DataColumn("AttributeId");		
		columns.add(attributeIdColumn);
				
		return columns;
	}
	
	private IData createData(Document document)
		throws Exception
	{
		DataTable dataTable = new DataTable();
		
		DataColumnCollection columns = this.createColumns();
		dataTable.loadColumns(columns);
		
		// Row ids are sequential positions, not mode ids: with units enabled and attributes 7 and
		// 9, the rows get ids 0, 1, 2 and 3; without units they get 0, 1 and 2.
		int rowIndex = 0;
		
		createRow(dataTable, rowIndex++, StandardText, StandardMode, null);
	
		if (document.getDocumentPositionsUnitsSummaryEnabled())
		{
			createRow(dataTable, rowIndex++, UnitsText, UnitsMode, null);
		}
		
		List<Integer> attributesIds = document.getDocumentPositionsAttributesSummaryAttributeIds();
		
		// Each attribute row carries ModeId 2 plus its own AttributeId, so several rows can share
		// a mode and be told apart only by the attribute.
		for (Integer attributeId : attributesIds)
		{
			AttributeData attributeData = AttributeDataManager.getInstance().getAttributeData(attributeId);
			// An id with no attribute data still produces a row, just with a null Name.
			String attributeName = attributeData != null ? attributeData.getName() : null;
			createRow(dataTable, rowIndex++, attributeName, AttributeMode, attributeId);
		}
		
		Data data = new Data(dataTable);
		return data;
	}

	private void createRow(DataTable dataTable, Integer id, String name, Integer modeId, Integer attributeId)
	{
		List<Object> entityValues = new ArrayList<>();

		entityValues.add(id);
		entityValues.add(name);
		entityValues.add(modeId);
		entityValues.add(attributeId);

		// Values go in as Id, Name, ModeId, AttributeId to line up with createColumns.
		dataTable.loadDataRow(entityValues.toArray());
	}
}
