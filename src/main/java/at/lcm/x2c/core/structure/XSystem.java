package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class for the x2c system, which contains sub systems and blocks.
 * The name must be unique.
 */
public class XSystem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Separator for unique id of the system. 
	 * e.g.: sys1/subsys2/subsubsys1
	 */
	public static final String UNIQUE_SEP = "/";
	
	/**
	 * Separator for unique names in c code
	 */
	static final String UNIQUE_C_SEP = ".";
	
	/**
	 * Prefix for blocks
	 */
	static final char PREFIX_BLOCK = 'b';
	
	/**
	 * Prefix for subsystems
	 */
	static final char PREFIX_SYSTEM = 's';

	private String name, cName;
	private String description;
	private XSystem parent;

	/**
	 * TreeMap keeps children sorted by name, so struct members, XML and getBlocks come out in name
	 * order whatever the insertion order.
	 */
	private final Map<String, XSystem> systems = new TreeMap<String, XSystem>();
	private final Map<String, Block> blocks = new TreeMap<String, Block>();
	
	/**
	 * Holds C names of both subsystems and blocks, so a subsystem and a block in one system cannot
	 * share a C name.
	 */
	private final Set<String> usedCNames = new HashSet<String>(); // all used names in c code

	/**
	 * Used by readXml, which creates children before their names are known.
	 */
	@SuppressWarnings("unused")
	private XSystem() {
	}

	/**
	 * Constructor
	 * @param name name of the system
	 */
	XSystem(String name) {
		this();
		this.name = name;
		this.cName = Utils.getCName(name);
	}
	
	/**
	 * Constructor with description
	 * @param name name of the system
	 * @param description description of the system
	 */
	XSystem(String name, String description) {
		this(name);
		this.description = description;
	}

	/**
	 * Add a subsystem to the system
	 * name must be unique
	 * @return <code>true</code> when the system has been added, <code>false</code> when another entry exists with the same name
	 */
	boolean addSystem(XSystem system) {
		// The C-name check runs first, so a clash returns false before the maps are looked at. A
		// system moved from another parent is put here first, then removed from the old parent by
		// name and reparented.
		if (usedCNames.add(system.cName) == false)
			return false; // cName exists already
		if (systems.containsKey(system.name)) {
			return false; // system exists already
		} else {
			systems.put(system.name, system);
			if (system.parent != null) {
				// remove the entry in the previous parent system
				system.parent.systems.remove(system.name);
				system.parent.usedCNames.remove(system.cName);
			}
			system.parent = this;
			return true;
		}
	}
	
	/**
	 * Add a subsystem to the system
	 * name must be unique
	 * @return <code>true</code> when the system has been added, <code>false</code> when another entry exists with the same name
	 */
	boolean addSystem(String name) {
		return addSystem(new XSystem(name));
	}

	/**
	 * Add block to the system
	 * block name must be unique, if there is a block with same name -> no new block will be added
	 * @return <code>true</code> when the block has been added, <code>false</code> when another entry exists with the same name
	 */
	boolean addBlock(Block block) {
		String uniqueBlockName = Utils.getCName(block.getMask().getName());
		if (usedCNames.add(uniqueBlockName) == false)
			return false; // cName exists already
		
		String maskName = block.getMaskName();
		if (blocks.containsKey(maskName)) {
			return false; // block exists already
		} else {
			blocks.put(maskName, block);
			if (block.system != null) {
				// remove the entry in the previous parent system
				block.system.blocks.remove(maskName);
				block.system.usedCNames.remove(uniqueBlockName);
			}
			block.system = this;
			return true;
		}
	}

	String getUniqueId() {
		return getUniqueId(false);
	}

	/**
	 * Joins names from the root down to this system. Example: root "Model", then "sys1", then this
	 * "sub2" gives "Model/sys1/sub2", and "sys1/sub2" with excludeRoot.
	 */
	String getUniqueId(boolean excludeRoot) {
		List<XSystem> subsystems = getParentSystems();
		subsystems.add(this);

		List<String> sysNames = new ArrayList<String>();
		for (XSystem sys : subsystems)
			sysNames.add(sys.getName());

		if (excludeRoot)
			sysNames.remove(0);

		return Utils.joinString(UNIQUE_SEP, sysNames);
	}

	XSystem getSystem(String name) {
		return systems.get(name);
	}

	Block getBlock(String name) {
		return blocks.get(name);
	}

	/**
	 * Equality and hash use the path of names from the root, recomputed on each call. Two objects
	 * at the same path are equal, and the hash changes on rename or reparenting, so systems must
	 * not be changed while held in hash-based collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XSystem) {
			if (((XSystem)obj).getUniqueId().equals(getUniqueId()))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public int hashCode() {
		return getUniqueId().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Update the name of a block
	 * @param oldName previous name of the block
	 * @param newName new name of the block
	 * @return <code>true</code> when the block has been renamed
	 */
	boolean updateBlock(String oldName, String newName) {
		// newName is converted for the C name and used as the map key without conversion. If oldName is
		// absent, remove returns null and null is stored under newName.
		if (usedCNames.add(Utils.getCName(newName)) == false)
			return false; // cName exists already
		
		if (blocks.containsKey(newName)) {
			return false; // block exists already
		} else {
			Block block = blocks.remove(oldName);
			blocks.put(newName, block);
			usedCNames.remove(Utils.getCName(oldName));
			return true;
		}
	}

	/**
	 * Get the c struct declaration of the system.
	 * Including subsystems and all their blocks.
	 * 
	 * @param pos
	 *            start from here with indent
	 * @param indent
	 *            indent by number of chars
	 */
	void writeCStruct(CodeWriter cw, int pos, int indent) throws IOException {
		writeCStruct(cw, pos, indent, false);
	}
	
	/**
	 * Subsystems are written before blocks, and each level is indented by indent. Nested struct
	 * instances get the 's' prefix, block members the 'b' prefix. A control block named "Gain"
	 * with implementation "FiP16" gets type GAIN_FIP16; outports become pointers to their data
	 * type.
	 */
	private void writeCStruct(CodeWriter cw, int pos, int indent, boolean addSystemPrefix) throws IOException {
		if (description != null && !description.isEmpty())
			cw.writeCommentLine(description, pos);
		else
			cw.writeCommentLine("Sub-system " + name, pos);

		cw.writeLine("struct {", pos);

		for (XSystem system : systems.values()) {
			system.writeCStruct(cw, pos + indent, indent, true);
		}
		
		for (Block block : blocks.values()) {
			String type;
			
			if (block instanceof ControlBlock) {
				ControlBlock tmp = (ControlBlock) block;
				type = tmp.getName().toUpperCase() + "_" + tmp.getUsedImplName().toUpperCase();
			} else if (block instanceof IoBlock) {
				IoBlock tmp = (IoBlock) block;
				
				if (tmp.isInport())
					type = tmp.getDataType().getName();
				else if (tmp.isOutport())
					type = tmp.getDataType().getName() + "*";
				else 
					throw new IllegalStateException("Block " + block.getMaskName()
							+ ": Invalid IO Block type");
			} else
				throw new IllegalStateException("Block " + block.getMaskName()
						+ ": Invalid Block type");

			// with Prefix, e.g. "b"
			cw.writeLine(type + " " + PREFIX_BLOCK
					+ Utils.getCName(block.getMask().getName()) + ";", pos
					+ indent);
		}

		if (addSystemPrefix)
			cw.writeLine("} " + PREFIX_SYSTEM + cName + ";", pos);
		else
			cw.writeLine("} " + cName + ";", pos);
	}

	/**
	 * @wbp.tree.root
	 * @return the name, just last part of the hierarchy
	 */
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return a list of all parent systems, first will be the top parent
	 */
	public List<XSystem> getParentSystems() {
		// Root first, this system excluded, empty for a root. The list is new on each call, and
		// callers append to it.
		List<XSystem> systems = new ArrayList<XSystem>();
		XSystem system = this;
		while (system.parent != null) {
			systems.add(system.parent);
			system = system.parent;
		}

		Collections.reverse(systems);
		return systems;
	}

	public XSystem getParent() {
		return parent;
	}

	/**
	 * @return complete list with all parent/this systems, first will be the
	 *         parent
	 */
	public List<XSystem> asSystemsList() {
		return asSystemsList(false);
	}

	/**
	 * @param excludeRoot
	 *            exclude the first entry from list (e.g. Model). Mostly used
	 *            when creating a list for usage in C-Code. The import system
	 *            (parent system) should not be included here.
	 * @return complete list with all parent/this systems, first will be the
	 *         parent
	 */
	public List<XSystem> asSystemsList(boolean excludeRoot) {
		List<XSystem> systems = getParentSystems();
		systems.add(this);

		// For a root system this leaves an empty list.
		if (excludeRoot)
			systems.remove(0);

		return systems;
	}

	public List<String> asSystemNames() {
		return asSystemNames(false);
	}
	
	public List<String> asSystemNames(boolean excludeRoot) {
		List<String> names = new LinkedList<String>();
		
		for (XSystem system : asSystemsList(excludeRoot))
			names.add(system.name);
		
		return names;
	}

	/**
	 * readXml depends on this exact element order. A null description is written as an empty
	 * attribute and read back as null.
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException, Exception {
		writer.writeStartElement("System");
		writer.writeAttribute("Name", name);
		String description;
		if (this.description == null)
			description = "";
		else
			description = this.description;
		writer.writeAttribute("Description", description);
		
		writer.writeStartElement("Systems");
		// write all systems
		for (XSystem system : systems.values()) {
			system.writeXml(writer);
		}
		writer.writeEndElement();
		
		writer.writeStartElement("Blocks");
		// write all blocks
		for (Block block : blocks.values()) {
			block.data2xml(writer);
		}
		writer.writeEndElement();
		writer.writeEndElement(); // System
	}

	/**
	 * Expects the reader on the System start tag and walks a fixed sequence of next() calls. Each
	 * step must land on the next tag, so no text or whitespace events may appear between tags. The
	 * Description attribute must be present.
	 */
	void readXml(XMLStreamReader reader) throws XMLStreamException, Exception { 
		String name = reader.getAttributeValue(null, "Name");
		String desc = reader.getAttributeValue(null, "Description");
		if (desc == null)
			throw new XMLStreamException("System '" + name + "' has no Description", reader.getLocation());
		reader.next(); // read next
		reader.next(); // and next, because subsystems is just a container for systems
		List<XSystem> systems = new ArrayList<XSystem>();
		while (reader.isStartElement()) {
			XSystem system = new XSystem();
			system.readXml(reader);
			systems.add(system);
		}
		
		reader.next(); // read next // blocks container
		reader.next(); // and next, because blocks is just a container for blocks
		List<Block> blocks = new ArrayList<Block>();
		// The loop only advances if BlockFactory.getBlock consumes the element, including when it
		// returns null for an unknown type.
		while (reader.isStartElement()) {
			Block block = BlockFactory.getBlock(reader);
			// if block is null, then the type is unknown
			if (block != null)
				blocks.add(block);
		}
		
		reader.next(); // read next // blocks end tag
		reader.next(); // and next, system end
		
		this.name = name;
		this.cName = Utils.getCName(name);
		if (desc.isEmpty())
			description = null;
		else
			description = desc;
		
		// Children are re-added through addSystem and addBlock so C-name uniqueness is checked
		// again. Entries that clash are dropped without notice.
		usedCNames.clear();
		
		this.systems.clear();
		for (XSystem system: systems) {
			addSystem(system);
		}
		
		this.blocks.clear();
		for (Block block: blocks) {
			addBlock(block);
		}
	}
	
	/**
	 * Get all Blocks contained in system
	 * @param recursive get also the blocks from all subsystems
	 */
	public Block[] getBlocks(boolean recursive) {
		List<Block> blocks = new ArrayList<Block>();
		
		// The recursive order is this system's blocks first, then each subsystem depth-first in
		// name order.
		if (recursive)
			getBlocks(blocks);
		else
			blocks.addAll(this.blocks.values());
		
		return blocks.toArray(new Block[blocks.size()]);
	}
	
	private void getBlocks(List<Block> blocks) {
		blocks.addAll(this.blocks.values());
		
		for (XSystem system: systems.values()) {
			system.getBlocks(blocks);
		}
	}

	/**
	 * Get all Subsystems contained in system
	 */
	public XSystem[] getSystems() {
		return systems.values().toArray(new XSystem[systems.size()]);
	}
}
