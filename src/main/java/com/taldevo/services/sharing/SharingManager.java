/*
 * Bridges a native ShareServer and a local HTTPS file server. At construction it builds an
 * in-memory self-signed RSA certificate, installs it on the local server and keeps its SHA-1
 * thumbprint. The remote side asks for the listening port and that thumbprint through callbacks
 * that registerCallbacks connects. The local server starts lazily, from toShareableUri or from a
 * port request. Uploaded files come back through onUploaded and are handed to the system chooser
 * with a read grant, and shutdown revokes that grant. Share and open activities are switched
 * through PackageManager according to manageComponents and shareActive.
 */
package com.taldevo.services.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;

import com.taldevo.AppLog;
import com.taldevo.swig.common.IntCallback;
import com.taldevo.swig.common.IntCallbackEvent;
import com.taldevo.swig.common.StringCallback;
import com.taldevo.swig.common.StringCallbackEvent;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.services.ShareServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Serves local files over HTTP and invokes the Android Share UI when a file is uploaded
public class SharingManager implements HttpFileShareServer.FileUploadListener {

    private static final String LOG_TAG = SharingManager.class.getSimpleName();

    private final Context context;
    private final String fileProviderAuthority;
    /**
     * Cleared by shutdown; each use first checks it for null.
     */
    private ShareServer shareServer;
    /**
     * When false, applyComponentState still disables every component but never enables one.
     */
    private final boolean manageComponents;
    private final HttpFileShareServer localServer;
    private final int httpPort = 0;

    /**
     * Created in the constructor, so the runnables that thumbprintEvent and portEvent post run on
     * the looper of the thread that built this object.
     */
    private final Handler handler;

    /**
     * Uppercase hex of the certificate's SHA-1 digest; it stays null when the SSL factory could
     * not be built, and sendShareUrl and the thumbprint callback then pass that null on.
     */
    private String certThumbprint;
    /**
     * Written by setShareEnabled and reset to false by registerCallbacks and shutdown; only
     * applyComponentState reads it.
     */
    private boolean shareActive;

    // Collect URIs we've sent FLAG_GRANT_READ_URI_PERMISSION so they can be revoked
    // when appropriate
    private final List<Uri> grantedUris;

    public SharingManager(
            Context context,
            ShareServer shareServer,
            String fileProviderAuthority,
            boolean manageComponents) {

        this.context = context;
        this.fileProviderAuthority = fileProviderAuthority;
        this.shareServer = shareServer;
        this.manageComponents = manageComponents;
        this.shareActive = false;

        // The server is secured before anything can start it; if the certificate step fails,
        // setServerSocketFactory is skipped and only an error is logged.
        localServer = new HttpFileShareServer(httpPort, this.context, this.manageComponents);
        NanoHTTPD.SecureServerSocketFactory factory = createSslSocketFactory();
        if (factory != null) {
            localServer.setServerSocketFactory(factory);
        } else {
            AppLog.e(LOG_TAG, "Unable to secure create SSL socket factory");
        }

        localServer.setUploadListener(this);

        handler = new Handler();
        grantedUris = new ArrayList<Uri>();

        // With managed components, every sharing activity starts disabled until
        // setShareEnabled(true) turns them on.
        if (this.manageComponents) {
            enableShare(false);
            enableLocalShare(false);
            enableSaveDownloads(false);
            enableOpen(false);
        }
    }

