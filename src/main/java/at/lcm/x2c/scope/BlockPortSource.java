package at.lcm.x2c.scope;

import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** Block port source address computation class.
 */
public class BlockPortSource extends SourceConfigType{
	// inner class
	private enum PortType { INPORT, OUTPORT };

	/**
	 * Written as the Type attribute of the SourceConfigType element by obj2xml.
	 */
	protected static final String XML_NAME = "BlockPortSource";
	private static final String XML_BLOCKNAME = "BlockName";
	private static final String XML_PORTNAME = "PortName";

	private String 			blockName;
	private String			portName; 

	private transient ControlBlock    block;

	/** Constructor.
	 * @param scope Parent scope object
	 */
	protected BlockPortSource(Scope scope) {
		super(scope);
	}

	/** Constructor.
	 * @param scope Parent scope object
	 * @param strBlock Name of control block which provides the signal
	 * @param strPort Name of port of the control block 
	 */
	public BlockPortSource(Scope scope, String strBlock, String strPort) throws Exception {
		super(scope);

		// compute address and data type
		blockport2address(strBlock, strPort);
		// Fields are set only after blockport2address succeeded, so an unknown block or port
		// throws before anything is stored.
		blockName = strBlock;
		portName = strPort;
		block = this.scope.getModel().getControlBlock(strBlock);
	}

	/** Returns name of block.
	 * @return Control block name
	 */
	public String getBlockName() {
		return blockName;
	}
	
	/** Returns name of port.
	 * @return Port name
	 */
	public String getPortName() {
		return portName;
	}

	/** Returns Control block.
	 * @return Control Block
	 */
	public ControlBlock getBlock() {
		return block;
	}

	/** Sets a new source data property.
	 * @param strBlock Name of control block which provides the signal
	 * @param strPort Name of port of the control block
	 * @throws Exception
	 */
	public void setNewSource(String strBlock, String strPort) throws Exception {
		// An invalid block or port throws here and keeps the previous names. getBlock() then
		// returns the block of the new source.
		blockport2address(strBlock, strPort);
		blockName = strBlock;
		portName = strPort;
		block = scope.getModel().getControlBlock(strBlock);
	}
	
	public void updateAddress() throws Exception {
		blockport2address(blockName, portName);
	}

	/**
	 * Writes XML configuration of the object.
	 * @param xmlWriter XML stream writer
	 * @throws Exception
	 */
	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement("SourceConfigType");
		xmlWriter.writeAttribute("Type", XML_NAME);

		xmlWriter.writeAttribute(XML_BLOCKNAME, blockName);
		xmlWriter.writeAttribute(XML_PORTNAME, portName);

		// The attributes above must precede this call, since a stream writer accepts attributes
		// only right after the start element.
		super.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	/**
	 * Reads XML element.
	 * @param xmlReader XML stream reader
	 * @throws Exception
	 */
	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		String strBlock;
		String strPort;

		strBlock = xmlReader.getAttributeValue(null, XML_BLOCKNAME);
		strPort = xmlReader.getAttributeValue(null, XML_PORTNAME);

		// compute address and data type
		blockport2address(strBlock, strPort);
		blockName = strBlock;
		portName = strPort;
		block = scope.getModel().getControlBlock(strBlock);

