/*
 * Drives the plugin's HTTP server with raw socket requests. The tests cover how a PUT body is
 * saved into a per-type folder, how one file is written over several requests by id, how name
 * clashes are resolved, and which status each bad request gets. Every test launches a fresh app
 * first and reuses its port and token; put adds the token and a Content-Length to each request.
 */
package cordova.plugin.blobsaver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravibex.nano.AppStart;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class BlobSaverServerTest {
    private int port;
    private String token;

    /**
     * Runs before every test, so port and token always belong to the app launched for that test.
     */
    @Before
    public void startApp() throws Exception {
        CordovaPlugin plugin = AppStart.launch();
        port = Integer.parseInt(AppStart.exec(plugin, "getPort").getMessage());
        token = AppStart.exec(plugin, "getAuthToken").getStrMessage().trim();
    }

    /**
     * Content-Length is the body's char count, which equals its byte count only because every body
     * sent here is ASCII.
     */
    private String put(String query, String body) throws Exception {
        return AppStart.send(port, "PUT /?" + query, "Authorization: " + token + "\r\nContent-Length: "
                + body.length() + "\r\n", body);
    }

    private static int status(String answer) {
        // Takes the three status digits after the "HTTP/1.1 " prefix, so "HTTP/1.1 404 ..." gives
        // chars 9 to 11, which is 404.
        return Integer.parseInt(answer.substring(9, 12));
    }

    private static JSONObject json(String answer) throws Exception {
        // Everything after the first blank line is the body; the 4 skips the \r\n\r\n itself.
        return new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static File folder(String type) {
        return new File(Environment.getExternalStoragePublicDirectory(type), "Bravibex Nano");
    }

    @Test
    public void oneRequestSavesByTypeAndTellsTheMediaScanner() throws Exception {
        // close=true saves the whole file in one request, and the .png extension picks the
        // Pictures folder; the answer's path is that folder, not the file.
        JSONObject saved = json(put("name=a.png&close=true", "png"));
        assertEquals(folder(Environment.DIRECTORY_PICTURES).getPath(), saved.getString("path"));
        assertEquals("a.png", saved.getString("name"));
        assertEquals("png", read(new File(folder(Environment.DIRECTORY_PICTURES), "a.png")));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getString("path") + "/a.png"));

        assertEquals(folder(Environment.DIRECTORY_MOVIES).getPath(), json(put("name=a.mp4&close=true", "v")).getString("path"));
        assertEquals(folder(Environment.DIRECTORY_MUSIC).getPath(), json(put("name=a.mp3&close=true", "m")).getString("path"));
        assertEquals(folder(Environment.DIRECTORY_DOCUMENTS).getPath(), json(put("name=a.txt&close=true", "t")).getString("path"));
    }

    @Test
    public void severalRequestsAppendTruncateAndClose() throws Exception {
        File file = new File(folder(Environment.DIRECTORY_DOCUMENTS), "b.txt");
        // Without close the file stays open, and the answer carries an id that later requests use
        // in place of a name.
        String id = json(put("name=b.txt", "ab")).getString("id");
        assertEquals(200, status(put("id=" + id, "cd")));
        assertEquals("abcd", read(file));
        // truncate=true empties the file before writing, so only "x" remains.
        assertEquals(200, status(put("id=" + id + "&truncate=true", "x")));
        assertEquals("x", read(file));
        // close=true still appends its body and then ends the id, so a further request with that
        // id gets 404.
        assertEquals(200, status(put("id=" + id + "&close=true", "yz")));
        assertEquals("xyz", read(file));
        assertEquals(404, status(put("id=" + id, "again")));
    }

    @Test
    public void anExistingNameConflictsIsReplacedOrGetsTheFirstFreeName() throws Exception {
        File documents = folder(Environment.DIRECTORY_DOCUMENTS);
        put("name=a.txt&close=true", "old");
        // Without overwrite, an existing name is refused with 409 and the old content is kept;
        // overwrite=true replaces it.
        assertEquals(409, status(put("name=a.txt&close=true", "new")));
        assertEquals("old", read(new File(documents, "a.txt")));
        assertEquals(200, status(put("name=a.txt&overwrite=true&close=true", "new")));
        assertEquals("new", read(new File(documents, "a.txt")));

        // An overwrite value with {base}, {x} and {ext} acts as a name pattern that yields the
        // first free name, so a.txt becomes a (1).txt and then a (2).txt.
        String pattern = "&overwrite=" + URLEncoder.encode("{base} ({x}){ext}", "UTF-8");
        assertEquals("a (1).txt", json(put("name=a.txt&close=true" + pattern, "one")).getString("name"));
        assertEquals("a (2).txt", json(put("name=a.txt&close=true" + pattern, "two")).getString("name"));
        assertEquals("one", read(new File(documents, "a (1).txt")));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(documents.getPath() + "/a (1).txt"));

        // overwrite=copy is neither true nor a pattern, so it gets 400.
        assertEquals(400, status(put("name=a.txt&overwrite=copy", "bad")));
    }

    @Test
    public void requestChecksAnswerWithTheConfigHeaders() throws Exception {
        String options = AppStart.send(port, "OPTIONS /", "", "");
        assertEquals("{}", options.substring(options.indexOf("\r\n\r\n") + 4));
        String[] answers = {
            options,
            AppStart.send(port, "GET /", "", ""),
            AppStart.send(port, "PUT /?name=c.txt", "Content-Length: 1\r\n", "c"),
            AppStart.send(port, "PUT /?name=c.txt", "Authorization: AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\r\nContent-Length: 1\r\n", "c"),
            AppStart.send(port, "PUT /?name=c.txt", "Authorization: " + token + "\r\nContent-Length: one\r\n", "c"),
            put("name=../x.txt", "x"),
            put("close=true", "x"),
            put("id=unknown", "x"),
        };
        // Expected statuses in order: preflight 200, GET 405, missing and wrong token 401,
        // non-numeric Content-Length 400, a name with ../ 400, neither name nor id 400, unknown id
        // 404.
        int[] statuses = { 200, 405, 401, 401, 400, 400, 400, 404 };
        for (int i = 0; i < answers.length; i++) {
            assertEquals(answers[i], statuses[i], status(answers[i]));
            // Even error answers must carry the headers from config.xml.
            assertTrue(answers[i], answers[i].contains("Access-Control-Allow-Origin: *\r\n"));
            assertTrue(answers[i], answers[i].contains("Access-Control-Allow-Headers: authorization\r\n"));
        }
        // The ../x.txt request must not have written one level up, into Documents itself.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "x.txt").exists());
    }
}
