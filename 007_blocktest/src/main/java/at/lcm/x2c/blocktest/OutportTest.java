package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ImplementationInport;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.docu.DocTexWriter;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.junit.Assert;

public class OutportTest implements TestCase
{
	/** States of the DSP program */
	enum State
	{
		/**
		 * The ordinal of each constant is written to the DSP mode byte as a command code and
		 * compared against it when polling. Inserting or reordering constants changes the codes
		 * sent.
		 */
		IDLE,
		INIT,
		UPDATE,
		INIT_BLOCK_FNC_IDX,
		ERROR,
		ELEMENT_ADDR
	};

	static final String VARNAME_SAMPLETIME ="modelSampleTime";
	static final String VARNAME_SAVEMP = "pSaveMaskParameter";
	static final String VARNAME_LOADMP = "pLoadMaskParameter";
	/** Name of inport global array */
	private static final String INPORTARRAY_NAME = "inportData";

	/** Name of element Id */
	private static final String ELEMENT_ID_NAME = "elementId";

	/** Name of outport addresses */
	private static final String OUTPORT_ADDRESSES_NAME = "outportAddresses";

	/** Name of Unique implementation ID **/
	final static String DSP_UNIQUE_IMP_NAME =  "uniqueImpId";

	/** Name of Mode **/
	final static String DSP_MODE_NAME =  "mode";

	/** Name of DSP BLockmemroy */
	final static String DSP_BLOCKMEMORY_NAME = "blockData";

	/** Name of cycletime */
	final static String DSP_CYCLETIME_NAME = "timeData";

	/** Name of array */
	final static String ARRAY_NAME = "arrayData";
	final static String ARRAY_LEN = "arrayDataLen";
	final static ControllerDataType ARRAY_TYPE = ControllerDataType.UINT64;
	
	// line separator used in the reports
	protected static final String EOL = System.getProperty("line.separator");

	// maximum number of columns to be used in the test reports
	protected static final int REPORT_MAX_COLUMNS = 6;

	// maximum number of columns to be used in the test reports with larger data types
	protected static final int REPORT_MAX_COLUMNS_LTYPES = 4;
	
	// the bit width of larger data types (in the reports larger tables are used
	// for printing all test vector parameters)
	protected static final int LTYPE = 16;

	// the application version the test runs for
	static final int APP_VERSION = 254;

	/**
	 * This field and the address fields below are null until setUp runs. test() must call setUp
	 * before using them.
	 */
	private BigInteger stateAddr;

	private BigInteger blockMemoryAddr;

	private BigInteger elementIdAddR;

	private BigInteger elementAddressesAddr;

	private MapFileData mapFileData;

	// list with test vectors
	protected final List<OutportConfig> configs = new ArrayList<>();

	// map with tolerances
	private final Map<String, Double> tolerances = new HashMap<>();

	// control block containing an implementation
	ControlBlock block;

	// ref to protocol object
	private Protocol protocol;

	// flag indicating whether the block should be initialized or not
	private boolean doInit;

	// flag indicating a failure
	protected boolean isFailure;

	// flag indicating an error
	protected boolean isError;

	// name of this test
	protected String name;

	// description of this test
	protected String description;
	
	private boolean cotEnabled = false;
	/**
	 * Default constructor
	 */
	private OutportTest()
	{

	}

	/**
	 * Reads and caches block and model xml and sets up internal members
	 *
	 * @param libName
	 * 		file name of library
	 * @param blockName
	 * 		file name of block
	 * @param impName
	 * 		the name of the implementation to test
	 * @param protocol
	 * 		Protocol object
	 * @param doInit
	 * 		flag whether the Init function is used or not
	 * @throws Exception
	 * 		on file access problems and xml parsing errors
	 */
	OutportTest(
			final String libName, final String blockName, final String impName, final Protocol protocol,
			final boolean doInit) throws Exception
	{
		this(libName,
				blockName,
				impName,
				protocol,
				doInit,
				"Outport test",
				"Outport test for " + libName + " block " + blockName + ".");
	}


	/**
	 * Reads and caches block and model xml and sets up internal members
	 *
	 * @param libName
	 * 			file name of lib
	 * @param blockName
	 * 			file name of block
	 * @param impName
	 * 			the implementation name
	 * @param protocol
	 * 			Protocol object
	 * @param doInit
	 * 			flag whether the Init function is used or not
	 * @param name
	 * 			The name of the test case
	 * @param description
	 * 			The description for the test case.
	 * @throws Exception
	 * 		on file access problems and xml parsing errors
	 */
	OutportTest(
			final String libName, final String blockName, final String impName, final Protocol protocol,
			final boolean doInit, final String name, final String description) throws Exception
	{
		this();

		this.protocol = protocol;

		// load block and set implementation
		final ControlBlock block = (ControlBlock) Block.loadBlockXML(libName, blockName);
		block.setUsedImplementation(impName);
		this.block = block;
		this.block.setStaticParamId(1);
		// cotEnabled is always false at this point, because setCotEnabled can only be called after
		// construction. setCotEnabled therefore affects only setUp and the convertParameters step
		// in test(), not the block's CoT flag.
		this.block.setCoT(cotEnabled);
		// load model and add block
		final Model mdl = new Model();
		// Adding the block to a model makes getModel available, which setSampleTime and the CoT
		// sample time write rely on.
		mdl.addBlock(null, block);

		this.doInit = doInit;
		this.name = name;
		this.description = description;

		// fill tolerances with default value
		for (final String outportName : this.block.getMask().getMaskOutportNames())
		{
			// Every mask outport starts with tolerance 0, which means an exact match.
			// setTolerances overrides only the names it is given.
			this.tolerances.put(outportName, 0d);
		}
	}

