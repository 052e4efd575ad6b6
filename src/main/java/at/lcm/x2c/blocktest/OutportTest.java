/*
 * Runs one control block implementation on a target board through a Protocol, checks each computed
 * output against expected values, and renders the results as LaTeX through a DocTexWriter. The
 * constructors load the block, select its implementation, attach it to a new Model and give every
 * mask outport a tolerance of zero. addConfig collects OutportConfig vectors, and setTolerances
 * keeps the existing vectors and the default map in step. test() calls setUp to open the link,
 * check the application version and patch the board's pointers, then lays out array tables. For
 * each vector it downloads inports and parameters, switches the mode byte to UPDATE, polls until
 * IDLE and reads the outports back. report() reads the pass flags, finish flags and cycle counts
 * that test() stored, so it must run afterwards.
 */
package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerInport;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.docu.DocTexWriter;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.QFormat;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.AssertionFailedError;

import org.junit.Assert;

/**
 * This class serves for test runs and reports for single blocks.
 *
 */
public class OutportTest implements TestCase {
	/**
	 * Global array on the board that setUp points the block's inports into; the i-th used inport
	 * reads element i.
	 */
	private static final String INPORTARRAY_NAME = "lInportData";
	/**
	 * Global function pointer that setUp overwrites with the address of the block's Update
	 * function.
	 */
	private static final String DSP_UPDATE_NAME = "pUpdateFunc";
	/**
	 * Global function pointer that setUp overwrites with the address of the block's Init function.
	 */
	private static final String DSP_INIT_NAME = "pInitFunc";
	/**
	 * Byte-wide mode variable: the host writes the INIT or UPDATE ordinal here and polls it until
	 * it reads the IDLE ordinal.
	 */
	private static final String DSP_MODE_NAME = "mode";
	/**
	 * Global whose address setUp makes the block's base address before any component address is
	 * computed.
	 */
	private static final String DSP_BLOCKMEMORY_NAME = "iBlockData";
	/**
	 * Global read as a 32-bit value after each vector and stored as that vector's cycle count.
	 */
	private static final String DSP_CYCLETIME_NAME = "ulTimerDiff";
	/**
	 * Board region into which initArrayData packs the tables of array parameters; its usable
	 * length is read from ARRAY_LEN.
	 */
	private static final String ARRAY_NAME = "arrayData";
	private static final String ARRAY_LEN = "arrayDataLen";

	/**
	 * Ordinals 0, 1 and 2 are the byte values exchanged through the mode variable, so the order of
	 * the constants is part of the board protocol.
	 */
	private static enum State {IDLE, INIT, UPDATE};
	/**
	 * Element type used with the ARRAY_LEN count to compute the end address of the arrayData
	 * region.
	 */
	private static final ControllerDataType ARRAY_TYPE = ControllerDataType.UINT16;

	protected static final String EOL = System.getProperty("line.separator");
	/**
	 * More test vectors than this switches the report to a shortened table with a "..." column.
	 */
	protected static final int REPORT_MAX_COLUMNS = 6;
	/**
	 * Column limit used instead of REPORT_MAX_COLUMNS when any used port is wider than LTYPE bits.
	 */
	protected static final int REPORT_MAX_COLUMNS_LTYPES = 4;
	/**
	 * Bit width above which a port counts as large in report(); for example, a 32-bit inport
	 * selects the narrower table.
	 */
	protected static final int LTYPE = 16;

	/**
	 * setUp throws when the device reports any other application version.
	 */
	private static final int APP_VERSION = 0xFE;	// 254

	/**
	 * Board addresses of the init pointer, update pointer, mode byte and block memory, all filled
	 * in by setUp.
	 */
	private BigInteger initAddr;
	private BigInteger updateAddr;
	private BigInteger stateAddr;
	private BigInteger blockMemory;
	/**
	 * Map file content read in setUp; every Address object built later resolves symbols through
	 * it.
	 */
	private MapFileData mapFileData;
	/**
	 * Test vectors in the order they were added; index plus one is the "Time step" shown in the
	 * report.
	 */
	ArrayList<OutportConfig> configs;
	/**
	 * Default tolerance per outport, handed to each config created by addConfig.
	 */
	private HashMap<String, Double> tolerances;
	ControlBlock block;
	private Protocol protocol;
	/**
	 * When true, the mode byte is set to INIT before every vector, not only once before the first.
	 */
	private boolean doInit;

	/**
	 * Set when any outport assertion fails; together with isError it makes report() write result 0
	 * instead of 1.
	 */
	protected boolean isFailure;
	/**
	 * Set when test() catches an exception, which also ends the remaining vectors.
	 */
	protected boolean isError;
	protected String name;
	protected String description;

