/*
 * Plain data holder tying one attachment's URL and MIME type to a message through msgId.
 */
package com.valdetec.dto;

public class Attachment {

	public int id;
	public String url;
	public int msgId;
	public String mimeType;
	
	public Attachment() {
	}

	public Attachment(int id, String url, int msgId, String mimeType) {
		super();
		this.id = id;
		this.url = url;
		this.msgId = msgId;
		this.mimeType = mimeType;
	}

	/**
	 * Only the URL is set; id and msgId stay 0 and mimeType null.
	 */
	public Attachment(String url) {
		super();
		this.url = url;
	}

}
