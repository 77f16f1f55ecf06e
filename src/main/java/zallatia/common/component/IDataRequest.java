/*
 * Describes one level of a data request. Parent and sub-level links let requests form a chain that
 * can be walked in both directions, and `getLastLevelDataRequest` gives the deepest level.
 */
package zallatia.common.component;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

public interface IDataRequest
{
    public int getComponentDataRequestId();

    /**
     * Boxed `Integer` return, so the source type may be null when absent.
     */
    public Integer getDataProvidedSourceTypeId();

    public boolean isRequired();

    public Integer getActionTypeId();

    /**
     * `contextData` must not be null; the target is resolved from it.
     */
    public Object getRequestTarget(@NonNull EntityData contextData) throws LibraryException;

    public DataRequestType getDataRequestType();

    public IDataRequest getParentDataRequest();

    public void setParentDataRequest(IDataRequest value);

    public IDataRequest getSubLevelDataRequest();

    public void setSubLevelDataRequest(IDataRequest value);

    public IDataRequest getLastLevelDataRequest();
}
