/*
 * Tests SharingManager and its ShareServer from end to end. connectAndAskPort opens a PC session
 * through PcHost, takes the SharingManager from ServiceLocator and its ShareServer by reflection,
 * and asks for the HTTPS port and certificate thumbprint. Beaming broadcasts turn the share
 * activity aliases on and off. share() launches ShareActivity through an alias and returns the
 * single ShareUrlEvent it produces, and fetch() requests that URL over HTTPS, accepting only a
 * certificate whose SHA-1 matches the thumbprint. Uploads run through NanoHTTPD's own session
 * class over a loopback socket pair, so the client address the server sees can be chosen. Each
 * test disconnects the PC in finally.
 */
package com.taldevo.services.sharing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.taldevo.bluephone.BeamingService;
import com.taldevo.bluephone.PcHost;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.swig.common.IntCallback;
import com.taldevo.swig.common.StringCallback;
import com.taldevo.swig.services.ShareServer;
import com.taldevo.utils.ContextUtils;
import com.taldevo.utils.NetworkUtils;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] pdf = "%PDF-1.4 quarterly report".getBytes(UTF_8);
    private PcHost host;
    private SharingManager sharing;
    private ShareServer core;
    private int port;
    private String thumbprint;

    /** Another app's provider: one PDF. */
    public static class DocsProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider from its class; each test sets the file
         * before building the provider.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row holding the display name and the file's length at query time.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
            c.addRow(new Object[]{"report.pdf", file.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Another app's provider that only streams: no size, no whole file descriptor. */
    public static class StreamProvider extends DocsProvider {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No SIZE column, and openFile throws, so the service can only read through the
            // resolver's input stream, which the test registers.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}, 1);
            c.addRow(new Object[]{"live.pdf"});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException("streams only");
        }
    }

    /** The PC connects and handshakes through MainService, then asks for the share server's port and thumbprint. */
    private void connectAndAskPort() throws Exception {
        host = PcHost.connected(app);
        sharing = ServiceLocator.getInstance().get(SharingManager.class);
        core = ReflectionHelpers.getField(sharing, "shareServer");
        // The port and thumbprint arrive through callbacks; idling afterwards lets any queued work
        // finish.
        core.getOnGetHttpListeningPort().call(new IntCallback() { public void call(int v) { port = v; } });
        core.getOnGetCertThumbprint().call(new StringCallback() { public void call(String v) { thumbprint = v; } });
        PcHost.idle();
    }

    private void beaming(String action) {
        // Sent with the permission ContextUtils gives; the idle lets the component changes finish
        // before enabled() checks them.
        app.sendBroadcast(new Intent(action), ContextUtils.getBroadcastPermission(app));
        PcHost.idle();
    }

    private boolean enabled(String alias) {
        // Only an explicit ENABLED state counts; the default state reads as off.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + alias))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private ShareServer.ShareUrlEvent share(String alias, Intent intent) {
        int before = core.getShareUrlEvents().size();
        // The alias component is the package name plus the alias. Exactly one new event must
        // appear, and it is the one returned.
        Robolectric.buildActivity(ShareActivity.class, intent.setComponent(new ComponentName(app, app.getPackageName() + alias))).create();
        assertEquals(before + 1, core.getShareUrlEvents().size());
        return core.getShareUrlEvents().get(before);
    }

    /** HTTPS to the served URL on loopback, trusting the certificate by its thumbprint only. */
    private static HttpsURLConnection fetch(String url, String pin, String... headers) throws Exception {
        Uri u = Uri.parse(url);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            // The trust decision rests only on the leaf certificate: its DER SHA-1 must equal the
            // pin, and any failure while hashing counts as a mismatch.
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                try {
                    if (pin.equals(sha1(c[0].getEncoded()))) return;
                } catch (Exception e) { }
                throw new CertificateException("thumbprint mismatch");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // The host is replaced by loopback while the port and encoded path are kept, so the
        // hostname check below is disabled and the pin alone decides trust.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + u.getPort() + u.getEncodedPath()).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        // Headers are given as name, value pairs.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    private static String sha1(byte[] der) throws Exception {
        // Signum 1 keeps the digest non-negative, and %040X pads it to 40 uppercase hex digits,
        // the length of a 20-byte SHA-1. For example, a digest starting with byte 0x0A keeps its
        // leading 0.
        return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(der)));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    private String uploadFrom(String from, String token, String name, byte[] body) throws Exception {
        return uploadFrom(from, token, name, body, body.length);
    }

    /**
     * An upload over a loopback socket, served as NanoHTTPD serves a client connected from {@code from}; the PC
     * declares {@code length} bytes and stops sending after the body.
     */
    private String uploadFrom(String from, String token, String name, byte[] body, int length) throws Exception {
        NanoHTTPD server = ReflectionHelpers.getField(sharing, "localServer");
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // The token travels in a header and the file name Base64-encoded in another, while
        // Content-Length is the declared length, which may exceed the body.
        req.write(("POST /uploadfiles HTTP/1.1\r\nx-upload-token: " + token + "\r\nx-upload-file: " + b64(name)
                + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes(UTF_8));
        req.write(body);
        // NanoHTTPD's own (protected) session, as its ClientHandler builds it for an accepted socket.
        Constructor<?> session = Class.forName("fi.iki.elonen.NanoHTTPD$HTTPSession").getConstructor(NanoHTTPD.class,
                NanoHTTPD.TempFileManager.class, InputStream.class, OutputStream.class, InetAddress.class);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket pc = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            pc.getOutputStream().write(req.toByteArray());
            // Ending the output lets the server see end of stream once the body runs out, even if
            // it expects more bytes.
            pc.shutdownOutput();
            try (Socket phone = listener.accept()) {
                ((NanoHTTPD.IHTTPSession) session.newInstance(server, new NanoHTTPD.DefaultTempFileManager(),
                        phone.getInputStream(), phone.getOutputStream(), InetAddress.getByName(from))).execute();
            } catch (SocketException e) {
                // how NanoHTTPD ends a connection the reply closes
            }
            PcHost.idle();
            String reply = new String(pc.getInputStream().readAllBytes(), UTF_8);
            // Characters 9 to 11 of the status line are the status code; for example, "HTTP/1.1
            // 403 Forbidden" gives "403". An empty reply gives "no reply".
            return reply.isEmpty() ? "no reply" : reply.substring(9, 12);
        }
    }

    @Test
    public void filesAndLinksSharedWhileBeamingReachThePcOverHttps() throws Exception {
        connectAndAskPort();
        try {
            // The remote-documents alias is off until beaming starts.
            assertFalse(enabled(".ShareRemoteDocuments"));
            beaming(BeamingService.ACTION_BEAMING_SINK_CONNECTED);
            assertTrue(enabled(".ShareRemoteImages") && enabled(".ShareSaveDownloadFiles") && enabled(".OpenLocalDocuments"));

            DocsProvider.file = new File(app.getFilesDir(), "other-app-report.pdf");
            Files.write(DocsProvider.file.toPath(), pdf);
            Robolectric.buildContentProvider(DocsProvider.class).create("com.example.docs");
            ShareServer.ShareUrlEvent doc = share(".ShareRemoteDocuments", new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.docs/42")));
            assertEquals("https://" + NetworkUtils.getLocalIpAddress() + ":" + port, doc.uri.substring(0, doc.uri.indexOf('/', 8)));
            assertEquals("application/pdf", doc.mimeType);
            assertEquals("report.pdf", doc.fileName);
            assertEquals(pdf.length, doc.fileSize);
            assertEquals(thumbprint, doc.certThumbprint);

            HttpsURLConnection whole = fetch(doc.uri, doc.certThumbprint);
            assertEquals(200, whole.getResponseCode());
            assertEquals("application/pdf", whole.getContentType());
            try (InputStream in = whole.getInputStream()) {
                assertEquals(new String(pdf, UTF_8), new String(in.readAllBytes(), UTF_8));
            }
            HttpsURLConnection again = fetch(doc.uri, doc.certThumbprint, "If-None-Match", whole.getHeaderField("ETag"));
            // Sending back the ETag from the first fetch must give 304 Not Modified.
            assertEquals(304, again.getResponseCode());
            // A content:// share serves every request from the right offset: a range after a whole fetch, then the whole again.
            HttpsURLConnection part = fetch(doc.uri, doc.certThumbprint, "Range", "bytes=9-17");
            assertEquals(206, part.getResponseCode());
            try (InputStream in = part.getInputStream()) {
                assertEquals("quarterly", new String(in.readAllBytes(), UTF_8));
            }
            try (InputStream in = fetch(doc.uri, doc.certThumbprint).getInputStream()) {
                assertEquals(new String(pdf, UTF_8), new String(in.readAllBytes(), UTF_8));
            }

            // A provider with no size that streams what is ready: the whole is served, with no length claimed.
            Robolectric.buildContentProvider(StreamProvider.class).create("com.example.stream");
            Uri live = Uri.parse("content://com.example.stream/7");
            // available() returning 0 gives the server no way to learn the length from the stream,
            // so the length must go unstated.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(live, () -> new FilterInputStream(new ByteArrayInputStream(pdf)) {
                @Override public int available() { return 0; }
            });
            HttpsURLConnection streamed = fetch(share(".ShareRemoteDocuments", new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, live)).uri, thumbprint);
            assertNull(streamed.getHeaderField("Content-Length"));
            try (InputStream in = streamed.getInputStream()) {
                assertEquals(new String(pdf, UTF_8), new String(in.readAllBytes(), UTF_8));
            }

            File photo = new File(app.getFilesDir(), "photo.jpg");
            // 16 bytes, so the range 4-9 is 6 bytes, "456789", reported as bytes 4-9/16.
            Files.write(photo.toPath(), "0123456789abcdef".getBytes(UTF_8));
            ShareServer.ShareUrlEvent local = share(".ShareAllFiles", new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
            HttpsURLConnection range = fetch(local.uri, thumbprint, "Range", "bytes=4-9");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 4-9/16", range.getHeaderField("Content-Range"));
            try (InputStream in = range.getInputStream()) {
                assertEquals("456789", new String(in.readAllBytes(), UTF_8));
            }

            ShareServer.ShareUrlEvent link = share(".ShareText", new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "look at https://example.com/news/today please"));
            // A text share yields the web URL it contains, without the words around it.
            assertEquals("https://example.com/news/today", link.uri);
            Uri bare = LinkUtils.findWebUrl("see example.com");
            // A bare domain without a scheme is neither an http URI nor a local one.
            assertFalse(LinkUtils.isHttpUri(bare) || LinkUtils.isLocalUri(bare));

            beaming(BeamingService.ACTION_BEAMING_SINK_DISCONNECTED);
            assertFalse(enabled(".ShareRemoteDocuments") || enabled(".OpenLocalDocuments"));
        } finally {
            host.rmi().disconnect();
            PcHost.idle();
        }
    }

    @Test
    public void uploadsNeedAP2pClientAndTheTokenAndStayInTheFolder() throws Exception {
        connectAndAskPort();
        try {
            File shared = new File(app.getCacheDir(), "shared_files");
            String token = core.getUploadToken();
            byte[] body = "meeting notes".getBytes(UTF_8);
            // Drains activities already started, so the next one read is the chooser the upload
            // opens.
            while (shadowOf(app).getNextStartedActivity() != null) { }

            assertEquals("200", uploadFrom("192.168.49.7", token, "notes.txt", body));
            assertEquals("meeting notes", new String(Files.readAllBytes(new File(shared, "notes.txt").toPath()), UTF_8));
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser grants read access, and its inner SEND intent carries "save" and a
            // FileProvider URI under shared_files.
            assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getBooleanExtra("save", false));
            assertEquals(Uri.parse("content://com.taldevo.asus.sync.fileprovider/shared_files/notes.txt"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));

            // Unique names in the folder; a name reaching outside it is refused.
            assertEquals("200", uploadFrom("192.168.49.7", token, "notes.txt", body));
            assertTrue(new File(shared, "notes (2).txt").exists());
            assertEquals("200", uploadFrom("192.168.49.7", token, "notes (2).txt", body));
            assertTrue(new File(shared, "notes (3).txt").exists());
            // A name with "../" is refused with 403, and nothing appears in the parent folder.
            assertEquals("403", uploadFrom("192.168.49.7", token, "../escaped.txt", body));
            assertFalse(new File(app.getCacheDir(), "escaped.txt").exists());
            // The PC stops before the length it declared: nothing is kept.
            assertEquals("500", uploadFrom("192.168.49.7", token, "cut.txt", body, body.length + 10));
            assertFalse(new File(shared, "cut.txt").exists());

            while (shadowOf(app).getNextStartedActivity() != null) { }
            // A bad token from a P2P client; a valid token from a loopback client, even one claiming a P2P address.
            assertEquals("403", uploadFrom("192.168.49.7", "x" + token.substring(1), "bad.txt", body));
            // A real HTTPS request on loopback with the valid token is still refused, and a header
            // claiming the P2P address does not change that.
            HttpsURLConnection loop = fetch("https://127.0.0.1:" + port + "/uploadfiles", thumbprint, "x-upload-token", token,
                    "x-upload-file", b64("loop.txt"), "http-client-ip", "192.168.49.7");
            loop.setRequestMethod("POST");
            loop.setDoOutput(true);
            loop.getOutputStream().write(body);
            assertEquals(403, loop.getResponseCode());
            assertFalse(new File(shared, "bad.txt").exists() || new File(shared, "loop.txt").exists());
            // No chooser opened for the refused uploads.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        } finally {
            host.rmi().disconnect();
            PcHost.idle();
        }
    }

    @Test
    public void withServingOffFilesAreForbiddenAndComponentsStayOff() throws Exception {
        // A fresh locator, then a manager built directly with serving turned off by its last
        // argument.
        ServiceLocator.init();
        SharingManager off = new SharingManager(app, new ShareServer(ByteBuffer.allocate(8), 8),
                "com.taldevo.asus.sync.fileprovider", false);
        try {
            File f = new File(app.getFilesDir(), "private.txt");
            Files.write(f.toPath(), "secret".getBytes(UTF_8));
            // The URI is made before sharing is enabled. Even after setShareEnabled(true), the
            // aliases stay off and a fetch gets 403.
            Uri served = off.toShareableUri(Uri.fromFile(f));
            off.setShareEnabled(true);
            assertFalse(enabled(".ShareAllFiles") || enabled(".OpenLocalDocuments"));
            assertEquals(403, fetch(served.toString(), off.getCertThumbprint()).getResponseCode());
        } finally {
            // Shutdown runs in finally, so the server stops even when an assertion fails.
            off.shutdown();
        }
    }
}
