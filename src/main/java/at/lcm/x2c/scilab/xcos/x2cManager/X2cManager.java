package at.lcm.x2c.scilab.xcos.x2cManager;

import at.lcm.x2c.communicator.RmiConnectionAdapter;
import at.lcm.x2c.communicator.RmiModelAdapter;
import at.lcm.x2c.core.EvaluationException;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.X2cEnvironmentScilabException;
import at.lcm.x2c.core.librarymanager.X2cComponent;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.IRmiCommunicator;
import at.lcm.x2c.gui.communicator.IRmiCommunicatorManager;
import at.lcm.x2c.gui.communicator.LoopbackSocketFactory;
import at.lcm.x2c.gui.communicator.RmiConnectionEvent;
import at.lcm.x2c.gui.communicator.RmiMaskParameterUpdateEvent;
import at.lcm.x2c.gui.communicator.RmiModelEvent;
import at.lcm.x2c.scilab.xcos.ModelTransformation;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.graph.XcosDiagram;

/**
 * This class acts as main facade between the
 * X2c Model and XcosAdapter using the X2c Model.
 *
 */
public class X2cManager {

	/** logger */
	private static final Logger logger 
							= LogManager.getLogger(X2cManager.class);


	/** singleton instance */
	private static X2cManager singletonInstance = new X2cManager();


	/** RMI communicator */
	private IRmiCommunicator communicator = null;

	/** the x2c model */
	private X2cAdapter_Model x2cModel = null;

	/** the library manager */
	private X2cLibraryManager x2cLibraryManager = null;

	/** current xcos diagram */
	private XcosDiagram xcosDiagram = null;

	/**
	 * Unique idetification number of current xcos model.
	 *
	 * Points to x2cModel (or transformation in process). Is set to NULL if
	 * model us reset (see resetModel()) (field x2cModel is also NULL)
	 */
	private String xcosModelIdentification = null;

	/**
	 * name of current diagram.
	 * (using title and NOT the filename!)
	 */
	private String currentDiagramTitle;

	/**
	 * Extension of the Service name. (usefull if running under mvn test)
	 */
	private String SERVICENAME_extension = null;


	/*************************************************************
	 * methods
	 ************************************************************/

	/**
	 * default constructor (protected, singleton)
	 *
	 */
	protected X2cManager() {
		logger.entry();
		// The library manager is fetched once, when the singleton is created.
		x2cLibraryManager =  X2cLibraryManager.getInstance();
		logger.exit();
	}

	/**
	 * @return Returns the singletonInstance.
	 */
	public static X2cManager getInstance() {
		logger.entry();
		return logger.exit(singletonInstance);
	}



