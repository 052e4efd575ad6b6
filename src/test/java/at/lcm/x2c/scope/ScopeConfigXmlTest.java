/*
 * Feeds one scope channel as XML to the scope loader and checks what it keeps. A channel template
 * has one slot for an extra element inside the channel's config and one for the source type. An
 * unknown element must be skipped with its children; an unknown source type must fail the load and
 * leave the channel at its defaults (address 0, gain 1.0).
 */
package at.lcm.x2c.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.lcm.x2c.core.structure.Model;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class ScopeConfigXmlTest {

    /**
     * Two %s slots: extra content placed before SourceConfigType, and the Type attribute.
     */
    private static final String CHANNEL = "<CHANNEL_DATA Id=\"0\"><Config Name=\"CH1\" Enable=\"true\">%s"
            + "<SourceConfigType Type=\"%s\" Address=\"34\" DataType=\"INT32\"/></Config><Gain>2.0</Gain>"
            + "</CHANNEL_DATA>";

    /** An element the reader does not know is skipped with its content. */
    @Test(timeout = 5000)
    public void skipsUnknownElementsOfAChannel() throws Exception {
        // Built with no protocol; loading the XML needs only the model.
        Scope scope = new Scope(null, new Model("m", 1e-3));
        scope.loadXML(reader(String.format(CHANNEL, "<Comment><Text>new</Text></Comment>", "AddressSource")));
        assertEquals(34, scope.getChannelConfig(0).getAddress().intValue());
        assertEquals(2.0, scope.getChannelConfig(0).getGain(), 0);
    }

    /** A source type the reader does not know fails the load and leaves the scope as it was. */
    @Test(timeout = 5000)
    public void refusesAnUnknownSourceType() throws Exception {
        Scope scope = new Scope(null, new Model("m", 1e-3));
        try {
            scope.loadXML(reader(String.format(CHANNEL, "", "MathSource")));
            fail();
        } catch (Exception e) {
            assertEquals(0, scope.getChannelConfig(0).getAddress().intValue());
            assertEquals(1.0, scope.getChannelConfig(0).getGain(), 0);
        }
    }

    /**
     * Wraps the channel in a Scope root; next() moves from the document start to the Scope start
     * element, where loadXML is given the reader.
     */
    private static XMLStreamReader reader(String channel) throws Exception {
        XMLStreamReader reader = XMLInputFactory.newInstance()
                .createXMLStreamReader(new StringReader("<Scope>" + channel + "</Scope>"));
        reader.next();
        return reader;
    }
}
