package hr.welralor.tportal.taplikacije.model;

import org.joda.time.DateTime;

/**
 * One promotion of the API's response. image is a path on the API host, and start and end are
 * optional ISO-8601 date-times.
 */
public class Promotion {

    public String url;
    public String image;
    public String start;
    public String end;

    /**
     * True when now lies within start and end. A missing bound does not limit it.
     */
    public boolean isActive() {
        DateTime now = DateTime.now();
        return (start == null || !now.isBefore(DateTime.parse(start)))
                && (end == null || now.isBefore(DateTime.parse(end)));
    }
}
