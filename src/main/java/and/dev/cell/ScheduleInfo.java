/*
 * Holds a weekly time window made of day numbers, start and end hour and minute, an exit-at-alarm
 * flag, and a private next-alarm timestamp. `copy` makes an independent duplicate, while `equals`
 * compares the schedule fields but ignores `nextAlarm`.
 */
package and.dev.cell;

import java.util.Arrays;
import java.util.Date;

/**
 * This represents a simple schedule.
 */
public class ScheduleInfo {
    int[] days;
    int startHour;
    int startMinute;
    int endHour;
    int endMinute;
    boolean exitAtAlarm;
    private long nextAlarm;

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof ScheduleInfo)) return false;
        ScheduleInfo si = (ScheduleInfo) o;

        // Days are compared as dot-joined strings, so [1, 2] becomes "1.2"; order matters, and
        // null and empty arrays count as equal because both map to "".
        return toDayList(days).equals(toDayList(si.days)) &&
                startHour == si.startHour &&
                startMinute == si.startMinute &&
                endHour == si.endHour &&
                endMinute == si.endMinute &&
                exitAtAlarm == si.exitAtAlarm;
    }


    public ScheduleInfo copy()
    {
        ScheduleInfo info = new ScheduleInfo();
        // The day array is copied element by element, so changing the copy's days leaves this
        // instance unchanged; null days stay null.
        if(days != null)
        {
            info.days = new int[days.length];
            System.arraycopy(days, 0, info.days, 0, days.length);
        }

        info.startHour = startHour;
        info.startMinute = startMinute;
        info.endHour = endHour;
        info.endMinute = endMinute;
        info.exitAtAlarm = exitAtAlarm;
        info.nextAlarm = nextAlarm;
        return info;

    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with `equals` no matter which fields differ, at the
        // cost of putting every instance in the same hash bucket.
        return 0;
    }

    private static String ts(long ms) {
        return new Date(ms) + " (" + ms +")";
    }
    private static String toDayList(int[] days) {
        if(days == null || days.length == 0) return "";
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < days.length; i++) {
            if(i > 0) b.append('.');
            b.append(days[i]);
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "ScheduleInfo{" +
                "days=" + Arrays.toString(days) +
                ", startHour=" + startHour +
                ", startMinute=" + startMinute +
                ", endHour=" + endHour +
                ", endMinute=" + endMinute +
                ", exitAtAlarm=" + exitAtAlarm +
                ", nextAlarm=" + ts(nextAlarm) +
                '}';
    }
}
