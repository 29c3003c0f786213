/*
 * Contract for a screen that shows a contact's name and face, errors, and DisplayStates.
 */
package com.valdetec.faceuploader;

import android.graphics.drawable.Drawable;

import com.valdetec.contact.ContactInfo;

public interface FaceUploadDisplay
{

	void setName(ContactInfo name);

	void setFaceDrawable(Drawable faceImage);

	void errorOut(String message);

	void setStates(DisplayStates states);

}
