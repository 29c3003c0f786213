package com.valdetec.devicecarbon.features.proxy;

import com.google.android.mms.ContentType;
import com.valdetec.cache.Cache;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.carbon.mms.MmsResource;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.mms.dto.Mms;
import com.valdetec.mms.dto.MmsHeader;
import com.valdetec.mms.dto.MmsPart;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.DateUtil;
import com.valdetec.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsCarbonDescriptorConverter implements RestorableConverter<CarbonDescriptor,Mms> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MmsCarbonDescriptorConverter.class);
    private final Cache<String, InputStream> mmsResourceStore;

    public MmsCarbonDescriptorConverter(Cache<String, InputStream> mmsResourceStore) {
        this.mmsResourceStore = mmsResourceStore;
    }

    @Override
    public Mms convert(CarbonDescriptor data) throws DataConversionException {
        // At least one of to, cc or bcc must be present.
        if (StringUtil.isNullOrEmpty(data.getDestinationHandset()) && StringUtil.isNullOrEmpty(data.getCc()) && StringUtil.isNullOrEmpty(data.getBcc())) {
            throw new DataConversionException("Invalid carbon descriptor. Missing values [to], [cc], [bcc].");
        }

        Mms mms = new Mms();

        // populate the header
        mms.setHeader(createHeader(data));
        mms.setSubject(data.getSubject());
        // The current time is passed as the fallback for the descriptor timestamp.
        mms.setTimestamp(DateUtil.parseTimestamp(data.getTimestamp(), new Date().getTime()));

        // Counts only the parts actually added, so names have no gaps. A body plus two images
        // gives text_0.txt, img_1.jpeg and img_2.jpeg.
        int resourceNdx = 0;
        List<MmsPart> parts = new ArrayList<MmsPart>();

        // inject our message as a part
        if (!StringUtil.isNullOrEmpty(data.getBody())) {
            parts.add(
                    new MmsPart(
                            -1L,  // part id
                            "text_" + resourceNdx + ".txt",     // name
                            "text/plain",             // content type
                            new ByteArrayInputStream(data.getBody().getBytes())
                    )
            );
            resourceNdx++;
        }

        if (CollectionUtil.isNullOrEmpty(data.getResources())) {
            // carbon descriptor has no resources
            // (message is simple plain text, no media)
            mms.setParts(parts);

        } else {
            // iterate resources and convert into parts
            for (MmsResource resource : data.getResources()) {
                // accept resource, and push into platform agnostic data container
                MmsPart part = mmsResourceToMmsPart(resource, resourceNdx);

                // A resource with an empty value or type, or an unsupported type, yields null and
                // is dropped without using an index.
                if (part != null) {
                    // accept into the list of parts
                    parts.add(part);
                    resourceNdx++;
                }
            }

            // add all parts of the message
            mms.setParts(parts);
        }

        return mms;
    }

    /**
     * Always returns null.
     */
    @Override
    public CarbonDescriptor restore(Mms data) throws DataConversionException {
        // not really implemented
        return null;
    }

    private static MmsHeader createHeader(CarbonDescriptor message) {
        MmsHeader header = new MmsHeader();
        header.setTo(message.getDestinationHandset());
        header.setCc(message.getCc());
        header.setBcc(message.getBcc());
        header.setFrom(message.getSourceHandset());
        return header;
    }

    private MmsPart mmsResourceToMmsPart(MmsResource resource, int resourceNdx) {
        MmsPart part = null;

        // test for data
        if (StringUtil.isNullOrEmpty(resource.getValue()) || StringUtil.isNullOrEmpty(resource.getType())) {
            // no data! not much use to us
        } else {

            // Matched exactly and case-sensitively, and always named "smil".
            if (resource.getType().equals("application/smil")) {
                part = new MmsPart(
                    -1L,
                    "smil",
                    resource.getType(),
                    new ByteArrayInputStream(resource.getValue().getBytes())
                );
            } else if (ContentType.isTextType(resource.getType())) {
                String name = StringUtil.isNullOrEmpty(resource.getName())
                        ? "text_" + resourceNdx + ".txt"
                        : resource.getName();

                part = new MmsPart(
                        0L,
                        name,
                        resource.getType(),
                        new ByteArrayInputStream(resource.getValue().getBytes())
                );
            } else if(
                    resource.getType().equalsIgnoreCase("image") ||
                    ContentType.isImageType(resource.getType()) ||
                    ContentType.isVideoType(resource.getType()) ||
                    ContentType.isAudioType(resource.getType())
            ){
                part = getImagePart(resource, resourceNdx);
            }
        }

        return part;
    }

    /**
     * The resource value is treated as a URL. The part gets no stream here; the URL becomes its
     * resource name so the resolver can download and cache it. The content type is always
     * image/jpeg. An empty name gives img_N.jpeg, and a name ending in .jpg or .jpeg (any case) is
     * kept. Otherwise ".jpeg" is appended, e.g. "clip.png" becomes "clip.png.jpeg".
     */
    private MmsPart getImagePart(MmsResource resource, int resourceNdx) {
        String url = resource.getValue();
        MmsPart mmsPart;

        if (StringUtil.isNullOrEmpty(resource.getName())) {
            mmsPart = new MmsPart(
                0L,
                "img_" + resourceNdx + ".jpeg",
                    "image/jpeg",
                null
            );
        } else if (resource.getName().toUpperCase().endsWith(".JPEG") || resource.getName().toUpperCase().endsWith(".JPG")) {
            mmsPart = new MmsPart(
                0L,
                resource.getName(),
                "image/jpeg",
                null
            );
        } else {
            mmsPart = new MmsPart(
                0L,
                resource.getName() + ".jpeg",
                "image/jpeg",
                null
            );
        }

        mmsPart.setResourceName(url);
        return mmsPart;
    }


}
