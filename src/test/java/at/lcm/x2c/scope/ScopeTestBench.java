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

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Test set-up of the scope jobs: the stand-in target board on a free loopback port (running), a
 * protocol connected to it the way the Communicator builds one (Protocol.readXml), and a model with
 * a Gain block, an inport, an outport and the scope. As a rule it sets all this up in a temporary
 * folder before each test and closes it afterwards.
 */
public class ScopeTestBench extends ExternalResource {

    public static final long TEST_VAR16 = 0x20000022L;
    public static final long TEST_VAR32 = 0x20000024L;

    public final TemporaryFolder tmp = new TemporaryFolder();
    public Model model;
    public TargetBoard board;
    public Protocol protocol;
    public File mapFile;

    @Override
    public Statement apply(Statement base, Description description) {
        return tmp.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws Throwable {
        model = new Model("ScopeTest", 1e-3);
        model.addBlock("General", "Gain", "Gain1");
        model.addBlock("General", "Inport", "In1");
        model.addBlock("General", "Outport", "Out1");
        model.addBlock("General", "Scope", "Scope");
        model.updateParameterIdentifiers();

        mapFile = new File(tmp.getRoot(), "target.map");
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
    protected void after() {
        try {
            protocol.fclose();
            board.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
