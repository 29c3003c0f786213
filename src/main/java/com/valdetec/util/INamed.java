package com.valdetec.util;

/**
 * Anything with a person's name and mobile number.
 */
public interface INamed {

    String getFirstName();

    String getLastName();

    String getMobileNumber();

}
