/*
 * Builds a new Apache HttpClient on each call. Protocol and timeout parameters are set first, then
 * the http and https schemes are registered, and both go into a single-connection manager that the
 * returned client uses.
 */
package neon.core.service;

import neon.core.Configuration;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientCreator
{
    /**
     * Tworzy klienta HTTP/HTTPS z limitem czasu połączenia z konfiguracji. Certyfikat serwera
     * sprawdzany jest domyślnym magazynem zaufanych certyfikatów.
     */
    public static HttpClient getNewHttpClient()
    {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // The same configured value is used here as the connect timeout and on the next line as
        // the socket read timeout, so a stalled connect or read each fails after that interval.
        HttpConnectionParams.setConnectionTimeout(params, Configuration.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(params, Configuration.getConnectionTimeout());

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // SingleClientConnManager keeps one connection at a time, so each returned client serves
        // one request at a time rather than parallel calls.
        ClientConnectionManager connectionManager = new SingleClientConnManager(params, registry);

        return new DefaultHttpClient(connectionManager, params);
    }
}
