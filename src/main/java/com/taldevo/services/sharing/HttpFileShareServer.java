/*
 * Runs an embedded HTTP server on the device that publishes local files, content URIs and open
 * file descriptors, and accepts file uploads. Each add method wraps its source in a SharedFile,
 * stores it in sharedFiles under a path made of a random UUID and a name, and returns a full URI
 * built from the local IP address and listening port. serve() strips the query, sends the two
 * upload paths to serveFileUpload, and answers other paths from that map, with single byte ranges
 * and ETags. Uploads need a P2P client address and a token accepted by SharingManager. stop()
 * closes every shared source and empties the cache directory.
 */
package com.taldevo.services.sharing;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.taldevo.locator.ServiceLocator;
import com.taldevo.utils.NetworkUtils;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * NanoHTTPD runs request handling on its own threads, so serve() and its helpers run alongside the
 * add methods and stop(), which are called from the app side.
 */
public class HttpFileShareServer extends NanoHTTPD {
    private static final String TAG = "HttpShareServer";
    /**
     * Cache subdirectory that receives uploads not saved to Downloads; its files are deleted in
     * stop().
     */
    final private File sharedDir;
    final private Context context;
    /**
     * When false, only the two upload paths are answered and every other path gets 403.
     */
    final private boolean allowServing;
    /**
     * Created in the constructor, so upload callbacks run on the Looper of the thread that built
     * the server.
     */
    final private Handler handler;
    private final ServiceLocator serviceRegistry;

    /**
     * May be null, in which case finished uploads are not reported; it is read when the posted
     * callback runs.
     */
    private FileUploadListener uploadListener;

    /**
     * Common view of a served source. A size of 0 or less makes serveSharedFile measure the length
     * from an opened stream instead, and close() releases whatever the implementation holds.
     */
    private interface SharedFile {
        long getSize();
        String getMimeType();
        InputStream openStream() throws FileNotFoundException;
        String getETag();
        void close() throws IOException;
    }

    public interface FileUploadListener {
        void onUploaded(File file);
    }

    /**
     * Source reached through a ContentResolver. Its ETag is random per instance, so adding the
     * same URI again yields a different tag, while it stays fixed for this registration.
     */
    private class ContentSharedFile implements SharedFile {
        private final Uri uri;
        private final long size;
        private final String mimeType;
        private final Context context;
        private final String etag = UUID.randomUUID().toString();
        private BufferedInputStream stream;

        public ContentSharedFile(@NonNull Uri uri, @NonNull Context context) throws FileNotFoundException {
            this.uri = uri;
            this.context = context;

            ContentResolver resolver = context.getContentResolver();
            // try-with-resources closes the cursor once size and name have been read.
            try (Cursor returnCursor = resolver.query(uri, null, null, null, null)) {
                boolean hasRow = returnCursor.moveToFirst();
                // Size and name come from the provider's OpenableColumns. Only the first row is read;
                // an empty cursor or a missing column leaves the size unknown (-1).
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                size = hasRow && sizeIndex != -1 ? returnCursor.getLong(sizeIndex) : -1;
                Log.v(TAG, "ContentSharedFile() Filename "
                        + (hasRow && nameIndex != -1 ? returnCursor.getString(nameIndex) : null)
                        + " size " + size);
            }

            // The resolver may not know the type, in which case the MIME type is null.
            mimeType = context.getContentResolver().getType(uri);
        }

        @Override
        public long getSize() {
            return size;
        }
        @Override
        public String getMimeType() {
            return mimeType;
        }
        @Override
        public InputStream openStream() throws FileNotFoundException {
            // Each call opens a new provider stream and replaces the field, so close() acts on the
            // stream opened last.
            stream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            return stream;
        }
        @Override
        public String getETag() {
            return etag;
        }
        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    /**
     * Source backed by a plain file path; size, type and tag are read from the file on each call,
     * so they follow later changes to it.
     */
    private class LocalSharedFile implements SharedFile {
        private File file;
        private FileInputStream stream;

        public LocalSharedFile(@NonNull File file) {
            this.file = file;
        }

        @Override
        public long getSize() {
            // File.length() gives 0 for a missing file, which sends serveSharedFile to its stream
            // fallback.
            return file.length();
        }

