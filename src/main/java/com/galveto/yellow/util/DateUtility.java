/*
 * Date and time helpers. getOpeningStatus loads a business's operating hours from
 * OperatingHoursDatasource and decides whether it is open now by turning the opening, closing and
 * current times into milliseconds on the same fixed day with parseTimeOfDay. formatDate turns a
 * "yyyy-MM-dd HH:mm:ss" string into text such as "22nd Mar" followed by the year, using
 * withOrdinalSuffix and getMonthName. All parsing and formatting use the default time zone and
 * locale.
 */
package com.galveto.yellow.util;

import android.content.Context;

import com.galveto.yellow.model.datasource.OperatingHoursDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.BusinessOperatingHoursDTO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DateUtility {

    /**
     * Indexed by Calendar.MONTH, which is 0-based, so index 0 is January.
     */
    private static final String[] MONTHS = new String[] {
        "Jan", "Feb", "Mar", "Apr", "May",
        "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec" };

    private static final String[] ORDINAL_SUFFIXES = new String[] {
        "st", "nd", "rd", "th" };

    /**
     * @return 1 if open now, 0 if closed now, 2 if no operating hours are known for today
     */
    public static int getOpeningStatus(BusinessDTO business, Context context) {
        int status = 2;
        OperatingHoursDatasource datasource = new OperatingHoursDatasource(context.getApplicationContext());
        List<BusinessOperatingHoursDTO> hours = datasource.getByBusinessId(business.getId());
        Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the stored days string
        // must hold that number; a non-numeric value throws NumberFormatException.
        int dayToday = calendar.get(Calendar.DAY_OF_WEEK);
        for(BusinessOperatingHoursDTO dto: hours) {
            if(dto.getDays() != null) {
                if(dayToday == Integer.parseInt(dto.getDays())) {
                    AppLog.log("Got the day!");
                    String openingTime = dto.getOpeningTime();
                    String closingTime = dto.getClosingTime();
                    // Entries with a blank time are skipped so a later entry for the same day can
                    // decide.
                    if( (openingTime != null && !openingTime.equalsIgnoreCase("")) &&
                            (closingTime != null && !closingTime.equalsIgnoreCase("")) ) {

                        long openingTimeMS = parseTimeOfDay(openingTime);
                        long closingTimeMS = parseTimeOfDay(closingTime);

                        //get current time of day
                        SimpleDateFormat sdfHoursTime = new SimpleDateFormat("HH:mm:ss");
                        Calendar now = Calendar.getInstance();
                        // Formatting now as HH:mm:ss and parsing it back drops the date, so all
                        // three values sit on the same fixed day and compare purely as times of
                        // day.
                        long nowTimeMS =  parseTimeOfDay(sdfHoursTime.format(now.getTime()));

                        AppLog.log("openingTimeMS: "+openingTimeMS);
                        AppLog.log("closingTimeMS: "+closingTimeMS);
                        AppLog.log("nowTimeMS: "+nowTimeMS);

                        // Both bounds are exclusive: at exactly the opening or closing second the
                        // result is 0.
                        if(openingTimeMS < nowTimeMS && nowTimeMS < closingTimeMS) {
                            status = 1;
                        } else {
                            status = 0;
                        }
                        // The first matching entry with both times set decides; later entries are
                        // not checked.
                        break;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" in the default time zone. If parsing fails, the
     * ParseException is printed and thrown to the caller.
     */
    public static long parseDateTime(String dateTime) throws ParseException {
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormatter.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            throw e;
        }

        return date.getTime();
    }

    public static String getMonthName(int month) {
        return MONTHS[month];
    }

    /**
     * Method to format millisecond time into a 12-hour time of day string.
     * @param timeInMS
     * @return string representation of the time in hh:mm a format.
     */
    public static String formatTime(long timeInMS) {
        // E.g. the milliseconds for 13:05 in the default zone give "01:05 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMS);
        return simpleDateFormat.format(calendar.getTime());
    }

    private static String withOrdinalSuffix(int dayOfMonth) {
        StringBuilder sb = new StringBuilder();
        // 11, 12 and 13 take "th" even though they end in 1, 2 and 3; e.g. 11 gives "11th", 21
        // gives "21st", 22 gives "22nd".
        switch(dayOfMonth % 100) {
            case 11:
            case 12:
            case 13:
                sb.append(dayOfMonth).append(ORDINAL_SUFFIXES[3]);
                break;

            default:
                sb.append(dayOfMonth);
                switch(dayOfMonth % 10) {
                    case 1:
                        sb.append(ORDINAL_SUFFIXES[0]);
                        break;

                    case 2:
                        sb.append(ORDINAL_SUFFIXES[1]);
                        break;

                    case 3:
                        sb.append(ORDINAL_SUFFIXES[2]);
                        break;

                    default:
                        sb.append(ORDINAL_SUFFIXES[3]);
                        break;
                }
                break;
        }
        return sb.toString();
    }

    public static String formatDate(String mysqlDate) {
        SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        StringBuilder stringDate = new StringBuilder();
        try {
            // On a parse failure the trace is printed and the builder is still empty, so an empty
            // string is returned.
            date = sdfDB.parse(mysqlDate);
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);

            stringDate.append(DateUtility.withOrdinalSuffix(cal.get(Calendar.DAY_OF_MONTH)));
            stringDate.append(" ");
            stringDate.append(DateUtility.getMonthName(cal.get(Calendar.MONTH)));
            stringDate.append(" ");
            stringDate.append(cal.get(Calendar.YEAR));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return stringDate.toString();
    }

    /**
     * Function to parse hours of the day into milliseconds
     * for easy comparison / calculation
     * @param timeOfDay format HH:mm:ss
     * @return time in ms, date will be set to first day of 1970
     */
    public static long parseTimeOfDay(String timeOfDay) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(timeOfDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Parsing HH:mm:ss already yields the epoch day; the explicit sets keep year, month and
        // day fixed so only hours, minutes and seconds differ. Example in a UTC zone: "09:30:00"
        // gives 9×3,600,000 + 30×60,000 = 34,200,000. In other zones the offset shifts every value
        // equally, so comparisons still hold.
        calendar.set(Calendar.YEAR, 1970);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTimeInMillis();
    }

}
