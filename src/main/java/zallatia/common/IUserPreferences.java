/*
 * Contract for stored user settings: a device id whose setter reports a boolean, an integer upload
 * state with a committing flag, and a last synchronization log id that can be set or cleared.
 */
package zallatia.common;

public interface IUserPreferences {

	public String getDeviceId();
	public boolean setDeviceId(String deviceId);

	public int getUploadState();
	public void setUploadState(int state);
	public void setUploadCommiting(boolean commiting);

	public void setLastSynchronizationLogId(Integer logId);
	public void clearLastSynchronizationLogId();
}
