package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * With the smart-card policy on, an https download refused with 403 is queued for the card and
 * runs again presenting the card's keys. The server's certificate is made here with keytool and
 * put in the trust store of the host's TLS, the JVM's (Conscrypt, which Robolectric may use
 * instead, trusts no store here), as a device's store would hold it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmartCardTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    private static final String POLICY = "knox.smartcard.browser.authentication";
    private static final String PASSWORD = "changeit";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;

    @Before
    public void setUp() throws Exception {
        File store = new File(mFolder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        mServer = new TestServer(https);

        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(POLICY, "true");
        SecConstants.LOGV = true;
        Host.online();
    }

    @After
    public void tearDown() {
        mServer.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty(POLICY);
        SecConstants.LOGV = false;
    }

    @Test
    public void refusedHttpsDownloadRunsAgainWithTheCardKeys() {
        AtomicInteger asked = new AtomicInteger();
        mServer.on("/secure.txt", exchange -> TestServer.send(exchange,
                asked.incrementAndGet() == 1 ? 403 : 200, "text/plain", "for card holders".getBytes()));

        Uri row = Host.insert(Host.request(mServer.url("/secure.txt")));
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(2, asked.get());
        assertTrue(ShadowLog.getLogsForTag("DownloadCACManager").stream()
                .anyMatch(log -> log.msg.contains("chooseClientAlias")));
    }
}