        @Override
        public String getMimeType() {
            // The extension is taken from the file URI string and lowercased before lookup; an
            // unknown extension gives a null type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString()).toLowerCase();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        @Override
        public InputStream openStream() throws FileNotFoundException {
            stream = new FileInputStream(file);
            return stream;
        }
        @Override
        public String getETag() {
            // The tag hashes path, modification time and length joined as text, for example
            // "/x/a.txt" + "5000" + "12" becomes "/x/a.txt500012", so editing or resizing the file
            // changes it.
            return Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
        }
        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    /**
     * Source backed by a ParcelFileDescriptor. The FileInputStream made here supplies the
     * FileChannel that openStream() reads, and close() closes both stream and descriptor.
     */
    private class DescriptorSharedFile implements SharedFile {
        private final String mimeType;
        private final long size;
        private ParcelFileDescriptor descriptor;
        private FileDescriptor fileDescriptor;
        private FileInputStream stream;

        public DescriptorSharedFile(@NonNull ParcelFileDescriptor descriptor, @Nullable String mimeType) {
            this.descriptor = descriptor;
            fileDescriptor = this.descriptor.getFileDescriptor();
            stream = new FileInputStream(fileDescriptor);

            // A null or empty type falls back to the generic binary type.
            if (mimeType != null && !mimeType.isEmpty()) {
                this.mimeType = mimeType;
            } else {
                this.mimeType = "application/octet-stream";
            }

            // getStatSize() reports -1 when the descriptor is not a regular file.
            long descriptorSize = this.descriptor.getStatSize();
            if (descriptorSize == -1) {
                // Attempt to get size from the stream's channel:
                try {
                    // If the channel cannot report its size either, the size stays -1 and is
                    // treated as unknown when served.
                    descriptorSize = stream.getChannel().size();
                } catch (IOException e) {
                    // do nothing
                }
            }

            this.size = descriptorSize;
        }

        @Override
        public long getSize() { return size; }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public InputStream openStream() {
            // Every call reads the descriptor from its start with positional reads, so requests
            // keep their own offsets, and closing one request's stream leaves the descriptor open.
            // A descriptor of unknown size, such as a pipe, takes no positional reads: it is read
            // once, in order.
            final FileChannel channel = stream.getChannel();
            return new BufferedInputStream(new InputStream() {
                // Offset of this stream alone; the channel's own position is not used for
                // positional reads.
                private long position = 0;

                @Override
                public int read() throws IOException {
                    // Delegates to the bulk read; masking with 0xff returns 0 to 255, so a byte of
                    // 0xFF is not taken as end of stream.
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
                }

                @Override
                public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
                    // The positional read leaves the channel position alone, so several open
                    // streams can share one channel; the relative read moves the shared position.
                    int count = size > 0 ? channel.read(ByteBuffer.wrap(buffer, offset, length), position)
                            : channel.read(ByteBuffer.wrap(buffer, offset, length));
                    if (count > 0) {
                        position += count;
                    }
                    return count;
                }

                @Override
                public long skip(long count) {
                    // Only moves the offset used by the next positional read; nothing is read from
                    // the channel here.
                    position += count;
                    return count;
                }
            });
        }

        @Override
        public String getETag() {
            // The tag comes from the descriptor object's hash, which stays fixed while this entry
            // exists.
            return Integer.toHexString(descriptor.hashCode());
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
        }
    }

    /**
     * 1024 * 1024 * 1024 is 1073741824 bytes, one GiB, and fits in an int before widening to long.
     */
    private final long maxFileSize = 1024*1024*1024;

    // Request threads read it while files are added and the server stops.
    Map<String, SharedFile> sharedFiles = new ConcurrentHashMap<String, SharedFile>();

    /**
     * A null hostname makes NanoHTTPD bind the port on all interfaces. new Handler() needs a
     * Looper on the calling thread.
     */
    public HttpFileShareServer(int port, Context context, boolean allowServing) {
        super(null, port);
        this.context = context;
        this.allowServing = allowServing;
        handler = new Handler();
        sharedDir = new File(this.context.getCacheDir(), "shared_files");
        serviceRegistry = ServiceLocator.getInstance();

        // mkdir creates only the last level; the cache directory above it already exists.
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }
    }

    /**
     * The server stops accepting requests first, then every source is closed and removed from the
     * map, then the uploaded files are deleted.
     */
    @Override
    public void stop() {
        super.stop();
        closeAllFiles();
        clearSharedDir();
    }

