/*
 * Finds the earliest start for a stop at or after an arrival instant by collecting candidate start
 * times in a sorted map and testing each in ascending order against the stop's windows, opening
 * hours and maximum wait. Candidates are the stop's session starts when it has sessions; otherwise
 * they are the arrival itself plus later window openings and opening times. All candidates are
 * bounded by an exclusive horizon. If no candidate passes, refusal re-checks the same constraints
 * in a fixed order and reports the first one that rules the visit out. The zone, tolerance and
 * calendar map are fixed at construction and shared by both paths.
 */
package io.obronor.geo.planning;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Decides whether a stop can be visited at or after a given arrival time, and
 * exactly when. The objective is the earliest feasible start, never before
 * arrival; when no start is feasible, the refusal names the reason.
 */
public final class VisitScheduler {

  private final ZoneId zone;
  /**
   * Slack in the same units as the times: a session may have started this long before arrival, and
   * a visit may run this far past a window's close.
   */
  private final long tolerance;
  /** calendar name to the dates on which it runs. */
  private final Map<String, Set<LocalDate>> calendars;

  public VisitScheduler(ZoneId zone, long tolerance, Map<String, Set<LocalDate>> calendars) {
    this.zone = zone;
    this.tolerance = tolerance;
    this.calendars = calendars;
  }

  /** The outcome of placing a visit, or why no placement exists. */
  public record Visit(boolean feasible, long arrive, long start, long end, String waitFor,
                      List<String> notes, ReasonCode reason, String detail) {
    /**
     * Always zero for refusals, because refuse sets start equal to arrive.
     */
    public long waitSeconds() {
      return start - arrive;
    }

    /**
     * A refusal has start and end equal to arrive, no waitFor and no notes, so callers can still
     * read arrive and the reason.
     */
    static Visit refuse(long arrive, ReasonCode reason, String detail) {
      return new Visit(false, arrive, arrive, arrive, null, List.of(), reason, detail);
    }
  }

