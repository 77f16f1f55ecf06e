/*
 * Callback with three outcomes, each of which may throw any Exception.
 */
package zallatia.common;

public interface GpsJobComplete {
	void complete() throws  Exception;
	void terminate() throws Exception;
	void continueInBackground() throws Exception ;
}
