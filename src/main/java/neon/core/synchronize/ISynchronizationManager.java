/*
 * Declares an ordered list of synchronization servers with position and iterator access, plus a
 * selected server, replacement, clearing, saving and a check on whether synchronization may run
 * for a given view.
 */
package neon.core.synchronize;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.Iterator;
import java.util.List;

public interface ISynchronizationManager
{
	boolean canPerformSynchronization(@NonNull View view) throws Exception;
	int serverCount();
	SynchronizationServerInfo getServer(int position);
	SynchronizationServerInfo getSelectedServer();
	Iterator<SynchronizationServerInfo> iterator();
	
	void setServers(List<SynchronizationServerInfo> server);
	void clear();
	void setSelectedServer(SynchronizationServerInfo server);
	void save();
}