	/**
	 * Set the current X2C diagram (must be set before other methods can work!).
	 *
	 * The "current diagram" is the active diagram just on top of Scilab.
	 * There shell be just 1 top diagram open, otherwise an exception is thrown.
	 *
	 *
	 */
	public void setCurrentDiagram() throws Exception {

		logger.entry();

		try {

			// get full list of open diagrams
			Xcos xcos = Xcos.getInstance();
			List<XcosDiagram> diags = xcos.openedDiagrams();

			// The selection state is cleared before throwing, so methods relying on xcosDiagram do
			// not work on a stale diagram.
			if (diags.size() < 1) {
				xcosDiagram = null;
				if (communicator != null) {
					communicator.disconnect();
					communicator = null;
				}
				xcosModelIdentification = null;
				Exception e = new Exception("No open diagrams found.");
				logger.throwing(e);
				throw e;
			}

			// The same clearing applies when the selection is ambiguous.
			if (diags.size() > 1) {
				xcosDiagram = null;
				if (communicator != null) {
					communicator.disconnect();
					communicator = null;
				}
				xcosModelIdentification = null;
				Exception e = new Exception("More than one open diagram found. Ambiguous selection.");
				logger.throwing(e);
				throw e;
			}

			// select the 1 (top) diagram
			XcosDiagram diag = diags.get(0);

			// Switching to a different diagram drops the communicator and the identification, so
			// the next step generates a fresh identification. Reselecting the same diagram keeps
			// the old one, so blocks whose exprs carry it still match isCurrentModel().
			if ((xcosDiagram != null) && (xcosDiagram != diag)) {
				xcosDiagram = null;
				
				if (communicator != null) {
					// disconnect current communicator
					 // (triggers disconnection listeners chain)
					communicator.disconnect();
					
					communicator = null;
				}
				xcosModelIdentification = null;
			}

			// set the new selected diagram
			xcosDiagram = diag;

			if (xcosModelIdentification == null) {
				// The identification is the current millisecond count as a decimal string. It is
				// only generated when none is held, and resetModel() or isCurrentModel() with no
				// model clear it first.
				xcosModelIdentification = Long.valueOf(System.currentTimeMillis()).toString();
				logger.debug("new xcosModelIdentification = {}", xcosModelIdentification);
			} else {
				logger.debug("diagram has not changed: reusing xcosModelIdentification = {}", xcosModelIdentification);
			}

			// requirement: unique diagram titles, therefore title can be
			// used for distinguishing the model
			currentDiagramTitle = xcosDiagram.getTitle();

			logger.info("Diagram selected: {}", currentDiagramTitle);

			File f = xcosDiagram.getSavedFile();
			if (f == null) {
				logger.warn("Diagram has no filename (has not been saved): {}", xcosDiagram.getTitle());
			} else {
				logger.info("File: {}", f.getCanonicalPath());
			}

			// do not update the model in this method!

			return;

		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}

	}


	/**
	 * Use this method for updating the model and communicator.
	 *
	 * Does both:
	 *   - update internal model if executing this method
	 *   - push model to communicator if connected
	 *
	 * @throws Exception
	 */
	public void updateModel()  throws Exception {
		logger.entry();

		// With no diagram, the model and identification are cleared and only an error is logged.
		// No exception is thrown.
		if (xcosDiagram == null) {
			x2cModel = null;
			xcosModelIdentification = null;
			logger.error("not diagram selected");
		}
		else {

			// update the internal RPN model
			transformCurrentDiagram();

			// update communicator if it is connected
			sendModel2Communicator();

		}

		logger.exit();
	}


	/**
	 * Using the last generated model send it to Communicator.
	 *
	 * @throws RemoteException
	 * @throws Exception
	 */
	private void sendModel2Communicator() throws RemoteException, Exception {
		// The liveness check is a remote call and clears the communicator if it fails. Library
		// paths are sent before the model.
		IRmiCommunicator comm = communicator;
		if ((comm != null) && isCommunicatorConnected()) {
			List<File> libPaths = x2cLibraryManager.getLibrariesPath();
			comm.setLibrariesPath(libPaths);
			comm.setModel(x2cModel.getModel());
			logger.info("Communicator updated");
		}
	}



	/**
	 * Reset the (local) model. The communicator stays connected.
	 */
	public void resetModel() {
		logger.entry();

		// The diagram and communicator are kept. The next getBlock() call takes case A until
		// updateModel() runs again.
		x2cModel = null;
		xcosModelIdentification = null;

		logger.exit();
	}


	/**
	 * transform the (local) current Xcos diagram to an X2CModel.
	 * The method will overwrite an existing model!
	 *
	 * Update the model.
	 *
	 * @throws Exception
	 */
	private void transformCurrentDiagram() throws Exception {
		logger.entry();

		// The model is transformed with the current identification, so blocks fetched from it
		// match that identification.
		if (xcosModelIdentification == null) {
			xcosModelIdentification = Long.valueOf(System.currentTimeMillis()).toString();
			logger.debug("new xcosModelIdentification = {}", xcosModelIdentification);
		}
		x2cModel = ModelTransformation.transform(xcosDiagram, xcosModelIdentification);
		logger.info("Model transformed");


		logger.exit();
	}



