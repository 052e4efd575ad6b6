/*
 * Generates X2CSignals.c and X2CSignals.h, which list the model's signals as C tables of X2cSignal
 * entries, each pairing a text label with the address and type tag of a variable. Three tables are
 * written in order: model inports, model outports, and every outport of every block's used
 * implementation. Each table is followed by an entry count that the C compiler derives with
 * sizeof. Labels come from block mask names, while addresses use the unique names from ModelUtils,
 * which change with the model's structure flag; the same helper feeds the extern block
 * declarations. The header defines the entry type and declares all six tables and counts as
 * extern.
 */
package at.lcm.x2c.core.structure;

import java.io.File;
import java.io.IOException;

/**
 * Writes the X2CSignals.c and the X2CSignals.h file.
 */
class SignalsFileWriter {
	
	private static final String LIST_TYPENAME = "X2cSignal";
	private static final String TYPECLASS_NAME = "TypeClass";
	private static final String INPORTS_ROOT_NAME = "Inports";
	private static final String OUTPORTS_ROOT_NAME = "Outports";
	private static final String INPORT_SIGNALS_NAME = "inportSignals";
	private static final String OUTPORT_SIGNALS_NAME = "outportSignals";
	private static final String NO_INPORTS_NAME = "noInportSignals";
	private static final String NO_OUTPORTS_NAME = "noOutportSignals";
	private static final String BLOCK_NAME_PREFIX = "T";
	private static final String OUTPORT_NAME_PREFIX = "p";
	private static final String INTERNAL_SIGNALS_NAME = "internalSignals";
	private static final String NO_INTERNAL_SIGNALS_NAME = "noInternalSignals";
	private static final String NUMBER_TYPE_NAME = "uint16";
	
	/**
	 * The declarations are kept as constants so the definitions in the source and the extern lines
	 * in the header stay textually identical; this one reads const X2cSignal inportSignals[].
	 */
	private static final String DECLARATION_INPORT_SIGNALS = "const " + LIST_TYPENAME + " " + INPORT_SIGNALS_NAME
			+ "[]";
	private static final String DECLARATION_NO_INPORT_SIGNALS = "const " + NUMBER_TYPE_NAME + " " + NO_INPORTS_NAME;
	private static final String DECLARATION_OUTPORT_SIGNALS = "const " + LIST_TYPENAME + " " + OUTPORT_SIGNALS_NAME
			+ "[]";
	private static final String DECLARATION_NO_OUTPORT_SIGNALS = "const " + NUMBER_TYPE_NAME + " " + NO_OUTPORTS_NAME;
	private static final String DECLARATION_INTERNAL_SIGNALS = "const " + LIST_TYPENAME + " "
			+ INTERNAL_SIGNALS_NAME + "[]";
	private static final String DECLARATION_NO_INTERNAL_SIGNALS = "const " + NUMBER_TYPE_NAME + " "
			+ NO_INTERNAL_SIGNALS_NAME;
	
	private static final String DEFAULT_FILENAME = "X2CSignals";
			
	/**
	 * Used twice per block outport, once in the label and once as C member access in the address.
	 * A block with mask "Model/Gain" and outport "y" yields the label "Model.Gain.y" and the
	 * address of the block variable's member y.
	 */
	private static final String NAME_SEPARATOR = ".";
	
	/**
	 * Both are set once in the constructor and read by the write methods; the files go into
	 * directory under fixed names.
	 */
	private Model model;
	private File directory;
	
	SignalsFileWriter(Model model, File directory) {
		this.model = model;
		this.directory = directory;
	}
	
	void writeFiles() throws IOException {
		writeSourceFile();
		writeHeaderFile();
	}

	void writeSourceFile() throws IOException {
		String sourceName = DEFAULT_FILENAME + ".c";
		
		CodeWriter writer = new CodeWriter(new File(directory, sourceName).getPath(), 0, 120,	"/*", "*/");
		writer.writeGeneratedHeader(model);

		writeIncludes(writer);
		writer.writeNewLine();
		// The extern block declarations must precede the internal signal table, because its
		// addresses refer to those block variables.
		writeSourceExternals(writer);
		writer.writeNewLine();
		writeInports(writer);
		writer.writeNewLine();
		writeOutports(writer);
		writer.writeNewLine();
		writeBlockOutports(writer);
		
		writer.close();
	}
	
	void writeHeaderFile() throws IOException {

		CodeWriter writer = new CodeWriter(new File(directory, getHeaderName()).getPath(), 0, 120,	"/*", "*/");
		writer.writeGeneratedDoxygenHeader("List of X2C signals", null, true);
		writer.writeGeneratedHeader(model);
		// For X2CSignals.h this gives __X2CSIGNALS_H__.
		String includeGuardName = "__" + getHeaderName().toUpperCase().replace(".", "_") + "__";
		writer.writeLine("#ifndef " + includeGuardName);
		writer.writeLine("#define " + includeGuardName);

		writer.writeNewLine();
		// add include files
		writeHeaderIncludes(writer);
		writer.writeNewLine();
		// add type definition
		writeVariableTypeDef(writer);
		writer.writeNewLine();
		// add public variables
		writeHeaderExternals(writer);
		writer.writeNewLine();
		writer.writeLine("#endif");
		writer.close();
		
	}
	
	//*********************************************
	// private methods
	//*********************************************
	private void writeHeaderIncludes(CodeWriter writer) throws IOException {
		writer.writeLine("#include \"Target.h\"");
	}
	
	private String getHeaderName() {
		String filename = DEFAULT_FILENAME + ".h";
		return filename;
	}
	
