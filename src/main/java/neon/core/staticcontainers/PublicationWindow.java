/*
 * Builds a replication window from the same activity, synchronization manager and component data.
 * It then sets a fixed English language-change title; because this runs after super, it replaces
 * any title set earlier.
 */
package neon.core.staticcontainers;

import zallatia.common.IActivity;
import zallatia.common.entity.EntityData;

import neon.core.synchronize.ISynchronizationManager;

public class PublicationWindow extends ReplicationWindow
{
	private static final String LANGUAGE_CHANGE_TITLE_TEXT = "Language change";
	
	public PublicationWindow(IActivity activity, ISynchronizationManager synchronizationManager, EntityData componentData) throws Exception 
	{
		super(activity, synchronizationManager, componentData);
		
		_activity.setWindowTitle(LANGUAGE_CHANGE_TITLE_TEXT);
	}
}
