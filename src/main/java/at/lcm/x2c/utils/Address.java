/*
 * Resolves target memory addresses for global symbols, array elements and control block
 * components. Global names are looked up in MapFileData. Array elements and block layouts are
 * stepped and aligned by the ProcessorInfo taken from the protocol. Both public constructors first
 * run the private one, so processorInfo is set before the map data is used.
 */
package at.lcm.x2c.utils;

import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerParameter;

import java.math.BigInteger;

public class Address {

    public enum BlockComponentType{
        INPORT,
        OUTPORT,
        PARAMETER
    }

	private MapFileData mapFileData;
    private ProcessorInfo processorInfo;

    private Address(Protocol protocol){
        this.processorInfo = protocol.getProcessorInfoData();
    }

	public Address(Protocol protocol, MapFileData mapFileData) {
        this(protocol);
        this.mapFileData = mapFileData;
	}

    public Address(Protocol protocol, String mapFileDataName) throws Exception {
        this(protocol);
        // processorInfo must already be set here, which is why this(protocol) runs first.
        this.mapFileData = this.processorInfo.getMapFileContent(mapFileDataName);
    }

    public BigInteger getGlobalVarAddr(String name) throws Exception{
        return this.mapFileData.getSymbolAddress(name);
    }

    public boolean isVariable(String name){
		return this.mapFileData.containsSymbol(name);
    }

	/**
	 * The address is found by stepping index elements of the given type from the symbol's address,
	 * with ProcessorInfo deciding each step. The Number result is converted to BigInteger through
	 * its string form.
	 */
	public BigInteger getGlobalArrayMemberAddr(String name, ControllerDataType type, int index) throws Exception{
        BigInteger tmpAddr = this.mapFileData.getSymbolAddress(name);
        Number addr = processorInfo.getNextBaseAddress(tmpAddr.longValue(), type, index);
        return new BigInteger(addr.toString());
	}

    /**
     * Walks the block's memory layout in a fixed order: inports, then outports, then parameters.
     * Each slot is aligned with checkNextAddress before it is compared, and the first slot whose
     * category and name both match returns its address. Every skipped slot advances the address by
     * one element of its width, so the order of the name arrays must match the target layout.
     */
    public BigInteger getBlockComponentAddr(ControlBlock block, BlockComponentType compType, String compName) throws Exception{
        String[] inportNames = block.getUsedControllerInportNames();
        String[] outportNames = block.getUsedControllerOutportNames();
        String[] paramNames = block.getUsedControllerParameterNames();

        long curAddr = block.getAddress(); // Reset current address!
        // One INT16 slot at the block's start is stepped over before the first inport.
        curAddr = this.processorInfo.getNextBaseAddress(curAddr, ControllerDataType.INT16, 1L);

        // Controller inports (debugging interface)
        for (String inportName: inportNames){
            // Inport slots are sized by the processor's address width, not by a data type.
            short bitWidth = this.processorInfo.getAddressWidth();
            curAddr = this.processorInfo.checkNextAddress(curAddr, processorInfo.getAddressWidth());

            // A name is matched only within the requested category, so a component of another kind
            // with the same name is stepped over.
            if (compType == BlockComponentType.INPORT && inportName.equals(compName)) {
                return new BigInteger(String.valueOf(curAddr));
            } else{
                curAddr = this.processorInfo.getNextBaseAddress(curAddr, bitWidth, 1L);
            }
        }

        // Controller outports (debugging interface)
        for (String outportName: outportNames){
            ControllerDataType dataType = block.getUsedControllerOutport(outportName).getDataType();
            curAddr = this.processorInfo.checkNextAddress(curAddr, dataType);

            if (compType == BlockComponentType.OUTPORT && outportName.equals(compName)){
                return new BigInteger(String.valueOf(curAddr));
            }else{
                curAddr = this.processorInfo.getNextBaseAddress(curAddr, dataType, 1L);
            }
        }

        // Controller parameters (debugging interface)
        for (String paramName: paramNames){
            ControllerParameter curParam = block.getUsedControllerParameter(paramName);

            short bitWidth;
            // An array parameter takes an address-width slot; a scalar takes its data type's
            // width.
            if (curParam.isArray()){
                bitWidth = this.processorInfo.getAddressWidth();
            } else{
                bitWidth = curParam.getDataType().getBitWidth();
            }
            curAddr = this.processorInfo.checkNextAddress(curAddr, bitWidth);

            if (compType == BlockComponentType.PARAMETER && paramName.equals(compName)){
                return new BigInteger(String.valueOf(curAddr));
            }else{
                curAddr = this.processorInfo.getNextBaseAddress(curAddr, bitWidth, 1L);
            }
        }

        // Also thrown when the name exists only under a different category.
        throw new Exception("Block component '" + compName + "' not found");
    }
}
