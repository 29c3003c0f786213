package com.valdetec.api.dto;

import java.io.Serializable;

/**
 * A contact as the cloud lists it; id is the cloud's contact id.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private boolean deleted;
    private String email;
    private String firstName;
    private String lastName;
    private String mobileNumber;

    public long getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
