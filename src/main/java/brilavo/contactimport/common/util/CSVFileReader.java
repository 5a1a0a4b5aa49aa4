package brilavo.contactimport.common.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a CSV text one by one. A quoted field may hold
 * separators, doubled quotes and line breaks. Empty lines give no record.
 */
public class CSVFileReader {
	private Reader in;
	private char separator;
	private char quote;

	public CSVFileReader(Reader in, char separator, char quote) {
		this.in = in;
		this.separator = separator;
		this.quote = quote;
	}

	/**
	 * @return the fields of the next record as a list of strings,
	 * or null at the end of the input.
	 * @throws IOException if the input can not be read
	 */
	public List readFields() throws IOException {
		List fields = new ArrayList();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		int c = in.read();
		// Skipping line breaks first means empty lines, and an input of nothing but line breaks,
		// give no record.
		while (c == '\r' || c == '\n')
			c = in.read();
		if (c == -1)
			return null;
		while (c != -1) {
			if (quoted) {
				if (c == quote) {
					// A doubled quote stands for one quote. Any other character closes the quotes,
					// and the continue handles it again as unquoted.
					c = in.read();
					if (c != quote) {
						quoted = false;
						continue;
					}
				}
				field.append((char) c);
			} else if (c == quote) {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field = new StringBuffer();
			} else if (c == '\n') {
				break;
			} else if (c != '\r') {
				field.append((char) c);
			}
			c = in.read();
		}
		fields.add(field.toString());
		return fields;
	}
}
