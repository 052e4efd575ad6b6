package at.lcm.x2c.scope;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Host side of the target's scope block: eight channels and a trigger, sampled through the
 * parameter service under the model's scope parameter id. Bytes go as short[] (0..255), numbers
 * LSB first.
 * <ul>
 * <li>saveParameter: STOP = {0}; START = {1, prescaler u16, channel count u8, per channel {source
 * type u8, address u32, byte size u8}, trigger {source type u8, address u32, byte size u8, mode u8,
 * edge u8, kind u8 (0 unsigned, 1 signed, 2 float), level (byte size bytes), delay i16 (samples
 * before (+) or after (-) the trigger)}}.</li>
 * <li>loadParameter: state u8 (0 idle, 1 waiting for trigger, 2 sampling, 3 finished), sample
 * count u16, trigger index i16, buffer address u32, buffer size u16. The buffer in target RAM holds
 * one frame per sample with the channel values in channel order.</li>
 * </ul>
 */
public class Scope {

    public static enum ExportLanguage {
        MATLAB, SCILAB
    }

    private static final Logger logger = LogManager.getLogger(Scope.class);

    private static final int CHANNEL_COUNT = 8;
    private static final Color[] COLORS = { Color.BLUE, Color.RED, new Color(0, 150, 0), Color.MAGENTA,
            Color.ORANGE, new Color(0, 150, 150), Color.DARK_GRAY, new Color(150, 75, 0) };
    private static final short CMD_STOP = 0;
    private static final short CMD_START = 1;
    private static final short STATE_FINISHED = 3;
    private static final int STATE_SIZE = 11;
    private static final long POLL_INTERVAL_MS = 20;
    private static final String XML_ROOT = "Scope";
    private static final String XML_PRESCALER = "SampleTimePrescaler";
    private static final String XML_CHANNEL = "CHANNEL_DATA";
    private static final String XML_ID = "Id";
    private static final String XML_TRIGGER = "TRIGGER_DATA";

    private Protocol protocol;
    private final Model model;
    private File mapFile;
    private final ChannelConfig[] channels = new ChannelConfig[CHANNEL_COUNT];
    private TriggerConfig trigger;
    private int prescaler = 1;

    /** Channel ids, data types and prescaler of the capture started last. */
    private int[] sampledIds = new int[0];
    private ControllerDataType[] sampledTypes = new ControllerDataType[0];
    private int sampledPrescaler = 1;
    private volatile boolean sampling;
    private Thread poller;
    private volatile int updateCount;

