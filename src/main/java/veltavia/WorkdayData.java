/*
 * Holds a day's work start and end times, date and workday flag.
 */
package veltavia;

public class WorkdayData {
    String workStartTime;

    String workEndTime;

    String date;

    boolean isWorkday = false;
}
