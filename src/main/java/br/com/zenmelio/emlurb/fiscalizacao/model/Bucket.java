package br.com.zenmelio.emlurb.fiscalizacao.model;

/**
 * A bucket identified by its NFC tag (the tag id as hex) at a position kept as strings.
 */
public class Bucket {
    private String tag;
    private String latitude;
    private String longitude;
    private String status;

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
        return String.valueOf(Long.parseLong(tag, 16));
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

    public void setStatus(String status) {
        this.status = status;
    }
}
