/*
 * Block is the abstract base that reads and writes a block's library definition and the per-model
 * state written into model files. A definition is loaded in two passes: loadBlockXML first opens
 * the file only to read the root's Type attribute and pick the subclass through createBlock, then
 * readBlockXml parses it fully through readDefinition. readDefinition reads the common attributes,
 * an optional Description and License, and the Mask, then calls the subclass hooks, which are
 * empty here. In a model file, data2xml writes only the library reference, the instance attributes
 * and the mask. xml2data reads that back into a block whose definition is already loaded, so it
 * must run after loadBlockXML. The remaining fields hold ordering flags, sample time factor,
 * parameter id and address that other code sets while processing a model.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of all blocks: identity and mask from the library definition, and the state a block has in
 * a model (system, connections, execution order, sample time factor, parameter id, address).
 * A library definition is one XML file &lt;Library&gt;/&lt;Lib&gt;/XML/&lt;Block&gt;.xml whose root element
 * "Block" names the class (ControlBlock or IoBlock) in its Type attribute.
 */
public abstract class Block implements Serializable, Comparable<Block>
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(Block.class);

	/** Where the definition comes from: the installation library or a project's own library */
	public enum LibraryType { INTERNAL, EXTERNAL }

	/**
	 * Package-private names shared with BlockFactory and the subclasses, so model and definition
	 * files use the same element and attribute spelling.
	 */
	static final String XML_BLOCK = "Block";
	static final String XML_TYPE = "Type";
	static final String XML_LIBRARY = "Library";
	static final String XML_NAME = "Name";

	// Definition
	protected String name = "";
	protected String libraryName = "";
	protected int id;
	protected String prompt = "";
	protected String description = "";
	protected String author = "";
	protected String revision = "";
	/**
	 * Both dates start as today's date from the constructor; readDefinition keeps that value when
	 * the file lacks the attribute.
	 */
	protected String dateCreated;
	protected String dateLastChanged;
	protected String texFileName = "";
	protected boolean directFeedThrough = true;
	/**
	 * Stays null until a License element is read or getLicense fills in the default;
	 * writeDefinition tests this field, not getLicense, so a block without one writes no License
	 * element.
	 */
	BlockLicense license;
	protected Mask mask;

	/** File the definition was loaded from, null for a new block */
	public File xmlFile;
	/**
	 * Recomputed by readBlockXml from the file location; a block that was never read keeps
	 * INTERNAL.
	 */
	private LibraryType libraryType = LibraryType.INTERNAL;

	// Model state
	XSystem system;
	private Model model;
	private int order;
	/**
	 * hasOrder and isOrdered are both set by setOrder and cleared by resetOrder, but isOrdered is
	 * public and can be changed on its own.
	 */
	private boolean hasOrder;
	private boolean visited;
	private boolean finished;
	public boolean isOrdered;
	/**
	 * Used only when the mask has no usable ts_fact parameter; see getSampleTimeFactor.
	 */
	private int sampleTimeFactor = 1;
	public int srcSTF;
	public int destSTF;
	public boolean isStaticParamId;
	private int parameterId;
	private long address;

	protected Block()
	{
		// setMask at the end guarantees that mask is never null and that it points back at this
		// block.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		dateCreated = today;
		dateLastChanged = today;
		setMask(new Mask());
	}

	// ---------------------------------------------------------------- loading and saving

	/**
	 * Loads a block definition from the installation library, or from a library path known to the
	 * library manager.
	 * @param libName library name, e.g. "General"
	 * @param blockName block name, the file name without ".xml"
	 */
	public static Block loadBlockXML(String libName, String blockName) throws Exception
	{
		// The installation library's XML directory for libName is tried first, and the library
		// manager only when that file is missing. As a result, an installation block shadows an
		// added-path block of the same name.
		File file = new File(LibraryUtils.getXmlDirectory(libName), blockName + ".xml");
		if (!file.isFile())
		{
			File other = X2cLibraryManager.getInstance().getBlockFile(libName, blockName);
			if (other != null)
				file = other;
		}
		// Checked again because the manager returns null for an unknown block; the message then
		// shows the installation path that was tried.
		if (!file.isFile())
			throw new Exception("Block '" + libName + "." + blockName + "' not found (" + file + ")");
		return loadBlockXML(file.getPath());
	}

	/**
	 * Loads a block definition file; the root element decides the class.
	 */
	public static Block loadBlockXML(String xmlFilePath) throws Exception
	{
		String type;
		// First pass: read only the root Type attribute, then close, since the subclass is unknown
		// until then.
		try (InputStream in = new FileInputStream(xmlFilePath))
		{
			XMLStreamReader reader = createReader(in);
			type = reader.getAttributeValue(null, XML_TYPE);
			reader.close();
		}
		Block block = createBlock(type);
		// A missing Type attribute also lands here, because createBlock compares with equals and
		// returns null for null.
		if (block == null)
			throw new Exception("Invalid block type '" + type + "' in " + xmlFilePath);
		block.readBlockXml(xmlFilePath);
		return block;
	}

	/**
	 * Types are matched against the simple class names that writeDefinition and data2xml write
	 * through getClass().getSimpleName(), so writing and reading back select the same subclass.
	 */
	static Block createBlock(String type)
	{
		if (ControlBlock.class.getSimpleName().equals(type))
			return new ControlBlock();
		if (IoBlock.class.getSimpleName().equals(type))
			return new IoBlock();
		return null;
	}

	/**
	 * Reader positioned on the root element. Whitespace, comments and processing instructions are
	 * dropped, because all readers step through the elements by position.
	 */
	static XMLStreamReader createReader(InputStream in) throws XMLStreamException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// The filter drops whitespace-only text events, so readers can step element to element
		// with next(). Side effect: a Description made only of spaces or newlines reads back as an
		// empty string.
		XMLStreamReader reader = factory.createFilteredReader(factory.createXMLStreamReader(in, "UTF-8"),
				r -> !(r.isWhiteSpace() || r.getEventType() == XMLStreamConstants.COMMENT
						|| r.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION));
		// Skips the document start and anything else before the root, leaving the reader on the
		// root start tag that readDefinition checks.
		while (!reader.isStartElement())
			reader.next();
		return reader;
	}

	/** Reads this block's definition from a library XML file */
	public void readBlockXml(String xmlFilePath) throws Exception
	{
		File file = new File(xmlFilePath);
		try (InputStream in = new FileInputStream(file))
		{
			XMLStreamReader reader = createReader(in);
			this.xmlFile = file;
			readDefinition(reader);
			reader.close();
		}
		// Fallback follows the layout <Library>/<Lib>/XML/<Block>.xml: for
		// .../Library/General/XML/Gain.xml the grandparent directory gives "General".
		if (libraryName == null || libraryName.isEmpty())
			libraryName = file.getAbsoluteFile().getParentFile().getParentFile().getName();
		File libRoot = LibraryUtils.getLibraryRootDirectory();
		// The separator is appended so that a sibling directory sharing the prefix does not count.
		// For example, with root /opt/Library, a file under /opt/LibraryExtra is EXTERNAL.
		libraryType = file.getCanonicalPath().startsWith(libRoot.getCanonicalPath() + File.separator)
				? LibraryType.INTERNAL : LibraryType.EXTERNAL;
	}

	/** Writes this block's definition as a library XML file */
	public void writeBlockXml(String xmlFilePath) throws Exception
	{
		File file = new File(xmlFilePath);
		// Missing parent directories are created; an existing file is overwritten.
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writeDefinition(writer);
			writer.writeEndDocument();
			writer.close();
		}
		// Updated only after the write finished without an exception.
		this.xmlFile = file;
	}

	/** Definition element: reader on the Block start tag, returns on its end tag */
	void readDefinition(XMLStreamReader reader) throws Exception
	{
		if (!reader.isStartElement() || !XML_BLOCK.equals(reader.getLocalName()))
			throw new Exception("Error parsing XML file!");
		// Name has no default and becomes null when absent; a missing Library attribute keeps the
		// current libraryName, which readBlockXml later derives from the path.
		name = reader.getAttributeValue(null, XML_NAME);
		libraryName = attr(reader, XML_LIBRARY, libraryName);
		String strId = reader.getAttributeValue(null, "Id");
		// A missing Id gives 0; a non-numeric Id throws NumberFormatException.
		id = strId == null ? 0 : Integer.parseInt(strId);
		prompt = attr(reader, "Prompt", "");
		author = attr(reader, "Author", "");
		revision = attr(reader, "Revision", "");
		dateCreated = attr(reader, "DateCreated", dateCreated);
		dateLastChanged = attr(reader, "DateLastChanged", dateLastChanged);
		texFileName = attr(reader, "TexFileName", "");
		// Missing means true; otherwise only "true" (any case) gives true, so a value such as
		// "yes" gives false.
		directFeedThrough = Boolean.parseBoolean(attr(reader, "DirectFeedThrough", "true"));
		readDefinitionAttributes(reader);
		// Moves to the first child. Description and License are optional but must come in this
		// order, before the required Mask; each readText returns on its end tag, so the following
		// next() reaches the next sibling.
		reader.next();
		if (reader.isStartElement() && reader.getLocalName().equals("Description"))
		{
			description = readText(reader);
			reader.next();
		}
		if (reader.isStartElement() && reader.getLocalName().equals("License"))
		{
			// An empty License text is resolved by BlockLicense.getLicense to the template of that
			// name, which undoes the text omission in writeDefinition.
			license = BlockLicense.getLicense(reader.getAttributeValue(null, XML_NAME), readText(reader));
			reader.next();
		}
		// The freshly read mask replaces the constructor's empty one; setMask links it back to
		// this block.
		Mask newMask = new Mask();
		newMask.readFromXml(reader);
		setMask(newMask);
		// After the Mask end tag: the base hook reads nothing, so a plain Block definition must
		// end directly after the Mask, since the Block end tag check below follows.
		reader.next();
		readDefinitionElements(reader);
		if (!reader.isEndElement() || !XML_BLOCK.equals(reader.getLocalName()))
			throw new Exception("Error parsing XML file!");
	}

	void writeDefinition(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement(XML_BLOCK);
		writer.writeAttribute(XML_TYPE, getClass().getSimpleName());
		writer.writeAttribute(XML_NAME, name);
		writer.writeAttribute(XML_LIBRARY, libraryName);
		writer.writeAttribute("Id", String.valueOf(id));
		writer.writeAttribute("Prompt", prompt);
		writer.writeAttribute("Author", author);
		writer.writeAttribute("Revision", revision);
		writer.writeAttribute("DateCreated", dateCreated);
		writer.writeAttribute("DateLastChanged", dateLastChanged);
		writer.writeAttribute("TexFileName", texFileName);
		writer.writeAttribute("DirectFeedThrough", String.valueOf(directFeedThrough));
		writeDefinitionAttributes(writer);
		writer.writeStartElement("Description");
		writer.writeCharacters(description);
		writer.writeEndElement();
		if (license != null)
		{
			writer.writeStartElement("License");
			writer.writeAttribute(XML_NAME, license.getName());
			// Template text is left out and only the name written; reading an empty text brings
			// the template back.
			if (!license.isTemplate())
				writer.writeCharacters(license.getText());
			writer.writeEndElement();
		}
		mask.writeToXml(writer);
		writeDefinitionElements(writer);
		writer.writeEndElement();
	}

	void readDefinitionAttributes(XMLStreamReader reader) throws Exception
	{
	}

	void writeDefinitionAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	/** Elements after the Mask; the reader must end on the Block end tag */
	void readDefinitionElements(XMLStreamReader reader) throws Exception
	{
	}

	void writeDefinitionElements(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	/**
	 * Attribute value, or defaultValue when the attribute is absent; an empty attribute is
	 * returned as the empty string.
	 */
	static String attr(XMLStreamReader reader, String attrName, String defaultValue)
	{
		String val = reader.getAttributeValue(null, attrName);
		return val == null ? defaultValue : val;
	}

	/** Text of the current element; returns on its end tag */
	static String readText(XMLStreamReader reader) throws XMLStreamException
	{
		// Concatenates character events up to the first end tag, so the element is expected to
		// hold text only.
		StringBuilder sb = new StringBuilder();
		reader.next();
		while (!reader.isEndElement())
		{
			if (reader.isCharacters())
				sb.append(reader.getText());
			reader.next();
		}
		return sb.toString();
	}

	/**
	 * Writes the block as part of a model: the library reference, the model state and the mask
	 * with its values and links. BlockFactory reads it back.
	 */
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException
	{
		// Name here is the library block name, not the instance name (that lives in the Mask
		// element); BlockFactory uses Library and Name to load the definition before calling
		// xml2data.
		writer.writeStartElement(XML_BLOCK);
		writer.writeAttribute(XML_TYPE, getClass().getSimpleName());
		writer.writeAttribute(XML_LIBRARY, libraryName);
		writer.writeAttribute(XML_NAME, name);
		writer.writeAttribute("ParameterId", String.valueOf(parameterId));
		writer.writeAttribute("StaticParameterId", String.valueOf(isStaticParamId));
		writer.writeAttribute("SampleTimeFactor", String.valueOf(sampleTimeFactor));
		writeInstanceAttributes(writer);
		mask.writeToXml(writer);
		writeInstanceElements(writer);
		writer.writeEndElement();
	}

	/** Model state: reader on the Block start tag of a model file, returns on its end tag */
	void xml2data(XMLStreamReader reader) throws Exception
	{
		// Defaults match the field defaults: ParameterId 0 and SampleTimeFactor 1, while a missing
		// StaticParameterId parses as false.
		parameterId = Integer.parseInt(attr(reader, "ParameterId", "0"));
		isStaticParamId = Boolean.parseBoolean(reader.getAttributeValue(null, "StaticParameterId"));
		sampleTimeFactor = Integer.parseInt(attr(reader, "SampleTimeFactor", "1"));
		readInstanceAttributes(reader);
		reader.next();
		// The model's mask, with its instance values and links, replaces the library mask loaded
		// with the definition.
		Mask newMask = new Mask();
		newMask.readFromXml(reader);
		setMask(newMask);
		reader.next();
		readInstanceElements(reader);
		// Subclass hooks must leave the reader on the Block end tag; BlockFactory then steps past
		// it.
		if (!reader.isEndElement() || !XML_BLOCK.equals(reader.getLocalName()))
			throw new Exception("Error parsing XML file!");
	}

	void readInstanceAttributes(XMLStreamReader reader) throws Exception
	{
	}

	void writeInstanceAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	void readInstanceElements(XMLStreamReader reader) throws Exception
	{
	}

	void writeInstanceElements(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	// ---------------------------------------------------------------- definition

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLibraryName()
	{
		return libraryName;
	}

	public void setLibraryName(String libraryName)
	{
		this.libraryName = libraryName;
	}

	public LibraryType getLibraryType()
	{
		return libraryType;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getRevision()
	{
		return revision;
	}

	public void setRevision(String revision)
	{
		this.revision = revision;
	}

	public String getDateCreated()
	{
		return dateCreated;
	}

	public String getDateLastChanged()
	{
		return dateLastChanged;
	}

	public String getTexFileName()
	{
		return texFileName;
	}

	public void setTexFileName(String texFileName)
	{
		this.texFileName = texFileName;
	}

	public boolean isDirectFeedThrough()
	{
		return directFeedThrough;
	}

	public void setDirectFeedThrough(boolean directFeedThrough)
	{
		this.directFeedThrough = directFeedThrough;
	}

	/** Licence of the block; blocks without one get the first template */
	public BlockLicense getLicense()
	{
		// Filled lazily and then kept, so later calls return the same object.
		if (license == null)
			license = BlockLicense.getDefault();
		return license;
	}

	public void setLicense(BlockLicense license)
	{
		this.license = license;
	}

	public Mask getMask()
	{
		return mask;
	}

	public void setMask(Mask mask)
	{
		this.mask = mask;
		// The back link is what getDedicatedBlock on the mask and its ports returns, which
		// getNextBlocks relies on.
		mask.setDedicatedBlock(this);
	}

	/** Instance name of the block in a model (the mask name) */
	public String getMaskName()
	{
		return mask.getName();
	}

	public void setMaskName(String maskName)
	{
		mask.setName(maskName);
	}

	public String getMaskNameCCode()
	{
		return Utils.getCName(getMaskName());
	}

	public int getInportSize()
	{
		return mask.getMaskInports().length;
	}

	public int getOutportSize()
	{
		return mask.getMaskOutports().length;
	}

	public boolean isInport(String portName)
	{
		for (String curName : mask.getMaskInportNames())
			if (curName.equals(portName))
				return true;
		return false;
	}

	public boolean isOutport(String portName)
	{
		for (String curName : mask.getMaskOutportNames())
			if (curName.equals(portName))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- model state

	public Model getModel()
	{
		return model;
	}

	public void setModel(Model model)
	{
		this.model = model;
	}

	public XSystem getSystem()
	{
		return system;
	}

	/** Path of the block in the model, e.g. "blocks/sub/Gain" */
	public String getUniqueId()
	{
		return getUniqueId(false);
	}

	public String getUniqueId(boolean excludeRoot)
	{
		// A block outside any system, or in a system whose id is empty, is named by its mask name
		// alone; otherwise it is the system id, UNIQUE_SEP, then the mask name.
		if (system == null)
			return getMaskName();
		String sys = system.getUniqueId(excludeRoot);
		return sys.isEmpty() ? getMaskName() : sys + XSystem.UNIQUE_SEP + getMaskName();
	}

	public void resetOrder()
	{
		// Clears all ordering flags so a new ordering pass starts from scratch.
		order = 0;
		hasOrder = false;
		visited = false;
		finished = false;
		isOrdered = false;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public boolean hasOrder()
	{
		return hasOrder;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
		// Assigning an order always marks the block as ordered, even for order 0, so hasOrder
		// distinguishes "order 0" from "not ordered".
		hasOrder = true;
		isOrdered = true;
	}

	/** A block is time dependent when its mask has the sample time factor parameter "ts_fact" */
	public boolean isTimeDependent()
	{
		return mask.isMaskParameter("ts_fact");
	}

	public int getSampleTimeFactor()
	{
		if (isTimeDependent())
		{
			try
			{
				// The ts_fact text is parsed as a double and truncated. For example, "2.7" gives
				// 2, while "0" or "-3" give 1. Text that does not parse is logged and the stored
				// field is returned.
				int fact = Double.valueOf(mask.getMaskParameter("ts_fact").getValue()).intValue();
				return fact > 0 ? fact : 1;
			}
			catch (Exception e)
			{
				logger.catching(e);
			}
		}
		return sampleTimeFactor;
	}

	public void setSampleTimeFactor(int sampleTimeFactor) throws Exception
	{
		this.sampleTimeFactor = sampleTimeFactor;
		// Keeps ts_fact and the field in step, so the getter returns the same factor either way.
		if (isTimeDependent())
			mask.getMaskParameter("ts_fact").setValue(String.valueOf(sampleTimeFactor));
	}

	public void resetSampleTimeFactor()
	{
		// Resets only the field; for a time-dependent block getSampleTimeFactor still reports
		// ts_fact.
		sampleTimeFactor = 1;
	}

	/** Blocks feeding this block's inports */
	public Block[] getPreviousBlocks()
	{
		// The set removes duplicates: two inports fed by the same block give one entry, in
		// first-seen order; unconnected inports are skipped.
		Set<Block> prev = new LinkedHashSet<Block>();
		for (MaskInport inport : mask.getMaskInports())
			if (inport.getConnectedBlock() != null)
				prev.add(inport.getConnectedBlock());
		return prev.toArray(new Block[prev.size()]);
	}

	/** Blocks fed by this block's outports */
	public Block[] getNextBlocks()
	{
		Set<Block> next = new LinkedHashSet<Block>();
		for (MaskOutport outport : mask.getMaskOutports())
			for (MaskInport inport : outport.getConnectedInports())
				if (inport.getDedicatedBlock() != null)
					next.add(inport.getDedicatedBlock());
		return next.toArray(new Block[next.size()]);
	}

	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId(int parameterId)
	{
		this.parameterId = parameterId;
	}

	/** Fixes the parameter id, so the model does not renumber it */
	public void setStaticParamId(int parameterId)
	{
		this.parameterId = parameterId;
		// Sets the id and marks it static in one step; clearStaticParamId keeps the id and only
		// drops the mark.
		isStaticParamId = true;
	}

	public void clearStaticParamId()
	{
		isStaticParamId = false;
	}

	public long getAddress()
	{
		return address;
	}

	public void setAddress(long address)
	{
		this.address = address;
	}

	@Override
	public int compareTo(Block other)
	{
		// Ordered by unique id, so two blocks with the same path compare as equal.
		return getUniqueId().compareTo(other.getUniqueId());
	}

	@Override
	public String toString()
	{
		return getMaskName();
	}

}
