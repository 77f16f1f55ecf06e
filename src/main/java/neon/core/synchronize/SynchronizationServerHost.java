/*
 * Mutable holder for a server's host name, IP address and port, each null until its setter is
 * called.
 */
package neon.core.synchronize;

public class SynchronizationServerHost 
{
	private String _host;
	
	private String _ip;
	
	private Integer _port;
	
	public String getHost() 
	{
		return _host;
	}

	public void setHost(String host) 
	{
		this._host = host;
	}

	public void setIp(String ip) 
	{
		this._ip = ip;
	}

	public Integer getPort() 
	{
		return _port;
	}

	public void setPort(Integer port) 
	{
		this._port = port;
	}
}
