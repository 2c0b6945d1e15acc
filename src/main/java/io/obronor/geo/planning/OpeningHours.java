/*
 * Parses an opening_hours text into minute ranges per weekday and expands them into epoch-based
 * intervals for a date span. parse splits rules on ';' and matches each against RULE for a weekday
 * selector. It checks times against TIMES and converts them through PlanTime.clockMinutes, and a
 * later rule overwrites the days an earlier rule set. openIntervals reads the fixed known, always
 * and byDay fields. It returns one whole-span interval for 24/7; otherwise it builds per-date
 * ranges and hands them to OpenSchedule.merge.
 */
package io.obronor.geo.planning;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A practical {@code opening_hours} subset: {@code 24/7}, or rule sequences separated by
 * {@code ;}, each an optional weekday selector ({@code Mo}..{@code Su}, ranges, lists) followed by
 * comma-separated {@code HH:MM-HH:MM} ranges, or {@code off}/{@code closed}. A rule without a
 * weekday selector applies to every day. Overnight ranges are normalised by moving an
 * {@code end <= start} into the next day ({@code 22:00-02:00} → {@code 22:00-26:00}).
 *
 * <p>Any rule whose times cannot be read (holidays, months, comments, sunrise/sunset, out-of-range
 * clock times) makes the whole schedule unknown, as does a schedule with no rules.
 */
public final class OpeningHours implements OpenSchedule {

    private static final String DAY = "(?:Mo|Tu|We|Th|Fr|Sa|Su)";
    /**
     * Group 1 captures a comma list of days or day ranges, which whitespace must follow; group 2
     * is the rest. A rule that does not start this way is treated as a bare time list.
     */
    private static final Pattern RULE = Pattern.compile("^(" + DAY + "(?:-" + DAY + ")?(?:\\s*,\\s*" + DAY + "(?:-" + DAY + ")?)*)\\s+(.+)$");
    /**
     * Only digits, colons, hyphens, and commas with optional spaces around them pass, so words
     * like sunrise or a trailing comment fail here.
     */
    private static final Pattern TIMES = Pattern.compile("^\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}(?:\\s*,\\s*\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2})*$");
    private static final Map<String, DayOfWeek> DAYS = Map.of(
        "Mo", DayOfWeek.MONDAY, "Tu", DayOfWeek.TUESDAY, "We", DayOfWeek.WEDNESDAY,
        "Th", DayOfWeek.THURSDAY, "Fr", DayOfWeek.FRIDAY, "Sa", DayOfWeek.SATURDAY,
        "Su", DayOfWeek.SUNDAY
    );

    private final String source;
    private final boolean known;
    private final boolean always;
    /**
     * Null for 24/7 and unknown schedules; otherwise exactly seven entries, and a close minute may
     * exceed 1440 for ranges past midnight.
     */
    private final List<List<int[]>> byDay; // Monday=0 .. Sunday=6; each: [openMin,closeMin]

    private OpeningHours(String source, boolean known, boolean always,
        List<List<int[]>> byDay) {
        this.source = source;
        this.known = known;
        this.always = always;
        this.byDay = byDay;
    }

