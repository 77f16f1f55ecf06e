/*
 * Keeps one shared registry of the documents currently taking part in a wizard, created lazily
 * with double-checked locking on a volatile field. The list is created on the first add;
 * hasDocument, relatedCount and remove treat a missing list as empty. Only instance creation is
 * synchronized, not access to the list.
 */
package mobile.touch.component.basicdocument;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;

public class BasicDocumentInWizardManager {
	
	/**
	 * volatile makes a thread that sees a non-null _instance also see the fully constructed
	 * object.
	 */
	private static volatile BasicDocumentInWizardManager _instance;
	private List<BasicDocument> _documentsInWizardList;
	
	public static BasicDocumentInWizardManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (BasicDocumentInWizardManager.class)
			{
				if (_instance == null)
				{
					_instance = new BasicDocumentInWizardManager();
				}
			}
		}
		
		return _instance;
	}
	
	public void add(BasicDocument document)
	{
		if (_documentsInWizardList == null)
		{
			_documentsInWizardList = new ArrayList<BasicDocument>();
		}

		// Duplicates are kept, so a document added twice is counted twice by relatedCount.
		_documentsInWizardList.add(document);
	}
	
	public boolean hasDocument (BasicDocument document)
	{
		if (_documentsInWizardList != null &&_documentsInWizardList.contains((document)))
			return true;
		
		return false;
	}
	
	/**
	 * Example: registered documents whose related checks have ids 4, 4 and 9 give relatedCount(4)
	 * = 2; documents without a related check are skipped.
	 */
	public Integer relatedCount(Integer id)
	{
		Integer count = 0;
		
		if (_documentsInWizardList != null)
		{
			for (BasicDocument basicDocument : _documentsInWizardList) 
			{
				AvailabilityCheckDocument document = basicDocument.getRelatedAvailabilityCheckDocument();
				if (document != null)
				{
					if (document.getDocumentId().equals(id))
					{
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public void remove(BasicDocument document)
	{
		if (_documentsInWizardList != null)
		{
			// List.remove drops only the first element equal to the argument.
			_documentsInWizardList.remove(document);
		}
	}

}
