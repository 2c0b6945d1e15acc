/*
 * Converts plan time values between text, local wall‑clock times and UTC epoch seconds in a given
 * zone. Text enters through instant, which tries a bare clock time first, then an offset
 * date‑time, then a zone‑qualified one, and finally a local date‑time. Clock times and local
 * values pass through atLocal and resolve, which settle daylight‑saving gaps and overlaps the same
 * way for every caller. The reverse direction (date, startOfDay, render, clock) reads an epoch
 * second back in the zone. All members are static, and the only state is the two immutable
 * constants.
 */
package io.obronor.geo.planning;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTC‑epoch‑second ↔ {@link ZonedDateTime} conversion under the plan's time
 * zone, together with the lexical readers for the document's time values.
 *
 * <p>A clock time such as {@code "17:30"} is in the plan's zone; a date‑time
 * carrying an offset ({@code "2026-10-07T17:30-05:00"}) means exactly that
 * instant.
 *
 * <p>Nonexistent and ambiguous local times — the wall‑clock instants that daylight
 * saving removes or repeats — are resolved as follows: a local time inside a gap
 * is moved forward by the length of the gap and read with the offset after it,
 * and a local time that occurs twice reads as the <em>earlier</em> instant.
 */
public final class PlanTime {

    /** A clock time such as {@code 17:30} or {@code 9:05:00}. */
    private static final Pattern CLOCK = Pattern.compile("^(\\d{1,2}):(\\d{2})(?::(\\d{2}))?$");

