package com.valdetec.carbon.mms;

import java.io.Serializable;

/**
 * A resource of an MMS carbon. Type is the MIME type; value is the SMIL text for
 * application/smil, the cloud URL for media, and null for text.
 */
public class MmsResource implements Serializable {

    private String name;
    private String type;
    private String value;
    private boolean visible;

    public MmsResource() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "MmsResource name: " + name + " type: " + type + " visible: " + visible;
    }
}