		// go to next element
		xmlReader.next();
	}

	/** Computes address of the port and tries to identify the data type.
	 * @param blockName control block name
	 * @param portName control block port name
	 * @throws Exception
	 */
	private void blockport2address(String blockName, String portName)
		throws Exception {
		// copy pointers to classes
		ProcessorInfo dspInfo = scope.getProtocol().getProcessorInfoData();
		Model     model = scope.getModel();

		ControlBlock curBlock = model.getControlBlock(blockName);
		String[]  inports = curBlock.getMask().getMaskInportNames();
		String[]  outports = curBlock.getMask().getMaskOutportNames();
		PortType  porttype;
		ControllerDataType ctrlDataType;
		// get info about the selected port
		if (curBlock.isInport(portName)) {
			porttype = PortType.INPORT;
			ctrlDataType = curBlock.getUsedControllerInport(portName).getDataType();
		} else if (curBlock.isOutport(portName)) {
			porttype = PortType.OUTPORT;
			ctrlDataType = curBlock.getUsedControllerOutport(portName).getDataType();
		} else {
			// A name that is neither inport nor outport of the block throws, so callers keep their
			// previous names and address.
			throw new IllegalStateException("Invalid Port type");
		}

		// With parameter IDs the address is the block's parameter ID shifted left by 16 plus the
		// port's element number. For example, ID 3 and element 2 give 3 * 65536 + 2 = 196610.
		if (model.isParameterIdUsed()) {
			int parameterId = curBlock.getParameterId();
			int elementId = curBlock.getUsedImplementation().getControllerElementNumber(portName, (porttype == PortType.INPORT));
			// The long cast keeps IDs of 32768 and above from overflowing int during the shift.
			address = BigInteger.valueOf(((long) parameterId << 16) + elementId);
			dataType = ctrlDataType;
		} else {
			// compute address of chosen port inside the model data structure
			// input ports are at first followed by outports
			// all inports are located next to each other.
			// all outports are located next to each other.
			long curAddr = dspInfo.getNextBaseAddress(curBlock.getAddress(), ControllerDataType.INT16, 1);
			// go through inports first and check for properties of the selected
			// port
			for (String curInport : inports) {
				// check current inport data type space requirements
				curAddr = dspInfo.checkNextAddress(curAddr,
						dspInfo.getAddressWidth());
				// check it right now if the current inport is correct one
				if ((porttype == PortType.INPORT) && (curInport.equals(portName))) {
					// found the right port; store data
					address = BigInteger.valueOf(scope.getProtocol().getRAMBlockPtr(curAddr));
					// An inport slot holds a pointer of address width, so the address stored above
					// is the pointer read from target RAM, not the slot itself. This needs a
					// connected target.
					dataType = ctrlDataType;
					return;
				}
				// not the selected port but still inport; go to next address
				curAddr = dspInfo.getNextBaseAddress(curAddr,
						dspInfo.getAddressWidth(), 1);
			}
			// Outports follow all inports. Each outport slot holds the value itself, aligned and
			// stepped by the data type.
			for (String curOutport : outports) {
				// check current outport data type space requirements
				ControllerDataType curOutType = curBlock.getUsedControllerOutport(curOutport).getDataType();
				curAddr = dspInfo.checkNextAddress(curAddr, curOutType);
				// check it right now if the current outport is correct one
				if ((porttype == PortType.OUTPORT) && (curOutport.equals(portName))) {
					// Unlike inports, the outport address is the slot's own address, with no
					// target read.
					address = BigInteger.valueOf(curAddr);
					dataType = ctrlDataType;
					return;
				}
				// not the selected port but still outport; go to next address
				curAddr = dspInfo.getNextBaseAddress(curAddr, curOutType, 1);
			}
		}
	}
	
	/**
	 * @see at.lcm.x2c.scope.SourceConfigType#toString()
	 */
	@Override
	public String toString() {
		// toString separates block and port with "|", while getLabel uses ":".
		return (new String(blockName + "|" + portName));
	}	
	
	/**
	 * @see at.lcm.x2c.scope.SourceConfigType#getTypeId()
	 */
	@Override
	public short getTypeId() {
		return SourceType.CONTROL_BLOCK.getIdentifier();
	}
	
	/**
	 * @see at.lcm.x2c.scope.SourceConfigType#getLabel()
	 */
	@Override
	public String getLabel() {
		String label = new String(blockName + ":" + portName);
		return label;
	}

	@Override
	protected void update() throws Exception {
		// Recomputes the address from the stored names, e.g. after the model or processor info
		// changed.
		updateAddress();
	}
}
