/*
 * Runs a conversion test on one library block with a chosen implementation and renders the outcome
 * as a LaTeX table. The constructor loads the block and selects the implementation; each addConfig
 * call then adds a ConversionConfig holding mask inputs and expected controller values. test()
 * applies each configuration's mask values in order, converts the parameters, compares every
 * saveable or flash-array controller parameter with its expectation and stores results and flags
 * in that configuration. report() reads those stored results and flags, so it reflects only what
 * test() reached; configurations never run show as ERROR.
 */
package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.docu.DocTexWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Assert;

/**
 * Conversion test for a full block
 */
public class ConversionTest implements TestCase {

	/**
	 * Column limits for the report table: without wide parameters more than six configurations are
	 * shortened, with any parameter wider than LTYPE bits more than four.
	 */
	private static final int REPORT_MAX_COLUMNS = 6;
	private static final int REPORT_MAX_COLUMNS_LTYPES = 4;

	/**
	 * Bit width above which a controller parameter counts as a long type in report().
	 */
	private static final int LTYPE = 16;

	private ControlBlock block;

	private ArrayList<ConversionConfig> configs;
	protected String name;
	protected String description;

	/**
	 * isFailure marks a failed comparison, isError an exception that stopped test(); either one
	 * marks the test case with 0 instead of 1 in the report.
	 */
	private boolean isFailure;
	private boolean isError;

	public ConversionTest(String libName, String blockName, String impName) throws Exception {
		this(libName, blockName, impName,
				"Conversion test", "Conversion test for " + libName + " block " + blockName + ".");
	}

	/**
	 * Constructor.
	 * 
	 * @param libName
	 *            library name
	 * @param blockName
	 *            block name
	 * @param impName
	 *            implementation
	 * @param name
	 *            test name
	 * @param description
	 *            test description
	 */
	public ConversionTest(String libName, String blockName, String impName, String name, String description)
			throws Exception {
		configs = new ArrayList<ConversionConfig>();

		// The cast requires the loaded block to be a ControlBlock; any other block type throws
		// ClassCastException.
		ControlBlock block = (ControlBlock) Block.loadBlockXML(libName, blockName);

		block.setUsedImplementation(impName);

		this.block = block;
		Model model = new Model();
		model.addBlock(this.block);

		this.name = name;
		this.description = description;
	}

	/**
	 * Add test configuration
	 * 
	 * @param maskParams
	 *            mask parameter set
	 * @param expCtrlParams
	 *            expected controller parameters
	 * @throws Exception
	 */
	public void addConfig(HashMap<String, TData> maskParams, HashMap<String, TNumeric> expCtrlParams) throws Exception {
		// The configuration is built from the block's current implementation; if the given key
		// sets do not match, setTestConfig throws and nothing is added.
		ConversionConfig colVec = new ConversionConfig(block);
		colVec.setTestConfig(maskParams, expCtrlParams);
		configs.add(colVec);
	}

	// /////////////////////////
	// Test
	// /////////////////////////

	@Override
	public void test() throws Exception {

		// Description
		String EOL = System.getProperty("line.separator");
		String strBegin = (name + " with " + block.getLibraryName()
				+ " block " + block.getName()
				+ " using implementation " + block.getUsedImplName() + ":");
		// A row of dashes as long as the heading frames it above and below.
		char[] tmp = new char[strBegin.length()];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = '-';
		}
		String line = new String(tmp);
		System.out.println(line + EOL + strBegin + EOL + line);

