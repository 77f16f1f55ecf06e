/*
 * Interface without members, so implementing it, as AdapterParameters does, needs no methods.
 */
package zallatia.controls.multirowlist.adapter;

public interface IAdapterParameters
{
}
