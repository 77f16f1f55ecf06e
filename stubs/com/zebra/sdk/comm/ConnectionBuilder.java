// Stands in for Zebra Link-OS SDK's ConnectionBuilder: "TCP:host[:port]" is a socket; "BT:address" goes where the system property zebra.bluetooth.target says ("tcp:host:port" or a file path).
package com.zebra.sdk.comm;

public final class ConnectionBuilder
{
    static final String BLUETOOTH_TARGET = "zebra.bluetooth.target";
    private static final int DEFAULT_PORT = 9100;

    private ConnectionBuilder()
    {
    }

    public static Connection build(String description) throws ConnectionException
    {
        int colon = description.indexOf(':');
        String type = (colon < 0) ? "" : description.substring(0, colon).toUpperCase();
        String address = description.substring(colon + 1);
        Connection connection;
        if (type.equals("TCP"))
        {
            int portColon = address.lastIndexOf(':');
            String host = (portColon < 0) ? address : address.substring(0, portColon);
            int port = (portColon < 0) ? DEFAULT_PORT : Integer.parseInt(address.substring(portColon + 1).trim());
            connection = new TargetConnection(description, host, port, null);
        }
        else if (type.equals("BT"))
        {
            String target = System.getProperty(BLUETOOTH_TARGET);
            if ((target == null) || target.isEmpty())
            {
                throw new ConnectionException("No Bluetooth link to " + address);
            }
            else if (target.startsWith("tcp:"))
            {
                String hostPort = target.substring(4);
                int portColon = hostPort.lastIndexOf(':');
                connection = new TargetConnection(description, hostPort.substring(0, portColon),
                        Integer.parseInt(hostPort.substring(portColon + 1)), null);
            }
            else
            {
                connection = new TargetConnection(description, null, 0, target);
            }
        }
        else
        {
            // Only the TCP and BT prefixes are recognised here, and everything else fails; the
            // real builder also accepts other connection types, such as TCP_MULTI.
            throw new ConnectionException("Unsupported connection: " + description);
        }

        return connection;
    }
}