		try {

			// Names
			String[] maskNames = block.getMask().getMaskParameterNames();

			String[] allCtrlNames = block.getUsedControllerParameterNames();
			HashSet<String> ctrlNames = new HashSet<String>();
			for (String ctrlName : allCtrlNames) {
				ControllerParameter ctrlParam = block.getUsedControllerParameter(ctrlName);
				// Same filter as in ConversionConfig, so the maps built below have exactly the key
				// set that setResults and setPassed expect.
				if (ctrlParam.isSaveable() || ctrlParam.isFlashArray()) {
					ctrlNames.add(ctrlName);
				}
			}

			// One-based configuration number used in assertion messages.
			int i = 1;
			// Configs
			for (ConversionConfig vector : configs) {
				// Set mask parameters
				for (String maskName : maskNames) {

					MaskParameter maskParam = block.getMask().getMaskParameter(maskName);

					TData value = vector.getMaskParameter(maskName);
					// A value that is neither TNumeric nor TString, such as null, leaves the mask
					// parameter as it was, so the previous configuration's value carries over.
					if (value instanceof TNumeric) {
						maskParam.setValue(((TNumeric) value).toFullString());
					} else if (value instanceof TString) {
						maskParam.setValue(((TString) value).getString());
					}
				}

				// Conversion runs only after all mask values of this configuration are set.
				block.convertParameters();

				// Write into result HashMap and test
				HashMap<String, TNumeric> testCtrlParams = new HashMap<String, TNumeric>();
				HashMap<String, Boolean> ctrlParamPassed = new HashMap<String, Boolean>();

				for (String ctrlName : ctrlNames) {
					testCtrlParams.put(ctrlName, block.getUsedControllerParameter(ctrlName).getData());
					// Each comparison is caught on its own, so one mismatch is printed and
					// recorded while the other parameters are still checked.
					try {
						// Testing
						Assert.assertEquals("Test (" + block.getName() + " #" + i
								+ ") failed: Controller value <" + ctrlName + ">",
								vector.getExpectedCtrlParameter(ctrlName),
								block.getUsedControllerParameter(ctrlName).getData());
						ctrlParamPassed.put(ctrlName, true);

					} catch (AssertionError error) {
						System.out.println(error.getMessage());
						isFailure = true;
						vector.isFailure = true;
						ctrlParamPassed.put(ctrlName, false);
					}
				}
				// Reached only when nothing threw; otherwise the outer catch ends the loop, this
				// configuration stays unfinished and later ones are never run.
				vector.setResults(testCtrlParams);
				vector.setPassed(ctrlParamPassed);
				vector.isTestFinished = true;

				++i;
			}

			System.out.println("Test complete");
		} catch (Exception ex) {
			isError = true;
			System.out.println("Test error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void setSampleTime(double ts) {
		block.getModel().setSampleTime(ts);
	}

	// /////////////////////////
	// LaTeX
	// /////////////////////////

	@Override
	public void report(DocTexWriter writer) throws Exception {
		String EOL = System.getProperty("line.separator");
		ArrayList<Integer> indices = new ArrayList<Integer>();

		writer.add("\\XtoCTestCase{");
		writer.addString(name);
		if (!isError && !isFailure) {
			writer.add("}{1}" + EOL);
		} else {
			writer.add("}{0}" + EOL);
		}
		writer.addString(description);
		writer.add(EOL + EOL);
		writer.add("\\vspace{1em}" + EOL);

		// Find saveable controller values
		String[] allCtrlParamNames = block.getUsedControllerParameterNames();
		HashSet<String> ctrlParamNames = new HashSet<String>();
		for (String ctrlParamName : allCtrlParamNames) {
			ControllerParameter ctrlParam = block.getUsedControllerParameter(ctrlParamName);
			if (ctrlParam.isSaveable() || ctrlParam.isFlashArray()) {
				ctrlParamNames.add(ctrlParamName);
			}
		}

		// Check whether any included controller parameter has a long type
		boolean largeType = false;
		// One wide parameter is enough to switch the report to the narrower column limit.
		for (String ctrlParam : ctrlParamNames) {
			if (block.getUsedControllerParameter(ctrlParam).getDataType().getBitWidth() > LTYPE) {
				largeType = true;
				break;
			}
		}

		// Null means every configuration gets a column; otherwise the table shows the indices
		// list, a "..." column and one column for lastIndex.
		Integer lastIndex = null;

		if (largeType) {
			// long types
			if (configs.size() > REPORT_MAX_COLUMNS_LTYPES) {
				for (int i = 0; i < 2; i++) {
					indices.add(i);
				}
				// Add LastIndex (Error or last element)
				// Dont start with #3
				for (int i = 3; i < configs.size(); i++) {
					ConversionConfig curVec = configs.get(i);
					if (!curVec.isTestFinished || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}
				if (lastIndex == null) {
					lastIndex = configs.size() - 1;
				}
			} else {
				for (int i = 0; i < configs.size(); i++) {
					indices.add(i);
				}
			}
		} else {
			// no long types
			if (configs.size() > REPORT_MAX_COLUMNS) {
				for (int i = 0; i < REPORT_MAX_COLUMNS_LTYPES; i++) {
					indices.add(i);
				}
				// Add LastIndex (Error or last element)
				// Dont start with #5
				for (int i = (REPORT_MAX_COLUMNS_LTYPES + 1); i < configs.size(); i++) {
					ConversionConfig curVec = configs.get(i);
					if (!curVec.isTestFinished || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}
				if (lastIndex == null) {
					lastIndex = configs.size() - 1;
				}
			} else {
				for (int i = 0; i < configs.size(); i++) {
					indices.add(i);
				}
			}
		}
		// Table
		writer.add("\\begin{tabularx}{\\textwidth}{");
		// colums counts data columns, including the "..." column when present; the table always
		// has colums + 1 columns with the label column.
		int colums;
		if (lastIndex == null) {
			// Normal table (without "...")
			writer.add("|c");
			colums = indices.size();
			for (int i = 1; i < colums; i++) {
				writer.add("|>{\\centering\\arraybackslash}X");
			}
			writer.add("|>{\\centering\\arraybackslash}X|}" + EOL);
		} else {
			// with "..." column
			colums = indices.size() + 2;
			// Here every column is c except the "..." column, which is the only stretching X
			// column; for 4 indices that is five c, one X and a final c.
			for (int i = 0; i < colums - 1; i++) {
				writer.add("|c");
			}
			writer.add("|>{\\centering\\arraybackslash}X|c|}" + EOL);
		}
		writer.add("\\hline" + EOL);
		// Spanning colums + 1 covers the label column and all data columns.
		writer.add("\\multicolumn{" + String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}} \\tabularnewline \\hline"
				+ EOL);
		// Header
		writer.add("\\textbf{Time step}");
		for (Integer curIndex : indices) {
			// Headers are one-based configuration numbers.
			writer.add(" & " + String.valueOf(curIndex + 1));
		}
		if (lastIndex != null) {
			writer.add(" & ...");
			writer.add(" & " + String.valueOf(lastIndex + 1));
		}
		writer.add(" \\tabularnewline \\hline" + EOL);

		// Mask parameters
		writer.add("\\multicolumn{" + String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Mask parameters}} \\tabularnewline \\hline"
				+ OutportTest.EOL);
		String[] maskParamNames = block.getMask().getMaskParameterNames();

