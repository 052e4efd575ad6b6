/*
 * Converts between the string array an Xcos block keeps as its exprs and a structured record of
 * X2C block settings and named parameters. A record is filled either by parsing a String[][] or a
 * ScilabType (both go through constructor) or by copying an X2cBlock. getExprs writes it back out.
 * The parsed layout is one row: identification string, library, component, label, full label,
 * model identification, implementation, the "parameter" marker, four strings per parameter, then
 * optionally three extended fields (static-id flag, parameter id, CoT flag). Parameters keep their
 * order in parameterNames and are looked up by name in parameters.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.StaticParamIdExpr;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;

public class XcosExprs {
	private static final Logger logger = LogManager.getLogger(XcosExprs.class);
	
	public static final String x2cIdentificationString = "X2C BLOCK";
	private static final String x2cParameterIdentString = "parameter";

	/**
	 * Positions of the fixed fields within the single parsed row. Parameter data begins at
	 * IDX_PARAM0.
	 */
	private static final int IDX_BLOCK_IDENT = 0;
	private static final int IDX_LIBNAME = 1;
	private static final int IDX_COMPNAME = 2;
	private static final int IDX_BLOCKLABEL = 3;
	private static final int IDX_BLOCKLABEL_FULL = 4;
	private static final int IDX_MODEL_IDENT = 5;
	private static final int IDX_IMPLEMENTATION = 6;
	private static final int IDX_PARAM_IDENT = 7;
	private static final int IDX_PARAM0 = 8;

	/**
	 * A parameter takes four strings, in addParameter order (name, value, expression, format). The
	 * extended trailer after the parameters takes three.
	 */
	private static final int PARAM_LEN = 4;
	private static final int EXTFIELDS_LEN = 3;
	private boolean exprsIsFromX2cBlock = false;
	private String libraryName = null;
	private String componentName = null;
	private String blockLabel = null;
	private String blockLabelFull = null;
	private String modelIdentification = null;
	private String implementation = null;
	/**
	 * These stay false/0/false unless the extended trailer is parsed, the X2cBlock constructor
	 * runs, or a setter is called.
	 */
	private boolean isStaticParamId;
	private int paramId;
	private boolean isCoT;

	/**
	 * The list fixes the serialisation order and the map serves lookups. A repeated name replaces
	 * the map entry but is listed twice.
	 */
	private final List<String> parameterNames = new ArrayList<String>();
	private final Map<String, X2cBlockParameterSimple> parameters = new HashMap<String, X2cBlockParameterSimple>();

	public XcosExprs(String[][] exprs) throws Exception {
		logger.entry(Arrays.deepToString(exprs));

		constructor(exprs);

		logger.exit();
	}

	/**
	 * Shared parser for the String[][] and ScilabString constructors.
	 */
	private void constructor(String[][] exprs) throws Exception {
		logger.entry(Arrays.deepToString(exprs));

		// A column (n×1 with n>1) is turned into one row so the IDX_ positions apply.
		exprs = convert2secondIndexArray(exprs);

		// Anything but exactly one row, including zero rows, is treated as not an X2C block.
		if (exprs.length != 1) { // detect exprs form X2cBlock
			exprsIsFromX2cBlock = false;
		} else {

			String[] exprs0 = exprs[0];
			if (exprs0.length < (IDX_PARAM0)) {
				logger.debug("exprs has to less fields to be from a X2cBlock: "
						+ exprs0.length);
				exprsIsFromX2cBlock = false;
			} else if (!exprs0[IDX_BLOCK_IDENT].equals(x2cIdentificationString)) {
				logger.debug("exprs is not from a X2cBlock");
				exprsIsFromX2cBlock = false;
			} else {
				// Once the identification string matches, a wrong marker is an error rather than a
				// plain non-X2C result.
				if (!exprs0[IDX_PARAM_IDENT].equals(x2cParameterIdentString)) {
					Exception e = new Exception("Block intents to be a "
							+ "x2c block but ParameterIdentString is not fitting "
							+ "(wrong version?)");
					logger.throwing(e);
					throw e;
				}
				logger.debug("exprs is from a X2cBlock");
				exprsIsFromX2cBlock = true;

				setLibName(exprs0[IDX_LIBNAME]);
				setComponentName(exprs0[IDX_COMPNAME]);
				setBlockLabel(exprs0[IDX_BLOCKLABEL]);
				setBlockLabelFull(exprs0[IDX_BLOCKLABEL_FULL]);
				setModelIdentification(exprs0[IDX_MODEL_IDENT]);
				setImplementation(exprs0[IDX_IMPLEMENTATION]);

				final int noParams;
				final boolean useExtendedFields;
				// Worked example: a length of 16 gives (16-8)%4=0, so 2 parameters and no trailer.
				// A length of 19 gives (19-8)%4=3, then (19-3-8)%4=0, so 2 parameters plus the
				// trailer. Both tests cannot pass for the same length, because 3 is not a multiple
				// of 4.
				if (((exprs0.length - IDX_PARAM0) % PARAM_LEN) == 0) {
					// no extended key
					noParams = ((exprs0.length - IDX_PARAM0) / PARAM_LEN);
					useExtendedFields = false;
				} else if (((exprs0.length - EXTFIELDS_LEN - IDX_PARAM0) % PARAM_LEN) == 0) {
					// extended key
					noParams = ((exprs0.length - EXTFIELDS_LEN - IDX_PARAM0) / PARAM_LEN);
					useExtendedFields = true;
				} else {
					// wrong version
					Exception e = new Exception(
							"Block has wrong number of parameter fields: "
									+ (exprs0.length - IDX_PARAM0));
					logger.throwing(Level.ERROR, e);
					throw e;
				}

				for (int i = 0; i < noParams; i++) {
					int idx = IDX_PARAM0 + i * PARAM_LEN;
					addParameter(exprs0[idx], exprs0[idx + 1],
							exprs0[idx + 2], exprs0[idx + 3]);
				}

				if (useExtendedFields) {
					int idx = IDX_PARAM0 + noParams * PARAM_LEN;
					// parseBoolean yields false for any text other than "true" (case ignored).
					// parseInt throws NumberFormatException on non-numeric text.
					isStaticParamId = Boolean.parseBoolean(exprs0[idx]);
					paramId = Integer.parseInt(exprs0[idx + 1]);
					isCoT = Boolean.parseBoolean(exprs0[idx + 2]);
				} else {
					// getExprs always appends the trailer, so writing out an outdated block
					// upgrades it to the extended layout with these defaults.
					isStaticParamId = false;
					paramId = 0;
					isCoT = false;
					logger.warn("Outdated Block {}. Set default settings.",
							blockLabelFull);
				}
			}
		}

		logger.exit();
	}

	/**
	 * Generates an instance from the settings of the given block.
	 */
	public XcosExprs(X2cBlock block) throws Exception {
		// The full label is copied from the short label directly, so the empty-to-null rule of
		// setBlockLabelFull is not applied here.
		exprsIsFromX2cBlock = true;

		libraryName = block.getLibraryName();
		componentName = block.getComponentName();
		blockLabel = block.getLabel();
		blockLabelFull = block.getLabel();
		modelIdentification = block.getModelIdentification();
		implementation = block.getImplementation();
		// CoT is taken only from control blocks. All other block kinds get false.
		if (block.getBlock() instanceof ControlBlock) {
			this.isCoT = block.isCoT();
		} else {
			this.isCoT = false;
		}
		this.isStaticParamId = block.isStaticParameterId();
		this.paramId = block.getParameterId();

		// set up parameters:
		Mask mask = block.getMask();
		for (String mpn : mask.getMaskParameterNames()) {

			// For IoBlock, the DataType mask parameter is left out of the stored parameters.
			if (((block.getBlock()) instanceof IoBlock)
					&& mpn.equals("DataType")) {
				logger.debug("skipping {}", mpn);
				continue;
			}

			X2cBlockParameterSimple bp = block.getBlockParameter(mpn);
			addParameter(bp.getName(), bp.getValue(), bp.getExpression(),
					bp.getFormat());
		}
	}

	/**
	 * Parses the scilab type exprs and sets-up all the content.
	 */
	public XcosExprs(ScilabType stExprs)
			throws Exception {
		// Only string data is parsed. ScilabDouble or other types leave the record marked as
		// non-X2C with no parameters.
		if (stExprs instanceof ScilabString) {
			ScilabString stStExprs = (ScilabString) stExprs;

			final String[][] exprsST = stStExprs.getData();

			constructor(exprsST);
		} else if (stExprs instanceof ScilabDouble) {
			exprsIsFromX2cBlock = false;
			logger.debug("ScilabDouble");
		} else {
			exprsIsFromX2cBlock = false;
			logger.debug("Scilab<other>");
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

	public void setBlockLabelFull(String blockLabelFull) {
		// An empty full label is stored as null. getExprs writes null back as "", so a round trip
		// keeps it empty.
		if (blockLabelFull != null && blockLabelFull.isEmpty()) {
			blockLabelFull = null;
		}
		this.blockLabelFull = blockLabelFull;

	}

	public String getModelIdentification() {
		return modelIdentification;
	}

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
	 * Unknown names raise an unchecked RuntimeException, whereas updateParameter throws a checked
	 * Exception.
	 */
	public X2cBlockParameterSimple getParameter(String name) {
		if (!parameters.containsKey(name)) {
			throw logger.throwing(new RuntimeException(
					"Parameter does not exist: >" + name + "<"));
		} else {
			return parameters.get(name);
		}
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/**
	 * Returns a copy, so callers cannot change the stored parameter order.
	 */
	public List<String> getParameterNames() {
		List<String> ret = new ArrayList<String>();
		ret.addAll(parameterNames);
		return ret;
	}

	/**
	 * Replaces the whole entry. The name's position in parameterNames is unchanged.
	 */
	public void updateParameter(String name, String value, String expression,
			String format) throws Exception {
		if (hasParameter(name)) {
			X2cBlockParameterSimple p = new X2cBlockParameterSimple(name,
					value, expression, format);
			parameters.put(name, p);
		} else {
			Exception e = new Exception("Parameter does not exist: " + name);
			logger.throwing(e);
			throw e;
		}
	}

	public String[][] getExprs() {
		logger.entry();
		// A non-X2C record yields one empty row. The reshape below leaves it untouched.
		String[][] exprs = { {} };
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
				// Each parameter's fields are appended in parameterNames order, reproducing the
				// layout constructor parses.
				ArrayList<String> f = p.getFileds();
				eStr.addAll(f);
			}
			eStr.add(String.valueOf(isStaticParamId));
			eStr.add(String.valueOf(paramId));
			eStr.add(String.valueOf(isCoT));

			logger.debug(eStr.toString());

			exprs[0] = eStr.toArray(new String[0]);
		}

		// The single row becomes a column, e.g. 1×19 becomes 19×1.
		exprs = convert2fistIndexArray(exprs);

		// Null fields, such as an unset library or implementation, are written as "" so the result
		// has no null entries.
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
		String[][] sExprs = getExprs();

		// getExprs has already reshaped the array. A second pass changes nothing, because the
		// result has several rows or a single row of at most one entry.
		ScilabString stStExprs = new ScilabString(
				convert2fistIndexArray(sExprs));

		return stStExprs;
	}

	/**
	 * reshape, if field is single string (m*1) but last index bigger than 1
	 */
	private static String[][] convert2fistIndexArray(String[][] aIn) {
		// Only a single row with more than one entry is reshaped (1×n becomes n×1). Every other
		// input, including null, is returned as the same array.
		String[][] aOut;
		if (aIn == null) {
			aOut = aIn;
		} else if (aIn.length < 1) {
			aOut = aIn;
		} else if (aIn.length != 1) {
			aOut = aIn;
		} else if (aIn[0].length <= 1) {
			aOut = aIn;
		} else {
			aOut = new String[aIn[0].length][];
			for (int i = 0; i < aIn[0].length; i++) {
				String[] v = new String[1];
				v[0] = aIn[0][i];
				aOut[i] = v;
			}
		}
		return aOut;
	}

	/**
	 * reshape, if field is single string (1*n) but first index bigger than 1
	 */
	private static String[][] convert2secondIndexArray(String[][] aIn) {
		String[][] aOut;

		// Any array with more than one row is collapsed into one row that keeps only the first
		// entry of each row. Zero or one row is returned unchanged.
		if (aIn == null) {
			aOut = aIn;
		} else if (aIn.length < 1) {
			aOut = aIn;
		} else if (aIn.length <= 1) {
			aOut = aIn;
		} else {
			aOut = new String[1][];
			ArrayList<String> a = new ArrayList<String>();
			for (int i = 0; i < aIn.length; i++) {
				a.add(aIn[i][0]);
			}
			aOut[0] = a.toArray(new String[0]);
		}

		return aOut;
	}

	private String toStringExprs() {
		// The exprs are turned back into one row so they can be printed as a single list.
		String[][] exprs = convert2secondIndexArray(getExprs());
		StringBuilder s = new StringBuilder();
		String[] exprs0 = exprs[0];
		s.append("[");
		for (String expr : exprs0) {
			s.append("\"");
			s.append(expr);
			s.append("\", ");
		}
		// Drops the trailing ", " after the last entry. For an empty row the builder holds only
		// "[", so nothing is removed and the result is "[]".
		if (s.length() > 3) {
			s.setLength(s.length() - 2);
		}
		s.append("]");
		return s.toString();
	}

	/**
	 * True only when both the count and the order of names match. When the counts differ,
	 * paramEqual is already false and && skips the get call, so a longer input array is not
	 * indexed past the list.
	 */
	public boolean hasExactlyThisParamaeters(String[] maskParamNames) {
		boolean paramEqual = false;
		if (maskParamNames.length == parameterNames.size()) {
			paramEqual = true;
		}
		for (int i = maskParamNames.length - 1; i >= 0; i--) {
			paramEqual = paramEqual && parameterNames.get(i).equals(maskParamNames[i]);
		}
		return paramEqual;
	}

	/**
	 * A null factor leaves the record unchanged. Otherwise ts_fact gets the new value with empty
	 * expression and format, and the checked exception from updateParameter is rethrown unchecked.
	 */
	public void setSampleTimeFactor(Integer sampleTimeFactor) {
		if (sampleTimeFactor != null) {
			assert (hasParameter("ts_fact"));
			try {
				updateParameter("ts_fact", sampleTimeFactor.toString(), "", "");
			} catch (Exception e) {
				logger.catching(e);
				throw new RuntimeException(e);
			}

		}
	}

	public Integer getSampleTimeFactor() {
		Integer sampleTimeFactor;
		// Returns null when there is no ts_fact parameter. A non-numeric stored value makes
		// parseInt throw.
		if (hasParameter("ts_fact")) {
			sampleTimeFactor = Integer.parseInt(getParameter("ts_fact")
					.getValue());
		} else {
			sampleTimeFactor = null;
		}
		return sampleTimeFactor;
	}

	public boolean isStaticParamId() {
		return isStaticParamId;
	}

	public int getParamId() {
		return paramId;
	}

	/**
	 * Wraps paramId whether or not isStaticParamId is set.
	 */
	public StaticParamIdExpr getStaticParamId() {
		return new StaticParamIdExpr(paramId);
	}

	public boolean isCoT() {
		return isCoT;
	}

	public void setStaticParamId(int paramId) {
		isStaticParamId = true;
		this.paramId = paramId;
	}

	/**
	 * Only the flag is cleared; paramId keeps its value and is still written out by getExprs.
	 */
	public void clearStaticParamId() {
		isStaticParamId = false;
	}

	public void setCoT(boolean cotEnabled) {
		isCoT = cotEnabled;
	}

	@Override
	public String toString() {
		// Field values are bracketed by > and <, and the serialised exprs follow on a new line.
		StringBuilder str = new StringBuilder();
		str.append("XcosExprs [libraryName=>" + libraryName + "<, componentName=>" + componentName);
		str.append("<, blockLabel=>" + blockLabel);
		str.append("<, blockLabelFull=>" + blockLabelFull);
		str.append("<, modelIdentification=>" + modelIdentification);
		str.append("<, implementation=>" + implementation);
		str.append("<, parameter: [");
		for (String pn : parameterNames) {
			str.append(pn + "=" + parameters.get(pn).toString());
		}
		str.append("]");
		str.append("\n");
		str.append(toStringExprs());
		return str.toString();
	}

}
