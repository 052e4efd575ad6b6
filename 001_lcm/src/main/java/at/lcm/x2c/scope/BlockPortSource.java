/*
 * Turns a model block name and port name into a controller address and data type for the scope to
 * sample. blockport2address does the lookup: with parameter IDs the address packs the block's
 * parameter ID and the port's element number; otherwise it walks the block's memory, passing first
 * the inport slots and then the outport slots. The constructor, setNewSource and xml2obj all
 * resolve the address before storing names and block, so if resolution throws, the previous names
 * and block stay in place. updateAddress repeats the resolution from the stored names.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * @brief Class for Source Config where Address is related to a block port
 *
 */
public class BlockPortSource extends SourceConfigType {

    protected final static String XML_NAME = "BlockPortSource";
    private final static String XML_BLOCKNAME = "BlockName";
    private final static String XML_PORTNAME = "PortName";
    private String blockName;
    private String portName;
    private Block block;

    /**
     * Set once from the port name and then used to choose both the data type lookup and which of
     * the two layout loops may return.
     */
    private static enum PortType {

        INPORT,
        OUTPORT;
    }

    /**
     * Leaves names, block and address unset; Config.xml2obj uses it and then fills the object
     * through xml2obj.
     */
    protected BlockPortSource(Scope scope) {
        super(scope);
    }

    public BlockPortSource(Scope scope, String strBlock, String strPort) throws Exception {
        super(scope);
        // Resolves first, so an invalid block or port throws before any field of the new object is
        // set.
        this.blockport2address(strBlock, strPort);
        this.blockName = strBlock;
        this.portName = strPort;
        this.block = this.scope.getModel().getBlock(strBlock);
    }

    public String getBlockName() {
        return blockName;
    }

    public String getPortName() {
        return portName;
    }

    public Block getBlock() {
        return block;
    }

    public void setNewSource(String strBlock, String strPort) throws Exception {
        // Resolving before the assignments keeps the old names and block if the new pair throws.
        blockport2address(strBlock, strPort);
        this.blockName = strBlock;
        this.portName = strPort;
        this.block = this.scope.getModel().getBlock(strBlock);
    }

    /**
     * updates address according to current BlockPortSource
     *
     * @throws Exception
     */
    public void updateAddress() throws Exception {
        // Only address and dataType are recomputed; the block field keeps the object fetched when
        // the names were last set.
        blockport2address(this.blockName, this.portName);
    }

    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_ROOT);
        xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
        // Attributes have to follow writeStartElement directly, so the names come before super
        // adds Address and DataType.
        xmlWriter.writeAttribute(XML_BLOCKNAME, blockName);
        xmlWriter.writeAttribute(XML_PORTNAME, portName);
        super.obj2xml(xmlWriter);   // output address as the last
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        String strBlock = xmlReader.getAttributeValue(null, XML_BLOCKNAME);
        String strPort = xmlReader.getAttributeValue(null, XML_PORTNAME);
        // The Address and DataType attributes in the XML are not read here; both are recomputed
        // from the current model.
        blockport2address(strBlock, strPort);   // set address;
        this.blockName = strBlock;
        this.portName = strPort;
        this.block = this.scope.getModel().getBlock(strBlock);
        // Moves off this element's start event so the loop in Config.xml2obj can go on.
        xmlReader.next();
    }

    /**
     * calculates address and data type out of block, port combination
     *
     * @param blockName ... name of block which contains the port
     * @param portName ... name of the port
     */
    private void blockport2address(String blockName, String portName)
            throws Exception {
        final ProcessorInfo dspInfo = scope.getProtocol().getProcessorInfoData();
        final Model model = this.scope.getModel();
        final Block curBlock = model.getBlock(blockName);
        final String[] inports = curBlock.getMask().getMaskInportNames();
        final String[] outports = curBlock.getMask().getMaskOutportNames();

        PortType porttype;
        ControllerDataType ctrlDataType;
        // The inport test comes first, so a name that counts as both an inport and an outport is
        // treated as an inport.
        if (curBlock.isInport(portName)) {
            porttype = PortType.INPORT;
            ctrlDataType = curBlock.getUsedControllerInport(portName).getDataType();
        } else if (curBlock.isOutport(portName)) {
            porttype = PortType.OUTPORT;
            ctrlDataType = curBlock.getUsedControllerOutport(portName).getDataType();
        } else {
            throw new IllegalStateException("Invalid Port type");
        }

        if (model.isParameterIdUsed()) {
            int parameterId = curBlock.getParameterId();
            int elementId = curBlock.getUsedImplementation().getControllerElementNumber(portName, porttype == PortType.INPORT);

            // The parameter ID goes above bit 16 and the element number is added below it. For
            // example, ID 3 and element 2 give 3 << 16 = 196608, plus 2, which is 196610. The long
            // cast keeps IDs of 32768 and up from overflowing int.
            this.address = BigInteger.valueOf(((long) parameterId << 16) + elementId);
            this.dataType = ctrlDataType;
            return;
        } else {

            // The walk starts one INT16 past the block's own address.
            long curAddr = dspInfo.getNextBaseAddress(curBlock.getAddress(), ControllerDataType.INT16, 1L);
            for (String curInport : inports) {
                // Each inport slot is one address width wide and is aligned to that width before
                // it is compared.
                curAddr = dspInfo.checkNextAddress(curAddr, dspInfo.getAddressWidth());
                if (porttype == PortType.INPORT && curInport.equals(portName)) {
                    // For an inport the result is what getRAMBlockPtr reports for the slot, not
                    // the slot address itself.
                    this.address = BigInteger.valueOf(scope.getProtocol().getRAMBlockPtr(curAddr));
                    this.dataType = ctrlDataType;
                    return;
                } else {
                    // Every inport slot is skipped even when an outport is wanted, because the
                    // outport slots follow all inport slots.
                    curAddr = dspInfo.getNextBaseAddress(curAddr, dspInfo.getAddressWidth(), 1L);
                }
            }

            // If the port name appears in neither mask list, the method returns without changing
            // address or dataType.
            for (String curOutport : outports) {
                final ControllerDataType curType = curBlock.getUsedControllerOutport(curOutport).getDataType();
                // Unlike inports, each outport slot is aligned and sized by that outport's own
                // data type.
                curAddr = dspInfo.checkNextAddress(curAddr, curType);
                if (porttype == PortType.OUTPORT && curOutport.equals(portName)) {
                    this.address = BigInteger.valueOf(curAddr);
                    this.dataType = ctrlDataType;
                    return;
                } else {
                    curAddr = dspInfo.getNextBaseAddress(curAddr, curType, 1L);
                }
            }
        }
    }

    @Override
    public String toString() {
        // The separator is "|" here but ":" in getLabel.
        return this.blockName + "|" + this.portName;
    }

    @Override
    public short getTypeId() {
        return SourceType.CONTROL_BLOCK.getIdentifier();
    }

    @Override
    public String getLabel() {
        String label = new String(this.blockName + ":" + this.portName);
        return label;
    }
}
