// Stands in for osmdroid's ResourceProxy: where overlays take their resources from.
package org.osmdroid;

public interface ResourceProxy
{
}
