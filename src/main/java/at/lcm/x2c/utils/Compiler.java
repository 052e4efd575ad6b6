package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;

/**
 * This interface specifies methods for building an executable
 * from a given model
 */
interface Compiler
{	
	/**
	 * Builds the executable from the model files in the given folder. Failures are reported as
	 * IOException.
	 */
	void build(File folder) throws IOException;
}
