/*
 * Reads one request's query parameters through NanoHTTPD's getParameters and keeps only the first
 * value of each. close and truncate are true only for the exact text "true". overwrite defaults to
 * "false" when it is absent, while name and id stay null. serve builds one instance per PUT
 * request, after the auth and Content-Length checks have passed.
 */
package cordova.plugin.blobsaver.server;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

class SessionParams {
    private String name;
    private String id;
    private boolean close;
    private boolean truncate;
    private String overwrite;

    public SessionParams(NanoHTTPD.IHTTPSession session) {
        final Map<String, List<String>> params = session.getParameters();

        List<String> nameParams = params.get("name");
        if(nameParams != null){
            this.name = nameParams.get(0);
        }

        List<String> idParams = params.get("id");
        if(idParams != null){
            this.id = idParams.get(0);
        }

        // Any other value, such as "1" or "TRUE", counts as false.
        this.close = params.get("close") != null && params.get("close").get(0).equals("true");
        this.truncate = params.get("truncate") != null && params.get("truncate").get(0).equals("true");

        this.overwrite = "false";
        List<String> overwriteParams = params.get("overwrite");
        if(overwriteParams != null){
            this.overwrite = overwriteParams.get(0);
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean getClose() {
        return close;
    }

    public boolean getTruncate() {
        return truncate;
    }

    public String getOverwrite() {
        return overwrite;
    }
}
