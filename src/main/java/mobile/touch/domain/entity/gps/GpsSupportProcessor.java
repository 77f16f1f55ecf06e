/*
 * Wraps one GpsSupport job so it can be registered with GpsSupportManager, started once, and its
 * result passed on to an optional listener. The inner callback is handed to the GpsSupport before
 * it runs. The complete and terminate callbacks release the job and detach it from its
 * TouchActivity. The continueInBackground callback only notifies the listener. The listener is
 * dropped after one notification.
 */
package mobile.touch.domain.entity.gps;

import android.content.Context;

import zallatia.common.GpsJobComplete;

import mobile.touch.core.activity.TouchActivity;

public class GpsSupportProcessor
{

    private GpsSupport _gpsSupport = null;

    private boolean _isProcessing = false;

    private GpsJobComplete _gpsSupportProcessorComplete;

    /**
     * Callback given to the GpsSupport; each of its events is relayed to
     * _gpsSupportProcessorComplete, which is then nulled so the listener fires at most once.
     */
    private GpsJobComplete _gpsJobComplete = new GpsJobComplete()
    {

        @Override
        public void complete() throws Exception
        {
            // Releases the job before notifying, so the listener already sees the processor
            // detached and not processing.
            afterDone();

            completeEvent();
        }

        @Override
        public void continueInBackground() throws Exception
        {
            // Unlike complete, this keeps _gpsSupport and _isProcessing set, so process stays
            // blocked while the job continues.
            completeEvent();
        }

        @Override
        public void terminate() throws Exception
        {
            afterDone();

            if (_gpsSupportProcessorComplete != null)
            {
                _gpsSupportProcessorComplete.terminate();

                _gpsSupportProcessorComplete = null;
            }
        }

        private void completeEvent() throws Exception
        {
            if (_gpsSupportProcessorComplete != null)
            {
                _gpsSupportProcessorComplete.complete();

                _gpsSupportProcessorComplete = null;
            }
        }
    };

    public GpsSupportProcessor(GpsSupport gpsSupport)
    {
        _gpsSupport = gpsSupport;

        // Must follow the assignment above, because getContextEntity reads _gpsSupport; with a
        // null gpsSupport, registration uses a null entity.
        GpsSupportManager.getInstance(getContextEntity()).addGpsSupportTask(this);
    }

    public void setGpsJobComplete(GpsJobComplete gpsJobComplete)
    {
        _gpsSupportProcessorComplete = gpsJobComplete;
    }

    public void process() throws Exception
    {
        // Prevents a second start while a job is running; after afterDone, processCurrent does
        // nothing because _gpsSupport is null.
        if (!_isProcessing)
        {
            processCurrent();
        }
    }

    public void cancelProcessing() throws Exception
    {
        if (_gpsSupport != null)
        {
            _gpsSupport.stopProcessing();
        }
    }

    public Object getContextEntity()
    {
        Object result = null;

        if (_gpsSupport != null)
        {
            result = _gpsSupport.getContextEntity();
        }

        return result;
    }

    public void clearContext()
    {
        if (_gpsSupport != null)
        {
            _gpsSupport.setContext(null);
        }
    }

    private void afterDone()
    {
        if (_gpsSupport != null)
        {
            Context context = _gpsSupport.getContext();

            if (context instanceof TouchActivity)
            {
                TouchActivity activity = (TouchActivity) context;

                activity.removeGpsSupport(this);
            }

            _isProcessing = false;

            // Once cleared, process, cancelProcessing, clearContext and getContextEntity become
            // no-ops or return null, so a processor cannot be reused.
            _gpsSupport = null;
        }
    }

    private void processCurrent() throws Exception
    {
        if (_gpsSupport != null)
        {
            _isProcessing = true;

            // The callback is set before process so that a job finishing inside process still
            // reports back.
            _gpsSupport.setGpsJobComplete(_gpsJobComplete);

            _gpsSupport.process();
        }
    }
}
