// ISO-8601 timestamps (e.g. 2012-03-04T05:06:07.089Z) as text and as milliseconds since the epoch.
package oracle.dbtools.common.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class Timestamps {

    private Timestamps() {
    }

    /**
     * @return whether the text is an ISO-8601 date and time with a zone offset
     */
    public static boolean isTimestamp(String text) {
        if (text == null || text.length() < 20 || !Character.isDigit(text.charAt(0))) {
            return false;
        }
        try {
            valueOf(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * @return the milliseconds since the epoch of an ISO-8601 timestamp with a zone offset
     * @throws DateTimeParseException when the text is not one
     */
    public static long valueOf(String text) {
        return OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
    }

    /**
     * @return the ISO-8601 text (UTC, milliseconds) of a time in milliseconds since the epoch
     */
    public static String toString(long millis) {
        return FORMAT.format(Instant.ofEpochMilli(millis));
    }

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .withZone(ZoneOffset.UTC);
}
