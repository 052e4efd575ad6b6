package at.lcm.x2c.utils;

import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControllerParameter;

import java.math.BigInteger;

/**
 * Computes target addresses for global variables, array members and block ports/parameters, using
 * map-file data and the processor's alignment rules.
 */
public class Address 
{
    /// The BlockComponentType determines the block port which adresses should be queried.
	public enum BlockComponentType { 
	    INPORT, 
	    OUTPORT, 
	    PARAMETER 
	};
	
	// The MapFileData objects holds the mapfile contents
	private MapFileData mapFileData;
	
	// Holds information about the processor, e.g. base address
	private ProcessorInfo processorInfo;
	
	/**
	 * Private class constructor
	 * @param protocol Protocol object
	 */
	private Address(Protocol protocol)
	{
		this.processorInfo = protocol.getProcessorInfoData();
	}
	
	/**
	 * This constructor creates an Address object
	 * @param protocol Protocol object
	 * @param mapFileData MapFileData object
	 */
	public Address(Protocol protocol, MapFileData mapFileData) 
	{
		this(protocol);
		this.mapFileData = mapFileData;
	}
	
	/**
	 * This constructor creates an Address object
	 * @param protocol Protocol object
	 * @param mapFileDataName name of the map file
	 * @throws Exception
	 */
	public Address(Protocol protocol, String mapFileDataName) throws Exception
	{
		this(protocol);
		// The map file is loaded by name through the protocol's processor info.
		this.mapFileData = this.processorInfo.getMapFileContent(mapFileDataName);
	}
	
	/**
	 * Returns the address of a global variable
	 * @param name name of the global variable
	 * @return the address of the global variable
	 * @throws Exception base address entry not found
	 */
	public BigInteger getGlobalVarAddr(String name) throws Exception
	{
		return new BigInteger(String.valueOf(this.mapFileData.getAddress(name)));
	}
	
	/**
	 * Checks if 'name' is a variable in the underlying mapfile
	 * @return true if name is a variable in the mapfile
	 */
	public boolean isVariable(String name)
	{
	    String[] varNames = this.mapFileData.getVariableNames();
	    for (String curVarName : varNames) {
	        if (curVarName.equals(name)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Returns the address of a global array member, taking alignment rules into account
	 * @param name name of the global array
	 * @param type data type of the array. Used to obtain the alignment of the global array on the target
	 * @param idx global index of the array member
	 * @return array member address
	 * @throws Exception
	 */
	public BigInteger getGlobalArrayMemberAddr(String name, ControllerDataType type, int idx)
		throws Exception
	{
		
		long arrayBase = this.mapFileData.getAddress(name);
		Number addr = this.processorInfo.getNextBaseAddress(arrayBase, type, idx);
		return new BigInteger(addr.toString());
	}
	
	/**
	 * Returns the address of the specified port / parameter belonging to 
	 * a model block. The address of the outport / parameter will be calculated 
	 * from the base address of the block itself + sum of all inports / outports
	 * / parameter sizes 
	 *  
	 * @param block the block
	 * @param compType component type (inport, outport or parameter)
	 * @param compName name of the port
	 * @return the component address
	 * @throws Exception
	 */
	public BigInteger getBlockComponentAddr(Block block, BlockComponentType compType, 
		String compName) throws Exception
	{
		String[] inportNames     = block.getUsedControllerInportNames();
		String[] outportNames    = block.getUsedControllerOutportNames();
		String[] paramNames      = block.getUsedControllerParameterNames();
		
		// Calculate the end address which will be the same as the start address of the
		// first port. A block starts at an INT16 address boundary.
		long curAddr = block.getAddress();
		curAddr = this.processorInfo.getNextBaseAddress(curAddr, ControllerDataType.INT16, 1L);
		
		// Iterate through inports
		for (String inportName : inportNames) {
			// The method executes the following order:
			// 1. Align the current address to the processor's address width
			// 2. Compare the current address with the address belonging to the searched inport
			// 3. If the addresses match, return the address and break
			// 4. Calculate the next address according to the address width of the inport. If
			//    that width is lower than the max direct address width, the address will be
			//    aligned automatically if the next loop iteration is executed.
			
			short bitWidth = this.processorInfo.getAddressWidth();
			// Every inport takes one slot of the processor's address width, whatever its data
			// type.
			curAddr = this.processorInfo.checkNextAddress(curAddr, this.processorInfo.getAddressWidth());
			if (compType == BlockComponentType.INPORT && inportName.equals(compName)) {
				return new BigInteger(String.valueOf(curAddr));
			}
			curAddr = this.processorInfo.getNextBaseAddress(curAddr, bitWidth, 1L);
		}
		
		// Iterate through outports
		for (String outportName : outportNames) {
			// Basically the same procedure is executed for outports. For differences compared
			// to inports see documentation there. 
			
			ControllerDataType dataType = block.getUsedControllerOutport(outportName).getDataType();
			// Outports, unlike inports, are aligned and sized by their own data type.
			curAddr = this.processorInfo.checkNextAddress(curAddr, dataType);
			if (compType == BlockComponentType.OUTPORT && outportName.equals(compName)) {
				return new BigInteger(String.valueOf(curAddr));
			}
			curAddr = this.processorInfo.getNextBaseAddress(curAddr, dataType, 1L);
		}
		// Iterate through parameters
		for (String paramName : paramNames) {
			// Basically the same procedure is executed for parameters. For differences compared
			// to inports see documentation there. 
			
			ControllerParameter curParam = block.getUsedControllerParameter(paramName);
			
			short bitWidth;
			// Array parameters take one slot of the address width. Scalars take their data type's
			// bit width.
			if (curParam.isArray()) {
				bitWidth = this.processorInfo.getAddressWidth();
			} else {
				bitWidth = curParam.getDataType().getBitWidth();
			}
			
			curAddr = this.processorInfo.checkNextAddress(curAddr, bitWidth);
			if (compType == BlockComponentType.PARAMETER && paramName.equals(compName)) {
				return new BigInteger(String.valueOf(curAddr));
			}
			curAddr = this.processorInfo.getNextBaseAddress(curAddr, bitWidth, 1L);	
		}
		
		// Finally, throw when the searched component cannot be found
		throw new Exception("Block component '" + compName + "' not found");
	}
}
