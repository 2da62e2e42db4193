/*
 * Exercises OMA download descriptor handling. A client saves a DD file and inserts a row with
 * downloadmethod 1, status 181 and the file path in entity; the provider then parses it, fills the
 * dd_ columns and waits for the user's answer before fetching the object. dd and el build the
 * descriptor XML, save writes it to a temp file, and insertDescriptor inserts the row. parse
 * instead runs SecDescriptionParser directly on a SecDownloadInfo for the inserted row and returns
 * the row afterwards. yes answers for the user by setting status 190. The tests check accepted and
 * refused DDs, the bodies posted to installNotifyURI, type slots, viewer checks and storage
 * checks.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DescriptorTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    @Rule
    public final TestServer mServer = new TestServer();

    /** A download descriptor with the OMA root and namespace around the given elements. */
    private static String dd(String... elements) {
        // Values from el are inserted as given, so callers must escape XML themselves, as with
        // &amp; in relativeObjectUrlKeepsItsQuery.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">\n");
        for (String element : elements) {
            xml.append("  ").append(element).append('\n');
        }
        return xml.append("</media>\n").toString();
    }

    private static String el(String name, Object value) {
        // The value goes through string concatenation, so an int size of 10 becomes
        // <size>10</size>.
        return "<" + name + ">" + value + "</" + name + ">";
    }

    /** The DD file a client saved after fetching it. */
    private static File save(String text) throws Exception {
        // createTempFile gives a unique name on each call, so several descriptors can exist in one
        // test.
        File file = File.createTempFile("descriptor", ".dd");
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** The row a client inserts for a DD it fetched from ddUrl and saved in a file. */
    private static Uri insertDescriptor(String ddUrl, File saved) {
        ContentValues values = Host.request(ddUrl);
        values.put("downloadmethod", 1);
        values.put("status", 181);
        values.put("entity", saved.getPath());
        return Host.insert(values);
    }

    /** Parses a DD straight through the parser, for a row whose DD came from ddUrl. */
    private static ContentValues parse(String ddUrl, String text) throws Exception {
        File saved = save(text);
        Uri row = insertDescriptor(ddUrl, saved);
        // The arguments carry the inserted row's id, the DD URL, status 181 and the saved path,
        // and the parser writes its results back to that row, which Host.row then reads.
        SecDownloadInfo info = new SecDownloadInfo((int) ContentUris.parseId(row), ddUrl, false,
                null, null, null, 0, 1, 0, 181, 0, 0, 0, 0L, null, null, null, null, null, null,
                -1, 0, null, false, 1, 0, null, null, saved.getPath(), 0);
        new SecDescriptionParser(info, saved.getPath(), Host.app()).ParseData();
        assertFalse("the parser deletes the DD file", saved.exists());
        return Host.row(row);
    }

    private String ddUrl() {
        return mServer.url("/media/object.dd");
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2x2 RGB image encoded by ImageIO gives real PNG bytes, whose length the tests use as
        // the declared size.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void yes(Uri row) {
        ContentValues values = new ContentValues();
        // The object is fetched only after this status change, as the check before yes shows.
        values.put("status", 190);
        Host.app().getContentResolver().update(row, values, null, null);
    }

    @Test
    public void descriptorIsParsedThenObjectFetchedSavedAndReported() throws Exception {
        byte[] body = png();
        mServer.serve("/media/picture.png", 200, "image/png", body);
        mServer.serve("/notify", 200, null, new byte[0]);
        // The DD declares two types and a size equal to the body length, and its relative
        // objectURI resolves against /media/picture.dd to /media/picture.png.
        File saved = save(dd(el("type", "image/png"), el("type", "image/jpeg"),
                el("size", body.length), el("objectURI", "picture.png"),
                el("installNotifyURI", mServer.url("/notify")), el("name", "holiday.png"),
                el("vendor", "Example Vendor"), el("description", "A small picture")));

        Uri row = insertDescriptor(mServer.url("/media/picture.dd"), saved);
        // Including state 1 lets the wait stop where the accepted DD waits for yes, before any
        // fetch.
        ContentValues accepted = Host.await(row, Host.state(1, 9, 10));

        assertEquals(182, (int) accepted.getAsInteger("status"));
        assertEquals(1, (int) accepted.getAsInteger("state"));
        String objectUrl = mServer.url("/media/picture.png");
        assertEquals(objectUrl, accepted.getAsString("uri"));
        assertEquals(objectUrl, accepted.getAsString("dd_objUrl"));
        assertEquals("image/png", accepted.getAsString("dd_primaryMimeType"));
        assertEquals("image/jpeg", accepted.getAsString("dd_SecondaryMimeType1"));
        assertEquals(body.length, (int) accepted.getAsInteger("dd_contentSize"));
        assertEquals(body.length, (int) accepted.getAsInteger("total_bytes"));
        // The DD name fills both hint and dd_fileName, and the file is later saved under that name
        // in the save path.
        assertEquals("holiday.png", accepted.getAsString("hint"));
        assertEquals("holiday.png", accepted.getAsString("dd_fileName"));
        assertEquals("Example Vendor", accepted.getAsString("dd_vendor"));
        assertEquals("A small picture", accepted.getAsString("dd_description"));
        assertEquals(mServer.url("/notify"), accepted.getAsString("dd_notifyurl"));
        assertFalse(saved.exists());
        assertTrue("nothing is fetched before the user's yes",
                mServer.requestsTo("/media/picture.png").isEmpty());

        yes(row);
        ContentValues done = Host.await(row, Host.state(9, 10));

        assertEquals(202, (int) done.getAsInteger("status"));
        assertEquals(10, (int) done.getAsInteger("state"));
        File file = new File(done.getAsString("_data"));
        assertEquals(new File(SecHelpers.GetSavePath(Host.app(), 0), "holiday.png"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Exactly one POST reaches the notify URL, with body 900 Success.
        List<TestServer.Request> reports = mServer.requestsTo("/notify");
        assertEquals(1, reports.size());
        assertEquals("POST", reports.get(0).method);
        assertEquals("900 Success", reports.get(0).body);
    }

    @Test
    public void objectIsCheckedAgainstTheDeclaredTypesAndSize() throws Exception {
        byte[] body = "0123456789".getBytes();
        mServer.serve("/media/third.gif", 200, "image/gif", body);
        mServer.serve("/media/undeclared.png", 200, "image/png", body);
        mServer.serve("/media/short.png", 200, "image/png", body);
        // Each DD gets its own notify path so that each outcome's report can be read separately.
        for (String path : new String[] { "/notify/third", "/notify/type", "/notify/size" }) {
            mServer.serve(path, 200, null, new byte[0]);
        }
        // Served as the third declared type: accepted.
        Uri third = insertDescriptor(ddUrl(), save(dd(el("type", "image/png"),
                el("type", "image/jpeg"), el("type", "image/gif"), el("size", body.length),
                el("objectURI", "third.gif"), el("installNotifyURI", mServer.url("/notify/third")))));
        // Served as a type the DD does not declare.
        Uri type = insertDescriptor(ddUrl(), save(dd(el("type", "image/jpeg"),
                el("size", body.length), el("objectURI", "undeclared.png"),
                el("installNotifyURI", mServer.url("/notify/type")))));
        // Served with another length than the DD declares.
        Uri size = insertDescriptor(ddUrl(), save(dd(el("type", "image/png"),
                el("size", body.length + 1), el("objectURI", "short.png"),
                el("installNotifyURI", mServer.url("/notify/size")))));
        // Each row is parsed and waiting before yes is sent, so the answer applies to a DD that
        // has already been accepted.
        for (Uri row : new Uri[] { third, type, size }) {
            Host.await(row, Host.state(1, 9, 10));
            yes(row);
        }

        for (Uri row : new Uri[] { type, size }) {
            ContentValues refused = Host.await(row, Host.state(9, 10));
            // Both the undeclared type and the length mismatch, 10 bytes served against 11
            // declared, end at 621, state 9, with no file left.
            assertEquals(621, (int) refused.getAsInteger("status"));
            assertEquals(9, (int) refused.getAsInteger("state"));
            String data = refused.getAsString("_data");
            assertTrue("no file is kept", data == null || !new File(data).exists());
        }
        assertEquals("905 Attribute mismatch", mServer.requestsTo("/notify/type").get(0).body);
        assertEquals("905 Attribute mismatch", mServer.requestsTo("/notify/size").get(0).body);
        ContentValues accepted = Host.await(third, Host.state(9, 10));
        assertEquals(202, (int) accepted.getAsInteger("status"));
        assertEquals(10, (int) accepted.getAsInteger("state"));
        assertEquals("900 Success", mServer.requestsTo("/notify/third").get(0).body);
    }

    @Test
    public void invalidDescriptorEnds601AndIsReportedWhereItNamesANotifyUrl() throws Exception {
        mServer.serve("/notify", 200, null, new byte[0]);
        // Text that is not XML ends at 601; it names no notify URL, so the only report to /notify
        // comes from the noSize row.
        Uri notXml = insertDescriptor(ddUrl(), save("this is not a descriptor"));
        // No size: invalid, but its notify URL was read.
        Uri noSize = insertDescriptor(ddUrl(), save(dd(el("type", "image/png"),
                el("objectURI", "picture.png"), el("installNotifyURI", mServer.url("/notify")))));
        // A size that is no number stops the parse after the notify URL was read.
        mServer.serve("/notify/unparsed", 200, null, new byte[0]);
        // installNotifyURI comes before size here, so it is read before the size fails to parse.
        Uri unparsed = insertDescriptor(ddUrl(), save(dd(el("installNotifyURI",
                mServer.url("/notify/unparsed")), el("size", "many"))));

        ContentValues bad = Host.await(notXml, Host.state(9, 10));
        assertEquals(601, (int) bad.getAsInteger("status"));
        assertEquals(9, (int) bad.getAsInteger("state"));
        ContentValues reported = Host.await(noSize, Host.state(9, 10));
        assertEquals(601, (int) reported.getAsInteger("status"));
        assertEquals(9, (int) reported.getAsInteger("state"));
        List<TestServer.Request> reports = mServer.requestsTo("/notify");
        assertEquals(1, reports.size());
        assertEquals("906 Invalid descriptor", reports.get(0).body);
        // None of the invalid descriptors leads to a fetch of an object.
        assertTrue(mServer.requestsTo("/media/picture.png").isEmpty());
        ContentValues unreadable = Host.await(unparsed, Host.state(9, 10));
        assertEquals(601, (int) unreadable.getAsInteger("status"));
        assertEquals("906 Invalid descriptor", mServer.requestsTo("/notify/unparsed").get(0).body);
    }

    @Test
    public void relativeObjectUrlKeepsItsQuery() throws Exception {
        // &amp; is XML escaping, so the parsed objectURI holds a plain & and resolves to
        // /media/get?id=7&size=small with the whole query kept.
        ContentValues row = parse(ddUrl(), dd(el("type", "image/png"), el("size", 10),
                el("objectURI", "get?id=7&amp;size=small")));
        assertEquals(182, (int) row.getAsInteger("status"));
        assertEquals(mServer.url("/media/get?id=7&size=small"), row.getAsString("uri"));
    }

    @Test
    public void rootOtherThanMediaIsInvalid() throws Exception {
        // The DD is rooted at object instead of media but is otherwise well formed, and it is
        // still refused with 601.
        ContentValues row = parse(ddUrl(), "<?xml version=\"1.0\"?>\n"
                + "<object xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">\n"
                + "  <type>image/png</type>\n  <size>10</size>\n  <objectURI>a.png</objectURI>\n"
                + "</object>\n");
        assertEquals(601, (int) row.getAsInteger("status"));
        assertEquals(9, (int) row.getAsInteger("state"));
    }

    @Test
    public void typeSlotsAndTypeSupport() throws Exception {
        // Four types: the first three fill the slots, and the third slot's type is supported.
        ContentValues slots = parse(ddUrl(), dd(el("type", "application/x-first"),
                el("type", "application/x-second"), el("type", "image/png"),
                el("type", "image/gif"), el("size", 10), el("objectURI", "a.png")));
        assertEquals(182, (int) slots.getAsInteger("status"));
        assertEquals("application/x-first", slots.getAsString("dd_primaryMimeType"));
        assertEquals("application/x-second", slots.getAsString("dd_SecondaryMimeType1"));
        assertEquals("image/png", slots.getAsString("dd_SecondaryMimeType2"));

        String viewed = dd(el("type", "application/x-viewed"), el("size", 10),
                el("objectURI", "a.bin"));
        // No viewer is registered for application/x-viewed yet, so this parse ends at 406, state
        // 9.
        ContentValues refused = parse(ddUrl(), viewed);
        assertEquals(406, (int) refused.getAsInteger("status"));
        assertEquals(9, (int) refused.getAsInteger("state"));

        // Once an installed app views the type, the same DD is accepted.
        Host.addViewer("application/x-viewed");
        // parse saves and inserts a fresh row on each call, so the refused row above has no effect
        // on this result.
        ContentValues accepted = parse(ddUrl(), viewed);
        assertEquals(182, (int) accepted.getAsInteger("status"));
        assertEquals(1, (int) accepted.getAsInteger("state"));
    }

    @Test
    public void storageMustBeMountedAndHaveRoomForTheDeclaredSize() throws Exception {
        String descriptor = dd(el("type", "image/png"), el("size", 1000),
                el("objectURI", "a.png"));

        // An unmounted card ends the parse at 633, state 9.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ContentValues unmounted = parse(ddUrl(), descriptor);
        assertEquals(633, (int) unmounted.getAsInteger("status"));
        assertEquals(9, (int) unmounted.getAsInteger("state"));

        // A card that reports no usable space: its root cannot be reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The gone directory under the temp folder is never created; a DD declaring 1000 bytes
        // then ends at 630.
        ShadowEnvironment.setExternalStorageDirectory(
                Files.createTempDirectory("card").resolve("gone"));
        ContentValues full = parse(ddUrl(), descriptor);
        assertEquals(630, (int) full.getAsInteger("status"));
        assertEquals(9, (int) full.getAsInteger("state"));
    }
}
