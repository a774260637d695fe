package timezone;

import java.util.TimeZone;

import org.threeten.bp.ZoneId;

/**
 * Utility helpers that bridge the platform {@link java.util.TimeZone} with
 * the modern {@link org.threeten.bp.ZoneId} abstraction.
 */
public final class TimeZones {

    /**
     * Converts a {@link TimeZone} instance to its {@link ZoneId} counterpart.
     */
    public static ZoneId toZoneId(final TimeZone timeZone) {
        // SHORT_IDS maps legacy three-letter IDs such as "EST" to full zone IDs; an ID it cannot
        // resolve makes ZoneId.of throw.
        return ZoneId.of(timeZone.getID(), ZoneId.SHORT_IDS);
    }
}