		for (String curMaskParamName : maskParamNames) {
			MaskParameter maskParam = block.getMask().getMaskParameter(curMaskParamName);

			if (maskParam.isVisible() && maskParam.isChangeable()) {

				writer.add("\\textbf{");
				writer.addString(curMaskParamName);
				writer.add("}");

				// Maskparams
				for (Integer curIndex : indices) {
					writer.add(" & ");

					// Catch invalid tests
					if (!configs.get(curIndex).isTestFinished) {
						writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
					} else {
						writer.add(configs.get(curIndex).toMaskParamString(curMaskParamName));
					}
				}

				if (lastIndex != null) {
					writer.add(" & ...");
					writer.add(" & ");

					if (!configs.get(lastIndex).isTestFinished) {
						writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
					} else {
						writer.add(configs.get(lastIndex).toMaskParamString(curMaskParamName));
					}
				}

				writer.add(" \\tabularnewline \\hline" + EOL);
			}
		}

		// Controller parameters
		writer.add("\\multicolumn{"
				+ String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Controller parameters}}"
				+ " \\tabularnewline \\hline"
				+ OutportTest.EOL);

		// Controller parameters actual values
		for (String ctrlParamName : ctrlParamNames) {

			writer.add("\\textbf{");
			writer.addString(ctrlParamName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");

				// Catch invalid tests
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {

					// A parameter whose comparison failed is printed in bold red.
					boolean outOk = configs.get(curIndex).hasPassed(ctrlParamName);

					if (!outOk) {
						writer.add(" \\textcolor{red}{ \\textbf{");
					}
					writer.add(configs.get(curIndex).toCtrlParamString(ctrlParamName).toString());
					if (!outOk) {
						writer.add("}}");
					}

				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");

				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {

					boolean outOk = configs.get(lastIndex).hasPassed(ctrlParamName);

					if (!outOk) {
						writer.add("\\textcolor{red}{ \\textbf{");
					}
					writer.add(configs.get(lastIndex).toCtrlParamString(ctrlParamName).toString());
					if (!outOk) {
						writer.add("}}");
					}

				}
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// Controller parameters expected values
		for (String ctrlParamName : ctrlParamNames) {

			writer.add("\\textbf{Exp. ");
			writer.addString(ctrlParamName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");

				// Catch invalid tests
				if (!configs.get(curIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(curIndex).toExpectedCtrlParamString(ctrlParamName)
							.toString());
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");

				if (!configs.get(lastIndex).isTestFinished) {
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				} else {
					writer.add(configs.get(lastIndex).toExpectedCtrlParamString(ctrlParamName)
							.toString());
				}
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}
		writer.add("\\end{tabularx}" + EOL);
		writer.add("\\vspace{1ex}" + EOL);
		// write() is called once, after the full table text has been added.
		writer.write();
	}

}
