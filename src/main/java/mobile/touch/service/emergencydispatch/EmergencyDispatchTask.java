/*
 * Runs one emergency dispatch off the UI thread. It generates the file for the container, obtains
 * a sender for its send method and authorization, uploads, and deletes the local file on success.
 * Sender progress goes through _stepChanged into publishProgress, and onProgressUpdate forwards it
 * on the UI thread to the listener given to the constructor. One step info object is published
 * repeatedly, so the listener sees its state when the update is handled, not when it was
 * published.
 */
package mobile.touch.service.emergencydispatch;

import android.os.AsyncTask;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;

import java.io.File;

import mobile.touch.domain.entity.emergencydispatch.FileGeneratorContainer;

public class EmergencyDispatchTask extends AsyncTask<Void, EmergencyDispatchStepInfo, Boolean> 
{
	private final EntityData _entityData;
	private final FileGeneratorContainer _container;
	private final OnEmergencyDispatchStepChanged _emergencyDispatchStepChanged;
	private IFileSender _sender;

    public EmergencyDispatchTask(FileGeneratorContainer container, EntityData entityData, OnEmergencyDispatchStepChanged emergencyDispatchStepChanged)
    {
        this._container = container;
        this._entityData = entityData;
        this._emergencyDispatchStepChanged = emergencyDispatchStepChanged;
    }

    private final OnEmergencyDispatchStepChanged _stepChanged = new OnEmergencyDispatchStepChanged()
    {
        @Override
        public void onChanged(EmergencyDispatchStepInfo printStepInfo)
        {
            publishProgress(printStepInfo);
        }
    };

	@Override
    protected Boolean doInBackground(Void... args0)
    {
		
		File file = null;
		EmergencyDispatchStepInfo stepInfo = new EmergencyDispatchStepInfo();
		
        try
        {        
        	stepInfo.setDispatchStep(EmergencyDispatchStep.FileGeneration);
    		file = FileGenerator.getInstance().generateFile(_container, _entityData);        	
        	stepInfo.setDispatchStep(EmergencyDispatchStep.ConnectionCheck);
			publishProgress(stepInfo);
			_sender = FileSenderFactory.getSender(_container.getSendMethod(), _stepChanged, stepInfo, _container.getAuthorization());
			
			if (_sender.uploadFile(file))
			{
				// The local file is removed only after the sender reports success.
				file.delete();
				stepInfo.setDispatchStep(EmergencyDispatchStep.Finished);
				publishProgress(stepInfo);				
			}
			else
			{
				stepInfo.setDispatchStep(EmergencyDispatchStep.Error);
				publishProgress(stepInfo);
			}			
		}
        catch (Exception e)
        {
    		// The failure is recorded on the step info and published so the listener learns of it.
    		stepInfo.setException(e);
    		ExceptionHandler.logException(e);
    		publishProgress(stepInfo);
			_sender = null;
    	} 
        
        // True means a file was generated, even when the upload then failed or threw.
        return file != null;
    }
    
    @Override
    protected void onCancelled(Boolean aBoolean)
    {
    	super.onCancelled(aBoolean);
    	
    	try
		{
			_sender.abortUpload();
		}
    	catch (Exception e)
		{
			// A new step info is needed here because the task's own object exists only inside
			// doInBackground.
			EmergencyDispatchStepInfo stepInfo = new EmergencyDispatchStepInfo();
			
			stepInfo.setException(e);
			ExceptionHandler.logException(e);
			
			publishProgress(stepInfo);
		}
    }
    
    @Override
    protected void onProgressUpdate(EmergencyDispatchStepInfo... values)
    {    	
    	EmergencyDispatchStepInfo stepInfo = values[0];
        
    	// Cancellation is checked on each update on the UI thread. The upload is aborted and the
    	// step marked Cancelled before the listener is told.
    	if(isCancelled())
    	{        
	        try
	        {
				_sender.abortUpload();
	        	stepInfo.setDispatchStep(EmergencyDispatchStep.Cancelled);
			}
	        catch (Exception e)
			{
	        	stepInfo.setException(e);
				ExceptionHandler.handleException(e);
			}	        
    	}
    	
    	_emergencyDispatchStepChanged.onChanged(stepInfo);
	}
}
