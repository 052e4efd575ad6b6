/*
 * Holds the exprs string matrix of an X2C block in Xcos and converts it in both directions.
 * Parsing reads the strings by position as given by ExprsFields: identification, library,
 * component, label, full label, model identification, implementation, and the "parameter" marker.
 * Groups of four strings (name, value, expression, format) follow, one group per parameter. An
 * instance can also be built from an X2cBlock's mask parameters. getExprs writes the same order
 * back as an n-by-1 column, keeping parameter order through parameterNames while values come from
 * the map.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;

/**
 * class represents xcos expression string containing enclosing information of
 * a X2C Block and can be represented as string-Matrix.
 * <ul>
 * <li>block identification</li>
 * <li>library name</li>
 * <li>component/block name</li>
 * <li>block label - shortname which can be overwritten by the user</li>
 * <li>block label full - longname unique value not overwritten by the user</li>
 * <li>model identification</li>
 * <li>block implementation</li>
 * <li>parameter</li>
 * </ul>
 * 
 */
public class XcosExprs {
	private final static Logger logger = LogManager.getLogger(XcosExprs.class);

	/**
	 * Must be the first exprs entry for a block to be treated as an X2C block.
	 */
	public final static String x2cIdentificationString = new String(
			"X2C BLOCK");
	private static final String x2cParameterIdentString = new String(
			"parameter");
	/**
	 * Strings per parameter group in exprs; the field count after Parameter0 must be a multiple of
	 * this.
	 */
	private static final int parameterLength = 4;

	/**
	 * Each constant's ordinal is its index in the exprs row, so the first parameter starts at
	 * index 8 (Parameter0).
	 */
	enum ExprsFields {
		X2cIdent, LibraryName, ComponentName, BlockLabel, BlockLabelFull,ModelIdentification, Implementation, ParameterIdent, Parameter0
	}

	/**
	 * False unless parsing accepted an X2C header or the X2cBlock constructor ran; when false,
	 * getExprs emits an empty row.
	 */
	private boolean exprsIsFromX2cBlock = false;

	private String libraryName = null;

	private String componentName = null;

	private String blockLabel = null;

	private String blockLabelFull = null;

	private String modelIdentification = null;

	private String implementation = null;

	/**
	 * Keeps insertion order for getExprs; adding an existing name again replaces the map entry but
	 * appends the name a second time, so that parameter is emitted twice with its latest value.
	 */
	private final List<String> parameterNames = new ArrayList<String>();

	/**
	 * parameters like noise with HashMap<parameter name , parameterValue>
	 */
	private final HashMap<String, X2cBlockParameterSimple> parameters = new HashMap<String, X2cBlockParameterSimple>();

	/**
	 * reads exprs from xcos 
	 * @param exprs
	 * @throws Exception
	 */
	public XcosExprs(String[][] exprs) throws Exception {
		logger.entry(Arrays.deepToString(exprs));
		constructor(exprs);
		logger.exit();
	}