	/**
	 * Returns a block with populated parameters according to exprs and xcosBlockId.
	 *
	 * see getBlock(XcosExprs, String, double)
	 *
	 * @param exprs exprs from GUI
	 * @param xcosBlockId referenced Xcos block ID
	 * @param sampletimePreset
	 * @return populated X2cBlock
	 * @throws Exception
	 */
	public X2cBlock getBlock(String[][] exprs, String xcosBlockId,
						double sampletimePreset) throws Exception {
		logger.entry(Arrays.deepToString(exprs), xcosBlockId, sampletimePreset);

		XcosExprs xcosExprs = new XcosExprs(exprs);
		return logger.exit(getBlock(xcosExprs, xcosBlockId, sampletimePreset));
	}



	/**
	 * Returns a block with populated parameters according to exprs and setting.
	 *
	 * @param exprs exprs from GUI
	 * @param xcosBlockId referenced Xcos block ID
	 * @param sampletimePreset
	 * @return populated X2cBlock
	 * @throws X2cEnvironmentScilabException if something went wrong.
	 */
	public X2cBlock getBlock(XcosExprs exprs, String xcosBlockId,
						double sampletimePreset)
				throws X2cEnvironmentScilabException {
		logger.entry(exprs, xcosBlockId, sampletimePreset);

		try {
			
			/*
			 * Check format / type
			 */

			if (!exprs.isFromX2cBlock()) {
				// error in type
				X2cEnvironmentScilabException e =
						new X2cEnvironmentScilabException("Exprs is not from X2cBlock");
				logger.throwing(e);
				throw e;
			}
			
			//TODO check xcosBlockId != null

			/*
			 * fill the models block
			 */

			// get X2cBlock
			X2cBlock x2cBlock = getBlock(exprs.getBlockLabel(),
					                     exprs.getComponentName(),
					                     xcosBlockId,
					                     exprs.getModelIdentification(),
					                     sampletimePreset);
			
			setBlockParameters(x2cBlock, exprs);
			
			return logger.exit(x2cBlock);

		} catch (X2cEnvironmentScilabException e) {
			// Rethrown unchanged so it is not wrapped twice. Any other exception is wrapped into
			// X2cEnvironmentScilabException.
			throw e;
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}


	/**
	 * Fills the block from exprs: the selected implementation, the mask parameters, the CoT flag
	 * and the static parameter id, then evaluates them.
	 *
	 * @param x2cBlock block to fill
	 * @param exprs exprs from GUI
	 * @throws Exception
	 */
	public static void setBlockParameters(X2cBlock x2cBlock, XcosExprs exprs) throws Exception {
		// (remember selected implementation)
		x2cBlock.setUsedImplementation(exprs.getImplementation());

		// fill parameters into copied block
		Mask mask = x2cBlock.getMask();
		String maskParameterNames[] = mask.getMaskParameterNames();
		for (int i=0; i<maskParameterNames.length; i++){
			// for each mask parameter
			master: {

				String mpn = maskParameterNames[i];

				// hack: not updating mask parameter representing the
				// internal change of data type
				if (( x2cBlock.getBlock() instanceof IoBlock )
						&&
						(mpn.equals("DataType"))){

					logger.debug("skipping {}", mpn);
					break master;

				}


				// Every other mask parameter name is looked up in exprs, and its data type is
				// taken from the block's mask, not from exprs.
				MaskParameter mp = mask.getMaskParameter(mpn);
				MaskDataType mdt = mp.getMaskDataType();
				X2cBlockParameterSimple param = exprs.getParameter(mpn);
				param.setMaskParameterDataType(mdt);
				x2cBlock.setBlockParameter(param);
			}
		}

		/* next: fill "internal" parameters like cot
		 * and static param id
		 */

		// cot flag
		if (x2cBlock.getBlock() instanceof ControlBlock ) {
			// The CoT flag is applied only to ControlBlocks. Other blocks ignore the exprs
			// value.
			x2cBlock.setCoT(exprs.isCoT());
		}

		// statid param id
		if (exprs.isStaticParamId()) {
			// The static id is cleared explicitly when exprs has none, so an id held by a
			// block fetched from the model does not persist.
			x2cBlock.setStaticParamId(exprs.getStaticParamId());
		} else {
			x2cBlock.clearStaticParamId();
		}


		// evaluate the valueReal attributes of block parameters
		x2cBlock.evaluateParameters();

		// evaluate plain ids (evaluation errors are only logged)
		try {
			// Failures here are only logged, and the block is still returned.
			x2cBlock.evalStaticParamId();
		} catch (EvaluationException e) {
			logger.info("Evaluation error: {}", e.getMessage());
		}
	}


	/**
	 * Return a configured X2cBlock.
	 *
	 * @param blockLabel
	 * @param componentName
	 * @param xcosBlockId
	 * @param xcosModelIdentification
	 * @param sampletimePreset
	 * @return initialized X2cBlock
	 * @throws Exception
	 */
	public X2cBlock getBlock(String blockLabel,
			                 String componentName,
			                 String xcosBlockId,
			                 String xcosModelIdentification,
			                 double sampletimePreset)
			throws Exception {
		logger.entry(blockLabel,
				componentName,
				xcosBlockId,
				xcosModelIdentification,
				sampletimePreset);

		try{

			// store the blocks here
			X2cBlock block = null;


	/*
	 * case A: model_new NULL or has different identification:
	 *         -> create block from library
	 *
	 * case B: model_new is up to date (same identification):
	 *    case B1) block exists in model: copy that block
	 *    case B2) block does not exist in model: create block from lib
	 *
	 */

			// check up model
			if (!isCurrentModel(xcosModelIdentification)) {
				// case A
				block = getBlockWithDummyModel(blockLabel,
											   componentName,
											   sampletimePreset);
			}
			else {
				// case B

				// check that it is a model block
				if (componentName.equals("Inport")
					|| componentName.equals("Outport")) {
					logger.debug("Block is a >"+componentName+"<"
							+ " and thatfore not in the model");
					block = getBlockWithDummyModel(blockLabel,
							componentName,
							sampletimePreset);
				}
				else {

					// case B1
					if (x2cModel.hasBlockId(xcosBlockId)) {

						block = x2cModel.getBlockByID(xcosBlockId);
						// set identificatio number
						block.setModelIdentification(xcosModelIdentification);
						logger.debug("fetched block from model: {}", block);
					}
					// case B2
					else {
						// create block from dummy (no updates)
						block = getBlockWithDummyModel(blockLabel,
													   componentName,
													   sampletimePreset);
						logger.debug("generating dummy block: {}", block);
					}
				}
			}


			return logger.exit(block);

		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
	}


	/**
	 * Returns an new X2c Block (from library) of type componentName. Block
	 * has assigned model with sampletimePreset sampling time.
	 *
	 * @param componentName name (identification) of component type
	 * @param sampletimePreset sampling time to be set
	 * @return new X2cBlock (with data from lib)
	 * @throws Exception
	 */
	public X2cBlock getBlockWithDummyModel(String componentName,
			double sampletimePreset)
			throws Exception {

			// The component name doubles as the block label.
			return getBlockWithDummyModel(componentName, componentName, sampletimePreset);
	}



	/**
	 * Returns an new X2c Block (from library) of type componentName. Block
	 * has assigned model with sampletimePreset sampling time.
	 *
	 * The component name must exist otherwise an exception is thrown.
	 *
	 *
	 *
	 * @param componentName  name (identification) of component type
	 * @param sampletimePreset  sampling time to be set
	 * @return new X2cBlock (with data from lib)
	 * @throws Exception
	 */
	public X2cBlock getBlockWithDummyModel(String blockLabel, String componentName,
			double sampletimePreset)
			throws Exception {

		logger.entry(blockLabel, componentName, sampletimePreset);

		try {

			//TODO validate if component is X2cComponent
			X2cComponent component = x2cLibraryManager.getComponent(componentName);

			X2cBlock block = new X2cBlock(component.getNewBlock());
			block.setLabel(blockLabel);

			// use preset sampletime it sampletime above 0
			// otherwise: warning and use 1ms
			double sampletime = sampletimePreset;
			// A preset of zero or below falls back to 0.001 (1 ms). For example, a preset of 0
			// gives a dummy model with sample time 0.001.
			if (sampletime <= 0) {
				sampletime = 0.001;
				logger.warn("sampletimePreset not set: using default: " + sampletime
						+ "  %% " + blockLabel + " (" + componentName + ")");
			}
			// Library blocks get their own "dummy" model and are marked as not part of the real
			// model.
			Model dummyModel = new Model("dummy", sampletime);
			block.setModel(dummyModel);
			block.setPartOfModel(false);

			return logger.exit(block);

		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}

	}


	/**
	 * getter for RMI communicator interface.
	 *
	 * @return communicator
	 * @throws RemoteException
	 */
	public IRmiCommunicator getCommunicator() throws RemoteException {
		return communicator;
	}

	/**
	 * create a new communicator connection and store the instance.
	 *
	 * If an another connection exists it gets closed silently.
	 *
	 * @throws Exception
	 */
	public void openCommunicatorNew() throws Exception {

		logger.entry();

		// setup correct loopback interface
		// fix network problems if changing network
		// interfaces/connectivity (eg. VPN / WiFi / LAN)
		System.setProperty("java.rmi.server.hostname","127.0.0.1");

		// set custom RMI socket factory to avoid localhost problems
		// e.g. /etc/hosts wrong setup / network setup (see above)
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
			logger.info("Loopback RMI Socket Factory set");
		} else {
			logger.info("RMI Socket Factory already set, skipping");
		}


		// close existing connection
		if (communicator != null) {

			// A RemoteException from disconnect() means the connection is already dead and is
			// ignored. Other exceptions propagate and abort the reconnect.
			try {
				// try to disconnect an therefore throw exception
				// if not connected
				communicator.disconnect();
			} catch (RemoteException e) {
				communicator = null;
				logger.debug("could not disconnect because connection is already dead.");
			}

		}

		// Cleared unconditionally, so a failed lookup below leaves no stale communicator.
		communicator = null;

		// open a new connection
		String serviceName;
		// With extension "test", for example, the service name is "X2C_COMMUNICATOR__test".
		if (SERVICENAME_extension == null) {
			serviceName = "X2C_COMMUNICATOR";
		} else {
			serviceName = "X2C_COMMUNICATOR" + "__" + SERVICENAME_extension;
			logger.info("using used defined service name: >{}<",serviceName);
		}

		try {

			// The registry is looked up on loopback at the default RMI port 1099.
			Registry registry = LocateRegistry.getRegistry("127.0.0.1",
					Registry.REGISTRY_PORT);
			IRmiCommunicatorManager x2cCommunicatorManagerRMI =
					(IRmiCommunicatorManager) registry.lookup(serviceName);


			// The communicator is requested per diagram title. The title is only set by
			// setCurrentDiagram(), so call that first.
			communicator = x2cCommunicatorManagerRMI
					.getX2cCommunicator(currentDiagramTitle);


			communicator.addX2cRMIConnectionListener(
					new RmiConnectionAdapter() {
						private static final long serialVersionUID =
								1L;

						@Override
						public void droppingConnection(
								RmiConnectionEvent event) {
							// Runs when the remote side drops the connection. Clearing the field
							// makes isCommunicatorConnected() return false from then on.
							logger.entry(event);
							logger.error("droppingConnection event {}", event);
							communicator = null;
							logger.exit();
						}
					}
					);

			communicator.addX2cRMIModelListener(
					new RmiModelAdapter() {
						private static final long serialVersionUID = 1L;

						@Override
						public void updatedBlockMaskParameter(
								RmiMaskParameterUpdateEvent event)
										throws RemoteException {
							logger.entry(event);
							logger.error("updatedBlockMaskParameter {}", event);

							// Remote mask parameter changes are written into the local model.
							notifyChangeBlockMaskParameter(event);

							logger.exit();
						}
						@Override
						public void setNewModel(RmiModelEvent event)
								throws RemoteException {
							logger.entry(event);
							logger.error("setNewModel {}", event);
							logger.exit();
						}
					}
					);

		} catch (Exception e) {

			// On any failure no communicator is kept.
			communicator = null;
			logger.catching(e);
			throw e;
		}

		logger.exit();
	}



	/**
	 *
	 *
	 * @see X2cManager.communicatorConnect(int)
	 * @return success
	 */
	public boolean communicatorConnect() {
		// use default number of retrys
		return communicatorConnect(20);
	}

	/**
	 * Connect to comunicator. An existing connection is replaced.
	 * If a diagram is selected, the model is updated and sent.
	 *
	 * Try up to retrys times to get a connection to the Communicator.
	 * Wait 1s in between retries.
	 * Return false if connection to communicator has not been opened.
	 * Method return true if a connection has been opened.
	 *
	 * @param retrys maximum number of connection attempts
	 * @return success
	 */
	public boolean communicatorConnect(int retrys) {
		logger.entry();

		boolean success = false;
		int count = 1;
		int count_max = retrys;

		// Attempts are counted from 1 to retrys inclusive. With retrys of zero or below, no
		// attempt is made and false is returned.
		while ((success == false) && (count <= count_max)) {

			try {

				// open new communicator (and connect)
				openCommunicatorNew();
				success = isCommunicatorConnected();

				// if we have an vaild model, send it succeed
				// else ignore
				if (success && (xcosDiagram != null)) {
					// The model is transformed and sent only when a diagram is selected. Otherwise
					// the bare connection counts as success.
					updateModel();
				}

				if (success) {
					return logger.exit(success);
				}

			} catch (Exception e) {
				logger.catching(e);
				success = false;

			}

			if ((success == false) && (count <= count_max)) {
				logger.warn("Connection to Communicator failed: retrying {}",count);
				try {
					// Waits 1 s between attempts. An interrupt is only logged.
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					logger.catching(e1);
				}
			}
			count = count + 1;
		}

		return logger.exit(success);
	}


	/**
	 * Disconnect a open communicator connection.
	 */
	public void communicatorDisconnect() {
		communicatorClose();
	}


	/**
	 * test, if communicator is still alive and connected.
	 *
	 * @return true if communicator is alive
	 */
	public boolean isCommunicatorConnected() {

		boolean ret = false;
		if (communicator != null) {

			try {
				// checks for liveness of communicator connection
				ret = communicator.isCommunicatorAlive();
			} catch (RemoteException e) {
				logger.catching(e);
				communicator = null;
				ret = false;
			}
		}

		return ret;
	}


	/**
	 * check, if xcosModelIdentfication is
	 * the idntification of the current model.
	 *
	 * @param xcosModelIdentification
	 * @return true if model in currently connected model
	 */
	private boolean isCurrentModel(String xcosModelIdentification) {

		// Side effect: when no model exists, the stored identification is cleared as well. A later
		// setCurrentDiagram() therefore generates a new one even for the same diagram.
		if (x2cModel == null) {
			this.xcosModelIdentification = null;
			return false;
		}

		// Both identifications must be non-null and equal. A null from the caller never matches.
		return ((xcosModelIdentification != null)
				&& (this.xcosModelIdentification != null)
				&& (this.xcosModelIdentification.equals(xcosModelIdentification)));
	}



	/**
	 * check that there is also a valid communicator
	 * AND check for current exprs (from block) is
	 * the active communicator up to date.
	 *
	 * @param xcosModelIdentification
	 * @return true if model in currently connected model
	 */
	public boolean isCommunicatorConnected(String xcosModelIdentification){

		boolean ret = isCommunicatorConnected();
		if (ret) {
			// Connected only counts if the caller's identification also matches the current model.
			ret = isCurrentModel(xcosModelIdentification);
			}

		return ret;
	}



	/**
	 * Close an existing communicator connection.
	 */
	private void communicatorClose() {
		logger.entry();

		// disconnect() is only attempted on a live connection. Errors are logged and swallowed.
		if (isCommunicatorConnected()){

			// disconnect
			try {
				communicator.disconnect();
				communicator = null;
			} catch (RemoteException e) {
				logger.catching(e);
				// swallow exception
			}
		}
		logger.exit();
	}


	/**
	 * setter for SERVICENAME_extension. Set null for
	 * using default of single instance.
	 *
	 * @param sERVICENAME_extension extension for service name
	 */
	public void setSERVICENAME_extension(String sERVICENAME_extension) {
		SERVICENAME_extension = sERVICENAME_extension;
	}

	/**
	 * getter for SERVICENAME_extension
	 *
	 * @return nulls or extension
	 */
	public String getSERVICENAME_extension() {
		return SERVICENAME_extension;
	}


	/**
	 *
	 *
	 * @param blockName
	 * @param parameter
	 * @param value
	 * @throws Exception
	 *
	 * @deprecated
	 */
	@Deprecated
	public void notifyLocalChange2Remote_BlockMaskParameter(String componentName,
															String blockName,
															String parameter,
															String value
															)
															throws Exception {
		logger.entry(componentName, blockName, parameter, value);

		RmiMaskParameterUpdateEvent event =
			new RmiMaskParameterUpdateEvent(this, componentName, blockName, parameter, value);

		if (!isCommunicatorConnected()) {
			throw logger.throwing(
					new Exception("Communicator is not connected!")
					);
		}
		try {
			communicator.notifyChangeBlockMaskParameter(event);
		} catch (RemoteException e) {
			logger.catching(e);
			throw new Exception(e);
		}

		logger.exit();
	}


	/**
	 *
	 *
	 *
	 * @param componentName
	 * @param blockName
	 * @param parameter
	 * @param value
	 * @throws Exception
	 */
	public void notifyLocalChange2Remote_BlockMaskParameter(String componentName,
															List<String>systemNames,
															String blockName,
															String parameter,
															String value
															)
															throws Exception {
		logger.entry(componentName, blockName, parameter, value);

		RmiMaskParameterUpdateEvent event =
			new RmiMaskParameterUpdateEvent(this, componentName, systemNames, blockName, parameter, value);

		if (!isCommunicatorConnected()) {
			throw logger.throwing(
					new Exception("Communicator is not connected!")
					);
		}
		try {
			communicator.notifyChangeBlockMaskParameter(event);
		} catch (RemoteException e) {
			logger.catching(e);
			throw new Exception(e);
		}

		logger.exit();
	}



	/**
	 *
	 * Change the internal representation of the model based on the
	 * received changes.
	 *
	 *
	 * @param event
	 */
	public void notifyChangeBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException {

		logger.entry(event);

		// get Model
		X2cAdapter_Model currentModel = x2cModel;
		if (currentModel == null) {
			logger.warn("no local model: mask parameter update not applied {}", event);
			logger.exit();
			return;
		}
		Model model = currentModel.getModel();

		try {

			// get block
			ControlBlock block = model.getControlBlock(event.getSystemNames(), event.getBlockName());

			// get mask
			Mask mask = block.getMask();

			// get mask parameter
			MaskParameter param = mask.getMaskParameter(event.getMaskParameterName());

			// change value
			param.setValue(event.getMaskParameterValue());

		} catch (Exception e) {

			logger.catching(e);
		}

		logger.exit();

	}

	/**
	 * toString method for debugging
	 */
	@Override
	public String toString() {

		return "X2cManager"
			+" [communicator=" +communicator
			+", x2cModel=" + x2cModel
			+", x2cLibraryManager=" + x2cLibraryManager
			+", xcosDiagram=" + xcosDiagram
			+", xcosModelIdentification=" + xcosModelIdentification
			+", currentDiagramTitle="+ currentDiagramTitle 
			+", SERVICENAME_extension="+ SERVICENAME_extension
			+", isCommunicatorConnected()="+  isCommunicatorConnected()
			+"]";

	}



}