    // Initialize our self-signed certificate. Its SHA-1 thumbprint is reported to the remote side
    // so that it can trust the certificate.
    private NanoHTTPD.SecureServerSocketFactory createSslSocketFactory() {
        // Stays null if any step below throws, and the constructor checks for that.
        NanoHTTPD.SecureServerSocketFactory secureFactory = null;
        try {
            char[] password = "password".toCharArray();

            // A new key pair and certificate are made on every construction, so the thumbprint
            // differs between SharingManager instances.
            KeyStore keyStore = generateKeyStore("BluePhoneMediaCert", password);
            if (keyStore == null) {
                AppLog.e(LOG_TAG, "Unable to get keystore: keystore == null");
                return null;
            }

            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password protects the key entry and unlocks it here; the two must match.
            keyManagerFactory.init(keyStore, password);

            // Keep a copy of the certificate's thumbprint around for responding to requests
            // for retrieving said thumbprint.
            Certificate certificate = keyStore.getCertificate("BluePhoneMediaCert");
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] derBytes = certificate.getEncoded();
            // A SHA-1 digest is 20 bytes, which toHex turns into 40 hex characters.
            byte[] hash = digest.digest(derBytes);

            certThumbprint = toHex(hash);
            AppLog.d(LOG_TAG, "HTTPS certificate thumbprint: " + certThumbprint);

            secureFactory = new NanoHTTPD.SecureServerSocketFactory(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Exception during makeSSLSocketFactory(): " + e);
        }
        return secureFactory;
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first; for byte 0xA5, (0xA5 &
     * 0xF0) >> 4 = 10 gives 'A' and 0x05 gives '5'. Masking before the shift keeps negative bytes
     * inside the 0–15 index range. A null array gives null.
     */
    private static String toHex(final byte[] raw) {
        if (raw == null)
            return null;

        final String HEX = "0123456789ABCDEF";
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    // Generate an in-memory X509Certificate
    private static X509Certificate generateCertificate(KeyPair keypair) throws IOException {
        final String subjectName = "C=IL, O=Sample Devices Ltd, OU=BluePhone Media Certificate";
        X509Certificate cert = null;
        try {
            X500Name dn = new X500Name(subjectName);
            // Self-signed: the same name is issuer and subject, the serial number is 1, and the
            // certificate is valid from now for one week.
            JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
                dn,
                BigInteger.ONE,
                new Date(),
                new Date(System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS),
                dn,
                keypair.getPublic()
            );

            JcaContentSignerBuilder builder = new JcaContentSignerBuilder("SHA1WithRSA");

            // Signed with the key pair's private key through the BouncyCastle ("BC") provider.
            X509CertificateHolder certHolder = certGen.build(builder.setProvider("BC").build(keypair.getPrivate()));

            JcaX509CertificateConverter converter =
                    new JcaX509CertificateConverter();
            cert = converter.setProvider("BC").getCertificate(certHolder);

            // run a test on the certificate to ensure that it's valid
            cert.checkValidity(new Date());
            // Checking the signature with the key pair's own public key confirms that the
            // certificate really is self-signed.
            cert.verify(keypair.getPublic());
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Exception during generateCertificate(): " + e);
            // Every failure is rethrown as an IOException that carries only the message.
            throw new IOException(e.getMessage());
        }
        return cert;
    }

    /**
     * Builds a fresh 2048-bit RSA key pair and stores its private key under alias, with a
     * one-certificate chain, in an empty key store of the platform's default type. Any failure,
     * including one from generateCertificate, ends as an IOException, so a normal return always
     * carries a populated store.
     */
    private static KeyStore generateKeyStore(String alias, char[] password) throws IOException {
        KeyStore keyStore = null;
        try {
            // Initialize a key and a random number generator
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
            KeyPair keypair = kpg.generateKeyPair();

            // Load the keystore
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set; load(null) starts an empty one.
            keyStore.load(null);

            // Generate the certificate
            X509Certificate cert = generateCertificate(keypair);

            keyStore.setKeyEntry(
                    alias,
                    keypair.getPrivate(),
                    password,
                    new X509Certificate[]{cert}
            );

        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Exception during generateCertKeystore(): " + e);
            throw new IOException(e.getMessage());
        }
        return keyStore;
    }

    /**
     * Tells the remote side about a served URI together with its type, name, size and the
     * certificate thumbprint. Nothing is sent after shutdown has cleared shareServer.
     */
    public void sendShareUrl(Uri uri, String type, String fileName, long fileSize) {
        AppLog.d(LOG_TAG, "sendShareUrlEvent: uri=" + uri.toString() +
                " type=" + type +
                " fileName=" + fileName +
                " fileSize=" + fileSize);

        // If the mime type is unknown, pass in an empty string.
        if (type == null) {
            type= "";
        }

        if (shareServer != null) {
            // fileSize is narrowed to int for the event, so sizes above 2147483647 do not arrive
            // unchanged.
            shareServer.sendShareUrlEvent(
                    uri.toString(),
                    type,
                    fileName,
                    (int) fileSize,
                    certThumbprint
            );
        }
    }

    /**
     * A token is valid only when the native validator returns error value 0; with no ShareServer
     * every token counts as invalid.
     */
    public boolean isUploadTokenValid(String token) {
        if(shareServer == null) {
            AppLog.e(LOG_TAG, "can't validate RmiService is null");
            return false;
        }

        error_code error = shareServer.validateUploadToken(token);
        if (error.value() == 0) {
            return true;
        }
        AppLog.e(LOG_TAG, "token failed validation: " + error.message());
        return false;
    }

    public String getCertThumbprint() {
        return certThumbprint;
    }

    // Transmutes a content or file URI into something we can serve via our HTTP server.
    // File URIs are added as files. If `uri` points to a file-descriptor-backed content URI,
    // the file descriptor is added to our web service. Otherwise the content URI is added as is.
    // Other schemes yield null.
    public Uri toShareableUri(Uri uri) {
        try {
            // Starting the server before adding content means any returned URI points at a running
            // server; a start failure lands in the IOException handler and yields null.
            if (!localServer.isAlive()) {
                AppLog.d(LOG_TAG, "Lazy starting share server");
                localServer.start();
            }

            if (uri.getScheme().equalsIgnoreCase("file")) {
                // Going through java.net.URI gives File a decoded path; a malformed URI raises
                // URISyntaxException and yields null.
                return localServer.addFile(new File(new URI(uri.toString())));
            }
            else if (uri.getScheme().equalsIgnoreCase("content")) {
                try {
                    // openFileDescriptor throws FileNotFoundException when no descriptor can be
                    // opened, and that case falls through to addContentUri below.
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                    AppLog.d(LOG_TAG, "shareFile pfd=" + pfd);

                    // The resolver may return null when it does not know the type.
                    String type = context.getContentResolver().getType(uri);
                    AppLog.d(LOG_TAG, "shareFile type=" + type);

                    // If the ContentResolver is backed by a file descriptor, serve it as is.
                    return localServer.addDescriptor(pfd, type);
                }
                catch (FileNotFoundException e) {
                    AppLog.e(LOG_TAG, "File not found: " + e);
                }

                AppLog.d(LOG_TAG, "shareFile using content uri");
                return localServer.addContentUri(uri);
            }
        } catch (URISyntaxException e) {
            AppLog.e(LOG_TAG, "Uri syntax error: " + e);
        } catch (IOException e) {
            AppLog.e(LOG_TAG, "Failed to start ShareServer " + e);
        }

        return null;
    }

    public String getServedMimeType(Uri uri) {
        return localServer.getMimeType(uri);
    }

    /**
     * Resets shareActive, then hooks portEvent and thumbprintEvent to the ShareServer's request
     * signals; with no ShareServer nothing is connected.
     */
    public void registerCallbacks() {
        shareActive = false;

        if (shareServer != null) {
            shareServer.getOnGetHttpListeningPort().connect(portEvent);
            shareServer.getOnGetCertThumbprint().connect(thumbprintEvent);
        }
    }

    public void shutdown() {
        // Shutdown order: disable components, disconnect the port signal before deleting the
        // native server and clearing the reference, stop the local server, then revoke every URI
        // that launchShareIntent granted.
        if (manageComponents) {
            enableShare(false);
            enableLocalShare(false);
            enableSaveDownloads(false);
            enableOpen(false);
        }

        shareActive = false;
        if (shareServer != null) {
            shareServer.getOnGetHttpListeningPort().disconnect_all_slots();
            shareServer.delete();
            shareServer = null;
        }

        if (localServer.isAlive()) {
            localServer.stop();
        }
        // Revokes every grant so the chooser's targets lose read access to uploaded files; the
        // list is then emptied so the grants are not revoked again.
        for (Uri uri : grantedUris) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        grantedUris.clear();
    }

    /**
     * Applies the new flag right away; with manageComponents false this only disables components.
     */
    public void setShareEnabled(boolean enabled) {
        shareActive = enabled;
        applyComponentState();
    }

    /**
     * An exception from any toggle is logged and skips the toggles after it.
     */
    private void enableShare(boolean enable) {
        try {
            setComponentEnabled(context.getPackageName() + ".ShareRemoteImages", enable);
            setComponentEnabled(context.getPackageName() + ".ShareRemoteMedia", enable);
            setComponentEnabled(context.getPackageName() + ".ShareRemoteDocuments", enable);
            setComponentEnabled(context.getPackageName() + ".ShareText", enable);
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "enableShare exception: " + e.getMessage());
        }
    }

