/*
 * RMI server process that hands each client a communicator (a GUI window plus a remote handle) per
 * model name, and ends the JVM once the last communicator has disconnected. main reads the command
 * line to pick the registry name, exports the manager and binds it, starting a registry in this
 * process if none answers. getX2cCommunicator returns the communicator already mapped to the model
 * name; if there is none, it hands out the one opened at startup, and after that it creates new
 * ones. When a communicator shuts down it calls disconnect, and emptying the open list triggers
 * shutdown, which unbinds, unexports and exits after two seconds. The static service name fields
 * are set in main before the manager is constructed.
 */
package at.lcm.x2c.communicator;

import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cCommunicatorManagerRMI implements X2cCommunicatorManagerRMI_interface
{
	private static final Logger logger = LogManager
			.getLogger(X2cCommunicatorManagerRMI.class);

	/** RMI service name under which the manager is bound (default X2C_COMMUNICATOR) */
	private static String SERVICENAME;

	/** if not null: the XXX part if the service name is X2C_COMMUNICATOR__XXX */
	private static String SERVICENAME_extension;

	/** a list containing all communicator RMI handles */
    private final List<X2cCommunicatorRMI> x2cCommunicatorsRMI;

    /**
     * Entries are never removed on disconnect, so a model name keeps pointing to its communicator;
     * a null model name is stored under the null key.
     */
    private final HashMap<String, X2cCommunicatorRMI> x2cCommunicatorsModelName;

	/**
	 * communicator opened at startup; handed to the first client that connects
	 */
	private X2cCommunicatorRMI x2cCommunicatorRMIstartup = null;

	/**
	 * Opens the startup communicator's window right away. It must run after SERVICENAME_extension
	 * is set, because the communicator's connection name reads that field.
	 */
	private X2cCommunicatorManagerRMI() throws RemoteException
	{
        this.x2cCommunicatorsRMI = new ArrayList<>();
        this.x2cCommunicatorsModelName = new HashMap<>();
        this.x2cCommunicatorRMIstartup = new X2cCommunicatorRMI(this);
	}

	public static void main(String[] args)
	{
	    try
        {
            CommandLineParser parser = new PosixParser();
            HelpFormatter formatter = new HelpFormatter();
            Options opt = new Options();

            opt.addOption("h", "help", false, "help text");
            // For example "-r VM2" binds X2C_COMMUNICATOR__VM2 and prefixes every communicator
            // title with "[VM2]".
            opt.addOption("r", "identRMI", true, "extended RMI identifier to enable Communicator in more than one virtual machine");

            // parse the command line arguments
            CommandLine cmd = null;
            try
            {
                cmd = parser.parse(opt, args);
            }
            catch (ParseException exp)
            {
                logger.catching(exp);
                logger.error("Parsing failed.  Reason: " + exp.getMessage());
                formatter.printHelp("X2cCommunicatorManagerRMI", opt);
                // A parse failure prints the help and exits with status 0, just like --help.
                System.exit(0);
                return;
            }
            if (cmd.hasOption("help"))
            {
                formatter.printHelp("X2cCommunicatorManagerRMI", opt);
                System.exit(0);
                return;
            }

            if (cmd.hasOption("identRMI"))
            {
                SERVICENAME_extension = cmd.getOptionValue("identRMI");
                logger.debug(SERVICENAME_extension);
                SERVICENAME = "X2C_COMMUNICATOR__"+SERVICENAME_extension;
                logger.info("using extended service name: >{}<", SERVICENAME);
            }
            else
            {
                SERVICENAME = "X2C_COMMUNICATOR";
                logger.info("using default service name: >{}<", SERVICENAME);
            }

            try
            {
                logger.entry();
                X2cCommunicatorManagerRMI obj = new X2cCommunicatorManagerRMI();
                // Port 0 lets RMI pick an anonymous port for the manager stub.
                X2cCommunicatorManagerRMI_interface stub = (X2cCommunicatorManagerRMI_interface) UnicastRemoteObject
                        .exportObject(obj, 0);

                // getRegistry does not contact the registry, so a missing registry only shows up
                // as a ConnectException from bind.
                Registry registry = LocateRegistry.getRegistry();
                try
                {
                    registry.bind(SERVICENAME, stub);
                }
                catch (ConnectException c)
                {
                    logger.info("rmiregistry not found: starting one");
                    // A registry created here lives inside this JVM and ends with it.
                    registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
                    registry.bind(SERVICENAME, stub);
                }
                logger.info("Server ready");
            }
            catch (Exception e)
            {
                // Any other failure, such as the name already being bound, is only logged, and
                // main returns normally.
                logger.catching(e);
            }
        }
        catch (Exception e1)
        {
            logger.catching(e1);
        }
        logger.exit();
	}

	@Override
	public synchronized X2cCommunicatorRMI_interface getX2cCommunicator(String modelName) throws RemoteException
	{
		logger.entry(modelName);
		X2cCommunicatorRMI comRMI;

		// Reconnect case. For example, "m1" then "m2" give the startup window and then a new
		// window (two open), and a later "m1" returns the first window again while the count stays
		// at two.
		if (modelName != null && x2cCommunicatorsModelName.containsKey(modelName)) // reconnect!
		{
			comRMI = x2cCommunicatorsModelName.get(modelName);
			logger.debug("reconnecting to >{}<", modelName);
		}
		else if (x2cCommunicatorRMIstartup == null)
		{
			comRMI = new X2cCommunicatorRMI(this);
		}
		else // open start communicator
		{
			// The startup communicator is handed out once, to the first client whose name is not
			// yet known.
			comRMI = x2cCommunicatorRMIstartup;
			x2cCommunicatorRMIstartup = null;
		}

		// On a reconnect the communicator may already be in the list, and this check keeps it from
		// being added twice.
		if (!x2cCommunicatorsRMI.contains(comRMI))
		{
			x2cCommunicatorsRMI.add(comRMI);
		}
		x2cCommunicatorsModelName.put(modelName, comRMI);

		// The name is shown as "model:null" when the client passes null.
		comRMI.setConnectionName("model:" + modelName);
		comRMI.getCommunicator().addLogLine("connected via RMI");
		logger.info("Connection from Client established");
        logger.debug("number of open communicators: {}", x2cCommunicatorsRMI.size());

		return logger
		        .exit(comRMI);
	}

	public synchronized void disconnect(X2cCommunicatorRMI comRMI)
	{
		logger.entry(comRMI);
		logger.info("Shutting down communicator");
		logger.debug("Shutting down communicator");
		x2cCommunicatorsRMI.remove(comRMI);

		comRMI.getCommunicator().addLogLine("disconnected from RMI manager");

        logger.debug("number of open communicators: {}", x2cCommunicatorsRMI.size());

		// Shutdown runs only when this removal leaves no open communicator.
		if (x2cCommunicatorsRMI.size() == 0)
		shutdown();

		logger.exit();
	}

	/**
	 * trigger shutdown: attempt unregistration from RMIregistry
	 */
	public void shutdown()
	{
		logger.debug("Shutting down: deregistration");

		try
		{
			Registry registry = LocateRegistry.getRegistry();
			registry.unbind(SERVICENAME);

			// With force false, the manager stays exported while calls to it are still in
			// progress.
			UnicastRemoteObject.unexportObject(this, false);
		}
		catch (NotBoundException e)
		{
			logger.catching(e);
			logger.warn("Could not unregister service, quiting anyway");
		}
		catch (NoSuchObjectException e)
		{
			logger.catching(e);
			logger.warn("Could not unregister service, quiting anyway");
		}
		catch (AccessException e)
		{
			logger.catching(e);
			logger.warn("Could not unregister service, quiting anyway");
		}
		catch (RemoteException e)
		{
			logger.catching(e);
			logger.warn("Could not unregister service, quiting anyway");
		}

		// Exit the VM after a short delay.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The exit happens on a separate thread, so shutdown returns to its caller
					// (for example disconnect) first.
					Thread.sleep(2000);
				} catch (InterruptedException e)
				{
					// Do nothing.
				}

				logger.info("Shutting down communicator (whole) ... done");

				System.exit(0);
			}
		}.start();

	}

	/**
	 * Read by X2cCommunicatorRMI.setConnectionName to prefix window titles with "[extension]".
	 */
	public static String getSERVICENAME_extension()
	{
		return SERVICENAME_extension;
	}

}