    private void clearSharedDir() {
        String[] children = sharedDir.list();
        // Only direct children are deleted; the directory itself is kept.
        for (int index = 0; index < children.length; index++) {
            new File(sharedDir, children[index]).delete();
        }
    }

    private void closeAllFiles() {
        for (Iterator<String> it = sharedFiles.keySet().iterator(); it.hasNext(); /* empty */) {
            String key = it.next();
            try {
                sharedFiles.get(key).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The entry is removed even when closing it threw.
            it.remove();
        }
    }

    /**
     * Looks up by path only, so scheme, host and port of the given URI do not matter; null when
     * the path is not registered or the type is unknown.
     */
    @Nullable
    public String getMimeType(Uri uri) {
        SharedFile file = sharedFiles.get(uri.getPath());
        if (file != null) {
            return file.getMimeType();
        }
        return null;
    }

    /**
     * The map key is the URI path, for example "/<uuid>/a.jpg" for /sdcard/a.jpg, which is what
     * serve() later receives as the request path.
     */
    public Uri addFile(@NonNull File file) {
        Uri uri = buildContentUri(Uri.fromFile(file));
        sharedFiles.put(uri.getPath(), new LocalSharedFile(file));
        Log.d(TAG, "add() File: " + file.getPath() + " as " + uri);
        return uri;
    }

    @Nullable
    public Uri addContentUri(@NonNull Uri src) {
        Uri uri = buildContentUri(src);
        try {
            sharedFiles.put(uri.getPath(), new ContentSharedFile(src, context));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed adding to fileMap ex: " + e);
        }
        Log.d(TAG, "add() Content: " + src + " mapped to: " + uri);
        return uri;
    }

    @Nullable
    public Uri addDescriptor(@NonNull ParcelFileDescriptor src, @Nullable String mimeType) {
        // The descriptor is owned by the entry from here on: stop() closes it through
        // DescriptorSharedFile.close().
        Uri uri = buildDescriptorUri(src);
        sharedFiles.put(uri.getPath(), new DescriptorSharedFile(src, mimeType));
        Log.d(TAG, "add() Content: " + src + " mapped to: " + uri);
        return uri;
    }

    /**
     * The last segment names the descriptor number, e.g. fd 57 gives "/<uuid>/fd57"; the UUID
     * keeps paths unique when a number is reused.
     */
    private Uri buildDescriptorUri(@NonNull ParcelFileDescriptor src) {
        String id = UUID.randomUUID().toString();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(NetworkUtils.getLocalIpAddress() + ":" + getListeningPort())
                .appendPath(id)
                .appendPath("fd" + src.getFd());
        return builder.build();
    }

    /**
     * The random UUID segment keeps two sources with the same last segment, such as two "a.jpg"
     * files, from replacing each other in the map.
     */
    private Uri buildContentUri(Uri src) {
        String id = UUID.randomUUID().toString();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(NetworkUtils.getLocalIpAddress() + ":" + getListeningPort())
                .appendPath(id)
                .appendPath(src.getLastPathSegment());
        return builder.build();
    }

    /**
     * Dispatches one request: upload paths first, then registered shared files when serving is
     * allowed.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Response ret;
        Map<String, String> headers = session.getHeaders();

        Log.d(TAG, "serve() uri: " + session.getUri());
        // Every request header is written to the debug log.
        for (String key : session.getHeaders().keySet()) {
            Log.d(TAG, "serve() headers: " + key + ": " + session.getHeaders().get(key));
        }

        // Query text after '?' is dropped so a URL with parameters still matches its map key.
        uri = uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Looked up before routing, but only used when the path is not an upload path.
        SharedFile sharedFile = sharedFiles.get(uri);
        // Upload paths match case-insensitively and are checked before allowServing, so uploads
        // work even with serving off.
        if ("/uploadfiles".equalsIgnoreCase(uri)) {
            ret = serveFileUpload(session, false);
        } else if ("/uploadfilessave".equalsIgnoreCase(uri)) {
            ret = serveFileUpload(session, true);
        } else if (allowServing) {
            if (sharedFile != null) {
                ret = serveSharedFile(uri, headers, sharedFile);
            } else {
                // Paths not in the map fall through to NanoHTTPD's default handling.
                ret = super.serve(session);
            }
        } else {
            ret = forbidden("Forbidden");
        }
        Log.d(TAG, "serve() res: " + ret.getStatus() + " " + ret.getMimeType());
        return ret;
    }

    /**
     * Checks run in order, client address, token, file name, length, path, and the first failure
     * returns 403 or 500 before any file is written.
     */
    private Response serveFileUpload(IHTTPSession session, boolean saveToDownloads) {
        if (!isP2pSession(session)) {
            Log.e(TAG, "serveFileUpload() not a secure p2p session");
            return forbidden("Invalid upload session");
        }

        Map<String, String> headers = session.getHeaders();
        // NanoHTTPD stores header names in lower case, so the lowercase keys match whatever case
        // the client sent.
        String token = headers.get("x-upload-token");
        if (token == null || !(serviceRegistry.get(SharingManager.class).isUploadTokenValid(token)) ) {
            Log.e(TAG, "serveFileUpload() invalid token");
            return forbidden("Invalid token");
        }

        // The name arrives Base64-encoded as UTF-8, e.g. "YS50eHQ=" becomes "a.txt"; if decoding
        // fails the header value is kept as it is.
        String filename = headers.get("x-upload-file");
        try {
            filename = new String(Base64.decode(filename, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "serveFileUpload(): unable to decode filename: " + filename);
        }

        // get content length
        String contentLengthParam = headers.get("content-length");
        long contentLength;
        try {
            // A missing header gives parseLong(null), which throws NumberFormatException, so the
            // upload ends with 500.
            contentLength = Long.parseLong(contentLengthParam);
        } catch (NumberFormatException e) {
            return internalError("Error content length");
        }

        // get the output folder
        File outputDir = sharedDir;
        if (saveToDownloads) {
            // Saved uploads go to the public Downloads folder; mkdir creates it only if absent.
            outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            outputDir.mkdir();
        }

        // create the output file
        final File file = serviceRegistry.get(SharingManager.class).getUniqueFile(outputDir, filename);
        // Compares canonical paths, so a name such as "../x" that resolves outside the chosen
        // folder is refused before anything is written.
        if (!isInsideDir(outputDir, file)) {
            Log.e(TAG, "serveFileUpload() invalid file name: " + filename);
            return forbidden("Invalid file name");
        }
        if (!copyStream(session.getInputStream(), file, contentLength)) {
            return internalError("Uploading failed");
        }

        Log.d(TAG, "serve: uploaded to " + file.getAbsolutePath());
        // Only uploads kept in the cache directory are reported; the listener is read when the
        // runnable runs on the handler's thread.
        if (!saveToDownloads) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (uploadListener != null) {
                        uploadListener.onUploaded(file);
                    }
                }
            });
        }
        return respondOk("File uploaded successfully");
    }

    /**
     * The base gets a trailing separator so a sibling such as "/c/shared_files2/x" does not pass
     * for base "/c/shared_files"; the folder itself also fails, and any canonicalization error
     * counts as outside.
     */
    private static boolean isInsideDir(@NonNull File dir, @NonNull File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The client address is read from the "http-client-ip" header entry; when it is absent the
     * session is refused.
     */
    private boolean isP2pSession(IHTTPSession session) {
        String clientIp = session.getHeaders().get("http-client-ip");
        if (clientIp != null) {
            boolean isP2p = NetworkUtils.isP2pAddress(clientIp);
            Log.d(TAG, "validateP2pSession() client ip: " + clientIp + " is p2p: " + isP2p);
            return isP2p;
        }
        Log.e(TAG, "validateP2pSession() failed to get client ip");
        return false;
    }

    public void setUploadListener(FileUploadListener listener) {
        uploadListener = listener;
    }

    /**
     * Stops and returns false at the first child that cannot be deleted, leaving the rest in
     * place.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child: file.listFiles()) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
        }

        return file.delete();
    }

    // Copies the input stream to a file, stopping once the content length has been reached
    // The session's stream stays open: closing it closes the socket before the reply is sent.
    private boolean copyStream(InputStream in, @NonNull File dst, long contentLength) {
        try (OutputStream out = new FileOutputStream(dst)) {
            // Reads in 64 KiB blocks; a content length of 0 skips the loop and leaves an empty
            // file that counts as success.
            byte[] buf = new byte[64*1024];
            long total = 0;
            int len;
            // Copying stops when the running total reaches the declared length or the stream ends.
            // A stream that ends first is a failed upload, and its partial file is deleted.
            while (total < contentLength && (len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                total += len;
            }
            // Closed before the length check so the file is released before it may be deleted; the
            // second close from try-with-resources has no further effect.
            out.close();
            // For example a declared length of 100000 with a stream that ends after 65536 bytes
            // fails and removes the file.
            if (total < contentLength) {
                dst.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile() error: " + e.getMessage());
            dst.delete();
            return false;
        }
    }

    private Response respondOk(String message) {
        return createTextResponse(Response.Status.OK, "text/plain", message);
    }

    /**
     * Serves one registered source as a full reply, a single byte range, a 304 or a 416; any
     * IOException while opening or reading becomes 403.
     */
    private Response serveSharedFile(String uri, Map<String, String> headers, @NonNull SharedFile file) {
        Response res;
        try {
            String eTag = file.getETag();
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // A start is required: for "bytes=500-" the start 500 is stored before the
                        // empty end throws, so the range runs to the last byte; for "bytes=-500"
                        // nothing is parsed and the reply starts at byte 0 with 206.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }

            InputStream inputStream = null;

            long fileLen = file.getSize();
            // A size of 0 or less, including -1 from a descriptor whose size could not be read,
            // falls back to available(). That stream is kept and reused below so the source is not
            // opened twice. available() counts only the bytes ready now, so a whole reply then goes
            // without Content-Length, to the stream's end.
            if (fileLen <= 0) {
                // Get file length from input stream instead:
                inputStream = file.openStream();
                fileLen = inputStream.available();
            }

            // Change return code and add Content-Range header when skipping is requested
            if (range != null && startFrom >= 0) {
                if (startFrom >= fileLen) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    res = createTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", eTag);
                } else {
                    // An open or past-the-end range ends at the last byte.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    // For fileLen 1000 and "bytes=200-499", endAt is 499, newLen is 300 and
                    // Content-Range reads "bytes 200-499/1000".
                    long newLen = endAt - startFrom + 1;
                    // An end before the start, such as "bytes=500-100", gives a negative length,
                    // which is clamped to 0.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    InputStream source = inputStream != null ? inputStream : file.openStream();
                    // available() is made to report the range length rather than the source's
                    // count.
                    InputStream rangeStream = new FilterInputStream(source) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    // Moves the source to the first requested byte; the fixed length given below
                    // then limits how many bytes are sent.
                    rangeStream.skip(startFrom);

                    // Sent with a fixed length: NanoHTTPD 2.3.1 sends a chunked stream reply to the
                    // end of the stream, past the range end.
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, file.getMimeType(), rangeStream, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", eTag);
                }
            } else {
                // Compared only when no range was sent, by exact string match of the whole header
                // value.
                if (eTag.equals(headers.get("if-none-match"))) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    res = createTextResponse(Response.Status.NOT_MODIFIED, file.getMimeType(), "");
                } else {
                    InputStream source = (inputStream != null) ? inputStream : file.openStream();
                    res = createStreamResponse(Response.Status.OK, file.getMimeType(), source);
                    // Content-Length is set only when the size came from getSize(), not from the
                    // available() fallback.
                    if (inputStream == null) {
                        res.addHeader("Content-Length", "" + fileLen);
                    }
                    res.addHeader("ETag", eTag);
                }
            }
        } catch (IOException ioe) {
            res = forbidden("Reading file failed.");
        }

        return res;
    }

    /**
     * Text replies built from the helpers below carry Accept-Ranges and close the connection after
     * sending.
     */
    protected Response forbidden(String message) {
        return createTextResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + message);
    }

    protected Response internalError(String message) {
        return createTextResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERRROR: " + message);
    }

    protected Response notFound() {
        return createTextResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Chunked body for full-file replies; the stream is read until it ends.
     */
    private Response createStreamResponse(Response.Status status, String mimeType, InputStream body) {
        Response response = newChunkedResponse(status, mimeType, body);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Fixed-length text reply; the connection is closed once it is sent.
     */
    private Response createTextResponse(Response.Status status, String mimeType, String text) {
        Response response = newFixedLengthResponse(status, mimeType, text);
        response.addHeader("Accept-Ranges", "bytes");
        response.closeConnection(true);
        return response;
    }
}
