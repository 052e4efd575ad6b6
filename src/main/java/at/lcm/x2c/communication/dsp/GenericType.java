/*
 * Describes a target only by core identifier and data layout, and its no-argument constructor
 * marks it generic. Both MAP operations throw, so no symbol addresses can come from a MAP file for
 * this type.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.IOException;

public class GenericType extends ProcessorInfo {
	
	GenericType() {
		isGeneric = true;
	}
	
	public GenericType(int coreIdentifier, short addrWidth, short dataWidth, short align8, short align16, 
			short align32, short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian) {
		
		super(coreIdentifier, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, isLittleEndian);
		
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		throw new Exception("Not supported for generic types");
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {
		throw new IOException("MAP file not supported for generic target types");
	}

}
