package at.lcm.x2c.scope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * Configuration of the Scope Channel
 */
public class ChannelConfig
        extends Config {

    /**
     * Element names shared by obj2xml and xml2obj. Renaming one makes saved files unreadable for
     * that field.
     */
    private static final String XML_OFFSET = "Offset";
    private static final String XML_GAIN = "Gain";
    private static final String XML_VISIBLE = "Visible";
    private static final String XML_COLOR = "Color";
    /**
     * Raw samples are scaled as value * gain + offset. For example, raw 100 with gain 0.5 and
     * offset 2 gives 52.
     */
    private double gain = 1.0d;
    private double offset = 0.0d;
    /** This list holds all GUI components. */
    private LinkedList<JComponent> components = new LinkedList<JComponent>();

    protected void addGuiComponent(final JComponent component) {
        this.components.add(component);
    }

    /** Contains all channel samples. */
    protected ArrayList<ChannelData> channelData = new ArrayList<ChannelData>();
    private boolean isVisible = false;
    private Color color = Color.BLACK;

    /**
     * Add Channel Data.
     *
     * @param data where channel data to be added
     */
    protected void addChannelData(final ChannelData data) {
        channelData.add(data);
    }

    /**
     * Clears Channel Data.
     */
    public void clearChannelData() {
        channelData.clear();
    }

    /**
     * Get Sample Timestamps.
     *
     * @return Timestamps in seconds
     * @throws Exception Scope Reference not set.
     */
    public double[] getTimestampVector()
            throws Exception {
        // Timestamps need the model sample time from the scope, so a missing scope is rejected
        // before the loop. For example, sample index 250 at 0.0001 s gives 0.025 s.
        checkScopeReference();
        final int len = channelData.size();
        final double timestamps[] = new double[len];
        for (int i = 0; i < len; i++) {
            timestamps[i] = channelData.get(i).timestamp
                    * scope.getModel().getSampleTime();
        }
        return timestamps;
    }

    /**
     * Get Sample Values.
     *
     * @return Sample Values in user units (As defined in Simulink model).
     */
    public double[] getValueVector() {
        // Needs no scope reference, unlike the timestamp methods. An empty sample list gives an
        // empty array.
        final int len = channelData.size();
        final double values[] = new double[len];
        for (int i = 0; i < len; i++) {
            // Process data (apply gain and offset)
            values[i] = channelData.get(i).value * gain + offset;
        }
        return values;
    }

    /**
     * Get Vector Size (Amount of Samples).
     *
     * @return Amount of Samples
     */
    public int getVectorSize() {
        return channelData.size();
    }

    /**
     * Get Gain.
     *
     * @return gain
     */
    public double getGain() {
        return gain;
    }

    /**
     * Get Offset.
     *
     * @return offset
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Get Color.
     *
     * @return color of the channelData
     */
    public Color getColor() {
        return color;
    }

    /**
     * Is channel visible.
     *
     * @return channel visibility
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Set gain.
     *
     * @param gain of the source signal
     */
    public void setGain(final double gain) {
        this.gain = gain;
    }

    /**
     * Set offset.
     *
     * @param offset of the source signal
     */
    public void setOffset(final double offset) {
        this.offset = offset;
    }

    /**
     * Set color.
     *
     * @param color in which the correspondent signal is displayed
     */
    public void setColor(final Color color) {
        this.color = color;
    }

    /**
     * Set containing Scope.
     *
     * @param scope to which this channel belongs
     */
    protected void setScope(final Scope scope) {
        this.scope = scope;
    }

    /**
     * Set Visible status.
     *
     * @param visible Is visible
     */
    public void setVisible(final boolean visible) {
        this.isVisible = visible;
    }

    /**
     * Get sample timestamps and sample values.
     *
     * @return timestamps in the first row, values in the second row
     * @throws Exception No Scope reference.
     */
    public double[][] getDataVector()
            throws Exception {
        checkScopeReference();
        final int len = channelData.size();
        // Row 0 and row 1 use the same formulas as getTimestampVector and getValueVector. Change
        // all three together.
        final double[][] data = new double[2][len];
        for (int i = 0; i < len; i++) {
            data[0][i] = channelData.get(i).timestamp
                    * scope.getModel().getSampleTime();
            data[1][i] = channelData.get(i).value * gain + offset;
        }
        return data;
    }

    /**
     * Constructor.
     *
     * @param scope it assigns
     */
    protected ChannelConfig(final Scope scope) {
        // Leaves the defaults: gain 1, offset 0, invisible and black.
        super(scope);
    }
    
    /**
     * Constructor.
     */
    public ChannelConfig(final Scope scope, final String name,
            final SourceConfigType source, final double gain, final double offset) {
        // Only name, source, gain and offset come from the arguments. Visibility and color keep
        // their defaults.
        super(scope);
        this.name = name;
        this.source = source;
        this.gain = gain;
        this.offset = offset;
    }

    /**
     * Checks if the Scope Reference is set.
     *
     * @throws Exception If the scope reference is not set
     */
    private void checkScopeReference()
            throws Exception {
        if (scope == null) {
            throw new Exception("Scope Reference not set");
        }
    }

    /**
     * Base Config data is written first, then Gain, Offset, Visible and Color. Color keeps only
     * red, green and blue, so any alpha is lost.
     */
    @Override
    protected void obj2xml(final XMLStreamWriter xmlWriter)
            throws Exception {
        // Write ScopeConfig Data
        super.obj2xml(xmlWriter);

        // Write Gain Data
        xmlWriter.writeStartElement(XML_GAIN);
        xmlWriter.writeCharacters(String.valueOf(gain));
        xmlWriter.writeEndElement();

        // Write Offset Data
        xmlWriter.writeStartElement(XML_OFFSET);
        xmlWriter.writeCharacters(String.valueOf(offset));
        xmlWriter.writeEndElement();

        // Write Visible status
        xmlWriter.writeStartElement(XML_VISIBLE);
        xmlWriter.writeCharacters(String.valueOf(isVisible));
        xmlWriter.writeEndElement();

        // Write Color Data
        xmlWriter.writeStartElement(XML_COLOR);
        xmlWriter.writeAttribute("red", String.valueOf(color.getRed()));
        xmlWriter.writeAttribute("green", String.valueOf(color.getGreen()));
        xmlWriter.writeAttribute("blue", String.valueOf(color.getBlue()));
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(final XMLStreamReader xmlReader)
            throws Exception {
        // Each branch reads one child element. getElementText leaves the reader on that element's
        // end tag, and the next() below moves on to the following event. The loop stops at the
        // first event that is not a start element.
        while (xmlReader.isStartElement()) {
            final String strName = xmlReader.getLocalName();

            if (strName.equals("Config")) {
                super.xml2obj(xmlReader);
            } else if (strName.equals(XML_GAIN)) {
                // Read Gain Data
                gain = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_OFFSET)) {
                // Read Offset Data
                offset = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_VISIBLE)) {
                // Read Visible status
                isVisible = Boolean.parseBoolean(xmlReader.getElementText());
            } else if (strName.equals(XML_COLOR)) {
                // Read Color
                color = new Color(Integer.valueOf(
                        xmlReader.getAttributeValue(null, "red")),
                        Integer.valueOf(xmlReader.getAttributeValue(null, "green")),
                        Integer.valueOf(xmlReader.getAttributeValue(null, "blue")));
                // Color carries only attributes, so this step moves from its start tag to its end
                // tag before the shared next().
                xmlReader.next();
            }
            xmlReader.next();
        }
    }
}
