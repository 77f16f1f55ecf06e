package mobile.touch.service.systemclockguard;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP (RFC 4330) client asking one server for the current time over UDP.
 */
public class SntpClient
{
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;

    /**
     * Sends an SNTP request to the given host and processes the response.
     *
     * @param host host name of the server.
     * @param timeout network timeout in milliseconds.
     * @return true if the transaction was successful.
     */
    public boolean requestTime(String host, int timeout)
    {
        DatagramSocket socket = null;

        try
        {
            InetAddress address = InetAddress.getByName(host);

            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();

            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            if (leap == NTP_LEAP_NOSYNC || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum < 1 || stratum > NTP_STRATUM_MAX || transmitTime == 0)
            {
                return false;
            }

            // Czas podróży pakietu bez czasu obsługi na serwerze oraz przesunięcie zegara lokalnego.
            long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            mRoundTripTime = roundTripTime;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }

        return true;
    }

    /**
     * @return time in milliseconds computed from the last NTP transaction.
     */
    public long getNtpTime()
    {
        return mNtpTime;
    }

    /**
     * @return value of SystemClock.elapsedRealtime() at the moment of the last NTP response.
     */
    public long getNtpTimeReference()
    {
        return mNtpTimeReference;
    }

    /**
     * @return round trip time of the last NTP transaction in milliseconds.
     */
    public long getRoundTripTime()
    {
        return mRoundTripTime;
    }

    private static long read32(byte[] buffer, int offset)
    {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /**
     * Reads an NTP time stamp (seconds and fraction since 1900) as milliseconds since 1970.
     */
    private static long readTimeStamp(byte[] buffer, int offset)
    {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);

        if (seconds == 0 && fraction == 0)
        {
            return 0;
        }

        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    /**
     * Writes milliseconds since 1970 as an NTP time stamp.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time)
    {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        long fraction = (milliseconds << 32) / 1000L;

        for (int shift = 24; shift >= 0; shift -= 8)
        {
            buffer[offset++] = (byte) (seconds >> shift);
        }

        for (int shift = 24; shift >= 0; shift -= 8)
        {
            buffer[offset++] = (byte) (fraction >> shift);
        }
    }
}
