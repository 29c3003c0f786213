/*
 * Produces modified copies of a LocalContact. manip reads every field of the given contact,
 * replaces the fields named in a FieldType-keyed map and builds a new LocalContact from the
 * result. The single-field helpers each wrap one value in a map and call manip, so all the type
 * checks live in one place.
 */
package com.valdetec.contact;

import com.valdetec.dto.LocalContact;

import java.util.HashMap;
import java.util.Map;

public class LocalContactManipulator {

    /**
     * Keys for manip's replacement map, each expecting one value type: ID takes an Integer,
     * PICTURE a byte[] and the rest Strings.
     */
    public enum FieldType {
        ID, NUMBER, FIRST_NAME, LAST_NAME, PICTURE
    }

    /**
     * For example, a contact with ID 5 and newId 9 yields a new contact with ID 9 and the same
     * number, names and picture.
     */
    public static final LocalContact manipId(LocalContact message, int newId) {
        Map<FieldType, Object> vals = new HashMap<FieldType, Object>();
        vals.put(FieldType.ID, newId);
        return manip(message, vals);
    }

    public static final LocalContact manip(LocalContact message, Map<FieldType, Object> newVals) {
        // A null contact is rejected here; a null map throws NullPointerException at the loop.
        if (message == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        
        int newId = message.getID();
        String newNumber = message.getMobileNumber();
        String newFirstName = message.getFirstName();
        String newLastName = message.getLastName();
        byte[] newPicture = message.getPicture();

        Object val = newPicture;

        // Map order does not matter, because each key sets a distinct field.
        for (Map.Entry<FieldType, Object> entry : newVals.entrySet()) {
            val = entry.getValue();

            // Null values are skipped, so no field can be cleared to null this way:
            // manipLastName(c, null) returns a copy that keeps the old last name.
            if (val == null) {
                continue;
            }

            // A value of the wrong type throws IllegalArgumentException, and no contact is built.
            switch (entry.getKey()) {
                case ID:
                    if (!(val instanceof Integer)) {
                        throw new IllegalArgumentException("ID must be an integer");
                    }

                    newId = (Integer) val;			
                    break;
                case NUMBER:
                    if (!(val instanceof String)) {
                        throw new IllegalArgumentException("ID must be an String");
                    }

                    newNumber = (String) val;			
                    break;
                case FIRST_NAME:
                    if (!(val instanceof String)) {
                        throw new IllegalArgumentException("ID must be an String");
                    }

                    newFirstName = (String) val;			
                    break;
                case LAST_NAME:
                    if (!(val instanceof String)) {
                        throw new IllegalArgumentException("ID must be an String");
                    }

                    newLastName = (String) val;			
                    break;
                case PICTURE:
                    if (!(val instanceof byte[])) {
                        throw new IllegalArgumentException("picture must be an  byte [] " + val);
                    }

                    newPicture = (byte[]) val;			
                    break;
            }
        }

        // The constructor order is id, first name, last name, picture, number, which is not the
        // FieldType order.
        return new LocalContact(newId, newFirstName, newLastName, newPicture, newNumber);
    }

    public static LocalContact manipNumber(LocalContact message, String newMobileNumber) {
        Map<FieldType, Object> vals = new HashMap<FieldType, Object>();
        vals.put(FieldType.NUMBER, newMobileNumber);
        return manip(message, vals);
    }

    public static LocalContact manipLastName(LocalContact message, String newLastName) {
        Map<FieldType, Object> vals = new HashMap<FieldType, Object>();
        vals.put(FieldType.LAST_NAME, newLastName);
        return manip(message, vals);
    }

    public static LocalContact manipFirstName(LocalContact message, String newFirstName) {
        Map<FieldType, Object> vals = new HashMap<FieldType, Object>();
        vals.put(FieldType.FIRST_NAME, newFirstName);
        return manip(message, vals);
    }

    public static LocalContact manipPicture(LocalContact message, byte[] newPicture) {
        Map<FieldType, Object> vals = new HashMap<FieldType, Object>();
        vals.put(FieldType.PICTURE, newPicture);
        return manip(message, vals);
    }
}
