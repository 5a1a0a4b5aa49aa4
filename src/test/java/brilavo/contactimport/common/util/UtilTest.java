/*
 * Checks CSVFileReader on quoted fields and StringUtils.parseValueBetween on found and missing
 * markers.
 */
package brilavo.contactimport.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

	@Test
	public void csvReaderKeepsQuotedFieldsWholeAndEndsAtTheTrailingLineBreak() throws Exception {
		CSVFileReader csv = new CSVFileReader(new StringReader("a,\"b,c\",\"say \"\"hi\"\"\"\n\"two\r\nlines\",\n"), ',', '"');
		assertEquals(Arrays.asList(new String[] { "a", "b,c", "say \"hi\"" }), csv.readFields());
		// A line break inside quotes stays in the field and the trailing comma gives an empty last
		// field; the final newline ends that record, so the next call finds only end of input and
		// gives null.
		assertEquals(Arrays.asList(new String[] { "two\r\nlines", "" }), csv.readFields());
		assertNull(csv.readFields());
	}

	@Test
	public void parseValueBetweenCutsBetweenTheMarkersOrGivesEmpty() {
		String page = "<b>one</b> <b>two</b>";
		assertEquals("one", StringUtils.parseValueBetween(page, "<b>", "</b>", false, false));
		assertEquals("", StringUtils.parseValueBetween(page, "<i>", "</b>", false, false));
		assertEquals("", StringUtils.parseValueBetween(page, "<b>", "</i>", false, false));
	}
}