	/**
	 * The matrix is first normalized to a single row; if more than one row remains, the exprs is
	 * treated as non-X2C. Example: 16 strings give (16-8)%4 == 0, so parameters start at indices 8
	 * and 12. 14 strings leave a remainder of 2 and throw. Exactly 8 strings with the marker give
	 * a block with no parameters.
	 */
	private void constructor(String[][] exprs) throws Exception {
		logger.entry(Arrays.deepToString(exprs));
		exprs = convert2secondIndexArray(exprs);
		if (exprs.length != 1) {
			exprsIsFromX2cBlock = false;
		} else {
			String[] exprs0 = exprs[0];
			if (exprs0.length < ExprsFields.Parameter0.ordinal()) {
				logger.debug("exprs has to less fields to be from a X2cBlock: " + exprs0.length);
				exprsIsFromX2cBlock = false;
			} else if (!exprs0[ExprsFields.X2cIdent.ordinal()]
					.equals(x2cIdentificationString)) {
				logger.debug("exprs is not from a X2cBlock");
				exprsIsFromX2cBlock = false;
			} else {
				// The identification matched, so a wrong marker at index 7 is an error rather than
				// a plain non-X2C block.
				if (!exprs0[ExprsFields.ParameterIdent.ordinal()]
						.equals(x2cParameterIdentString)) {
					Exception e = new Exception("Bolck intents to be a x2c block but ParameterIdentString is not fitting (wrong version?)");
					logger.throwing(e);
					throw e;
				} else {
					logger.debug("exprs is from a X2cBlock");
					exprsIsFromX2cBlock = true;

					setLibName(exprs0[ExprsFields.LibraryName.ordinal()]);
					setComponentName(exprs0[ExprsFields.ComponentName.ordinal()]);
					setBlockLabel(exprs0[ExprsFields.BlockLabel.ordinal()]);
					setBlockLabelFull(exprs0[ExprsFields.BlockLabelFull.ordinal()]);
					setModelIdentification(exprs0[ExprsFields.ModelIdentification
							.ordinal()]);
					setImplementation(exprs0[ExprsFields.Implementation.ordinal()]);
					if ((exprs0.length - ExprsFields.Parameter0.ordinal())% parameterLength != 0) {
						Exception e = new Exception("Bolck has wrong number of parameter fields: "+(exprs0.length- ExprsFields.Parameter0.ordinal()));
						logger.throwing(e);
						throw e;
					} else {
						for (int i = ExprsFields.Parameter0.ordinal(); i < exprs0.length; i += parameterLength) {
							addParameter(exprs0[i], exprs0[i + 1],
									exprs0[i + 2], exprs0[i + 3]);
						}
					}
				}
			}
		}
		logger.exit();
	}

	/**
	 * read exprs from X2cBlock
	 * @param block
	 * @throws Exception
	 */
	public XcosExprs(X2cBlock block) throws Exception {
		exprsIsFromX2cBlock = true;
		libraryName = block.getLibraryName();
		componentName = block.getComponentName();
		blockLabel = block.getLabel();
		blockLabelFull = block.getLabel();// not known -> label
		modelIdentification = block.getModelIdentification();
		implementation = block.getImplementation();

		Mask mask = block.getMask();
		for (String mpn : mask.getMaskParameterNames()) {
			if (block.getM2cBlock() instanceof IoBlock
					&& mpn.equals("DataType")) {
				// skipping
				logger.debug("skipping {}", mpn);
			} else {
				X2cBlockParameterSimple bp = block.getBlockParameter(mpn);
				addParameter(bp.getName(), bp.getValue(), bp.getExpression(),
						bp.getFormat());
			}
		}
	}

	/**
	 * @param stExprs as String[][]
	 * @throws Exception 
	 */
	public XcosExprs(ScilabType stExprs) throws Exception {
		if (stExprs instanceof ScilabString) {
			String[][] exprsST = ((ScilabString) stExprs).getData();
			constructor(exprsST);
		} else if (stExprs instanceof ScilabDouble) {
			exprsIsFromX2cBlock = false;
			logger.debug("ScilabDouble");
		} else {
			Exception e = new Exception("Type is not implemented: "+stExprs.getClass());
			logger.throwing(e);
			throw e;
		}

	}

