/*
 * Static I/O helpers: they copy data between content URIs, files and memory, read whole streams
 * into byte arrays or strings, create uniquely named files, sort exceptions into permission or
 * path failures, post data over HTTP and wrap storage permission requests. Content URIs go through
 * the ContentResolver via getInputStream and getOutputStream, and the shared WRITE_MODE decides
 * how every output URI is opened. Most byte readers end in getByteArrayFromInputStream, which
 * sizes its buffer against free heap memory. Overloads taking a Uri or path open and close their
 * own streams. Most overloads taking an InputStream leave it open, but convertStreamToString and
 * getJsonObject close it.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;

public class IS {

    /**
     * Used both as the largest buffer the reader will grow to and as the marker, inside
     * getByteArrayFromInputStream, that no content length was stated. A stated length equal to
     * this value is therefore treated as unstated.
     */
    private final static int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * Mode passed to openOutputStream by getOutputStream, so changing it changes how every URI
     * write in this class opens its target. "wt" is the standard mode string for write with
     * truncation.
     */
    public static String WRITE_MODE = "wt";

    /**
     * These strings match the platform's storage permission names and are handed to BaseActivity
     * by the request helpers below.
     */
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";


    /**
     * Returns true only if the resolver opens a stream for the uri. Any failure, including a
     * missing provider or a denied permission, gives false. A null uri throws instead of returning
     * false.
     */
    public static boolean canReadFromUri(Context context, Uri uri) {
        if (uri == null)
            throw new RuntimeException("Invalid uri=" + uri);
        OutputStream stream = null;
        try {
            stream = context.getContentResolver().openOutputStream(uri, "r");
            return true;
        } catch (Throwable e) {
            // not reported: this check runs on every read/write probe
        } finally {
            // The stream is opened only as a probe, so it is closed at once whether or not opening
            // succeeded.
            close(stream);
        }
        return false;
    }


    /**
     * Swallows a close failure so that cleanup in finally blocks never masks the exception already
     * in flight.
     */
    public static void close(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Throwable e) {
                A.sendNonFatalException(e);
                e.printStackTrace();
            }
        }
    }
    
    public static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                A.sendNonFatalException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The "\\A" delimiter matches only the start of input, so next() returns the whole stream as
     * one token, and an empty stream gives "". Closing the Scanner also closes inputStream, in the
     * platform default charset's decoding.
     */
    public static String convertStreamToString(InputStream inputStream) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(inputStream).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            if (scanner != null)
                scanner.close();
        }
    }

    /**
     * The input is opened before the try. If opening the output fails, the finally still closes
     * the input, and closing a null output is a no-op.
     */
    public static void copyStream(final Context context, final Uri src, final Uri dest) throws IOException {
        InputStream inputStream = getInputStream(context, src);
        OutputStream outputStream = null;
        try {
            outputStream = getOutputStream(context, dest);
            copyStream(inputStream, outputStream);
        } finally {
            close(inputStream);
            close(outputStream);
        }
    }

    /**
     * FileOutputStream truncates dest, so an existing file is overwritten. Only the file stream is
     * closed here; the caller keeps ownership of is.
     */
    public static void copyStream(InputStream is, File dest) throws IOException {
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            copyStream(is, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Copies until read returns -1 and never flushes or closes either stream, so the caller must
     * do both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buff = new byte[1024];
        int n;
        while ((n = is.read(buff)) != -1) {
            os.write(buff, 0, n);
        }
    }

    public static void copyStream(InputStream is, OutputStream os, CopyStreamListener listener) throws IOException {
        // A 10 MB buffer is allocated on every call, which keeps progress callbacks infrequent on
        // large copies.
        final byte[] buff = new byte[1024 * 1024 * 10];
        int n;
        long position = 0;
        while ((n = is.read(buff)) != -1) {
            os.write(buff, 0, n);

            // The position is cumulative, so onProgress gets total bytes written so far, not the
            // size of this chunk.
            position += n;
            listener.onProgress(position);
            // Cancellation is checked only after the chunk is written, so the output may hold part
            // of the data when the loop stops.
            if (listener.isCanceled()) {
                D.w("canceled");
                break;
            }
            // A pause blocks the copying thread, polling every 500 ms. An interrupt during the
            // sleep becomes a RuntimeException.
            while (listener.isPaused()) {
                try {
                    D.w("waiting for unpause");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public interface CopyStreamListener {
        void onProgress(long pos);
        boolean isCanceled();
        boolean isPaused();
    }
    
    /**
     * Names the file prefix + date + suffix using today's yyyy-MM-dd date. If that exists, it
     * tries " (2)", then " (3)" and so on before the suffix, so prefix "log-" and suffix ".txt"
     * give "log-<date>.txt", then "log-<date> (2).txt".
     */
    public static File createNewAutoExportFile(File dir, String prefix, String suffix) throws IOException
    {
        if (!dir.exists())
            dir.mkdirs();

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File result = new File(dir, prefix + date + suffix);
        int number=1;
        while (result.exists()) {
            number++;
            result = new File(dir, prefix + date + " (" + number + ")" + suffix);
        }
        result.createNewFile();
        return result;
    }

    public interface OutputStreamRunnable {
        void run(OutputStream outputStream) throws IOException, JSONException;
    }

    /**
     * Every failure, including a null uri, a write error or an exception thrown by onExported
     * itself, is caught and passed to onError. On success, onExported receives the uri as a
     * string.
     */
    public static void exportToFileHavingPermission(Context context, Uri outputUri,
                                             String text,
                                             Runnable1<String> onExported,
                                             Runnable1<Throwable> onError) {
        try {
            if (outputUri == null)
                throw new Error("Invalid outputUri=" + outputUri);
            OutputStream outputStream = getOutputStream(context, outputUri);
            try {
                // getBytes() without a charset encodes with the platform default. The explicit
                // close surfaces close errors to onError, and the second close in finally only
                // covers the path where write threw.
                outputStream.write(text.getBytes());
                outputStream.close();
            } finally {
                close(outputStream);
            }
            onExported.run(outputUri.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            onError.run(e);
        }
    }

    /**
     * Divides by 1024 while the value exceeds 1024, up to TB. It then keeps two decimals below 10,
     * one below 100, and none above. So 1536 gives "1.5 KB", 150000 gives "146 KB", exactly 1024
     * gives "1024 bytes", and 5 gives "5.0 bytes".
     */
    public static String fileSize(long bytes) {
        float num = (float) bytes;
        String size="bytes";
        if(num>1024) { num/=1024; size="KB";
            if(num>1024) { num/=1024; size="MB";
                if(num>1024) { num/=1024; size="GB";
                    if(num>1024) { num/=1024; size="TB";
                    }}}}
        double rounded;
        if(num<10) rounded=Math.floor(num*100)/100;
        else if(num<100) rounded=Math.floor(num*10)/10;
        else return (int)Math.floor(num)+" "+size;
        return (float)rounded+" "+size;
    }

    public static DocumentFile generateFile(final DocumentFile docDir, final String filename, final String mimeType) {
        return generateFile(docDir, filename, true, mimeType);
    }


    /**
     * Returns the existing child when findFile finds one. Otherwise it creates a new document,
     * unless fallbackToCreateNew is false, in which case it returns null. A failed createFile also
     * ends in a null return, so callers must null-check.
     */
    public static DocumentFile generateFile(final DocumentFile docDir, final String filename, boolean fallbackToCreateNew, final String mimeType) {
        if (!docDir.exists())
            throw new Error("Could not create dir=" + docDir);
        DocumentFile result = docDir.findFile(filename);
        if (result == null || !result.exists()) {
            if (!fallbackToCreateNew) {
                return null;
            }
            result = docDir.createFile(mimeType, filename);
            if (result == null) {
                D.e("ERROR: Could not create file=" + result);
                A.sendNonFatalException(new Error("Could not create file=" + result));
            }
        }

        return result;
    }

    /**
     * Creates missing parent directories and an empty file, and throws IOException if either step
     * fails. An existing file is returned untouched, not truncated.
     */
    public static File generateFile(File dir, String filename) throws IOException {
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success)
                throw new IOException("Could not create dir=" + dir);
        }
        File result = new File(dir, filename);
        if (!result.exists()) {
            boolean success = result.createNewFile();
            if (!success)
                throw new IOException("Could not create file=" + result);
        }

        return result;
    }
    
    public static File generateFile(String dir, String filename) throws IOException {
        return generateFile(new File(dir), filename);
    }
    
    /**
     * The destination comes from SaveLocationHelper.createNextNonExistentFile in the app cache
     * directory. src is copied but not closed; the caller owns it.
     */
    public static File getAppFileCopy(Context context, InputStream src, String prefix, String suffix) throws IOException {
        File fileDestination = SaveLocationHelper.createNextNonExistentFile(context.getCacheDir(), prefix, suffix);
        copyStream(src, fileDestination);
        return fileDestination;
    }

    public static Uri getAppUriCopy(Context context, Uri src, String prefix, String suffix) throws IOException {
        InputStream stream = getInputStream(context, src);
        try {
            return getAppUriCopy(context, stream, prefix, suffix);
        } finally {
            close(stream);
        }
    }

    public static Uri getAppUriCopy(Context context, InputStream src, String prefix, String suffix) throws IOException {
        File fileDestination = getAppFileCopy(context, src, prefix, suffix);
        return Uri.fromFile(fileDestination);
    }

    /**
     * ContentResolver.openInputStream can return null, which is turned into an Error here. Closing
     * buf also closes stream, so the second close acts on an already-closed stream.
     */
    public static byte[] getByteArrayFromContentUri(Uri uri, Context context,
                                                    Function2<Boolean, byte[], Integer/*currently processed bytes*/> onStep) throws IOException {
        byte[] data = null;
        InputStream stream = getInputStream(context, uri);
        InputStream buf = null;
        try {
            if (stream == null)
                throw new Error("Can not open stream for reading");
            
            buf = new BufferedInputStream(stream);
            data = getByteArrayFromInputStream(buf, onStep);
        } finally {
            // close streams
            if (buf != null)
                buf.close();
            if (stream != null)
                stream.close();
        }
        return data;
    }

    public static byte[] getByteArrayFromFile(String path) throws IOException {
        return getByteArrayFromFile(path, null);
    }
    
    /**
     * path may be a URL or a local path; getStream decides which.
     */
    public static byte[] getByteArrayFromFile(String path,
                                              Function2<Boolean, byte[], Integer/*currently processed bytes*/> onStep) throws IOException {
        InputStream stream = null;
        try {
            stream = getStream(path);
            return getByteArrayFromInputStream(stream, onStep);
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    public static byte[] getByteArrayFromInputStream(InputStream inputStream) throws IOException {
        return getByteArrayFromInputStream(inputStream, null);
    }
    
    public static byte[] getByteArrayFromInputStream(InputStream inputStream,
                                                     int contentLength, boolean failOnPrematureEof) throws IOException {
        return getByteArrayFromInputStream(inputStream, contentLength, failOnPrematureEof, null);
    }

    /**
     * Reads the stream into a byte array.
     *
     * @param contentLength contentLength, or -1 if unstated
     * @param failOnPrematureEof throw if the stream ends before a stated contentLength is read
     * @param onStep called after each read; returning false stops further calls
     */
    public static byte[] getByteArrayFromInputStream(InputStream inputStream, 
                                                     int contentLength, boolean failOnPrematureEof,
                                                     Function2<Boolean, byte[], Integer/*currently processed bytes*/> onStep)
            throws IOException {
        // Starts empty and grows only when full. Each growth adds up to the current length plus
        // free heap memory, capped by the bytes still allowed. With 20 MB free, the first growth
        // makes a 20 MB buffer. If that fills with 20 MB still free, len = min(limit - 20 MB, 40
        // MB) and the buffer becomes 60 MB.
        byte[] buffer = new byte[0];
        int bufferMaxSize = contentLength == -1 ? MAX_ARRAY_SIZE : contentLength;
        int position = 0;
        // A contentLength of 0 skips the loop and returns an empty array without reading.
        while (position < bufferMaxSize) {
            int len;
            if (position >= buffer.length) {
                int freeMemory = getFreeMemoryInt();
                len = Math.min(
                        bufferMaxSize - position,
                        buffer.length + freeMemory);
                if (buffer.length < position + len)
                    buffer = Arrays.copyOf(
                            buffer, //original
                            position + len//new length
                    );
            } else {
                // The buffer still has room, so the next read fills only up to its current end.
                len = buffer.length - position;
            }
            int readCount = inputStream.read(
                    buffer,
                    position,
                    len);
            if (readCount != -1) {
                position += readCount;
                if (onStep != null)
                    if (!onStep.run(buffer, position))
                        onStep = null;
            } else {
                // With no stated length, EOF is the normal end even when failOnPrematureEof is
                // true. The array is trimmed to the bytes read, so a 20 MB buffer holding 3 bytes
                // becomes a 3-byte array.
                if (!failOnPrematureEof || bufferMaxSize == MAX_ARRAY_SIZE) {
                    if (buffer.length != position)
                        buffer = Arrays.copyOf(
                                buffer, //original
                                position//new length
                        );
                    break;
                } else
                    throw new EOFException("Detected premature EOF");
            }
        }
        return buffer;
    }    

    public static byte[] getByteArrayFromInputStream(InputStream inputStream,
                                                     Function2<Boolean, byte[], Integer/*currently processed bytes*/> onStep) throws
            IOException {
        // Passing -1 means no stated length, so failOnPrematureEof=true has no effect here and EOF
        // simply ends the read.
        return getByteArrayFromInputStream(inputStream,
                -1,
                true,
                onStep);
    }

    /**
     * The stream is opened before the try, so a missing file throws FileNotFoundException with
     * nothing to close.
     */
    public static byte[] getByteArrayFromLocalFile(String fullFilename) throws IOException {
        File file = new File(fullFilename);
        InputStream stream = new FileInputStream(file);
        byte[] result;
        try {
            result = getByteArrayFromInputStream(stream);
        } finally {
            stream.close();
        }
        return result;
    }
    
    /**
     * Reads src fully into memory without closing it. Closing a ByteArrayOutputStream has no
     * effect, so the ordering after toByteArray does not matter.
     */
    public static byte[] getBytes(InputStream src) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(src, output);
        byte[] result = output.toByteArray();
        close(output);
        return result;
    }

    public static File getFileCopy(final Context context, final Uri src, final File destinationDir)
            throws IOException {
        // Only the last path component of the display name is kept, so "a/b/c.txt" becomes
        // "c.txt". Empty, "." and ".." are rejected before any file is created.
        String fileName = DocumentHelper.getContentResolverUriDisplayName(context, src);
        D.w("fileName=" + fileName);
        if (fileName == null) {
            throw new IOException("Could not retrieve uri display name");
        }
        fileName = new File(fileName).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            throw new IOException("Invalid uri display name");
        }
        // An existing file with the same name is reused, and copyStream then truncates and
        // overwrites it.
        File fileDestination = generateFile(destinationDir, fileName);

        InputStream inputStream = getInputStream(context, src);
        try {
            copyStream(inputStream, fileDestination);
        } finally {
            close(inputStream);
        }
        return fileDestination;
    }
    

    /**
     * Runtime.freeMemory returns a long, so it is clamped to Integer.MAX_VALUE before use as an
     * array length.
     */
    public static int getFreeMemoryInt() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final int freeMemoryInt;
        if(freeMemory>Integer.MAX_VALUE)
        {
            freeMemoryInt = Integer.MAX_VALUE;
        }
        else
        {
            freeMemoryInt = (int)freeMemory;
        }
        return freeMemoryInt;
    }

    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Any parse or read failure returns null instead of throwing. The reader decodes in the
     * platform default charset, and closing it also closes inputStream.
     */
    public static <T> T getJsonObject(final InputStream inputStream, Class<T> cls) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(inputStream);

            Gson gson = new Gson();
            T result = gson.fromJson(reader, cls);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
    }
    
    public static OutputStream getOutputStream(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openOutputStream(uri, WRITE_MODE);
    }

    // convert a path to a Uri
    @Deprecated
    static public Uri getPathUri(String path) {
        Uri retval = Uri.parse(path); // check if it is an URL
        if (Str.isEmpty(retval.getScheme())) // if not, treat it as relative path
            retval = Uri.fromFile(new File(path));
        return retval;
    }

    /**
     * Copies into the app cache and closes the external stream it opened. It then hands the cache
     * file to AH.getIntentFileUri.
     */
    public static Uri getShareableAppUriCopy(Context context, Uri externalSrc, String prefix, String suffix) throws IOException {
        InputStream externalInputStream = getInputStream(context, externalSrc);
        try {
            return getShareableAppUriCopy(context, externalInputStream, prefix, suffix);
        } finally {
            close(externalInputStream);
        }
    }

    public static Uri getShareableAppUriCopy(Context context,
                                             InputStream intentInputStream, String prefix, String suffix) throws IOException {
        File fileDestination = getAppFileCopy(context, intentInputStream, prefix, suffix);
        return AH.getIntentFileUri(context, fileDestination);
    }
    
    public static InputStream getStream(String path) throws IOException {
        // Only strings containing "://" that do not start with "file:" are fetched through
        // URL.getContent. Anything else, including a plain path, goes to FileInputStream.
        if (path.contains("://") && !path.startsWith("file:"))
            return ((InputStream) new URL(path).getContent());
        else
            return new FileInputStream(path);
    }
    
    public static String getStringFromFile(String fullFilename) throws IOException {
        return getStringFromFile(fullFilename, "UTF-8");
    }

    public static String getStringFromFile(String fullFilename, final String charsetName) throws IOException {
        // The whole file is read into memory, then passed with the charset name to AR.getString.
        byte[] data = getByteArrayFromFile(fullFilename);
        String result = AR.getString(data, charsetName);
        return result;
    }
    
    public static String getStringFromStream(InputStream inputStream) throws IOException {
        return getStringFromStream(inputStream, "UTF-8");
    }

    public static String getStringFromStream(InputStream inputStream,
                                             String charsetName) throws IOException {
        // Reads to EOF but does not close inputStream.
        byte[] data = getByteArrayFromInputStream(inputStream);
        String result = AR.getString(data, charsetName);
        return result;
    }
    
    public static File getTempFileCopy(Context context, InputStream inputStream) throws IOException {
        // Always uses the same name in the cache directory, so each call overwrites the previous
        // temporary copy.
        File fileDestination = generateFile(context.getCacheDir(), "tmp_file");
        copyStream(inputStream, fileDestination);
        return fileDestination;
    }


    public static boolean hasPermissions(final Context context, final Uri uriFile, final String mode) {
        try {
            // A null descriptor from openFileDescriptor throws on close() and is caught, so it
            // also yields false, as does any denial or missing file.
            context.getContentResolver().openFileDescriptor(uriFile, mode).close();
            return true;
        } catch (Throwable e) {
            D.w("e=" + e);
            e.printStackTrace();
        }
        return false;
    }
    

    public static boolean isReadPermissionDenial(Throwable e) {
        // Checks both the exception and the value D.getRootCause returns for it, so a denial
        // wrapped in another exception still matches.
        return isReadPermissionDenialError(e) ||
                isReadPermissionDenialError(D.getRootCause(e));
    }

    public static boolean isReadPermissionDenialError(Throwable e) {
        // ErrnoException exists only from API 21, hence the version guard before the instanceof.
        // The message comparison is exact, so any other wording does not match.
        return e instanceof SecurityException ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        e instanceof ErrnoException &&
                        "open failed: EACCES (Permission denied)".equals(e.getMessage());
    }

    public static boolean isWritePermissionDenial(Throwable e) {
        return isWritePermissionDenialError(e) ||
                isWritePermissionDenialError(D.getRootCause(e));
    }

    public static boolean isWritePermissionDenialError(Throwable e) {
        // Any SecurityException counts. The other two cases require an exact message match on
        // their exception types.
        return e instanceof SecurityException ||
                e instanceof IllegalArgumentException && "Media is read-only".equals(e.getMessage()) ||
                e instanceof FileNotFoundException && "open failed: EACCES (Permission denied)".equals(e.getMessage());
    }

    public static boolean isWrongPath(Throwable e) {
        return isWrongPathError(e) ||
                isWrongPathError(D.getRootCause(e));
    }

    public static boolean isWrongPathError(Throwable e) {
        // FileNotFoundException is an IOException, so a permission-denied open also matches here.
        // Callers that need to tell the two apart should test the permission checks first.
        return e instanceof IOException ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        e instanceof ErrnoException &&
                        "open failed: ENOENT (No such file or directory)".equals(e.getMessage());
    }
    
    /**
     * Sends a POST request with keep-alive disabled and exposes the response stream.
     */
    static public class PostConnection {
        /**
         * Holds the connection so close() can disconnect it. is is the response body or error
         * body, and stays null if the request failed.
         */
        HttpURLConnection connection = null;
        public InputStream is = null;
        
        public PostConnection(String url, String data)
        {
            OutputStream composeStream = null;
            PrintWriter writer = null;
            try {
                // This sets a JVM-wide system property, so it affects every later
                // HttpURLConnection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Accept-Encoding", "");
                // The fixed length is computed with getBytes() in the default charset. The
                // PrintWriter also encodes in the default charset, so the declared and written
                // byte counts agree.
                connection.setFixedLengthStreamingMode(data.getBytes().length);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Only a connect timeout is set; reading the response has no timeout here.
                connection.setConnectTimeout(60000);
                composeStream = connection.getOutputStream();
                writer = new PrintWriter(composeStream);
                writer.write(data);
                writer.flush();
                //parse response
                InputStream errorStream =
                        is = connection.getErrorStream();
                // http error codes like 403 and 500 are found in the error stream
                if (errorStream == null)
                    is = connection.getInputStream();
            } catch (Throwable e) {
                // All failures are swallowed after being passed to A.sendNonFatalException.
                // Callers learn of them only through getInputStream() returning null.
                D.e("Translation server error:  url=" + url);
                D.e("Translation server error:  data=" + data);
                A.sendNonFatalException(e);
                e.printStackTrace();
            } finally {
                try {
                    // close the request streams
                    if (composeStream != null)
                        composeStream.close();
                    if (writer != null)
                        writer.close();
                } catch (Throwable e) {
                    A.sendNonFatalException(e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Callers must call this after reading, since the constructor leaves the connection and
         * response stream open.
         */
        public void close() {
            if (connection != null) {
                connection.disconnect();
            }
            IS.close(is);
        }

        public InputStream getInputStream() {
            return is;
        }
    }

    /**
     * runnable runs only when the listener reports success. Otherwise the activity shows
     * "Permission denied".
     */
    public static void requestReadStoragePermissionAndRun(final BaseActivity activity,
                                                         final Runnable runnable) {
        activity.runWithPermission(PERMISSION_READ_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean success, int[] results) {
                if (success)
                    runnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }

    /**
     * Requests read and write together in one call. runnable runs only if the listener reports
     * overall success.
     */
    public static void requestStoragePermissionAndRun(final BaseActivity activity,
                                                         final Runnable runnable) {
        activity.runWithPermissions(new String[]{PERMISSION_READ_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean success, int[] results) {
                if (success)
                    runnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }

    /**
     * Same flow as the read helper, but for the write permission alone.
     */
    public static void requestWriteStoragePermissionAndRun(final BaseActivity activity,
                                                           final Runnable runnable) {
        activity.runWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean success, int[] results) {
                if (success)
                    runnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }

    public static void writeToOutputStream(@NonNull OutputStream outputStream,
                                           final @Nullable CharSequence text) throws IOException {
        // Encodes with the platform default charset. A null text writes nothing.
        writeToOutputStream(outputStream, text, Charset.defaultCharset());
    }

    public static void writeToOutputStream(final OutputStream outputStream,
                                           final @Nullable CharSequence text,
                                           final Charset charsetName) throws IOException {
        if (text != null)
            outputStream.write(text.toString().getBytes(charsetName));
    }

    public static void writeToUri(final Context context, final Uri uri,
                                               OutputStreamRunnable onStream) throws IOException,
            JSONException {
        // A null uri is rejected before any stream is opened, so onStream never runs for it.
        if (uri == null)
            throw new RuntimeException("Invalid uri=" + uri);
        OutputStream outputStream = null;
        try {
            outputStream = getOutputStream(context, uri);
            // The stream is closed in finally even when onStream throws. onStream must not keep
            // the stream for later use.
            onStream.run(outputStream);
        } finally {
            close(outputStream);
        }
    }
    
    public static void writeToUri(@NonNull final Uri uri,
                                  final @Nullable CharSequence content,
                                  @NonNull final Context context) throws IOException, JSONException {
        // Uses the platform default charset. A null content still opens the uri in WRITE_MODE,
        // which with "wt" truncates it to empty.
        writeToUri(uri, content, context, Charset.defaultCharset());
    }

    public static void writeToUri(@NonNull final Uri uri,
                                  final @Nullable CharSequence content,
                                  @NonNull final Context context,
                                  final Charset charsetName) throws IOException, JSONException {
        IS.writeToUri(context, uri, new IS.OutputStreamRunnable() {
            @Override
            public void run(OutputStream outputStream) throws IOException {
                if (content != null)
                    outputStream.write(
                            content.toString().getBytes(charsetName)
                    );
            }
        });
    }

}
