/*
 * Room entity for one inspection waiting to be sent: time, position strings, comments, hex NFC tag
 * id and the path of a photo file. Besides plain accessors, it turns the hex tag into a decimal
 * string. It also reads the photo file into a Base64 string, so the file itself can stay outside
 * the database.
 */
package br.com.zenmelio.emlurb.fiscalizacao.model;

import android.util.Base64;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

/**
 * One inspection; stored by Room while it waits to be sent.
 */
@Entity
public class FiscalizationRecord {
    /**
     * Log tag used for the photo read failure below.
     */
    private static final String TAG = FiscalizationRecord.class.getCanonicalName();

    /**
     * With autoGenerate, an id left at 0 on insert lets Room assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Stored as a Long of epoch milliseconds through DateConverter, so a null date stays null in
     * the column.
     */
    private Date eventDate;
    private String latitude;
    private String longitude;
    private String comments;
    private String tag;
    /**
     * Column added by MIGRATION_1_2, so rows created under schema version 1 have null here.
     */
    private String photoPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The hex tag id as the decimal number that the server takes as internalSerialNumber.
     */
    public String getTagAsLongString() {
        // Radix 16 parsing throws NumberFormatException when the tag is null or not hex; for
        // example "04A1B2C3D4E5F6" gives "1303689068602870".
        return String.valueOf(Long.parseLong(tag, 16));
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    /**
     * The photo file's bytes in Base64 on one line, or null when the file can't be read.
     */
    public String getPhotoAsString() {
        File file = new File(photoPath);
        // The buffer is sized to the file's length at this moment; a missing file has length 0,
        // and the stream below then fails with FileNotFoundException.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully either fills the whole buffer or throws EOFException, so a partly read
            // photo is never encoded.
            in.readFully(bytes);
            // NO_WRAP leaves out the line breaks that Base64 would otherwise insert every 76
            // characters.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            LogWrapper.e(TAG, "Unable to read the photo: " + e.getMessage());
            // Every read failure ends here, so callers get null instead of an exception.
            return null;
        }
    }
}
