package at.lcm.x2c.scope;

import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.target.TargetBoard;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Test set-up of the scope jobs: the stand-in target board on a free loopback port (running), a
 * protocol connected to it the way the Communicator builds one (Protocol.readXml), and a model with
 * a Gain block, an inport, an outport and the scope.
 */
public class ScopeTestBench implements AutoCloseable {

    public static final long TEST_VAR16 = 0x20000022L;
    public static final long TEST_VAR32 = 0x20000024L;

    public final Model model;
    public final TargetBoard board;
    public final Protocol protocol;
    public final File mapFile;

    public ScopeTestBench(File dir) throws Exception {
        model = new Model("ScopeTest", 1e-3);
        model.addBlock("General", "Gain", "Gain1");
        model.addBlock("General", "Inport", "In1");
        model.addBlock("General", "Outport", "Out1");
        model.addBlock("General", "Scope", "Scope");
        model.updateParameterIdentifiers();

        mapFile = new File(dir, "target.map");
        board = new TargetBoard("-port", "0", "-canPort", "0", "-map", mapFile.getPath(), "-scopeId",
                Integer.toString(model.getScopeParameterId()));
        board.start();

        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        writer.writeStartElement("Protocol");
        writer.writeAttribute("type", "LNet");
        writer.writeAttribute("version", "6");
        writer.writeAttribute("node", "1");
        new TCPIP(InetAddress.getLoopbackAddress().getHostAddress(), board.getPort()).obj2xml(writer);
        writer.writeEndElement();
        writer.close();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString()));
        reader.nextTag();
        protocol = Protocol.readXml(reader);
        protocol.fopen();
        protocol.putDspState(DspState.RUN_POWEROFF);
    }

    /**
     * The scope as the Communicator's Scope button creates it.
     */
    public Scope newScope(File map) {
        Scope scope = new Scope(protocol, model);
        scope.setMapFile(map);
        return scope;
    }

    @Override
    public void close() throws Exception {
        protocol.fclose();
        board.close();
    }
}
