/*
 * Adapts Gson's ISO 8601 helpers to java.text.DateFormat, so dates print in the same form the Gson
 * date adapter writes.
 */
package co.garlador.garlador;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Formats and parses dates as ISO 8601 with milliseconds in UTC, e.g. 2026-01-02T03:04:05.006Z.
 */
class ISODateFormat extends DateFormat {
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return toAppendTo.append(ISO8601Utils.format(date, true));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        try {
            return ISO8601Utils.parse(source, pos);
        } catch (ParseException e) {
            // On a parse failure the error offset goes into pos and null is returned, which is how
            // this DateFormat overload reports errors.
            pos.setErrorIndex(e.getErrorOffset());
            return null;
        }
    }
}
