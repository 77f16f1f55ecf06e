/*
 * Keeps two shared flags behind one lazily created instance: whether a dialog is on screen, and
 * whether a KPI dialog has been requested. The KPI query is suppressed while the dialog flag is
 * set.
 */
package neon.core.component.providers;

public class DocumentSaveActionDialogProvider{
	
	/**
	 * The field is volatile so that the double-checked lock in getInstance hands other threads a
	 * fully built instance.
	 */
	private static volatile DocumentSaveActionDialogProvider _instance;
	
	private boolean _isDialogShown;
	private boolean _showKPIDialog;
	
	public static DocumentSaveActionDialogProvider getInstance()
	{
		if (_instance == null)
		{
			synchronized (DocumentSaveActionDialogProvider.class)
			{
				if (_instance == null)
				{
					_instance = new DocumentSaveActionDialogProvider();
				}
			}
		}
		return _instance;
	}

	public boolean isDialogShown() {
		return _isDialogShown;
	}

	public boolean isShowKPIDialog() {
		// This returns true only when the KPI dialog was requested and no dialog is shown.
		return _showKPIDialog && !_isDialogShown ;
	}

	public void setShowKPIDialog(boolean isShow) {
		this._showKPIDialog = isShow;
	}

	public void setIsDialogShown(boolean isShown) {
		this._isDialogShown = isShown;
	}
	


}
