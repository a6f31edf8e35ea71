/*
 * Registers a Cordova plugin that, on initialize, reads response headers from the app's
 * config.xml, starts a local upload server and keeps it for the plugin's lifetime. The port search
 * begins at 8080 and moves upward until a server starts. JavaScript calls arrive through execute,
 * which dispatches by action name. getPort and getAuthToken read the server built in initialize,
 * so they depend on initialize having run first. registerRunningProcess and removeRunningProcess
 * only log and report the action as handled.
 */
package cordova.plugin.blobsaver;

import android.util.Log;

import cordova.plugin.blobsaver.model.BlobSaverAccessHeader;
import cordova.plugin.blobsaver.parser.BlobSaverConfigXmlParser;
import cordova.plugin.blobsaver.server.BlobSaverServer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

/**
 * BlobSaver Cordova Plugin
 */
public class BlobSaver extends CordovaPlugin {
    private static final String TAG = "BlobSaver";
    private CordovaInterface cordova;
    private BlobSaverServer server;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Must be assigned before bindLocalServer runs, because that method takes the context from
        // this field.
        this.cordova = cordova;
        BlobSaverConfigXmlParser parser = new BlobSaverConfigXmlParser(cordova.getActivity());
        ArrayList<BlobSaverAccessHeader> headers = parser.parse();
        this.server = bindLocalServer(8080, headers);
    }

    // Tries the given port and moves on to the next one until the server starts
    private BlobSaverServer bindLocalServer(int port, ArrayList<BlobSaverAccessHeader> headers) {
        // Recurses once per failed port: if 8080 and 8081 are taken, the third call returns a
        // server on 8082.
        try {
            Log.d(TAG, "try to start server on this port: " + port);
            return new BlobSaverServer(port, headers, cordova.getContext());
        } catch (IOException ex) {
            Log.d(TAG, "could not init the server on this port: " + port);
        }
        return bindLocalServer(port+1, headers);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
            throws JSONException {
        // Returning true tells Cordova the action was handled; the final false makes Cordova
        // report an unknown action.
        if(action.equals("getPort")) {
            Log.d(TAG, "getPort");
            this.handleJsGetPort(args, callbackContext);
            return true;
        } else if(action.equals("getAuthToken")) {
            Log.d(TAG, "getAuthToken");
            this.handleJsGetAuthToken(args, callbackContext);
            return true;
        }else if(action.equals("registerRunningProcess")) {
            Log.d(TAG, "registerRunningProcess");
            return true;
        } else if(action.equals("removeRunningProcess")) {
            Log.d(TAG, "removeRunningProcess");
            return true;
        }
        return false;
    }

    private void handleJsGetPort(CordovaArgs args, CallbackContext callbackContext) {
        // The JS success callback receives the port as a number.
        callbackContext.success(this.server.getPort());
    }

    private void handleJsGetAuthToken(CordovaArgs args, CallbackContext callbackContext) {
        // Clients must send this Base64 text in the Authorization header of every PUT.
        callbackContext.success(this.server.getAuthToken());
    }

}
