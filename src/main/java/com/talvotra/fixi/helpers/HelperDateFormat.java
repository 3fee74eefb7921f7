/*
 * Turns times into display text: epoch millis into the default locale's date-time format, and a
 * UTC timestamp string into a relative phrase measured against the current clock.
 */
package com.talvotra.fixi.helpers;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HelperDateFormat {

	public static String getStringDate(long millis) {

		return DateFormat.getDateTimeInstance().format(new Date(millis));
	}

	public static String getRelativeTimeInUTC(String issueTime) {

		Date then = null;
	 	// The literal Z is not read as a zone, hence the UTC setting below; the pattern needs
	 	// milliseconds, so text lacking them fails to parse and yields an empty string.
	 	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    try {
			then = issueTime == null ? null : format.parse(issueTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A missing or unreadable time shows as no time.
		if (then == null)
			return "";

	    long now = System.currentTimeMillis();
		CharSequence strDate =
		        DateUtils.getRelativeTimeSpanString(then.getTime(), now, 262144L);

		return String.valueOf(strDate);
	}
}
