/*
 * Checks end to end that launching the app makes Cordova load BlobSaver as a plugin. It also
 * checks that the plugin's actions answer through the exec helper, and that its local server
 * answers a preflight request with the headers from config.xml.
 */
package cordova.plugin.blobsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravibex.nano.AppStart;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlobSaverTest {
    @Test
    public void cordovaLoadsThePluginWhoseServerAnswersWithTheConfigHeaders() throws Exception {
        CordovaPlugin plugin = AppStart.launch();
        assertTrue(plugin instanceof BlobSaver);

        PluginResult port = AppStart.exec(plugin, "getPort");
        assertEquals(PluginResult.Status.OK.ordinal(), port.getStatus());
        String token = AppStart.exec(plugin, "getAuthToken").getStrMessage();
        // The token is Base64 text that must decode to exactly 24 bytes.
        assertEquals(24, android.util.Base64.decode(token, android.util.Base64.DEFAULT).length);

        // The port comes back as the result's message, and the OPTIONS request is answered even
        // though it carries no Authorization header.
        String answer = AppStart.send(Integer.parseInt(port.getMessage()), "OPTIONS /", "", "");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
        assertTrue(answer, answer.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(answer, answer.contains("Access-Control-Allow-Headers: authorization\r\n"));

        assertNotNull(AppStart.exec(plugin, "registerRunningProcess"));
        assertNotNull(AppStart.exec(plugin, "removeRunningProcess"));
        // exec gives null when execute returns false, so deleteEverything must be refused while
        // the two process actions are accepted.
        assertNull(AppStart.exec(plugin, "deleteEverything"));
    }
}
