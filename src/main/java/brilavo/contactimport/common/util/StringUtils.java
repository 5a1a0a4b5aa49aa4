package brilavo.contactimport.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Static helpers that cut the pieces the importers need out of strings.
 */
public class StringUtils {

	/**
	 * Splits a string such as "a=1&b=2" into name value pairs.
	 * @param s the pieces, each split at its first '='
	 * @param delimiter the text between the pieces
	 * @return a list of <code>NameValuePair</code>, empty for ""
	 */
	public static List extractNameValuePairsFromString(String s, String delimiter) {
		List pairs = new ArrayList();
		int from = 0;
		// Example: "a=1&&b" with "&" gives (a,1), ("",""), (b,""). A trailing delimiter adds no
		// pair.
		while (from < s.length()) {
			int to = s.indexOf(delimiter, from);
			if (to == -1)
				to = s.length();
			String piece = s.substring(from, to);
			// Only the first '=' splits, so "k=a=b" gives name k and value "a=b".
			int eq = piece.indexOf('=');
			if (eq == -1)
				pairs.add(new NameValuePair(piece, ""));
			else
				pairs.add(new NameValuePair(piece.substring(0, eq), piece.substring(eq + 1)));
			from = to + delimiter.length();
		}
		return pairs;
	}

	/**
	 * @return the text between the first <code>start</code> and the first
	 * <code>end</code> after it, with the markers that are asked to be kept;
	 * "" when either is not found.
	 */
	public static String parseValueBetween(String source, String start, String end, boolean keepStart, boolean keepEnd) {
		int from = source.indexOf(start);
		if (from == -1)
			return "";
		// End is searched for only after the whole start marker. Example: "<b>one</b>" with
		// keepStart true and keepEnd false gives "<b>one".
		int to = source.indexOf(end, from + start.length());
		if (to == -1)
			return "";
		return source.substring(keepStart ? from : from + start.length(), keepEnd ? to + end.length() : to);
	}

	/**
	 * @return the text between <code>start</code> and <code>end</code>, with
	 * both markers if <code>keepMarkers</code> is true; "" when not found.
	 */
	public static String parseValue(String source, String start, String end, boolean keepMarkers) {
		return parseValueBetween(source, start, end, keepMarkers, keepMarkers);
	}

	/**
	 * @return the text with its HTML tags removed
	 */
	public static String stripTags(String s) {
		return s.replaceAll("<[^>]*>", "");
	}

	/**
	 * @return true for an address of the form name@domain.tld
	 */
	public static boolean isValidEmail(String email) {
		// matches needs the whole string to fit. The last domain label must be two or more
		// letters, so "a@localhost" is false.
		return email.matches("[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
	}
}
