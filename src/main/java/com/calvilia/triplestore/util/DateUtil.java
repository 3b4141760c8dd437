package com.calvilia.triplestore.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for date handling.
 */
public class DateUtil {

    /**
     * All 16 pairs of date style and time style, tried in this order by parseDate; the first that
     * parses wins.
     */
    private static int[][] dateTimeFormats = { { DateFormat.SHORT, DateFormat.SHORT },
            { DateFormat.SHORT, DateFormat.MEDIUM }, { DateFormat.SHORT, DateFormat.LONG },
            { DateFormat.SHORT, DateFormat.FULL }, { DateFormat.MEDIUM, DateFormat.SHORT },
            { DateFormat.MEDIUM, DateFormat.MEDIUM }, { DateFormat.MEDIUM, DateFormat.LONG },
            { DateFormat.MEDIUM, DateFormat.FULL }, { DateFormat.LONG, DateFormat.SHORT },
            { DateFormat.LONG, DateFormat.MEDIUM }, { DateFormat.LONG, DateFormat.LONG },
            { DateFormat.LONG, DateFormat.FULL }, { DateFormat.FULL, DateFormat.SHORT },
            { DateFormat.FULL, DateFormat.MEDIUM }, { DateFormat.FULL, DateFormat.LONG },
            { DateFormat.FULL, DateFormat.FULL } };

    /**
     * Styles for the date-only and time-only fallbacks, shortest first.
     */
    private static int[] dateOrTimeFormats = { DateFormat.SHORT, DateFormat.MEDIUM,
            DateFormat.LONG, DateFormat.FULL };

    /**
     * Creates a shared date format whose parse and format calls run one at a time.
     */
    private static DateFormat synchronizedFormat(String pattern) {
        return new SimpleDateFormat(pattern) {
            @Override
            public synchronized StringBuffer format(Date date, StringBuffer toAppendTo,
                    FieldPosition pos) {
                return super.format(date, toAppendTo, pos);
            }

            @Override
            public synchronized Date parse(String text, ParsePosition pos) {
                return super.parse(text, pos);
            }
        };
    }

    /**
     * Date format used by XSD.
     */
    public static final DateFormat XSD_DATEFORMAT = synchronizedFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Date format used by SMW.
     */
    public static final DateFormat SMW_DATEFORMAT = synchronizedFormat("yyyy/MM/dd'T'HH:mm:ss");

    /**
     * Shortened date format used by SMW.
     */
    public static final DateFormat SMW_SHORTDATEFORMAT = synchronizedFormat("yyyy/MM/dd");

    /**
     * Shortened date format used by XSD.
     */
    public static final DateFormat XSD_SHORTDATEFORMAT = synchronizedFormat("yyyy-MM-dd");

    /**
     * Converts a datetime string from SMW to XSD.
     * 
     * @param dateTime
     *            A date string in SMW format
     * @return A date string in XSD format
     */
    public static String convertDateSMW2XSD(String dateTime) {
        // An SMW date ending in a bare T gets midnight appended: "2010/05/03T" becomes
        // "2010/05/03T00:00:00", then "2010-05-03T00:00:00". dateTime must not be null.
        if (dateTime.endsWith("T")) {
            dateTime += "00:00:00";
        }
        // The full format is tried before the short one because parse reads only a prefix. The
        // short SMW format would accept "2010/05/03T12:30:00" and drop the time.
        try {
            Date d = SMW_DATEFORMAT.parse(dateTime);
            return XSD_DATEFORMAT.format(d);
        } catch (ParseException e) {
            // short SMW date?
            try {
                Date d = SMW_SHORTDATEFORMAT.parse(dateTime);
                return XSD_DATEFORMAT.format(d);
            } catch (ParseException e2) {
                // XSD date?
                try {
                    // Input already in XSD form is returned unchanged; parse only validates it.
                    XSD_DATEFORMAT.parse(dateTime);
                    return dateTime;
                } catch (ParseException e3) {
                    // short XSD date?
                    try {
                        XSD_SHORTDATEFORMAT.parse(dateTime);
                        // For example, "2010-05-03" becomes "2010-05-03T00:00:00".
                        return dateTime + "T00:00:00";
                    } catch (ParseException e4) {
                        // Unrecognised input is returned as is rather than rejected.
                        return dateTime;
                    }
                }
            }
        }

    }

    /**
     * Converts a datetime string from XSD to SMW.
     * 
     * @param dateTime
     *            A date string in XSD format
     * @return A date sring in SMW format
     */
    public static String convertDateXSD2SMW(String dateTime) {
        try {
            Date d = XSD_DATEFORMAT.parse(dateTime);
            return SMW_DATEFORMAT.format(d);
        } catch (ParseException e) {
            // Strings not in XSD date-time form are returned unchanged.
            return dateTime;
        }
    }