	/**
	 * Adds a test vector to the internal test case list
	 *
	 * @param inports
	 * 			Inports of model
	 * @param maskParams
	 * 			Mask parameters of model
	 * @param expOutports
	 * 			Expected outports of model
	 */
	void addConfig(
			final Map<String, TNumeric> inports,
			final Map<String, TData> maskParams,
			final Map<String, TNumeric> expOutports) throws Exception
	{
		// create configuration
		final OutportConfig config = new OutportConfig(this.block);
		// set data
		config.setTestConfig(inports, maskParams, expOutports);
		// set tolerances
		config.setTolerances(this.tolerances);

		this.configs.add(config);
	}

	/**
	 * Sets the tolerance for the outports
	 *
	 * @param outportTolerances
	 * 		tolerance as map with key corresponding to the outport name
	 */
	public void setTolerances(final Map<String, Double> outportTolerances)
	{
		// go through each test case and set tolerances
		for (final OutportConfig config: this.configs)
		{
			// Vectors added earlier are updated here as well. Vectors added later receive the
			// merged map in addConfig.
			config.setTolerances(outportTolerances);
		}

		// copy new values to internal map
		for (final String outportName: outportTolerances.keySet())
		{
			// Only keys in the given map are overwritten. Other outports keep their previous
			// tolerance.
			this.tolerances.put(outportName, outportTolerances.get(outportName));
		}
	}

	/**
	 * Method for setting up the connection to the DSP
	 */
	private void setUp() throws Exception
	{
		this.protocol.fopen();

		// The version check comes first, so no map file is read and no RAM is written for a
		// mismatching frame program.
		if (this.protocol.getDeviceInfoData().getApplicationVersion() != APP_VERSION)
		{
			throw new Exception("Wrong frame program version");
		}

		// read map file
		final String strMapFile = at.lcm.x2c.utils.Utils.getRootDirectory()
				+ "Development" + File.separator
				+ "CUnit_Test" + File.separator
				+ this.protocol.getProcessorInfoData().getType() + File.separator
				+ "dsp" + File.separator
				+ "CDSP.map";
		// The map file path depends on the processor type reported by the device.
		this.mapFileData = this.protocol.getProcessorInfoData().getMapFileContent(strMapFile);

		// get addresses
		final Address addrObj = new Address(this.protocol, this.mapFileData);
		this.blockMemoryAddr = addrObj.getGlobalVarAddr(DSP_BLOCKMEMORY_NAME);
		this.elementIdAddR = addrObj.getGlobalVarAddr(ELEMENT_ID_NAME);
		this.elementAddressesAddr = addrObj.getGlobalVarAddr(OUTPORT_ADDRESSES_NAME);
		// retrieve addresses
		this.stateAddr = addrObj.getGlobalVarAddr(DSP_MODE_NAME);
		final BigInteger blockIdAddr = addrObj.getGlobalVarAddr(DSP_UNIQUE_IMP_NAME);

		// set specified blockID
		this.protocol.putRAMBlock16Bit(blockIdAddr.longValue(), this.block.getUsedImplementation().getUniqueId());

		// Initialize current block function table index
		this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.INIT_BLOCK_FNC_IDX.ordinal());
		// The unique implementation id must already be in uniqueImpId before this command is
		// issued. ERROR here means the id was not found.
		if (waitForIdleState())
		{
			throw new Exception("Block not found in Block Function table");
		}

		// Set the pointers to input data
		final String[] strInports = this.block.getUsedImplementationInportNames();
		// Slot i of inportData is sized by the widest controller type, so any inport type fits.
		// The block's inport pointer i is set to point at that slot, and test() later writes the
		// values there.
		for (int i = 0; i < strInports.length; i++)
		{
			// get pointer to data of inports
			final BigInteger curArrayAddr = addrObj.getGlobalArrayMemberAddr(
					INPORTARRAY_NAME, this.getLargestControllerDataType(), i);

			// get the address of the inport blockData field
			final BigInteger curBlockAddr = addrObj.getBlockComponentAddress(this.block,
					Address.BlockComponentType.INPORT, strInports[i], this.blockMemoryAddr);

			// write the address of the inport data element to the inport pointer in the block data
			this.protocol.putRAMBlockPtr(curBlockAddr.longValue(), curArrayAddr.longValue());
		}

		// Initialised here after the inport pointers are set. test() initialises again after the
		// parameter arrays are placed.
		initBlock();

