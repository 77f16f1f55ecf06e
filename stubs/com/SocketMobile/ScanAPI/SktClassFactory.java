// Stands in for SocketMobile ScanAPI's SktClassFactory: a ScanAPI with no scanner attached (waits time out, no device opens).
package com.SocketMobile.ScanAPI;

public final class SktClassFactory
{
    private static final long NO_ERROR = 0;
    private static final long WAIT_TIMEOUT = 1;
    private static final long NOT_INITIALIZED = -1;
    private static final long DEVICE_NOT_FOUND = -2;

    private SktClassFactory()
    {
    }

    public static ISktScanApi createScanApiObject()
    {
        return new ISktScanApi()
        {
            private volatile boolean _open;

            @Override
            public long Open(String deviceName)
            {
                this._open = true;
                return NO_ERROR;
            }

            @Override
            public long Close()
            {
                boolean wasOpen = this._open;
                this._open = false;
                return wasOpen ? NO_ERROR : NOT_INITIALIZED;
            }

            @Override
            public long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMillis)
            {
                if (!this._open)
                {
                    return NOT_INITIALIZED;
                }

                try
                {
                    Thread.sleep(timeoutMillis);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                return WAIT_TIMEOUT;
            }

            @Override
            public long ReleaseScanObject(ISktScanObject scanObject)
            {
                return NO_ERROR;
            }
        };
    }

    public static ISktScanDevice createDeviceObject(ISktScanApi scanApi)
    {
        return new ISktScanDevice()
        {
            @Override
            public long Open(String deviceGuid)
            {
                return DEVICE_NOT_FOUND;
            }

            @Override
            public long Close()
            {
                return NOT_INITIALIZED;
            }
        };
    }
}