    private void enableLocalShare(boolean enable) {
        try {
            setComponentEnabled(context.getPackageName() + ".ShareAllFiles", enable);
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "enableLocalShare exception: " + e.getMessage());
        }
    }

    private void enableSaveDownloads(boolean enable) {
        try {
            setComponentEnabled(context.getPackageName() + ".ShareSaveDownloadFiles", enable);
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "enableLocalShare exception: " + e.getMessage());
        }
    }

    /**
     * Public, so callers can switch open activities directly. On disable all five are switched
     * off; on enable the two local ones are enabled only if the local server is already running.
     */
    public void enableOpen(boolean enable) {
        try {
            setComponentEnabled(context.getPackageName() + ".OpenRemoteUrl", enable);
            setComponentEnabled(context.getPackageName() + ".OpenRemoteMedia", enable);
            setComponentEnabled(context.getPackageName() + ".OpenRemoteDocuments", enable);

            // Only enable local open activities if our HTTP server has been lazy-started
            if (!enable || (localServer != null && localServer.isAlive())) {
                setComponentEnabled(context.getPackageName() + ".OpenLocalMedia", enable);
                setComponentEnabled(context.getPackageName() + ".OpenLocalDocuments", enable);
            }
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "enableOpen exception: " + e.getMessage());
        }
    }

    // Sharing components are only enabled while components are managed and sharing is active.
    private void applyComponentState() {
        // Always start with these components disabled
        enableShare(false);
        // Starting from all-off means a false shareActive or unmanaged components leave everything
        // disabled, and enabling later starts from a known state.
        enableLocalShare(false);
        enableSaveDownloads(false);
        enableOpen(false);

        if (manageComponents) {
            // If we're intended to manage these components, enable them now if appropriate.
            if (shareActive) {
                enableShare(true);
                enableLocalShare(true);
                enableSaveDownloads(true);
                enableOpen(true);
            }
        }
    }

    private void setComponentEnabled(String comp, boolean enable) {
        String packageName = context.getPackageName();
        // comp already carries the package prefix and is used as the full class name.
        ComponentName componentName = new ComponentName(packageName, comp);

        AppLog.d(LOG_TAG, "enableShare() " + componentName);

        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        pm.setComponentEnabledSetting(componentName,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onUploaded(File file) {
        // Get a content:// URI
        Uri contentUri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
        String type = context.getContentResolver().getType(contentUri);

        AppLog.d(LOG_TAG, "onFileUploaded: path=" + file.getAbsolutePath() + ", type=" + type);

        launchShareIntent(contentUri, type);
    }

    /**
     * Returns dir/fileName when it is free. Otherwise it puts or bumps a " (n)" suffix before the
     * extension until it finds a name that does not exist: with "photo.jpg" taken it tries "photo
     * (2).jpg"; given "photo (3).jpg" it starts from "photo" with index 3 and tries "photo
     * (4).jpg".
     */
    public File getUniqueFile(File dir, String fileName) {
        File dest = new File(dir + "/" + fileName);
        if (!dest.exists()) {
            return dest;
        }

        String name = fileName;
        String ext = "";
        int dot = fileName.lastIndexOf(".");
        // Requiring dot > 0 means a name like ".profile" keeps the whole name as its base and gets
        // no extension.
        if (dot > 0) {
            name = fileName.substring(0, dot);
            ext = fileName.substring(dot);
        }

        int index = 1;
        final Pattern fileWithIndexPattern = Pattern.compile("(.+) \\((\\d+)\\)");
        final Matcher m = fileWithIndexPattern.matcher(name);
        if (m.matches()) {
            name = m.group(1);
            // A number too large for int makes parseInt throw NumberFormatException.
            index = Integer.parseInt(m.group(2));
        }

        do {
            index++;
            fileName = name + " (" + index + ")" + ext;
            dest = new File(dir + "/" + fileName);
        } while (dest.exists());

        return dest;
    }

    /**
     * Copies readable content into the public Downloads directory under a unique name. Failures
     * are only logged and never reported to the caller.
     */
    public void saveFile(Uri uri, String fileName) {
        FileDescriptor fd;
        ParcelFileDescriptor pfd;

        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            fd = pfd.getFileDescriptor();
        } catch (Exception e) {
            AppLog.e(LOG_TAG, "Unable to save file, uri = " + uri.toString() + ", error: " + e);
            return;
        }

        File downloads = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The result of mkdir is ignored; if the directory can't be created, opening the output
        // stream fails later and is logged.
        downloads.mkdir();

        File dest = getUniqueFile(downloads, fileName);
        AppLog.d(LOG_TAG, "saveFile: dest=" + dest);

        // fileName may contain separators or "..", so a destination that resolves outside
        // Downloads is refused, and the already opened descriptor is closed before returning.
        if (!isInsideDirectory(downloads, dest)) {
            AppLog.e(LOG_TAG, "Unable to save file outside of downloads: " + dest);
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
            return;
        }

        // The descriptor is closed with the copy's streams.
        try (ParcelFileDescriptor source = pfd;
             InputStream in = new FileInputStream(fd);
             OutputStream out = new FileOutputStream(dest)) {

            byte[] buf = new byte[1024];

            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            AppLog.e(LOG_TAG, "Unable to save file: " + e);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Adding the separator keeps
     * "/Download2/x" from passing as inside "/Download". If either path can't be resolved, the
     * answer is false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void launchShareIntent(Uri contentUri, String type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The custom "save" extra is a boolean set to true on the shared intent.
        intent.putExtra("save", true);

        Intent chooser = Intent.createChooser(intent, null);
        // The chooser carries the read grant for the stream URI; NEW_TASK is needed because
        // context may not be an Activity.
        chooser.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        // Recorded before startActivity, so shutdown revokes the grant even if starting the
        // chooser throws.
        grantedUris.add(contentUri);

        AppLog.d(LOG_TAG, "shareFile: contentUri=" + contentUri);

        context.startActivity(chooser);
    }

    /**
     * Answers the remote side's thumbprint request on the handler's thread; the answer is null if
     * the certificate could not be built.
     */
    private StringCallbackEvent thumbprintEvent = new StringCallbackEvent() {
        @Override
        public void call(final StringCallback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(getCertThumbprint());
                }
            });
        }
    };

    /**
     * Answers a port request on the handler's thread, starting the local server if it isn't
     * running. A failed start answers 0.
     */
    private IntCallbackEvent portEvent = new IntCallbackEvent() {
        @Override
        public void call(final IntCallback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!localServer.isAlive()) {
                        try {
                            AppLog.d(LOG_TAG, "Lazy starting share server");
                            localServer.start();
                            // Reapplied after the start because enableOpen enables the local open
                            // activities only while the server is running, so they can now be
                            // switched on.
                            applyComponentState();
                        } catch (IOException e) {
                            AppLog.e(LOG_TAG, "Failed to start ShareServer " + e);
                            callback.call(0);
                            return;
                        }
                    }
                    callback.call(localServer.getListeningPort());
                }
            });
        }
    };
}
