/*
 * Runs a NanoHTTPD server that takes file uploads over PUT and writes them into shared
 * external-storage folders, either in one request or spread over several. Construction creates a
 * random 24-byte token and starts listening. serve answers OPTIONS with an empty JSON object,
 * rejects other non-PUT methods and requires the token on every PUT. A request with a name opens a
 * new file, stores its stream in fileStream under a fresh UUID and returns that id. Later requests
 * pass the id to append to the file, truncate it or close it, and closing hands the file to the
 * media scanner. Every response is JSON and carries the headers from config.xml.
 */
package cordova.plugin.blobsaver.server;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import cordova.plugin.blobsaver.model.BlobSaverAccessHeader;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BlobSaverServer extends NanoHTTPD {
    public static final String MIME_JSON = "application/json";
    /**
     * The counter starts at 1 and the check uses >=, so the suffixes 1 to 99 are tried before the
     * request fails.
     */
    public static final int TRY_TO_CREATE_FILE_LIMIT = 100;

    /**
     * The shared secret for this server instance. It is filled once in the constructor and
     * compared byte for byte in isAuthOk.
     */
    private byte[] authToken = new byte[24];
    /**
     * Holds open streams keyed by the id given to the client; the map is synchronized because
     * NanoHTTPD serves each connection on its own thread.
     */
    private Map<String,FileOutputStream> fileStream = Collections.synchronizedMap(new HashMap<String,FileOutputStream>());
    /**
     * Maps each id opened by name to its full file path; the entry is removed when the file is
     * scanned on close.
     */
    private Map<String, String> mediaFilePaths = Collections.synchronizedMap(new HashMap<String, String>());

    private int port;
    private Context context;
    private ArrayList<BlobSaverAccessHeader> headers;

    public BlobSaverServer(int port, ArrayList<BlobSaverAccessHeader> headers, Context context) throws IOException {
        super(port);
        new SecureRandom().nextBytes(this.authToken);
        this.port = port;
        this.context = context;
        this.headers = headers;

        // NanoHTTPD's 5000 ms socket read timeout; false keeps the server thread non-daemon. start
        // throws IOException if the port is taken, which makes the plugin try the next port.
        this.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("\nRunning! Point your browsers to http://localhost:" + this.port + "/ \n");
    }

    /**
     * Uses an empty header list, so responses from this server carry no extra headers.
     */
    public BlobSaverServer(int port, Context context) throws IOException {
       this(port, new ArrayList<BlobSaverAccessHeader>(), context);
    }

    public int getPort() {
        return port;
    }

    public String getAuthToken() {
        // isAuthOk decodes the header back to bytes before comparing, so only the decoded bytes
        // must match, not the exact text.
        return Base64.encodeToString(authToken, Base64.DEFAULT);
    }

    /**
     * Picks Pictures, Movies or Music by the MIME type guessed from the extension, else Documents,
     * always with a "Bravibex Nano" subfolder; "a.png" goes to .../Pictures/Bravibex Nano.
     */
    private String getDownloadFolder(String filename) {
        // Documents is the default when the guessed MIME type is not image, video or audio, or
        // when no type can be guessed.
        String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();

        if (isImageFile(filename)) {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        } else if (isVideoFile(filename)) {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
        }else if (isAudioFile(filename)) {
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
        }

        outputPath += "/Bravibex Nano";

        File directory = new File(outputPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return outputPath;
    }

    private void scanMediaFile(String id) {
        // The path is removed before scanning, so each id is scanned at most once; the scan runs
        // asynchronously and its callback only logs.
        String filePath = mediaFilePaths.get(id);
        mediaFilePaths.remove(id);
        MediaScannerConnection.scanFile(this.context, new String[]{ filePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("BlobSaverServer", "scanned : " + path);
                    }
                });
    }

    private boolean isImageFile(String filename) {
        // The guess is based on the file extension; an unknown extension gives null and therefore
        // false.
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        return mimeType != null && mimeType.startsWith("image");
    }

    private boolean isVideoFile(String filename) {
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        return mimeType != null && mimeType.startsWith("video");
    }

    private boolean isAudioFile(String filename) {
        String mimeType = URLConnection.guessContentTypeFromName(filename);
        return mimeType != null && mimeType.startsWith("audio");
    }

    /**
     * Index 0 is the requested name itself. Otherwise {base}, {ext} and {x} in the pattern are
     * filled in: "{base} ({x}){ext}" with "a.txt" and 2 gives "a (2).txt". The inserted text is
     * taken literally.
     */
    private String getFreeFileName(FileName fileName, String pattern, int index) {
        if (index == 0) {
            return fileName.getFullName();
        } else {
            String replacedName = pattern.replace("{base}", fileName.getBase());
            replacedName = replacedName.replace("{ext}", fileName.getExt());
            replacedName = replacedName.replace("{x}", String.valueOf(index));

            return replacedName;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        JSONObject result = new JSONObject();
        try {
            // OPTIONS is answered before the token check, so a browser preflight gets the config
            // headers without needing credentials.
            if(session.getMethod() == Method.OPTIONS){
                return createResponse(Response.Status.OK, "{}", session);
            }

            if(session.getMethod() != Method.PUT){
                result.put("error", "server error - method not allowed");
                result.put("message", "method not allowed");
                return createResponse(Response.Status.METHOD_NOT_ALLOWED, result, session);
            }

            if(!this.isAuthOk(session)){
                result.put("error", "server error - auth error");
                result.put("message", "unauthorized");

                return createResponse(Response.Status.UNAUTHORIZED, result, session);
            }

            long contentLength;
            try {
                // NanoHTTPD stores header names in lower case. A missing header gives null, and
                // Long.parseLong(null) throws NumberFormatException, so that case also returns
                // 400.
                contentLength = Long.parseLong(session.getHeaders().get("content-length"));
            }catch (NumberFormatException ex){
                result.put("error", "server error - bad content-length");
                result.put("message", ex.toString());

                return createResponse(Response.Status.BAD_REQUEST, result, session);
            }

            SessionParams params = new SessionParams(session);

            FileOutputStream fos = null;
            String filename = params.getName();
            // A new id is generated for every request but used only when this request opens a file
            // by name.
            String id = UUID.randomUUID().toString();
            // Starts as the client's id and is replaced by the new id when this request opens the
            // file, so a close below removes the right entry.
            String streamId = params.getId();

            if(filename != null && filename.length() > 0){

                String outputPath = getDownloadFolder(filename);

                // Resolves the name against the folder: "../x" or "sub/../../x" ends outside it
                // and is rejected with 400.
                if (!isInsideFolder(outputPath, filename)) {
                    result.put("error", "Invalid file name");
                    result.put("message", "File name must not point outside the download folder");
                    return createResponse(Response.Status.BAD_REQUEST, result, session);
                }

                result.put("path", outputPath);

                Log.d("BlobSaverServer", "Downloading to: " + outputPath);

                // With an existing file, overwrite "true" replaces it, "false" (the default)
                // returns 409 and any other value is treated as a rename pattern. When the file
                // does not exist, any value simply creates it.
                if(new File(outputPath, filename).exists() && !(params.getOverwrite().equals("true"))) {
                    if (params.getOverwrite().equals("false")) {
                        result.put("error", "File is already exist");
                        result.put("message", "File is already exist");
                        return createResponse(Response.Status.CONFLICT, result, session);
                    } else {
                        // For example, the pattern "{base} ({x}){ext}" with an existing "a.txt"
                        // tries "a (1).txt", then "a (2).txt", and so on.
                        if(params.getOverwrite().contains("{x}")){
                            FileName fname = new FileName(filename);
                            int i = 0;
                            boolean retry = true;
                            do{
                                i++;
                                if (i >= TRY_TO_CREATE_FILE_LIMIT) {
                                    result.put("error", "File creation error");
                                    result.put("message", "Failed to create file with the given name and pattern.");

                                    return createResponse(Response.Status.BAD_REQUEST, result, session);
                                } else {
                                    // get a new filename
                                    filename = getFreeFileName(fname, params.getOverwrite(), i);

                                    // The pattern text may itself contain path parts, so every
                                    // generated name is checked against the folder again.
                                    if (!isInsideFolder(outputPath, filename)) {
                                        result.put("error", "Invalid file name");
                                        result.put("message", "File name must not point outside the download folder");
                                        return createResponse(Response.Status.BAD_REQUEST, result, session);
                                    }

                                    // A name that already exists, or whose open throws
                                    // FileNotFoundException, makes the loop try the next index.
                                    if (!(new File(outputPath, filename)).exists()) {
                                        try {
                                            fos = new FileOutputStream(new File(outputPath, filename));
                                            retry = false;
                                        } catch (FileNotFoundException ex) {
                                            retry = true;
                                        }
                                    } else {
                                        retry = true;
                                    }
                                }
                            }while(retry);
                        }else{
                            result.put("error", "Pattern error");
                            result.put("message", "Pattern should contain {x} param");
                            return createResponse(Response.Status.BAD_REQUEST, result, session);
                        }
                    }
                } else {
                    // A FileOutputStream opened without append truncates an existing file, which
                    // is how overwrite "true" replaces it.
                    fos = new FileOutputStream(new File(outputPath, filename));
                }
                result.put("name", filename);
                // The stream stays open across requests until a request with close=true removes
                // it.
                fileStream.put(id, fos);
                // Recorded only once the stream is open, under the name finally chosen.
                mediaFilePaths.put(id, outputPath + "/" + filename);
                result.put("id", id);
                streamId = id;

            }else{
                if(params.getId() == null){
                    result.put("error", "Missing parameter");
                    result.put("message", "Missing parameter name or id");

                    return createResponse(Response.Status.BAD_REQUEST, result, session);
                }
                // Appending continues at the stream's current position, so successive PUTs with
                // the same id add their bodies in order.
                fos = fileStream.get(params.getId());
                if(fos == null){
                    result.put("error","Filestream not found");
                    result.put("message","Invalid Id, filestream not found");

                    return createResponse(Response.Status.NOT_FOUND, result, session);
                }
            }
            if(params.getTruncate()){
                // truncate also moves the position back to 0 when it lies beyond the new size:
                // after writing 100 bytes, truncating and sending 10 bytes leaves a 10-byte file.
                fos.getChannel().truncate(0);
            }
            // A zero length means there is no body, so a request can only open, truncate or close
            // a file.
            if(contentLength > 0) {
                long receivedLength = 0;
                int bytesRead = 0;
                byte[] receivedBuffer = new byte[1024 * 512]; //512 KB
                InputStream is = session.getInputStream();
                // Stops at Content-Length bytes or at end of stream, whichever comes first, and
                // never reads past the body into a following request.
                while (receivedLength < contentLength && (bytesRead = is.read(receivedBuffer, 0, (int) Math.min(receivedBuffer.length, contentLength - receivedLength))) > 0) {
                    receivedLength += bytesRead;
                    fos.write(receivedBuffer, 0, bytesRead);
                }
            }
            if(params.getClose()){
                fos.close();
                fileStream.remove(streamId);

                // Only ids opened by name in this server have a recorded path.
                if (mediaFilePaths.containsKey(streamId)) {
                    scanMediaFile(streamId);
                }
            }
            // A request that opened a file returns path, name and id; a request that continued by
            // id returns {}.
            return createResponse(Response.Status.OK, result, session);

        } catch (Exception e) {
            Log.d("BlobSaver", e.toString());
            e.printStackTrace();

            // quote escapes the exception text so the body stays valid JSON; the id of a stream
            // this request opened is kept, so the client can still truncate or close it.
            return createResponse(Response.Status.INTERNAL_ERROR, "{\"error\":\"server error\", \"message\":"+JSONObject.quote(e.toString())+(result.has("id") ? ", \"id\":"+JSONObject.quote(result.optString("id")) : "")+"}", session);
        }
    }

    private boolean isInsideFolder(String folder, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links. With folder /d/F, the name "../y" gives
        // /d/y, which fails the prefix test. The added separator keeps /d/F2 from matching /d/F,
        // and a name of "" or "." gives the folder itself, which is also rejected.
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    private boolean isAuthOk(IHTTPSession session){
        // The header must be the bare Base64 token with no scheme prefix. Malformed Base64 makes
        // decode throw IllegalArgumentException, which the catch in serve turns into a 500
        // response.
        if(session.getHeaders().get("authorization") != null && MessageDigest.isEqual(Base64.decode(session.getHeaders().get("authorization"), Base64.DEFAULT), this.authToken)){
            return true;
        }

        return false;

    }

    private Response createResponse(Response.Status status, JSONObject response, IHTTPSession session) {
        return createResponse(status, response.toString(), session);
    }

    private Response createResponse(Response.Status status, String response, IHTTPSession session) {
        // Every header entry from config.xml is added to every response, including error
        // responses.
        Response cr = newFixedLengthResponse(status, MIME_JSON, response);
        for(int i=0; i<this.headers.size(); i++) {
            cr.addHeader(this.headers.get(i).getHeader(), this.headers.get(i).getValue());
        }

        return cr;
    }
}