  /**
   * Places the earliest feasible visit at or after {@code arrive}. Candidate
   * start times are session starts, window openings and opening times up to
   * the horizon: the end of the arrival day, or past the last window's close
   * plus tolerance if that is later.
   */
  public Visit schedule(PlanSpec.Stop stop, long arrive) {
    LocalDate day = PlanTime.date(arrive, zone);
    List<long[]> windows = stop.windows();
    // The default horizon is the next day's start, which limits candidates to the arrival day
    // unless a window reaches further.
    long horizon = PlanTime.startOfDay(day.plusDays(1), zone);
    long lastWindowEnd = Long.MIN_VALUE;
    for (long[] window : windows) {
      lastWindowEnd = Math.max(lastWindowEnd, window[1]);
    }
    // Window ends at or above 2^61 - 1 are treated as open-ended and do not extend the horizon.
    if (!windows.isEmpty() && lastWindowEnd < PlanSpec.NO_END) {
      // The +1 is needed because the horizon is exclusive. A window closing at 1000 with tolerance
      // 60 gives a horizon of at least 1061, so a start at 1060 is still a candidate.
      horizon = Math.max(horizon, lastWindowEnd + tolerance + 1);
    }
    // This is the last day that holds any instant before the horizon, and it bounds the session
    // loop below.
    LocalDate lastDay = PlanTime.date(horizon - 1, zone);
    List<String> notes = new ArrayList<>();
    OpenSchedule hours = stop.hours();
    List<long[]> open = null;
    if (hours != null && hours.known()) {
      // The requested range is padded by a day on each side of the days being scheduled.
      open = hours.openIntervals(day.minusDays(1), lastDay.plusDays(1), zone);
    } else if (hours != null) {
      // Hours that are present but unknown place no constraint on the visit. They only add a note
      // to any visit returned.
      notes.add("hours_unknown");
    }

    // Maps each candidate time to the label later reported as waitFor. Ascending iteration makes
    // the first passing candidate the earliest one.
    TreeMap<Long, String> candidates = new TreeMap<>();
    // Longest session length, in seconds, for each fixed start time.
    TreeMap<Long, Long> sessionLength = new TreeMap<>();
    boolean fixedStarts = !stop.sessions().isEmpty();
    if (fixedStarts) {
      // From the day of the earliest tolerated start, which may be the day before arrival.
      for (LocalDate date = PlanTime.date(arrive - tolerance, zone); !date.isAfter(lastDay); date = date.plusDays(1)) {
        for (Session session : stop.sessions()) {
          if (session.runsOn(date, calendars)) {
            long at = session.startOn(date, zone);
            // A session that started up to the tolerance before arrival still counts, and is
            // joined late at the arrival time.
            if (at >= arrive - tolerance && at < horizon) {
              candidates.putIfAbsent(at, "session");
              // When two sessions start at the same instant they form one candidate, which keeps
              // the first label and the longest length.
              sessionLength.merge(at, session.minutes() * 60L, Math::max);
            }
          }
        }
      }
    } else {
      // The arrival itself has a null label because starting then needs no wait.
      candidates.put(arrive, null);
      for (long[] window : windows) {
        // Only openings strictly after arrival are added, since an opening at or before arrival is
        // already covered by the arrival candidate.
        if (window[0] > arrive && window[0] < horizon) {
          candidates.putIfAbsent(window[0], "window");
        }
      }
      if (open != null) {
        for (long[] interval : open) {
          if (interval[0] > arrive && interval[0] < horizon) {
            candidates.putIfAbsent(interval[0], "opening");
          }
        }
      }
    }

    boolean tooLongAWait = false;
    for (Map.Entry<Long, String> candidate : candidates.entrySet()) {
      long at = candidate.getKey();
      // A session that began before arrival is clamped to start at the arrival time.
      long start = Math.max(at, arrive);
      long end = start;
      // An explicit duration takes precedence over session length. Without either, the visit has
      // zero length.
      if (stop.durationSeconds() != null) {
        end = start + stop.durationSeconds();
      } else if (fixedStarts) {
        // Unboxing is safe here because every fixed-start candidate received a sessionLength entry
        // in the same step.
        long length = sessionLength.get(at);
        // A session joined late still ends at its scheduled end.
        end = Math.max(start, at + length);
      }
      if (!windows.isEmpty() && !inWindow(windows, start, end, stop.windowCoversVisit())) {
        continue;
      }
      if (open != null && !isOpen(open, start, end)) {
        continue;
      }
      // This flag records that a candidate failed only on its wait, so refusal can give that
      // reason if nothing earlier explains the failure.
      if (stop.maxWaitSeconds() != null && start - arrive > stop.maxWaitSeconds()) {
        tooLongAWait = true;
        continue;
      }
      // Copied for each visit so the shared base notes are never modified.
      List<String> visitNotes = new ArrayList<>(notes);
      // The visit is late if it joins a session that already started, or if its start lies only
      // inside a window's tolerance past the close.
      if (at < arrive || lateForWindow(windows, start)) {
        visitNotes.add("late_within_tolerance");
      }
      // waitFor names what the visit waits for only when it starts after arrival.
      return new Visit(true, arrive, start, end, start > arrive ? candidate.getValue() : null,
          List.copyOf(visitNotes), null, null);
    }
    return refusal(stop, arrive, day, horizon, windows, lastWindowEnd, open, fixedStarts, tooLongAWait);
  }