	private void writeIncludes(CodeWriter writer) throws IOException {
		writer.writeLine("#include \"Target.h\"");
		writer.writeLine("#include \"X2C.h\"");
		writer.writeLine("#include \"" + getHeaderName() + "\"");
	}

	private void writeSourceExternals(CodeWriter writer) throws IOException {
		if (model.isStructureEnabled()) {
			return; // the blocks are members of the model structure declared in X2C.h
		}
		ControlBlock[] blocks = model.getBlocks();
		for (ControlBlock block : blocks) {
			// Declares each block variable with its implementation's full name in upper case as
			// the type, under the name X2C.c gives it (ModelUtils.getUniqueBlockName), the same
			// name writeBlockOutports uses for the addresses.
			writer.writeLine("extern " + block.getUsedImplementation().getFullName().toUpperCase() + " " + 
					getVariableName(block) + ";");
		}
	}
	
	private void writeVariableTypeDef(CodeWriter writer) throws IOException {
		// Emits a struct typedef x2csignal_t named X2cSignal with the members label, address and
		// type, each indented by 3.
		writer.writeLine("typedef struct " + LIST_TYPENAME.toLowerCase() + "_t {");
		writer.writeLine("const char* label;", 3);
		writer.writeLine("void* address;", 3);
		writer.writeLine(TYPECLASS_NAME + " type;", 3);
		writer.writeLine("} " + LIST_TYPENAME + ";");
	}

	private void writeInports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_INPORT_SIGNALS + " = {");
		IoBlock[] inports = model.getInports();
		for (IoBlock inport : inports) {
			String curName = "\"" + getMaskName(inport) + "\"";
			// Inports are addressed under the name X2C.c gives them, e.g. Inports.<name> in flat
			// mode. Outports also get the "p" prefix, e.g. Outports.p<name>.
			String curVariable = "&" + getVariableName(inport);
			// The type tag is TYPE_ plus the upper-cased data type name, so a type named float32
			// gives TYPE_FLOAT32.
			String curType = "TYPE_" + inport.getDataType().getName().toUpperCase();
			
			writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + " },", 3);
			
		}
		writer.writeLine("};");
		// The C compiler computes the count from the array's size divided by one entry's size, so
		// a table with three entries yields 3 without Java counting them.
		writer.writeLine(DECLARATION_NO_INPORT_SIGNALS + " = sizeof(" + INPORT_SIGNALS_NAME +
				") / sizeof(" + LIST_TYPENAME + ");");
	}
	
	private void writeOutports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_OUTPORT_SIGNALS + " = {");
		IoBlock[] outports = model.getOutports();
		for (IoBlock outport : outports) {
			String curName = "\"" + getMaskName(outport) + "\"";
			String curVariable = "&" + getVariableName(outport);
			String curType = "TYPE_" + outport.getDataType().getName().toUpperCase();
			
			writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + "},", 3);
			
		}
		writer.writeLine("};");
		writer.writeLine(DECLARATION_NO_OUTPORT_SIGNALS + " = sizeof(" + OUTPORT_SIGNALS_NAME +
				") / sizeof(" + LIST_TYPENAME + ");");
	}
	
	private void writeBlockOutports(CodeWriter writer) throws IOException {
		writer.writeLine(DECLARATION_INTERNAL_SIGNALS + " = {");
		ControlBlock[] blocks = model.getBlocks();
		for (ControlBlock block : blocks) {
			// One entry is written per outport of the block's used implementation, so a block with
			// two outports contributes two entries and a block without outports contributes none.
			ControllerOutport[] ctrlOutports = block.getUsedImplementation().getControllerOutports();
			for (ControllerOutport ctrlOutport : ctrlOutports) {
				String curName = "\"" + getMaskName(block) + NAME_SEPARATOR + ctrlOutport.getName() + "\"";
				String curVariable = "&" + getVariableName(block) + NAME_SEPARATOR + ctrlOutport.getName();
				String curType = "TYPE_" + ctrlOutport.getDataType().getName().toUpperCase();
				writer.writeLine("{ " + curName + ", " + curVariable + ", " + curType + " },", 3);
			}
		}
		writer.writeLine("};");
		writer.writeLine(DECLARATION_NO_INTERNAL_SIGNALS + " = sizeof(" + INTERNAL_SIGNALS_NAME +
				") / sizeof(" + LIST_TYPENAME + ");");
	}
	
	/**
	 * The structure flag changes the generated name, so this single helper is used for both the
	 * extern declarations and the signal addresses to keep them consistent.
	 */
	private String getVariableName(Block block) {
		return ModelUtils.getUniqueBlockName(block, model.isStructureEnabled());
	}

	private String getMaskName(Block block) {
		// Turns the slash-separated mask path into a dotted label; for example, Model/Sub/Gain
		// becomes Model.Sub.Gain.
		String name = block.getMaskName().replace("/",".");
		return name;
	}

	private void writeHeaderExternals(CodeWriter writer) throws IOException {
		// Each declaration is prefixed with extern so other C files can read the tables and counts
		// defined in the source.
		writer.writeLine("extern " + DECLARATION_INPORT_SIGNALS + ";");
		writer.writeLine("extern " + DECLARATION_NO_INPORT_SIGNALS + ";");
		writer.writeLine("extern " + DECLARATION_OUTPORT_SIGNALS + ";");
		writer.writeLine("extern " + DECLARATION_NO_OUTPORT_SIGNALS + ";");
		writer.writeLine("extern " + DECLARATION_INTERNAL_SIGNALS + ";");
		writer.writeLine("extern " + DECLARATION_NO_INTERNAL_SIGNALS + ";");
	}
	
}