	public boolean isFromX2cBlock() {
		return exprsIsFromX2cBlock;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getBlockLabel() {
		return blockLabel;
	}

	public void setBlockLabel(String blockLabel) {
		this.blockLabel = blockLabel;
	}

	public String getBlockLabelFull() {
		return blockLabelFull;
	}

	/**
	 * An empty full label is stored as null, and getExprs writes null back as "", so the two
	 * round-trip.
	 */
	public void setBlockLabelFull(String blockLabelFull) {
		if (blockLabelFull != null && blockLabelFull.isEmpty()) {
			blockLabelFull = null;
		}
		this.blockLabelFull = blockLabelFull;
	}

	public String getModelIdentification() {
		return modelIdentification;
	}

	/**
	 * Same empty-to-null rule as the full label, reversed the same way in getExprs.
	 */
	public void setModelIdentification(String modelIdentification) {
		if (modelIdentification != null && modelIdentification.isEmpty()) {
			modelIdentification = null;
		}
		this.modelIdentification = modelIdentification;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public void addParameter(String name, String value, String expression,
			String format) {
		X2cBlockParameterSimple p = new X2cBlockParameterSimple(name, value,
				expression, format);
		parameters.put(name, p);
		parameterNames.add(name);
	}

	/**
	 * returns simple block parameter
	 * 
	 * @param name
	 *            name of the parameter
	 * @return
	 */
	public X2cBlockParameterSimple getParameter(String name) {
		// Throws an unchecked RuntimeException for a missing name, while updateParameter throws a
		// checked Exception.
		if (!parameters.containsKey(name)) {
			throw logger.throwing(new RuntimeException(
					"Parameter does not exist: >" + name + "<"));
		}
		return parameters.get(name);
	}

	/**
	 * returns true if parameter exist.
	 * 
	 * @param name
	 * @return
	 */
	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/**
	 * Returns a copy, so callers cannot change the order getExprs uses.
	 */
	public List<String> getParameterNames() {
		List<String> ret = new ArrayList<String>();
		ret.addAll(parameterNames);
		return ret;
	}

	/**
	 * updates a parameter
	 * 
	 * @param name
	 * @param value
	 * @param expression
	 * @throws Exception
	 */
	public void updateParameter(String name, String value, String expression,
			String format) throws Exception {
		if (hasParameter(name)) {
			X2cBlockParameterSimple p = new X2cBlockParameterSimple(name,
					value, expression, format);
			parameters.put(name, p);
		} else {
			Exception e = new Exception("Parameter does not exist: "+name);
			logger.throwing(e);
			throw e;
		}
	}

	public String[][] getExprs() {
		logger.entry();
		// Starts as one empty row, which is returned unchanged for non-X2C exprs because a
		// zero-length row is not converted to a column.
		String[][] exprs = new String[][] { new String[] {} };
		if (exprsIsFromX2cBlock) {
			ArrayList<String> eStr = new ArrayList<String>();
			eStr.add(x2cIdentificationString);
			eStr.add(libraryName);
			eStr.add(componentName);
			eStr.add(blockLabel);
			if (blockLabelFull == null) {
				eStr.add("");
			} else {
				eStr.add(blockLabelFull);
			}
			if (modelIdentification == null) {
				eStr.add("");
			} else {
				eStr.add(modelIdentification);
			}
			eStr.add(implementation);

			eStr.add(x2cParameterIdentString);
			for (String pn : parameterNames) {
				X2cBlockParameterSimple p = parameters.get(pn);
				// Each parameter contributes whatever getFileds returns; parsing expects exactly
				// four strings per parameter.
				ArrayList<String> f = p.getFileds();
				eStr.addAll(f);
			}
			logger.debug(eStr.toString());
			exprs[0] = eStr.toArray(new String[0]);
		}

		// Turns the single row into a column; example: 8 header strings with no parameters become
		// an 8x1 matrix.
		exprs = convert2fistIndexArray(exprs);

		// Header fields such as libraryName or implementation can be null; they are written as ""
		// so the matrix holds no nulls.
		for (int i = exprs.length - 1; i >= 0; i--) {
			for (int j = exprs[i].length - 1; j >= 0; j--) {
				if (exprs[i][j] == null) {
					logger.warn("exprs contains null value on index {},{}", i, j);
					exprs[i][j] = "";
				}
			}
		}
		logger.exit(Arrays.deepToString(exprs));
		return exprs;
	}

	public ScilabString getScilabTypeExprs() {
		String[][] sExprs;
		sExprs = getExprs();
		// getExprs already returns a column, which this conversion leaves as it is.
		ScilabString stStExprs = new ScilabString(convert2fistIndexArray(sExprs));
		return stStExprs;
	}

	// Matrix Conversion stuff
	private static String[][] convert2fistIndexArray(String[][] aIn) {
		String[][] aOut;
		if (aIn == null) {
			aOut = aIn;
		} else if (aIn.length < 1) {
			aOut = aIn;
		} else if (aIn.length == 1 && aIn[0].length > 1) {
			aOut = new String[aIn[0].length][];
			for (int i = 0; i < aIn[0].length; i++) {
				String[] v = new String[1];
				v[0] = aIn[0][i];
				aOut[i] = v;
			}
		} else {
			aOut = aIn;
		}
		return aOut;
	}

	/**
	 * Column to row: when there is more than one row, only the first element of each row is kept;
	 * example: {{a},{b},{c}} becomes {{a,b,c}}. A zero-length row in that case throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[][] convert2secondIndexArray(String[][] aIn) {
		String[][] aOut;
		if (aIn == null) {
			aOut = aIn;
		} else if (aIn.length < 1) {
			aOut = aIn;
		} else if (aIn.length > 1) {
			aOut = new String[1][];
			ArrayList<String> a = new ArrayList<String>();
			for (int i = 0; i < aIn.length; i++) {
				a.add(aIn[i][0]);
			}
			aOut[0] = a.toArray(new String[0]);
		} else {
			aOut = aIn;
		}
		return aOut;
	}

	/**
	 * Renders the row as ["a", "b"]; a non-X2C instance renders as [], since the trailing ", " is
	 * trimmed only when at least one entry was written.
	 */
	private String toStringExprs() {
		String[][] exprs = convert2secondIndexArray(getExprs());
		StringBuilder s = new StringBuilder();
		String[] exprs0 = exprs[0];

		s.append("[");
		for (String expr : exprs0) {
			s.append("\"");
			s.append(expr);
			s.append("\", ");
		}
		if (s.length() > 3) // remove last ", "
		{
			s.setLength(s.length() - 2);
		}
		s.append("]");
		return s.toString();
	}

	/**
	 * returns true if the instance of this class contains (has the same
	 * parameters) as maskParamNames
	 * 
	 * @param maskPaqramNames
	 * @return
	 */
	public boolean hasExactlyThisParamaeters(String[] maskPaqramNames) {
		boolean paramEqual = false;
		if (maskPaqramNames.length == parameterNames.size()) {
			paramEqual = true;
		}
		for (int i = maskPaqramNames.length - 1; i >= 0; i--) {
			paramEqual = paramEqual
					&& parameterNames.get(i).equals(maskPaqramNames[i]);
		}
		return paramEqual;
	}

	/**
	 * null leaves the parameter untouched. The assert is checked only with assertions enabled;
	 * otherwise a missing ts_fact fails in updateParameter and is rethrown as RuntimeException.
	 * The new value clears the expression and format.
	 */
	public void setSampleTimeFactor(Integer sampleTimeFactor) {
		if (sampleTimeFactor != null) {
			assert (hasParameter("ts_fact") == true);
			try {
				updateParameter("ts_fact", sampleTimeFactor.toString(), "", "");
			} catch (Exception e) {
				logger.catching(e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns null when ts_fact is absent; a value that is not an integer throws
	 * NumberFormatException.
	 */
	public Integer getSampleTimeFactor() {
		Integer sampleTimeFactor;
		if (hasParameter("ts_fact")) {
			sampleTimeFactor = Integer.parseInt((getParameter("ts_fact")
					.getValue()));
		} else {
			sampleTimeFactor = null;
		}
		return sampleTimeFactor;
	}

	/**
	 * Appends the rendered exprs row after the fields, so the text shows what getExprs would
	 * produce.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("XcosExprs [libraryName=>" + libraryName
				+ "<, componentName=>" + componentName);
		str.append("<, blockLabel=>" + blockLabel);
		str.append("<, blockLabelFull=>" + blockLabelFull);
		str.append("<, modelIdentification=>" + modelIdentification);
		str.append("<, implementation=>" + implementation + "<, parameter: [");

		for (String pn : parameterNames) {
			str.append(pn + "=" + parameters.get(pn).toString());
		}
		str.append("]");
		str.append("\n");
		str.append(toStringExprs());
		return str.toString();
	}

}
