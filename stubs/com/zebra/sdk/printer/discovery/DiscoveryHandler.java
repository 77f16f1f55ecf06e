// Stands in for Zebra Link-OS SDK's DiscoveryHandler: receives the printers a discovery finds.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler
{
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
