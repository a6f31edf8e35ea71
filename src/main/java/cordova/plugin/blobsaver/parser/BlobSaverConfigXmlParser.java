/*
 * Reads the app's res/xml/config.xml and collects one header entry for every access element nested
 * inside a blob-saver element, in document order. The public parse resolves the resource id,
 * trying the context class's package first and then the app's package name. It then hands the
 * opened parser to the private pull loop and closes the parser afterwards. The outer loop looks
 * for the blob-saver start tag; an inner loop then reads access elements until the matching end
 * tag. A missing resource gives null, and a parse or read error ends the scan with the entries
 * found so far.
 */
package cordova.plugin.blobsaver.parser;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import cordova.plugin.blobsaver.model.BlobSaverAccessHeader;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlobSaverConfigXmlParser {
    private static final String TAG = "BlobSaver - BlobSaverConfigXmlParser";
    private boolean isInsideAccessTag;
    /**
     * True while the pull position lies between a blob-saver start tag and its end tag; clearing
     * it ends the inner loop.
     */
    private boolean isInsideMainTag;
    private final Context context;

    public BlobSaverConfigXmlParser(Context context) {
        this.context = context;
    }

    public ArrayList<BlobSaverAccessHeader> parse() {
        return parse(this.context);
    }

    private ArrayList<BlobSaverAccessHeader> parse(Context context) {
        // getIdentifier returns 0 when no such resource exists, which triggers the lookup by the
        // app's package name.
        int id = context.getResources().getIdentifier("config", "xml", context.getClass().getPackage().getName());
        if (id == 0) {
            id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
            if (id == 0) {
                Log.e(TAG, "res/xml/config.xml is missing!");
                return null;
            }
        }
        XmlResourceParser xmlParser = context.getResources().getXml(id);
        ArrayList<BlobSaverAccessHeader> result = this.parse(xmlParser);
        xmlParser.close();
        return result;
    }

    private ArrayList<BlobSaverAccessHeader> parse(XmlPullParser xmlParser) {
        ArrayList<BlobSaverAccessHeader> result = new ArrayList<>();
        // -1 is no XmlPullParser event type, so the loop body runs at least once.
        int eventType = -1;

        String header = null;
        String value = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xmlParser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlParser.getName().equals(BlobSaverXmlTags.MAIN_TAG)) {
                        this.isInsideMainTag = true;
                        while (this.isInsideMainTag) {
                            eventType = xmlParser.next();

                            if (eventType == XmlPullParser.START_TAG) {
                                if (xmlParser.getName().equals(BlobSaverXmlTags.ACCESS_TAG)) {
                                    header = xmlParser.getAttributeValue(null, BlobSaverXmlTags.ACCESS_TAG_HEADER_ATTRIBUTE);
                                    value = null;
                                    // Only the event right after the start tag is checked: <access
                                    // header="X">v</access> gives ("X", "v"), while an empty
                                    // element gives ("X", null).
                                    eventType = xmlParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        value = xmlParser.getText();
                                    }

                                    // An entry is added for every access element, even when the
                                    // header attribute is missing and the name is null.
                                    result.add(new BlobSaverAccessHeader(header, value));
                                }
                            }else if(eventType == XmlPullParser.END_TAG){
                                if (xmlParser.getName().equals(BlobSaverXmlTags.MAIN_TAG)) {
                                    this.isInsideMainTag = false;
                                }
                            }
                        }
                    }
                }

            } catch (XmlPullParserException e) {
                // Any parse or read error breaks out of the outer loop, so the entries collected
                // before it are still returned.
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        return result;
    }
}
