// Stand-in for the NTP servers the app asks for the time (SntpClient): an SNTP (RFC 4330) server on this machine, packets through Apache commons-net.
package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Answers each request with this machine's time moved by srv_Clock.OffsetSeconds of the store, so
 * that a test can stand for a device whose clock is that much wrong.
 */
public class TimeServer implements Runnable
{
	private final Store _store;
	private final DatagramSocket _socket;

	public TimeServer(Store store, DatagramSocket socket)
	{
		_store = store;
		_socket = socket;
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				NtpV3Packet request = new NtpV3Impl();
				DatagramPacket datagram = request.getDatagramPacket();
				_socket.receive(datagram);
				long now = System.currentTimeMillis() + offsetSeconds() * 1000L;
				NtpV3Packet answer = new NtpV3Impl();
				answer.setMode(NtpV3Packet.MODE_SERVER);
				answer.setVersion(NtpV3Packet.VERSION_3);
				answer.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
				answer.setStratum(1);
				answer.setReferenceId(0x4C4F434C);
				answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
				answer.setReceiveTimeStamp(TimeStamp.getNtpTime(now));
				answer.setReferenceTime(TimeStamp.getNtpTime(now));
				answer.setTransmitTime(TimeStamp.getNtpTime(now));
				DatagramPacket reply = answer.getDatagramPacket();
				reply.setSocketAddress(datagram.getSocketAddress());
				_socket.send(reply);
			}
			catch (Exception ex)
			{
				System.out.println("ntp error: " + ex);
			}
		}
	}

	private long offsetSeconds() throws Exception
	{
		List<Object[]> rows = _store.query("select OffsetSeconds from srv_Clock");
		return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).longValue();
	}
}
