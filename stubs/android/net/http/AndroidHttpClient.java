/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android 15 host no longer carries,
 * with the vendor's newInstance(userAgent, Context, KeyManager[]) whose https connections present
 * client certificates from those key managers. It hands on to Apache HttpClient: every request
 * carries the user agent, redirects are left to the caller, and a default proxy set in getParams()
 * with ConnRouteParams is honoured.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        mDelegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return newInstance(userAgent, null, null);
    }

    /**
     * The context argument is ignored here. The public AndroidHttpClient.newInstance(String,
     * Context) builds an SSL session cache from a non-null context, and it has no overload that
     * takes key managers.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context, KeyManager[] keyManagers) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);

        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", 443, new TlsSocketFactory(keyManagers)));
        return new AndroidHttpClient(new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params));
    }

    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }

    /**
     * TLS sockets from the host's default trust, presenting the given key managers' client
     * certificates, with the server's name checked against its certificate.
     */
    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {
        private final SSLSocketFactory mFactory;

        TlsSocketFactory(KeyManager[] keyManagers) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, null, null);
                mFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public Socket createSocket(HttpParams params) throws IOException {
            return mFactory.createSocket();
        }

        public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpParams params) throws IOException {
            if (socket == null) {
                socket = createSocket(params);
            }
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return handshake((SSLSocket) socket);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
                throws IOException {
            return handshake((SSLSocket) mFactory.createSocket(socket, target, port, true));
        }

        public boolean isSecure(Socket socket) {
            return true;
        }

        private static Socket handshake(SSLSocket socket) throws IOException {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            return socket;
        }
    }
}