    public static OpeningHours parse(String spec) {
        // A null spec is treated as empty text, which yields no rules and so an unknown schedule.
        String text = spec == null ? "" : spec.trim();
        if (text.equals("24/7")) {
            return new OpeningHours(text, true, true, null);
        }
        List<List<int[]>> byDay = new ArrayList<>(7);
        for (int d = 0; d < 7; d++) {
            byDay.add(List.of()); // closed until a rule opens the day
        }
        boolean any = false;
        for (String raw : text.split(";")) {
            String rule = raw.trim();
            if (rule.isEmpty()) {
                continue;
            }
            Matcher m = RULE.matcher(rule);
            List<DayOfWeek> days;
            String times;
            if (m.matches()) {
                days = expand(m.group(1));
                times = m.group(2).trim();
            } else {
                days = List.of(DayOfWeek.values()); // a bare time range applies daily
                times = rule;
            }
            List<int[]> ranges;
            if (times.equalsIgnoreCase("off") || times.equalsIgnoreCase("closed")) {
                ranges = List.of();
            } else {
                if (!TIMES.matcher(times).matches()) {
                    return unknown(text); // modifier clause (sunrise), comment, or a time this parser can't read
                }
                ranges = new ArrayList<>();
                for (String range : times.split(",")) {
                    // TIMES guarantees exactly one hyphen per piece, so ends always has two
                    // elements.
                    String[] ends = range.trim().split("-");
                    int from;
                    int to;
                    try {
                        from = PlanTime.clockMinutes(ends[0], "opening_hours");
                        to = PlanTime.clockMinutes(ends[1], "opening_hours");
                    } catch (IllegalArgumentException e) {
                        // An out-of-range clock time makes the schedule unknown rather than failing.
                        return unknown(text);
                    }
                    if (from >= 1_440) {
                        // A start at or past 24:00 has no same-day meaning.
                        return unknown(text);
                    }
                    // An equal start and end also shifts by a day, so 08:00-08:00 becomes the
                    // 24-hour range 480-1920.
                    if (to <= from) {
                        to += 1_440; // closes past midnight: 22:00-02:00
                    }
                    ranges.add(new int[]{ from, to });
                }
            }
            // Later rules replace earlier ones day by day: 'Mo-Fr 08:00-18:00; Fr 10:00-14:00'
            // leaves Friday with only 600-840. Every selected day shares the same ranges list.
            for (DayOfWeek d : days) {
                byDay.set(d.getValue() - 1, ranges);
            }
            any = true;
        }
        // any stays false when every rule was blank, as with ';;'.
        return any ? new OpeningHours(text, true, false, byDay) : unknown(text);
    }

    private static OpeningHours unknown(String text) {
        return new OpeningHours(text, false, false, null);
    }

    /**
     * Walks each piece forward with DayOfWeek.plus, which wraps past Sunday, so 'Sa-Mo' gives
     * Saturday, Sunday, Monday; a day named in several pieces is added once.
     */
    private static List<DayOfWeek> expand(String selector) {
        List<DayOfWeek> out = new ArrayList<>();
        for (String piece : selector.split(",")) {
            String[] ends = piece.trim().split("-");
            DayOfWeek from = DAYS.get(ends[0].trim());
            DayOfWeek to = ends.length > 1 ? DAYS.get(ends[1].trim()) : from;
            DayOfWeek day = from;
            while (true) {
                if (!out.contains(day)) {
                    out.add(day);
                }
                if (day == to) {
                    break;
                }
                day = day.plus(1);
            }
        }
        return out;
    }

    @Override
    public boolean known() {
        return known;
    }

    public String source() {
        return source;
    }

    @Override
    public List<long[]> openIntervals(LocalDate from, LocalDate to, ZoneId zone) {
        if (!known) {
            // An unknown schedule must never present as always-open.
            throw new IllegalStateException("unknown opening hours have no intervals");
        }
        if (always) {
            // The 24/7 interval runs from the start of the first day to the start of the day after
            // the last, so its end is exclusive.
            return List.of(new long[]{PlanTime.startOfDay(from, zone), PlanTime.startOfDay(to.plusDays(1), zone)});
        }
        List<long[]> intervals = new ArrayList<>();
        // From the day before, whose overnight ranges open the first day's early morning.
        for (LocalDate date = from.minusDays(1); !date.isAfter(to); date = date.plusDays(1)) {
            // The list index is the ISO day value minus one; an overnight close such as 1560 is
            // passed with the same date, so the next morning's hours come from the earlier day's
            // entry.
            for (int[] range : byDay.get(date.getDayOfWeek().getValue() - 1)) {
                intervals.add(new long[]{
                    PlanTime.atLocal(date, range[0], zone), PlanTime.atLocal(date, range[1], zone)
                });
            }
        }
        // Intervals reach merge in date order, then range order within a day.
        return OpenSchedule.merge(intervals);
    }

    @Override
    public String toString() {
        return known ? source : "unknown(" + source + ")";
    }
}
