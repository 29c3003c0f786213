package com.valdetec.util;

import com.valdetec.contact.ContactInfo;

public class NameUtil {
	
	
	/**
	 * Helper function to determine if a given contact is unnamed for real
	 * 
	 * @param named
	 * @return
	 */
	public static boolean isUnnamed(INamed named) {
		// A first name of "Unnamed" in any case counts as unnamed, even when a last name is set.
		return named == null ||
            // make sure both of the names are blank
			(StringUtil.isNullOrEmpty(named.getFirstName()) && StringUtil.isNullOrEmpty(named.getLastName())) ||
            // "Unnamed" as first name counts as no name
			(StringUtil.equalsIgnoreCase(named.getFirstName(), "Unnamed"));
	}
	
	
	/**
	 * Joins first and last name with a space, skipping a blank part
	 * 
	 * @param firstName
	 * @param lastName
	 * @return
	 */
	public static String getFullName(String firstName, String lastName) {		
		// Blank parts are dropped: ("Ann", null) gives "Ann" and (null, "Lee") gives "Lee". When
		// both are blank, firstName is returned unchanged and may be null or empty.
		if (!StringUtil.isNullOrEmpty(lastName)) {
			if (StringUtil.isNullOrEmpty(firstName)) {
				firstName = lastName;
			} else {
				firstName = firstName + " " + lastName;
			}
		}
		
		return firstName;
	}
	
	/**
	 * Helper function which takes care of null checks automatically for better clarity in appliation code.
	 * 
	 * @param named the contact object to pull out the name from.
	 * @return the full name, if there is one, or NULL.
	 */
	public static String getFullName(INamed named) {
		
		// Unnamed contacts give null, so callers need only one null check.
		if (named == null || isUnnamed(named)) {
			return null;
		}		
				
		boolean hasFirstName = hasFirstName(named);
		boolean hasLastName = hasLastName(named);
		
		if (hasFirstName && !hasLastName) {
			return named.getFirstName();
		} else if (hasFirstName && hasLastName) {
			return StringUtil.join(named.getFirstName(), " ", named.getLastName());
		} else {
			// Reached only with a blank first name, since isUnnamed already excludes both names
			// being blank.
			return named.getLastName();
		}
	}

	public static boolean hasLastName(INamed named) {
		return named != null && !StringUtil.isNullOrEmpty(named.getLastName());
	}
	
	public static boolean hasFirstName(INamed named) {
		return named != null && !StringUtil.isNullOrEmpty(named.getFirstName());
	}
	
	/**
	 * Return the first name portion of a space separated name string
	 * @param fullName the name string to parse out
	 * @param defaultValue what to return if the input fullName is undefined
	 * @return the extracted first name
	 */
	public static String getFirstNameFromFullName(String fullName, String defaultValue) {
		String firstName = defaultValue;
		
		// Only the exact, case-sensitive "Unnamed" keeps the default here, unlike isUnnamed. The
		// split is at the first space only, so "Mary Ann Lee" gives "Mary".
		if (StringUtil.exists(fullName) && !fullName.equals("Unnamed")) {
			String[] firstLastNames = fullName.split(" ", 2);
			
			if (firstLastNames.length > 0) {
				firstName = firstLastNames[0];
			}
		}
		
		return firstName;		
	}
	
	/**
	 * Return the last name portion of a space separated name string
	 * @param fullName the name string to parse out
	 * @param defaultValue what to return if the input fullName is undefined
	 * @return the extracted last name
	 */
	public static String getLastNameFromFullName(String fullName, String defaultValue) {
		String lastName = defaultValue;
		
		// With the same split "Mary Ann Lee" gives "Ann Lee". A name without a space keeps the
		// default.
		if (StringUtil.exists(fullName) && !fullName.equals("Unnamed")) {
			String[] firstLastNames = fullName.split(" ", 2);
			
			if (firstLastNames.length > 1) {
				lastName = firstLastNames[1];
			}
		}
		
		return lastName;		
	}
	
	/**
	 * Tries to parse a member name and mobile number into an initials/firstname/lastname and mobile number classification
	 * @param senderDisplayName the original full name
	 * @param mobileNumber the original mobile number
	 * @return the parsed out name components,
	 * 	         or NULL if the name is blank (in which case it's best to fallback to traditional mobile number-only sender resolution)
	 */
	public static ContactInfo getContactInfo(String mobileNumber, String senderDisplayName) {

		ContactInfo contactInfo = null;

		// A blank display name leaves contactInfo null, so the caller can fall back to number-only
		// lookup.
		if (StringUtil.exists(senderDisplayName)) {

			String[] customerNames = senderDisplayName.split(" ", 2);

			if (customerNames.length <= 1) {
				// couldn't find a space - use the whole name as the first name
                contactInfo = new ContactInfo(senderDisplayName, null, mobileNumber);
            } else if (customerNames.length == 2) {
                // The first space separates first from last name. Any further words stay in the
                // last name.
                contactInfo = new ContactInfo(customerNames[0], customerNames[1], mobileNumber);
            }  else {
                String initials = senderDisplayName.substring(customerNames[0].length() - 1);
                contactInfo = new ContactInfo(customerNames[0], initials);
            }
        }

		return contactInfo;
	}

}