	/**
	 * Only creates the collections; the other constructors chain here first so that the tolerance
	 * map exists before they fill it.
	 */
	private OutportTest() {
		configs = new ArrayList<OutportConfig>();
		tolerances = new HashMap<String, Double>();
	}

	/**
	 * Creates a new test for the block specified by library name, block name
	 * and implementation name.
	 *
	 * @param libName Name of the library containing the block.
	 * @param blockName Name of the block.
	 * @param impName Name of the implementation.
	 * @param protocol Protocol to use for download.
	 * @param doInit Whether to apply the Init method before each test case.
	 */
	OutportTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit) throws Exception {
		// Delegates with a default test name and a description built from the library and block
		// names.
		this(libName, blockName, impName, protocol, doInit, "Outport test",
				"Outport test for " + libName + " block " + blockName + ".");
	}

	/**
	 * Creates a new test for the block specified by library name, block name
	 * and implementation name.
	 *
	 * @param libName Name of the library containing the block.
	 * @param blockName Name of the block.
	 * @param impName Name of the implementation.
	 * @param protocol Protocol to use for download.
	 * @param doInit Whether to apply the Init method before each test case.
	 * @param name Name of the test.
	 * @param description Description of the test.
	 */
	OutportTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit, String name, 
			String description) throws Exception {
		// Must stay first: the loop at the end of this constructor writes into the map that this()
		// creates.
		this();
		this.protocol = protocol;
		// The cast assumes the loaded XML describes a ControlBlock; any other Block type throws a
		// ClassCastException here.
		ControlBlock block = (ControlBlock)Block.loadBlockXML(libName, blockName);
		block.setUsedImplementation(impName);
		this.block = block;
		// Attaching the block to a fresh Model gives setSampleTime a model to act on through
		// block.getModel().
		new Model().addBlock(block);
		this.doInit = doInit;
		this.name = name;
		this.description = description;

		// Each mask outport starts with tolerance 0.0, so outputs must match exactly until
		// setTolerances widens it.
		for(String outportName : this.block.getMask().getMaskOutportNames())
			tolerances.put(outportName, 0.0);
	}

	/**
	 * Adds a new configuration for the test case.
	 * 
	 * @param inports All inputs.
	 * @param maskParams All mask parameters.
	 * @param expOutports All expected outputs.
	 */
	void addConfig(HashMap<String, TNumeric> inports,HashMap<String, TData> maskParams, HashMap<String, TNumeric> expOutports)
			throws Exception{
		// Each config is bound to this block and receives the tolerances current at the time of
		// the call; later changes reach it only through setTolerances.
		OutportConfig config = new OutportConfig(block);
		config.setTestConfig(inports, maskParams, expOutports);
		config.setTolerances(tolerances);
		configs.add(config);
	}

	/**
	 * Sets tolerance for the outputs.
	 * 
	 * @param outportTolerances All (new) outport tolerances.
	 */
	public void setTolerances(HashMap<String, Double> outportTolerances) {
		// Updates configs that already exist, then the default map, so configs added later get the
		// same values; outports absent from the argument keep their old tolerance.
		for (OutportConfig config : configs)
			config.setTolerances(outportTolerances);

		for (String outportName : outportTolerances.keySet())
			tolerances.put(outportName, outportTolerances.get(outportName));
	}

	/**
	 * Set up called at the start of test()<br>
	 * Opens communication, checks the program version and sets the block pointers on the DSP.
	 */
	private void setUp() throws Exception {
		// open comm to evalboard
		protocol.fopen();

		// check program version on DSP
		if(protocol.getDeviceInfoData().getApplicationVersion() != APP_VERSION)
			throw new Exception("Wrong frame program version");

		// open map file
		String strMapFile = at.lcm.x2c.utils.Utils.getRootDirectory() + File.separator + "Development" + File.separator + "CUnit_Test" +
				File.separator + protocol.getProcessorInfoData().getType() + File.separator + "dsp" +
				File.separator + "CDSP.map";
		// The map file path is built from the root directory and the processor type, so each
		// processor type uses its own CDSP.map.
		this.mapFileData = protocol.getProcessorInfoData().getMapFileContent(strMapFile);

		// get pointer to blockMemory
		Address addrObj = new Address(protocol, mapFileData);
		// All later block component addresses are offsets from this base, so it must be set before
		// any getBlockComponentAddr call.
		blockMemory = addrObj.getGlobalVarAddr(DSP_BLOCKMEMORY_NAME);
		this.block.setAddress(blockMemory.longValue());

		// set inport pointers
		String[] strInports = block.getUsedControllerInportNames();
		// Every inport element is sized for the largest ControllerDataType, so any inport type
		// fits into its slot; test() recomputes the same element addresses when it writes values.
		for(int i=0; i<strInports.length; i++) {
			// calculate array member address
			BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr(INPORTARRAY_NAME, getLargestControllerDataType(), i);

			// get address of block inport
			BigInteger curBlockAddr = addrObj.getBlockComponentAddr(block, Address.BlockComponentType.INPORT, strInports[i]);

			// set pointer
			protocol.putRAMBlockPtr(curBlockAddr.longValue(), curArrayAddr.longValue());
		}

		// get init ptr
		this.initAddr = addrObj.getGlobalVarAddr(DSP_INIT_NAME);

		// set init pointer
		BigInteger initFuncBlockAddr = addrObj.getGlobalVarAddr(block.getName() + "_" + block.getUsedImplName() + "_Init");
		// The Init symbol is named blockName_implName_Init; if the map file lacks it, the lookup
		// fails before anything runs.
		protocol.putRAMBlockPtr(this.initAddr.longValue(), initFuncBlockAddr.longValue());

		// get update ptr
		this.updateAddr = addrObj.getGlobalVarAddr(DSP_UPDATE_NAME);

		// set update pointer
		BigInteger updateFuncBlockAddr = addrObj.getGlobalVarAddr(block.getName() + "_" + block.getUsedImplName() + "_Update");
		// Same naming rule for Update; the board calls whatever this pointer holds once the mode
		// byte becomes UPDATE.
		protocol.putRAMBlockPtr(this.updateAddr.longValue(), updateFuncBlockAddr.longValue());

		// get state variable
		this.stateAddr = addrObj.getGlobalVarAddr(DSP_MODE_NAME);

		// set state init
		protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short)State.INIT.ordinal());
	}

	/**
	 * Finds the largest possible defined data type.
	 *
	 * @return Largest ControllerDataType.
	 */
	private ControllerDataType getLargestControllerDataType() {
		// Scans all enum constants and keeps the first one with the strictly greatest bit width;
		// INT8 is returned only if no constant reports a width above 0.
		short maxBitWidth = 0;
		ControllerDataType maxCtrlType = ControllerDataType.INT8;
		for (ControllerDataType ctrlType : ControllerDataType.values()) {
			if (ctrlType.getBitWidth() > maxBitWidth) {
				maxCtrlType = ctrlType;
				maxBitWidth = ctrlType.getBitWidth();
			}
		}
		return maxCtrlType;
	}

	/**
	 * Teardown, called at the end of test()<br>
	 * Closes comm.
	 */
	private void tearDown() throws IOException {
		// close comm to evalboard
		protocol.fclose();
	}

	/*
	 * (non-Javadoc)
	 * @see at.lcm.x2c.blocktest.TestCase#test()
	 */
	@Override
	public void test() throws Exception {
		// Local copy of the line separator that shadows the static EOL field with the same value.
		String EOL = System.getProperty("line.separator");

		String strBegin = name + " with " + block.getLibraryName() + " block " + block.getName()
				+ " using implementation " + block.getUsedImplName() + ":";
		// Builds a dashed rule exactly as long as the header text, printed above and below it.
		char[] tmp = new char[strBegin.length()];
		for (int i=0; i<tmp.length; i++)
			tmp[i] = '-';
		String line = new String(tmp);
		System.out.println(line + EOL + strBegin + EOL + line);

		// Any Exception below sets isError and skips all remaining vectors; tearDown runs after
		// the catch, so the link is closed in that case too.
		try {
			// Sets the block pointers and the mode byte before array data and vectors are written.
			setUp();

			// initialize array data  
			initArrayData();

			// set state init
			protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short)State.INIT.ordinal());

			// now, start all test cases
			int testcase = 1;
			// Each iteration is one test case: download inputs and parameters, run one update on
			// the board, read and compare the outputs.
			for (OutportConfig vector : configs) {
				if (this.doInit) {
					// set state init
					protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.INIT.ordinal());
				}

				// Recreated per vector from the same protocol and map file data that setUp used.
				Address addrObj = new Address(protocol, mapFileData);

				// download inports
				String[] strInports = block.getUsedControllerInportNames();
				// Each inport is written with at least the memory alignment width; for example, an
				// 8-bit inport on a board with 16-bit alignment is written as a 16-bit value.
				for (int i = 0; i < strInports.length; i++) {
					short dataTypeBits = block.getUsedControllerInport(strInports[i]).getDataType().getBitWidth();
					short memBits = protocol.getProcessorInfoData().getAddressAlign();
					short downloadBits;
					if (dataTypeBits < memBits) {
						downloadBits = memBits;
					} else {
						downloadBits = dataTypeBits;
					}

					// calculate array member address
					BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr(INPORTARRAY_NAME, getLargestControllerDataType(), i);

					// set value
					ControllerInport ctrlInport = block.getUsedControllerInport(strInports[i]);
					ControllerDataType inportType = ctrlInport.getDataType();
					// Integer inports are converted with QFormat.getQValue, using the type's bit
					// width minus one, the bit width and the signedness, from the first element of
					// the vector's inport value.
					if (inportType.isInteger()) {
						Number value = QFormat.getQValue(vector.getInport(strInports[i]).getReal(0, 0),
								inportType.getBitWidth() - 1, inportType.getBitWidth(), inportType.isSigned());
						// The switch uses the padded download width, not the type width; widths
						// other than 8, 16 or 32 throw.
						switch (downloadBits) {
							case 8:
								protocol.putRAMBlock8Bit(curArrayAddr.longValue(), value.shortValue());
								break;
							case 16:
								protocol.putRAMBlock16Bit(curArrayAddr.longValue(), value.intValue());
								break;
							case 32:
								protocol.putRAMBlock32Bit(curArrayAddr.longValue(), value.longValue());
								break;
							default:
								throw new Exception("Invalid inport data type");
						}
					} else {
						// Float types
						Number value = vector.getInport(strInports[i]).getReal(0, 0);
						switch (downloadBits) {
							case 32:
								protocol.putRAMBlock32Bit(curArrayAddr.longValue(), Float.floatToRawIntBits(value.floatValue()));
								break;
							case 64:
								protocol.putRAMBlock64Bit(curArrayAddr.longValue(), BigInteger.valueOf(Double.doubleToRawLongBits(value.doubleValue())));
								break;
							default:
								throw new Exception("Invalid inport data type");
						}
					}
				}

				// set mask parameters
				String[] strMaskParam = block.getMask().getMaskParameterNames();
				// Only changeable and visible parameters are taken from the vector; all others
				// keep their current values. MaskDouble values are set from the full numeric
				// string and MaskComboBox values from the string; any other mask type throws, and
				// the exception is caught like the rest.
				for (String strCurMaskParam : strMaskParam) {
					MaskParameter curMaskParam = block.getMask().getMaskParameter(strCurMaskParam);
					if (curMaskParam.isChangeable() && curMaskParam.isVisible()) {
						MaskDataType type = curMaskParam.getMaskDataType();
						TData data = vector.getMaskParameter(strCurMaskParam);
						if (type instanceof MaskDouble)
							curMaskParam.setValue(((TNumeric) data).toFullString());
						else if (type instanceof MaskComboBox)
							curMaskParam.setValue(((TString) data).getString());
						else
							throw new RuntimeException("Invalid mask parameter data type");
					}
				}

				// Parameters are converted before the download so that the board receives values
				// derived from the mask values just set.
				block.convertParameters();
				block.downloadBlockData(protocol);

				// set state update
				protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short)State.UPDATE.ordinal());

				// wait for test to finish
				while (protocol.getRAMBlock8Bit(this.stateAddr.longValue()) != State.IDLE.ordinal());

				// read out
				String[] ctrlOutportNames = block.getUsedControllerOutportNames();
				// Raw controller values per outport, logged into the vector for the report's DSP
				// rows.
				HashMap<String, TNumeric> ctrlOutports = new HashMap<String, TNumeric>();
				HashMap<String, Boolean> outportPass = new HashMap<String, Boolean>();
				// Each outport's address is resolved relative to the block base address set in
				// setUp.
				for (String ctrlOutportName : ctrlOutportNames) {
					BigInteger curOutAddr = new Address(protocol, mapFileData).getBlockComponentAddr(block, Address.BlockComponentType.OUTPORT, ctrlOutportName);
					ControllerDataType type = block.getUsedControllerOutport(ctrlOutportName).getDataType();
					TNumeric curDecValue;

					// Integer outports are read with the exact type width; widths other than 8, 16
					// or 32 throw.
					if (type.isInteger()) {
						long curValue;
						switch (type.getBitWidth()) {
							case 8:
								curValue = protocol.getRAMBlock8Bit(curOutAddr.longValue());
								break;
							case 16:
								curValue = protocol.getRAMBlock16Bit(curOutAddr.longValue());
								break;
							case 32:
								curValue = protocol.getRAMBlock32Bit(curOutAddr.longValue());
								break;
							default:
								throw new Exception("Invalid inport data type");
						}

						// Reinterprets the unsigned read as two's complement; for example, a
						// 16-bit read of 65535 exceeds 32767 and becomes 65535 - 65536 = -1.
						if (type.isSigned()) {
							// value converted to signed, if necessary
							if (curValue > Math.pow(2, type.getBitWidth() - 1) - 1)
								curValue -= Math.pow(2, type.getBitWidth());
						}

						// The QFormat decimal value is what gets compared, while the raw integer
						// is what gets stored for the report.
						curDecValue = new TNumeric(QFormat.getDecValue(curValue, type.getBitWidth() - 1, type.getBitWidth(), type.isSigned()));
						ctrlOutports.put(ctrlOutportName, new TNumeric(curValue));
					} else {
						// Float types
						double doubleValue;
						// Float outports are rebuilt from their raw bit patterns; a 32-bit read is
						// cast to int first so that Float.intBitsToFloat sees the exact 32 bits.
						switch (type.getBitWidth()) {
							case 32:
								long longValue = protocol.getRAMBlock32Bit(curOutAddr.longValue());
								doubleValue = Float.intBitsToFloat((int)longValue);
								break;
							case 64:
								BigInteger bigValue = protocol.getRAMBlock64Bit(curOutAddr.longValue());
								doubleValue = Double.longBitsToDouble(bigValue.longValue());
								break;
							default:
								throw new Exception("Invalid inport data type");
						}

						curDecValue = new TNumeric(doubleValue);
						ctrlOutports.put(ctrlOutportName, new TNumeric(doubleValue));
					}

					// check
					try {
						// Passes when the absolute difference between the expected and measured
						// decimal values is at most the vector's tolerance for this outport. Both
						// catch branches record a failure and continue with the next outport, so
						// one mismatch never stops the run.
						Assert.assertEquals("Test (" + block.getName() + " #" + testcase + ") failed: Outport <" + ctrlOutportName + ">",
								vector.getExpectedOutport(ctrlOutportName).getReal(0, 0), curDecValue.getReal(0, 0), vector.getTolerance(ctrlOutportName));
						outportPass.put(ctrlOutportName, true);
					} catch (AssertionFailedError afe) {
						System.out.println(afe.getMessage());
						vector.isFailure = true;
						isFailure = true;
						outportPass.put(ctrlOutportName, false);
					} catch (AssertionError ae) {
						System.out.println(ae.getMessage());
						vector.isFailure = true;
						isFailure = true;
						outportPass.put(ctrlOutportName, false);
					}
				}

				// log data
				vector.setCtrlOutports(ctrlOutports);
				// The per-outport pass flags stored here drive the red highlighting in report().
				vector.setOutportsPass(outportPass);

				// get timer value
				vector.cycles = protocol.getRAMBlock32Bit(addrObj.getGlobalVarAddr(DSP_CYCLETIME_NAME).longValue());

				// test finished
				vector.isTestFinished = true;
				// One-based case number, used only in assertion messages.
				testcase += 1;
			}

			// test complete
			System.out.println("Test complete");
		} catch (Exception ex) {
			// Marks the whole test as errored; vectors not yet processed keep isTestFinished false
			// and show as ERROR in the report.
			isError = true;
			System.out.println("Test error: " + ex.getMessage());
			ex.printStackTrace();
		}

		// Runs after a normal finish and after a caught Exception alike.
		tearDown();
	}

	/* non-Javadoc
	 * @see at.lcm.x2c.blocktest.TestCase#setSampleTime(double)
	 */
	@Override
	public void setSampleTime(double ts) {
		// Relies on the Model that the constructor attached the block to.
		block.getModel().setSampleTime(ts);
	}

	/**
	 * Initializes the array data in the data memory data from all array parameters in the blocks.
	 */
	private void initArrayData() throws Exception {
		// Packs every array parameter's table into arrayData one after another, at aligned
		// addresses, and points each parameter's pointer at its table.
		Address address = new Address(protocol, mapFileData);

		// get address of arrayData array
		long curAddr = address.getGlobalVarAddr(ARRAY_NAME).longValue();

		// get maximum array size
		int maxSize = protocol.getRAMBlock16Bit(address.getGlobalVarAddr(ARRAY_LEN).longValue());

		// calculate maximum array address
		long maxAddress = protocol.getProcessorInfoData().getNextBaseAddress(curAddr, ARRAY_TYPE, maxSize);

		// iterate through all parameters
		String[] ctrlParamNames = block.getUsedControllerParameterNames();
		// Scalar parameters are skipped here; only array parameters are placed.
		for (String ctrlParamName : ctrlParamNames) {
			ControllerParameter ctrlParam = block.getUsedControllerParameter(ctrlParamName);
			// Only row 0 of the parameter data is written, with one element per column.
			if (ctrlParam.isArray()) {
				ControllerDataType type = ctrlParam.getDataType();
				int paramSize = ctrlParam.getData().getNumColumns();

				// initialize parameter
				curAddr = protocol.getProcessorInfoData().checkNextAddress(curAddr, type);
				// test for too large address before anything is written
				if (protocol.getProcessorInfoData().getNextBaseAddress(curAddr, type, paramSize) > maxAddress)
					throw new RuntimeException("Table data size too small");
				// The block's parameter slot receives the table address before the table itself is
				// written.
				long curPtrAddr = address.getBlockComponentAddr(block, Address.BlockComponentType.PARAMETER, ctrlParamName).longValue();
				protocol.putRAMBlockPtr(curPtrAddr, curAddr);
				TNumeric data = ctrlParam.getData();
				// Values are truncated toward zero by the primitive conversions; the 32-bit and
				// 64-bit cases write integers as whole numbers and floats as raw IEEE bits. Other
				// widths throw a RuntimeException.
				switch(type.getBitWidth()) {
					case 8:
						short[] tmp8 = new short[paramSize];
						for (int i=0; i<paramSize;i++)
							tmp8[i] = Double.valueOf(data.getReal(0,i)).shortValue();
						protocol.putRAMBlock8Bit(curAddr, tmp8);
						break;
					case 16:
						int[] tmp16 = new int[paramSize];
						for(int i = 0; i < paramSize; i++)
							tmp16[i] = Double.valueOf(data.getReal(0, i)).intValue();
						protocol.putRAMBlock16Bit(curAddr, tmp16);
						break;
					case 32:
						long[] tmp32 = new long[paramSize];
						for(int i = 0; i < paramSize; i++)
							tmp32[i] = type.isInteger() ? Double.valueOf(data.getReal(0, i)).longValue()
									: Float.floatToRawIntBits(Double.valueOf(data.getReal(0, i)).floatValue());
						protocol.putRAMBlock32Bit(curAddr, tmp32);
						break;
					case 64:
						BigInteger[] tmp64 = new BigInteger[paramSize];
						for(int i = 0; i < paramSize; i++)
							tmp64[i] = BigInteger.valueOf(type.isInteger() ? Double.valueOf(data.getReal(0, i)).longValue()
									: Double.doubleToRawLongBits(data.getReal(0, i)));
						protocol.putRAMBlock64Bit(curAddr, tmp64);
						break;
					default:
						throw new RuntimeException("Invalid data type");
				}

				// calculate next address
				curAddr = protocol.getProcessorInfoData().getNextBaseAddress(curAddr, type, ctrlParam.getData().getNumColumns());
			}
		}
	}

	/* non-Javadoc
	 * @see at.lcm.x2c.blocktest.TestCase#report(at.lcm.x2c.docu.DocTexWriter)
	 */
	@Override
	public void report(DocTexWriter writer) throws Exception {
		// The report table shows the vectors listed in indices and, when lastIndex is set, a "..."
		// column followed by one more column for vector lastIndex.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		Integer lastIndex;

		// add result subsection
		writer.add("\\XtoCTestCase{");
		writer.addString(name);
		if (isError || isFailure)
			writer.add("}{0}" + EOL);
		else
			writer.add("}{1}" + EOL);
		writer.addString(description);
		writer.add(EOL + EOL);
		writer.add("\\vspace{1em}" + EOL);

		// check if any inport or controller outport is 32 bit or 64 bit
		String[] strInports = block.getUsedControllerInportNames();
		String[] strOutports = block.getUsedControllerOutportNames();
		boolean largeType = false;
		for (int cnt = 0; cnt < strInports.length && !largeType; cnt++) {
			if (block.getUsedControllerInport(strInports[cnt]).getDataType().getBitWidth() > LTYPE)
				largeType = true;
		}
		for (int cnt = 0; cnt < strOutports.length && !largeType; cnt++) {
			if (block.getUsedControllerOutport(strOutports[cnt]).getDataType().getBitWidth() > LTYPE)
				largeType = true;
		}
	
		// if yes -> maximum of three values
		lastIndex = null;
		// For large types with more than four vectors, the first two are shown, and lastIndex is
		// the first unfinished or failed vector from index 3 onward, otherwise the final vector.
		// Otherwise, with more than six vectors, the first four are shown and the search starts at
		// index 5. For example, ten clean vectors give columns 1, 2, 3, 4, ..., 10.
		if (largeType) {
			if (configs.size() > REPORT_MAX_COLUMNS_LTYPES) {
				// Header Left
				for (int i = 0; i < 2; i++)
					indices.add(i);

				// check for first error rsp. last data case
				for (int i = 3; i < configs.size(); i++) {
					OutportConfig curVec = configs.get(i);
					if (!curVec.isTestFinished || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}

				// footer
				if (lastIndex == null)
					lastIndex = configs.size() - 1;
			} else
				for (int i = 0; i < configs.size(); i++)
					indices.add(i);
		} else {
			// no -> maximum of five values
			if (configs.size() > REPORT_MAX_COLUMNS) {
				// Header Left
				for (int i = 0; i < 4; i++)
					indices.add(i);

				// check for first error rsp. last data case
				for (int i = 5; i < configs.size(); i++) {
					OutportConfig curVec = configs.get(i);
					if (!curVec.isTestFinished || curVec.isFailure) {
						lastIndex = i;
						break;
					}
				}

				// footer
				if (lastIndex == null)
					lastIndex = configs.size() - 1;
			} else
				for (int i = 0; i < configs.size(); i++)
					indices.add(i);
		}

		// get number of columns in tabular
		writer.add("\\begin{tabularx}{\\textwidth}{");
		// Number of data columns after the label column: the shown vectors, plus the "..." and
		// last columns when lastIndex is set. Every spanning row uses colums+1; for example, four
		// indices plus a last column give colums 6 and seven table columns.
		int colums;
		if (lastIndex == null) {
			writer.add("|c");
			colums = indices.size();		
			for (int i = 1; i < colums; i++)
				writer.add("|>{\\centering\\arraybackslash}X");
			writer.add("|>{\\centering\\arraybackslash}X|}" + EOL);
		}
		else {
			colums = indices.size() + 2;
			for (int i = 0; i < colums - 1; i++)
				writer.add("|c");
			writer.add("|>{\\centering\\arraybackslash}X|c|}" + EOL);
		}
		writer.add("\\hline" + EOL);

		// add title of test table
		writer.add("\\multicolumn{" + String.valueOf(colums+1) + "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}} \\tabularnewline \\hline" +
				EOL);

		// time steps
		writer.add("\\textbf{Time step}");
		// Time steps are shown one-based.
		for (Integer curIndex : indices)
			writer.add(" & " + String.valueOf(curIndex + 1));
		if(lastIndex!=null){
			writer.add(" & ...");
			writer.add(" & " + String.valueOf(lastIndex + 1));
		}
		writer.add(" \\tabularnewline \\hline" + EOL);

		// cycle counts
		writer.add("\\textbf{CPU cycles}");
		// A vector that never finished shows ERROR instead of its cycle count; the same rule
		// applies in every later row.
		for (Integer curIndex : indices) {
			writer.add(" & ");
			if (!configs.get(curIndex).isTestFinished)
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			else
				writer.add(String.valueOf(configs.get(curIndex).cycles));
		}
		if (lastIndex != null) {
			writer.add(" & ... & ");
			if (!configs.get(lastIndex).isTestFinished)
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			else
				writer.add(String.valueOf(configs.get(lastIndex).cycles));
		}
		writer.add(" \\tabularnewline \\hline" + EOL);

		// inputs section title
		writer.add("\\multicolumn{" + String.valueOf(colums+1)+
				"}{|l|}{\\cellcolor[gray]{0.9}\\textit{Inputs}} \\tabularnewline \\hline" + EOL);

		// controller inputs (e.g. "uByte (DSP)")
		String[] inportNames = block.getUsedControllerInportNames();
		// One row per inport with the value as sent to the board, followed by rows with the values
		// as given.
		for (String curInportName : inportNames) {
			writer.add("\\textbf{");
			writer.addString(curInportName);
			writer.add(" (DSP)}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toCtrlInportString(curInportName).toString());
			}
			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toCtrlInportString(curInportName).toString());
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// inputs (e.g. "uDouble")
		for (String curInportName : inportNames) {
			writer.add("\\textbf{");
			writer.addString(curInportName);
			writer.add("}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toInportString(curInportName));
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toInportString(curInportName));
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// mask parameters if any
		String[] maskParamNames = block.getMask().getMaskParameterNames();
		// Each visible, changeable parameter fills all data columns with one value taken from the
		// vector at lastIndex; when no lastIndex is set, the cell stays empty.
		if (maskParamNames.length > 0) {
			writer.add("\\multicolumn{" + String.valueOf(colums+1) + 
					"}{|l|}{\\cellcolor[gray]{0.9}\\textit{Parameters}} \\tabularnewline \\hline" + EOL);
			for (String curMaskParamName : maskParamNames) {
				MaskParameter maskParam = block.getMask().getMaskParameter(curMaskParamName);
				if (maskParam.isVisible() && maskParam.isChangeable()) {
					writer.add("\\textbf{");
					writer.addString(curMaskParamName);
					writer.add("} & \\multicolumn{" + String.valueOf(colums) + "}{c|}{");
					if (lastIndex != null) {
						if (!configs.get(lastIndex).isTestFinished)
							writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
						else
							writer.add(configs.get(lastIndex).toMaskParameterString(curMaskParamName));
					}
					writer.add("} \\tabularnewline \\hline" + EOL);
				}
			}
		}

		// outputs section title
		String[] outportNames = block.getUsedControllerOutportNames();
		writer.add("\\multicolumn{" + String.valueOf(colums+1) +
				"}{|l|}{\\cellcolor[gray]{0.9}\\textit{Outputs}} \\tabularnewline \\hline" + EOL);

		// outputs
		for (String curCtrlOutportName : outportNames) {
			// Measured outputs, wrapped in red bold when the comparison for that outport failed.
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add("}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else {
					// check if failed
					boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
						writer.add(" \\textcolor{red}{ \\textbf{");
					writer.add(configs.get(curIndex).toOutportString(curCtrlOutportName));
					if (!outOk)
						writer.add("}}");
				}
			}

			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else {
					// check if failed
					boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
						writer.add(" \\textcolor{red}{ \\textbf{");
					writer.add(configs.get(lastIndex).toOutportString(curCtrlOutportName));
					if (!outOk)
						writer.add("}}");
				}
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// expected outputs
		for (String curCtrlOutportName : outportNames) {
			// Expected outputs in the form the vectors were defined in.
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add("}");

			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toExpectedOutportString(curCtrlOutportName));
			}

			// write data of last test case
			if (lastIndex != null) {
			writer.add(" & ...");
			writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toExpectedOutportString(curCtrlOutportName));
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// controller outputs
		for (String curCtrlOutportName : outportNames) {
			// Raw controller outport values read from the board, highlighted in red on failure
			// like the rows above.
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else{
					// check if failed
					boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
						writer.add(" \\textcolor{red}{ \\textbf{");
					writer.add(configs.get(curIndex).toCtrlOutportString(curCtrlOutportName).toString());
					if (!outOk)
						writer.add("}}");
				}
			}
			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else{
						// check if failed
						boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
						if (!outOk)
							writer.add("\\textcolor{red}{ \\textbf{");
						writer.add(configs.get(lastIndex).toCtrlOutportString(curCtrlOutportName).toString());
						if (!outOk)
							writer.add("}}");
					}
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// expected controller outputs
		for (String curCtrlOutportName : outportNames) {
			// Expected values in controller form, never highlighted.
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");
			for (Integer curIndex : indices) {
				writer.add(" & ");
				if (!configs.get(curIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(curIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
			}
			if (lastIndex != null) {
				writer.add(" & ...");
				writer.add(" & ");
				if (!configs.get(lastIndex).isTestFinished)
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				else
					writer.add(configs.get(lastIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// close table
		writer.add("\\end{tabularx}" + EOL);
		writer.add("\\vspace{1ex}" + EOL);

		// report test settings & statistics
		long minCycles = 0;
		// The statistics cover every finished vector, not only the vectors shown in the table.
		long maxCycles = 0;
		long avgCycles = 0;
		long sumCycles = 0;
		long cntCases = 0;

		// get min/max/average cycles
		if (configs.get(0).isTestFinished)
			avgCycles = minCycles = maxCycles = configs.get(0).cycles;
		// The minimum and maximum are seeded from the first vector when it finished, then updated
		// by every finished vector; unfinished vectors are skipped.
		for (Integer curIndex = 0; curIndex < configs.size(); curIndex++) {
			// check if calculating necessary
			if (configs.get(curIndex).isTestFinished) {
				// check if smaller
				if (configs.get(curIndex).cycles < minCycles)
					minCycles = configs.get(curIndex).cycles;

				// check if larger
				if (configs.get(curIndex).cycles > maxCycles)
					maxCycles = configs.get(curIndex).cycles;

				// increase values necessary for average cycles
				sumCycles += configs.get(curIndex).cycles;
				// Counts finished vectors; when there are none, the statistics table shows dashes.
				cntCases++;
			}
		}

		// average value
		if (cntCases > 0)
			avgCycles =  sumCycles / cntCases;
		else
			avgCycles = 0;

		writer.add("" + EOL);
		writer.add("\\begin{XtoCtabular}{Test settings}" + EOL);
		// Tolerances are read from the first vector, so report() needs at least one config.
		for (String curCtrlOutportName : outportNames) {
			writer.add("Tolerance ");
			writer.addString(curCtrlOutportName);
			writer.add(" & " + configs.get(0).toCtrlToleranceString(curCtrlOutportName).toString() + " \\tabularnewline \\hline" + EOL);
		}
		writer.add("\\end{XtoCtabular}" + EOL);

		writer.add("" + EOL);
		writer.add("\\begin{XtoCtabular}{Test statistics}" + EOL);
		// The average uses integer division; for example, cycles 10, 11 and 12 give 33 / 3 = 11.
		if (cntCases > 0) {
			writer.add("Min CPU cycles & " + String.valueOf(minCycles) + " \\tabularnewline \\hline" + EOL);
			writer.add("Max CPU cycles & " + String.valueOf(maxCycles) + " \\tabularnewline \\hline" + EOL);
			writer.add("Avg CPU cycles & " + String.valueOf(avgCycles) + " \\tabularnewline \\hline" + EOL);
		} else {
			writer.add("Min CPU cycles & --- \\tabularnewline \\hline" + EOL);
			writer.add("Max CPU cycles & --- \\tabularnewline \\hline" + EOL);
			writer.add("Avg CPU cycles & --- \\tabularnewline \\hline" + EOL);
		}
		writer.add("\\end{XtoCtabular}" + EOL);

		// Writes all the LaTeX accumulated above in one call.
		writer.write();
	}
}
