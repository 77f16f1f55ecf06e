/*
 * Uploads a generated file over FTP with ftp4j, reporting each step and a percentage through the
 * shared step info and callback. uploadFile connects and logs in, uploads through a transfer
 * listener, then compares the server-side size with the local length to decide success. The
 * listener turns ftp4j transfer events into Sending, progress, Disconnecting, Cancelled and Error
 * steps.
 */
package mobile.touch.service.emergencydispatch;

import zallatia.common.ApplicationContext;
import zallatia.common.FTPInfo;
import zallatia.common.Logger;
import zallatia.common.exception.ExceptionHandler;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

/**
 * Klasa wykorzystywana przy wysyłce wygenerowanych plików przez FTP.
 * Dziedziczy po FTPClient.
 */
public class FTPFileSender  extends FTPClient implements IFileSender
{
	private final OnEmergencyDispatchStepChanged _emergencyDispatchStepChanged;
	private final EmergencyDispatchStepInfo _stepInfo;
	private final AuthorizationMethod _authorizationMethod;
	private File _currentFile;
	private long _uploadedBytes;
	private long _fileSize;

	public FTPFileSender(OnEmergencyDispatchStepChanged emergencyDispatchStepChanged, EmergencyDispatchStepInfo stepInfo, AuthorizationMethod authorizationMethod)
	{
		_emergencyDispatchStepChanged = emergencyDispatchStepChanged;
		_stepInfo = stepInfo;

		_authorizationMethod = authorizationMethod;
	}

	@Override
	public boolean uploadFile(File file) throws Exception
	{
		boolean result = false;
		_currentFile = file;
		_fileSize = file.length();

		_stepInfo.setDispatchStep(EmergencyDispatchStep.Connecting);
		_emergencyDispatchStepChanged.onChanged(_stepInfo);

		// Login failures are stored on the step info rather than thrown. If no connection results,
		// uploadFile returns false without uploading.
		login();
		
		if (this.isConnected())
		{
			_uploadedBytes = 0;
			try
			{
				this.upload(file, _dataTransferListener);
				long fileSize = this.fileSize(file.getName());
				long length = file.length();
				// Success requires the size the server reports for the uploaded name to equal the
				// local file length.
				result = fileSize == length;
				this.disconnect(true);
			}
			finally
			{
				// If the upload or the size check throws, the connection is closed without the
				// QUIT command and the exception reaches the caller, so Finished is not reported.
				if (this.isConnected())
				{
					this.disconnect(false);
				}
			}
			// Finished is reported even when the size check failed; the false result is what tells
			// the caller.
			_stepInfo.setDispatchStep(EmergencyDispatchStep.Finished);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
		}

		return result;
	}

	private void login()
	{
		try
		{
			FTPInfo ftpInfo = new FTPInfo();

			this.connect(ftpInfo.getServer(), Integer.parseInt(ftpInfo.getPort()));

			String user = null;
			String password = null;

			// Global uses the configured FTP account; PerUser uses the logged-in application
			// user's credentials.
			switch(_authorizationMethod)
			{
				case Global:
				{
					user = ftpInfo.getUser();
					password = ftpInfo.getPassword();
					break;
				}
				case PerUser:
				{
					user = ApplicationContext.getInstance().getApplicationInfo().getLogin();
					password = ApplicationContext.getInstance().getApplicationInfo().getPassword();
					break;
				}
			}

			this.login(user, password);
			this.setType(FTPClient.TYPE_BINARY);			
		}
		catch (Exception e)
		{
			_stepInfo.setException(e);
		}
	}

	@Override
	public void abortUpload() throws Exception
	{
		Logger.logMessage(Logger.LogType.Debug, "abortUpload");
		this.abortCurrentDataTransfer(true);
	}

	private final FTPDataTransferListener _dataTransferListener = new FTPDataTransferListener()
	{
		@Override
		public void aborted()
		{
			_stepInfo.setDispatchStep(EmergencyDispatchStep.Cancelled);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
			deleteFileFromServer();
		}

		@Override
		public void completed()
		{
			_stepInfo.setDispatchStep(EmergencyDispatchStep.Disconnecting);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
			// A transfer that completes with a byte count different from the local size has its
			// remote copy deleted.
			if (_uploadedBytes != _fileSize)
			{
				deleteFileFromServer();				
			}			
		}

		@Override
		public void failed()
		{
			_stepInfo.setDispatchStep(EmergencyDispatchStep.Error);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
		}

		@Override
		public void started()
		{
			_stepInfo.setDispatchStep(EmergencyDispatchStep.Sending);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
		}

		@Override
		public void transferred(int transferredBytes)
		{
			_uploadedBytes += transferredBytes;

			// Integer percentage: 512 of 2048 bytes gives 51200 / 2048 = 25.
			_stepInfo.setProgress((_uploadedBytes * 100) / _fileSize);
			_emergencyDispatchStepChanged.onChanged(_stepInfo);
		}
	};
	
	protected void deleteFileFromServer()
	{
		if (_currentFile != null)
		{
			try
			{
				this.deleteFile(_currentFile.getName());
				this.disconnect(true);
			}
			catch (Exception e)
			{
				ExceptionHandler.logException(e);
			}
		}
	}
}
