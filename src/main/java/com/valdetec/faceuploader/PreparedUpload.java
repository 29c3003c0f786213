package com.valdetec.faceuploader;

import com.valdetec.contact.ContactInfo;
import com.valdetec.resource.ResourceProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Every method is synchronized on the instance, so values and removal flags change together.
 */
public final class PreparedUpload
{
	private ResourceProvider<InputStream> picture;
	private ContactInfo name;
	private boolean nameRemoved;
	private boolean pictureRemoved;

	PreparedUpload()
	{
	}

	/**
	 * Marks the picture to be removed
	 * 
	 */
	public synchronized void removePicture()
	{
		pictureRemoved = true;
		// Removal uses an empty stream, not null, so getPicture() still returns a usable provider.
		picture = new ResourceProvider<InputStream>() {
			@Override
			public InputStream provide() throws Exception
			{
				return new ByteArrayInputStream(new byte[0]);
			}
		};
	}

	/**
	 * Marks the name to be removed
	 * 
	 */
	public synchronized void removeName()
	{
		nameRemoved = true;
		// A blank name stands for removal; setName with both parts empty routes back here.
		name = new ContactInfo();
		name.firstName = "";
		name.lastName = "";
	}

	/**
	 * Specify a new picture upload
	 * 
	 * @param picture
	 *            A resource provider for the picture data
	 */
	public synchronized void setPicture(ResourceProvider<InputStream> picture)
	{
		pictureRemoved = false;
		this.picture = picture;
	}

	/**
	 * Specify a new name upload
	 */
	public synchronized void setName(ContactInfo name)
	{
		// Both getters must return non-null for a non-null name. A null name is stored as is and
		// clears nameRemoved.
		if (name != null && name.getFirstName().equals("") && name.getLastName().equals(""))
		{
			removeName();
		}
		else
		{
			nameRemoved = false;
			this.name = name;
		}
	}

	/**
	 * A full reset of all fields.
	 */
	public synchronized void reset()
	{
		// After reset both getters return null, unlike removal, which leaves empty values.
		name = null;
		picture = null;
		nameRemoved = false;
		pictureRemoved = false;
	}

	public synchronized ResourceProvider<InputStream> getPicture()
	{
		return picture;
	}

	public synchronized ContactInfo getName()
	{
		return name;
	}

	public synchronized boolean isPictureRemoved()
	{
		return pictureRemoved;
	}

	public synchronized boolean isNameRemoved()
	{
		return nameRemoved;
	}
}
