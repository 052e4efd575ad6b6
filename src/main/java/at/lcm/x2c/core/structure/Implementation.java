/*
 * Models one implementation of a control block: its ID, metadata, controller inports, outports and
 * parameters, a parameter conversion and an optional link to another block's implementation, and
 * turns that model into XML and C code. Editing methods keep item names unique within each list,
 * pass the owning block down to every item and restamp the last-change date. readFromXml rebuilds
 * the structure through those same methods and then puts back the dates it read. The element table
 * numbers inports and then outports from 1, and both the generated C GetAddress switch and
 * getControllerElementNumber use it, so both sides agree on element IDs. writeCFile and writeHFile
 * need a dedicated block first, because the C names, file names and unique ID are built from it.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns three ordered lists (inports, outports, parameters) whose order fixes the XML order, the C
 * struct member order, the element IDs and the byte order of the generated Load and Save
 * functions. Reordering a list therefore changes the generated code and the wire layout.
 */
public class Implementation extends BlockComponent
{

    /**
     * Used to log and rethrow errors from element lookup, parameter conversion and GetAddress
     * generation.
     */
    private static final Logger logger = LogManager.getLogger();
    
    private static final long serialVersionUID = 1L;
    
    /** Minimum value of implementation ID */
    private static final int MIN_ID = 0;
    
    
    /** Maximum value of implementation ID */
    private static final int MAX_ID = 15;
    
    
    /**
     * Holds a copy of another implementation's identity and function flags, taken when the link is
     * set. It is serialized with the outer object, which is why it implements Serializable. The
     * flags are not refreshed if the linked implementation changes later; only another setLink
     * call updates them.
     */
    private class FunctionLink implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * True only between a successful setLink and the next clearLink; getFullName and the XML
         * Status attribute depend on it.
         */
        private boolean status = false;
        private String blockName = "";
        private String impName = "";
        private boolean hasUpdateFnc = false;
        private boolean hasSaveFnc = false;
        private boolean hasLoadFnc = false;

        /**
         * Loads the named block from the library of the implementation's own dedicated block, so
         * that block must already be set. It then fetches the named implementation from it. Both
         * lookups run before any field is assigned, so if either throws, the previous link stays
         * as it was.
         */
        private void setLink(Implementation imp, String blockName, String impName) throws Exception
        {
            // Get block
            ControlBlock linkBlock = (ControlBlock)Block.loadBlockXML(imp.getDedicatedBlock().getLibraryName(), blockName);
            
            // Get implementation
            Implementation linkImp = linkBlock.getExistingImplementation(impName);
            
            // Stores the names as the loaded objects report them, not as passed in, so the
            // generated #define and #include text uses the library's spelling.
            this.blockName = linkBlock.getName();
            this.impName = linkImp.getName();
            status = true;
            // These flags decide, in writeCFile and writeHFile, whether the linked
            // implementation's Update, Load and Save names are mapped or replaced by the Common_
            // fallbacks.
            hasUpdateFnc = linkImp.isUpdateEnabled();
            hasLoadFnc = linkImp.hasLoadFunction();
            hasSaveFnc = linkImp.hasSaveFunction();
        }

        /**
         * Resets every field to its initial value, so an unlinked link writes Status false with
         * empty names to XML.
         */
        private void clearLink()
        {
            blockName = "";
            impName = "";
            status = false;
            hasUpdateFnc = false;
            hasSaveFnc = false;
            hasLoadFnc = false;
        }

        private String getBlockName()
        {
            return blockName;
        }

        private String getImplementationName()
        {
            return impName;
        }
        
        /**
         * Gives "Block_Impl" for a link to implementation Impl of block Block. writeCFile uses
         * this prefix for the #define names and the included file name. It returns empty when
         * nothing is linked.
         */
        private String getFullName()
        {
            if (status)
                return blockName + "_" + impName;
            else
                return "";
        }

        private boolean isLinked()
        {
            return status;
        }

        private boolean hasUpdateFunction()
        {
            return hasUpdateFnc;
        }

        private boolean hasSaveFunction()
        {
            return hasSaveFnc;
        }

