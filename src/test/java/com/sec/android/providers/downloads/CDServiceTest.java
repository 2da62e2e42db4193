/*
 * Drives rows through CDDownloadService, started by hand, and checks that the rows reach the
 * expected statuses. Each insert asks the provider to start SecDownloadService, so
 * insertForCDService takes that start off the recorded queue, and requestThroughCDService then
 * starts CDDownloadService in its place. setUp serves /old.txt from the test server, and the tests
 * wait on row state through Host.await. The cases cover a plain fetch, a package refused after
 * fetch, a download descriptor, a pass that gets no cursor, and a retry alarm that leads back to
 * the older service.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older download service, started explicitly, drives a row through the same helpers. */
@RunWith(RobolectricTestRunner.class)
public class CDServiceTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void setUp() throws Exception {
        mServer.serve("/old.txt", 200, "text/plain", "older service".getBytes());
    }

    /** Inserts a request, taking away the start of the service the provider asks for. */
    private static Uri insertForCDService(ContentValues request) {
        Uri row = Host.insert(request);
        // getNextStartedService removes the recorded start, so later checks of started services
        // see only what came after; the assertion fails if the insert asked for any other service.
        Intent asked = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SecDownloadService.class.getName(), asked.getComponent().getClassName());
        return row;
    }

    /** Inserts a request and starts the older service in place of the one the provider asks for. */
    private Uri requestThroughCDService(ContentValues request) {
        Uri row = insertForCDService(request);
        // The explicit start is what hands the row inserted above to CDDownloadService.
        Host.app().startService(new Intent(Host.app(), CDDownloadService.class));
        return row;
    }

    private Uri requestThroughCDService() {
        return requestThroughCDService(Host.request(mServer.url("/old.txt")));
    }

    @Test
    public void explicitlyStartedServiceDownloadsAndSaves() {
        String type = "application/vnd.android.package";
        // With a viewer registered for the package type, the refusal checked below cannot come
        // from the lack of a viewer.
        Host.addViewer(type);
        mServer.serve("/app.apk", 200, type, "not a package".getBytes());
        // For this row only the start request is removed; no service is started on its behalf
        // here.
        Uri corrupt = insertForCDService(Host.request(mServer.url("/app.apk")));
        Uri row = requestThroughCDService();
        // The row ends at status 202, state 10, and its title comes from the last path segment of
        // /old.txt.
        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(10, (int) done.getAsInteger("state"));
        assertEquals("old.txt", done.getAsString("title"));
        // A package that does not parse is refused once fetched.
        ContentValues refused = Host.await(corrupt, Host.state(9, 10));
        assertEquals(406, (int) refused.getAsInteger("status"));
        assertEquals(9, (int) refused.getAsInteger("state"));
    }

    @Test
    public void descriptorIsReadByTheOlderService() throws Exception {
        File saved = File.createTempFile("descriptor", ".dd");
        // The size stands on its own line; the object URL is relative and has a query.
        Files.writeString(saved.toPath(), "<?xml version=\"1.0\"?>\n"
                + "<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">\n"
                + "  <type>image/png</type>\n  <size>\n    10\n  </size>\n"
                + "  <objectURI>get?id=7</objectURI>\n</media>\n");
        ContentValues request = Host.request(mServer.url("/media/object.dd"));
        // downloadmethod 1, status 181 and entity pointing at the saved file describe a saved
        // descriptor, as the rows in DescriptorTest do.
        request.put("downloadmethod", 1);
        request.put("status", 181);
        request.put("entity", saved.getPath());

        // The relative objectURI get?id=7 is resolved against /media/object.dd to give
        // /media/get?id=7, and the whitespace around 10 is dropped to give dd_contentSize 10.
        ContentValues accepted = Host.await(requestThroughCDService(request), Host.state(1, 6, 9, 10));
        assertEquals(182, (int) accepted.getAsInteger("status"));
        assertEquals(10, (int) accepted.getAsInteger("dd_contentSize"));
        assertEquals(mServer.url("/media/get?id=7"), accepted.getAsString("uri"));
    }

    @Test
    public void passThatGetsNoCursorLeavesLaterPassesToRun() {
        // The next pass over the rows gets no cursor. awaitPasses lets that pass end, and touching
        // the row afterwards must lead to a pass that completes the download.
        Host.answerNextPassWithoutCursor();
        Uri row = requestThroughCDService();
        Host.runServices();
        Host.awaitPasses();

        Host.touch(row);
        ContentValues done = Host.await(row, Host.state(9, 10));
        assertEquals(202, (int) done.getAsInteger("status"));
    }

    @Test
    public void retryAlarmWakesTheOlderReceiverWhichStartsTheOlderService() throws Exception {
        // With no network the fetch ends at status 193 and the service stops, leaving an alarm for
        // fireAlarm to deliver.
        Host.setNetwork(false);
        Uri row = requestThroughCDService();
        Host.await(row, v -> v.getAsInteger("status") == 193);
        Host.awaitStopped(CDDownloadService.class);

        Intent wakeup = Host.fireAlarm();
        assertEquals(CDDownloadReceiver.class.getName(), wakeup.getComponent().getClassName());
        // The receiver woken by the alarm must have started CDDownloadService rather than
        // SecDownloadService.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(CDDownloadService.class.getName(), started.getComponent().getClassName());
    }
}
