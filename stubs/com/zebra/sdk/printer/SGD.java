// Stands in for Zebra Link-OS SDK's SGD: "! U1 getvar/setvar" commands; a printer that does not answer reads back what was set on it.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SGD
{
    private static final int REPLY_TIMEOUT = 500;
    private static final Map<String, Map<String, String>> SETTINGS = new ConcurrentHashMap<>();

    private SGD()
    {
    }

    public static void SET(String setting, String value, Connection connection) throws ConnectionException
    {
        connection.write(("! U1 setvar \"" + setting + "\" \"" + value + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
        settings(connection).put(setting, value);
    }

    public static String GET(String setting, Connection connection) throws ConnectionException
    {
        connection.write(("! U1 getvar \"" + setting + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
        String reply = new String(connection.read(REPLY_TIMEOUT), StandardCharsets.US_ASCII).trim();
        if (reply.isEmpty())
        {
            // An empty reply gives the value SET last stored for a connection with equal toString
            // text, or null; the SDK returns only the printer's reply.
            return settings(connection).get(setting);
        }

        if ((reply.length() >= 2) && reply.startsWith("\"") && reply.endsWith("\""))
        {
            reply = reply.substring(1, reply.length() - 1);
        }

        return reply;
    }

    private static Map<String, String> settings(Connection connection)
    {
        return SETTINGS.computeIfAbsent(connection.toString(), key -> new ConcurrentHashMap<>());
    }
}
