package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.CodeWriter.StringAlignment;
import at.lcm.x2c.core.structure.converter.XMLConverter;
import at.lcm.x2c.core.structure.xsd.XMLValidator;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.TargetResources;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.VersionHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a model.
 * This model consists of several functionoal blocks at different
 * sampletimes and in/outports and is used to create the c-code for use on the
 * target processor
 */
public class Model implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	// XML strings
	private static final String XML_SAMPLETIME = "SampleTime";
	private static final String XML_MODELNAME = "ModelName";
	private static final String XML_DATECREATED = "DateCreated";
	private static final String XML_DATECHANGED = "DateLastChange";
	private static final String XML_SCOPE = "Scope";
	private static final String XML_SCOPE_USED = "IsUsed";
	private static final String XML_SCOPE_PARAMID = "ParameterId";

	public static final String C_SOURCE_NAME = "X2C.c";
	public static final String C_HEADER_NAME = "X2C.h";

	/** Name of the outport C-structure */
	public static final String OUTPORTS_NAME = "Outports";
	/** Name of the inport C-structure */
	public static final String INPORTS_NAME = "Inports";
	public static final String INIT_FUNCTION_NAME = "X2C_Init";
	public static final String UPDATE_FUNCTION_NAME = "X2C_Update";

	static final String OUTPORTS_TYPENAME = "T" + OUTPORTS_NAME;
	static final String INPORTS_TYPENAME = "T" + INPORTS_NAME;

	private static final String BLOCKFCTS_TYPE = "tBlockFunctions";
	private static final String BLOCKFCTS_NAME = "blockFunctionTable";
	private static final String PARAMID_TYPE = "tParameterTable";
	private static final String PARAMID_NAME = "parameterIdTable";
	private static final String IOPARAMID_TYPE = "tIoParamIdEntry";
	private static final String INPORT_PARAMID_NAME = "inportParamIdTable";
	private static final String OUTPORT_PARAMID_NAME = "outportParamIdTable";
	private static final String MASKPARAMID_NAME = "maskParamIdTable";

	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	private static final int INDENT = 4;

	public static final String SCOPE_BLOCKNAME = "Scope";
	public static final String SCOPE_IMPNAME = "Main";
	public static final String SCOPE_LIBNAME = "General";
	private static final String SCOPE_VARNAME = "x2cScope";

	static final String MODEL_VARNAME = "x2cModel";
	static final String MODEL_STRUCTTYPE = "x2cModel";

	private static final int SCOPE_TS_FACT = 1;

	private String name;
	/** List of all structural blocks of this model */
	private List<ControlBlock> blocks;

	/** Inputs of the model */
	private List<IoBlock> inportBlocks;

	/** Outputs of the model */
	private List<IoBlock> outportBlocks;

	/** Communicator object for the target platform devices */
	@Deprecated
	private Protocol protocol;

	private String dateCreated;
	private String dateLastChange;
	/** SampleTime of the model in seconds */
	private double sampleTime;
	private boolean scopeUsed;
	/** start address of the scope buffer in RAM memory of the target platform */
	@Deprecated
	private long scopeAddr = 0;
	/** parameter identifier of the scope for communication with target device */
	private int scopeParamIdentifier;
	/**
	 * indicates wheather the parameterId management is activated or not
	 */
	@Deprecated
	private final boolean parameterIdUsed = true;

	protected File xmlFile;

	private ModelSimulationParameters simulationParameters;

	private final XSystem blockRoot;
	private final XSystem inportRoot;
	private final XSystem outportRoot;

	private boolean structureEnabled;

	public Model() {
		this("Model", 0);
	}

	public Model(String name, double ts) {

		setName(name);
		setSampleTime(ts);

		blocks = new ArrayList<ControlBlock>();
		inportBlocks = new ArrayList<IoBlock>();
		outportBlocks = new ArrayList<IoBlock>();

		dateCreated = DATE_FORMAT.format(new Date());
		dateLastChange = DATE_FORMAT.format(new Date());
		scopeUsed = true;

		simulationParameters = new ModelSimulationParameters();

		blockRoot = new XSystem("blocks", "Control Blocks");
		inportRoot = new XSystem("inports", "Inports");
		outportRoot = new XSystem("outports", "Outports");

		structureEnabled = true;

	}

	/**
	 * Use this method to enable the structure feature
	 * 
	 * @param enabled
	 *            {@code true} to enable the structure feature, {@code false}
	 *            otherwise
	 */
	public void setStructureEnabled(boolean enabled) {
		structureEnabled = enabled;
	}

	/**
	 * Returns whether the structure feature is engaged or not
	 * 
	 * @return {@code true} if structure feature is used, otherwise
	 *         {@code false}
	 */
	public boolean isStructureEnabled() {
		return structureEnabled;
	}

	public ModelSimulationParameters getSimulationParameters() {
		return simulationParameters;
	}

	/**
	 * @return the parameterIdentifier
	 */
	@Deprecated
	public boolean isParameterIdUsed() {
		return parameterIdUsed;
	}

	/**
	 * Has no effect, the parameter identifier management is always used.
	 * 
	 * @param parameterIdUsed
	 *            ignored
	 */
	@Deprecated
	public void setParameterIdUsed(boolean parameterIdUsed) {
	}

	/**
	 * Returns the address of the global scope variable on the target
	 * 
	 * @return start address of the scope buffer variable
	 */
	@Deprecated
	public long getScopeAddress() {
		return scopeAddr;
	}

	/**
	 * Returns the parameter identifier of the scope, used for writing scope
	 * data to memory of the target
	 * 
	 * @return parameter identifier of the scope
	 */
	public int getScopeParameterId() {
		return scopeParamIdentifier;
	}

	/**
	 * Reads the map file and updates all addresses of block vairiables, inport,
	 * outports and the scope
	 * 
	 * @param mapFile
	 *            map file
	 * @throws Exception
	 */
	@Deprecated
	public void updateAddresses(File mapFile, Protocol protocol)
			throws Exception {
		updateAddresses(mapFile, protocol.getProcessorInfoData());
	}

	/**
	 * Reads the map file and updates all addresses of block vairiables, inport,
	 * outports and the scope
	 * 
	 * @param mapFile
	 *            map file
	 * @throws Exception
	 */
	@Deprecated
	public void updateAddresses(File mapFile, ProcessorInfo targetInfo)
			throws Exception {
		updateAddresses(targetInfo.getMapFileContent(mapFile.getAbsolutePath()),
				targetInfo);
	}

	/**
	 * Updates all addresses of block vairiables, inport, outports and the
	 * scope, with the content of a map file
	 * 
	 * @param mapFileData
	 *            object containing the map file data
	 * @throws Exception
	 */
	@Deprecated
	private void updateAddresses(MapFileData mapFileData,
			ProcessorInfo targetInfo) throws Exception {

		// The per-block and per-port addresses are computed only for the flat layout. The scope
		// address below is looked up in both modes.
		if (!structureEnabled) {

			for (ControlBlock ctrlBlock : blocks) {

				// Set block variable name
				BigInteger address = mapFileData.getSymbolAddress("T"
						+ Utils.getCName(ctrlBlock.getMaskName()));
				ctrlBlock.setAddress(address.longValue());

				logger.trace("BlockMaskName: {} | Address: {}",
						ctrlBlock.getMaskName(), address);

			}

			// Without inports there is no Inports symbol to look up in the map file.
			if (inportBlocks.size() > 0) {

				// Get Start address of Inports
				BigInteger startInportAddress = mapFileData
						.getSymbolAddress(INPORTS_NAME);

				// Init Current Address
				long curInportAddr = startInportAddress.longValue();

				// Set inport variable addresses
				for (IoBlock inportBlock : inportBlocks) {

					ControllerDataType inportDataType = inportBlock
							.getDataType();

					// Each field is placed at the next address allowed for its data type. This
					// must follow the target's struct layout and the order in which writeCCode
					// writes the typedef fields.
					curInportAddr = targetInfo.checkNextAddress(curInportAddr,
							inportDataType);

					inportBlock.setAddress(curInportAddr);

					logger.trace("InportName: {} | Address: {}",
							inportBlock.getMaskName(), curInportAddr);

					// Advances past one element of this type to find where the next field may
					// start.
					curInportAddr = targetInfo.getNextBaseAddress(
							curInportAddr, inportDataType, 1L);

				}

			}

			if (outportBlocks.size() > 0) {

				// Get Start address of Outports
				BigInteger startOutportAddress = mapFileData
						.getSymbolAddress(OUTPORTS_NAME);

				// Init Current Address
				long curOutportAddr = startOutportAddress.longValue();

				// Set outport variable addresses
				for (IoBlock outportBlock : outportBlocks) {

					ControllerDataType outportDataType = outportBlock
							.getDataType();

					curOutportAddr = targetInfo.checkNextAddress(curOutportAddr,
							outportDataType);

					outportBlock.setAddress(curOutportAddr);

					logger.trace("OutportName: {} | Address: {}",
							outportBlock.getMaskName(), curOutportAddr);

					curOutportAddr = targetInfo.getNextBaseAddress(
							curOutportAddr, outportDataType, 1L);

				}

			}

		}

		// Set scope address
		if (scopeUsed) {
			// The symbol name depends on structureEnabled through getScopeName. It must match the
			// variable name used in the generated source.
			scopeAddr = mapFileData.getSymbolAddress(getScopeName())
					.longValue();
			logger.trace("Scope address: {}", scopeAddr);
		}

	}

	/**
	 * Reads the map file and updates all addresses of block vairiables, inport,
	 * outports and the scope
	 * 
	 * @param mapFile
	 *            full name of the map file (including path and extension)
	 * @throws Exception
	 */
	@Deprecated
	public void updateAddresses(String mapFile) throws Exception {
		updateAddresses(new File(mapFile), protocol);
	}

	/**
	 * Reads the map file and updates all addresses of block vairiables, inport,
	 * outports and the scope
	 * 
	 * @param mapFile
	 *            map file
	 * @throws Exception
	 */
	@Deprecated
	public void updateAddresses(File mapFile) throws Exception {
		updateAddresses(mapFile, protocol);
	}

	/**
	 * Reads a filked block from the given library to this model
	 * 
	 * @param libName
	 *            Name of the block library
	 * @param type
	 *            Name of the fixed block
	 * @param maskName
	 *            Unique Mask name of the block in this model
	 * @return added block object
	 * @throws Exception
	 *             if block file doesent exist or is of invalid type
	 */
	@Deprecated
	public Block addBlock(String libName, String type, String maskName)
			throws Exception {
		Block block = Block.loadBlockXML(libName, type);
		block.setMaskName(maskName);
		addBlock(block);

		return block;
	}

	/**
	 * Setter for use scope
	 * 
	 * @param scopeUsed
	 *            {@code true} to enable scope for this model, {@code false}
	 *            otherwise
	 */
	public void setScopeUsed(boolean scopeUsed) {
		this.scopeUsed = scopeUsed;
	}

	/**
	 * Getter for use scope
	 * 
	 * @return {@code true} if scope is used, {@code false} otherwise
	 */
	public boolean isScopeUsed() {
		return scopeUsed;
	}

	/**
	 * Returns root system of model
	 * 
	 * @return root system
	 */
	public XSystem getSystem() {
		return blockRoot;
	}

	/**
	 * Places the block in the tree that matches its type. Missing subsystems along subsysNames are
	 * created. A null list puts the block at the root. The scope library block only sets the scope
	 * flag.
	 */
	public Block addBlock(List<String> subsysNames, Block block)
			throws Exception {

		XSystem curSys;
		if (block.getLibraryName().equals(Model.SCOPE_LIBNAME)
				&& block.getName().equals(Model.SCOPE_BLOCKNAME)) {
			return addBlock(block, false);
		} else if (block instanceof ControlBlock) {
			curSys = blockRoot;
		} else if (block instanceof IoBlock) {
			if (((IoBlock) block).isInport()) {
				curSys = inportRoot;
			} else if (((IoBlock) block).isOutport()) {
				curSys = outportRoot;
			} else {
				logger.error("Block {}: Invalid IO Block type",
						block.getMaskName());
				throw new IllegalStateException("Block "
						+ block.getMaskName() + ": Invalid IO Block type");
			}
		} else {
			logger.error("Block {}: Invalid Block type", block.getMaskName());
			throw new IllegalStateException("Block " + block.getMaskName()
					+ ": Invalid Block type");
		}

		if (subsysNames != null) {

			for (String system : subsysNames) {

				XSystem nextSys = new XSystem(system);
				// addSystem returns false when a subsystem of that name already exists, and that
				// existing one is reused.
				if (curSys.addSystem(nextSys) == false) {
					nextSys = curSys.getSystem(system);
				}
				curSys = nextSys;

			}

		}

		if (curSys.addBlock(block)) {

			// The tree insertion already happened above, so false here keeps addBlock from also
			// adding the block to the root system.
			addBlock(block, false);

		} else {
			throw logger
					.throwing(Level.INFO, new Exception("Block "
							+ block.getMaskName() + " alread exists in System "
							+ curSys.getUniqueId()));
		}

		return block;

	}

	/**
	 * Adds a block based on the instance to the structure of this model
	 * 
	 * @param block
	 *            block to add
	 * @return added block object
	 * @throws Exception
	 *             if block file doesent exist
	 */
	@Deprecated
	public Block addBlock(Block block) throws Exception {

		return addBlock(block, true);

	}

	/**
	 * Keeps the flat block lists up to date. When isRootSystemBlock is true, the block is also put
	 * into the root of the matching tree.
	 */
	private Block addBlock(Block block, boolean isRootSystemBlock)
			throws Exception {

		if (block.getLibraryName().equals(Model.SCOPE_LIBNAME)
				&& block.getName().equals(Model.SCOPE_BLOCKNAME)) {
			// Scope is already part of the model.
			// Therefore nothing needs to be done!
			scopeUsed = true;
			// The scope library block is only recorded as a flag. It joins no list, and setModel
			// is not called for it.
			return block;

		} else if (block instanceof IoBlock) {
			IoBlock ioBlock = (IoBlock) block;
			if (ioBlock.isInport()) {
				inportBlocks.add(ioBlock);

				if (isRootSystemBlock) {
					inportRoot.addBlock(ioBlock);
				}

			} else if (ioBlock.isOutport()) {
				outportBlocks.add(ioBlock);

				if (isRootSystemBlock) {
					outportRoot.addBlock(ioBlock);
				}

			} else {
				throw logger
						.throwing(
								Level.ERROR,
								new IllegalStateException("Block "
										+ block.getMask().getName()
										+ ": Invalid IO-Block type"));
			}
		} else if (block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock) block;
			// Check for Block ID duplicates
			for (ControlBlock curBlock : blocks) {
				// A shared block ID is accepted only between blocks of the same type. Two
				// different block types with one ID cause an exception.
				if (curBlock.getId() == ctrlBlock.getId()
						&& !curBlock.getName().equals(ctrlBlock.getName())) {
					String eol = System.getProperty("line.separator");
					throw new Exception("Block ID collision detected." + eol
							+ "Following Blocks use same ID "
							+ ctrlBlock.getId() + ":" + eol + "Block type '"
							+ ctrlBlock.getName() + "'" + eol
							+ "Block type '" + curBlock.getName() + "'");
				}
			}
			blocks.add(ctrlBlock);

			if (isRootSystemBlock) {
				blockRoot.addBlock(ctrlBlock);
			}

		} else {
			throw logger
					.throwing(
							Level.ERROR,
							new IllegalStateException("Block "
									+ block.getMask().getName()
									+ ": Invalid Block type"));
		}

		// Reached only for blocks that were actually stored.
		block.setModel(this);

		return block;

	}

	/**
	 * Reads a block with file name from the block library to this model
	 * 
	 * @param strFile
	 *            file name of the block library
	 * @param maskName
	 *            unique mask name of the block
	 * @return added block object
	 * @throws Exception
	 *             if block file doesent exist or is of invalid
	 */
	@Deprecated
	public Block addBlock(String strFile, String maskName) throws Exception {
		Block block = Block.loadBlockXML(strFile);
		block.setMaskName(maskName);
		addBlock(block);

		return block;
	}

	/**
	 * Saves model under filename <code><i>modelname</i>.xml</code>
	 * 
	 * @param strPath
	 *            path of the model
	 * @throws Exception
	 *             if the model file can't be written
	 */
	public void writeToXml(String strPath) throws Exception {
		writeToXml(strPath, name);
	}

	/**
	 * Saves model under filename <code><b>strFileName</b>.xml</code>
	 * 
	 * @param strPath
	 *            path of the model
	 * @param strFileName
	 *            name of the model file
	 * @throws Exception
	 *             if the model file can't be written
	 */
	public void writeToXml(String strPath, String strFileName) throws Exception {

		XMLStreamWriter xmlWriter;
		FileOutputStream fos;

		String fullFileName;

		// Example: path "out" and name "model" become "out" + separator + "model.xml". A name that
		// already ends in ".xml" is kept as it is.
		if (strPath.endsWith(File.separator)) {
			fullFileName = strPath;
		} else {
			fullFileName = strPath + File.separator;
		}

		if (strFileName.endsWith(".xml")) {
			fullFileName += strFileName;
		} else {
			fullFileName += strFileName + ".xml";
		}

		fos = new FileOutputStream(fullFileName);
		try {

		xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(fos,
				"utf-8");

		xmlWriter.writeStartDocument("utf-8", "1.0");

		xmlWriter.writeComment(at.lcm.x2c.utils.VersionHistory
				.getLatestVersion());

		xmlWriter.writeStartElement("Model");

		// Write model name
		xmlWriter.writeAttribute(XML_MODELNAME, name);
		// Write creation date
		xmlWriter.writeAttribute(XML_DATECREATED, dateCreated);
		// Write last change date and save
		dateLastChange = DATE_FORMAT.format(new Date());
		// The last-change date is refreshed on every save.
		xmlWriter.writeAttribute(XML_DATECHANGED, dateLastChange);

		// Write model sample time
		xmlWriter.writeAttribute(XML_SAMPLETIME, String.valueOf(sampleTime));

		// The element order here (Scope, blocks, inports, outports, simulation parameters) is the
		// order readFromXml expects.
		xmlWriter.writeStartElement(XML_SCOPE);

		xmlWriter.writeAttribute(XML_SCOPE_USED, Boolean.toString(scopeUsed));
		xmlWriter.writeAttribute(XML_SCOPE_PARAMID,
				Integer.toString(scopeParamIdentifier));

		xmlWriter.writeEndElement();

		blockRoot.writeXml(xmlWriter);
		inportRoot.writeXml(xmlWriter);
		outportRoot.writeXml(xmlWriter);
		// Write simulation parameters
		simulationParameters.data2xml(xmlWriter);

		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();

		xmlWriter.flush();
		xmlWriter.close();
		} finally {
			fos.close();
		}

	}

	/**
	 * Saves the model as <code><i>modelname</i>.xml</code> in the directory dir
	 */
	public void save(File dir) throws Exception {
		writeToXml(dir.getPath());
	}

	/**
	 * The model file holds no model identifier, so none is known to compare with the target's.
	 * 
	 * @return null
	 */
	public Long getModelId() {
		return null;
	}

	/**
	 * The model file holds no auxiliary identifier of a finalized model.
	 * 
	 * @return null
	 */
	public Long getAuxModelId() {
		return null;
	}

	/**
	 * reads model data from file with the name <code>name</code>
	 * 
	 * @param name
	 *            name of the model file
	 * @throws Exception
	 *             if file isent a valid model file
	 */
	public void readFromXml(String name) throws Exception {

		File file = new File(name).getAbsoluteFile();

        // The file is upgraded to the latest format before it is validated against the schema. The
        // order of these two steps matters.
        new XMLConverter(file, VersionHistory.getLatestVersion());

        XMLValidator xmlValidator = new XMLValidator();
        xmlValidator.validate(file, "Model.xsd");

		XMLStreamReader xmlReader = null;
		FileInputStream fis = null;

		// save data from model file to model structure
		fis = new FileInputStream(name);
		try {

		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// External entities are turned off before the reader is created.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xmlReader = inputFactory.createXMLStreamReader(fis);
		// These two steps move from the start of the document past the version comment to the
		// Model element, matching the layout writeToXml writes.
		xmlReader.next();
		xmlReader.next();

		// Get model name
		this.name = xmlReader.getAttributeValue(null, XML_MODELNAME);

		// Get date of creation
		dateCreated = xmlReader.getAttributeValue(null, XML_DATECREATED);

		// Get date of last change
		dateLastChange = xmlReader.getAttributeValue(null, XML_DATECHANGED);

		// Get sampletime
		sampleTime = Double.valueOf(
				xmlReader.getAttributeValue(null, XML_SAMPLETIME));

		xmlFile = file;

		// find next subfield
		xmlReader.next();

		scopeUsed = Boolean.parseBoolean(xmlReader.getAttributeValue(null,
				XML_SCOPE_USED));

		// ParameterId is read only when the scope is used. Otherwise the identifier is 0.
		if (scopeUsed) {
			scopeParamIdentifier = Integer.parseInt(xmlReader
					.getAttributeValue(null, XML_SCOPE_PARAMID));
		} else {
			scopeParamIdentifier = 0;
		}

		// will be set during address update
		scopeAddr = 0;

		// These steps move from the Scope element to the first system element. The three trees
		// must follow in the order writeToXml writes them.
		xmlReader.next();
		xmlReader.next();
		blockRoot.readXml(xmlReader);
		inportRoot.readXml(xmlReader);
		outportRoot.readXml(xmlReader);

		// Read blocks are appended to the existing lists, so the model should be empty beforehand.
		// The block tree holds only control blocks, so the cast holds.
		for (Block block : blockRoot.getBlocks(true)) {
			blocks.add((ControlBlock) block);
			block.setModel(this);
		}

		for (Block inport : inportRoot.getBlocks(true)) {
			inportBlocks.add((IoBlock) inport);
			inport.setModel(this);
		}

		for (Block outport : outportRoot.getBlocks(true)) {
			outportBlocks.add((IoBlock) outport);
			outport.setModel(this);
		}

		// read simulation parameter if existing
		simulationParameters.xml2data(xmlReader);

		} finally {
			// finish parsing
			if (xmlReader != null) {
				xmlReader.close();
			}
			fis.close();
		}

		// connect blocks
		setBlockConnections();

	}

	/**
	 * Returns a sorted map according to the specified Implementations
	 * updateEnabled value of any block
	 * 
	 * @return
	 * @throws Exception
	 */
	private SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> getUpdateList()
			throws Exception {

		// Key is the sample time factor, ascending through the TreeMap. Each value is a list of
		// runs. A run holds consecutive blocks in execution order that share the same enable
		// configuration, so they can sit under one if statement.
		SortedMap<Integer, LinkedList<LinkedList<ControlBlock>>> list;
		list = new TreeMap<Integer, LinkedList<LinkedList<ControlBlock>>>();

		LinkedList<LinkedList<ControlBlock>> curList;
		LinkedList<ControlBlock> curBlockList;
		ControlBlock lastBlock;

		// Sample time factors and block order must be computed fresh here. Both depend on the
		// current connections.
		updateSampleTimeFactor();
		List<ControlBlock> orderedBlocks = orderBlocks();

		for (ControlBlock block : orderedBlocks) {
			if (block.getUsedImplementation().isUpdateEnabled() == true) {

				int stf = block.getSampleTimeFactor();

				if (list.containsKey(stf) == true) {
					curList = list.get(stf);
				} else {
					curList = new LinkedList<LinkedList<ControlBlock>>();
					list.put(stf, curList);
				}

				if (curList.isEmpty() == true) {
					curBlockList = new LinkedList<ControlBlock>();
					curList.add(curBlockList);
					curBlockList.add(block);
				} else {
					curBlockList = curList.getLast();
					lastBlock = curBlockList.getLast();
					// A new run is started whenever the enable configuration changes. Runs never
					// reorder blocks, they only split the ordered sequence.
					if (lastBlock.equalsEnableConfig(block) == true) {
						curBlockList.add(block);
					} else {
						curBlockList = new LinkedList<ControlBlock>();
						curBlockList.add(block);
						curList.add(curBlockList);
					}
				}

			}
		}

		return list;
	}

	/**
	 * Writes the model to readable C-Code
	 * 
	 * @param rtos
	 * @throws Exception
	 */
	@Deprecated
	public void writeCCode(boolean rtos) throws Exception {
		writeCCode(rtos, false);
	}

	/**
	 * Writes the model to readable C-Code
	 * 
	 * @param rtos
	 * @param createHotIntCode
	 * @throws Exception
	 */
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode)
			throws Exception {
		writeCCode(rtos, createHotIntCode, false);
	}

	/**
	 * Writes the model to readable C-Code
	 * 
	 * @param rtos
	 * @param createHotIntCode
	 * @param signalCode
	 * @throws Exception
	 */
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode,
			boolean signalCode) throws Exception {
		writeCCode(rtos, createHotIntCode, signalCode, false);
	}

	/**
	 * Writes the model to readable C-Code
	 * 
	 * @param rtos
	 * @param createHotIntCode
	 * @param signalCode
	 * @param globalBlocks
	 * @param useStructure
	 * @throws Exception
	 */
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode,
			boolean signalCode, boolean globalBlocks, boolean useStructure)
					throws Exception {

		// This setting stays on the model after the call. It also changes the naming used by every
		// later method.
		structureEnabled = useStructure;
		writeCCode(rtos, createHotIntCode, signalCode, globalBlocks);

	}

	/**
	 * Writes the model to readable C-Code
	 * 
	 * @param rtos
	 *            True, if an RTOS is used. No X2C_Update function is written
	 *            then.
	 * @param createHotIntCode
	 *            True, if the HOTINT code should be written.
	 * @param signalCode
	 *            True, if the signal files should be written.
	 * @param globalBlocks
	 *            Set to true, if the block variables should be declared as
	 *            externals in the header.
	 * @throws Exception
	 */
	@Deprecated
	public void writeCCode(boolean rtos, boolean createHotIntCode,
			boolean signalCode, boolean globalBlocks) throws Exception {
		writeCCode(new ModelWriterOptions(rtos, createHotIntCode, signalCode,
				globalBlocks));

	}

	/**
	 * Generates the model source and header files (X2C.c and X2C.h)
	 * containing update and init code for all blocks
	 * 
	 * @throws Exception
	 */
	public void writeCCode(ModelWriterOptions opts) throws IOException,
			Exception {

		RamTableContent ramContent = new RamTableContent();
		FlashTableContent flashContent = new FlashTableContent();
		ramContent.directory = opts.workDirectory;
		flashContent.directory = opts.workDirectory;

		Map<Integer, LinkedList<LinkedList<ControlBlock>>> updateList;
		updateList = getUpdateList();

		// open new header file wherein the prototypes are written to
		CodeWriter cwh = new CodeWriter(new File(opts.workDirectory, C_HEADER_NAME).getPath(), 0, 120, "/*", "*/");
		try {

		cwh.writeGeneratedDoxygenHeader("Generated model file.", null, true);
		cwh.writeGeneratedHeader(this);

		// Example: "X2C.h" becomes the include guard X2C_H.
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		cwh.writeLine("#ifndef " + headerDefine, 0);
		cwh.writeLine("#define " + headerDefine, 0);
		cwh.writeNewLine();

		cwh.writeLine("#ifdef __cplusplus");
		cwh.writeLine("extern \"C\" {");
		cwh.writeLine("#endif");
		cwh.writeNewLine();

		cwh.beginBox('*');
		cwh.writeLine("Includes", 8);
		cwh.endBox();

		// extract different block types in set
		Set<BlockInfo> usedBlockTypes = getUsedBlockTypes();

		for (BlockInfo curBlockInfo : usedBlockTypes) {
			cwh.writeLine("#include \"" + curBlockInfo.blockName + "_"
					+ curBlockInfo.usedImpName + ".h\"", 0);
		}

		// Include scope header
		if (scopeUsed) {
			cwh.writeLine("#include \"" + SCOPE_BLOCKNAME + "_"
					+ Model.SCOPE_IMPNAME + ".h\"", 0);
		}

		// Include common header
		cwh.writeLine("#include \"CommonFcts.h\"", 0);
		cwh.writeNewLine();

		Iterator<BlockInfo> blockTypesItor = usedBlockTypes.iterator();
		BlockInfo actBlockTypeName;

		cwh.beginBox('*');
		cwh.writeLine("Defines", 8);
		cwh.endBox();

		// write Macro containing the prototypes of the block functions
		cwh.writeLine("#define FUNCTIONS \\", 0);

		while (blockTypesItor.hasNext()) {

			actBlockTypeName = blockTypesItor.next();

			cwh.write(actBlockTypeName.blockName.toUpperCase() + "_"
					+ actBlockTypeName.usedImpName.toUpperCase() + "_FUNCTIONS",
					4);

			// Entries are separated by ", \". The last block entry still gets a comma when the
			// scope entry follows.
			if (blockTypesItor.hasNext() || scopeUsed) {
				cwh.writeLine(", \\");
			} else {
				// Last function written
				cwh.writeLine("");
			}
		}

		// Write Scope functions
		if (scopeUsed) {
			cwh.writeLine(Model.SCOPE_BLOCKNAME.toUpperCase() + "_"
					+ Model.SCOPE_IMPNAME.toUpperCase() + "_FUNCTIONS", 4);
		}

		// Create parameter ID's

		updateParameterIdentifiers();

		// Create macros containing the parameter identifier tables

		cwh.writeNewLine();
		// Parameter identifiers were assigned just above. The parameter, inport and outport tables
		// below embed them, so that step has to stay first.
		writeParameterMacro(cwh);

		if (inportBlocks.size() > 0) {
			cwh.writeNewLine();
			writeInportParamIdMacro(cwh);
		}

		if (outportBlocks.size() > 0) {
			cwh.writeNewLine();
			writeOutportParamIdMacro(cwh);
		}

		cwh.writeLine("");
		cwh.writeNewLine();

		// create structure containing inport variables
		if (structureEnabled == false) {

			cwh.beginBox('*');
			cwh.writeLine("Typdefs", 8);
			cwh.endBox();
			cwh.writeNewLine();

			if (inportBlocks.isEmpty() == false) {
				cwh.writeCommentLine("Inport structure", 3);

				cwh.writeLine("typedef struct ", 0);

				cwh.writeLine("{", 0);
				// In flat mode the inport fields follow inportBlocks in list order.
				// updateAddresses relies on this order when it works out each field's address.
				for (IoBlock block : inportBlocks) {
					cwh.writeLine(
							block.getDataType().getName() + " "
									+ getBlockName(block) + ";", INDENT);
				}
				cwh.writeLine("} " + INPORTS_TYPENAME + ";", 0);

			} else {
				cwh.writeCommentLine("No Inports in Model", 3);
			}

			cwh.writeNewLine();

			if (outportBlocks.isEmpty() == false) {
				cwh.writeCommentLine("Outport structure", 3);

				cwh.writeLine("typedef struct ", 0);
				cwh.writeLine("{", 0);
				for (IoBlock block : outportBlocks) {
					cwh.writeLine(
							block.getDataType().getName() + "* p"
									+ getBlockName(block) + ";", INDENT);
				}
				cwh.writeLine("} " + OUTPORTS_TYPENAME + ";", 0);

			} else {
				cwh.writeCommentLine("No outports in Model", 3);
			}

		} else {
			// Structure enabled
			writeStructure(cwh, 0);
		}

		cwh.writeNewLine();

		cwh.beginBox('*');
		cwh.writeLine("Externals", 8);
		cwh.endBox();

		if (structureEnabled == false) {

			if (inportBlocks.isEmpty() == false) {
				cwh.writeLine("extern " + INPORTS_TYPENAME + " " + INPORTS_NAME
						+ ";", 0);
			}

			if (outportBlocks.isEmpty() == false) {
				cwh.writeLine("extern " + OUTPORTS_TYPENAME + " "
						+ OUTPORTS_NAME + ";", 0);
			}

		} else {
			// Structure is enabled
			cwh.writeLine("extern struct " + MODEL_STRUCTTYPE + " "
					+ MODEL_VARNAME + ";", 0);
			cwh.writeNewLine();
		}

		cwh.writeLine("extern const " + BLOCKFCTS_TYPE + " " + BLOCKFCTS_NAME
				+ "[];", 0);
		cwh.writeLine("extern const " + PARAMID_TYPE + " " + PARAMID_NAME
				+ "[];", 0);
		cwh.writeLine("extern const " + IOPARAMID_TYPE + " "
				+ INPORT_PARAMID_NAME + "[];", 0);
		cwh.writeLine("extern const " + IOPARAMID_TYPE + " "
				+ OUTPORT_PARAMID_NAME + "[];", 0);

		// Extern block variables only exist in flat mode. In structure mode the blocks are members
		// of the model struct.
		if (structureEnabled == false && opts.enableGlobalBlocks) {
			cwh.writeNewLine();
			for (ControlBlock block : getControlBlocks()) {
				String typeName = block.getName().toUpperCase() + "_"
						+ block.getUsedImplName().toUpperCase();

				String varName = getUniqueBlockName(block);

				cwh.writeLine("extern " + typeName + " " + varName + ";", 0);
			}
		}

		cwh.writeNewLine();

		// write update macro
		for (Integer stf : updateList.keySet()) {

			// Factor 1 runs on every call, so only slower rates need a divider macro.
			if (stf > 1) {
				cwh.writeLine("#define X2C_UPDATE_" + stf.toString()
						+ "_DIVIDER " + stf.toString(), 0);
			}

		}

		cwh.writeNewLine();

		cwh.beginBox('*');
		cwh.writeLine("Prototypes", 8);
		cwh.endBox();

		// Write init function prototype
		cwh.writeLine("void " + INIT_FUNCTION_NAME + "(void);", 0);

		// if no RTOS is used enable update of timer function task
		if (opts.enableRTOS == false) {
			// Write Update function prototype
			cwh.writeLine("void " + UPDATE_FUNCTION_NAME + "(void);", 0);

		}

		// write prototypes of update functions
		if (scopeUsed && updateList.containsKey(1) == false) {
			// This prototype matches the scope-only X2C_Update_1 written into the source file when
			// no group has factor 1.
			writeUpdatePrototype(cwh, 1);
		}

		for (Integer stf : updateList.keySet()) {
			writeUpdatePrototype(cwh, stf);
		}

		cwh.writeNewLine();

		cwh.writeLine("#ifdef __cplusplus");
		cwh.writeLine("}");
		cwh.writeLine("#endif");
		cwh.writeNewLine();

		cwh.writeLine("#endif", 0);

		} finally {
			cwh.close();
		}

		// Generate codewriter object for source file
		CodeWriter cwc = new CodeWriter(new File(opts.workDirectory, C_SOURCE_NAME).getPath(), 0, 120, "/*", "*/");
		try {

		cwc.writeGeneratedHeader(this);

		// Write includes for matching mask parameter conversion functions
		writeMaskParameterIncludes(cwc, 0);

		// Write common includes
		cwc.writeCommentLine("Common includes", 0);
		cwc.writeLine("#include \"TableStruct.h\"", 0);

		cwc.writeCommentLine("Generated file includes", 0);
		cwc.writeLine("#include \"FlashTable.h\"", 0);
		cwc.writeLine("#include \"RamTable.h\"", 0);
		cwc.writeLine("#include \"X2C.h\"", 0);

		cwc.writeNewLine();

		if (structureEnabled == true) {

			cwc.beginBox('*');
			cwc.writeLine("Model", StringAlignment.center);
			cwc.endBox();

			cwc.writeLine("struct " + MODEL_STRUCTTYPE + " " + MODEL_VARNAME
					+ ";", 0);

		} else {

			cwc.writeCommentLine("Inports", StringAlignment.center);

			cwc.drawLine('-');

			if (!inportBlocks.isEmpty()) {
				cwc.writeLine(INPORTS_TYPENAME + " " + INPORTS_NAME + ";", 0);
			}

			cwc.writeNewLine();

			cwc.writeCommentLine("Outports", StringAlignment.center);

			cwc.drawLine('-');

			if (!outportBlocks.isEmpty()) {
				cwc.writeLine(OUTPORTS_TYPENAME + " " + OUTPORTS_NAME + ";", 0);
			}

			cwc.writeNewLine();

			cwc.beginBox('*');
			cwc.writeLine("Control Block Variables", StringAlignment.center);
			cwc.endBox();

			for (ControlBlock block : getControlBlocks()) {

				String typeName = (block.getName() + "_" + block
						.getUsedImplName()).toUpperCase();

				cwc.writeLine(typeName + " " + getUniqueBlockName(block) + ";",
						0);

			}

		}

		// Create scope instance
		if (scopeUsed) {
			cwc.writeNewLine();
			cwc.beginBox('*');
			cwc.writeLine("Scope", StringAlignment.center);
			cwc.endBox();

			String typeName = Model.SCOPE_BLOCKNAME.toUpperCase() + "_"
					+ Model.SCOPE_IMPNAME.toUpperCase();
			cwc.writeLine(typeName + " " + getScopeName() + ";", 0);
		}

		cwc.writeNewLine();

		// Write buffers for use with Conversion-on-Target blocks
		writeMaskParameterBufferVariables(cwc, 0);

		cwc.writeNewLine();

		// Write Mask Parameter variables for use with Conversion-on-Target
		// blocks
		writeMaskParameterVariables(cwc, 0);

		cwc.writeNewLine();

		// add table content
		writeTables(cwc);

		cwc.writeNewLine();

		cwc.beginBox('*');
		cwc.writeLine("Model Sample Time", 0);
		cwc.endBox();

		cwc.writeLine("float_CoT getModelSampleTime()", 0);
		cwc.writeLine("{", 0);
		cwc.writeLine("return ((float_CoT)" + Double.toString(getSampleTime())
				+ ");", 4);
		cwc.writeLine("}", 0);

		// WRITE INIT FUNCTION

		cwc.writeNewLine();

		cwc.beginBox('*');
		cwc.writeLine("Initialization", StringAlignment.center);
		cwc.endBox();

		cwc.writeLine("void " + INIT_FUNCTION_NAME + "()", 0);
		cwc.writeLine("{", 0);
		cwc.setLineStartPosition(INDENT);

		cwc.beginBox('*');
		cwc.writeLine("Initialize Block Parameters", StringAlignment.center);
		cwc.endBox();

		cwc.writeNewLine();

		// Write block initialization
		for (ControlBlock block : getControlBlocks()) {

			String fullBlockName;

			if (structureEnabled == true) {

				List<String> names = block.system.asSystemNames(true);

				if (names.isEmpty()) {
					fullBlockName = block.getMaskName();
				} else {
					fullBlockName = Utils.joinString("/", names) + "/"
							+ block.getMaskName();
				}

			} else {
				fullBlockName = getBlockMaskName(block);
			}

			// write block name comment
			cwc.writeCommentLine("Block: " + fullBlockName,
					CodeWriter.StringAlignment.left);

			String[] namesMaskParam = block.getMask().getMaskParameterNames();

			for (int i = 0; i < namesMaskParam.length; i++) {

				MaskParameter maskParam = block.getMask().getMaskParameter(
						namesMaskParam[i]);

				cwc.writeCommentLine(
						maskParam.getName() + " = "
								+ maskParam.getFormattedValue(), INDENT);

			}

			String[] namesCtrlParam = block
					.getUsedControllerParameterNames();

			for (int i = 0; i < namesCtrlParam.length; i++) {

				ControllerParameter ctrlParam = block
						.getUsedControllerParameter(namesCtrlParam[i]);

				if (ctrlParam.isArray()) {

					ControllerDataType type = ctrlParam.getDataType();
					TableContent content;

					if (ctrlParam.isFlashArray()) {
						content = flashContent;
					} else {
						content = ramContent;
					}

					// The index is read before addContent appends the data. The pointer then
					// addresses the first element of this parameter's own data.
					cwc.writeLine(getUniqueBlockName(block) + "."
							+ ctrlParam.getName() + " = &"
							+ content.getVariableName(type) + "["
							+ content.getNextIndex(type) + "];", INDENT);

					content.addContent(type, ctrlParam.getData());

				} else {

					cwc.writeLine(getUniqueBlockName(block) + "."
							+ ctrlParam.getName() + " = "
							+ String.valueOf(ctrlParam.getValue()) + ";",
							INDENT);

				}

			}

			cwc.writeNewLine();

		}

		// write flash content before usage
		flashContent.writeContent();
		// write ram content
		ramContent.writeContent();

		// initRamTables() is emitted only when some array went into RAM.
		if (ramContent.getTypes().length > 0) {
			cwc.writeNewLine();
			cwc.writeLine("/* Initialize RAM table content */",
					StringAlignment.left);
			cwc.writeLine("initRamTables();", StringAlignment.left);
		}

		cwc.writeNewLine();

		writeInportInitialization(cwc);

		cwc.writeNewLine();

		// write input linkages
		writeBlockInputsLinkage(cwc);

		// write output connection for inputs
		writeOutportLinkage(cwc);

		cwc.writeNewLine();

		// write init function calls
		writeBlockInitFunctionCalls(cwc);

		cwc.writeNewLine();

		// write init mask parameter structures
		writeMaskParameterInitialization(cwc, INDENT);

		cwc.writeNewLine();

		// write init function calls
		writeMaskParameterInitFunctions(cwc, INDENT);

		cwc.writeNewLine();

		writeInitTables(cwc, INDENT);

		cwc.setLineStartPosition(0);
		cwc.writeLine("}", 0);

		// Write update function and divider macros
		cwc.writeNewLine();
		cwc.beginBox('*');
		cwc.writeLine("Run Block Update Functions", StringAlignment.center);
		cwc.endBox();

		for (Integer stf : updateList.keySet()) {

			if (stf > 1 && opts.enableRTOS == false) {
				// Each slower rate gets a countdown that starts at DIVIDER - 1 and is decremented
				// at the end of X2C_Update. Example for factor 3: counts 2, 1, 0. The third call
				// runs X2C_Update_3 and reloads 3, so the group runs on every third call, starting
				// with the third.
				cwc.writeLine("static uint16 cnt_" + stf.toString() + " = "
						+ "X2C" + "_UPDATE_"
						+ stf.toString() + "_DIVIDER - 1;", 0);
			}

		}

		if (opts.enableRTOS == false) {
			// write X2C Update function
			cwc.writeLine("void " + UPDATE_FUNCTION_NAME + "(void)", 0);
			cwc.writeLine("{", 0);

			// If no block runs at the base rate, the scope still needs an X2C_Update_1 of its own,
			// called here.
			if (scopeUsed && updateList.containsKey(1) == false) {
				cwc.writeLine(UPDATE_FUNCTION_NAME + "_"
						+ Integer.toString(1) + "();", INDENT);
			}

			for (Integer stf : updateList.keySet()) {

				if (stf > 1) {
					// The reload happens before the update call. Both sit inside the branch, so
					// the decrement below wraps the counter back to DIVIDER - 1.
					cwc.writeLine("if (cnt_" + stf.toString() + " == 0)",
							INDENT);
					cwc.writeLine("{", INDENT);
					cwc.writeLine("cnt_" + stf.toString() + " = " + "X2C"
							+ "_UPDATE_" + stf.toString() + "_DIVIDER;",
							INDENT * 2);
					cwc.writeLine(UPDATE_FUNCTION_NAME + "_"
							+ stf.toString() + "();", INDENT * 2);
					cwc.writeLine("}", INDENT);
				} else {
					cwc.writeLine(UPDATE_FUNCTION_NAME + "_"
							+ stf.toString() + "();", INDENT);
				}

			}

			cwc.writeNewLine();

			for (Integer stf : updateList.keySet()) {

				if (stf > 1) {
					// All decrements come after the calls. Moving them up would shift when each
					// slower group first runs.
					cwc.writeLine("cnt_" + stf.toString() + "--;", INDENT);
				}

			}

			cwc.writeLine("}", 0);

		}

		// WRITE UPDATE FUNCTIONS FOR SAMPLETIMES
		cwc.writeNewLine();
		final String SCOPE_UPDATE_FNC = "Scope_Main_Update(&"
				+ getScopeName() + ");";

		// Check wether scope has no own scope update call
		if (scopeUsed && updateList.containsKey(1) == false) {

			// This X2C_Update_1 holds only the scope update. It exists because no block group has
			// factor 1.
			writeUpdateFunctionHeader(cwc, 1);

			cwc.writeLine("{", 0);
			cwc.writeLine(SCOPE_UPDATE_FNC, INDENT);
			cwc.writeLine("}", 0);

			cwc.writeNewLine();

		}

		for (Integer stf : updateList.keySet()) {

			// write header for update function
			writeUpdateFunctionHeader(cwc, stf);

			cwc.writeLine("{", 0);

			for (LinkedList<ControlBlock> updateSets : updateList.get(stf)) {

				String strCondition = "";

				ControlBlock firstBlock = updateSets.getFirst();
				// The enable condition comes from the first block of the run. getUpdateList puts a
				// block in a run only when its enable configuration matches the previous block's.
				int enableBlockSize = firstBlock.getEnableBlockSize();

				// Extract Block Enable Condition for first Block
				for (int i = 0; i < enableBlockSize; i++) {
					EnableBlock enableConfig = firstBlock.getEnableBlock(i);

					Block enableBlock = getBlock(enableConfig.systems,
							enableConfig.getName());

					if (enableBlock instanceof ControlBlock) {
						strCondition = strCondition.concat("("
								+ getUniqueBlockName(enableBlock)
								+ "." + enableConfig.getOutportName()
								+ " != 0)");
					} else if (enableBlock instanceof IoBlock) {
						strCondition = strCondition.concat("("
								+ getUniqueBlockName(enableBlock)
								+ " != 0)");
					} else {
						IllegalStateException ise = new IllegalStateException(
								"Block "
										+ enableBlock.getMask().getName()
										+ ": Invalid enable block type");
						throw logger.throwing(Level.ERROR, ise);
					}
					// Each condition is followed by " && ". The last four characters are cut off
					// below. Example: "(a != 0) && (b != 0) && " becomes "(a != 0) && (b != 0)".
					strCondition = strCondition.concat(" && ");
				}

				int updateFunctionIndent;

				if (enableBlockSize > 0) {
					updateFunctionIndent = INDENT * 2;
					cwc.writeLine("if ("
							+ strCondition.substring(0,
									strCondition.length() - 4) + ")", INDENT);
					cwc.writeLine("{", INDENT);
				} else {
					updateFunctionIndent = INDENT;
				}

				for (ControlBlock block : updateSets) {

					String blockName = block.getName();
					String impName = block.getUsedImplName();

					String blockUniqueName = getUniqueBlockName(block);

					String strUpdate = blockName + "_" + impName + "_"
							+ "Update" + "(&"
							+ blockUniqueName + ");";

					cwc.writeLine(strUpdate, updateFunctionIndent);

				}

				if (enableBlockSize > 0) {

					// In RESET mode the blocks are reinitialised on every call in which the
					// condition is false.
					if (firstBlock.getEnableMode() == EnableMode.RESET) {

						cwc.writeLine("}", INDENT);
						cwc.writeLine("else", INDENT);
						cwc.writeLine("{", INDENT);

						for (ControlBlock block : updateSets) {
							cwc.writeLine(
									block.getName()
											+ "_"
											+ block.getUsedImplName()
											+ "_"
											+ "Init"
											+ "(&"
											+ getUniqueBlockName(block) + ");",
									INDENT * 2);
						}

					}

					cwc.writeLine("}", INDENT);

				}

			}

			// Write scope update function
			if (stf == 1 && scopeUsed) {
				// The scope is sampled last in the base rate function, after all blocks of that
				// rate have been updated.
				cwc.writeLine(SCOPE_UPDATE_FNC, INDENT);
			}

			cwc.writeLine("}", 0);
			cwc.writeNewLine();

		}

		} finally {
			cwc.close();
		}

		if (opts.enableHotint) {

			// Get hotint file resource streams
			InputStream inTemplateC = Model.class
					.getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.c");
			InputStream inTemplateH = Model.class
					.getResourceAsStream("/at/lcm/x2c/core/resource/HotInt.h");

			// Write source file
			HotIntCodeWriter hotIntCW = new HotIntCodeWriter(new File(
					opts.workDirectory, "HotInt.c"), inTemplateC, this);
			hotIntCW.write();
			// Write header
			FileUtils.copy(inTemplateH, new File(opts.workDirectory, "HotInt.h").getPath());

		}

		if (opts.enableSignalFiles) {
			SignalsFileWriter sigWriterSFF = new SignalsFileWriter(this, opts.workDirectory);
			sigWriterSFF.writeFiles();
		}

	}

	private Set<BlockInfo> getUsedBlockTypes() {

		Set<BlockInfo> infos = new HashSet<BlockInfo>();

		for (ControlBlock block : getControlBlocks()) {

			infos.add(new BlockInfo(block));

		}

		return infos;
	}

	/**
	 * Connect two blocks with string parameters
	 * 
	 * @param srcBlock
	 *            Source block object
	 * @param srcOutportName
	 *            Name of the source mask outport
	 * @param destBlock
	 *            Destination block object
	 * @param destInportName
	 *            Name of the destination mask inport
	 * @throws Exception
	 *             if block or mask parameter is not found
	 */
	private void connectBlocks(Block srcBlock, String srcOutportName,
			Block destBlock, String destInportName) throws Exception {

		MaskInport destInport = null;
		MaskOutport srcOutport = null;
		boolean inportFound = false;
		boolean outportFound = false;

		// find the inport
		String[] strMaskInports = destBlock.getMask().getMaskInportNames();
		for (int i = 0; i < strMaskInports.length && inportFound == false; i++) {
			MaskInport maskInport = destBlock.getMask().getMaskInport(
					strMaskInports[i]);
			if (maskInport.getName().equals(destInportName)) {
				destInport = maskInport;
				inportFound = true;
			}
		}

		if (inportFound == false) {
			throw new Exception("Destination mask inport '" + destInportName
					+ "' not found for block '" + destBlock.getMaskName() + "'");
		}

		// find the outport
		String[] strMaskOutports = srcBlock.getMask().getMaskOutportNames();

		for (int i = 0; i < strMaskOutports.length && outportFound == false; i++) {
			MaskOutport maskOutport = srcBlock.getMask().getMaskOutport(
					strMaskOutports[i]);
			if (maskOutport.getName().equals(srcOutportName)) {
				srcOutport = maskOutport;
				outportFound = true;
			}
		}

		if (outportFound == false) {
			throw new Exception("Source mask outport '" + srcOutportName
					+ "' not found for block '" + srcBlock.getMaskName() + "'");
		}

		connectBlocks(srcBlock, srcOutport, destBlock, destInport);

	}

	/**
	 * Method for connect two blocks
	 * 
	 * @param srcBlock
	 *            Source block object
	 * @param srcOutport
	 *            source mask outport
	 * @param destBlock
	 *            Destination block object
	 * @param destInport
	 *            destination mask inport
	 * @throws Exception
	 *             if mask parameter is not of the same type
	 */
	private void connectBlocks(Block srcBlock, MaskOutport srcOutport,
			Block destBlock, MaskInport destInport) throws Exception {

		ControllerDataType srcType, destType;

		// The parameters are overwritten with the blocks that own the ports, so the ports decide
		// which blocks are checked.
		srcBlock = srcOutport.getDedicatedBlock();
		if (srcBlock instanceof ControlBlock) {
			srcType = ((ControlBlock) srcBlock)
					.getUsedControllerOutport(srcOutport.getName())
					.getDataType();
		} else if (srcBlock instanceof IoBlock) {
			srcType = ((IoBlock) srcBlock).getDataType();
		} else {
			throw new Exception("Invalid block type");
		}

		destBlock = destInport.getDedicatedBlock();
		if (destBlock instanceof ControlBlock) {
			destType = ((ControlBlock) destBlock)
					.getUsedControllerInport(destInport.getName())
					.getDataType();
		} else if (destBlock instanceof IoBlock) {
			destType = ((IoBlock) destBlock).getDataType();
		} else {
			throw new Exception("Invalid block type");
		}

		/* Check wheaher outport and inport have same data type */
		if (srcType != destType) {

			// Reached when the source and destination types are not the same ControllerDataType
			// constant. The check uses != and no conversion is allowed.
			String eol = System.getProperty("line.separator");

			throw new Exception("Incompatible data types:" + eol + eol
					+ "Source block name: " + srcBlock.getMaskName() + eol
					+ "Source outport name: " + srcOutport.getName() + eol
					+ "Source data type: " + srcType.getName() + eol
					+ "Destination block name: " + destBlock.getMaskName() + eol
					+ "Destination inport name: " + destInport.getName() + eol
					+ "Destination data type: " + destType.getName());

		}

		destInport.connectOutport(srcOutport);

	}

	public void connectBlocks(List<String> srcSubsysNames, String srcName,
			String srcOutport, List<String> destSubsysNames, String destName,
			String destInport) throws Exception {
		Block srcBlock = getBlock(srcSubsysNames, srcName);
		Block destBlock = getBlock(destSubsysNames, destName);
		connectBlocks(srcBlock, srcOutport, destBlock, destInport);
	}

	public void connectBlocks(List<String> srcSubsysNames, String srcName,
			int srcOutportNo, List<String> destSubsysNames, String destName,
			int destInportNo) throws Exception {

		Block srcBlock = getBlock(srcSubsysNames, srcName);
		Block destBlock = getBlock(destSubsysNames, destName);

		MaskOutport[] srcOutports = srcBlock.getMask().getMaskOutports();

		// Indices are zero based and must lie within the mask's port arrays.
		if (srcOutportNo < 0 || srcOutportNo >= srcOutports.length) {
			throw new Exception("Invalid source outport index " + srcOutportNo);
		}

		MaskInport[] destInports = destBlock.getMask().getMaskInports();

		if (destInportNo < 0 || destInportNo >= destInports.length) {
			throw new Exception("Invalid destination inport index "
					+ destInportNo);

		}

		connectBlocks(srcBlock, srcOutports[srcOutportNo], destBlock,
				destInports[destInportNo]);

	}

	/**
	 * Connect two blocks of the model
	 * 
	 * @param srcMaskName
	 *            Mask name of the source block
	 * @param srcOutportName
	 *            Name of the source outport in the its mask
	 * @param destMaskName
	 *            Mask name of the destination block
	 * @param destInportName
	 *            Name of the destination inport in the its mask
	 * @throws Exception
	 *             if block or other mask parameter not found
	 */
	@Deprecated
	public void connectBlocks(String srcMaskName, String srcOutportName,
			String destMaskName, String destInportName) throws Exception {

		Block srcBlock = null;
		Block destBlock = null;
		Block actBlock;
		boolean srcBlockFound = false;
		boolean destBlockFound = false;

		List<Block> allBlocks = new ArrayList<Block>();
		allBlocks.addAll(blocks);
		allBlocks.addAll(inportBlocks);
		allBlocks.addAll(outportBlocks);

		// find blocks
		Iterator<Block> allBlocksIter = allBlocks.iterator();
		while (allBlocksIter.hasNext() && (!srcBlockFound || !destBlockFound)) {
			actBlock = allBlocksIter.next();
			if (actBlock.getMaskName().equals(srcMaskName)) {
				srcBlock = actBlock;
				srcBlockFound = true;
			} else if (actBlock.getMaskName().equals(destMaskName)) {
				destBlock = actBlock;
				destBlockFound = true;
			}
		}

		if (srcBlockFound == false) {
			throw new Exception("Source block '" + srcMaskName
					+ "' not found in model");
		} else if (destBlockFound == false) {
			throw new Exception("Destination block '" + destMaskName
					+ "' not found in model");
		}

		connectBlocks(srcBlock, srcOutportName, destBlock, destInportName);

	}

	/***
	 * Retrieve a controlblock by its mask name
	 * 
	 * @param maskName
	 *            mask name of the desired block
	 * @return block object
	 * @throws Exception
	 *             if block not found
	 */
	@Deprecated
	public ControlBlock getControlBlock(String maskName) throws Exception {

		Iterator<ControlBlock> blockIt = blocks.iterator();
		ControlBlock actBlock = null;
		boolean found = false;

		// find block
		while (blockIt.hasNext() && !found) {
			actBlock = blockIt.next();
			if (actBlock.getMaskName().equals(maskName)) {
				found = true;
			}
		}

		if (!found) {
			throw new Exception("Block '" + maskName + "' not found!");
		}

		return actBlock;

	}

	public ControlBlock getControlBlock(List<String> subsysNames, String name)
			throws Exception {

		Block block = getBlock(blockRoot, subsysNames, name);

		if (block == null) {
			throw new Exception("Block '" + name + "' not found");
		}

		return (ControlBlock) block;

	}

	public Block getBlock(List<String> subsysNames, String name) {

		// Roots are searched in this order and the first match wins. The same name and path in two
		// trees resolves to the control block.
		XSystem[] rootSystems = new XSystem[] { blockRoot, inportRoot,
				outportRoot };

		Block block = null;

		for (XSystem rootSystem : rootSystems) {
			block = getBlock(rootSystem, subsysNames, name);
			if (block != null) {
				break;
			}
		}

		return block;

	}

	private Block getBlock(XSystem rootSys, List<String> subsysNames,
			String name) {

		Block block = null;
		XSystem curSystem = rootSys;

		if (subsysNames != null) {

			Iterator<String> subsysIterator = subsysNames.iterator();
			String subsystem;

			while (subsysIterator.hasNext()) {
				subsystem = subsysIterator.next();
				curSystem = curSystem.getSystem(subsystem);
				// An unknown subsystem along the path gives null, not an exception.
				if (curSystem == null) {
					break;
				}
			}

		}

		if (curSystem != null) {
			block = curSystem.getBlock(name);
		}

		return block;

	}

	/**
	 * Returns a block from blocklist with the unique mask name
	 * 
	 * @param maskName
	 *            unique mask name of the desired block
	 * @return found block
	 */
	@Deprecated
	public Block getBlock(String maskName) {

		Iterator<ControlBlock> ctrlBlockIt = blocks.iterator();
		ControlBlock curBlock = null;

		while (ctrlBlockIt.hasNext()) {
			curBlock = ctrlBlockIt.next();
			if (curBlock.getMaskName().equals(maskName)) {
				return curBlock;
			}
		}

		Iterator<IoBlock> inportIt = inportBlocks.iterator();
		IoBlock curInport = null;

		while (inportIt.hasNext()) {
			curInport = inportIt.next();
			if (curInport.getMaskName().equals(maskName)) {
				return curInport;
			}
		}

		Iterator<IoBlock> outportIt = outportBlocks.iterator();
		IoBlock curOutport = null;

		while (outportIt.hasNext()) {
			curOutport = outportIt.next();
			if (curOutport.getMaskName().equals(maskName)) {
				return curOutport;
			}
		}

		return null;

	}

	public XSystem getBlockRoot() {
		return blockRoot;
	}

	public XSystem getInportRoot() {
		return inportRoot;
	}

	public XSystem getOutportRoot() {
		return outportRoot;
	}

	/**
	 * Returns a sorted array of all control blocks of the model
	 * 
	 * @return array of blocks
	 */
	@Deprecated
	public ControlBlock[] getBlocks() {
		return getControlBlocks();
	}

	/**
	 * Returns a sorted array of all control blocks of the model
	 * 
	 * @return array of blocks
	 */
	public ControlBlock[] getControlBlocks() {

		// Returns a new, sorted array on each call. Sorting it does not change the internal list.
		ControlBlock[] blocks = this.blocks.toArray(new ControlBlock[this.blocks
				.size()]);

		Arrays.sort(blocks);

		return blocks;

	}

	public String[] getBlockMaskNames() {

		ControlBlock[] blocks = getControlBlocks();

		String[] maskNames = new String[blocks.length];
		for (int i = 0; i < maskNames.length; i++) {
			maskNames[i] = blocks[i].getMaskName();
		}
		return maskNames;

	}

	public String[] getInportMaskNames() {

		IoBlock[] inports = getInports();

		String[] inportNames = new String[inports.length];
		for (int i = 0; i < inportNames.length; i++) {
			inportNames[i] = inports[i].getMaskName();
		}
		return inportNames;
	}

	public IoBlock[] getInports() {

		IoBlock[] inports = inportBlocks.toArray(new IoBlock[inportBlocks
				.size()]);

		Arrays.sort(inports);

		return inports;
	}

	public IoBlock[] getOutports() {

		IoBlock[] outports = outportBlocks.toArray(new IoBlock[outportBlocks
				.size()]);

		Arrays.sort(outports);

		return outports;
	}

	@Deprecated
	public IoBlock getInport(String name) throws Exception {

		Iterator<IoBlock> inportIt = inportBlocks.iterator();
		IoBlock curInport;

		while (inportIt.hasNext()) {

			curInport = inportIt.next();

			if (curInport.getMaskName().equals(name)) {
				return curInport;
			}

		}

		throw new Exception("Inport block '" + name + "' not found");

	}

	public IoBlock getInport(List<String> subsysNames, String name)
			throws Exception {

		Block block = getBlock(inportRoot, subsysNames, name);

		if (block == null) {
			throw new Exception("Block '" + name + "' not found");
		}

		return (IoBlock) block;

	}

	public String[] getOutportMaskNames() {

		IoBlock[] outports = getOutports();

		String[] outportNames = new String[outports.length];
		for (int i = 0; i < outportNames.length; i++) {
			outportNames[i] = outports[i].getMaskName();
		}
		return outportNames;

	}

	@Deprecated
	public IoBlock getOutport(String name) throws Exception {

		Iterator<IoBlock> outportIt = outportBlocks.iterator();
		IoBlock curOutport;

		while (outportIt.hasNext()) {

			curOutport = outportIt.next();

			if (curOutport.getMaskName().equals(name)) {
				return curOutport;
			}

		}

		throw new Exception("Outport block '" + name + "' not found");

	}

	public IoBlock getOutport(List<String> subsysNames, String name)
			throws Exception {

		Block block = getBlock(outportRoot, subsysNames, name);

		if (block == null) {
			throw new Exception("Block '" + name + "' not found");
		}

		return (IoBlock) block;

	}

	/**
	 * Set the communication object corresponding to the target device
	 * 
	 * @param protocol
	 */
	@Deprecated
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	@Deprecated
	public Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Getter for modelname
	 * 
	 * @return modelname
	 */
	@Deprecated
	public String getModelName() {
		return name;
	}

	/**
	 * Getter for modelname
	 * 
	 * @return modelname
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for creation date
	 * 
	 * @return creation date
	 */
	public String getDateCreated() {
		return dateCreated;
	}

	/**
	 * Getter for date of last change
	 */
	public String getDateLastChange() {
		return dateLastChange;
	}

	/**
	 * Getter for sample time
	 * 
	 * @return sample time
	 */
	public double getSampleTime() {
		return sampleTime;
	}

	public File getXmlFile() {
		return xmlFile;
	}

	@Deprecated
	public void setModelName(String modelName) {

		if (modelName == null) {
			throw new IllegalArgumentException("Invalid model name");
		}

		this.name = modelName;

	}

	public void setName(String name) {

		if (name == null) {
			throw new IllegalArgumentException("Invalid model name");
		}

		this.name = name;

	}

	/**
	 * Setter for addresses of blocks
	 * 
	 * @param MapFileName
	 *            name of the mapfile
	 * @throws Exception
	 *             if mapfile is not found
	 */
	@Deprecated
	public void setBlockAddresses(String MapFileName) throws Exception {

		if (protocol == null) {
			throw new Exception("No Communicatior Object referenced!");
		}

		MapFileData MapData = protocol.getProcessorInfoData()
				.getMapFileContent(MapFileName);

		if (MapData == null) {
			throw new Exception("No map file data available!");
		}

		Iterator<ControlBlock> itor = blocks.iterator();
		ControlBlock ActBlock = null;

		while (itor.hasNext()) {

			ActBlock = itor.next();

			ActBlock.setAddress(MapData.getSymbolAddress(ActBlock.getMaskNameCCode()).longValue());
		}

	}

	/**
	 * Sets all connections of every block
	 * 
	 * @throws Exception
	 *             if block not found or connection failed
	 */
	private void setBlockConnections() throws Exception {

		// Links may point into any of the three trees, so all blocks are connected only after
		// everything has been read.
		List<Block> blocks = new ArrayList<Block>();
		blocks.addAll(this.blocks);
		blocks.addAll(inportBlocks);
		blocks.addAll(outportBlocks);

		Block srcBlock;
		BlockLink srcLink;
		for (Block block : blocks) {

			for (MaskInport maskInport : block.getMask().getMaskInports()) {

				srcLink = maskInport.getLink();
				if (srcLink == null) {
					throw new Exception(getUnconnectedMessage(block, maskInport));
				}

				// The source is looked up by subsystem path and block name as stored in the
				// inport's link.
				srcBlock = getBlock(srcLink.systemNames, srcLink.blockName);
				if (srcBlock == null) {
					throw new Exception("Source block '" + srcLink.blockName
							+ "' of inport '" + maskInport.getName() + "' of block '"
							+ block.getUniqueId() + "' not found");
				}

				connectBlocks(srcBlock,
						maskInport.getConnectedOutportName(),
						maskInport.getDedicatedBlock(), maskInport.getName());
			}

		}

	}

	/**
	 * Set the mode base sampletime for executing blocks
	 * 
	 * @param ts
	 *            base sampletime
	 */
	public void setSampleTime(double ts) {

		// Zero is accepted, and the default constructor uses it.
		if (ts < 0) {
			throw new IllegalArgumentException(
					"Negative sample time not allowed");
		}

		this.sampleTime = ts;

	}

	/**
	 * Orders all blocks for up to subsequently calculated blocks
	 * 
	 * @throws Exception
	 *             if algebraic loop occurs
	 */
	private List<ControlBlock> orderBlocks() throws Exception {
		// Builds the execution order. All non direct feedthrough blocks come first, then the
		// direct feedthrough blocks from the highest order level down to 0. A block's outputs are
		// therefore computed before the blocks that read them.
		logger.entry();

		// lists of blocks used as starting points for the ordering
		List<ControlBlock> tmpNonDftBlocks = new ArrayList<>();
		List<IoBlock> tmpOutports = new ArrayList<>();
		List<Block> tmpNoOutportBlocks = new ArrayList<>();

		// add all unconnected inport blocks to tmp list
		for (IoBlock b : inportBlocks) {
			b.resetOrder();

			// An inport that feeds nothing would never be reached from downstream, so it is used
			// as a starting point of its own.
			boolean connected = false;
			for (String outportName : b.getMask().getMaskOutportNames()) {
				connected |= b.getMask().getMaskOutport(outportName)
						.isConnected();
			}

			if (connected == false) {
				tmpNoOutportBlocks.add(b);
			}
		}

		// add all outport blocks to tmp list
		for (IoBlock b : outportBlocks) {
			b.resetOrder();
			tmpOutports.add(b);
		}

		// Put all blocks which are non-direct feedthrough or
		// do have no outport into seperate buffers of TEMPORARY blocks
		for (ControlBlock block : blocks) {
			block.resetOrder();

			// Blocks with state are start points. Their outputs depend only on stored state, so
			// they can be evaluated before anything else.
			if (!block.isDirectFeedThrough()) {
				tmpNonDftBlocks.add(block);
			}

			else if (block.getInportSize() > 0
					&& block.getOutportSize() == 0) {
				// A block with inputs but no outputs is reached by no upstream walk and has to be
				// a starting point itself.
				tmpNoOutportBlocks.add(block);
			}

			else if (block.getOutportSize() > 0) {

				// A block whose outports all go unconnected is equally unreachable from
				// downstream.
				boolean connected = false;
				for (MaskOutport outport : block.getMask().getMaskOutports()) {
					connected |= outport.isConnected();
				}

				if (connected == false) {
					tmpNoOutportBlocks.add(block);
				}
			}

		}

		// order the TEMPORARY block buffers
		Collections.sort(tmpOutports);
		// The start lists are sorted so the resulting order, and the generated code, do not depend
		// on the order blocks were added in.
		Collections.sort(tmpNonDftBlocks);
		Collections.sort(tmpNoOutportBlocks);

		// order all non direct feedthrough blocks
		for (ControlBlock b : tmpNonDftBlocks) {

			recursiveOrderBlocks(0, b, new LinkedList<Block>());

		}

		// order outport blocks
		for (IoBlock ioBlock : tmpOutports) {

			recursiveOrderBlocks(0, ioBlock, new LinkedList<Block>());

		}

		// order all blocks without outport connnections
		for (Block b : tmpNoOutportBlocks) {

			recursiveOrderBlocks(0, b, new LinkedList<Block>());

		}

		// order blocks with no dedicated connections between the selected
		// buffers
		for (ControlBlock curBlock : blocks) {
			// Catches control blocks that no walk from the start lists reached.
			if (curBlock.isOrdered == false) {
				logger.trace("Non-reached block: {}", curBlock.getMaskName());
				recursiveOrderBlocks(0, curBlock, new LinkedList<Block>());
			}
		}

		// Put all ordered blocks into a sorted list
		ArrayList<ControlBlock> blocks = new ArrayList<>();
		for (Iterator<ControlBlock> itr = this.blocks.iterator(); itr.hasNext();) {
			blocks.add(itr.next());
		}

		// Sorting before grouping fixes the order of blocks that share a level.
		Collections.sort(blocks);

		// Adds all ordered blocks to a map depending on their order id
		int curOrder;
		TreeMap<Integer, ArrayList<ControlBlock>> orderMap = new TreeMap<>();
		for (ControlBlock b : blocks) {
			curOrder = b.getOrder();
			if (!orderMap.containsKey(curOrder)) {
				orderMap.put(curOrder, new ArrayList<>());
			}
			orderMap.get(curOrder).add(b);
		}

		// write all ordered blocks from highest order to lowest
		LinkedList<ControlBlock> order = new LinkedList<>();
		// Non direct feedthrough blocks go first in their sorted start-list order. Only direct
		// feedthrough blocks are taken from the level map, so none appears twice.
		order.addAll(tmpNonDftBlocks);
		int orderId;
		for (Iterator<Integer> keyItr = orderMap.descendingKeySet()
				.iterator(); keyItr.hasNext();) {
			orderId = keyItr.next();

			for (ControlBlock b : orderMap.get(orderId)) {

				if (b.isDirectFeedThrough()) {
					order.add(b);
				}
			}
		}

		// return the ordered list
		return logger.exit(order);
	}

	/**
	 * Assigns order levels by walking upstream from startBlock, one level higher per step. A
	 * higher level means the block is computed earlier, so every producer ends up above the blocks
	 * it feeds. Path holds the direct feedthrough blocks on the current branch, used to detect
	 * loops and to lower levels again.
	 */
	private void recursiveOrderBlocks(int order, Block startBlock,
			LinkedList<Block> Path) throws Exception {

		// A direct feedthrough block that is visited but not finished is still on the current
		// recursion stack. Reaching it again means a loop that no state block breaks, so ordering
		// cannot succeed.
		if (startBlock.isFinished() == false
				&& startBlock.isVisited() == true
				&& startBlock.isDirectFeedThrough() == true) {
			throw new Exception("Invalid loop @ block "
					+ startBlock.getMaskName());
		}

		// check if block was already visited
		if (startBlock.hasOrder() == true && startBlock.isVisited() == true) {

			// check wheather loop occured
			if (Path.contains(startBlock)) {
				// The block already lies on this path, so it closes a loop. Stopping here keeps
				// the recursion finite.
				return;
			}
			// restructure path order levels according to up set block
			int recOrder = startBlock.getOrder() - 1;
			// The block was ordered earlier through another branch. The consumers on this path
			// must sit below it, so going back along the path each one is capped at one level less
			// than the previous. Example: the block has level 3 and the path ends ...A, B. B is
			// capped at 2 and A at 1, and a level already below its cap is kept.
			Block removedBlock;
			while (Path.isEmpty() == false) {
				removedBlock = Path.removeLast();
				if (removedBlock.getOrder() >= recOrder) {
					removedBlock.setOrder(recOrder);
				}
				recOrder--;
			}

		} else {

			// if block is direct-feedthrough add it to the current path
			if (startBlock.isDirectFeedThrough()) {
				// Only direct feedthrough blocks join the path. A block with state never forms
				// part of a loop that has to be detected.
				Path.add(startBlock);
			} else {
				// A non direct feedthrough block is followed upstream only when it is itself a
				// starting point (order 0). Reached from downstream, it stops the walk, which
				// breaks loops that run through state blocks.
				if (order != 0) {
					return;
				}
			}

			// set current order
			startBlock.setOrder(order);
			// Visited is set before the recursion, so a return to this block before it is finished
			// can be recognised as a loop.
			startBlock.setVisited(true);

			// get all inport blocks
			LinkedHashSet<Block> inportBlocks = new LinkedHashSet<>();
			// A LinkedHashSet keeps inport order and visits each source block once, even if it
			// feeds several inports.
			for (MaskInport maskInport : startBlock.getMask().getMaskInports()) {
				if (maskInport.getConnectedOutport() == null) {
					throw new Exception(getUnconnectedMessage(startBlock, maskInport));
				}
				inportBlocks.add(maskInport.getConnectedBlock());
			}

			// start recursive call of all previous blocks
			for (Block inBlock : inportBlocks) {

				// clone Path
				LinkedList<Block> pathClone = new LinkedList<Block>(Path);

				// Each upstream branch gets its own copy of the path, so sibling branches do not
				// see each other's blocks.
				recursiveOrderBlocks(order + 1, inBlock, pathClone);
			}

			// Finished only after all upstream branches are done. Revisits from then on are
			// ordinary joins, not loops.
			startBlock.setFinished(true);

		}

	}

	/**
	 * Returns the maximum sample time factor of all time dependent blocks in
	 * the model
	 * 
	 * @return
	 */
	private int getMaxSampleTimeFactor() {

		int maxFactor = 1;
		Block block;

		Block[] blocks = getAllBlocks();

		for (int i = 0; i < blocks.length; i++) {

			block = blocks[i];

			if (block.isTimeDependent() == true) {
				if (maxFactor < block.getSampleTimeFactor()) {
					maxFactor = block.getSampleTimeFactor();
				}
			}

		}

		return maxFactor;

	}

	/**
	 * Gives each block that is not time dependent a sample time factor, using the time dependent
	 * blocks it connects to. srcSTF comes from the sinks walking upstream, destSTF from the
	 * sources walking downstream. Both are cleared first so values from an earlier run do not
	 * remain.
	 */
	private void updateSampleTimeFactor() throws Exception {

		int maxTsFact;
		Block block;
		Block[] sinks;
		Block[] sources;

		Block[] blocks = getAllBlocks();

		for (int i = 0; i < blocks.length; i++) {

			block = blocks[i];

			if (block.isTimeDependent() == false) {
				block.resetSampleTimeFactor();
			}
			block.srcSTF = 0;
			block.destSTF = 0;
		}

		// Computed after the reset. Only time dependent blocks count, and the result is never
		// below 1.
		maxTsFact = getMaxSampleTimeFactor();

		sinks = getSinks();
		Arrays.sort(sinks);

		for (Block sink : sinks) {
			if (sink.isTimeDependent() == true) {
				setSourceSTF(sink, sink.getSampleTimeFactor());
			} else {
				// A sink that is not time dependent starts at the slowest rate in the model, so it
				// never forces its sources to run faster.
				setSourceSTF(sink, maxTsFact);
			}
		}

		sources = getSources();
		Arrays.sort(sources);

		for (Block source : sources) {
			if (source.isTimeDependent() == true) {
				setDestinationSTF(source, source.getSampleTimeFactor());
			} else {
				// A source that is not time dependent starts at factor 1, the base rate.
				setDestinationSTF(source, 1);
			}
		}

		for (Block b : blocks) {
			if (b.isTimeDependent() == false) {
				// Unreached blocks run at the base rate. Otherwise the larger of the two
				// propagated factors is taken. Example: srcSTF 2 and destSTF 4 gives factor 4.
				if (b.srcSTF == 0 && b.destSTF == 0) {
					b.setSampleTimeFactor(1);
				} else if (b.srcSTF > b.destSTF) {
					b.setSampleTimeFactor(b.srcSTF);
				} else {
					b.setSampleTimeFactor(b.destSTF);
				}
			}
		}

	}

	/**
	 * Propagates a factor upstream, keeping the smallest factor that reaches each block. A block
	 * is passed again only if the new factor is smaller than its stored one. Each pass lowers the
	 * value, so the walk also ends on feedback loops.
	 */
	private void setSourceSTF(Block block, int tsFact)
			throws Exception {

		boolean updateNextBlocks = false;

		// check if next blocks needs to be updated
		if (block.srcSTF > 0) {
			if (tsFact < block.srcSTF) {
				updateNextBlocks = true;
			}
		} else {
			updateNextBlocks = true;
		}

		if (updateNextBlocks == true) {
			if (block.isTimeDependent() == true) {
				// A time dependent block passes on its own factor, not the one arriving from
				// downstream.
				tsFact = block.getSampleTimeFactor();
			}

			block.srcSTF = tsFact;

			Block[] prevBlocks = block.getPreviousBlocks();
			for (Block prevBlock : prevBlocks) {
				setSourceSTF(prevBlock, tsFact);
			}
		}

	}

	/**
	 * Same rule as setSourceSTF, walking downstream through getNextBlocks and storing destSTF.
	 */
	private void setDestinationSTF(Block block, int tsFact) throws Exception {

		boolean updateNextBlocks = false;

		// check if next blocks needs to be updated
		if (block.destSTF > 0) {
			if (tsFact < block.destSTF) {
				updateNextBlocks = true;
			}
		} else {
			updateNextBlocks = true;
		}

		if (updateNextBlocks == true) {

			if (block.isTimeDependent() == true) {
				tsFact = block.getSampleTimeFactor();
			}

			block.destSTF = tsFact;

			Block[] nextBlocks = block.getNextBlocks();
			for (Block nextBlock : nextBlocks) {
				setDestinationSTF(nextBlock, tsFact);
			}
		}

	}

	public Block[] getAllBlocks() {

		List<Block> allBlocks = new ArrayList<>();

		allBlocks.addAll(inportBlocks);
		allBlocks.addAll(outportBlocks);
		allBlocks.addAll(blocks);

		return allBlocks.toArray(new Block[allBlocks.size()]);

	}

	public Block[] getSinks() {

		Block[] blocks = getAllBlocks();

		ArrayList<Block> tmpSinks = new ArrayList<Block>();
		MaskOutport[] maskOutports;
		boolean connected;

		for (Block block : blocks) {

			connected = false;

			maskOutports = block.getMask().getMaskOutports();

			for (MaskOutport maskOutport : maskOutports) {
				connected |= maskOutport.isConnected();
			}

			// A sink has at least one inport and either no outports or none of them connected.
			if (block.getMask().getMaskInports().length > 0
					&& (maskOutports.length == 0 || connected == false)) {
				tmpSinks.add(block);
			}
		}

		Block[] sinks = tmpSinks.toArray(new Block[tmpSinks.size()]);
		return sinks;

	}

	public Block[] getSources() {

		Block[] blocks = getAllBlocks();

		ArrayList<Block> tmpSrc = new ArrayList<Block>();

		for (Block block : blocks) {

			// A source has outports and no inports at all.
			if (block.getMask().getMaskOutports().length > 0
					&& block.getMask().getMaskInports().length == 0) {
				tmpSrc.add(block);
			}

		}

		Block[] sources = tmpSrc.toArray(new Block[tmpSrc.size()]);

		return sources;

	}

	/**
	 * Returns the MaskName without non-graphic characters (e.g. whitespaces)
	 * 
	 * @param block
	 * @return MaskName without all non-graphic characters
	 */
	private String getBlockMaskName(Block block) {

		// Removes every character that is not visible, spaces included. Example: "My Gain" becomes
		// "MyGain".
		return block.getMaskName()
				.replaceAll("[^\\p{Graph}]", "");

	}

	/**
	 * Assigns parameter identifiers. Control blocks come first, then inports, then outports, each
	 * group in sorted order, so the numbering is reproducible. Static identifiers are kept and
	 * skipped. Example: static {2, 3} and three other blocks gives 1, 4, 5, and the scope gets 6.
	 */
	public void updateParameterIdentifiers() throws Exception {

		logger.entry();

		List<Block> allBlocks = new ArrayList<Block>();
		List<Block> ctrlBlocks = new ArrayList<Block>(blocks);
		Collections.sort(ctrlBlocks);
		List<Block> inports = new ArrayList<Block>(inportBlocks);
		Collections.sort(inports);
		List<Block> outports = new ArrayList<Block>(outportBlocks);
		Collections.sort(outports);

		allBlocks.addAll(ctrlBlocks);
		allBlocks.addAll(inports);
		allBlocks.addAll(outports);

		Set<Integer> staticIdentifiers = new HashSet<Integer>();

		// check static Identifiers
		for (final Block block : allBlocks) {
			// Two blocks with the same static identifier are rejected before anything is
			// renumbered.
			if (block.isStaticParamId == true) {
				if (staticIdentifiers.add(block.getParameterId()) == false) {
					throw new Exception("Static Parameter Identifier conflict");
				}
			}
		}

		// Numbering starts at 1, so 0 is never given out. The END_ terminator entries of the
		// generated tables carry 0 in that field.
		int curParamId = 1;
		for (final Block block : allBlocks) {

			if (block.isStaticParamId == false) {

				while (staticIdentifiers.contains(curParamId) == true) {
					curParamId++;
				}

				logger.trace("ParamId: {} | MaskName: {}", curParamId,
						block.getMaskName());
				block.setParameterId(curParamId);
				curParamId++;

			}

		}

		// Set scope parameter identifier
		if (scopeUsed == true) {

			// The scope takes the next free identifier after all blocks. It is not stored on a
			// block, so the model keeps it in scopeParamIdentifier.
			while (staticIdentifiers.contains(curParamId) == true) {
				curParamId++;
			}

			scopeParamIdentifier = curParamId;
			curParamId++;
		}

		logger.exit();
	}

	private void writeUpdateFunctionHeader(CodeWriter writer, int tsFact)
			throws IOException {
		writer.writeCommentLine("X2C_Update for blocks with "
				+ Integer.toString(tsFact) + "*Ts", StringAlignment.left);
		writer.writeLine("void " + UPDATE_FUNCTION_NAME + "_"
				+ Integer.toString(tsFact) + "(void)", 0);
	}

	private void writeUpdatePrototype(CodeWriter writer, int tsFact)
			throws IOException {
		writer.writeLine("void " + UPDATE_FUNCTION_NAME + "_"
				+ Integer.toString(tsFact) + "(void);", StringAlignment.left);
	}

	private void writeInportParamIdMacro(CodeWriter writer) throws IOException {

		writer.writeLine("#define INPORT_PARAMID_TABLE \\", 0);

		List<IoBlock> tmp = new ArrayList<IoBlock>(inportBlocks);

		Collections.sort(tmp, new Comparator<IoBlock>() {

			@Override
			public int compare(IoBlock o1, IoBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(
						Integer.valueOf(o2.getParameterId()));
			}

		});

		Iterator<IoBlock> inports = tmp.iterator();

		while (inports.hasNext()) {

			IoBlock inport = inports.next();

			writer.write(
					"{ " + inport.getParameterId() + ", "
							+ inport.getDataType().getByteSize() + ", " + "&"
							+ getUniqueBlockName(inport) + " }", INDENT);

			if (inports.hasNext()) {
				writer.writeLine(", \\");
			}
			else {
				writer.writeLine("");
			}

		}

	}

	private void writeOutportParamIdMacro(CodeWriter writer)
			throws IOException {

		writer.writeLine("#define OUTPORT_PARAMID_TABLE \\", 0);

		List<IoBlock> tmp = new ArrayList<IoBlock>(outportBlocks);

		Collections.sort(tmp, new Comparator<IoBlock>() {

			@Override
			public int compare(IoBlock o1, IoBlock o2) {
				return Integer.valueOf(o1.getParameterId()).compareTo(
						Integer.valueOf(o2.getParameterId()));
			}

		});

		Iterator<IoBlock> outports = tmp.iterator();

		while (outports.hasNext()) {

			IoBlock outport = outports.next();

			writer.write(
					"{ " + outport.getParameterId() + ", "
							+ outport.getDataType().getByteSize() + ", " + "&"
							+ getUniqueBlockName(outport) + " }", INDENT);

			if (outports.hasNext()) {
				writer.writeLine(", \\");
			}
			else {
				writer.writeLine("");
			}

		}

	}

	private void writeBlockInitFunctionCalls(CodeWriter cw) throws IOException {

		cw.beginBox('*');
		cw.writeLine("Run Block Init Functions", StringAlignment.center);
		cw.endBox();

		for (ControlBlock block : getControlBlocks()) {

			cw.writeLine(block.getName() + "_"
					+ block.getUsedImplName() + "_"
					+ "Init" + "(&"
					+ getUniqueBlockName(block) + ");", INDENT);

		}

		if (scopeUsed) {

			cw.writeLine(Model.SCOPE_BLOCKNAME + "_"
				+ Model.SCOPE_IMPNAME + "_"
				+ "Init" + "(&"
				+ getScopeName() + ");", INDENT);

		}

	}

	private void writeParameterMacro(CodeWriter writer) throws IOException {

		writer.writeLine("#define PARAMETER_TABLE \\", 0);

		List<ControlBlock> tmp = new ArrayList<>(blocks);

		Collections.sort(tmp, new Comparator<ControlBlock>() {

			@Override
			public int compare(ControlBlock b1, ControlBlock b2) {
				return Integer.valueOf(b1.getParameterId()).compareTo(
						Integer.valueOf(b2.getParameterId()));
			}

		});

		Iterator<ControlBlock> ctrlBlocks = tmp.iterator();

		// generate parameter table entries
		while (ctrlBlocks.hasNext()) {

			ControlBlock block = ctrlBlocks.next();

			writer.write("{", INDENT);
			writer.write(block.getParameterId() + ", &"
					+ getUniqueBlockName(block));
			writer.write("}");

			if (ctrlBlocks.hasNext() || scopeUsed) {
				writer.writeLine(", \\");
			} else {
				// Write final line
				writer.writeLine("");
			}

		}

		// add scope to list
		if (scopeUsed) {

			writer.write("{", INDENT);
			writer.write(scopeParamIdentifier + ", &" + getScopeName());
			writer.writeLine("}");

		}

	}

	private void writeBlockInputsLinkage(CodeWriter cw) throws IOException {

		cw.beginBox('*');
		cw.writeLine("Link Block Inputs", StringAlignment.center);
		cw.endBox();
		cw.writeNewLine();

		Block maskOutportBlock;

		for (ControlBlock block : getControlBlocks()) {

			cw.writeCommentLine("Block " + getBlockMaskName(block),
					StringAlignment.left);

			for (MaskInport maskInport : block.getMask().getMaskInports()) {

				maskOutportBlock = maskInport.getConnectedOutport()
						.getDedicatedBlock();

				cw.writeLine(
						getUniqueBlockName(block) + "."
								+ maskInport.getName() + " =", INDENT);

				if (maskOutportBlock instanceof ControlBlock) {
					cw.writeLine("&"
							+ getUniqueBlockName(maskInport
									.getConnectedOutport().getDedicatedBlock())
							+ "."
							+ maskInport.getConnectedOutport().getName() + ";",
							INDENT * 2);
				} else if (maskOutportBlock instanceof IoBlock) {
					cw.writeLine(
							"&"
									+ getUniqueBlockName(maskInport
											.getConnectedOutport()
											.getDedicatedBlock()) + ";",
							INDENT * 2);
				} else {
					throw logger
							.throwing(
									Level.ERROR,
									new IllegalStateException("Block "
											+ maskOutportBlock.getMask()
													.getName()
											+ ": Invalid Block type"));
				}

			}

			cw.writeNewLine();

		}

	}

	private void writeOutportLinkage(CodeWriter cw) throws IOException {

		cw.beginBox('*');
		cw.writeLine("Link Outports", StringAlignment.center);
		cw.endBox();

		for (IoBlock block : getOutports()) {

			// Only the first inport of an outport block is linked.
			MaskInport maskInport = block.getMask().getMaskInports()[0];
			MaskOutport connOutport = maskInport.getConnectedOutport();
			Block connBlock = connOutport.getDedicatedBlock();

			cw.writeLine(getUniqueBlockName(block) + " =", INDENT);

			String connName;
			// An IoBlock is a variable of its own, while a control block output is a member of the
			// block variable.
			if (connBlock instanceof IoBlock) {
				connName = getUniqueBlockName(connBlock);
			} else {
				connName = getUniqueBlockName(connBlock) + "."
						+ connOutport.getName();
			}

			cw.writeLine("&" + connName + ";", INDENT * 2);

		}

	}

	private void writeMaskParameterVariables(CodeWriter writer, int pos)
			throws IOException {

		boolean headerWritten = false;

		for (ControlBlock block : getControlBlocks()) {
			if (block.isCoT == true && block.getMask().hasParameters()) {

				// Write header before first entry
				if (!headerWritten) {
					writer.writeCommentLine("Mask Parameter variables", pos);
					headerWritten = true;
				}

				CConversion conv = new CConversion(
						block.getUsedImplementation());

				// Write structure variable
				writer.writeLine("static " + conv.getMaskParamTypeName() + " "
						+ getMaskParamVariableName(block) + ";", pos);

				logger.debug("Adding static Mask Parameter variable {}, type {}",
						getMaskParamVariableName(block),
						conv.getMaskParamTypeName());

			}
		}

	}

	private void writeMaskParameterIncludes(CodeWriter writer, int pos)
			throws IOException {

		Set<CConversion> conversions = new HashSet<>();

		for (ControlBlock block : getControlBlocks()) {
			if (block.isCoT == true && block.getMask().hasParameters()) {
				conversions
				.add(new CConversion(block.getUsedImplementation()));
				logger.debug("Adding C converstion for block {}",
						block.getMaskName());
			}
		}

		if (!conversions.isEmpty()) {
			writer.writeCommentLine(
					"Mask Parameter includes (Conversion-on-Target blocks)",
					pos);
		}

		for (CConversion conversion : conversions) {

			writer.writeLine(
					"#include \"" + conversion.getHeaderFileName() + "\"", pos);

		}

	}

	private void writeMaskParameterMacro(CodeWriter writer, int pos)
			throws IOException {

		// Keyed by parameter identifier. The keys are sorted below, so the table lists entries in
		// ascending identifier order.
		HashMap<Integer, ControlBlock> blocks = new HashMap<>();

		for (ControlBlock block : getControlBlocks()) {
			if (block.isCoT == true) {
				blocks.put(block.getParameterId(), block);
				logger.debug("Adding block {} with Parameter ID {}",
						block.getUniqueId(), block.getParameterId());
			}
		}

		Object[] ids = blocks.keySet().toArray();

		Arrays.sort(ids);

		writer.writeCommentLine("Mask Parameter identifier table", pos);
		writer.writeLine("#define END_MASKPARAMID_TABLE "
				+ "{ 0, (void*)0, (void*)0, (tSaveMaskParameter)0, (tLoadMaskParameter)0 }",
				pos);
		writer.writeLine("static const tMaskParameterEntry maskParamIdTable[] = {", pos);

		String saveFncName;
		String loadFncName;
		String mpName;

		for (Object id : ids) {

			ControlBlock block = blocks.get(id);
			CConversion conv = new CConversion(
					block.getUsedImplementation());

			// A Conversion-on-Target block without mask parameters gets the common save and load
			// functions and a null parameter pointer.
			if (block.getMask().hasParameters()) {
				saveFncName = conv.getSaveFunctionName();
				loadFncName = conv.getLoadFunctionName();
				mpName = "&" + getMaskParamVariableName(block);
			} else {
				saveFncName = "Common_SaveMP";
				loadFncName = "Common_LoadMP";
				mpName = "(void*)0";
			}

			writer.writeLine("{ "
					+ id
					+ ", &"
					+ getUniqueBlockName(block)
					+ ", "
					+ mpName + ", " + "(tSaveMaskParameter)" + saveFncName
					+ ", " + "(tLoadMaskParameter)" + loadFncName + " }, ",
					pos + INDENT);

		}

		writer.writeLine("END_MASKPARAMID_TABLE", pos + INDENT);
		writer.writeLine("};", pos);

	}

	private void writeInitTables(CodeWriter writer, int indent)
			throws IOException {

		writer.writeCommentLine("Initialize TableStruct tables", indent);
		writer.writeLine("TableStruct->" + "TFncTable = "
				+ BLOCKFCTS_NAME + ";", indent);
		writer.writeLine("TableStruct->" + "TParamTable = "
				+ PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->" + "inportParamTable = "
				+ INPORT_PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->" + "outportParamTable = "
				+ OUTPORT_PARAMID_NAME + ";", indent);
		writer.writeLine("TableStruct->" + "maskParameterTable = "
				+ MASKPARAMID_NAME + ";", indent);

	}

	private void writeTables(CodeWriter writer) throws IOException {

		String tagEndBlockFunctions;
		String tagEndParameterTable;

		writer.writeCommentLine("Block function table", 0);

		// create macro for block end tag
		tagEndBlockFunctions = "END_BLOCKFUNCTIONS";
		writer.writeLine("#define "
				+ tagEndBlockFunctions
				+ " { (uint16)0, (void (*)(void*))0, (void (*)(void*))0, \\", 0);
		writer.writeLine(
				"(tLoadImplementationParameter)0, (tSaveImplementationParameter)0, (void* (*)(const void*, uint16))0 }",
				INDENT);

		// generate blockfunction table
		writer.writeLine("const " + BLOCKFCTS_TYPE + " " + BLOCKFCTS_NAME
				+ "[] = {", 0);
		writer.writeLine("FUNCTIONS,", INDENT);
		writer.writeLine(tagEndBlockFunctions, INDENT);
		writer.writeLine("};", 0);

		writer.writeNewLine();
		writer.writeCommentLine("Parameter identifier table", 0);

		// generate parameter id table end tag
		tagEndParameterTable = "END_PARAMETERTABLE";
		writer.writeLine("#define " + tagEndParameterTable
				+ " { (uint16)0, (void*)0 }", 0);

		// Generate parameter id table
		writer.writeLine("const " + PARAMID_TYPE + " " + PARAMID_NAME + "[] = {",
				0);
		writer.writeLine("PARAMETER_TABLE,", INDENT);
		writer.writeLine(tagEndParameterTable, INDENT);
		writer.writeLine("};", 0);

		// Generate Inport parameter ID table
		writer.writeNewLine();
		writer.writeCommentLine("Inport Parameter identifier table", 0);
		// END_PARAMID_IO_TABLE is defined once here and also ends the outport table, so this
		// define must come before both tables.
		writer.writeLine("#define END_PARAMID_IO_TABLE "
				+ "{ 0, 0, (void*)0 }", 0);
		writer.writeLine("const " + IOPARAMID_TYPE + " "
				+ INPORT_PARAMID_NAME + "[] = {", 0);

		// INPORT_PARAMID_TABLE is defined in the header only when inports exist, and it is
		// referenced here under the same condition.
		if (inportBlocks.size() > 0) {
			writer.writeLine("INPORT_PARAMID_TABLE, ", INDENT);
		}

		writer.writeLine("END_PARAMID_IO_TABLE", INDENT);
		writer.writeLine("};", 0);

		// Generate Outport parameter ID table
		writer.writeNewLine();
		writer.writeCommentLine("Outport Parameter identifier table", 0);
		writer.writeLine("const " + IOPARAMID_TYPE + " "
				+ OUTPORT_PARAMID_NAME + "[] = {", 0);

		if (outportBlocks.size() > 0) {
			writer.writeLine("OUTPORT_PARAMID_TABLE, ", INDENT);
		}

		writer.writeLine("END_PARAMID_IO_TABLE", INDENT);
		writer.writeLine("};", 0);

		// Generate Mask parameter ID table
		writeMaskParameterMacro(writer, 0);

	}

	private static String getMaskParamVariableName(final ControlBlock block) {
		// "/" is replaced so the unique id becomes a valid C identifier. Example: "sub/Gain"
		// becomes "mp_sub_Gain".
		return "mp_" + block.getUniqueId().replace("/", "_");
	}

	private void writeMaskParameterInitialization(CodeWriter cw,
			final int pos) throws IOException {

		cw.writeCommentLine("Initialize Mask parameter structures", pos);

		for (ControlBlock block : getControlBlocks()) {

			if (block.isCoT == true) {

				final String varName = getMaskParamVariableName(block);

				for (final MaskParameter param : block.getMask()
						.getParameters()) {

					final MaskDataType type = param.getMaskDataType();
					final String value = param.getValue();
					final String name = param.getName();

					if (type instanceof MaskDouble) {

						// Only scalar numeric mask parameters are supported. For arrays a #error
						// is emitted, so the C build stops.
						if (((TNumeric) param.getMaskDataType().getData())
								.isScalar() == true) {
							cw.writeLine(varName + "." + name + " = "
									+ "(float64)" + value + ";", pos);
						} else {
							cw.writeLine("#error ARRAYS CURRENTLY NOT SUPPORTED - "
							+
							"PLEASE DISABLE CONVERSION-ON-TARGET FOR BLOCK: "
							+ block.getMaskName(), pos);
						}

					} else if (type instanceof MaskComboBox) {

						// A combo box is stored as its index in uint8, with the chosen text kept
						// as a C comment.
						int index = ((MaskComboBox) type).getValueIndex();

						cw.writeLine(varName + "." + name + " = " + "(uint8)"
								+ index + "; /* " + value + " */", pos);

					} else {
						logger.error(
								"Invalid type {} in mask parameter {} in block {}",
								type.getMaskDataTypeName(), name,
								block.getMaskName());
						throw new IllegalStateException(
								"Invalid Mask parameter data type");
					}

				}

			}

		}
	}

	private void writeInportInitialization(CodeWriter cw) throws IOException {

		cw.beginBox('*');
		cw.writeLine("Initialize Inports", StringAlignment.center);
		cw.endBox();

		for (IoBlock inport : getInports()) {

			// BOOL inports start as false and all other types as zero cast to the port type.
			if (inport.getDataType() == ControllerDataType.BOOL) {
				cw.writeLine(getUniqueBlockName(inport) + " = " + "false;");
			} else {
				cw.writeLine(getUniqueBlockName(inport) + " = " + "("
						+ inport.getDataType().getName() + ")0;");
			}
		}

	}

	private void writeMaskParameterInitFunctions(CodeWriter cw, int pos)
			throws IOException {

		cw.writeCommentLine(
				"Initialize Implementation parameters of Conversion-on-Target blocks",
				pos);

		for (ControlBlock block : getControlBlocks()) {

			if (block.isCoT && block.getMask().hasParameters()
					&& block.getUsedImplementation().hasSaveFunction()) {

				CConversion conv = new CConversion(
						block.getUsedImplementation());

				cw.writeLine(conv.getInitFunctionName() + "(&"
						+ getUniqueBlockName(block) + ", &"
						+ getMaskParamVariableName(block) + ");", pos);

			}

		}

	}

	private void writeMaskParameterBufferVariables(CodeWriter cw, int pos)
			throws IOException {

		boolean cotUsed = false;

		TargetResources resources = new TargetResources();

		for (ControlBlock block : getControlBlocks()) {

			if (block.isCoT) {

				resources = resources.merge(new TargetResources(block));

				cotUsed = true;

			}

		}

		if (cotUsed) {

			// The byte counts are rounded up to whole uint64 words. Example: 20 bytes need
			// ceil(2.5) = 3 words.
			int mpSize64 = (int) Math.ceil(resources.maxMaskParamBufferSize / 8.0);
			int ipSize64 = (int) Math.ceil(resources.maxImpParamBufferSize / 8.0);
			int saveSize = resources.maxSaveFncBufferSize;

			cw.writeCommentLine("Conversion-on-Target buffers", pos);
			cw.writeLine("uint64 MaskParamBuffer[" + mpSize64 + "];", pos);
			cw.writeLine("uint64 ImplParamBuffer[" + ipSize64 + "];", pos);
			cw.writeLine("uint8 SaveFncDataBuffer[" + saveSize + "];", pos);

		}

	}

	private void writeStructure(CodeWriter cw, final int pos)
			throws IOException {

		// Write block I/O structures

		cw.beginBox('*');
		cw.writeLine("Model structure definition", StringAlignment.center);
		cw.endBox();

		cw.writeLine("struct " + MODEL_STRUCTTYPE + " {", pos);

		blockRoot.writeCStruct(cw, pos + INDENT, INDENT);

		// An empty port tree is replaced by a comment, so no empty member is written into the
		// struct.
		if (inportBlocks.isEmpty()) {
			cw.writeCommentLine("No Inports in Model", pos + INDENT);
		} else {
			inportRoot.writeCStruct(cw, pos + INDENT, INDENT);
		}

		if (outportBlocks.isEmpty()) {
			cw.writeCommentLine("No Outports in Model", pos + INDENT);
		} else {
			outportRoot.writeCStruct(cw, pos + INDENT, INDENT);
		}

		cw.writeLine("};", pos);

	}

	private static String getUnconnectedMessage(Block block, MaskInport inport) {
		return "Inport '" + inport.getName() + "' of block '" + block.getUniqueId()
				+ "' is not connected";
	}

	private String getUniqueBlockName(Block block) {
		return ModelUtils.getUniqueBlockName(block, structureEnabled);
	}


	/**
	 * Exports the block name of a block
	 * @param block the block of which the name should be extracted from
	 * @return a string containing the block name as C name
	 */
	static String getBlockName(final Block block) {

		// Subsystem names and the mask name are joined with "_" before C name conversion. Example:
		// systems ["a", "b"] and "Gain" give "a_b_Gain".
		List<String> sysNames = block.getSystem().asSystemNames(true);

		String name;

		if (sysNames.isEmpty()) {
			name = block.getMaskName();
		} else {
			name = Utils.joinString("_",
					block.getSystem().asSystemNames(true));
			name += "_" + block.getMaskName();
		}

		return Utils.getCName(name);

	}

	private String getScopeName() {

		// In structure mode the scope is x2cScope. In flat mode it is "T" + "Scope", matching the
		// flat per-block variable names.
		if (structureEnabled) {
			return Model.SCOPE_VARNAME;
		} else {
			return "T" + Model.SCOPE_BLOCKNAME;
		}

	}

	@Override
	public String toString() {
		return name;
	}
}
