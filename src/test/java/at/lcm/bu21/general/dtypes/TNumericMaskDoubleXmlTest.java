package at.lcm.bu21.general.dtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.core.structure.MaskDouble;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

public class TNumericMaskDoubleXmlTest {

	/**
	 * A matrix value goes through MaskDouble's XML writer and reader unchanged, at full precision,
	 * and the reader ends on MaskDouble's end tag.
	 */
	@Test
	public void maskDoubleXmlRoundTripKeepsMatrixAtFullPrecision() throws Exception {
		String value = new TNumeric(new double[][] { { 0.1, -1.0 / 3 }, { 1e-300, 12345678.9 } }).toFullString();
		MaskDouble written = new MaskDouble(value, "[]");

		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		writer.writeStartElement("MaskParameter");
		written.writeXML(writer);
		writer.writeEndElement();
		writer.close();

		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(out.toString()));
		reader.nextTag();
		reader.nextTag();
		MaskDouble read = new MaskDouble();
		read.readXML(reader);

		assertTrue(reader.isEndElement());
		assertEquals("MaskDouble", reader.getLocalName());
		TNumeric data = (TNumeric) read.getData();
		assertEquals(2, data.getNumRows());
		assertEquals(2, data.getNumColumns());
		assertEquals(-1.0 / 3, data.getReal(0, 1), 0.0);
		assertEquals(12345678.9, data.getReal(1, 1), 0.0);
		assertEquals(value, read.getValue());
		assertEquals(0, new TNumeric(read.getDefaultValue()).getNumRows());
	}

	/**
	 * Parser rules: blanks separate elements (so "1 -2" is two elements), a complex element makes
	 * the value non-real and survives the text round trip, rows of different length are rejected.
	 */
	@Test
	public void parserSeparatesSignedElementsKeepsComplexAndRejectsRaggedRows() throws Exception {
		TNumeric m = new TNumeric("[1 -2; 3, 4e-3]");
		assertEquals(2, m.getNumColumns());
		assertEquals(-2.0, m.getReal(0, 1), 0.0);
		assertEquals(0.004, m.getReal(1, 1), 0.0);
		assertTrue(m.isReal());

		TNumeric c = new TNumeric("[1.5-2e-3i, -i]");
		assertFalse(c.isReal());
		assertEquals(c, new TNumeric(c.toFullString()));

		MaskDouble md = new MaskDouble();
		try {
			md.setValue("[1, 2; 3]");
			fail("ragged matrix accepted");
		} catch (NumberFormatException e) {
			assertEquals("0.0", md.getValue());
		}
	}
}
