package com.valdetec.mms;

import android.util.Xml;

import com.google.android.mms.ContentType;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 *         This class generates a Smil representation of an object
 */
public class SmilParser {
    /**
     * Layout is a 320x480 root with the image region on the top 70% and the text region filling
     * the remaining 30%.
     */
    private static final String SMIL = "smil";
    private static final String HEAD = "head";
    private static final String BODY = "body";
    private static final String LAYOUT = "layout";
    private static final String ROOT_LAYOUT = "root-layout";
    private static final String REGION = "region";
    private static final String REGION_TEXT = "Text";
    private static final String REGION_IMAGE = "Image";

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String DUR = "dur";

    private static final String PART = "par";
    private static final String TEXT = "text";
    private static final String SRC = "src";
    private static final String IMG = "img";
    private static final String SLIDE_DURATION = "5000ms";

    private static final String DEFAULT_TEXT = "text_";
    private static final String DEFAULT_TEXT_EXT = ".txt";
    private static final String DEFAULT_IMG = "img_";
    private static final String DEFAULT_IMG_EXT = ".jpeg";
    private static final String CID = "cid:";

    /**
     * Builds a SMIL document with one 5000 ms slide per text or image part; parts of any other
     * type are skipped. Parts without a resource name get a generated one stored on them. The
     * method is synchronized on the class, so concurrent calls run one at a time, and any failure
     * is wrapped in a checked Exception.
     */
    public static synchronized String mmsToSmil(Mms mms) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);

            // No startDocument call is made, so no XML prolog precedes the smil root.
            serializer.startTag(null, SMIL);

            // HEADER
            serializer.startTag(null, HEAD);
            {
                // layout
                serializer.startTag(null, LAYOUT);
                {
                    // root-layout
                    serializer.startTag(null, ROOT_LAYOUT);
                    {
                        serializer.attribute(null, WIDTH, "320px");
                        serializer.attribute(null, HEIGHT, "480px");
                    }
                    // /root-layout
                    serializer.endTag(null, ROOT_LAYOUT);


                    // image region
                    serializer.startTag(null, REGION);
                    {
                        serializer.attribute(null, "id", REGION_IMAGE);
                        serializer.attribute(null, WIDTH, "100%");
                        serializer.attribute(null, HEIGHT, "70%");
                        serializer.attribute(null, "fit", "meet");
                    }
                    // /region
                    serializer.endTag(null, REGION);

                    // text region
                    serializer.startTag(null, REGION);
                    {
                        serializer.attribute(null, "id", REGION_TEXT);
                        serializer.attribute(null, WIDTH, "100%");
                        serializer.attribute(null, HEIGHT, "30%");
                        // The text region starts where the 70% image region ends, so the two
                        // regions do not overlap.
                        serializer.attribute(null, "top", "70%");
                        serializer.attribute(null, "fit", "scroll");
                    }
                    // /region
                    serializer.endTag(null, REGION);
                }

                // /layout
                serializer.endTag(null, LAYOUT);
            }

            // /head
            serializer.endTag(null, HEAD);


            // BODY
            serializer.startTag(null, BODY);
            {
                appendParts(serializer, mms);
            }
            // /body
            serializer.endTag(null, BODY);

            // /smil
            serializer.endTag(null, SMIL);

            serializer.endDocument();
        } catch (Exception ex) {
            throw new Exception("Unable to generate the smil for the MMS Pdu", ex);
        }

        return writer.toString();
    }


    private static void appendParts(XmlSerializer serializer, Mms mms) throws IllegalArgumentException,
            IllegalStateException, IOException {
        List<MmsPart> parts = mms.getParts();

        // A null or empty part list produces an empty body.
        if (parts == null || parts.isEmpty()) {
            return;
        }

        // The index counts every part, including skipped ones, so generated names follow list
        // position. For example, a text part at position 2 becomes "text_2.txt".
        int partNdx = 0;
        for (MmsPart part : parts) {
            if (ContentType.isTextType(part.getContentType())) {
                appendPart(serializer, TEXT, REGION_TEXT, part, partNdx, DEFAULT_TEXT, DEFAULT_TEXT_EXT);
            } else if (ContentType.isImageType(part.getContentType())) {
                appendPart(serializer, IMG, REGION_IMAGE, part, partNdx, DEFAULT_IMG, DEFAULT_IMG_EXT);
            }
            partNdx++;
        }
    }

    private static void appendPart(XmlSerializer serializer, String elemName, String attrType, MmsPart part, int partNdx, String pNamePrefix, String pNameExt) throws IllegalArgumentException, IllegalStateException, IOException {
        // <par>
        serializer.startTag(null, PART);
        {
            serializer.attribute(null, DUR, SLIDE_DURATION);

            // <text> || <img>
            serializer.startTag(null, elemName);
            {
                String formattedPartName = getFormattedResourceName(part, pNamePrefix, pNameExt, partNdx);
                // References the part by name with the cid: scheme, e.g. "cid:img_1.jpeg".
                serializer.attribute(null, SRC, CID + formattedPartName);
                serializer.attribute(null, REGION, attrType);
            }
            // </text> || </img>
            serializer.endTag(null, elemName);
        }
        // </par>
        serializer.endTag(null, PART);

    }

    /**
     * A part without a resource name gets prefix + index + extension written back to it, e.g.
     * "img_1.jpeg", so later calls reuse that name. The value returned is the part's stored
     * resource name.
     */
    private static String getFormattedResourceName(MmsPart part, String prefix, String ext, int ndx) {
        String name;
        if (StringUtil.isNullOrEmpty(part.getResourceName())) {
            name = prefix + ndx + ext;
            // set resource name so that we don't have to generate again next time.
            part.setResourceName(name);
        } else {
            name = part.getResourceName();
        }
        return part.getResourceName();
    }
}