  /** Names the reason the earliest feasible start could not be found within the horizon. */
  private Visit refusal(PlanSpec.Stop stop, long arrive, LocalDate day, long horizon,
      List<long[]> windows, long lastWindowEnd, List<long[]> open, boolean fixedStarts,
      boolean tooLongAWait) {
    String arrives = "arrives " + PlanTime.clock(arrive, zone);
    // Sessions are scanned over the same days without the lower bound on start, to tell "no
    // session at all" apart from "every session already passed".
    if (fixedStarts) {
      long lastStart = Long.MIN_VALUE;
      boolean any = false;
      LocalDate lastDay = PlanTime.date(horizon - 1, zone);
      for (LocalDate date = PlanTime.date(arrive - tolerance, zone); !date.isAfter(lastDay); date = date.plusDays(1)) {
        for (Session session : stop.sessions()) {
          if (session.runsOn(date, calendars) && session.startOn(date, zone) < horizon) {
            any = true;
            lastStart = Math.max(lastStart, session.startOn(date, zone));
          }
        }
      }
      if (!any) {
        return Visit.refuse(arrive, ReasonCode.NOT_SCHEDULED, "runs no session on " + day);
      }
      // Example: tolerance 300 and arrival 10:10 with the last session at 10:00 gives a missed
      // session. A session at 10:06 would not.
      if (lastStart < arrive - tolerance) {
        return Visit.refuse(arrive, ReasonCode.SESSION_MISSED,
            arrives + ", after the last session of the day started at "
                + PlanTime.clock(lastStart, zone));
      }
    }
    if (!windows.isEmpty()) {
      // The arrival falls after even the tolerated close of the latest window.
      if (arrive > lastWindowEnd + tolerance) {
        return Visit.refuse(arrive, ReasonCode.WINDOW_MISSED,
            arrives + ", after its window closed at " + PlanTime.render(lastWindowEnd, zone));
      }
      if (stop.windowCoversVisit()) {
        // A missing duration counts as zero, so only the start has to fit in the window.
        long duration = stop.durationSeconds() == null ? 0 : stop.durationSeconds();
        boolean fits = false;
        for (long[] window : windows) {
          if (Math.max(arrive, window[0]) + duration <= window[1] + tolerance) {
            fits = true;
            break;
          }
        }
        if (!fits) {
          return Visit.refuse(arrive, ReasonCode.WINDOW_MISSED,
              arrives + ", too late to fit a " + minutes(duration) + " visit inside its window");
        }
      }
    }
    if (open != null) {
      boolean openLater = false;
      boolean fits = false;
      long duration = stop.durationSeconds() == null ? 0 : stop.durationSeconds();
      for (long[] interval : open) {
        // openLater means some interval is still open after arrival and begins before the horizon.
        // fits means a whole visit fits inside one of them.
        if (interval[1] > arrive && interval[0] < horizon) {
          openLater = true;
          long start = Math.max(arrive, interval[0]);
          if (start < interval[1] && start + duration <= interval[1]) {
            fits = true;
          }
        }
      }
      if (!openLater) {
        return Visit.refuse(arrive, ReasonCode.CLOSED,
            arrives + ", and it is closed from then until the end of " + PlanTime.date(horizon - 1, zone));
      }
      if (!fits) {
        return Visit.refuse(arrive, ReasonCode.CLOSES_DURING_VISIT,
            arrives + ", and it closes before a " + minutes(duration) + " visit could finish");
      }
    }
    // The wait limit is reported only after every earlier constraint has been shown to be
    // satisfiable.
    if (tooLongAWait) {
      return Visit.refuse(arrive, ReasonCode.WAIT_TOO_LONG,
          arrives + ", and the earliest it could start is more than the "
              + minutes(stop.maxWaitSeconds()) + " wait it allows");
    }
    // This fallback is reached when each constraint allows some time on its own, but no single
    // candidate satisfied all of them together.
    return Visit.refuse(arrive, ReasonCode.NO_COMMON_TIME,
        arrives + ", and its " + constraints(stop, open != null) + " never coincide after that on " + day);
  }

  /**
   * Names the stop's constraint kinds. With fewer than two, visit length is added: a stop with
   * only a window yields "window and visit length".
   */
  private static String constraints(PlanSpec.Stop stop, boolean hours) {
    List<String> parts = new ArrayList<>();
    if (!stop.sessions().isEmpty()) {
      parts.add("sessions");
    }
    if (!stop.windows().isEmpty()) {
      parts.add("window");
    }
    if (hours) {
      parts.add("opening hours");
    }
    if (parts.size() < 2) {
      parts.add("visit length");
    }
    return String.join(" and ", parts);
  }

  /**
   * Start must lie between a window's opening and its close plus tolerance. When the window covers
   * the visit, end must also fall within that tolerated close. One matching window is enough.
   */
  private boolean inWindow(List<long[]> windows, long start, long end, boolean coversVisit) {
    for (long[] window : windows) {
      if (window[0] <= start && start <= window[1] + tolerance
          && (!coversVisit || end <= window[1] + tolerance)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when start lies in no window without using the tolerance, meaning only the tolerance let
   * it through. Always false when there are no windows.
   */
  private static boolean lateForWindow(List<long[]> windows, long start) {
    if (windows.isEmpty()) {
      return false;
    }
    for (long[] window : windows) {
      if (window[0] <= start && start <= window[1]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Start must fall inside an interval that excludes its closing instant, while end may equal the
   * close.
   */
  private static boolean isOpen(List<long[]> open, long start, long end) {
    for (long[] interval : open) {
      if (interval[0] <= start && start < interval[1] && end <= interval[1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Example: 90 seconds becomes (90 + 59) / 60 = 2, giving "2-minute".
   */
  private static String minutes(long seconds) {
    // Rounds up to whole minutes.
    long minutes = (seconds + 59) / 60;
    return String.format(Locale.ROOT, "%d-minute", minutes);
  }
}