    /** The canonical rendering a plan reports back — offset‑explicit. */
    private static final DateTimeFormatter RENDER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);

    /**
     * No instances; every member is static.
     */
    private PlanTime() {
    }

    /** A validated zone id, or an {@link IllegalArgumentException} when it is not one. */
    public static ZoneId zone(String id) {
        try {
            return ZoneId.of(id);
        } catch (DateTimeException e) {
            // ZoneId.of signals malformed or unknown ids with DateTimeException
            // (ZoneRulesException is a subclass), so one catch covers both, and callers see a
            // single exception type that names the field.
            throw new IllegalArgumentException("[time_zone] [" + id + "] is not a time zone: " + e.getMessage());
        }
    }

    /**
     * A clock time, read as minutes since midnight. A seconds part is accepted
     * only when it is zero; {@code 24:00} is the latest time allowed.
     */
    public static int clockMinutes(String text, String what) {
        // The text is trimmed before matching, so surrounding spaces are allowed. The pattern
        // allows one or two hour digits and exactly two minute digits, so "9:05" matches and "9:5"
        // does not.
        Matcher m = CLOCK.matcher(text.trim());
        // The seconds group is optional; when present it must parse to zero, so "9:05:00" passes
        // and "9:05:30" is refused rather than truncated.
        if (!m.matches() || (m.group(3) != null && Integer.parseInt(m.group(3)) != 0)) {
            throw new IllegalArgumentException(
                    "[" + what + "] must be a clock time HH:MM, got [" + text + "]");
        }
        int hours = Integer.parseInt(m.group(1));
        int minutes = Integer.parseInt(m.group(2));
        // The pattern admits any two digits, so the ranges are checked here: "24:00" is allowed as
        // the end of the day, while "24:01" and "12:60" are refused.
        if (minutes > 59 || hours > 24 || (hours == 24 && minutes != 0)) {
            throw new IllegalArgumentException("[" + what + "] [" + text + "] is not a time of day");
        }
        // Example: "9:05" gives 545, and "24:00" gives 1440, which atLocal turns into midnight of
        // the following day.
        return hours * 60 + minutes;
    }

    /**
     * A plan value as an instant on the epoch‑second axis.
     *
     * @param value    a clock time ({@code "17:30"}), a local date‑time
     *                 ({@code "2026-10-07T17:30"}), or a date‑time with an
     *                 offset or zone ({@code "…T17:30-05:00"}, {@code "…[America/Lima]"})
     * @param zone     the plan's zone, used for clock times and offset‑less values
     * @param baseDate the date a clock time alone is anchored to; {@code null}
     *                 rejects clock times where a full date‑time is the only valid form
     * @param what     the field being read, for the error
     */
    public static long instant(Object value, ZoneId zone, LocalDate baseDate, String what) {
        // Only text is accepted; a number or any other object is refused before any parser sees
        // it.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("[" + what + "] must be a time, as text, got [" + value + "]");
        }
        String text = ((String) value).trim();
        // Clock times are recognised first, so a bare "17:30" never reaches the date‑time parsers,
        // which would reject it.
        if (CLOCK.matcher(text).matches()) {
            if (baseDate == null) {
                throw new IllegalArgumentException(
                        "[" + what + "] must be a full date and time, got [" + text + "]");
            }
            // clockMinutes repeats the range checks that the pattern alone does not make.
            return atLocal(baseDate, clockMinutes(text, what), zone);
        }
        try {
            // An offset date‑time such as "2026-10-07T17:30-05:00" names one exact instant, so the
            // plan zone plays no part. Each failed parse falls through to the next form.
            return OffsetDateTime.parse(text).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // A zone‑qualified date‑time ("…-05:00[America/New_York]").
            return ZonedDateTime.parse(text).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // Last, a value with no offset or zone is read as wall‑clock time in the plan zone
            // through resolve. Only when this parse fails too is the error raised.
            return resolve(LocalDateTime.parse(text), zone);
        } catch (DateTimeParseException ignored) {
            throw new IllegalArgumentException(
                    "[" + what + "] must be HH:MM, a local date-time such as "
                            + "2026-10-07T17:30, or one with an offset; got [" + text + "]");
        }
    }

    /**
     * The zone a value names itself: its named zone, or else its fixed offset.
     *
     * <p>Returns {@code null} when the value says nothing about a zone: a clock
     * time, an unqualified local date‑time, a value that is not text, or one
     * that cannot be parsed.
     */
    public static ZoneId zoneOf(Object value) {
        // The pattern‑matching instanceof both checks the type and binds the text.
        if (!(value instanceof String text)) {
            return null;
        }
        text = text.trim();
        try {
            // A bracketed region gives that region. A value with only an offset gives a
            // ZoneOffset, which is itself a ZoneId.
            return ZonedDateTime.parse(text).getZone();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(text).getOffset();
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    /** Minutes since midnight on a date, resolved through DST by the conventions above. */
    public static long atLocal(LocalDate date, int minutes, ZoneId zone) {
        // Whole days in the minute count roll the date forward first; the rest
        // is the wall time on that day.
        LocalDateTime local = LocalDateTime.of(date.plusDays(minutes / (24 * 60)), LocalTime.MIDNIGHT)
                .plusMinutes(minutes % (24 * 60));
        // Example: date 2026-10-07 with 1440 minutes gives 2026-10-08 00:00, and 1530 minutes
        // gives 2026-10-08 01:30; that local time is then resolved through DST.
        return resolve(local, zone);
    }

    /** One local wall time to an instant, resolving DST gap and overlap. */
    public static long resolve(LocalDateTime local, ZoneId zone) {
        ZoneRules rules = zone.getRules();
        List<ZoneOffset> valid = rules.getValidOffsets(local);
        // One valid offset is the common case: the wall time is neither skipped nor repeated.
        if (valid.size() == 1) {
            return local.toEpochSecond(valid.get(0));
        }
        // Reached only with zero or two valid offsets, which is exactly when getTransition returns
        // the gap or overlap containing the local time.
        ZoneOffsetTransition transition = rules.getTransition(local);
        // Example: where clocks jump from 02:00 to 03:00, 02:30 has no valid offset; it is moved
        // by the 3600‑second gap to 03:30 and read with the later offset.
        if (valid.isEmpty()) {
            // A gap: shift forward by its length, read with the offset after it.
            return local.plusSeconds(transition.getDuration().getSeconds())
                    .toEpochSecond(transition.getOffsetAfter());
        }
        // An instant that occurs twice reads as the earlier one.
        return local.toEpochSecond(transition.getOffsetBefore());
    }

    /** The day an instant falls on, in the plan's zone. */
    public static LocalDate date(long epochSeconds, ZoneId zone) {
        // The day is taken in the zone, not in UTC, so an instant late in the evening west of
        // Greenwich falls on its local date.
        return Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate();
    }

    /** The start of a date, as an epoch-second. */
    public static long startOfDay(LocalDate date, ZoneId zone) {
        // atStartOfDay with a zone gives the first valid time of the day, which is later than
        // midnight when a DST gap begins at midnight.
        return date.atStartOfDay(zone).toEpochSecond();
    }

    /** An instant, rendered offset‑explicit in the plan's zone — unambiguous about DST. */
    public static String render(long epochSeconds, ZoneId zone) {
        // The XXX pattern prints the offset ("Z" for zero), so two instants on either side of an
        // overlap render differently even when their wall times match.
        return RENDER.format(Instant.ofEpochSecond(epochSeconds).atZone(zone));
    }

    /** The wall clock of an instant, as {@code HH:MM}. */
    public static String clock(long epochSeconds, ZoneId zone) {
        ZonedDateTime at = Instant.ofEpochSecond(epochSeconds).atZone(zone);
        // Locale.ROOT keeps the digits ASCII whatever the default locale is; seconds are dropped.
        return String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute());
    }
}
