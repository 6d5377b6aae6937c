/*
 * Moves a user between Jackson JSON and the Android SQLite layer. Reading copies the current
 * cursor row into ContentValues and then into the inherited MOUser setters. getDbContentValues
 * goes the other way with the same six column keys. License plates travel only through JSON and
 * are neither read from nor written to the database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import nl.mividex.lib.model.MOUser;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize()
public class User extends MOUser implements  Cloneable {

    private static final long serialVersionUID = -1774728541533062171L;

    public User() {
    }

    /**
     * The cursor must already be positioned on a row, because cursorRowToContentValues copies only
     * the current row.
     */
    public User(Cursor c) {
        getUserFromCursor(c);
    }

    private void getUserFromCursor(Cursor c) {
        ContentValues userCv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, userCv);
        createFromContentValue(userCv);
    }

    /**
     * A column that is missing or null leaves that field at its prior value, so a row holding only
     * id and email sets just those two.
     */
    private void createFromContentValue(ContentValues cv) {

        String tempString = cv.getAsString("id");
        if (tempString != null) setId(tempString);

        tempString = cv.getAsString("firstName");
        if (tempString != null) setFirstName(tempString);

        tempString = cv.getAsString("lastName");
        if (tempString != null) setLastName(tempString);

        tempString = cv.getAsString("gender");
        if (tempString != null) setGender(tempString);

        tempString = cv.getAsString("email");
        if (tempString != null) setEmail(tempString);


        tempString = cv.getAsString("mobilePhone");
        if (tempString != null) setMobilePhone(tempString);

    }


    /**
     * All six keys are put, null values included, so passing the result back through
     * createFromContentValue restores the same fields.
     */
    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", getId());
        cv.put("firstName", getFirstName());
        cv.put("lastName", getLastName());
        cv.put("email", getEmail());
        cv.put("mobilePhone", getMobilePhone());
        cv.put("gender", getGender());
        return cv;
    }

    @JsonProperty("licensePlates")
    private List<LicensePlate> licensePlates;

    public List<LicensePlate> getLicensePlates() {
        return licensePlates;
    }

    public void setLicensePlates(List<LicensePlate> licensePlates) {
        this.licensePlates = licensePlates;
    }
}
