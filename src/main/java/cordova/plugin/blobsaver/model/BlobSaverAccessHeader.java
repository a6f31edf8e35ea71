package cordova.plugin.blobsaver.model;

/**
 * One <access header="...">value</access> entry of config.xml: a header sent with every response.
 */
public class BlobSaverAccessHeader {
    /**
     * Set only by the constructor and never changed; nothing here rejects a null or empty name or
     * value.
     */
    private String header;
    private String value;

    public BlobSaverAccessHeader(String header, String value) {
        this.header = header;
        this.value = value;
    }

    public String getHeader() {
        return header;
    }

    public String getValue() {
        return value;
    }
}
