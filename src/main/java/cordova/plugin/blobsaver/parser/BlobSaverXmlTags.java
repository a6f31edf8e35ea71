/*
 * Names of the elements and attribute that the config parser matches: <blob-saver> wrapping
 * <access header="...">value</access>.
 */
package cordova.plugin.blobsaver.parser;

final class BlobSaverXmlTags {
    public static final String MAIN_TAG = "blob-saver";
    public static final String ACCESS_TAG = "access";
    public static final String ACCESS_TAG_HEADER_ATTRIBUTE = "header";

}
