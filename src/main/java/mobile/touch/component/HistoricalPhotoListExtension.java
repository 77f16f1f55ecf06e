/*
 * Extends a photo-history list component: on refresh it sets UIShowInContext to false when no
 * PartyRoleId is present, and on click it opens an image viewer. isReplaceAction claims Click and
 * replacedDoAction does nothing, so the click work happens in beforeOnActionsDone. That method
 * reads every row of the list's data source and resolves each row's binary id to a local file, in
 * a directory chosen by the row's photo context type. It builds one BinaryFile per row, builds a
 * separate BinaryFile for the first selected row, and passes both to the application's showImage.
 * getDirectory and getSupportedFileType share the same type switch, so the folder and file type
 * for a row always match.
 */
package mobile.touch.component;

import android.content.Context;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.files.BinaryFile;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.IBinaryFile;
import zallatia.common.files.SupportedFileTypes;
import zallatia.controls.IApplication;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ActionType;
import neon.core.entity.EntityType;

public class HistoricalPhotoListExtension extends BaseComponentCustomExtension
{
	public HistoricalPhotoListExtension(IComponent component)
	{
		super(component);
	}
	
	@Override
	public void afterAction(EntityData resultData, int actionType)
			throws Exception
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData entityData) throws Exception
	{
		// Only refresh results are adjusted, in place; the method returns null in every case.
		if (action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			Entity entity = EntityType.PhotoHistoryContext.getEntity();
			Object elementValue = entityData.getValue(entity,
					"PartyRoleId");

			// When the PhotoHistoryContext element has no PartyRoleId, UIShowInContext is set to
			// false; a non-null value leaves the flag as it was.
			if (elementValue == null)
			{
				entityData.setValue(entity, "UIShowInContext", false);
			}
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData entityData, Action action)
			throws Exception
	{
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actions) throws Exception
	{
		// Runs only when the pending actions include Click, the one action isReplaceAction reports
		// as replaced.
		if (actions.contains(ActionType.Click.getValue()) == true)
		{
			Context context = _component.getContext();
			MultiRowList multiRowList = (MultiRowList)_component.getComponentObjectMediator().getObject();
			IDataSource dataSource = multiRowList.getDataSource();
			DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
			Iterator<DataRow> dataRowIterator = dataRowCollection.iterator();
			ArrayList<IBinaryFile> binaryFiles = new ArrayList<IBinaryFile>();
			
			// Column indexes are looked up once and reused for every row in the loop and for the
			// selected row below.
			int binaryIdIndex = dataRowCollection.getColumnIndex("BinaryId");
			int shortNameIndex = dataRowCollection.getColumnIndex("ShortName");
			int photoDateIndex = dataRowCollection.getColumnIndex("PhotoDate");
			int typeIndex = dataRowCollection.getColumnIndex("Type");
			
			while (dataRowIterator.hasNext() == true)
			{
				DataRow dataRow = dataRowIterator.next();
				
				// BinaryId must be non-null for every row, because binaryId.toString() is called
				// on it below.
				Integer binaryId = dataRow.getValueAsInt(binaryIdIndex);
				String shortName = dataRow.getValueAsString(shortNameIndex);
				String photoDate = dataRow.getValueAsString(photoDateIndex);
				Integer type = dataRow.getValueAsInt(typeIndex);
								
				String path = null;
				String localName = null;
				File directory = this.getDirectory(type);
				// The file name on disk is the binary id as text, e.g. id 57 is looked up as "57"
				// in the type's directory; if no file is found, path and localName stay null and
				// the BinaryFile is still added.
				File file = ExternalFileManager.getInstance().getFileByFileName(directory, binaryId.toString());
				
				if (file != null)
				{
					path = file.getAbsolutePath();
					localName = file.getName();
				}
				
				// PhotoDate is parsed from its SQL string form; a null column gives a null date.
				Date date = (photoDate != null) ? SqlDateFormatter.parse(photoDate) : null;
				binaryFiles.add(new BinaryFile(binaryId, this.getSupportedFileType(type), localName, BinaryFileType.Photo,
						path, "", null, null, shortName, date));
			}
			
			// At least one row must be selected, since get(0) on an empty list throws
			// IndexOutOfBoundsException.
			List<DataRow> selectedRows = dataSource.getSelectedItems();
			DataRow selectedDataRow = selectedRows.get(0);
			
			Integer binaryId = selectedDataRow.getValueAsInt(binaryIdIndex);
			Integer type = selectedDataRow.getValueAsInt(typeIndex);
			
			String path = null;
			String localName = null;
			File directory = this.getDirectory(type);
			File file = ExternalFileManager.getInstance().getFileByFileName(directory, binaryId.toString());
			
			if (file != null)
			{
				path = file.getAbsolutePath();
				localName = file.getName();
			}
			
			String shortName = selectedDataRow.getValueAsString(shortNameIndex);
			String photoDate = selectedDataRow.getValueAsString(photoDateIndex);
			Date date = (photoDate != null) ? SqlDateFormatter.parse(photoDate) : null;
			// The selected photo is a new BinaryFile built from the same columns as its entry in
			// binaryFiles, not a reference to that entry.
			IBinaryFile selectedBinaryFile = new BinaryFile(binaryId, this.getSupportedFileType(type), localName,
					BinaryFileType.Photo, path, "", null, null, shortName, date);
			
			IApplication application = (IApplication)context.getApplicationContext();
			
			// showImage is called only when the list had at least one row.
			if (binaryFiles.isEmpty() == false)
			{
				application.showImage(context, binaryFiles, selectedBinaryFile, "", null);
			}
		}
	}
	
	@Override
	public boolean isReplaceAction(int actionType)
	{
		// Sets the container's data processor flag on every call, whatever actionType is; only
		// Click is then reported as replaced.
		_component.getContainer().getComponentDataProcessor().setNotExistsEntityForCompontnt(true);
		
		return actionType == ActionType.Click.getValue();
	}

	@Override
	public void replacedDoAction(EntityData entityData, int actionType)
	{
	}
	
	/**
	 * Maps the photo context type to its storage directory: Survey uses the survey section entry
	 * binary folder, and every other type falls back to the attribute value binary folder.
	 */
	private File getDirectory(Integer type)
	{
		PhotoHistoryContextType photoHistoryContextType = PhotoHistoryContextType.getType(type);
		String directoryName = "dbo_AttributeValueBinary"; 
		
		switch (photoHistoryContextType)
		{
			case Survey:
                directoryName = "dbo_SurveySectionEntryBinaryValue";
                break;
		}
		
		return ExternalFileManager.getInstance().getDirectory(directoryName);
	}
	
	/**
	 * Same mapping as getDirectory, but to a supported file type id.
	 */
	private Integer getSupportedFileType(Integer type)
	{
		PhotoHistoryContextType photoHistoryContextType = PhotoHistoryContextType.getType(type);
		Integer supportedFileType = SupportedFileTypes.AttributeValueBinary.getTypeId(); 
		
		switch (photoHistoryContextType)
		{
			case Survey:
				supportedFileType = SupportedFileTypes.SurveySectionEntryBinaryValue.getTypeId();
                break;
		}
		
		return supportedFileType;
	}
}
