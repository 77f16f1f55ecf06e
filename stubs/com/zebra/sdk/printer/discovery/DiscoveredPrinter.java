// Stands in for Zebra Link-OS SDK's DiscoveredPrinter: a printer's address and what discovery learnt of it.
package com.zebra.sdk.printer.discovery;

import java.util.Map;

public class DiscoveredPrinter
{
    public final String address;
    private final Map<String, String> _discoveryData;

    DiscoveredPrinter(String address, Map<String, String> discoveryData)
    {
        this.address = address;
        this._discoveryData = discoveryData;
    }

    public Map<String, String> getDiscoveryDataMap()
    {
        return this._discoveryData;
    }
}
