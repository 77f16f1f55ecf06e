/*
 * Window actions that the hosting screen provides to the HTML presentation and its bridges.
 */
package mobile.touch.controls.html;

import android.content.Context;

public interface IHTMLWindow
{
	Context getContext();

	void cancel() throws Exception;
	
	void close() throws Exception;
	
	void save() throws Exception;
	
	void saveAndBlock() throws Exception;
}