    public Scope(Protocol protocol, Model model) {
        this.protocol = protocol;
        this.model = model;
        this.trigger = new TriggerConfig(this);
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            channels[i] = newChannel(i);
        }
    }

    private ChannelConfig newChannel(int id) {
        ChannelConfig channel = new ChannelConfig(this, "CH" + (id + 1),
                new AddressSource(this, BigInteger.ZERO, ControllerDataType.INT16), 1.0, 0.0);
        channel.setColor(COLORS[id]);
        channel.setVisible(true);
        return channel;
    }

    public Model getModel() {
        return model;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol of a new connection; it gets the scope's MAP file.
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
        setMapFile(mapFile);
    }

    public File getMapFile() {
        return mapFile;
    }

    /**
     * Sets the MAP file (null for none). The sources read it through the protocol, so it is
     * handed on, and variable sources are resolved again.
     */
    public void setMapFile(File mapFile) {
        this.mapFile = mapFile;
        if (protocol != null) {
            protocol.setMapFile(mapFile == null ? null : mapFile.getAbsolutePath());
        }
        update();
    }

    /**
     * Resolves the addresses of all sources again, e.g. after a new model, MAP file or connection.
     */
    public void update() {
        List<Config> configs = new ArrayList<Config>();
        for (ChannelConfig channel : channels) {
            configs.add(channel);
        }
        configs.add(trigger);
        for (Config config : configs) {
            try {
                config.getSource().update();
            } catch (Exception e) {
                logger.warn("Scope source '{}' not resolved: {}", config.getSource().getLabel(), e.getMessage());
            }
        }
    }

    public ChannelConfig getChannelConfig(int id) {
        return channels[id];
    }

    public TriggerConfig getTriggerConfig() {
        return trigger;
    }

    public void setTriggerConfig(TriggerConfig triggerConfig) throws Exception {
        bind(triggerConfig);
        this.trigger = triggerConfig;
    }

    /**
     * Puts the channel into the first disabled slot and enables it.
     */
    public void addChannelConfig(ChannelConfig channelConfig) throws Exception {
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            if (!channels[i].isEnabled()) {
                bind(channelConfig);
                channelConfig.setEnable(true);
                channels[i] = channelConfig;
                return;
            }
        }
        throw new Exception("All " + CHANNEL_COUNT + " scope channels are in use");
    }

    public void removeChannelConfig(short id) throws Exception {
        channels[id] = newChannel(id);
    }

    /** Configs that come over RMI arrive without the scope. */
    private void bind(Config config) throws Exception {
        config.scope = this;
        config.source.scope = this;
        config.source.update();
    }

    public int getSampleTimePrescaler() {
        return prescaler;
    }

    public void setSampleTimePrescaler(int sampleTimePrescaler) throws Exception {
        if (sampleTimePrescaler < 1 || sampleTimePrescaler > 0xFFFF) {
            throw new Exception("Sample time prescaler must be 1.." + 0xFFFF);
        }
        this.prescaler = sampleTimePrescaler;
    }

    /**
     * @return number of captures read so far
     */
    public int getUpdateCount() {
        return updateCount;
    }

    public void startSampling() throws Exception {
        startSampling(false);
    }

    /**
     * Sends the configuration and starts a capture on the target. Unless disableAutoUpdate is
     * set, a background thread waits for the capture and reads it.
     */
    public void startSampling(boolean disableAutoUpdate) throws Exception {
        if (!model.isScopeUsed()) {
            throw new Exception("The model does not use the scope");
        }
        List<Integer> ids = new ArrayList<Integer>();
        int frameSize = 0;
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            if (channels[i].isEnabled()) {
                ids.add(i);
                frameSize += channels[i].getDataType().getByteSize();
            }
        }
        if (ids.isEmpty()) {
            throw new Exception("No scope channel enabled");
        }
        stopPoller();

        int bufferSamples = (int) number(readState(), 9, 2, false) / frameSize;
        List<Short> msg = new ArrayList<Short>();
        msg.add(CMD_START);
        addNumber(msg, prescaler, 2);
        msg.add((short) ids.size());
        ControllerDataType[] types = new ControllerDataType[ids.size()];
        for (int i = 0; i < types.length; i++) {
            addSource(msg, channels[ids.get(i)]);
            types[i] = channels[ids.get(i)].getDataType();
        }
        TriggerConfig trg = trigger;
        ControllerDataType trgType = trg.getDataType();
        addSource(msg, trg);
        msg.add(trg.getMode().getTargetValue());
        msg.add(trg.getEdgeType().getTargetValue());
        msg.add((short) (trgType.isInteger() ? (trgType.isSigned() ? 1 : 0) : 2));
        msg.addAll(trg.getDspLevelData());
        addNumber(msg, Math.round(trg.getDelay() * bufferSamples), 2);

        short[] data = new short[msg.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = msg.get(i);
        }
        protocol.saveParameter(model.getScopeParameterId(), data);

        sampledIds = ids.stream().mapToInt(Integer::intValue).toArray();
        sampledTypes = types;
        sampledPrescaler = prescaler;
        sampling = true;
        if (!disableAutoUpdate) {
            poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "Scope poller");
            poller.setDaemon(true);
            poller.start();
        }
    }

    private void poll() {
        try {
            while (sampling && !isFinished()) {
                Thread.sleep(POLL_INTERVAL_MS);
            }
            if (sampling) {
                updateSamplingData();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            logger.error("Scope sampling failed", e);
        }
    }

    private void stopPoller() {
        Thread thread = poller;
        poller = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops a capture that is running on the target.
     */
    public void stopSampling() throws Exception {
        boolean wasSampling = sampling;
        sampling = false;
        stopPoller();
        if (wasSampling) {
            protocol.saveParameter(model.getScopeParameterId(), new short[] { CMD_STOP });
        }
    }

    public boolean isFinished() throws Exception {
        return readState()[0] == STATE_FINISHED;
    }

    /**
     * @return true if the target holds a finished capture that has not been read
     */
    public boolean isOfflineDataAvailable() {
        try {
            return sampling && isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the finished capture from the target into the channels of the capture.
     */
    public void updateSamplingData() throws Exception {
        short[] state = readState();
        if (state[0] != STATE_FINISHED) {
            throw new Exception("The target scope has not finished sampling");
        }
        int count = (int) number(state, 1, 2, false);
        int triggerIndex = (int) number(state, 3, 2, true);
        long address = number(state, 5, 4, false);
        int frameSize = 0;
        for (ControllerDataType type : sampledTypes) {
            frameSize += type.getByteSize();
        }
        short[] buffer = count > 0 ? protocol.getRAMBlock8Bit(address, count * frameSize) : new short[0];

        List<List<ChannelData>> samples = new ArrayList<List<ChannelData>>();
        for (int c = 0; c < sampledTypes.length; c++) {
            samples.add(new ArrayList<ChannelData>(count));
        }
        int pos = 0;
        for (int i = 0; i < count; i++) {
            double time = (double) (i - triggerIndex) * sampledPrescaler;
            for (int c = 0; c < sampledTypes.length; c++) {
                ControllerDataType type = sampledTypes[c];
                long raw = number(buffer, pos, type.getByteSize(), false);
                pos += type.getByteSize();
                samples.get(c).add(new ChannelData(time, toValue(raw, type)));
            }
        }
        synchronized (this) {
            for (int c = 0; c < sampledIds.length; c++) {
                ChannelConfig channel = channels[sampledIds[c]];
                channel.clearChannelData();
                for (ChannelData sample : samples.get(c)) {
                    channel.addChannelData(sample);
                }
            }
        }
        sampling = false;
        updateCount++;
    }

    /**
     * Integers are scaled like the trigger level (2^(bits-1)), floats are taken from their bits.
     */
    private static double toValue(long raw, ControllerDataType type) {
        if (type.isInteger()) {
            return QFormat.getDecValue(new BigInteger(Long.toUnsignedString(raw)), type.getBitWidth() - 1,
                    type.getBitWidth(), type.isSigned());
        } else if (type.getBitWidth() == 32) {
            return Float.intBitsToFloat((int) raw);
        }
        return Double.longBitsToDouble(raw);
    }

    /**
     * @return row 0 the time [s], then one row per channel of the last capture
     */
    public synchronized double[][] getVectors() throws Exception {
        double[][] vectors = new double[sampledIds.length + 1][];
        vectors[0] = new double[0];
        for (int c = 0; c < sampledIds.length; c++) {
            double[][] data = channels[sampledIds[c]].getDataVector();
            vectors[0] = data[0];
            vectors[c + 1] = data[1];
        }
        return vectors;
    }

    /**
     * Writes the last capture as a Matlab (.m) or Scilab (.sce) script that defines varName as a
     * matrix with one row per sample: time, then the channel values.
     */
    public void export(ExportLanguage lang, File dir, String fileName, String varName) throws Exception {
        double[][] vectors = getVectors();
        if (vectors[0].length == 0) {
            throw new Exception("No sampled data");
        }
        String comment = (lang == ExportLanguage.MATLAB) ? "%" : "//";
        File file = new File(dir, fileName + ((lang == ExportLanguage.MATLAB) ? ".m" : ".sce"));
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            StringBuilder columns = new StringBuilder("time [s]");
            for (int id : sampledIds) {
                columns.append(", ").append(channels[id].getName()).append(" (")
                        .append(channels[id].getSource().getLabel()).append(")");
            }
            writer.println(comment + " Scope data of model " + model.getName());
            writer.println(comment + " Columns: " + columns);
            writer.println(varName + " = [");
            for (int i = 0; i < vectors[0].length; i++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < vectors.length; c++) {
                    row.append(c == 0 ? "" : " ").append(vectors[c][i]);
                }
                writer.println(row.append(";"));
            }
            writer.println("];");
        }
    }

    /**
     * Writes the scope element compactly (the readers step one event at a time).
     */
    public void saveXML(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_ROOT);
        xmlWriter.writeStartElement(XML_PRESCALER);
        xmlWriter.writeCharacters(Integer.toString(prescaler));
        xmlWriter.writeEndElement();
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            xmlWriter.writeStartElement(XML_CHANNEL);
            xmlWriter.writeAttribute(XML_ID, Integer.toString(i));
            channels[i].obj2xml(xmlWriter);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeStartElement(XML_TRIGGER);
        trigger.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    public void saveXML(String absolutePath) throws Exception {
        try (OutputStream out = new FileOutputStream(absolutePath)) {
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
            xmlWriter.writeStartDocument("utf-8", "1.0");
            saveXML(xmlWriter);
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        }
    }

    /**
     * Reads the scope element. The reader stands on it or, when the caller has read the root of a
     * scope-only file, on its first child. Nothing is changed if reading fails.
     */
    public void loadXML(XMLStreamReader xmlReader) throws Exception {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_ROOT)) {
            xmlReader.next();
        }
        ChannelConfig[] newChannels = channels.clone();
        TriggerConfig newTrigger = trigger;
        int newPrescaler = prescaler;
        while (xmlReader.isStartElement()) {
            String name = xmlReader.getLocalName();
            if (name.equals(XML_PRESCALER)) {
                newPrescaler = Integer.parseInt(xmlReader.getElementText());
            } else if (name.equals(XML_CHANNEL)) {
                int id = Integer.parseInt(xmlReader.getAttributeValue(null, XML_ID));
                xmlReader.next();
                ChannelConfig channel = new ChannelConfig(this);
                channel.xml2obj(xmlReader);
                if (channel.getSource() == null) {
                    throw new Exception("Scope channel " + id + " has no known source");
                }
                newChannels[id] = channel;
            } else if (name.equals(XML_TRIGGER)) {
                xmlReader.next();
                TriggerConfig trg = new TriggerConfig(this);
                trg.xml2obj(xmlReader);
                newTrigger = trg;
            } else {
                for (int depth = 1; depth > 0;) {
                    xmlReader.next();
                    depth += xmlReader.isStartElement() ? 1 : (xmlReader.isEndElement() ? -1 : 0);
                }
            }
            xmlReader.next();
        }
        setSampleTimePrescaler(newPrescaler);
        System.arraycopy(newChannels, 0, channels, 0, CHANNEL_COUNT);
        trigger = newTrigger;
    }

    private short[] readState() throws Exception {
        short[] state = protocol.loadParameter(model.getScopeParameterId());
        if (state == null || state.length < STATE_SIZE) {
            throw new Exception("Invalid answer of the target scope");
        }
        return state;
    }

    private static void addSource(List<Short> msg, Config config) {
        msg.add(config.getSource().getTypeId());
        addNumber(msg, config.getAddress().longValue(), 4);
        msg.add(config.getDataType().getByteSize());
    }

    private static void addNumber(List<Short> msg, long value, int size) {
        for (int i = 0; i < size; i++) {
            msg.add((short) ((value >> (8 * i)) & 0xff));
        }
    }

    private static long number(short[] data, int pos, int size, boolean signed) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[pos + i] & 0xff);
        }
        if (signed && size < 8 && (value & (1L << (8 * size - 1))) != 0) {
            value -= 1L << (8 * size);
        }
        return value;
    }
}
