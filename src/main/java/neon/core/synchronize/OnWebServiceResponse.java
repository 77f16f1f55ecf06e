/*
 * Listener that NetworkTask calls with onOk, or with onError and a message and code that may be
 * null.
 */
package neon.core.synchronize;

public interface OnWebServiceResponse
{
	void onOk() throws Exception;
	void onError(String errorMessage, Integer errorCode) throws Exception;
}