        private boolean hasLoadFunction()
        {
            return hasLoadFnc;
        }
    }


    /** XML element name of function link section */
    private static final String XML_FNCLINK = "FunctionLink";

    /** XML attribute name of function link status */
    private static final String XML_FNCLINKSTATUS = "Status";
    
    /** XML attribute name of block name */
    private static final String XML_FNCLINKBLOCKNAME = "BlockName";
    
    /** XML attribute name of implementation name */
    private static final String XML_FNCLINKIMPNAME = "ImplementationName";
    
    /** XML element name of description */
    private static final String XML_DESCRIPTION = "Description";
    
    /** XML attribute name empty load function allow */
    private static final String XML_ALLOWEMPTYLOADFNC = "AllowEmptyLoadFnc";
    
    
    /** Reserved parameter name for flash table */
    public static final String CTRLPARAM_FLASHTABLE = "StAddrFlashTable";
    
    
    /**
     * addControllerParameter rejects any name listed here, before its duplicate check.
     */
    private static final String[] RESERVED_CTRLPARAM = {};

    /** Start position of line */
    private static final int LINE_START_POS = 0;
    
    /** End position of line */
    private static final int LINE_END_POS = 120;
    
    /** Tab position 0 */
    private static final int TAB_0 = 0;
    
    /** Tab position 1 */
    private static final int TAB_1 = 5;
    
    /** Tab position 2 */
    private static final int TAB_2 = 10;
    
    /** Tab position 3 */
    private static final int TAB_3 = 15;
    
    /** Start character of comment */
    private static final String COMMENT_BEGIN_STRING = "/*";
    
    /** End character of comment */
    private static final String COMMENT_END_STRING = "*/";
    
    
    /** Numeric representation of the Implementation ID */
    private int id;
    
    /** Friendly name of implementation */
    private String friendlyName;
    
    /** Name of implementation author */
    private String author;
    
    /** Actual revision of implementation */
    private String revision;
    
    /** Date of creation */
    private String dateCreated;
    
    /** Date of the last change */
    private String dateLastChange;
    
    /** Detailed description of implementation */
    private String description;
    
    /** C source file name */
    private String cFileName;
    
    /** C header file name */
    private String hFileName;
    
    /** Consider  Update function in derivates */
    private boolean updateEnabled;
    
    /** File cheksum of C source file */
    private String checksumCFile;
    
    /** File checksum of C header file */
    private String checksumHFile;
    
    /** Container of Controller input items */
    private ArrayList<ControllerInport> controllerInports;
    
    /** Container of Controller output items */
    private ArrayList<ControllerOutport> controllerOutports;
    
    /** Container of controller parameter items */
    private ArrayList<ControllerParameter> controllerParameters;
    
    /** Function link */
    private FunctionLink functionLink = new FunctionLink();
    
    /** Allow empty load funciton */
    private boolean allowEmptyLoadFnc; 
    
    
    /** Container of parameter Conversion functions */
    ParameterConversion conversion;
    
    /**
     * Constructor
     */
    public Implementation()
    {
        // The no-argument constructor is used by readFromXml callers and gives every field a
        // non-null value. This lets writeToXml run even before any setter has been called.
        this.id = MIN_ID;
        this.name = "";
        this.friendlyName = "";
        this.author = "";
        this.revision = "";
        // Both dates use the yyyy-MM-dd pattern, so dates only resolve to the day; several edits
        // on one day leave dateLastChange the same.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateCreated = df.format(new Date());
        this.dateLastChange = df.format(new Date());
        this.description = "";
        this.cFileName = "";
        this.hFileName = "";
        this.updateEnabled = true;
        this.checksumCFile = "";
        this.checksumHFile = "";
        this.controllerInports = new ArrayList<ControllerInport>();
        this.controllerOutports = new ArrayList<ControllerOutport>();
        this.controllerParameters = new ArrayList<ControllerParameter>();
        this.allowEmptyLoadFnc = false;
        // A new implementation starts with the "None" conversion type. writeToXml writes that
        // type, and readFromXml maps it back to NoParameterConversion.
        this.conversion = new NoParameterConversion();
    }
    
    /**
     * Constructor
     * @param id	Actual implementation ID
     * @param name	Actual name of implementation
     * @param author	Implementation Author
     * @param revision	Actual revision of implementation
     * @param description	Detailed description of implementation
     */
    public Implementation(int id, String name, String author, String revision, String description, boolean updateEnabled)
    {
        // Runs the default constructor first, so the lists and conversion exist before the
        // arguments overwrite the scalar fields. The id is stored without the 0 to 15 range check
        // that setId applies.
        this();
        this.id = id;
        this.name = name;
        this.friendlyName = name;
        this.author = author;
        this.revision = revision;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateCreated = df.format(new Date()); 
        this.dateLastChange = df.format(new Date());
        this.description = description;
        // No block is set yet, so the file names have no block prefix. setDedicatedBlock later
        // renames them to Block_Impl.c and Block_Impl.h through updateBlockFileNames.
        this.cFileName = this.getName() + ".c";
        this.hFileName = this.getName() + ".h";
        this.updateEnabled = updateEnabled;
    }
    
    /**
     * Get controller element identifier for input or output element
     * @param name controller inport or outport name
     * @param isInport true, if version for controller inport is needed
     * @return
     * @throws Exception
     */
    public int getControllerElementNumber(String name, boolean isInport) throws Exception
    {
        int elementNumber;
        // Rebuilds the element table on each call, so the returned number always reflects the
        // current list contents. Example: with inports a and b and outport y, looking up y with
        // isInport false returns 3.
        HashMap<Integer, BlockComponent> ctrlElementList = this.getControllerElementIdentifierTable();
        
        Iterator<Integer> ctrlElementIdListIterator = ctrlElementList.keySet().iterator();
        while (ctrlElementIdListIterator.hasNext())
        {
            elementNumber = ctrlElementIdListIterator.next();
            BlockComponent component = ctrlElementList.get(elementNumber);
            if (component.getName().equals(name))
            {
                // Accepts the entry only when its kind matches the request. With isInport true, an
                // inport passes through the first test and an outport fails both tests. With
                // isInport false, only an outport passes. So an inport and an outport with the
                // same name are told apart.
                if (component instanceof ControllerInport == isInport || component instanceof ControllerOutport != isInport)
                {
                    return elementNumber;
                }
            }
        }
        String typeName;
        if (isInport)
            typeName = "Inport";
        else
            typeName = "Outport";
        // Logs the exception at ERROR and throws it, naming the searched kind and name.
        throw logger.throwing(Level.ERROR, new Exception("Controller " + typeName + " element '" + name + "' not found"));
    }
    
    /**
     * Create block implementation unique implementation ID
     * @return	Created unique ID
     * @throws Exception 
     */
    public int getUniqueId() throws Exception
    {
        if (this.getDedicatedBlock() == null)
            throw new Exception("No Dedicated Block");
        // The block ID fills the upper bits and the implementation ID the lowest four. Example:
        // block ID 5 and implementation ID 3 give (5 << 4) + 3 = 83. Keeping id within 0 to 15, as
        // setId enforces, stops one block's range from running into the next.
        return ((this.getDedicatedBlock().getId()<<4) + this.id);
    }
    
    /**
     * Write Implementation structure to XML file
     * 
     * @param xmlWriter	Previous initialized XMLStreamWriter
     * @throws XMLStreamException	Error during writing the XML file
     */
    @Override
    void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
    {
        Iterator<ControllerInport> ControllerInportItor = this.controllerInports.iterator();
        Iterator<ControllerOutport> ControllerOutportItor = this.controllerOutports.iterator();
        Iterator<ControllerParameter> ControllerParameterItor = this.controllerParameters.iterator();
        
        // Writes all metadata as attributes and then the child elements Description,
        // InportContainer, OutportContainer, ParameterContainer, Conversion and FunctionLink in
        // that order. It writes no whitespace between elements. readFromXml steps through exactly
        // this sequence with next() calls, so any change here must be mirrored there.
        xmlWriter.writeStartElement("Implementation");
        xmlWriter.writeAttribute("Id", String.valueOf(this.id));
        xmlWriter.writeAttribute("Name", this.getName());
        xmlWriter.writeAttribute("FriendlyName", this.friendlyName);
        xmlWriter.writeAttribute("Author", this.author);
        xmlWriter.writeAttribute("Revision", this.revision);
        xmlWriter.writeAttribute("DateCreated", this.dateCreated);
        xmlWriter.writeAttribute("DateLastChange", this.dateLastChange);
        xmlWriter.writeAttribute("CFileName", this.cFileName);
        xmlWriter.writeAttribute("HFileName", this.hFileName);
        xmlWriter.writeAttribute("UpdateEnabled", Boolean.toString(this.updateEnabled));
        xmlWriter.writeAttribute("ChecksumCFile", this.checksumCFile);
        xmlWriter.writeAttribute("ChecksumHFile", this.checksumHFile);
        xmlWriter.writeAttribute(XML_ALLOWEMPTYLOADFNC, Boolean.toString(this.allowEmptyLoadFnc));
        xmlWriter.writeStartElement("Description");
        xmlWriter.writeCharacters(this.description);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("InportContainer");
        while (ControllerInportItor.hasNext())
        	ControllerInportItor.next().writeToXml(xmlWriter);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("OutportContainer");
        while (ControllerOutportItor.hasNext())
        	ControllerOutportItor.next().writeToXml(xmlWriter);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("ParameterContainer");
        while (ControllerParameterItor.hasNext())
        	ControllerParameterItor.next().writeToXml(xmlWriter);
        xmlWriter.writeEndElement();
        
        // Conversion
        xmlWriter.writeStartElement("Conversion");
        // The Type attribute is what readFromXml passes to ConversionType.valueOf to choose the
        // conversion class before that class reads its own data.
        xmlWriter.writeAttribute("Type", this.conversion.getType().toString());
        this.conversion.writeToXml(xmlWriter);
        xmlWriter.writeEndElement();
        
        // Function link
        xmlWriter.writeStartElement(XML_FNCLINK);
        // Only the names are stored, not the cached function flags. On reading, setLink reloads
        // the linked block to recompute those flags.
        xmlWriter.writeAttribute(XML_FNCLINKSTATUS, Boolean.toString(this.functionLink.isLinked()));
        xmlWriter.writeAttribute(XML_FNCLINKBLOCKNAME, this.functionLink.getBlockName());
        xmlWriter.writeAttribute(XML_FNCLINKIMPNAME, this.functionLink.getImplementationName());
        xmlWriter.writeEndElement();
        
        xmlWriter.writeEndElement();
    }

    /**
     * Add controller input to the implementation
     * @param inport
     * @throws Exception
     */
    protected void addControllerInport(ControllerInport inport) throws Exception
    {
        // Appends at the end by passing the current size as the insert index.
        this.addControllerInport(inport, this.controllerInports.size());
    }
    
    /**
     * Add controller input to the implementation
     * @param inport
     * @param index
     * @throws Exception
     */
    protected void addControllerInport(ControllerInport inport, int index) throws Exception
    {
        // Scans the whole list by name first, so a duplicate throws before anything changes. Names
        // compare case-sensitively through equals.
        int i = 0;
        
        while (i < this.controllerInports.size())
        {
        	if (this.controllerInports.get(i).getName().equals(inport.getName()))
            {
                throw new Exception("Controller Inport '" + inport.getName() + "' already exist");
            }
            i++;
        }
        // An implementation with no block yet leaves the item's block unset; setDedicatedBlock
        // assigns it to all items later.
        if (getDedicatedBlock() != null)
            inport.setDedicatedBlock(this.getDedicatedBlock());
        // ArrayList.add shifts later items back, and throws IndexOutOfBoundsException for an index
        // below 0 or above the current size. Later items then get higher element IDs and move in
        // the generated struct.
        this.controllerInports.add(index, inport);
        // Any structural change restamps the date, including the additions made while readFromXml
        // rebuilds the lists.
        this.updateDateLastChange();
    }
    
    /**
     * Add controller output to the implementation
     * @param outport
     * @throws Exception 
     */
    protected void addControllerOutport(ControllerOutport outport) throws Exception
    {
        this.addControllerOutport(outport, this.controllerOutports.size());
    }
    
    /**
     * Add controller output to the implementation
     * @param outport
     * @param index
     * @throws Exception 
     */
    protected void addControllerOutport(ControllerOutport outport, int index) throws Exception
    {
        // Same rule as for inports: names must be unique among outports only, so an outport may
        // share a name with an inport or a parameter.
        int i = 0;
        
        while (i < this.controllerOutports.size())
        {
        	if (this.controllerOutports.get(i).getName().equals(outport.getName()))
            {
                throw new Exception("Controller Outport '" + outport.getName() + "' already exist");
            }
            i++;
        }
        if (getDedicatedBlock() != null)
            outport.setDedicatedBlock(this.getDedicatedBlock());
        this.controllerOutports.add(index, outport);
        this.updateDateLastChange();
    }
    
    /**
     * Add Controller parameter to the implementation
     * @param ctrlParam
     * @param index
     * @throws Exception
     */
    public void addControllerParameter(ControllerParameter ctrlParam, int index) throws Exception
    {
        //Check Name against special blockparameter
        for (String curResName : RESERVED_CTRLPARAM)
        {
            // The reserved-name check runs before the duplicate check, so a reserved name is
            // reported as reserved even if it is also a duplicate.
            if (ctrlParam.getName().equals(curResName))
                throw new Exception("Reserved Controller Parameter name");
        }

        // Check if param already exists
        for (int i = 0; i < this.controllerParameters.size(); i++)
        {
        	// Parameter names must be unique within the parameter list, because
        	// setControllerParameter and getControllerParameter stop at the first name match.
        	if (this.controllerParameters.get(i).getName().equals(ctrlParam.getName()))
            {
                throw new Exception("Controller Parameter '" + ctrlParam.getName() + "' already exist");
            }
        }
                
        if (getDedicatedBlock() != null)
            ctrlParam.setDedicatedBlock(this.getDedicatedBlock());
        // Parameter position also sets the byte order in the generated Load and Save functions, so
        // inserting in the middle shifts the data[] indices of every later parameter.
        this.controllerParameters.add(index, ctrlParam);
        this.updateDateLastChange();
    }
    
    /**
     * Add Controller parameter to the implementation
     * @param ctrlParam
     * @throws Exception
     */
    public void addControllerParameter(ControllerParameter ctrlParam) throws Exception
    {
        this.addControllerParameter(ctrlParam, this.controllerParameters.size());
    }
    
    /**
     * Remove controller input from the implementation and returns it
     * @param name	Name of controller input item
     * @return Controller input item
     * @throws Exception	Controller input item doesn't exist in the implementation
     */
    protected ControllerInport removeControllerInport(String name) throws Exception
    {
        // Removes the first item with a matching name; names are unique, so at most one exists.
        // When no item matches, it throws and the date stays unchanged.
        int i = 0;
        
        while (i < this.controllerInports.size())
        {
        	if (this.controllerInports.get(i).getName().equals(name))
            {
                // The date is updated before the removal returns the removed item to the caller.
                this.updateDateLastChange();
                return this.controllerInports.remove(i);
            }
            i++;
        }
        throw new Exception("Controller Inport '" + name + "' doesn't exist");
    }
    
    /**
     * Remove controller output from the implementation and returns it
     * @param name	Name of controller output item	
     * @return	Controller output item
     * @throws Exception	Controller output item doesn't exist in the implementation
     */
    protected ControllerOutport removeControllerOutport(String name) throws Exception
    {
        int i = 0;
        
        while (i < this.controllerOutports.size())
        {
        	if (this.controllerOutports.get(i).getName().equals(name))
            {
                this.updateDateLastChange();
                return this.controllerOutports.remove(i);
            }
            i++;
        }
        throw new Exception("Controller Outport '" + name + "' doesn't exist");
    }
    
    /**
     * Remove parameter from the implementation
     * @param name	Name of parameter item
     * @return	Controller parameter item
     * @throws Exception	Controller parameter item doesn't exist in the implementation
     */
    public ControllerParameter removeControllerParameter(String name) throws Exception
    {
        // Same pattern as the port removals, shifting later parameters forward; this also moves
        // their byte offsets in generated Load and Save code.
        for (int i = 0; i < this.controllerParameters.size(); i++)
        {
        	if (this.controllerParameters.get(i).getName().equals(name))
            {
                this.updateDateLastChange();
                return this.controllerParameters.remove(i);
            }
        }
        throw new Exception("Controller Parameter '" + name + "' doesn't exist");
    }
    
    /**
     * Update the date of the last change of the implementation
     */
    private void updateDateLastChange()
    {
        // Called by every mutating method that changes the structure or a documented attribute.
        // setFriendlyName and allowEmptyLoadFunction do not call it.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateLastChange = df.format(new Date());
    }
    
    /**
     * Set if Update method should be used in derivates
     * @param updateEnabled
     */
    public void setUpdateEnabled(boolean updateEnabled)
    {
        this.updateEnabled = updateEnabled;
        this.updateDateLastChange();
    }
    
    /**
     * Set implementation ID
     * @param id New ID
     * @throws Exception New ID is outside the allowed range
     */
    public void setId(int id) throws Exception
    {
        // The bound check is inclusive, so 0 and 15 are accepted and 16 throws. An invalid id
        // leaves both the id and the date unchanged.
        if (id >= MIN_ID && id <= MAX_ID)
        {
            this.id = id;
            this.updateDateLastChange();
        }
        else
            throw new Exception("Implementation ID must be a Value between " + String.valueOf(MIN_ID) + " and " + String.valueOf(MAX_ID));
    }
    
    /**
     * Set Implementation Author
     * @param author	Actual Author of Implementation
     */
    public void setAuthor(String author)
    {
        this.author = author;
        this.updateDateLastChange();
    }
    
    /**
     * Set actual Implementation revision 
     * @param revision
     */
    public void setRevision(String revision)
    {
        this.revision = revision;
        this.updateDateLastChange();
    }
    
    /**
     * Returns the actual Conversion functions container
     * @return conversion functions container
     */
    public ParameterConversion getConversion()
    {
        return this.conversion;
    }
    
    /**
     * Set the actual Conversion functions container
     * @param Conversion functions container
     */
    public void setConversion(ParameterConversion conversion)
    {
        this.conversion = conversion;
        this.updateDateLastChange();
    }

    /**
     * Set implementation name.
     * The name is left unchanged if it is invalid or already used by another implementation.
     * @param name	New name of implementation
     */
    @Override
    public void setName(String name)
    {
        // setName can't throw, so it returns silently on rejection. Callers that need to know
        // whether the rename took effect must compare getName afterwards.
        if (this.name.equals(name))
            return;

        // Names that fail Utils.isReducedCharacterset are ignored, because the name becomes part
        // of C identifiers and file names.
        if (!Utils.isReducedCharacterset(name))
        	return;
            
        // Rejects a name the owning block already reports as an implementation, which keeps
        // implementation names unique within a block.
        if (this.dedicatedBlock != null && ((ControlBlock)this.dedicatedBlock).isImplementation(name))
            return;
        
        // After the rename, the C and H file names are rebuilt so they follow the new name.
        super.setName(name);
        this.updateBlockFileNames();
        this.updateDateLastChange();
    }
    
    /**
     * Set actual Implementation Friendly Name
     * @param name	Friendly Name of the Implementation
     */
    public void setFriendlyName(String name)
    {
        this.friendlyName = name;
    }
    
    /**
     * Get actual Implementation Friendly Name
     * @return	Friendly Name of the Implementation
     */
    public String getFriendlyName()
    {
        return this.friendlyName;
    }
    
    /**
     * Set detailed description of implementation for documentation purpose
     * @param description	Actual description
     */
    public void setDescription(String description)
    {
        this.description = description;
        this.updateDateLastChange();
    }
    
    /**
     * Set block implementation name that is executed in the derivate block settings.
     * The linked block is loaded from the block library.
     * @param blockName Linked block name
     * @param impName Linked block implementation name
     * @throws Exception 
     */
    public void setFunctionLink(String blockName, String impName) throws Exception
    {
        // Delegates to FunctionLink.setLink, which loads the block from the library of this
        // implementation's dedicated block. A block must therefore be set first, and a failed
        // lookup leaves the old link in place.
        this.functionLink.setLink(this, blockName, impName);
    }
    
    /**
     * Clear function link
     */
    public void clearFunctionLink()
    {
        this.functionLink.clearLink();
    }
    
    /**
     * Get function link block name.
     * @return Block name
     */
    public String getFunctionLinkBlockname()
    {
        return this.functionLink.getBlockName();
    }
    
    /**
     * Get function link implementation name.
     * @return Implementation name
     */
    public String getFunctionLinkImplementationName()
    {
        return this.functionLink.getImplementationName();
    }
    
    /**
     * Get status if function link is set
     * @return True if function link is linked, else false
     */
    public boolean hasFunctionLink()
    {
        return this.functionLink.isLinked();
    }
    
    /**
     * Get full implementation name.
     */
    public String getFullName()
    {
        // Requires a dedicated block. Example: block Blk and implementation Imp give Blk_Imp, the
        // same text getCName builds and that linked code refers to.
        return this.getDedicatedBlock().getName() + "_" + this.getName();
    }
    
    /**
     * Update the block file names to the actual name.
     */
    protected void updateBlockFileNames()
    {
        // Get file name from dedicated blockname
        if (this.getDedicatedBlock() != null)
        {
            // Example: block Blk and implementation Imp give Blk_Imp.c and Blk_Imp.h. Without a
            // block only Imp.c and Imp.h are used.
            this.cFileName = this.getDedicatedBlock().getName()+ "_" + this.getName() + ".c";
            this.hFileName = this.getDedicatedBlock().getName() + "_" + this.getName() + ".h";
        }
        else
        {
            this.cFileName = this.getName() + ".c";
            this.hFileName = this.getName() + ".h";            
        }
        this.updateDateLastChange();
    }
    
    /**
     * Set the actual implementation block instance.
     * @param Actual block instance
     */
    @Override
    protected void setDedicatedBlock(Block block)
    {
        // Stores the block first and then hands the same block to every inport, outport and
        // parameter, so all items report the same owner.
        super.setDedicatedBlock(block);
        
        Iterator<ControllerInport> ControllerInputItor = this.controllerInports.iterator();
        Iterator<ControllerOutport> ControllerOutputItor = this.controllerOutports.iterator();
        Iterator<ControllerParameter> ControllerParameterItor = this.controllerParameters.iterator();
        
        while (ControllerInputItor.hasNext())
            ControllerInputItor.next().setDedicatedBlock(block);
        while (ControllerOutputItor.hasNext())
            ControllerOutputItor.next().setDedicatedBlock(block);
        while (ControllerParameterItor.hasNext())
            ControllerParameterItor.next().setDedicatedBlock(block);
        
        // File names are rebuilt last so they pick up the new block's name as prefix.
        this.updateBlockFileNames();
        this.updateDateLastChange();
    }
    
    /**
     * Execute convert functions, converting user units
     * to internal representation
     */
    public void convertParameters() throws Exception
    {
        // Runs the conversion as one transaction. If conversion succeeds, all mask and controller
        // parameter data is committed through updateData. If it throws, the same data is rolled
        // back through restoreData and the error is rethrown. Needs a dedicated block with a mask,
        // since the mask parameters are visited in either case.
        boolean success = true;
        Exception exception = null;
        
        /** Execute implementation convertion */
        try
        {
            // Any exception from the conversion is caught so that the commit or rollback below
            // always runs before control leaves the method.
            this.conversion.convertParameters();
        }
        catch (Exception ex)
        {
            logger.catching(ex);
            success = false;
            exception = ex;
        }
        
        // Commit or restore mask parameter
        String[] strMaskParam = this.getDedicatedBlock().getMask().getMaskParameterNames();
        // Each mask parameter's data type is committed or restored by name, using the block's mask
        // as the source of names.
        for (String curMaskParam : strMaskParam)
        {
            if (success)
                this.getDedicatedBlock().getMask().getMaskParameter(curMaskParam).getMaskDataType().updateData();
            else
                this.getDedicatedBlock().getMask().getMaskParameter(curMaskParam).getMaskDataType().restoreData();
        }
        
        // Commit or restore control parameter
        String[] strCtrlParamNames = this.getControllerParameterNames();
        // Controller parameters follow the mask parameters, using the same success flag, so both
        // sets end in the same state.
        for (String curCtrlParam : strCtrlParamNames)
        {
            if (success)
                this.getControllerParameter(curCtrlParam).updateData();
            else
                this.getControllerParameter(curCtrlParam).restoreData();
        }
        
        // Throw exception, if one has occured
        if (!success)
        {
            // Wraps the original exception as cause, with its class name and message in the text,
            // so the caller sees a ConversionFunctionException whatever the conversion threw.
            throw logger.throwing(new ConversionFunctionException(
                    "Convert failed: " + exception.getClass().getName() + 
                    ": " + exception.getMessage(), exception));
        }
    }
    
    /**
     * Execute revert functions of the parameter conversion
     */
    public void revertParameters() throws Exception
    {
        // Mirrors convertParameters but runs the conversion's revert step. Unlike
        // convertParameters it does not log the caught exception before the rollback.
        boolean success = true;
        Exception exception = null;
        
        /** Execute implementation convertion */
        try
        {
            // The catch covers only this call; exceptions from the commit or restore loops below
            // propagate unchanged.
            this.conversion.revertParameters();
        }
        catch (Exception ex)
        {
            success = false;
            exception = ex;
        }
        
        // Commit or restore mask parameter
        String[] strMaskParam = this.getDedicatedBlock().getMask().getMaskParameterNames();
        for (String curMaskParam : strMaskParam)
        {
            if (success)
                this.getDedicatedBlock().getMask().getMaskParameter(curMaskParam).getMaskDataType().updateData();
            else
                this.getDedicatedBlock().getMask().getMaskParameter(curMaskParam).getMaskDataType().restoreData();
        }
        
        // Commit or restore control parameter
        String[] strCtrlParamNames = this.getControllerParameterNames();
        for (String curCtrlParam : strCtrlParamNames)
        {
            if (success)
                this.getControllerParameter(curCtrlParam).updateData();
            else
                this.getControllerParameter(curCtrlParam).restoreData();
        }
        
        // Throw exception, if one has occured
        if (!success)
        {
            throw logger.throwing(new ConversionFunctionException(
                    "Revert failed: " + exception.getClass().getName() + 
                    ": " + exception.getMessage(), exception));
        }
    }
    
    /**
     * Set data in controllerparameter
     * @param paramName
     * @param data
     * @throws Exception 
     */
    public void setControllerParameter(String paramName, TNumeric data) throws Exception
    {        
        // Sets the value on the first parameter with the given name and stops scanning there. The
        // found flag in the loop condition ends the iteration early.
        Iterator<ControllerParameter> ctrlParamIterator = this.controllerParameters.iterator();
        boolean found = false;
        while (ctrlParamIterator.hasNext() && !found)
        {
            ControllerParameter ctrlParam = ctrlParamIterator.next();
            if (ctrlParam.getName().equals(paramName))
            {
                ctrlParam.setValue(data);
                found = true;
            }
        }
        if (!found)
            throw new Exception("Controllerparameter not found!");
    }
    
    /**
     * @return the Update function exists
     */
    public boolean isUpdateEnabled()
    {
        return this.updateEnabled;
    }
    
    /**
     * Check if element is a controller parameter.
     * @param name
     * @return True if controller parameter
     */
    public boolean isControllerParameter(String name)
    {
        // Returns false for a name that only exists as an inport or outport; the three is-methods
        // each search a single list.
        for (ControllerParameter curParam : this.controllerParameters)
        {
            if (curParam.getName().equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * Check if element is a controller outport.
     * @param name
     * @return True if controller Outport
     */
    public boolean isControllerOutport(String name)
    {
        for (ControllerOutport curOutport : this.controllerOutports)
        {
            if (curOutport.getName().equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * Check if element is a controller inport.
     * @param name
     * @return True if controller inport
     */
    public boolean isControllerInport(String name)
    {
        for (ControllerInport curInport : this.controllerInports)
        {
            if (curInport.getName().equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * Get actual Implementation ID
     * @return	Actual ID
     */
    public int getId()
    {
        return this.id;
    }


    /**
     * Get actual Implementation Author
     * @return	Actual Author of Implementation
     */
    public String getAuthor()
    {
        return this.author;
    }
    
    /**
     * Get actual Implementation revision 
     * @return Actual revision of implementation
     */
    public String getRevision()
    {
        return this.revision;
    }
    
    /**
     * Get date of implementation creation
     * @return Date of creation
     */
    public String getDateCreated()
    {
        return this.dateCreated;
    }
    
    /**
     * Get date of last change of implementation
     * @return	Date of last change
     */
    public String getDateLastChange()
    {
        return this.dateLastChange;
    }
    
    /**
     * Get detailed implementation description
     * @return Actual description 
     */
    public String getDescription()
    {
        return this.description;
    }


    /**
     * Get controller inport with the specified name
     * @param InportName
     * @return	Instance of controller inport
     * @throws Exception	Item was not found
     */
    public ControllerInport getControllerInport(String InportName) throws Exception
    {
        // Keeps the last visited item and stops once found is set. If no item matches, the
        // exception is thrown instead of returning the last item visited.
        Iterator<ControllerInport> itor = this.controllerInports.iterator();
        ControllerInport ActContrInport = null;
        boolean found = false;
        
        //Filter all Inports
        while (itor.hasNext() & !found)
        {
            ActContrInport = itor.next();
            if (ActContrInport.getName().equals(InportName))
                found = true;
        }
        if (!found)
            throw new Exception("Controller inport not found!");
        return ActContrInport;
    }
    
    /**
     * Get controller outport with the specified name
     * @param OutportName
     * @return	Instance of controller outport
     * @throws Exception	Item was not found
     */
    public ControllerOutport getControllerOutport(String OutportName) throws Exception
    {
        Iterator<ControllerOutport> itor = this.controllerOutports.iterator();
        ControllerOutport ActContrOutport = null;
        boolean found = false;
        
        //Filter all Outports
        while (itor.hasNext() & !found)
        {
            ActContrOutport = itor.next();
            if (ActContrOutport.getName().equals(OutportName))
                found = true;
        }
        if (!found)
            throw new Exception("Controller outport not found!");
        return ActContrOutport;
    }
    
    /**
     * Get controller parameter with the specified name
     * @param ParameterName
     * @return	Instance of controller parameter
     * @throws Exception	Item was not found
     */
    public ControllerParameter getControllerParameter(String ParameterName) throws Exception
    {
        Iterator<ControllerParameter> itor = this.controllerParameters.iterator();
        ControllerParameter ActContrParam = null;
        boolean found = false;
        
        //Filter all Parameters
        while (itor.hasNext() & !found)
        {
            ActContrParam = itor.next();
            if (ActContrParam.getName().equals(ParameterName))
                found = true;
        }
        if (!found)
            throw new Exception("Controller parameter not found!");
        return ActContrParam;
    }
    
    /**
     * Get names of controller inports
     * @return	container item names
     */
    public String[] getControllerInportNames()
    {
        return this.getContainerNames(this.controllerInports);
    }

    /**
     * Get names of controller outports
     * @return	container item names
     */
    public String[] getControllerOutportNames()
    {
        return this.getContainerNames(this.controllerOutports);
    }

    public ControllerOutport[] getControllerOutports()
    {
        // Returns a new array holding the current outports, so changing the array does not change
        // the list, though the items themselves are shared.
        return this.controllerOutports.toArray(new ControllerOutport[this.controllerOutports.size()]);
    }

    /**
     * Get names of controller parameters
     * @return	container item names
     */
    public String[] getControllerParameterNames()
    {
        return this.getContainerNames(this.controllerParameters);
    }

    /**
     * Get container element names in the specified container
     * @param component
     * @return	container element names
     */
    private String[] getContainerNames(ArrayList<?> component)
    {
        // Relies on every list element being a BlockComponent; all three callers pass lists of
        // BlockComponent subclasses.
        String[] names = new String[component.size()];
        
        for (int i = 0; i < component.size(); i++)
            names[i] = ((BlockComponent)component.get(i)).getName();
        return names;
    }
    
    /**
     * Get element identifier table for controller inport & outport elements.
     * @return HashMap containing the element Id for every inport and outport.
     */
    HashMap<Integer, BlockComponent> getControllerElementIdentifierTable()
    {
        HashMap<Integer, BlockComponent> elementIdTable = new HashMap<Integer, BlockComponent>(); 
        // IDs start at 1 and run over inports first, then outports, with no gap. Example: two
        // inports and one outport give 1 and 2 for the inports and 3 for the outport. ID 0 is
        // never used, and the generated GetAddress returns a null pointer for it through its
        // default case.
        int elementId = 1;
        for (ControllerInport controllerInport : this.controllerInports)
        {
            elementIdTable.put(elementId, controllerInport);
            elementId++;
        }
        for (ControllerOutport controllerOutport : this.controllerOutports)
        {
            elementIdTable.put(elementId, controllerOutport);
            elementId++;
        }
        return elementIdTable;
    }

    public String getHeaderFileName()
    {
        return this.hFileName;
    }
    
    public String getSourceFileName()
    {
        return this.cFileName;
    }
    
    /**
     * Read Implementation structure from XML file
     * 
     * @param xmlReader	Previous initialized XMLStreamReader
     * @throws XMLStreamException	Error during reading the XML file
     * @throws Exception 
     */
    @Override
    void readFromXml(XMLStreamReader xmlReader) throws Exception
    {
        // Expects the reader to sit on the Implementation start element. It reads attributes, then
        // advances event by event through the element order that writeToXml produces. It ends on
        // the Implementation end element, so the caller can continue from there.
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Implementation"))
        {
            // Integer.valueOf throws NumberFormatException when the Id attribute is missing or not
            // a number. The value is stored without setId's range check.
            this.id = Integer.valueOf(xmlReader.getAttributeValue(null, "Id"));
            this.name = xmlReader.getAttributeValue(null, "Name");
            this.friendlyName = xmlReader.getAttributeValue(null, "FriendlyName");
            this.author = xmlReader.getAttributeValue(null, "Author");
            this.revision = xmlReader.getAttributeValue(null, "Revision");
            // The dates are kept in locals and assigned only at the end, because the add methods
            // and setLink calls below restamp dateLastChange while rebuilding.
            String dateCreated = xmlReader.getAttributeValue(null, "DateCreated");
            String dateLastChange = xmlReader.getAttributeValue(null, "DateLastChange");
            this.cFileName = xmlReader.getAttributeValue(null, "CFileName");
            this.hFileName = xmlReader.getAttributeValue(null, "HFileName");
            this.updateEnabled = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "UpdateEnabled"));
            this.checksumCFile = xmlReader.getAttributeValue(null, "ChecksumCFile");
            this.checksumHFile = xmlReader.getAttributeValue(null, "ChecksumHFile");
            this.allowEmptyLoadFnc = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_ALLOWEMPTYLOADFNC));
            // The first next() reaches the Description start element and the second reaches its
            // text, or its end element when the description is empty.
            xmlReader.next();
            xmlReader.next();
            String tmpDesc = "";
            // Concatenates every text event until the Description end element, because a reader
            // may deliver one text in several pieces. An empty description skips the loop and
            // yields an empty string.
            while (!xmlReader.isEndElement())
            {
            	tmpDesc = tmpDesc.concat(xmlReader.getText());
                xmlReader.next();
            }
            this.description = tmpDesc;
            // Moves to the element after Description. This fixed step works because writeToXml
            // writes no whitespace between elements.
            xmlReader.next();
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("InportContainer"))
            {
                // Steps into the container. Each child's own readFromXml consumes that child, and
                // the next() after it moves to the following child or to the container's end
                // element.
                xmlReader.next();
                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ControllerInport"))
                {
                    ControllerInport ControllerInp = new ControllerInport();
                    ControllerInp.readFromXml(xmlReader);
                    // Adding through addControllerInport rejects duplicate names in the file and
                    // links the item to the block if one is already set.
                    this.addControllerInport(ControllerInp);
                    xmlReader.next();
                }
                // Anything other than the container's end element after the children means an
                // unexpected element, which aborts the read.
                if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("InportContainer"))
                    throw new Exception("Error parsing XML file!");
            }
            // Moves past the container to the OutportContainer start. If InportContainer was
            // absent, this step skips whatever element stood in its place.
            xmlReader.next();
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("OutportContainer"))
            {
                xmlReader.next();
                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ControllerOutport"))
                {
                    ControllerOutport Outp = new ControllerOutport();
                    Outp.readFromXml(xmlReader);
                    this.addControllerOutport(Outp);
                	xmlReader.next();
                }
                if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("OutportContainer"))
                    throw new Exception("Error parsing XML file!");
            }
            xmlReader.next();
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ParameterContainer"))
            {
                xmlReader.next();
                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ControllerParameter"))
                {
                    ControllerParameter ControllerParam = new ControllerParameter();
                    ControllerParam.readFromXml(xmlReader);
                    this.addControllerParameter(ControllerParam);
                    xmlReader.next();
                }
                if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("ParameterContainer"))
                    throw new Exception("Error parsing XML file!");
            }
            // Moves from the ParameterContainer end to the Conversion start element, whose Type
            // attribute is read next.
            xmlReader.next();
            
            // Conversion functions
            // Get conversion type
            String convName = xmlReader.getAttributeValue(null, "Type");
            // valueOf throws IllegalArgumentException for a Type string that names no enum
            // constant, so an unknown type fails before the switch.
            ParameterConversion.ConversionType convType = ParameterConversion.ConversionType.valueOf(convName);
            switch (convType)
            {
            case None:
                this.conversion = new NoParameterConversion();
                break;
            case Java:
                this.conversion = new JavaParameterConversion(this);
                break;
            case Python:
                this.conversion = new ScriptParameterConversion(this, ScriptParameterConversion.ScriptLanguage.Python);
                break;
            case JavaScript:
                this.conversion = new ScriptParameterConversion(this, ScriptParameterConversion.ScriptLanguage.JavaScript);
                break;
            // Covers any enum constant without its own case; such a type has no conversion class
            // here.
            default:
                throw new IllegalStateException("Invalid conversion type '" + convName + "'");
            }
            // Read data from XML
            this.conversion.readFromXml(xmlReader);

            // Function link
            xmlReader.next();
            // After the conversion has read its data, two steps are expected to land on the
            // FunctionLink start element.
            xmlReader.next();
            // Status true reloads the linked block from the library, which needs a dedicated block
            // and a resolvable link. Otherwise the link is cleared, so a reused object loses any
            // earlier link.
            if (Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_FNCLINKSTATUS)))
            {
                String linkBlockName = xmlReader.getAttributeValue(null, XML_FNCLINKBLOCKNAME);
                String linkImpName = xmlReader.getAttributeValue(null, XML_FNCLINKIMPNAME);
                this.functionLink.setLink(this, linkBlockName, linkImpName);
            }
            else
            {
                this.functionLink.clearLink();
            }
            
            // Next End tag
            xmlReader.next();

            // The two steps pass the FunctionLink end and reach the Implementation end element,
            // which is the final structural check.
            xmlReader.next();
            if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("Implementation"))
                throw new Exception("Error parsing XML file!");

            // Set creation data and last change
            this.dateCreated = dateCreated;
            // Restores the stored last-change date over the value the rebuild wrote.
            this.dateLastChange = dateLastChange;
        }
        else
            throw new Exception("Error parsing XML file!");
    }

    /**
     * Write control parameter implementation C-file
     * @param path Path for the implementation C file
     */
    public void writeCFile(String path) throws Exception
    {
        // Check required data for implementation file
        ControlBlock actBlock = (ControlBlock)this.getDedicatedBlock();
        
        // All three checks run before the CodeWriter is created, so a failing check leaves no
        // partial file behind.
        if (actBlock == null)
            throw new Exception("No dedicated Block is set!");
        if (actBlock.getName().length() == 0)
            throw new Exception("Block name is not set!");
        if (this.getName().length() == 0)
            throw new Exception("Imlementation name is not set!");
        
        // The path is joined directly to the file name, so the caller must pass it with its
        // trailing separator. Output is wrapped at column 120, and comments use C block comment
        // markers.
        CodeWriter cw = new CodeWriter(path + this.cFileName, LINE_START_POS, LINE_END_POS, COMMENT_BEGIN_STRING, COMMENT_END_STRING);
        
        //Write Header
        cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.C);

        String cTypeName = this.getCTypeName();
        // Example: block Blk and implementation Imp give the function prefix Blk_Imp and the
        // struct type BLK_IMP.
        String cName = this.getCName();
        
        cw.writeLine("#include \"" + this.getHeaderFileName() + "\"", TAB_0);
        cw.writeNewLine();
        if (this.functionLink.isLinked() && this.functionLink.hasUpdateFnc ||
            !this.functionLink.isLinked() && this.updateEnabled)
        {
            cw.writeCommentLine("all used update functions to ram for c2000", TAB_0);
            cw.writeLine("#if defined(__ALL_UPDATE_FUNC_2_RAM_C2000__)", TAB_0);
            cw.writeLine("#pragma CODE_SECTION(" + cName + "_Update, \"ramfuncs\")", TAB_1);
            cw.writeLine("#endif", TAB_0);
            cw.writeNewLine();
        }
        
        //Pre-processor
        cw.writeUserCodeSection("PreProcessor", "");
        cw.writeNewLine();
        
        // A linked implementation gets no function bodies of its own. It defines the linked names
        // as aliases of this implementation's names and then includes the linked C source, so that
        // code compiles under this implementation's identifiers and struct type.
        if (this.functionLink.isLinked())
        {
            cw.writeCommentLine("Links", TAB_0);
            // Example: a link to B_Y from A_X emits "#define B_Y_ID A_X_ID" and "#define B_Y A_X".
            // The included code then uses A_X's ID constant and A_X's struct type wherever it
            // names its own.
            cw.writeLine("#define " + this.functionLink.getFullName().toUpperCase() + "_ID" + " " + this.getFullName().toUpperCase() + "_ID", TAB_0);
            cw.writeLine("#define " + this.functionLink.getFullName().toUpperCase() + " " + this.getFullName().toUpperCase(), TAB_0);
            if (this.functionLink.hasUpdateFunction())
                cw.writeLine("#define " + this.functionLink.getFullName() + "_Update" + " " + this.getFullName() + "_Update", TAB_0);
            else
                cw.writeCommentLine("No Update function in linked implementation", TAB_0);
            // Init is mapped unconditionally because every implementation emits an Init function,
            // while Update, Load and Save are mapped only when the link's cached flags say they
            // exist.
            cw.writeLine("#define " + this.functionLink.getFullName() + "_Init" + " " + this.getFullName() + "_Init", TAB_0);
            if (this.functionLink.hasLoadFunction())
                cw.writeLine("#define " + this.functionLink.getFullName() + "_Load" + " " + this.getFullName() + "_Load", TAB_0);
            else
                cw.writeCommentLine("No Load function in linked implementation", TAB_0);
            if (this.functionLink.hasSaveFunction())
                cw.writeLine("#define " + this.functionLink.getFullName() + "_Save" + " " + this.getFullName() + "_Save", TAB_0);
            else
                cw.writeCommentLine("No Save function in linked implementation", TAB_0);
            if (this.functionLink.isLinked())
                cw.writeLine("#define " + this.functionLink.getFullName().toUpperCase() + "_ISLINKED", TAB_0);
            // Defining B_Y_ISLINKED before the include suppresses the linked file's own
            // GetAddress, which is wrapped in #if !defined(B_Y_ISLINKED). The GetAddress written
            // below then uses this implementation's element table instead.
            cw.writeLine("#include \"" + this.functionLink.getFullName() + ".c\"", TAB_0);
            cw.writeNewLine();
        }
        else
        {
            // Update
            if (this.updateEnabled)
            {
                // Emits an Update function whose body is a user code section named UpdateFnc, with
                // a placeholder comment as its initial content.
                cw.beginBox('*');
                cw.writeLine("Update", TAB_0);
                cw.endBox();
                cw.writeLine("void " + cName + "_Update(" + cTypeName + " *pT" + cName + ")", TAB_0);
                cw.writeLine("{", TAB_0);
                cw.writeUserCodeSection("UpdateFnc", "/* TODO Insert your code here */");
                cw.writeNewLine();
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Update function", TAB_0);
                cw.endBox();
            }
            cw.writeNewLine();
            
            // Init
            cw.beginBox('*');
            cw.writeLine("Initialization", TAB_0);
            cw.endBox();
            cw.writeLine("void " + cName + "_Init(" + cTypeName + " *pT" + cName + ")", TAB_0);
            cw.writeLine("{", TAB_0);
            // Init writes the struct's ID from the generated BLK_IMP_ID constant and sets each
            // outport member to 0. Inport pointers are left for the block module to set.
            cw.writeLine("pT" + cName + "->ID = " + cTypeName + "_ID;", TAB_1);
            // Set controller output data 
            // --> Inputs have to be set by block module
            for (ControllerOutport ctrlOut : this.controllerOutports)
            {
                cw.writeLine("pT" + cName + "->" + ctrlOut.getName() + " = 0;", TAB_1);
            }
            cw.writeUserCodeSection("InitFnc", "");
            cw.writeLine("}", TAB_0);
            cw.writeNewLine();
            
            // Summed in the Save section below and read by the Save frame-length check, whether or
            // not a Load function is generated.
            int noSaveBytes = 0;
            
            // Load
            if (this.hasLoadFunction())
            {
                // The Load function copies parameter values out of the struct into data[] in
                // little-endian byte order and returns the byte count. It is emitted when a
                // loadable non-flash parameter exists or an empty Load is allowed, so it may
                // contain no copies at all.
                cw.beginBox('*');
                cw.writeLine("Load block data", TAB_0);
                cw.endBox();
                cw.writeLine("uint8 " + cName + "_Load(" + "const " + cTypeName + " *pT" + cName + ", uint8 data[])", TAB_0);
                cw.writeLine("{", TAB_0);
                cw.writeLine("uint8 loadSize;", TAB_1);
                cw.writeNewLine();
                int noLoadBytes = 0;
                int arrayIndex = 0;
                for (ControllerParameter param : this.controllerParameters)
                {
                    // Only loadable parameters that are not flash arrays are copied. Others add
                    // nothing to the byte count and consume no data[] index.
                    if (param.isLoadable())
                    {
                        if (!param.isFlashArray())
                        {
                            // Write getting process data to temporary variable
                            int position = TAB_1;  // Actual position within the line
                            int arraySize;
                            int paramByteSize;
                            
                            // Arrays take their RAM array size, and each element is written in
                            // turn. Example: a three-element array of 16-bit integers emits six
                            // data[] assignments.
                            if (param.isArray())
                            {
                                arraySize = param.getRamArraySize();
                                paramByteSize = param.getDataType().getByteSize() * arraySize;
                            }
                            else
                            {
                                arraySize = 1;
                                paramByteSize = param.getDataType().getByteSize();
                            }
                            
                            // The byte count comes from getByteSize, while the emitted bytes come
                            // from getBitWidth. The two must agree for loadSize to equal the
                            // number of bytes written.
                            noLoadBytes += paramByteSize;
                            for (int i = 0; i < arraySize; i++)
                            {
                                String src;
                                // Set paramater name for array access
                                if (param.isArray())
                                    src = param.getName() + "[" + i + "]";
                                else
                                    src = param.getName();
                    
                                if (param.getDataType().isInteger())
                                {
                                    // Each case writes the value low byte first, shifting by 8 per
                                    // byte. Example: a 16-bit parameter p at index 4 gives data[4]
                                    // = p & 0x00FF and data[5] = (p >> 8) & 0x00FF. Any other
                                    // width throws IllegalStateException.
                                    switch (param.getDataType().getBitWidth())
                                    {
                                    case 8:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)pT" + cName + "->" + src + ";", TAB_1);
                                        break;
                                    case 16:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src + " & 0x00FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 8) & 0x00FF);", TAB_1);
                                        break;
                                    case 32:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src + " & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 8) & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 16) & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 24) & 0x000000FF);", TAB_1);
                                        break;
                                    case 64:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src + " & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 8) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 16) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 24) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 32) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 40) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 48) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src + " >> 56) & 0x00000000000000FF);", TAB_1);
                                        break;
                                    default:
                                        throw new IllegalStateException("Invalid data type!");
                                    }
                                }
                                else
                                {
                                    // Floats are read through a pointer cast to an unsigned
                                    // integer of the same width, then split into bytes the same
                                    // way. Only 32 and 64 bits are accepted.
                                    switch (param.getDataType().getBitWidth())
                                    {
                                    case 32:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(pT" + cName + "->" + src + ")) & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(pT" + cName + "->" + src + ") >> 8) & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(pT" + cName + "->" + src + ") >> 16) & 0x000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(pT" + cName + "->" + src + ") >> 24) & 0x000000FF);", TAB_1);
                                        break;
                                    case 64:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ")) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 8) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 16) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 24) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 32) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 40) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 48) & 0x00000000000000FF);", TAB_1);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(pT" + cName + "->" + src + ") >> 56) & 0x00000000000000FF);", TAB_1);
                                        break;
                                    default:
                                        throw new IllegalStateException("Invalid data type!");
                                    }
                                }
                            }
                        }
                    }
                }
                // The count is written as a constant cast to uint8, so the value the C function
                // returns is this sum truncated to 8 bits.
                cw.writeLine("loadSize = (uint8)" + Integer.toString(noLoadBytes) + ";", TAB_1);
                cw.writeUserCodeSection("LoadFnc", "");
                cw.writeLine("return (loadSize);", TAB_1);
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Load function", TAB_0);
                cw.endBox();
            }
            cw.writeNewLine();
                
            // Save
            if (this.hasSaveFunction())
            {
                // The Save function checks frameLength against the expected byte count and, if it
                // matches, rebuilds each saveable non-flash parameter from data[] low byte first.
                // It returns 0 on success and 1 on a length mismatch.
                cw.beginBox('*');
                cw.writeLine("Save block data", TAB_0);
                cw.endBox();
                cw.writeLine("uint8 " + cName + "_Save(" + cTypeName + " *pT" + cName + ", const uint8 data[], ", TAB_0);
                cw.writeLine("uint8 frameLength)", TAB_2);
                cw.writeLine("{", TAB_0);
                
                cw.writeLine("uint8 error;", TAB_1);
                
                // Check if temporary variables are necessary
                boolean hasFloat32 = false;
                boolean hasFloat64 = false;
                // A single pass both sums the expected frame size and detects whether float
                // temporaries are needed, so tmp32 and tmp64 are declared only when some saveable
                // parameter uses them.
                for (ControllerParameter param : this.controllerParameters)
                {
                    if (param.isSaveable() && !param.isFlashArray())
                        noSaveBytes += param.isArray() ? param.getDataType().getByteSize() * param.getRamArraySize() : param.getDataType().getByteSize();
                    // These flags test isSaveable only, so a saveable float flash array also
                    // causes a temporary to be declared, even though it is skipped when bytes are
                    // decoded.
                    if (param.getDataType().equals(ControllerDataType.FLOAT32))
                    {
                        if (param.isSaveable())
                            hasFloat32 = true;
                    }
                    if (param.getDataType().equals(ControllerDataType.FLOAT64))
                    {
                        if (param.isSaveable())
                            hasFloat64 = true;
                    }
                }
                
                if (hasFloat32)
                    cw.writeLine("uint32 tmp32;", TAB_1);
                if (hasFloat64)
                    cw.writeLine("uint64 tmp64;", TAB_1);
                
                //Each controller parameter
                cw.writeNewLine();
                // Example: a saveable 16-bit integer plus a float32 with byte sizes 2 and 4 give
                // "if (frameLength != (uint8)6)". Any other frame length leaves every parameter
                // untouched and returns 1.
                cw.writeLine("if (frameLength != (uint8)" + Integer.toString(noSaveBytes) + ")", TAB_1);
                cw.writeLine("{", TAB_1);
                cw.writeLine("error = (uint8)1;", TAB_2);
                cw.writeLine("}", TAB_1);
                cw.writeLine("else", TAB_1);
                cw.writeLine("{", TAB_1);
                // The index restarts at 0 and advances per emitted byte in list order, matching
                // the order the Load function uses for parameters that are both loadable and
                // saveable.
                int arrayIndex = 0;
                for (ControllerParameter param : this.controllerParameters)
                {
                    if (param.isSaveable())
                    {
                        if (!param.isFlashArray())
                        {
                            ControllerDataType type = param.getDataType();
                            // Signed types wrap the assembled unsigned value in a UINTn_TO_INTn
                            // macro of matching width, for example UINT16_TO_INT16, so the sign is
                            // recovered. Unsigned types use the sum directly.
                            String strCast;
                            
                            //Set casting function if unigned to signed conversion
                            if (type.isSigned())
                                strCast = "UINT" + type.getBitWidth() + "_TO_INT" + type.getBitWidth();
                            else
                                strCast = "";
                            
                            int arraySize;
                            
                            // Flash arrays are excluded above, so this always takes the RAM array
                            // size for arrays and 1 for scalars.
                            if (param.isArray() && !param.isFlashArray())
                                arraySize = param.getRamArraySize();
                            else
                                arraySize = 1;
                            
                            // Continuation text is indented to column 15, under the first part at
                            // column 10; the C expression is continued with a backslash.
                            int pos1 = TAB_2;   //First position for write line function
                            int pos2 = TAB_3;   //Second position for write line function
                            
                            //Write byte sequence to parameter
                            for (int i = 0; i < arraySize; i++)
                            {
                                String target;
                                
                                if (param.isArray())
                                    target = param.getName() + "[" + i + "]";
                                else
                                    target = param.getName();

                                // Controller data from
                                if (param.getDataType().isInteger())
                                {
                                    switch (type.getBitWidth())
                                    {
                                    case 8:
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint8)data[" + arrayIndex++ + "]);", pos1);
                                        break;
                                    case 16:
                                        // Example: a signed 16-bit p starting at index 0 gives
                                        // "pT->p = UINT16_TO_INT16((uint16)data[0] +
                                        // ((uint16)data[1] << 8));" with the struct pointer named
                                        // pT plus the C name.
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint16)data[" + arrayIndex++ + "] + \\", pos1);
                                        cw.writeLine("((uint16)data[" + arrayIndex++ + "] << 8));", pos2);
                                        break;
                                    case 32:
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint32)data[" + arrayIndex++ + "] + \\", pos1);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 8) + " + "((uint32)data[" + arrayIndex++ + "] << 16) + \\", pos2);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 24));", pos2);
                                        break;
                                    case 64:
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint64)data[" + arrayIndex++ + "] + \\", pos1);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 8) + " + "((uint64)data[" + arrayIndex++ + "] << 16) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 24) + " + "((uint64)data[" + arrayIndex++ + "] << 32) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 40) + " + "((uint64)data[" + arrayIndex++ + "] << 48) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 56));", pos2);
                                        break;
                                    default:
                                        throw new RuntimeException("Invalid data type!");
                                    }
                                }
                                else
                                {
                                    switch (type.getBitWidth())
                                    {
                                    case 32:
                                        // A float is first assembled into tmp32 as an integer and
                                        // then reinterpreted through a pointer cast, which keeps
                                        // the bit pattern instead of converting the numeric value.
                                        cw.writeLine("tmp32 = (uint32)data[" + arrayIndex++ + "] + \\", pos1);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 8) + " + "((uint32)data[" + arrayIndex++ + "] << 16) + \\", pos2);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 24);", pos2);
                                        cw.writeLine("pT" + cName + "->" + target + " = (float32)(*(float32*)&tmp32);", pos1);
                                        break;
                                    case 64:
                                        cw.writeLine("tmp64 = (uint64)data[" + arrayIndex++ + "] + \\", pos1);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 8) + " + "((uint64)data[" + arrayIndex++ + "] << 16) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 24) + " + "((uint64)data[" + arrayIndex++ + "] << 32) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 40) + " + "((uint64)data[" + arrayIndex++ + "] << 48) + \\", pos2);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 56);", pos2);
                                        cw.writeLine("pT" + cName + "->" + target + " = (float64)(*(float64*)&tmp64);", pos1);
                                        break;
                                    default:
                                        throw new RuntimeException("Invalid data type!");
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only inside the else branch, so error is 0 only after a correct frame
                // length. The SaveFnc user section follows, allowing extra code after the decode.
                cw.writeLine("error = (uint8)0;", TAB_2);
                cw.writeUserCodeSection("SaveFnc", "");
                cw.writeLine("}", TAB_1);
                cw.writeLine("return (error);", TAB_1);
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Save function", TAB_0);
                cw.endBox();
            }
            
            cw.writeNewLine();            
        }
        
        this.writeGetAddressFunction(cw);
        
        cw.close();
    }
    
    /**
     * Write control parameter implementation header file
     * @param path Path for the implementation header file
     */
    public void writeHFile(String path) throws Exception
    {
        // Check required data for implementation file
        ControlBlock actBlock = (ControlBlock)this.getDedicatedBlock();
        
        // Uses the same preconditions as writeCFile; the ID define below also needs getUniqueId,
        // which throws without a block.
        if (actBlock == null)
            throw new Exception("No dedicated Block is set!");
        if (actBlock.getName().length() == 0)
            throw new Exception("Block name is not set!");
        if (this.getName().length() == 0)
            throw new Exception("Implementation name is not set!");
        
        CodeWriter cw = new CodeWriter(path + this.hFileName, LINE_START_POS, LINE_END_POS, COMMENT_BEGIN_STRING, COMMENT_END_STRING);
        
        //Write Header
        cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.C);
        
        String cTypeName = this.getCTypeName();
        String cName = this.getCName();
        
        //Preprocessor
        cw.writeLine("#ifndef __" + cTypeName + "__", TAB_0);
        // The include guard uses the struct type name, for example __BLK_IMP__. It is closed by
        // the final #endif, after the #endif of the _ISLINKED block.
        cw.writeLine("#define __" + cTypeName + "__", TAB_0);
        cw.writeNewLine();
        cw.writeLine("#include \"CommonFcts.h\"", TAB_0);
        cw.writeNewLine();
        
        //ID-definition
        cw.writeLine("#if !defined(" + getLinkDefineTag() + ")", TAB_0);
        // The ID constant is written only when this implementation's _ISLINKED tag is undefined;
        // the same #if also covers the typedef, function table and prototypes. Example: unique ID
        // 83 gives "#define BLK_IMP_ID ((uint16)83)".
        cw.write("#define " + cTypeName + "_ID", TAB_0);
        cw.writeLine("((uint16)" + String.valueOf(this.getUniqueId()) + ")", 28);
        cw.writeNewLine();
        
        //Typedef structure
        cw.writeLine("typedef struct {", TAB_0);
        // The struct starts with a uint16 ID, which Init fills. Member types start at column 8 and
        // member names at column 21.
        cw.write("uint16", 8);
        cw.writeLine("ID;", 21);
        
        // Inports are stored as pointers to the data type, so the block can point them at another
        // block's output. This is why GetAddress returns the pointer itself for an inport.
        for (ControllerInport inport : this.controllerInports)
        {
            cw.write(inport.getDataType().getName(), 8);
            cw.writeLine("*" + inport.getName() + ";", 21);
        }
        // Outports are stored by value, so GetAddress returns their address and Init can set them
        // to 0.
        for (ControllerOutport outport : this.controllerOutports)
        {
            cw.write(outport.getDataType().getName(), 8);
            cw.writeLine(outport.getName() + ";", 21);
        }
        for (ControllerParameter param : this.controllerParameters)
        {
            // Flash arrays are declared as pointers to const data. Other arrays are declared as
            // plain pointers, and scalar parameters are stored by value.
            if (param.isFlashArray())
            {
                //Write constant array for flash representation
                cw.write("const " + param.getDataType().getName(), 8);
            }
            else
            {
                //Write variable array for RAM representation
                cw.write(param.getDataType().getName(), 8);
            }
            if (param.isArray())
                cw.writeLine("*" + param.getName() + ";", 21);
            else
                cw.writeLine(param.getName() + ";", 21);
        }
        // The typedef name equals the uppercase C name, which is why the linked C file's "#define
        // B_Y A_X" lets the included code use this struct.
        cw.writeLine("} " + cTypeName + ";", TAB_0);
        cw.writeNewLine();
       
        //Implementation functions
        cw.writeLine("#define " + cTypeName + "_FUNCTIONS {" + cTypeName + "_ID, \\", TAB_0);
        
        boolean hasLoadFnc;
        boolean hasSaveFnc;
        boolean hasUpdateFnc;
        
        // With a link, the function table and prototypes follow the linked implementation's flags.
        // Those functions are defined under this implementation's names through the aliases in
        // writeCFile.
        if (this.functionLink.isLinked())
        {
            hasLoadFnc = this.functionLink.hasLoadFunction();
            hasSaveFnc = this.functionLink.hasSaveFunction();
            hasUpdateFnc = this.functionLink.hasUpdateFunction();
        }
        else
        {
            hasLoadFnc = this.hasLoadFunction();
            hasSaveFnc = this.hasSaveFunction(); 
            hasUpdateFnc = this.isUpdateEnabled();
        }
        
        // Update function entry
        if (hasUpdateFnc)
        {
            // The table is a brace initializer: the ID and then Update, Init, Load, Save and
            // GetAddress pointers, each cast to a generic signature taking void*, so one table
            // layout serves every implementation.
            cw.writeLine("(void (*)(void*))" + cName + "_Update, \\", 30);
        }
        else
        {
            // A missing Update, Load or Save function is replaced by the matching Common_
            // function, so the table never holds a null entry.
            cw.writeLine("(void (*)(void*))Common_Update, \\", 30);
        }
        
        // Init function entry
        cw.writeLine("(void (*)(void*))" + cName + "_Init, \\", 30);
        
        // Load function entry
        if (hasLoadFnc)
            cw.writeLine("(uint8 (*)(void*, uint8[]))" + cName + "_Load, \\", 30);
        else
            cw.writeLine("(uint8 (*)(void*, uint8[]))Common_Load, \\", 30);
        
        // Save function entry
        if (hasSaveFnc)
            cw.writeLine("(uint8 (*)(void*, uint8[], uint8))" + cName + "_Save, \\", 30);
        else
            cw.writeLine("(uint8 (*)(void*, uint8[], uint8))Common_Save, \\", 30);
        
        // Get address function
        cw.writeLine("(void* (*)(void*, uint16))" + this.getCName() + "_GetAddress" + "}", 30);
        
        cw.writeNewLine();
        
        cw.beginBox('*');
        cw.writeLine("Public prototypes", TAB_0);
        cw.endBox();
        
        //Function prototypes
        if (hasUpdateFnc)
        {
            cw.writeLine("void " + cName + "_Update(" + cTypeName + " *" + "pT" + cName + ");", TAB_0);
        }
        
        cw.writeLine("void " + cName + "_Init(" + cTypeName + " *" + "pT" + cName + ");", TAB_0);
        
        if (hasLoadFnc)
        {
            cw.writeLine("uint8 " + cName + "_Load(" + "const " + cTypeName + " *" + "pT" + cName + ", uint8 data[]);", TAB_0);
        }
        
        if (hasSaveFnc)
        {
            cw.writeLine("uint8 " + cName + "_Save(" + cTypeName + " *" + "pT" + cName + ", const uint8 data[], uint8 frameLength);", TAB_0);
        }

        // The GetAddress prototype is always declared, matching the definition that
        // writeGetAddressFunction emits inside the same !_ISLINKED guard.
        cw.writeLine("void* " + this.getCName() + "_GetAddress(const " + this.getCTypeName() + "* " + "block" + ", uint16 elementId);");
        cw.writeNewLine();        
        // This #endif closes the !_ISLINKED section opened before the ID define; the next one
        // closes the include guard.
        cw.writeLine("#endif", TAB_0);
        
        cw.writeNewLine();
        cw.writeLine("#endif", TAB_0);
        cw.close();            
    }
    
    /**
     * Write implementation conversion file(s).
     * @param libraryRootDirectory Root directory of library.
     * @throws IOException Error on file writing conversion function file(s)
     * @throws Exception 
     */
    protected void writeConversion(File libraryRootDirectory) throws IOException, Exception
    {
        // Forwards to the current conversion, so what gets written depends on the conversion type
        // chosen by setConversion or readFromXml.
        this.conversion.writeFiles(libraryRootDirectory);
    }
    
    /**
     * Get C type name of actual implementation
     * @return Type name
     */
    private String getCTypeName()
    {
        // Set type name
        String cTypeName = this.getCName().toUpperCase();
        // The struct type and the ID and _ISLINKED macros are named from this uppercase form of
        // the C name.
        return cTypeName;
    }
    
    /**
     * Get C name of actual implementation
     * @return C name
     */
    private String getCName()
    {
        // Reads dedicatedBlock directly, so every generation method that uses the C name requires
        // a block to be set.
        String cName = this.dedicatedBlock.getName() + "_" + this.name; 
        return cName;
    }
    
    /**
     * Check if the implementation has parameter that should be loaded.
     * @return True if parameter to load exists.
     */
    private boolean hasParametersToLoad()
    {
        // Flash arrays never count as loadable here, matching the Load generator, which skips
        // them.
        for (ControllerParameter curCtrlParam : this.controllerParameters)
        {
            if (curCtrlParam.isLoadable() && !curCtrlParam.isFlashArray())
                return true;
        }
        return false;
    }

    /**
     * Check if the implementation has parameter that should be saved.
     * @return True if parameter to save exists.
     */
    private boolean hasParametersToSave()
    {
        // Uses the same rule as the Save generator's byte count, so a Save function exists exactly
        // when at least one byte would be decoded.
        for (ControllerParameter curCtrlParam : this.controllerParameters)
        {
            if (curCtrlParam.isSaveable() && !curCtrlParam.isFlashArray())
                return true;
        }
        return false;
    }
    
    /**
     * Get allow empty load function.
     * @return True if empty load function is allowed.
     */
    public boolean isEmptyLoadFunctionAllowed()
    {
        return this.allowEmptyLoadFnc;
    }
    
    /**
     * Set allow empty load function.
     * @param allow Allow empty load function
     */
    public void allowEmptyLoadFunction(boolean allow)
    {
        this.allowEmptyLoadFnc = allow;
    }

    /**
     * Check if the implementation has Load function.
     * @return the hasLoadFunction
     */
    private boolean hasLoadFunction()
    {
        // A Load function is generated when there is something to load, or when an empty one is
        // explicitly allowed.
        return hasParametersToLoad() || this.allowEmptyLoadFnc; 
    }
    
    /**
     * Check if the implementation has Save function.
     * @return the hasSaveFunction
     */
    public boolean hasSaveFunction()
    {
        // FunctionLink calls this on the linked implementation to cache the flag when a link is
        // set.
        return hasParametersToSave();
    }
    
    /**
     * Get implementation control parameter container
     * @return Controller parameter container
     */
    ArrayList<ControllerParameter> getControllerParameters()
    {
        // Returns the list itself, not a copy, so changes made through it skip the duplicate-name
        // check and the date update.
        return this.controllerParameters;
    }
    
    /**
     * Write function to get element addresses.
     * @param codeWriter Instance of code writer
     * @throws IOException 
     */
    private void writeGetAddressFunction(CodeWriter codeWriter) throws IOException
    {
        // Emits a GetAddress function that maps an element ID from
        // getControllerElementIdentifierTable to that element's address in a struct instance.
        // Indentation grows by 4 columns per nesting level.
        String blockParamName = "block";
        int posInterval = 4; // Tab space
        int curStartPos = 0;
        
        codeWriter.beginBox('*');
        codeWriter.writeLine("Get block element address");
        codeWriter.endBox();
        
        // Function definition for non shared fuction use
        codeWriter.writeLine("#if !defined(" + this.getLinkDefineTag() + ")");
        codeWriter.writeLine("void* " + this.getCName() + "_GetAddress(const " + this.getCTypeName() + "* " + blockParamName + ", uint16 elementId)");
        codeWriter.writeLine("{");
        // The braces in the Java code mirror the nesting of the generated C. Each increase of
        // curStartPos is undone after its block so that the closing braces line up.
        curStartPos += posInterval;
        {
            codeWriter.writeLine("void* addr;", curStartPos);
            codeWriter.writeLine("switch (elementId)", curStartPos);
            codeWriter.writeLine("{", curStartPos);
            curStartPos += posInterval;
            {
                // Get element identifier of implementation elements
                HashMap<Integer, BlockComponent> elementList = this.getControllerElementIdentifierTable();
                
                // Traverse element list by Id
                Set<Integer> elementIdList = elementList.keySet();
                // Case order follows the map's key iteration, which does not change which case a
                // given ID selects.
                for (Integer elementId : elementIdList)
                {
                    BlockComponent component = elementList.get(elementId);
                    String preString;
                    // Example: inport u with ID 1 gives "case 1: addr = (void*)block->u;". An
                    // outport y with ID 2 gives "addr = (void*)&block->y;" because outports are
                    // struct members, not pointers.
                    if (component instanceof ControllerInport)
                    {
                        preString = "(void*)";
                    }
                    else if (component instanceof ControllerOutport)
                    {
                        preString = "(void*)&";
                    }
                    else
                    {
                        // The table holds only inports and outports, so reaching this branch would
                        // mean some other kind of component was added to it.
                        throw logger.throwing(Level.ERROR, new IllegalStateException("Invalid block component in Controller element list"));
                    }
                    
                    codeWriter.writeLine("case " + elementId.toString() + ":", curStartPos);
                    curStartPos += posInterval;
                    {
                        codeWriter.writeLine("addr = " + preString + blockParamName + "->" + component.getName() + ";", curStartPos);
                        codeWriter.writeLine("break;", curStartPos);
                    }
                    curStartPos -= posInterval;
                }
                // Any unknown ID, including 0, yields a null pointer.
                codeWriter.writeLine("default:", curStartPos);
                curStartPos += posInterval;
                {
                    codeWriter.writeLine("addr = (void*)0;", curStartPos);
                    codeWriter.writeLine("break;", curStartPos);
                }
                curStartPos -= posInterval;
            }
            curStartPos -= posInterval;
            codeWriter.writeLine("}", curStartPos);
            codeWriter.writeLine("return (addr);", curStartPos);
        }
        codeWriter.writeLine("}");
        codeWriter.writeLine("#endif");
    }
    
    /**
     * Get implementation linting definition tag.
     * @return Linking Define Tag
     */
    private String getLinkDefineTag()
    {
        // Example: block Blk and implementation Imp give BLK_IMP_ISLINKED. This is the same text
        // that writeCFile defines, in its uppercase form, for the implementation it links to.
        String linkDefineTag = this.getCTypeName() + "_ISLINKED";
        
        return linkDefineTag;
    }
}
