package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Holds the mask inports, outports, parameters and visualizations. Names are unique within each
 * list, and only one visualization per class simple name is kept.
 */
public class Mask extends BlockComponent
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<MaskInport> maskInports;
	private ArrayList<MaskOutport> maskOutports;
	private ArrayList<MaskParameter> maskParameters;
	private ArrayList<Visualization> visualizations;
	
	/**
	 * Creates an empty Mask object.
	 */
	public Mask() 
	{
		// This default name stays until setName or readFromXml replaces it.
		setName("Mask");
		maskInports = new ArrayList<MaskInport>();
		maskOutports = new ArrayList<MaskOutport>();
		maskParameters = new ArrayList<MaskParameter>();
		visualizations = new ArrayList<Visualization>();
	}
	
	/**
	 * Adds a mask inport object to the mask at the specified index
	 * 
	 * @param maskInport
	 *            The MaskInport object to add.
	 * @param index
	 *            The index where to add the mask inport.
	 */
	public void addMaskInport(MaskInport maskInport, int index) throws Exception 
	{
		// The duplicate check runs before anything changes, so a rejected port leaves both the
		// list and the port's dedicated block as they were.
		for(int i = 0; i < maskInports.size(); i++)
		{
			if(maskInports.get(i).getName().equals(maskInport.getName()))
			{
				throw new Exception("Mask Inport '" + maskInport.getName() + "' already exist");
			}
		}
		// Ports added after the mask has a block take that block here. Ports added earlier get it
		// through setDedicatedBlock below.
		if(this.getDedicatedBlock() != null)
		{
			maskInport.setDedicatedBlock(this.getDedicatedBlock());
		}
		// The index must be from 0 to size. Otherwise ArrayList throws IndexOutOfBoundsException
		// after the name check has already passed.
		maskInports.add(index, maskInport);
	}
	
	public void addMaskInport(MaskInport maskInport) throws Exception 
	{
		addMaskInport(maskInport, maskInports.size());
	}

	/**
	 * Removes a mask inport object from the mask.
	 * 
	 * @param name
	 *            The name of the mask inport to remove
	 * @return The removed mask inport
	 */
	public MaskInport removeMaskInport(String name) throws Exception 
	{
		// Removes only the first entry with that name, and throws rather than returning null when
		// no entry matches.
		for(int i = 0; i < maskInports.size(); i++)
		{
			if(maskInports.get(i).getName().equals(name))
			{
				return maskInports.remove(i);
			}
		}
		throw new Exception("Mask Inport '" + name + "' not found");
	}
	
	/**
	 * Adds a mask outport object to the mask at the specified index
	 * 
	 * @param maskOutport
	 *            The MaskOutport object to add.
	 * @param index
	 *            The index were to add the mask outport.
	 */
	public void addMaskOutport(MaskOutport maskOutport, int index) throws Exception {
		for(int i = 0; i < maskOutports.size(); i++){
			if(maskOutports.get(i).getName().equals(maskOutport.getName())){
				throw new Exception("Mask Outport '" + maskOutport.getName() + "' already exist");
			}
		}
		if(this.getDedicatedBlock() != null)
		{
			maskOutport.setDedicatedBlock(this.getDedicatedBlock());
		}
		maskOutports.add(index, maskOutport);
	}
	
	public void addMaskOutport(MaskOutport maskOutport) throws Exception 
	{
		addMaskOutport(maskOutport, maskOutports.size());
	}

	/**
	 * Removes a mask outport object from the mask.
	 * 
	 * @param name
	 *            The name of the mask outport to remove.
	 * @return The removed mask outport.
	 */
	protected MaskOutport removeMaskOutport(String name) throws Exception {
		for(int i = 0; i < maskOutports.size(); i++){
			if(maskOutports.get(i).getName().equals(name)){
				return maskOutports.remove(i);
			}
		}
		throw new Exception("Mask Outport '" + name + "' not found");
	}

	/**
	 * 
	 * Adds a maskParam object to the mask at the given index.
	 * @param maskParam
	 *            The mask param object to add.
	 * @param index
	 *            The index were to add the mask param.
	 */
	public void addMaskParameter(MaskParameter maskParam, int index) throws Exception {
		for(int i = 0; i < maskParameters.size(); i++){
			if(maskParameters.get(i).getName().equals(maskParam.getName())){
				throw new Exception("Mask Parameter '" + maskParam.getName() + "' already exist");
			}
		}
		if(this.getDedicatedBlock() != null)
		{
			maskParam.setDedicatedBlock(this.getDedicatedBlock());
		}
		maskParameters.add(index, maskParam);
	}
	
	public void addMaskParameter(MaskParameter maskParam) throws Exception 
	{
		addMaskParameter(maskParam, maskParameters.size());
	}
		
	public void addVisualization(Visualization visual, int index) throws Exception {
		for(int i = 0; i < visualizations.size(); i++){
			// The name is tested first for each entry. A visualization with a new name is still
			// rejected when one of the same class simple name is already present.
			if(visualizations.get(i).getName().equals(visual.getName())){
				throw new Exception("Visualization '" + visual.getName() + "' already exist");
			}
			else if(visualizations.get(i).getClass().getSimpleName().equals(visual.getClass().getSimpleName())){
				throw new Exception("Visualization Type '" + visual.getClass().getSimpleName() + "' already exists");
			}
		}
		// Visualizations receive the block only here, because the setDedicatedBlock override
		// passes it on to ports and parameters only.
		if(this.getDedicatedBlock() != null)
		{
			visual.setDedicatedBlock(this.getDedicatedBlock());
		}
		visualizations.add(index, visual);
	}
	
	public void addVisualization(Visualization visual) throws Exception 
	{
		addVisualization(visual, visualizations.size());
	}
	
	public MaskParameter removeMaskParameter(String name) throws Exception {
		for(int i = 0; i < maskParameters.size(); i++){
			if(maskParameters.get(i).getName().equals(name)){
				return maskParameters.remove(i);
			}
		}
		throw new Exception("Mask Parameter '" + name + "' not found");
	}
	
	public Visualization removeVisualization(String name) throws Exception{
		for(int i = 0; i < visualizations.size(); i++){
			if(visualizations.get(i).getName().equals(name)){
				return visualizations.remove(i);
			}
		}
		throw new Exception("Visualization '" + name + "' not found");
	}
	
	public boolean hasParameters()
	{
		return !maskParameters.isEmpty();
	}

	public MaskParameter[] getParameters()
	{
		return maskParameters.toArray(new MaskParameter[maskParameters.size()]);
	}

	public String[] getMaskParameterNames()
	{
		return getContainerNames(maskParameters);
	}
	
	public MaskParameter getMaskParameter(String paramName) throws Exception 
	{
		// The names come out in list order, so names[i] belongs to maskParameters.get(i).
		String[] names = getContainerNames(maskParameters);
		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equals(paramName))
			{
				return maskParameters.get(i);
			}
		}
		throw new Exception("Mask Parameter '" + paramName + "' doesn't exist");
	}
	
	/**
	 * Checks if the paramName matches any of the mask parameter names.
	 * @param paramName
	 * @return true if the paramName matches any of the parameter names.
	 */
	public boolean isMaskParameter(String paramName)
	{
		for(String curParamName:this.getMaskParameterNames())
		{
			if(curParamName.equals(paramName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An exact name match wins. Only if no name matches are "Matlab" and "ScilabXcos" also
	 * accepted as type names.
	 */
	public Visualization getVisualization(String visName) throws Exception {
		String[] names = getContainerNames(visualizations);
		for(int i = 0; i < names.length; i++){
			if(names[i].equals(visName)){
				return visualizations.get(i);
			}
		}
		// fall back to lookup by visualization type
		if("Matlab".equals(visName)){
			for(Visualization vis : visualizations){
				if(vis instanceof VisualizationMatlab){
					return vis;
				}
			}
		}
		if("ScilabXcos".equals(visName)){
			for(Visualization vis : visualizations){
				if(vis instanceof VisualizationScilabXcos){
					return vis;
				}
			}
		}
		throw new Exception("Visualization '" + visName + "' doesn't exist");
	}
	
	/**
	 * Returns the first instance in list order.
	 */
	public VisualizationScilabXcos getVisualizationScilabXcos() throws Exception {
		for(Visualization vis : visualizations){
			if(vis instanceof VisualizationScilabXcos){
				return (VisualizationScilabXcos)vis;
			}
		}
		throw new Exception("VisualizationScilabXcos doesn't exist");
	}
	
	public VisualizationMatlab getVisualizationMatlab() throws Exception {
		for(Visualization vis : visualizations){
			if(vis instanceof VisualizationMatlab){
				return (VisualizationMatlab)vis;
			}
		}
		throw new Exception("VisualizationMatlab doesn't exist");
	}
	
	
	public String[] getVisualizationNames(){
		return getContainerNames(visualizations);
	}
	
	/**
	 * Returns the names of all mask inports in an
	 * array.
	 * 
	 * @return The names of all mask inports.
	 */
	public String[] getMaskInportNames(){
		// The names come from the array copy, so their order matches the list order.
		MaskInport[] maskInports = getMaskInports();
		String[] maskInportNames = new String[maskInports.length];
		for(int i = 0; i < maskInports.length; i++){
			maskInportNames[i] = maskInports[i].getName();
		}
		return maskInportNames;
	}
	
	public MaskInport getMaskInport(String inportName) throws Exception {
		String[] names = getContainerNames(maskInports);
		for(int i = 0; i < names.length; i++){
			if(names[i].equals(inportName)){
				return maskInports.get(i);
			}
		}
		throw new Exception("Mask Inport '" + inportName + "' doesn't exist");
	}

	/**
	 * Returns the names of all mask outports in an
	 * array.
	 * 
	 * @return The names of all mask outports.
	 */
	public String[] getMaskOutportNames(){
		MaskOutport[] maskOutports = getMaskOutports();
		String[] maskOutportNames = new String[maskOutports.length];
		for(int i = 0; i < maskOutports.length; i++){
			maskOutportNames[i] = maskOutports[i].getName();
		}
		return maskOutportNames;
	}
	
	public MaskOutport[] getMaskOutports(){
		// The array is new, so changing it does not alter the mask, but its elements are the
		// objects the mask holds.
		MaskOutport[] maskOutports = this.maskOutports.toArray(new MaskOutport[this.maskOutports.size()]);
		return maskOutports;
	}
	
	public MaskInport[] getMaskInports(){
		MaskInport[] maskInports = this.maskInports.toArray(new MaskInport[this.maskInports.size()]);
		return maskInports;
	}
	
	public MaskOutport getMaskOutport(String outportName) throws Exception {
		String[] names = getContainerNames(maskOutports);
		for(int i = 0; i < names.length; i++){
			if(names[i].equals(outportName)){
				return maskOutports.get(i);
			}
		}
		throw new Exception("Mask Outport '" + outportName + "' doesn't exist");
	}
	
	/**
	 * Creates a definite String[] from an ArrayList object.
	 * 
	 * @param component
	 *            The component array list were the names need to be extracted.
	 * @return A string array containing the names.
	 */
	private String[] getContainerNames(ArrayList<?> component){
		String[] names = new String[component.size()];
		for(int i = 0; i < component.size(); i++){
			// Each element is cast to BlockComponent to read its name. A list of any other element
			// type throws ClassCastException.
			names[i] = ((BlockComponent)component.get(i)).getName();
		}
		return names;
	}
		
	// @see at.lcm.x2c.core.structure.BlockComponent#writeToXml(XMLStreamWriter)
	@Override
	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// All four containers are written, even when empty, in the fixed order that readFromXml
		// walks: inports, outports, parameters, visualizations.
		Iterator<MaskInport> itMaskInport = maskInports.iterator();
		Iterator<MaskOutport> itMaskOutport = maskOutports.iterator();
		Iterator<MaskParameter> itMaskParameter = maskParameters.iterator();
		Iterator<Visualization> itVisualization = visualizations.iterator();
		
		xmlWriter.writeStartElement("Mask");
		xmlWriter.writeAttribute("Name", this.getName());
		xmlWriter.writeStartElement("InportContainer");
		while(itMaskInport.hasNext())
			itMaskInport.next().writeToXml(xmlWriter);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("OutportContainer");
		while(itMaskOutport.hasNext())
			itMaskOutport.next().writeToXml(xmlWriter);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("ParameterContainer");
		while(itMaskParameter.hasNext())
			itMaskParameter.next().writeToXml(xmlWriter);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("Visualizations");
		while(itVisualization.hasNext())
			itVisualization.next().writeToXml(xmlWriter);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}
	
	@Override
	protected void setDedicatedBlock(Block block)
	{
		// The super call comes first so getDedicatedBlock returns the new block for later adds.
		// The block is then pushed to the ports and parameters already present.
		super.setDedicatedBlock(block);
		Iterator<MaskInport> MaskInputItor = maskInports.iterator();
		Iterator<MaskOutport> MaskOutputItor = maskOutports.iterator();
		Iterator<MaskParameter> MaskParameterItor = maskParameters.iterator();
		while(MaskInputItor.hasNext() )
			MaskInputItor.next().setDedicatedBlock(block);
		while(MaskOutputItor.hasNext())
			MaskOutputItor.next().setDedicatedBlock(block);
		while(MaskParameterItor.hasNext())
			MaskParameterItor.next().setDedicatedBlock(block);
	}
	
	// @see at.lcm.x2c.core.structure.BlockComponent#readFromXml(XMLStreamReader)
	@Override
	void readFromXml(XMLStreamReader Reader) throws Exception{
		
		// Check if the beginning of a mask is reached
		if(Reader.isStartElement() && Reader.getLocalName() == "Mask")
		{
			// try to set the mask name
			this.setName(Reader.getAttributeValue(null, "Name"));
			// Each next() here is expected to land directly on the following element. This holds
			// for the output of writeToXml, which puts no whitespace between elements.
			Reader.next();
			
			// Check if the reader reaches the inport container 
			if(Reader.isStartElement() && Reader.getLocalName() == "InportContainer")
			{
				// Moves to the first MaskInport start tag, or to the container end tag when the
				// container is empty.
				Reader.next();
				// check if there is a MaskInport
				while(Reader.isStartElement() && Reader.getLocalName() == "MaskInport")
				{
					MaskInport MaskInp = new MaskInport();
					// read the mask inport
					MaskInp.readFromXml(Reader);
					// Unique names are enforced here, so a file with two inports of the same name
					// fails with an exception.
					this.addMaskInport(MaskInp);
					// Steps past the element just read, so the loop sees the next MaskInport or
					// the container end tag.
					Reader.next();
				}
				// reader has to reach the inport container end tag
				if(!Reader.isEndElement() || Reader.getLocalName() != "InportContainer")
					throw new Exception("Error parsing XML file!");
			}
			Reader.next();

			// check if the reader reaches the outport container
			if(Reader.isStartElement() && Reader.getLocalName() == "OutportContainer")
			{
				Reader.next();
				// check if there is a MaskOutport object in the xml file
				while(Reader.isStartElement() && Reader.getLocalName() == "MaskOutport")
				{
					MaskOutport MaskOutp = new MaskOutport();
					// read the mask output from xml
					MaskOutp.readFromXml(Reader);
					// Duplicate outport names in the file fail here, as they do for inports.
					this.addMaskOutport(MaskOutp);
					Reader.next();
				}
				// reader has to reach the outport container end tag
				if(!Reader.isEndElement() || Reader.getLocalName() != "OutportContainer")
					throw new Exception("Error parsing XML file!");
			}
			Reader.next();

			// check if the reader reaches the parameter container
			if(Reader.isStartElement() && Reader.getLocalName() == "ParameterContainer")
			{
				Reader.next();
				// check if there is a MaskParameter object in the xml file
				while(Reader.isStartElement() && Reader.getLocalName() == "MaskParameter")
				{
					MaskParameter MaskParam = new MaskParameter();
					// read the mask parameter
					MaskParam.readFromXml(Reader);
					// Duplicate parameter names in the file fail here.
					this.addMaskParameter(MaskParam);
					Reader.next();
				}
				// reader has to reach the parameter container end tag
				if(!Reader.isEndElement() || Reader.getLocalName() != "ParameterContainer")
					throw new Exception("Error parsing XML file!");
			}
			Reader.next();
			
			if(Reader.isStartElement() && Reader.getLocalName().equals("Visualizations")){
				Reader.next();
				while(Reader.isStartElement() && Reader.getLocalName().equals("Visualization")){
					// The Type attribute is taken as a simple class name in the package of
					// Visualization and instantiated through its no-argument constructor. An
					// unknown name throws ClassNotFoundException.
					Visualization tmpVisual = (Visualization) Class.forName(Visualization.class.getPackage().getName() + "." + Reader.getAttributeValue(null, "Type")).newInstance();
					tmpVisual.readFromXml(Reader);
					// A second visualization of the same class is rejected here.
					this.addVisualization(tmpVisual);
				}
				Reader.next();
			}
			// After the last container the reader must be on the Mask end tag, or the whole read
			// fails.
			if(!Reader.isEndElement() || Reader.getLocalName() != "Mask")
				throw new Exception("Error parsing XML file!");
		}
		else
		{
			// The reader must be positioned on the Mask start tag when this is called.
			throw new Exception("Error parsing XML file!");
		}
		
	}

	@Override
	public void setName(String name) 
	{
		super.setName(name);
	}
}