		// In CoT mode, the block's SaveMP and LoadMP functions are stored in the tables that
		// pVarSaveMP and pLoadMaskParameter point to. The symbol names are built as block name,
		// underscore, implementation name, then _SaveMP or _LoadMP. The sample time is written as
		// the raw IEEE bits of the model's double, so setSampleTime must be called before test().
		if(cotEnabled) {
			long saveMPAddr = addrObj.getGlobalVarAddr(VARNAME_SAVEMP).longValue();
			long saveMPTableAddr = protocol.getRAMBlockPtr(saveMPAddr);
			long saveMPBlockFncAddr = addrObj.getGlobalVarAddr(this.block.getName() + "_" + this.block.getUsedImplName() + "_SaveMP").longValue();
			this.protocol.putRAMBlockPtr(saveMPTableAddr, saveMPBlockFncAddr);

			long loadMPAddr = addrObj.getGlobalVarAddr(VARNAME_LOADMP).longValue();
			long loadMPTableAddr = protocol.getRAMBlockPtr(loadMPAddr);
			long loadMPBlockFncAddr = addrObj.getGlobalVarAddr(this.block.getName() + "_" + this.block.getUsedImplName() + "_LoadMP").longValue();
			this.protocol.putRAMBlockPtr(loadMPTableAddr, loadMPBlockFncAddr);

			BigInteger sampleTimeAddr = addrObj.getGlobalVarAddr(VARNAME_SAMPLETIME);
			this.protocol.putRAMBlock64Bit(sampleTimeAddr.longValue(), BigInteger.valueOf(Double.doubleToLongBits(this.block.getModel().getSampleTime())));
		}
	}

	/**
	 * Helper method to retrieve the controller data type with the biggest bit width
	 *
	 * @return the biggest controller data type
	 */
	private ControllerDataType getLargestControllerDataType()
	{
		short maxBitWidth = 0;
		ControllerDataType maxCtrlType = ControllerDataType.INT8;

		for (final ControllerDataType ctrlType : ControllerDataType.values())
		{
			// Strict comparison keeps the first type among types of equal width. The INT8 seed is
			// replaced by the first type with a nonzero width.
			if (ctrlType.getBitWidth() > maxBitWidth)
			{
				maxCtrlType = ctrlType;
				maxBitWidth = ctrlType.getBitWidth();
			}
		}

		return maxCtrlType;
	}

	/**
	 * Method for clean house
	 */
	private void tearDown() throws IOException
	{
		this.protocol.fclose();
	}

	/*
	 * (non-Javadoc)
	 * @see TestCase#test()
	 */
	@Override
	public void test() throws Exception
	{
		final String EOL = System.getProperty("line.separator");

		final String strBegin = this.name + " with " + this.block.getLibraryName() + " block " + this.block.getName()
				+ " using implementation " + this.block.getUsedImplName() + ":";

		final char[] tmp = new char[strBegin.length()];
		// A dash line as long as the header, printed above and below it.
		for (int i = 0; i < tmp.length; i++)
		{
			tmp[i] = '-';
		}

		final String line = new String(tmp);

		System.out.println(line + EOL + strBegin + EOL + line);

		try
		{
			this.setUp();

			// write array data to DSP
			this.initArrayData();

			// Initialize block
			this.initBlock();

			// set element id for fetching the outport addresses
			this.protocol.putRAMBlock16Bit(this.elementIdAddR.longValue(), this.block.getUsedImplementation().getInports().length+1);

			// command element addresses
			this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.ELEMENT_ADDR.ordinal());

			// wait for Idle state
			if (this.waitForIdleState())
			{
				throw new Exception("Error fetching Outport addresses");
			}

			// get addresses
			final Map<String, Long> impOutportAddresses = new HashMap<>();
			// Reads one pointer per outport from outportAddresses. The loop below pairs them with
			// getOutportNames in order, so both lists must use the same ordering.
			final long[] outportAddr = this.protocol.getRAMBlockPtr(
					this.elementAddressesAddr.longValue(), this.block.getUsedImplementation().getOutports().length);

			int j = 0;
			for (final String impOutportName : this.block.getUsedImplementation().getOutportNames())
			{
				impOutportAddresses.put(impOutportName, outportAddr[j]);
				j++;
			}

			// run through all test vectors
			int testcase = 1;
			for (final OutportConfig vector: this.configs)
			{
				// initialize block again, if necessary
				if (this.doInit)
				{
					// Re-initialising before each vector starts it from the initial block state.
					// Without doInit, vectors run as consecutive time steps on the same block
					// state.
					this.initBlock();
				}

				// get addresses
				final Address addrObj = new Address(this.protocol, this.mapFileData);

				// get inport names of the control implementation
				final String[] strInports = this.block.getUsedImplementationInportNames();

				// download inports
				for (int i = 0; i < strInports.length; i++)
				{
					// get bitwidth of inport type
					final short dataTypeBits =
							this.block.getUsedImplementationInport(strInports[i]).getDataType().getBitWidth();
					// get data width of memory
					final short memBits = this.protocol.getProcessorInfoData().getDataWidth();

					// set bit width of download
					short downloadBits;
					// Each download is at least the memory word width. For example, an 8-bit
					// inport on 16-bit memory is written with putRAMBlock16Bit. Any width other
					// than 8, 16 or 32 for integers, or 32 or 64 for floats, throws.
					if (dataTypeBits < memBits)
					{
						downloadBits = memBits;
					}
					else
					{
						downloadBits = dataTypeBits;
					}

					// get pointer to data of inports
					final BigInteger curArrayAddr =
							addrObj.getGlobalArrayMemberAddr(INPORTARRAY_NAME, this.getLargestControllerDataType(), i);

					// get current inport
					final ImplementationInport ctrlInport =
							this.block.getUsedImplementationInport(strInports[i]);
					final ControllerDataType inportType =
							ctrlInport.getDataType();

					// if inport data type is integer
					if (inportType.isInteger())
					{
						// extract value
						final Number value = QFormat.getQValue(vector.getInport(strInports[i]).getReal(0, 0),
								inportType.getBitWidth() - 1, inportType.getBitWidth(), inportType.isSigned());

						// distinguish memory bitwidth
						// (TODO: use memory specific methods?)
						switch (downloadBits) {
							case 8:
								this.protocol.putRAMBlock8Bit(curArrayAddr.longValue(), value.shortValue());
								break;
							case 16:
								this.protocol.putRAMBlock16Bit(curArrayAddr.longValue(), value.intValue());
								break;
							case 32:
								this.protocol.putRAMBlock32Bit(curArrayAddr.longValue(), value.longValue());
								break;
							default:
								throw new Exception("Invalid inport data type");
						}
					}
					// if the data is float or double
					else
					{
						final Number value = vector.getInport(strInports[i]).getReal(0, 0);
						// distinguish memory bitwidth
						// (TODO: use memory specific methods?)
						switch (downloadBits) {
							case 32:
								this.protocol.putRAMBlock32Bit(
										curArrayAddr.longValue(), Float.floatToRawIntBits(value.floatValue()));
								break;
							case 64:
								this.protocol.putRAMBlock64Bit(
										curArrayAddr.longValue(), BigInteger.valueOf(Double.doubleToRawLongBits(value.doubleValue())));
								break;
							default:
								throw new Exception("Invalid inport data type");
						}
					}
				}

				// get mask parameter names
				final String[] strMaskParam = this.block.getMask().getMaskParameterNames();
				for (final String strCurMaskParam: strMaskParam)
				{
					final MaskParameter curMaskParam = this.block.getMask().getMaskParameter(strCurMaskParam);
					final MaskDataType type = curMaskParam.getMaskDataType();
					final TData data = vector.getMaskParameter(strCurMaskParam);

					if (type instanceof MaskDouble)
					{
						// set mask parameter of block
						curMaskParam.setValue(((TNumeric) data).toFullString());
					}
					else if(type instanceof MaskComboBox)
					{
						curMaskParam.setValue(((TString) data).getString());
					}
					else
					{
						// A RuntimeException is still an Exception, so the catch at the end of
						// test() records it as a test error and stops the remaining vectors.
						throw new RuntimeException("Invalid mask parameter data type");
					}
				}

				// Parameter conversion is skipped in CoT mode, and the block data is downloaded
				// without it.
				if(!cotEnabled) {
					this.block.convertParameters();
				}
				this.block.downloadBlockData(this.protocol);

				// update block
				this.updateBlock();

				final String[] ctrlOutportNames = this.block.getUsedImplementationOutportNames();
				final Map<String, TNumeric> ctrlOutports = new HashMap<>();
				final Map<String, Boolean> outportPass = new HashMap<>();

				// read outports
				for (final String ctrlOutportName: ctrlOutportNames)
				{
					// get address from implementation
					final long curOutAddr =	impOutportAddresses.get(ctrlOutportName);

					// get current data type
					final ControllerDataType type =
							this.block.getUsedImplementationOutport(ctrlOutportName).getDataType();

					final TNumeric curDecValue;

					// if outport data type is integer
					if (type.isInteger())
					{
						final long curValue;

						// distinguish memory bitwidth
						// (TODO: use memory specific methods?)
						switch (type.getBitWidth()) {
							// One-bit outputs are read as a whole byte.
							case 1:
								curValue = this.protocol.getRAMBlock8Bit(curOutAddr);
								break;
							case 8:
								curValue = this.protocol.getRAMBlock8Bit(curOutAddr);
								break;
							case 16:
								curValue = this.protocol.getRAMBlock16Bit(curOutAddr);
								break;
							case 32:
								curValue = this.protocol.getRAMBlock32Bit(curOutAddr);
								break;
							default:
								throw new Exception("Invalid inport data type");
						}

						long curValInt;
						// automatically transfer large values to negative
						if (type.isSigned() && (curValue > Math.pow(2, type.getBitWidth() - 1) - 1))
						{
							curValInt = (long) (curValue - Math.pow(2, type.getBitWidth()));
						}
						else
						{
							curValInt = curValue;
						}

						// convert to decimal representation
						curDecValue = new TNumeric(QFormat.getDecValue(
								curValInt, type.getBitWidth() - 1, type.getBitWidth(), type.isSigned()));

						// The raw integer is kept for the DSP column of the report. The Q-scaled
						// curDecValue is what gets compared against the expectation.
						ctrlOutports.put(ctrlOutportName, new TNumeric(curValInt));
					}
					else
					{
						final double doubleValue;
						// distinguish memory bitwidth
						// (TODO: use memory specific methods?)
						switch (type.getBitWidth()) {
							case 32:
								final long longValue = this.protocol.getRAMBlock32Bit(curOutAddr);// regains the chosen float value
								// Reinterprets the 32 raw bits as a float, the reverse of the
								// floatToRawIntBits used on download.
								doubleValue = Float.intBitsToFloat((int) longValue);
								break;
							case 64:
								final BigInteger bigValue = this.protocol.getRAMBlock64Bit(curOutAddr);// regains the chosen double value
								doubleValue = Double.longBitsToDouble(bigValue.longValue());
								break;
							default:
								throw new Exception("Invalid inport data type");
						}

						// save float for check later
						curDecValue = new TNumeric(doubleValue);

						ctrlOutports.put(ctrlOutportName, new TNumeric(doubleValue));
					}

					// check result
					try
					{
						// The tolerance is an absolute delta. The default of 0 requires an exact
						// match.
						Assert.assertEquals(
								"Test (" + this.block.getName() + " #" + testcase + ") failed: Outport <" + ctrlOutportName + ">",
								vector.getExpectedOutport(ctrlOutportName).getReal(0, 0),
								curDecValue.getReal(0, 0),
								vector.getTolerance(ctrlOutportName));

						outportPass.put(ctrlOutportName, true);
					}
					// catch assertion fail
					catch (final AssertionFailedError afe)
					{
						// JUnit's AssertionFailedError is a subclass of AssertionError, so this
						// handler takes it first. Both handlers flag the outport as failed and let
						// the remaining outports and vectors run.
						System.out.println(afe.getMessage());

						// flag test vector and test case as failed
						vector.isFailure = true;
						this.isFailure = true;

						outportPass.put(ctrlOutportName, false);
					}
					// catch assertion fail
					catch (final AssertionError ae)
					{
						System.out.println(ae.getMessage());

						// flag test vector and test case as failed
						vector.isFailure = true;
						this.isFailure = true;

						outportPass.put(ctrlOutportName, false);
					}
				}

				// set calculated control outports
				vector.setCtrlOutports(ctrlOutports);
				// set flags whether outports passed the tests
				vector.setOutportsPass(outportPass);

				// read used cycles
				vector.cycles = this.protocol.getRAMBlock32Bit(addrObj.getGlobalVarAddr(DSP_CYCLETIME_NAME).longValue());

				// set flag that test case was run
				vector.isTestFinished = true;

				// increase test case counter for message output
				testcase++;
			}

			System.out.println("Test complete");
		}
		catch (final Exception ex)
		{
			// Any exception ends the whole run. Vectors not yet reached keep isTestFinished false
			// and appear as ERROR in the report.
			this.isError = true;
			System.out.println("Test error: " + ex.getMessage());
			ex.printStackTrace();
		}

		// Reached after any Exception, because the catch above does not rethrow.
		this.tearDown();
	}

	/**
	 * Sets the sampletime of model
	 *
	 * @param ts
	 * 		Sampletime
	 */
	@Override
	public void setSampleTime(final double ts)
	{
		this.block.getModel().setSampleTime(ts);
	}

	/**
	 * Must be called before test(). It has no effect on the CoT flag already set on the block.
	 */
	public void setCotEnabled(final boolean enabled) {
		this.cotEnabled = enabled;
	}
	/**
	 * Initializes the DSP calibration array for parameter values.
	 *
	 * @throws Exception
	 * 		on protocol, RAM access and file problems
	 */
	private void initArrayData() throws Exception
	{
		final Address address = new Address(this.protocol, this.mapFileData);

		long curAddr = address.getGlobalVarAddr(ARRAY_NAME).longValue();

		// get maximum array length from DSP
		final int maxSize = this.protocol.getRAMBlock16Bit(address.getGlobalVarAddr(ARRAY_LEN).longValue());
		// End of the arrayData region. The length read from arrayDataLen counts elements of
		// ARRAY_TYPE.
		final long maxAddress = this.protocol.getProcessorInfoData().getNextBaseAddress(curAddr, ARRAY_TYPE, maxSize);

		// get names of implementation parameters
		final String[] ctrlParamNames = this.block.getUsedImplementationParameterNames();

		for (final String ctrlParamName: ctrlParamNames)
		{
			// get current control parameter
			final ImplementationParameter ctrlParam =
					this.block.getUsedImplementationParameter(ctrlParamName);

			// if parameter is array
			if (ctrlParam.isArray())
			{
				// get type and size
				final ControllerDataType type = ctrlParam.getDataType();
				final int paramSize = ctrlParam.getData().getNumColumns();

				// go to next possible address with given type
				curAddr =
						this.protocol.getProcessorInfoData().checkNextAddress(curAddr, type);

				// check that the whole array fits before anything is written
				if (this.protocol.getProcessorInfoData().getNextBaseAddress(curAddr, type, paramSize) > maxAddress)
				{
					throw new RuntimeException("Table data size too small");
				}

				// get address of the dst pointer in the dsp memory
				final long curPtrAddr = address.getBlockComponentAddress(this.block,
						Address.BlockComponentType.PARAMETER, ctrlParamName, this.blockMemoryAddr).longValue();

				// write initial pointer address to the pointer storage
				this.protocol.putRAMBlockPtr(curPtrAddr, curAddr);

				// assign values
				final TNumeric data = ctrlParam.getData();

				switch (type.getBitWidth()) {
					case 8:
						final short[] tmp8 = new short[paramSize];
						for (int i = 0; i < paramSize; i++) {
							// Narrowing through Double drops the fractional part, so 2.7 becomes 2
							// and -2.7 becomes -2.
							tmp8[i] = Double.valueOf(data.getReal(0, i)).shortValue();
						}
						this.protocol.putRAMBlock8Bit(curAddr, tmp8);
						break;
					case 16:
						final int[] tmp16 = new int[paramSize];
						for (int i = 0; i < paramSize; i++) {
							tmp16[i] = Double.valueOf(data.getReal(0, i)).intValue();
						}
						this.protocol.putRAMBlock16Bit(curAddr, tmp16);
						break;
					case 32:
						final long[] tmp32 = new long[paramSize];
						for (int i = 0; i < paramSize; i++) {
							tmp32[i] = type.isInteger() ? Double.valueOf(data.getReal(0, i)).longValue()
									: Float.floatToRawIntBits((float) data.getReal(0, i));
						}
						this.protocol.putRAMBlock32Bit(curAddr, tmp32);
						break;
					case 64:
						final BigInteger[] tmp64 = new BigInteger[paramSize];
						for (int i = 0; i < paramSize; i++) {
							tmp64[i] = BigInteger.valueOf(type.isInteger() ? Double.valueOf(data.getReal(0, i)).longValue()
									: Double.doubleToRawLongBits(data.getReal(0, i)));
						}
						this.protocol.putRAMBlock64Bit(curAddr, tmp64);
						break;
					default:
						throw new RuntimeException("Invalid data type");
				}


				// calculate next address
				curAddr = this.protocol.getProcessorInfoData().
						getNextBaseAddress(curAddr, type, ctrlParam.getData().getNumColumns());

				// The address just past the array was already checked against the bound before
				// writing.
				if (curAddr > maxAddress)
				{
					throw new RuntimeException("Table data size too small");
				}
			}
		}
	}

	/**
	 * Calculates the report tables for the test case
	 *
	 * @param writer
	 * 		DocTeXWriter
	 */
	@Override
	public void report(final DocTexWriter writer) throws Exception
	{
		// indices of vectors to display
		final List<Integer> indices = new ArrayList<>();

		// last index
		Integer lastIndex = null;

		writer.add("\\XtoCTestCase{");
		writer.addString(this.name);

		// report top level
		if (this.isError || this.isFailure)
		{
			// {0} marks the test as failed and {1} as passed, for the XtoCTestCase macro.
			writer.add("}{0}" + EOL);
		}
		else
		{
			writer.add("}{1}" + EOL);
		}

		writer.addString(this.description);
		writer.add(EOL + EOL);

		writer.add("\\vspace{1em}" + EOL);

		// get inports and outports of control implementation
		final String[] strInports = this.block.getUsedImplementationInportNames();
		final String[] strOutports = this.block.getUsedImplementationOutportNames();

		// flag for smaller table width if any interface is composed of larger
		// data types
		boolean largeType = false;

		// check inports for large data types
		for (int cnt = 0; cnt < strInports.length && !largeType; cnt++)
		{
			// get current inport
			final ImplementationInport curInport =
					this.block.getUsedImplementationInport(strInports[cnt]);

			// check datatype with regard to defined threshold
			if (curInport.getDataType().getBitWidth() > LTYPE)
			{
				largeType = true;
			}
		}

		// check outports for large data types
		for (int cnt = 0; cnt < strOutports.length && !largeType; cnt++)
		{
			// check datatype of current outport with regard to defined threshold
			if (this.block.getUsedImplementationOutport(strOutports[cnt]).getDataType().getBitWidth() > LTYPE)
			{
				largeType = true;
			}
		}

		// if large type was found
		if (largeType)
		{
			// is list of test cases larger than 4 entries?
			if (this.configs.size() > REPORT_MAX_COLUMNS_LTYPES)
			{
				// first and second entry
				for (int i = 0; i < 2; i++)
				{
					indices.add(i);
				}

				// try to find erroneous vector
				for (int i = 3; i < this.configs.size(); i++)
				{
					// get current vector
					final OutportConfig curVec = this.configs.get(i);

					// test vector ran before and flagged as failure?
					if ((curVec.isTestFinished && curVec.isFailure) || !curVec.isTestFinished)
					{
						// set as last entry
						lastIndex = i;
						break;
					}
				}

				// if no faulty vector was found - get last vector
				if (lastIndex == null)
				{
					lastIndex = this.configs.size() - 1;
				}
			}
			// fill all test cases as indices
			else
			{
				for (int i = 0; i < this.configs.size(); i++)
				{
					indices.add(i);
				}
			}
		}
		// if no large type was found
		else
		{
			// is list of test cases larger than 6 entries?
			if (this.configs.size() > REPORT_MAX_COLUMNS)
			{
				// first four entries
				for (int i = 0; i < 4; i++)
				{
					indices.add(i);
				}

				// try to find erroneous vector
				for (int i = 5; i < this.configs.size(); i++)
				{
					// get current vector
					final OutportConfig curVec = this.configs.get(i);

					// test vector ran before and flagged as failure?
					if ((curVec.isTestFinished && curVec.isFailure) || !curVec.isTestFinished)
					{
						// set as last entry
						lastIndex = i;
						break;
					}
				}

				// if no faulty vector was found - get last vector
				if (lastIndex == null)
				{
					lastIndex = this.configs.size() - 1;
				}
			}
			// fill all test cases as indices
			else
			{
				for (int i = 0; i < this.configs.size(); i++)
				{
					indices.add(i);
				}
			}
		}

		writer.add("\\begin{tabularx}{\\textwidth}{");

		int colums;

		// if no additional entry must be displayed
		if (lastIndex == null)
		{
			writer.add("|c");
			// calculate number of columns
			colums = indices.size();

			for (int i = 1; i < colums; i++)
			{
				writer.add("|>{\\centering\\arraybackslash}X");
			}
			writer.add("|>{\\centering\\arraybackslash}X|}" + EOL);
		}
		// if another entry must be displayed to show the failed vector
		else
		{
			// calculate number of columns
			colums = indices.size() + 2;

			for (int i = 0; i < (colums - 1); i++)
			{
				writer.add("|c");
			}
			writer.add("|>{\\centering\\arraybackslash}X|c|}" + EOL);
		}

		writer.add("\\hline" + EOL);
		writer.add("\\multicolumn{" + String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}} \\tabularnewline \\hline" + EOL);
		writer.add("\\textbf{Time step}");

		// if any indices are filled (at least first and second entry)
		for (final Integer curIndex: indices)
		{
			writer.add(" & " + String.valueOf(curIndex + 1));
		}

		// if an additional entry for the last test vector must be displayed
		if (lastIndex != null)
		{
			writer.add(" & ...");

			// add last vector
			writer.add(" & " + String.valueOf(lastIndex + 1));
		}

		writer.add(" \\tabularnewline \\hline" + EOL);

		// cpu cycles listing
		writer.add("\\textbf{CPU cycles}");

		for (final Integer curIndex: indices)
		{
			writer.add(" & ");
			// is test vector flagged for being finished?
			if (!this.configs.get(curIndex).isTestFinished)
			{
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			}
			// if it was a successful run
			else
			{
				writer.add(String.valueOf(this.configs.get(curIndex).cycles));
			}
		}

		// write last vector if required
		if (lastIndex != null)
		{
			writer.add(" & ... & ");
			// is test vector flagged for being finished?
			if (!this.configs.get(lastIndex).isTestFinished)
			{
				writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
			}
			// if it was a successful run
			else
			{
				writer.add(String.valueOf(this.configs.get(lastIndex).cycles));
			}
		}

		// end cpu cycles listing
		writer.add(" \\tabularnewline \\hline" + EOL);

		// input listing for implementation
		writer.add("\\multicolumn{" + String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Inputs}} \\tabularnewline \\hline" + EOL);

		// get names of control inports
		final String[] inportNames = this.block.getUsedImplementationInportNames();

		// write each inport
		for (final String curInportName: inportNames)
		{
			writer.add("\\textbf{");
			writer.addString(curInportName);
			writer.add(" (DSP)}");

			// loop through indices
			for (final Integer curIndex: indices)
			{
				writer.add(" & ");

				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(curIndex).toCtrlInportString(curInportName).toString());
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(lastIndex).toCtrlInportString(curInportName).toString());
				}
			}

			// end input listing for implementation
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// input listing for model
		for (final String curInportName: inportNames)
		{
			writer.add("\\textbf{");
			writer.addString(curInportName);
			writer.add("}");

			for (final Integer curIndex: indices)
			{
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(curIndex).toInportString(curInportName));
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(lastIndex).toInportString(curInportName));
				}
			}

			// end input listing for model
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// create mask parameter entry
		final String[] maskParamNames = this.block.getMask().getMaskParameterNames();

		// if masked parameters are available
		if (maskParamNames.length > 0)
		{
			writer.add("\\multicolumn{" + String.valueOf(colums + 1)
					+ "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Parameters}} \\tabularnewline \\hline" + EOL);

			for (final String curMaskParamName: maskParamNames)
			{
				writer.add("\\textbf{");
				writer.addString(curMaskParamName);
				writer.add("} & \\multicolumn{" + String.valueOf(colums) + "}{c|}{");

				// Parameter values are taken only from the last-vector column. When all vectors
				// fit, this cell stays empty.
				if (lastIndex != null)
				{
					if (!this.configs.get(lastIndex).isTestFinished)
					{
						writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
					}
					else
					{
						writer.add(this.configs.get(lastIndex).toMaskParameterString(curMaskParamName));
					}
				}

				writer.add("} \\tabularnewline \\hline" + EOL);
			}
		}

		// get names of control outports
		final String[] outportNames = this.block.getUsedImplementationOutportNames();

		// output listing header
		writer.add("\\multicolumn{" + String.valueOf(colums + 1)
				+ "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Outputs}} \\tabularnewline \\hline" + EOL);

		// output listing for calculated and reference values
		for (final String curCtrlOutportName: outportNames)
		{
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add("}");

			// loop through indices
			for (final Integer curIndex: indices)
			{
				writer.add(" & ");

				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					final boolean outOk = this.configs.get(curIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
					{
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(this.configs.get(curIndex).toOutportString(curCtrlOutportName));

					if (!outOk)
					{
						writer.add("}}");
					}
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					final boolean outOk = this.configs.get(lastIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
					{
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(this.configs.get(lastIndex).toOutportString(curCtrlOutportName));

					if (!outOk)
					{
						writer.add("}}");
					}
				}
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// expected values for calculated and reference values
		for (final String curCtrlOutportName: outportNames)
		{
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add("}");

			for (final Integer curIndex: indices)
			{
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(curIndex).toExpectedOutportString(curCtrlOutportName));
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(lastIndex).toExpectedOutportString(curCtrlOutportName));
				}
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// output listing for controller interface outports
		for (final String curCtrlOutportName: outportNames)
		{
			writer.add("\\textbf{");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");

			// loop through indices
			for (final Integer curIndex: indices)
			{
				writer.add(" & ");

				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					final boolean outOk = this.configs.get(curIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
					{
						writer.add(" \\textcolor{red}{ \\textbf{");
					}

					writer.add(this.configs.get(curIndex).toCtrlOutportString(curCtrlOutportName).toString());

					if (!outOk)
					{
						writer.add("}}");
					}
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					final boolean outOk = this.configs.get(lastIndex).hasPassed(curCtrlOutportName);
					if (!outOk)
					{
						writer.add("\\textcolor{red}{ \\textbf{");
					}

					writer.add(this.configs.get(lastIndex).toCtrlOutportString(curCtrlOutportName).toString());

					if (!outOk)
					{
						writer.add("}}");
					}
				}
			}

			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		// expected values for controller interface outports
		for (final String curCtrlOutportName: outportNames)
		{
			writer.add("\\textbf{Exp. ");
			writer.addString(curCtrlOutportName);
			writer.add(" (DSP)}");

			for (final Integer curIndex: indices)
			{
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(curIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(curIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
				}
			}

			// write last vector if required
			if (lastIndex != null)
			{
				writer.add(" & ...");
				writer.add(" & ");
				// is test vector flagged for being finished?
				if (!this.configs.get(lastIndex).isTestFinished)
				{
					writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
				}
				// if it was a successful run
				else
				{
					writer.add(this.configs.get(lastIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
				}
			}
			writer.add(" \\tabularnewline \\hline" + EOL);
		}

		writer.add("\\end{tabularx}" + EOL);
		writer.add("\\vspace{1ex}" + EOL);

		long minCycles = 0;
		long maxCycles = 0;
		long avgCycles = 0;
		long sumCycles = 0;

		long cntCases = 0;

		// Statistics seed from vector 0, so report needs at least one config. An empty list throws
		// here and again at the tolerance row.
		if (this.configs.get(0).isTestFinished)
		{
			minCycles = this.configs.get(0).cycles;
			maxCycles = minCycles;
			avgCycles = minCycles;
		}

		// calculate min, max and avg cycles
		Integer curIndex = 0;

		while (curIndex < this.configs.size())
		{
			if (this.configs.get(curIndex).isTestFinished)
			{
				if (this.configs.get(curIndex).cycles < minCycles)
				{
					minCycles = this.configs.get(curIndex).cycles;
				}

				if (this.configs.get(curIndex).cycles > maxCycles)
				{
					maxCycles = this.configs.get(curIndex).cycles;
				}

				sumCycles += this.configs.get(curIndex).cycles;

				cntCases++;
			}

			curIndex++;
		}

		if (cntCases > 0)
		{
			// Integer division truncates, so cycle counts of 10 and 11 give an average of 10.
			avgCycles = sumCycles / cntCases;
		}
		else
		{
			avgCycles = 0;
		}

		writer.add("" + EOL);
		writer.add("\\begin{XtoCtabular}{Test settings}" + EOL);

		for (final String curCtrlOutportName: outportNames)
		{
			writer.add("Tolerance ");
			writer.addString(curCtrlOutportName);
			// Tolerances are printed from the first vector only.
			writer.add(" & " + this.configs.get(0).toCtrlToleranceString(curCtrlOutportName).toString()
					+ " \\tabularnewline \\hline" + EOL);
		}

		writer.add("\\end{XtoCtabular}" + EOL);

		writer.add("" + EOL);
		writer.add("\\begin{XtoCtabular}{Test statistics}" + EOL);

		if (cntCases > 0)
		{
			writer.add("Min CPU cycles & " + String.valueOf(minCycles) + " \\tabularnewline \\hline" + EOL);
			writer.add("Max CPU cycles & " + String.valueOf(maxCycles) + " \\tabularnewline \\hline" + EOL);
			writer.add("Avg CPU cycles & " + String.valueOf(avgCycles) + " \\tabularnewline \\hline" + EOL);
		}
		else
		{
			writer.add("Min CPU cycles & --- \\tabularnewline \\hline" + EOL);
			writer.add("Max CPU cycles & --- \\tabularnewline \\hline" + EOL);
			writer.add("Avg CPU cycles & --- \\tabularnewline \\hline" + EOL);
		}

		writer.add("\\end{XtoCtabular}" + EOL);

		writer.write();
	}

	/**
	 * Method for waiting for the DSP that it is in idle state. The DSP currently is calculating
	 * as long as it is not in idle state or error state.
	 *
	 * @return
	 * 		whether an error occurred
	 * @throws Exception
	 * 		on problems with RAM access
	 */
	private boolean waitForIdleState() throws Exception
	{
		boolean isError;
		short state;

		// Polls the mode byte with no delay and no timeout, and returns only once the DSP reports
		// IDLE or ERROR. If the DSP never reaches either state, the call does not return.
		do
		{
			state = this.protocol.getRAMBlock8Bit(this.stateAddr.longValue());
		} while ((state != State.IDLE.ordinal()) && (state != State.ERROR.ordinal()));

		// The return value is true on failure. Callers throw when it is true and go on when it is
		// false.
		if (state == State.ERROR.ordinal())
		{
			isError = true;
		}
		else
		{
			isError = false;
		}

		return isError;
	}

	/**
	 * Initializes the block
	 */
	private void initBlock() throws Exception
	{
		// Command initialization
		this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.INIT.ordinal());
		// wait for Idle state
		if (this.waitForIdleState())
		{
			// Raised when the INIT command ends in the ERROR state.
			throw new Exception("Incorrect Block function table index");
		}
	}

	/**
	 * Updates the block
	 */
	private void updateBlock() throws Exception
	{
		// Command update
		this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.UPDATE.ordinal());
		// wait for Idle state
		if (this.waitForIdleState())
		{
			// Raised when the UPDATE command ends in the ERROR state.
			throw new Exception("Incorrect Block function table index");
		}
	}
}
