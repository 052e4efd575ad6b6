/*
 * A scope channel: Config supplies the name and source, and this class adds gain, offset, colour,
 * visibility and a list of samples. Samples come in through addChannelData and are removed by
 * clearChannelData. The getters convert each sample on request: time is the stored timestamp times
 * the model's sample time, and value is raw × gain + offset. Time conversion needs the scope
 * reference, so those methods check it first and throw if it is missing. XML holds the Config
 * element followed by Gain, Offset, Visible and Color; samples and GUI components are not written.
 */
package at.lcm.x2c.scope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ChannelConfig extends Config {

    private final static String XML_OFFSET = "Offset";
    private final static String XML_GAIN = "Gain";
    private final static String XML_VISIBLE = "Visible";
    private final static String XML_COLOR = "Color";
    private double gain;
    private double offset;
    private Color color;
    private boolean isVisible;
    /**
     * Only appended to within this class.
     */
    private LinkedList<JComponent> components;
    /**
     * Raw samples in arrival order; gain and offset are applied only when reading, so changing
     * them rescales all stored data.
     */
    private ArrayList<ChannelData> channelData;

    protected void addGuiComponent(JComponent jcomponent) {
        this.components.add(jcomponent);
    }

    protected void addChannelData(ChannelData channeldata) {
        channelData.add(channeldata);
    }

    public void clearChannelData() {
        this.channelData.clear();
    }

    /**
     * returns vector of timestamps
     *
     * @throws Exception when scope reference isn't set
     */
    public double[] getTimestampVector() throws Exception {
        checkScopeReference();
        int len = this.channelData.size();
        double[] timestamps = new double[len];
        for (int i = 0; i < len; i++) {
            // For example, timestamp 10 with sample time 0.0001 gives 0.001. The model is asked
            // for the sample time on every element.
            timestamps[i] = this.channelData.get(i).mTimeStamp * scope.getModel().getSampleTime();
        }
        return timestamps;
    }

    /**
     * returns vector of values
     */
    public double[] getValueVector() {
        int len = this.channelData.size();
        double[] values = new double[len];
        for (int i = 0; i < len; i++) {
            // For example, raw 100 with gain 0.01 and offset -1 gives 0.0. No scope is needed
            // here.
            values[i] = this.channelData.get(i).mValue * gain + offset;
        }
        return values;
    }

    public int getVectorSize() {
        return channelData.size();
    }

    public double getGain() {
        return this.gain;
    }

    public double getOffset() {
        return this.offset;
    }

    public Color getColor() {
        return this.color;
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Replaces only this config's scope; the source keeps the scope it already has.
     */
    protected void setScope(Scope scope) {
        this.scope = scope;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    /**
     * Returns array with two dimensions representing X Y data [0][] represents
     * time axis [1][] represents values
     */
    public double[][] getDataVector() throws Exception {
        // Both rows are filled in one pass with the same formulas as getTimestampVector and
        // getValueVector; no samples gives two empty rows.
        checkScopeReference();
        int len = this.channelData.size();
        double[][] data = new double[2][len];
        for (int i = 0; i < len; i++) {
            data[0][i] = this.channelData.get(i).mTimeStamp * scope.getModel().getSampleTime();
            data[1][i] = this.channelData.get(i).mValue * this.gain + this.offset;
        }
        return data;
    }

    // constructors
    /**
     * Standard Constructor
     */
    protected ChannelConfig(Scope scope) {
        // Leaves the source null until it is set or read from XML. Gain 1 and offset 0 make values
        // pass through unchanged.
        super(scope);
        this.gain = 1.0;
        this.offset = 0.0;
        this.components = new LinkedList<>();
        this.channelData = new ArrayList<>();
        this.isVisible = false;
        this.color = Color.BLACK;
    }

    /**
     * Constructor
     */
    public ChannelConfig(Scope scope, String name, SourceConfigType source, double gain, double offset) {
        super(scope);
        this.name = name;
        this.source = source;
        this.gain = gain;
        this.offset = offset;
        this.components = new LinkedList<>();
        this.channelData = new ArrayList<>();
        this.isVisible = false;
        this.color = Color.BLACK;
    }

    private void checkScopeReference() throws Exception {
        if (scope == null) {
            throw new Exception("Scope Reference not set");
        }
    }

    /**
     * writes channel config to the XML stream
     *
     * @throws Exception
     */
    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        super.obj2xml(xmlWriter);
        xmlWriter.writeStartElement(XML_GAIN);
        // String.valueOf(double) gives text that Double.valueOf reads back exactly.
        xmlWriter.writeCharacters(String.valueOf(this.gain));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_OFFSET);
        xmlWriter.writeCharacters(String.valueOf(this.offset));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_VISIBLE);
        xmlWriter.writeCharacters(String.valueOf(this.isVisible));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_COLOR);
        // Only red, green and blue are written, and the three-argument Color constructor in
        // xml2obj makes the colour opaque again.
        xmlWriter.writeAttribute("red", String.valueOf(this.color.getRed()));
        xmlWriter.writeAttribute("green", String.valueOf(this.color.getGreen()));
        xmlWriter.writeAttribute("blue", String.valueOf(this.color.getBlue()));
        xmlWriter.writeEndElement();
    }

    /**
     * Gets all attributes from xmlReader
     *
     * @param xmlReader
     * @throws Exception
     */
    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
// activated when position is at Inner-Element of CHANNEL_DATA Tag
        while (xmlReader.isStartElement()) {
            String strName = xmlReader.getLocalName();
            if (strName.equals(XML_CONFIG)) {
                super.xml2obj(xmlReader);
            } else if (strName.equals(XML_GAIN)) {
                this.gain = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_OFFSET)) {
                this.offset = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_VISIBLE)) {
                // parseBoolean gives false for anything other than "true" in any letter case.
                this.isVisible = Boolean.parseBoolean(xmlReader.getElementText());
            } else if (strName.equals(XML_COLOR)) {
                // A missing channel attribute makes Integer.valueOf throw NumberFormatException.
                this.color = new Color(Integer.valueOf(xmlReader.getAttributeValue(null, "red")), Integer.valueOf(xmlReader.getAttributeValue(null, "green")), Integer.valueOf(xmlReader.getAttributeValue(null, "blue")));
                // Color has no text content, so this moves to its end tag before the shared next()
                // below.
                xmlReader.next();
            }
            xmlReader.next();
        }
    }
}
