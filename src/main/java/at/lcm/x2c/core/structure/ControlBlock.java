/*
 * ControlBlock adds to Block a list of implementations with a default and a used one,
 * Conversion-on-Target mode and an enable configuration. Mask port changes made through this class
 * are mirrored into every implementation as INT16 controller ports. The used implementation's
 * parameters are sent to and read from the target through Protocol as streams of byte values held
 * in shorts, least significant byte first. The definition hooks read and write the Implementations
 * element. The instance hooks select the used implementation by name and then look its parameters
 * up, so the definition must be loaded before a model block is read.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Block with mask parameters and one or more implementations (&lt;Block&gt;_&lt;Impl&gt; in C), of
 * which one is used. Mask ports are mirrored as controller ports into every implementation.
 */
public class ControlBlock extends Block
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in file or insertion order; the first entry becomes the default when none is named.
	 */
	private final List<Implementation> implementations = new ArrayList<Implementation>();
	private String defaultImplName;
	/**
	 * Null means "use the default"; getUsedImplementation falls back accordingly.
	 */
	private String usedImplName;

	/** Conversion of the mask parameters on the target (Conversion-on-Target) */
	public boolean isCoT;

	/**
	 * Filled only when reading a model; empty with HOLD mode for a block loaded from the library
	 * alone.
	 */
	private final List<EnableBlock> enableBlocks = new ArrayList<EnableBlock>();
	private EnableMode enableMode = EnableMode.HOLD;

	// ---------------------------------------------------------------- implementations

	public void addImplementation(Implementation imp) throws Exception
	{
		// Names are unique per block. Only mask ports the implementation lacks get a new INT16
		// controller port, so ports it already declares keep their type.
		if (isImplementation(imp.getName()))
			throw new Exception("Implementation '" + imp.getName() + "' already exists");
		imp.setDedicatedBlock(this);
		for (String port : getMask().getMaskInportNames())
			if (!imp.isControllerInport(port))
				imp.addControllerInport(new ControllerInport(port, ControllerDataType.INT16));
		for (String port : getMask().getMaskOutportNames())
			if (!imp.isControllerOutport(port))
				imp.addControllerOutport(new ControllerOutport(port, ControllerDataType.INT16));
		implementations.add(imp);
		// The first implementation added becomes the default.
		if (defaultImplName == null)
			defaultImplName = imp.getName();
	}

	public Implementation removeImplementation(String impName) throws Exception
	{
		// An unknown name throws here, before the list or names change.
		Implementation imp = getExistingImplementation(impName);
		implementations.remove(imp);
		// Removing the default moves it to the first remaining implementation, or null when none
		// is left. Removing the used one makes the default take over.
		if (impName.equals(defaultImplName))
			defaultImplName = implementations.isEmpty() ? null : implementations.get(0).getName();
		if (impName.equals(usedImplName))
			usedImplName = null;
		return imp;
	}

	public List<Implementation> getImplementations()
	{
		// The live list: adding to it directly skips the duplicate check and port mirroring of
		// addImplementation.
		return implementations;
	}

	public boolean isImplementation(String impName)
	{
		for (Implementation imp : implementations)
			if (imp.getName().equals(impName))
				return true;
		return false;
	}

	public Implementation getExistingImplementation(String impName) throws Exception
	{
		for (Implementation imp : implementations)
			if (imp.getName().equals(impName))
				return imp;
		throw new Exception("Implementation '" + impName + "' doesn't exist in block '" + getName() + "'");
	}

	public String[] getExistingImplementationNames()
	{
		String[] names = new String[implementations.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = implementations.get(i).getName();
		return names;
	}

	public Implementation getDefaultImplementation()
	{
		for (Implementation imp : implementations)
			if (imp.getName().equals(defaultImplName))
				return imp;
		return null;
	}

	public void setDefaultImplementation(String impName) throws Exception
	{
		// An unknown name throws and the current default stays.
		defaultImplName = getExistingImplementation(impName).getName();
	}

	/** The implementation chosen in the model, else the default one */
	public Implementation getUsedImplementation()
	{
		if (usedImplName != null)
		{
			for (Implementation imp : implementations)
				if (imp.getName().equals(usedImplName))
					return imp;
		}
		// Returns null only when no implementation matches the default name either, for example
		// when the list is empty.
		return getDefaultImplementation();
	}

	public void setUsedImplementation(String impName) throws Exception
	{
		usedImplName = getExistingImplementation(impName).getName();
	}

	public String getUsedImplName()
	{
		Implementation imp = getUsedImplementation();
		return imp == null ? null : imp.getName();
	}

	public ControllerInport getUsedControllerInport(String name) throws Exception
	{
		return getUsedImplementation().getControllerInport(name);
	}

	public ControllerOutport getUsedControllerOutport(String name) throws Exception
	{
		return getUsedImplementation().getControllerOutport(name);
	}

	public ControllerParameter getUsedControllerParameter(String name) throws Exception
	{
		return getUsedImplementation().getControllerParameter(name);
	}

	public String[] getUsedControllerInportNames()
	{
		return getUsedImplementation().getControllerInportNames();
	}

	public String[] getUsedControllerOutportNames()
	{
		return getUsedImplementation().getControllerOutportNames();
	}

	public String[] getUsedControllerParameterNames()
	{
		return getUsedImplementation().getControllerParameterNames();
	}

	// ---------------------------------------------------------------- mask ports

	/** Adds a mask inport and the controller inport of the same name to every implementation */
	public void addMaskInport(MaskInport inport) throws Exception
	{
		// The mask is changed first; if it throws, the implementations are left untouched.
		getMask().addMaskInport(inport);
		for (Implementation imp : implementations)
			imp.addControllerInport(new ControllerInport(inport.getName(), ControllerDataType.INT16));
	}

	public MaskInport removeMaskInport(String name) throws Exception
	{
		MaskInport inport = getMask().removeMaskInport(name);
		for (Implementation imp : implementations)
			imp.removeControllerInport(name);
		return inport;
	}

	public void addMaskOutport(MaskOutport outport) throws Exception
	{
		getMask().addMaskOutport(outport);
		for (Implementation imp : implementations)
			imp.addControllerOutport(new ControllerOutport(outport.getName(), ControllerDataType.INT16));
	}

	public MaskOutport removeMaskOutport(String name) throws Exception
	{
		MaskOutport outport = getMask().removeMaskOutport(name);
		for (Implementation imp : implementations)
			imp.removeControllerOutport(name);
		return outport;
	}

	// ---------------------------------------------------------------- conversion and target

	public void convertParameters() throws Exception
	{
		getUsedImplementation().convertParameters();
	}

	public void revertParameters() throws Exception
	{
		getUsedImplementation().revertParameters();
	}

	public boolean isCoT()
	{
		return isCoT;
	}

	public void setCoT(boolean isCoT)
	{
		this.isCoT = isCoT;
	}

	/**
	 * Sends the block's parameters to the target under its parameter id: the saveable controller
	 * parameters in the byte layout of the generated Save function, or for Conversion-on-Target
	 * the mask parameters (float64 values, uint8 combo box indices).
	 */
	public void downloadBlockData(Protocol protocol) throws Exception
	{
		// Each element holds one byte, 0 to 255, in the order the target expects.
		List<Short> data = new ArrayList<Short>();
		if (isCoT)
		{
			// Conversion-on-Target sends every mask parameter in mask order. A combo box becomes
			// one entry, its selected index; any other value is parsed as a double and sent as 8
			// bytes. For example, 1.0 becomes 00 00 00 00 00 00 F0 3F.
			for (String paramName : getMask().getMaskParameterNames())
			{
				MaskParameter param = getMask().getMaskParameter(paramName);
				MaskDataType type = param.getMaskDataType();
				if (type instanceof MaskComboBox)
					data.add((short) ((MaskComboBox) type).getValueIndex());
				else
					addBytes(data, Double.doubleToLongBits(Double.parseDouble(param.getValue())), 8);
			}
			protocol.saveMaskParameter(getParameterId(), toArray(data));
			return;
		}
		for (String paramName : getUsedControllerParameterNames())
		{
			ControllerParameter param = getUsedControllerParameter(paramName);
			// Only saveable, non-flash-array parameters are sent; uploadBlockData filters on
			// isLoadable instead, so each side follows its generated function.
			if (!param.isSaveable() || param.isFlashArray())
				continue;
			TNumeric value = param.getData();
			// Arrays send getRamArraySize elements walked row by row. For example, with 2 columns,
			// element i=3 is row 3/2=1, column 3%2=1.
			int size = param.isArray() ? param.getRamArraySize() : 1;
			for (int i = 0; i < size; i++)
				addBytes(data, toRaw(param.getDataType(), value.getReal(i / value.getNumColumns(), i % value.getNumColumns())),
						param.getDataType().getByteSize());
		}
		protocol.saveParameter(getParameterId(), toArray(data));
	}

	/**
	 * Reads the loadable controller parameters from the target (byte layout of the generated Load
	 * function) into the used implementation.
	 */
	public void uploadBlockData(Protocol protocol) throws Exception
	{
		// pos runs through the whole reply across all parameters; a reply shorter than the
		// expected layout throws ArrayIndexOutOfBoundsException.
		short[] data = protocol.loadParameter(getParameterId());
		int pos = 0;
		for (String paramName : getUsedControllerParameterNames())
		{
			ControllerParameter param = getUsedControllerParameter(paramName);
			if (!param.isLoadable() || param.isFlashArray())
				continue;
			TNumeric value = param.getData();
			ControllerDataType type = param.getDataType();
			int size = param.isArray() ? param.getRamArraySize() : 1;
			for (int i = 0; i < size; i++)
			{
				long raw = 0;
				for (int b = 0; b < type.getByteSize(); b++)
					raw |= ((long) (data[pos++] & 0xFF)) << (8 * b);
				value.setReal(i / value.getNumColumns(), i % value.getNumColumns(), fromRaw(type, raw));
			}
			// Same setValue then updateData pair as in readInstanceElements, so the parameter's
			// derived data follows the new value.
			param.setValue(value);
			param.updateData();
		}
	}

	private static long toRaw(ControllerDataType type, double value)
	{
		if (type == ControllerDataType.FLOAT32)
			return Float.floatToIntBits((float) value) & 0xFFFFFFFFL;
		if (type == ControllerDataType.FLOAT64)
			return Double.doubleToLongBits(value);
		// Integer types are truncated toward zero. A negative value keeps its two's complement low
		// bytes, so -1 as INT16 is sent as FF FF.
		return (long) value;
	}

	private static double fromRaw(ControllerDataType type, long raw)
	{
		if (type == ControllerDataType.FLOAT32)
			return Float.intBitsToFloat((int) raw);
		if (type == ControllerDataType.FLOAT64)
			return Double.longBitsToDouble(raw);
		int bits = type.getBitWidth();
		// Sign extension by shifting the value's top bit up to bit 63 and back arithmetically. For
		// example, INT16 raw 0xFFFE becomes -2, while unsigned types keep the raw value.
		if (type.isSigned() && bits < 64)
			return (double) ((raw << (64 - bits)) >> (64 - bits));
		return (double) raw;
	}

	private static void addBytes(List<Short> data, long raw, int byteSize)
	{
		for (int b = 0; b < byteSize; b++)
			data.add((short) ((raw >>> (8 * b)) & 0xFF));
	}

	private static short[] toArray(List<Short> data)
	{
		short[] arr = new short[data.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = data.get(i);
		return arr;
	}

	// ---------------------------------------------------------------- enable configuration

	public int getEnableBlockSize()
	{
		return enableBlocks.size();
	}

	public EnableBlock getEnableBlock(int index)
	{
		return enableBlocks.get(index);
	}

	public EnableMode getEnableMode()
	{
		return enableMode;
	}

	/** True when both blocks are enabled by the same blocks and in the same mode */
	public boolean equalsEnableConfig(ControlBlock other)
	{
		// The list comparison is element by element in order, so the same enable blocks in another
		// order do not match.
		return enableMode == other.enableMode && enableBlocks.equals(other.enableBlocks);
	}

	// ---------------------------------------------------------------- XML

	@Override
	void writeDefinitionAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
		// A missing default is written as an empty attribute, which readDefinitionAttributes maps
		// back to null.
		writer.writeAttribute("DefaultImplementation", defaultImplName == null ? "" : defaultImplName);
	}

	@Override
	void readDefinitionAttributes(XMLStreamReader reader)
	{
		String def = reader.getAttributeValue(null, "DefaultImplementation");
		// Missing or empty means no default yet; readDefinitionElements then picks the first
		// implementation.
		defaultImplName = def == null || def.isEmpty() ? null : def;
	}

	@Override
	void writeDefinitionElements(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement("Implementations");
		for (Implementation imp : implementations)
			imp.writeToXml(writer);
		writer.writeEndElement();
	}

	@Override
	void readDefinitionElements(XMLStreamReader reader) throws Exception
	{
		// Unlike the optional Description and License, the Implementations element is required.
		if (!reader.isStartElement() || !reader.getLocalName().equals("Implementations"))
			throw new Exception("Error parsing XML file!");
		reader.next();
		while (reader.isStartElement() && reader.getLocalName().equals("Implementation"))
		{
			Implementation imp = new Implementation();
			// The block must be known before reading, a function link loads the linked block
			imp.setDedicatedBlock(this);
			imp.readFromXml(reader);
			// Unlike addImplementation, no controller ports are mirrored here; each implementation
			// keeps the ports read from its own element.
			if (isImplementation(imp.getName()))
				throw new Exception("Implementation '" + imp.getName() + "' already exists");
			implementations.add(imp);
			// readFromXml returns on the Implementation end tag; this moves to the next sibling or
			// to the Implementations end tag.
			reader.next();
		}
		// Steps past the Implementations end tag onto the Block end tag that readDefinition
		// checks.
		reader.next();
		if (defaultImplName == null && !implementations.isEmpty())
			defaultImplName = implementations.get(0).getName();
	}

	@Override
	void writeInstanceAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeAttribute("Implementation", getUsedImplName());
		writer.writeAttribute("CoT", String.valueOf(isCoT));
		writer.writeAttribute("EnableMode", enableMode.toString());
	}

	@Override
	void readInstanceAttributes(XMLStreamReader reader) throws Exception
	{
		// The used implementation is chosen by name, and a name unknown to the loaded definition
		// throws, so the model block is not read. An EnableMode value that is not a constant name
		// makes valueOf throw IllegalArgumentException.
		setUsedImplementation(reader.getAttributeValue(null, "Implementation"));
		isCoT = Boolean.parseBoolean(reader.getAttributeValue(null, "CoT"));
		enableMode = EnableMode.valueOf(attr(reader, "EnableMode", EnableMode.HOLD.toString()));
	}

	/** The used implementation's controller parameters and the enable configuration */
	@Override
	void writeInstanceElements(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement("ParameterContainer");
		// Only the used implementation's parameters are stored; other implementations come back
		// with their library values when the model is read.
		for (ControllerParameter param : getUsedImplementation().getControllerParameters())
			param.writeToXml(writer);
		writer.writeEndElement();
		writer.writeStartElement("EnableBlocks");
		for (EnableBlock enable : enableBlocks)
		{
			writer.writeStartElement("EnableBlock");
			writer.writeAttribute("System", String.join(XSystem.UNIQUE_SEP, enable.systems));
			writer.writeAttribute("Name", enable.getName());
			writer.writeAttribute("Outport", enable.getOutportName());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	@Override
	void readInstanceElements(XMLStreamReader reader) throws Exception
	{
		if (reader.isStartElement() && reader.getLocalName().equals("ParameterContainer"))
		{
			reader.next();
			while (reader.isStartElement() && reader.getLocalName().equals("ControllerParameter"))
			{
				// Each stored parameter is read into a temporary object and only its value is
				// copied onto the used implementation's parameter of the same name.
				ControllerParameter saved = new ControllerParameter();
				saved.readFromXml(reader);
				ControllerParameter param = getUsedControllerParameter(saved.getName());
				param.setValue(saved.getData());
				param.updateData();
				reader.next();
			}
			reader.next();
		}
		// Cleared first so that reading a model again does not add to the previous enable list.
		enableBlocks.clear();
		if (reader.isStartElement() && reader.getLocalName().equals("EnableBlocks"))
		{
			reader.next();
			while (reader.isStartElement() && reader.getLocalName().equals("EnableBlock"))
			{
				String sys = reader.getAttributeValue(null, "System");
				List<String> systems = new ArrayList<String>();
				// The path is split on UNIQUE_SEP, which String.split treats as a regular
				// expression, mirroring the String.join in the writer. An empty or missing System
				// gives an empty list.
				if (sys != null && !sys.isEmpty())
					systems.addAll(Arrays.asList(sys.split(XSystem.UNIQUE_SEP)));
				enableBlocks.add(new EnableBlock(systems, reader.getAttributeValue(null, "Name"), reader.getAttributeValue(null, "Outport")));
				reader.next();
				// The EnableBlock element has no children: the first next() lands on its end tag,
				// the second on the next sibling.
				reader.next();
			}
			// Steps past the EnableBlocks end tag onto the Block end tag that xml2data checks.
			reader.next();
		}
	}
}