    /**
     * Converts date value with user defined date format to XML Schema data
     * format.
     * 
     * @param dateTime
     *            A date in user defined format as specified by userLang
     * @param userLang
     *            The user language ("en", "de" or "fr"; others fall back to English)
     * @return The date in XML format
     * @throws ParseException
     */
    public static String convertDate(String dateTime, String userLang) throws ParseException {
        try {
            // try SMW defined datetime format
            Date d = SMW_DATEFORMAT.parse(dateTime);
            return XSD_DATEFORMAT.format(d);
        } catch (ParseException e0) {
            try {
                // try SMW defined shortened date format
                Date d = SMW_SHORTDATEFORMAT.parse(dateTime);
                return XSD_DATEFORMAT.format(d);
            } catch (ParseException e1) {
                // default locale depending on user (MW locale) language
                Locale l = Locale.ENGLISH; // default

                // Any language other than en, de or fr, including null, keeps English.
                if ("en".equals(userLang)) {
                    l = Locale.ENGLISH;
                } else if ("de".equals(userLang)) {
                    l = Locale.GERMAN;
                } else if ("fr".equals(userLang)) {
                    l = Locale.FRENCH;
                }
                try {
                    // try date time format
                    DateFormat smwuserdatetimeformat = new SimpleDateFormat(
                            "dd MMMMM yyyy HH:mm:ss", l);
                    Date d = smwuserdatetimeformat.parse(dateTime);
                    return XSD_DATEFORMAT.format(d);
                } catch (ParseException e2) {

                    try {
                        // try language dependant date format
                        DateFormat smwuserdateformat = new SimpleDateFormat("dd MMMMM yyyy", l);
                        Date d = smwuserdateformat.parse(dateTime);
                        return XSD_DATEFORMAT.format(d);
                    } catch (ParseException e3) {
                        // try numeric date
                        try {
                            DateFormat smwuserdateformat;
                            // Only German reads day first: "03.05.2010" is 3 May for de but 5
                            // March for en and fr.
                            if (l == Locale.GERMAN) {
                                smwuserdateformat = new SimpleDateFormat("dd.MM.yyyy", l);
                            } else {
                                smwuserdateformat = new SimpleDateFormat("MM.dd.yyyy", l);
                            }
                            Date d = smwuserdateformat.parse(dateTime);
                            return XSD_DATEFORMAT.format(d);
                        } catch (ParseException e4) {
                            // try the standard formats of the chosen locale
                            Date d = parseDate(dateTime, l);
                            return XSD_DATEFORMAT.format(d);

                        }
                    }
                }
            }
        }
    }

    /**
     * Converts date value with user defined date format to XML Schema data
     * format.
     * 
     * @param dateTime
     *            A date in user defined format as specified by userLang
     * @param userLang
     *            The user Locale
     * @return The date in XML format
     * @throws ParseException
     */
    public static String convertDate(String dateTime, Locale userLang) throws ParseException {
        // Parses only with the standard styles of the given locale; no SMW formats are tried.
        Date d = parseDate(dateTime, userLang);
        return XSD_DATEFORMAT.format(d);
    }

    /**
     * Converts date value with user defined date format to XML Schema data
     * format.
     * 
     * @param dateTime
     *            A date in user defined format
     * @return The date in XML format
     * @throws ParseException
     */
    public static String convertDate(String dateTime) throws ParseException {
        try {
            // try SMW defined datetime format
            Date d = SMW_DATEFORMAT.parse(dateTime);
            return XSD_DATEFORMAT.format(d);
        } catch (ParseException e0) {
            // try SMW defined short date format
            try {
                Date d = SMW_SHORTDATEFORMAT.parse(dateTime);
                return XSD_DATEFORMAT.format(d);
            } catch (ParseException e1) {
                // try to parse with all known locales
                for (Locale l : Locale.getAvailableLocales()) {
                    // The first locale that parses wins, so the result depends on the order of
                    // Locale.getAvailableLocales() on this JVM.
                    try {
                        Date d = parseDate(dateTime, l);
                        return XSD_DATEFORMAT.format(d);
                    } catch (ParseException e) {
                        // just ignore
                    }
                }
                // The offset is 0 because no position of failure is tracked.
                throw new ParseException("Could not parse date: " + dateTime, 0);
            }

        }
    }

    /**
     * Tries to parse date using all configured datetime, date and time formats
     * of the given locale. Returns the result of the first format that parses.
     * 
     * @param dateTime
     *            The date to parse
     * @param local
     *            The locale
     * @return The parsed date
     * @throws ParseException
     */
    private static Date parseDate(String dateTime, Locale local) throws ParseException {
        // Date-time formats come first so a time part is kept when present; a date-only format
        // would also accept the same prefix.
        for (int[] pair : dateTimeFormats) {
            try {
                DateFormat localDateFormat = DateFormat
                        .getDateTimeInstance(pair[0], pair[1], local);
                Date d = localDateFormat.parse(dateTime);
                return d;
            } catch (ParseException e) {
                // just ignore
            }
        }

        for (int style : dateOrTimeFormats) {
            try {
                DateFormat localDateFormat = DateFormat.getDateInstance(style, local);
                Date d = localDateFormat.parse(dateTime);
                return d;
            } catch (ParseException e) {
                // just ignore
            }
        }

        // Time-only formats come last; the parsed Date then lies on 1 January 1970 in the default
        // time zone.
        for (int style : dateOrTimeFormats) {
            try {
                DateFormat localDateFormat = DateFormat.getTimeInstance(style, local);
                Date d = localDateFormat.parse(dateTime);
                return d;
            } catch (ParseException e) {
                // just ignore
            }
        }

        throw new ParseException("Could not parse date: " + dateTime, 0);
    }
}
