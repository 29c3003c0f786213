package com.valdetec.mms.dto;

import java.io.InputStream;
import java.io.Serializable;

/**
 * One part of an MMS. The resource stream is transient: it is not serialized and is attached
 * again after deserializing.
 */
public class MmsPart implements Serializable {

    private long partId;
    private String resourceName;
    private String contentType;
    private transient InputStream resource;

    public MmsPart() {
    }

    public MmsPart(long partId, String resourceName, String contentType, InputStream resource) {
        this.partId = partId;
        this.resourceName = resourceName;
        this.contentType = contentType;
        this.resource = resource;
    }

    public long getPartId() {
        return partId;
    }

    public void setPartId(long partId) {
        this.partId = partId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public InputStream getResource() {
        return resource;
    }

    public void setResource(InputStream resource) {
        this.resource = resource;
    }

    @Override
    public String toString() {
        return "MmsPart id: " + partId + " name: " + resourceName + " type: " + contentType;
    }
}
