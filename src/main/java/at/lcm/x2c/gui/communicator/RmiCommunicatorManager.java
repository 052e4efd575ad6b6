/*
 * Runs as a standalone process. main parses the command line, picks the service name, keeps RMI on
 * loopback, exports the manager and binds it in the registry on port 1099, starting a registry in
 * this VM when none answers. getX2cCommunicator hands out one RmiCommunicator per model name and
 * gives the window opened at startup to the first client without a known name. disconnect drops a
 * communicator from both collections, and once none remain shutdown unbinds the service and exits
 * after two seconds.
 */
package at.lcm.x2c.gui.communicator;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RMI manager process of the Communicator: binds itself in the registry on loopback port 1099 and
 * hands out one Communicator per model name. Exits when the last Communicator is closed.
 */
public class RmiCommunicatorManager implements IRmiCommunicatorManager {

	private static final Logger logger = LogManager.getLogger(RmiCommunicatorManager.class);

	/** RMI service name under which the manager is bound */
	private static String SERVICENAME;

	/** if not null: the XXX part if the service name is X2C_COMMUNICATOR__XXX */
	private static String SERVICENAME_extension;

	private static Registry registry;

	/**
	 * Holds every communicator handed out. When it becomes empty in disconnect, the process shuts
	 * down.
	 */
	private final List<RmiCommunicator> communicators = new ArrayList<>();

	/**
	 * Each communicator is stored under at most one name, because it is handed out again only for
	 * the name it was first stored with.
	 */
	private final Map<String, RmiCommunicator> communicatorsModelName = new HashMap<>();

	/** communicator opened at startup; handed to the first client that connects */
	private RmiCommunicator startupCommunicator;

	private RmiCommunicatorManager() throws RemoteException {
		// The window opens during construction, before the binding, so it is visible before any
		// client connects.
		startupCommunicator = new RmiCommunicator(this);
	}

	public static void main(String[] args) {
		Options opt = new Options();
		opt.addOption("h", "help", false, "help text");
		opt.addOption("r", "identRMI", true,
				"extended RMI identifier to enable Communicator in more than one virtual machine");
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cmd;
		try {
			cmd = new DefaultParser().parse(opt, args);
		} catch (ParseException exp) {
			logger.error("Parsing failed.  Reason: " + exp.getMessage());
			formatter.printHelp("RmiCommunicatorManager", opt);
			// A parse error prints the help and exits with status 0, the same as --help.
			System.exit(0);
			return;
		}
		if (cmd.hasOption("help")) {
			formatter.printHelp("RmiCommunicatorManager", opt);
			System.exit(0);
			return;
		}

		if (cmd.hasOption("identRMI")) {
			SERVICENAME_extension = cmd.getOptionValue("identRMI");
			// For example, "-r A" binds the base name plus "__A", and every window title starts
			// with "[A]".
			SERVICENAME = IRmiCommunicator._SERVICENAME + "__" + SERVICENAME_extension;
			logger.info("using extended service name: >{}<", SERVICENAME);
		} else {
			SERVICENAME = IRmiCommunicator._SERVICENAME;
			logger.info("using default service name: >{}<", SERVICENAME);
		}

		try {
			// loopback only, as the clients (X2cManager) expect it
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			// The factory is installed only when none is set, since
			// RMISocketFactory.setSocketFactory can be called once per VM.
			if (RMISocketFactory.getSocketFactory() == null) {
				RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
			}

			RmiCommunicatorManager obj = new RmiCommunicatorManager();
			// Port 0 lets RMI choose an anonymous port, which the loopback factory opens on
			// loopback.
			IRmiCommunicatorManager stub = (IRmiCommunicatorManager) UnicastRemoteObject.exportObject(obj, 0);

			registry = LocateRegistry.getRegistry("127.0.0.1", Registry.REGISTRY_PORT);
			// A ConnectException means nothing answers on 1099, so a registry is created in this
			// VM. If the name is already bound, bind throws AlreadyBoundException, which reaches
			// the outer catch and exits with status 1.
			try {
				registry.bind(SERVICENAME, stub);
			} catch (ConnectException c) {
				logger.info("rmiregistry not found: starting one");
				registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
				registry.bind(SERVICENAME, stub);
			}
			logger.info("Server ready");
		} catch (Exception e) {
			logger.catching(e);
			System.exit(1);
		}
	}

	@Override
	public synchronized IRmiCommunicator getX2cCommunicator(String modelName) throws RemoteException {
		RmiCommunicator com;

		// A known name returns the same communicator. A null name never matches, so each such
		// request gets the startup window or a new one.
		if (modelName != null && communicatorsModelName.containsKey(modelName)) {
			com = communicatorsModelName.get(modelName);
			logger.debug("reconnecting to >{}<", modelName);
		} else if (startupCommunicator == null) {
			com = new RmiCommunicator(this);
		} else {
			com = startupCommunicator;
			startupCommunicator = null;
		}

		if (!communicators.contains(com)) {
			communicators.add(com);
		}
		if (modelName != null) {
			communicatorsModelName.put(modelName, com);
		}

		// a communicator handed out again is alive again
		com.connect("model:" + modelName);
		logger.info("Connection from Client established");
		logger.debug("number of open communicators: {}", communicators.size());
		return com;
	}

	synchronized void disconnect(RmiCommunicator com) {
		logger.info("Shutting down communicator");
		communicators.remove(com);
		// Removes the map entry that points to this communicator, if there is one.
		communicatorsModelName.values().remove(com);
		com.getCommunicator().addLogLine("disconnected from RMI manager");
		logger.debug("number of open communicators: {}", communicators.size());

		if (communicators.isEmpty()) {
			shutdown();
		}
	}

	/**
	 * Unbinds the service and exits the VM after a short delay.
	 */
	void shutdown() {
		logger.debug("Shutting down: deregistration");
		try {
			registry.unbind(SERVICENAME);
			// Unexports without forcing. Any failure here is logged and shutdown goes on.
			UnicastRemoteObject.unexportObject(this, false);
		} catch (Exception e) {
			logger.catching(e);
			logger.warn("Could not unregister service, quiting anyway");
		}

		// The calling method returns at once, and the VM exits about two seconds later whether or
		// not unbinding succeeded.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Do nothing.
				}
				logger.info("Shutting down communicator (whole) ... done");
				System.exit(0);
			}
		}.start();
	}

	static String getSERVICENAME_extension() {
		return SERVICENAME_extension;
	}
}
