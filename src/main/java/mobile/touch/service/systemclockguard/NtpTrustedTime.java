package mobile.touch.service.systemclockguard;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

/**
 * Access to the ntp service instead of using the local device's clock.
 */
public class NtpTrustedTime
{

    private static final int ONE_SERVER_TIMEOUT = 2 * 1000;
    
    private static final int ALL_SERVERS_TIMEOUT = 10 * 1000;
    
    private static NtpTrustedTime sSingleton;

    private String[] mNtpServers;
    
    private long mCachedNtpTime;
    private long mCachedNtpElapsedRealtime;
    private long mCachedNtpCertainty;
    private boolean mHasCache;
    
    private boolean mCheckAllServers = false;
    
    private static final int SERVERS_COUNT = 12;

    private NtpTrustedTime(String[] serversList) 
    {
        mNtpServers = serversList;
    }
    
    private static String[] createServersList(Context context)
    {
        String[] ntpServers = new String[SERVERS_COUNT];
        
        int defaultServerId = Resources.getSystem().getIdentifier(
                "config_ntpServer", "string", "android");
        String defServ = defaultServerId == 0 ? null : Resources.getSystem().getString(defaultServerId);
        
        if (defServ == null) 
        {
            defServ = "2.android.pool.ntp.org";
        }
        
        ntpServers[0] = defServ;
        
        ntpServers[1] = "ntp.certum.pl";
        ntpServers[2] = "ntp1.tp.pl";
        ntpServers[3] = "ntp2.tp.pl";
        ntpServers[4] = "tempus1.gum.gov.pl";
        ntpServers[5] = "tempus2.gum.gov.pl";
        ntpServers[6] = "info.cyf-kr.edu.pl";
        ntpServers[7] = "ntp.icm.edu.pl";
        ntpServers[8] = "ntp.nask.pl";
        ntpServers[9] = "ntp.us.edu.pl";
        ntpServers[10] = "time.atman.pl";
        ntpServers[11] = "vega.cbk.poznan.pl";       
        
        return ntpServers;
    }
    
    /**
     * Get singleton instance.
     */
    public static synchronized NtpTrustedTime getInstance(Context context)
    {
        if (sSingleton == null) 
        {
            String [] serversList = createServersList(context);
            
            sSingleton = new NtpTrustedTime(serversList);
        }

        return sSingleton;
    }

    public long currentTimeMillis()
    {
        if (!mHasCache) 
        {
            throw new IllegalStateException("Missing authoritative time source");
        }

        return mCachedNtpTime + getCacheAge();
    }

    /**
     * Forces a refresh of the current time from the trusted time source.
     * See if any of the correct time servers respond with correct time.
     */
    public boolean forceRefresh() 
    {
        boolean result = false;

        if (mNtpServers != null && mNtpServers.length > 0) 
        {
            SntpClient client = new SntpClient();
            
            int serversCheckCount;
            
            if (mCheckAllServers)
            {
            	serversCheckCount = SERVERS_COUNT;
            }
            else
            {
            	serversCheckCount = 1;
            }
            
            int timeout;
            if (mCheckAllServers)
            {
            	timeout = ALL_SERVERS_TIMEOUT;
            }
            else
            {
            	timeout = ONE_SERVER_TIMEOUT;
            }
            
            for (int i = 0; (!result && i < serversCheckCount); i++) 
            {
            	String server = mNtpServers[i];
            	
            	if (server != null && !server.isEmpty() && client.requestTime(server, timeout)) 
                {
                    result = true;
                    mHasCache = true;

                    mCachedNtpTime = client.getNtpTime();
                    mCachedNtpElapsedRealtime = client.getNtpTimeReference();
                    mCachedNtpCertainty = client.getRoundTripTime() / 2;
                }
            }
        }

        
        return result;
    }

    /** @return time since last sync, or Long.MAX_VALUE if never synced. */
    public long getCacheAge() 
    {
        if (mHasCache) 
        {
            return SystemClock.elapsedRealtime() - mCachedNtpElapsedRealtime;
        } 
        else 
        {
            return Long.MAX_VALUE;
        }
    }

    /**
     * @return certainty of sample, or Long.MAX_VALUE if never synced.
     */
    public long getCacheCertainty() 
    {
        if (mHasCache) 
        {
            return mCachedNtpCertainty;
        }
        
        else 
        {
            return Long.MAX_VALUE;
        }
    }

    public long getCachedNtpTime() 
    {
        return mCachedNtpTime;
    }

    public long getCachedNtpTimeReference() 
    {
        return mCachedNtpElapsedRealtime;
    }

    public boolean hasCache() 
    {
        return mHasCache;
    }
    
    /**
     * Jeżeli true to komunikacja z serwerem czasu będzie odpytywać do 12 serwerów naraz
     * i za każdym razem trzeba poczekać 10s. W efekcie komunikacja ma czekać max 120s.
     * Jeżeli komunikacja ma blokować okieno progress dialoga a ta ma niedostępny czas to musi
     * on czekać 2 minuty. 
     * Jeżeli false to wykonywane jest tylko jedno odwołanie do loklalnego serwera, na którym
     * skonfigurowany jest klient.
     */
    public void setCheckAllServers(boolean checkAllServers)
    {
    	mCheckAllServers = checkAllServers;
    }
}
