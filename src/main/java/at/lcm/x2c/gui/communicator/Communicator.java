/*
 * Swing main window that connects to a target over a Protocol, shows its DSP state, error and CPU
 * load, loads and edits a Model, generates code, flashes application hex files and opens scopes.
 * Construction runs init on the event dispatch thread, which builds menus, toolbar and tabs and
 * starts a MAP file polling thread; if CommConfig.ccf exists, init loads it in a SwingWorker that
 * may auto-connect. Long operations run in SwingWorkers that publish log lines and finish on the
 * EDT, most of them with updateGui, which re-derives enable states from isConnected, model,
 * appBinary and settings. Model, connection and MAP file changes fan out to registered listener
 * lists, and initState records whether start-up completed or failed.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.DeviceInfo;
import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.ModelUtils;
import at.lcm.x2c.core.structure.ModelWriterOptions;
import at.lcm.x2c.core.structure.XSystem;
import at.lcm.x2c.gui.scope.ScopeGui;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.userdata.ConfigReader;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.utils.BlockUtils;
import at.lcm.x2c.utils.HexFile;
import at.lcm.x2c.utils.IntelHexFile;
import at.lcm.x2c.utils.LogUtils;
import at.lcm.x2c.utils.MSVCPP;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.MotorolaHexFile;
import at.lcm.x2c.utils.ProcessExecutor;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One frame per session: protocol, model, isConnected and allowScope come from CommunicationBase
 * and are the state that background workers read and done() callbacks update on the EDT.
 */
@SuppressWarnings({"javadoc", "PMD.SingularField", "PMD.ExcessiveClassLength"})
public final class Communicator extends CommunicationBase {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger();

    // Classpath folder of the toolbar PNGs; getToolbarIcon appends the icon name and '.png' to it.
    private static final String ICONDIR = "/at/lcm/x2c/gui/communicator/resource/";

    // Older element name that xml2obj still accepts as an alias for DashboardFile; obj2xml writes
    // only the new name.
    @Deprecated
    private static final String XMLTAG_USERPARAMFILE  = "UserParameterFile";
    private static final String XMLTAG_DASHBOARD_FILE  = "DashboardFile";
    private static final String XMLTAG_MODELFILE  = "ModelFile";
    private static final String XMLTAG_BINARYFILE = "BinaryFile";
    private static final String XMLTAG_MAPFILE    = "MapFile";

    // Bootloader version that logDeviceInfo compares against; any other value reported by the
    // target, higher or lower, logs an update hint.
    private static final int BOOTLOADER_VERSION = 6;

    // Timeout passed to ProcessExecutor.execute for each run of the pre- and post-generation
    // scripts in generateCode.
    private static final int SCRIPT_TIMEOUT = 300000;

    // Positions of the tabs in the order initComponents adds them: Status 0, Setup 1, Model 2,
    // Dashboard 3.
    private static final int TAB_INDEX_MODEL = 2;
    private static final int TAB_INDEX_DASHBOARD = 3;

    // checkX2C returns at once unless the tabbed pane holds exactly this many tabs, so calls made
    // while initComponents is still adding tabs have no effect.
    private static final int TAB_COUNT = 4;

    // Values returned by getInitState; only updateInitState changes them, and once FAILED is
    // stored no other value replaces it.
    private static final int INITSTATE_IN_PROGRESS = 0;
    private static final int INITSTATE_COMPLETE = 1;
    private static final int INITSTATE_FAILED = 2;

    // Whitelists checked in loadConfig: a protocol read from a config file is kept only if its
    // type name and its hardware interface class both appear here.
    private HwInterfaceType[] allowedInterface;
    private ProtocolType[] allowedProtocol;
    private boolean allowApplicationDownload;
    // When false, xml2obj still reads the model and dashboard paths from the config but loads
    // neither of them.
    private boolean allowStartupModelLoad;
    // Only main() starts the Communicator as a program of its own; any other creator starts it externally.
    boolean extStart = true;
    // Flag to enable/disable model info download
    boolean downloadModelInfo;

    //
    // File variables
    //
    private File appBinary;
    // MAP file used for the CPU_Load and CPU_Scale lookups and handed to scopes; MapFileChecker
    // polls its modification time.
    private File appMap;
    // Model file last loaded from disk; obj2xml persists it and clearModel resets it to null.
    private File modelFile;
    private File dashboardFile;
    static final String MSG_NO_USER_PROGRAM = "*** No User Program File selected ***";
    private static final String XML_DOWNLOADMODELINFO = "DownloadModelInfo";
    // Project directory, changed only through setProjectDirectory, which rejects paths that are
    // not existing directories.
    File mProjectDir = new File(".");
    // Work directory for the generated C code and for model.save in generateCode; only
    // setModelPath changes it.
    private File modelPath = new File(".");

    // Scopes
    private List<ScopeGui> scopes = new ArrayList<ScopeGui>();

    // Communicator settings
    private Settings settings;
    // Advanced Block parameters
    boolean advancedModelView = false;

    //
    // Listeners
    //
    private List<MapFileListener> mapFileListeners = new ArrayList<MapFileListener>();
    // Notified in registration order from handleConnection's done() on the EDT, each time after
    // isConnected has changed.
    private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    // Notified by setModel after menus and the block tree are refreshed; initComponents and init
    // each register one, in that order.
    private List<ModelListener> modelListeners = new ArrayList<>();
    // Notified when the upload of all block parameters finishes, including runs where some blocks
    // failed.
    private List<ModelDataListener> modelDataListeners = new ArrayList<>();
    // Shared by addUPCFileListener and addDashboardConfigListener; a UPCFileListener is a
    // DashboardListener, so both kinds go into this one list.
    private List<DashboardListener> dashboardConfigListeners = new ArrayList<>();

    // Volatile because getInitState may be polled from threads other than the EDT that writes it
    // through updateInitState.
    private volatile int initState = INITSTATE_IN_PROGRESS;

    //
    // LookAndFeel style class name read from the config file
    //
    private String lfStyleCfgFile;

    //
    // Model Parameter Dialog
    //
    ModelParamMgmt modelParamMgmt;

    //
    // Model Identifiers
    //

    private Long localModelId = null;
    // Identifiers of the loaded model, refreshed by the model listener registered in init; both
    // are null while no model is set.
    private Long localAuxModelId = null;
    // Identifier read from the target during connect; it is null when that read throws and after a
    // disconnect, and checkModelIdentifiers compares only while it and localModelId are non-null.
    private Long targetModelId = null;

    // Groups the six DSP state radio buttons so at most one is selected; updateDspState selects
    // the one for the target state or clears the group.
    private ButtonGroup bg_DspState;
    private ButtonGroup bgWindowStyles;
    private javax.swing.JMenuBar jMenuBar1;
    private JPanel pn_Status;
    private JPanel pn_Setup;
    private InterfacePanel pn_Interface;
    ProtocolPanel pnlProtocol;
    private JScrollPane sp_Log;
    private JScrollPane scrX2CModelView;
    private javax.swing.JMenu me_File;
    private javax.swing.JMenu meX2C;
    private javax.swing.JMenuItem mi_Exit;
    private javax.swing.JMenuItem mntGenerateCode;
    private javax.swing.JMenuItem mntClearBlockCache;
    private javax.swing.JMenuItem mntLoadX2CModel;
    private javax.swing.JMenuItem mi_LoadSettings;
    private javax.swing.JMenuItem mntSaveX2CModel;
    private javax.swing.JMenuItem mi_SaveSettings;
    private javax.swing.JMenuItem mi_Settings;
    private javax.swing.JMenuItem mntDownloadAllBlocks;
    private javax.swing.JMenuItem mntUploadAllBlocks;
    private javax.swing.JButton pb_ClearLog;
    private JBlockParameter pn_BlockProps;
    private JPanel pn_DspState;
    private JPanel pn_Log;
    private JPanel pnlX2C;
    private JPanel pnlX2CModelView;
    private JPanel pnlDashboard;
    private JPanel pnlAdvancedSettings;
    UserDataPanel pnlElements;
    private javax.swing.JRadioButton rb_Idle;
    private javax.swing.JRadioButton rb_Init;
    private javax.swing.JRadioButton rb_Bootloader;
    private javax.swing.JRadioButton rb_ProgramLoaded;
    private javax.swing.JRadioButton rb_RunPowerOff;
    private javax.swing.JRadioButton rb_RunPowerOn;
    private JButton bttUpdateDspState;
    private javax.swing.JTextArea ta_Log;
    protected javax.swing.JTabbedPane tp_MainMenu;
    private javax.swing.JTree trModel;
    private javax.swing.JButton pb_AdvancedSettings;
    private javax.swing.JPanel pnlX2CElementProps;
    private ModelPanel pnlModel;
    private IoBlockPanel pnlIoBlock;
    private SystemPanel pnlSystem;
    private javax.swing.JPanel pnlEmpty;
    // The status bar holds eight text slots: 0 connection state, 1 and 2 the error type label and
    // hex value, 3 the error text, 4 and 5 the error ID label and hex value, 6 and 7 the CPU load
    // label and value.
    private JStatusBar statusBar;
    private javax.swing.JButton tb_GenerateCode;
    private javax.swing.JButton tb_DownloadSettings;
    private javax.swing.JButton tb_DownloadApp;
    private javax.swing.JButton tb_Scope;
    private javax.swing.JButton tb_ETE;
    // Connect/Disconnect button
    private javax.swing.JToggleButton tb_Connect;

    //
    // Constructors
    //

    /**
     * Communicator constructor with default options.
     *
     */
    public Communicator() {
        // Uses the default options; as with every constructor, the window is built and shown, or
        // the start-up error reported, before this returns.
        this(CommunicatorOptions.getDefault());
    }

    /**
     * @param allowApplicationDownload
     * @param allowScope
     */
    public Communicator(final boolean allowApplicationDownload, final boolean allowScope) {
        // Starts from the default options and overrides only the application download and scope
        // flags.
        this(getOptions(allowApplicationDownload, allowScope));
    }

    /**
     * @param allowApplicationDownload
     * @param allowScope
     * @param hwInterfaces
     * @param protocols
     */
    public Communicator(
            final boolean allowApplicationDownload,
            final boolean allowScope,
            HwInterfaceType[] hwInterfaces,
            ProtocolType[] protocols) {
        // Starts from the default options and also replaces the whitelists of hardware interfaces
        // and protocols that loadConfig accepts.
        this(getOptions(allowApplicationDownload, allowScope, hwInterfaces, protocols));
    }

    private static CommunicatorOptions getOptions(final boolean allowApplicationDownload, final boolean allowScope) {
        CommunicatorOptions opts = CommunicatorOptions.getDefault();
        opts.setAllowAppDownload(allowApplicationDownload);
        opts.setAllowScope(allowScope);
        return opts;
    }

    private static CommunicatorOptions getOptions(
            final boolean allowApplicationDownload,
            final boolean allowScope,
            HwInterfaceType[] hwInterfaces,
            ProtocolType[] protocols) {
        CommunicatorOptions opts = CommunicatorOptions.getDefault();
        opts.setAllowAppDownload(allowApplicationDownload);
        opts.setAllowScope(allowScope);
        opts.setHwInterfaces(hwInterfaces);
        opts.setProtocols(protocols);
        return opts;

    }

    public Communicator(CommunicatorOptions opts) {
        // The options are updated from the environment before any field is copied, so the fields
        // hold the values after that update.
        opts.updateFromEnvironment();
        this.allowApplicationDownload = opts.allowApplicationDownload;
        this.allowScope = opts.allowScope;
        this.allowedInterface = opts.getHwInterfaces();
        this.allowedProtocol = opts.getProtocols();
        this.allowStartupModelLoad = opts.allowStartupModelLoad;

        // Settings and ModelParamMgmt must exist before preInit, because initComponents hands
        // settings to menu actions and adds modelParamMgmt's menu items.
        settings = new Settings();
        modelParamMgmt = new ModelParamMgmt(this);

        // Swing components must be built on the EDT; from any other thread the build runs through
        // invokeAndWait, so the constructor still returns only after init finished or failed.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            preInit();
                        } catch (Exception e) {
                            // Each failure site has its own code: 4096 inside the EDT task, 4097
                            // when invokeAndWait itself throws, 4098 for a direct call on the EDT;
                            // showInitError prints them as 0x00001000, 0x00001001 and 0x00001002.
                            int initErr = 4096;
                            logInitError(initErr, e);
                            updateInitState(INITSTATE_FAILED);
                            showInitError(initErr);
                            // dispose makes the frame non-displayable, which also stops the
                            // MapFileChecker loop if init had already started it.
                            dispose();
                        }
                    }
                });
            } catch (Exception e) {
                int initErr = 4097;
                logInitError(initErr, e);
                updateInitState(INITSTATE_FAILED);
                showInitError(initErr);
                dispose();
            }
        } else {
            try {
                preInit();
            } catch (Exception e) {
                int initErr = 4098;
                logInitError(initErr, e);
                updateInitState(INITSTATE_FAILED);
                showInitError(initErr);
                dispose();
            }
        }
    }

    @SuppressWarnings("unused")
    private void showSplashScreen() {
        final String location = null;

        BigInteger sum;

        // Verify checksum of the splash image
        final BigInteger expectedSum = new BigInteger("0");

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream is = Communicator.class.getResourceAsStream(location);
            DigestInputStream dis = new DigestInputStream(is, md);

            byte[] buffer = new byte[4096];
            while (dis.read(buffer) > -1) {
                // Running checksum
            }
            sum = new BigInteger(1, md.digest());
            dis.close();
            is.close();

        } catch (Exception e) {
            sum = BigInteger.ZERO;
        }

        if (!sum.equals(expectedSum)) {
            showInitError(4099);
            dispose();
            return;
        }

        // Resize the Splash Screen
        ImageIcon splasher = new ImageIcon(Communicator.class.getResource(location));
        int splasherHeight = splasher.getIconHeight();
        int splasherWidth = splasher.getIconWidth();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenHeight = screenSize.height;
        int newSplasherHeight = (int) (screenHeight * 0.4);
        int newSplasherWidth = (int) ((double) newSplasherHeight * splasherWidth) / splasherHeight;
        Icon newSplasher = new ImageIcon(splasher.getImage().getScaledInstance(
                newSplasherWidth,
                newSplasherHeight,
                Image.SCALE_SMOOTH));

        // Make splash screen a dialog
        final JDialog dialog = new JDialog((Frame) null);
        dialog.setLayout(new BorderLayout());
        dialog.setModal(false);
        dialog.setUndecorated(true);

        // Add the splash
        JLabel background = new JLabel(newSplasher);
        dialog.add(background, BorderLayout.CENTER);

        // Add progressbar
        final JProgressBar progress = new JProgressBar();
        dialog.add(progress, BorderLayout.SOUTH);

        // Show the dialog
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();

        // Stall till particular time and then show communicator GUI
        final int timeInterval = 50; // Refresh rate in ms
        final int splasherWaitTime = 3000; // ms
        final Date starttime = new Date();
        progress.setMaximum(splasherWaitTime);

        SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Wait for the splash
                int timeDiff = 0;
                while (timeDiff < splasherWaitTime) {
                    timeDiff = (int) ((new Date()).getTime() - starttime.getTime());
                    Thread.sleep(timeInterval);
                    publish(Integer.valueOf(timeDiff));
                }
                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                progress.setValue(chunks.get(chunks.size() - 1).intValue());
            }

            @Override
            protected void done() {
                // Stop the splash and launch Communicator
                try {
                    // Close the dialog
                    dialog.setVisible(false);
                    dialog.dispose();

                    // Show the apps
                    Communicator.this.setVisible(true);

                } catch (Exception e) {
                    showInitError(4100);
                    dispose();
                }
            }
        };
        worker.execute();

        try {
            init(false); // Do not show the GUI yet
        } catch (Exception e1) {
            showInitError(4101);
            dispose();
        }
    }

    // Listener lists have no duplicate check; a listener added twice is notified twice.
    void addMapFileListener(MapFileListener listener) {
        mapFileListeners.add(listener);
    }

    void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    void addModelListener(ModelListener listener) {
        modelListeners.add(listener);
    }

    void addModelDataListener(ModelDataListener listener) {
        modelDataListeners.add(listener);
    }

    /**
     * Add a listener to get notified when the current UPC file changes.
     *
     * @param listener
     *            listener to be notified
     * @deprecated use {@link #addDashboardConfigListener(DashboardListener)}
     */
    @Deprecated
    public void addUPCFileListener(UPCFileListener listener) {
        // Goes into the same list as addDashboardConfigListener, since UPCFileListener extends
        // DashboardListener.
        dashboardConfigListeners.add(listener);
    }

    /**
     * Add a listener to get notified when the current Dashboard config file
     * changes.
     *
     * @param listener
     *            listener to be notified
     */
    void addDashboardConfigListener(DashboardListener listener) {
        dashboardConfigListeners.add(listener);
    }

    /**
     * Initialize the GUI and all required components. <br>
     * This method is supposed to be called from the EDT.
     *
     */
    private void preInit() throws Exception {
        // Always builds the window visible; any exception goes to the caller, which in the
        // constructor maps it to an init error code.
        init(true);
    }

    /**
     * Initialize the GUI and all required components. <br>
     *
     * @param visible
     *            true to show GUI
     * @throws Exception
     */
    private void init(boolean visible) throws Exception {
        // Initialise LAF style
        initLookAndFeel();
        // The look and feel is set before any component exists, so every component created below
        // uses it without a component tree update.
        initComponents();

        initGui(); // Initializes the GUI look
        // Runs after initComponents because it needs ta_Log.
        setTextAreaFont();

        // Initialize remaining GUI components
        setResizable(true);
        // Centering comes after the pack at the end of initComponents, so it uses the frame's
        // final size.
        setLocationRelativeTo(null);

        if (visible) {
            setVisible(true);
        }

        // Start the MAP file check thread
        new Thread(new MapFileChecker()).start();

        // init runs on the EDT and MapFileChecker reports through invokeLater, so this listener is
        // registered before the first notification runs; it hands each new MAP file to every open
        // scope.
        addMapFileListener(new MapFileListener() {

            @Override
            public void fileChanged(File mapFile) {
                for (ScopeGui scope : scopes) {
                    scope.getScope().setMapFile(mapFile);
                }
            }
        });

        addConnectionListener(new ConnectionListener() {

            @Override
            public void disconnected(Protocol protocol) {
                // Nothing to do
            }

            @Override
            public void connected(Protocol protocol) {
                // After each successful connect, open scopes switch to the protocol passed in; the
                // model ID comparison runs only if the target returned an identifier.
                for (ScopeGui scope : scopes) {
                    scope.getScope().setProtocol(protocol);
                }
                if (targetModelId == null) {
                    logger.info("Model ID feature not supported by target");
                    addLogLine("*** Model identifier feature not supported by target");
                } else {
                    checkModelIdentifiers();
                }
            }
        });

        addModelListener(new ModelListener() {

            @Override
            public void modelChanged(Model newModel) {
                // Caches the new model's identifiers, or clears them when the model is null, then
                // compares them with the target's; an exception from the ID getters is only
                // logged.
                try {
                    if (newModel == null) {
                        localModelId = null;
                        localAuxModelId = null;
                    } else {
                        localModelId = newModel.getModelId();
                        localAuxModelId = newModel.getAuxModelId();
                    }
                    logger.info("New Local Model Id = {}", localModelId);
                    logger.info("New Local Aux Model Id = {}", localAuxModelId);
                    checkModelIdentifiers();
                } catch (Exception e) {
                    logger.error("Error getting local Model identifiers: {}", e.getMessage());
                    addLogLine("*** Error getting local Model identifiers");
                }
            }
        });

        // A CommConfig.ccf in the working directory is loaded with auto-connect allowed, and its
        // worker marks init complete when done; without the file init is marked complete here at
        // once.
        if (new File("CommConfig.ccf").exists()) {
            loadConfig("CommConfig.ccf", true);
        } else {
            updateInitState(INITSTATE_COMPLETE);
        }

    }

    /**
     * Set a specific Protocol for communications. Note: updates the
     * Communicator GUI.
     *
     * @param protocol
     *            Protocol to be set/used for communications
     */
    public void setProtocol(final Protocol protocol) {
        setProtocol(protocol, true);
    }

    /**
     * Set a specific Protocol for communications. A null Protocol is ignored.
     *
     * @param protocol
     *            Protocol to be set/used for communications
     * @param update
     *            true to update Communicator GUI
     */
    public void setProtocol(final Protocol protocol, final boolean update) {
        if (protocol != null) {
            this.protocol = protocol;
            if (update) {
                // Refreshes the interface and protocol panels so the Setup tab shows the new
                // protocol.
                updateCommunicationSettingsPage();
            }
        }
    }

    @Deprecated
    public boolean isInitialized() {
        // True for both COMPLETE and FAILED, so it cannot tell success from failure; getInitState
        // can.
        return (initState != INITSTATE_IN_PROGRESS);
    }

    public int getInitState() {
        return initState;
    }

    private void initToolbar() {
        // Called near the end of initComponents, after statusBar exists; the buttons built here
        // replace the ones created earlier in initComponents, and all later enable changes act on
        // these.
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setRollover(true);

        // Communicator connect/disconnect toolbar element
        tb_Connect = new JToggleButton(getToolbarIcon("Com_Disconnected_24"));
        tb_Connect.setToolTipText("Connect to target");
        tb_Connect.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleConnection();
            }
        });
        tb.add(tb_Connect);

        tb.addSeparator();

        tb_GenerateCode = new JButton(getToolbarIcon("Com_CreateCode_24"));
        tb_GenerateCode.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                generateCode();
            }
        });
        tb.add(tb_GenerateCode);

        tb.addSeparator();

        tb_DownloadSettings = new JButton(getToolbarIcon("Com_FlashConfig_24"));
        tb_DownloadSettings.setToolTipText("Download settings");
        // Settings download, application download and scope start disabled; updateGui and checkX2C
        // enable them once there is a connection or a model.
        tb_DownloadSettings.setEnabled(false);
        tb_DownloadSettings.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                openDownloadOptionsDialog();
            }
        });
        tb.add(tb_DownloadSettings);

        tb_DownloadApp = new JButton(getToolbarIcon("Com_FlashApplication_24"));
        tb_DownloadApp.setToolTipText("Download application to target");
        tb_DownloadApp.setEnabled(false);
        tb_DownloadApp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                downloadApplication();
            }
        });
        tb.add(tb_DownloadApp);

        tb.addSeparator();

        // Communicator scope toolbar element
        tb_Scope = new JButton(getToolbarIcon("Com_StartScope_24"));
        tb_Scope.setToolTipText("Scope");
        tb_Scope.setEnabled(false);
        tb_Scope.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startScope();
            }
        });
        tb.add(tb_Scope);

        tb.addSeparator();

        String eteTooltip = "Execution Time Estimator";

        tb_ETE = new JButton(getToolbarIcon("Com_StartETE_24"));
        // DISABLE the ETE by default
        tb_ETE.setToolTipText(String.format(
                "<html>%s<br><b>%s</b><html>",
                eteTooltip,
                "Feature not available in this edition"));
        tb_ETE.setEnabled(false);
        tb_ETE.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startETE();
            }
        });
        tb.add(tb_ETE);

        // 'dock north' and 'dock south' are MigLayout constraints that place the toolbar and
        // status bar around the tab pane, which is added with 'grow'.
        getContentPane().add(tb, "dock north");

        statusBar.setText(0, "Not connected");
        getContentPane().add(statusBar, "dock south");
    }

    private void openDownloadOptionsDialog() {
        @SuppressWarnings("unused")
        DownloadSettings dlg = new DownloadSettings(this);
        // When the settings dialog returns, updateGui re-derives every control, for example
        // enabling application download if a binary was selected while connected.
        updateGui();
    }

    private void startScope() {
        try {
            // Each press opens a new scope bound to the current protocol, model and MAP file; if
            // the constructor throws, its message is shown in a dialog and no scope is added.
            Scope scope = new Scope(protocol, model);
            scope.setMapFile(appMap);
            // Kept in scopes so MAP file changes, connects, style changes and closeGui reach it;
            // updateScopes drops it once it is hidden.
            scopes.add(new ScopeGui(scope));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void startETE() {
    }

    private void initComponents() {
        bg_DspState = new javax.swing.ButtonGroup();
        tp_MainMenu = new javax.swing.JTabbedPane();
        pn_Status = new javax.swing.JPanel();
        pn_Log = new javax.swing.JPanel();
        pb_ClearLog = new javax.swing.JButton();
        sp_Log = new javax.swing.JScrollPane();
        ta_Log = new javax.swing.JTextArea();
        pn_DspState = new javax.swing.JPanel();
        rb_Bootloader = new javax.swing.JRadioButton();
        rb_ProgramLoaded = new javax.swing.JRadioButton();
        rb_Idle = new javax.swing.JRadioButton();
        rb_Init = new javax.swing.JRadioButton();
        rb_RunPowerOn = new javax.swing.JRadioButton();
        rb_RunPowerOff = new javax.swing.JRadioButton();
        bttUpdateDspState = new JButton();
        pn_Setup = new javax.swing.JPanel();
        pn_Interface = new InterfacePanel(this);
        pnlProtocol = new ProtocolPanel(this);
        pnlX2C = new javax.swing.JPanel();
        pn_BlockProps = new at.lcm.x2c.gui.communicator.JBlockParameter(this);
        pnlX2CModelView = new javax.swing.JPanel();
        pnlAdvancedSettings = new javax.swing.JPanel();
        pb_AdvancedSettings = new javax.swing.JButton();
        scrX2CModelView = new javax.swing.JScrollPane();
        trModel = new javax.swing.JTree();
        jMenuBar1 = new javax.swing.JMenuBar();
        me_File = new javax.swing.JMenu();
        mi_LoadSettings = new javax.swing.JMenuItem();
        mi_SaveSettings = new javax.swing.JMenuItem();
        mi_Settings = new javax.swing.JMenuItem();
        mi_Exit = new javax.swing.JMenuItem();
        meX2C = new javax.swing.JMenu();
        mntLoadX2CModel = new javax.swing.JMenuItem();
        mntSaveX2CModel = new javax.swing.JMenuItem();
        mntGenerateCode = new javax.swing.JMenuItem();
        mntClearBlockCache = new javax.swing.JMenuItem();
        mntDownloadAllBlocks = new javax.swing.JMenuItem();
        mntUploadAllBlocks = new javax.swing.JMenuItem();
        tb_Connect = new javax.swing.JToggleButton();
        tb_DownloadApp = new javax.swing.JButton();
        tb_DownloadSettings = new javax.swing.JButton();
        tb_GenerateCode = new javax.swing.JButton();
        tb_Scope = new javax.swing.JButton();
        tb_ETE = new javax.swing.JButton();
        pnlModel = new at.lcm.x2c.gui.communicator.ModelPanel(this);
        pnlIoBlock = new at.lcm.x2c.gui.communicator.IoBlockPanel();
        pnlSystem = new at.lcm.x2c.gui.communicator.SystemPanel();
        pnlEmpty = new javax.swing.JPanel();
        pnlX2CElementProps = new javax.swing.JPanel();
        statusBar = new JStatusBar(8);

        // 'wrap 1, fill' stacks the toolbar, the tab pane and the status bar in a single column.
        getContentPane().setLayout(new MigLayout("wrap 1, fill"));

        // Closing the window runs formWindowClosing and then closeGui, so a standalone run can
        // close the port and save its config before the frame is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // A null extension gives the plain title 'Communicator - X2C <edition> Edition'.
        setTitleExtension(null);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        tp_MainMenu.addChangeListener(new javax.swing.event.ChangeListener() {

            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                tp_MainMenuStateChanged(evt);
            }
        });

        pn_Log.setBorder(javax.swing.BorderFactory.createTitledBorder("Log"));

        pb_ClearLog.setText("Clear");
        pb_ClearLog.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearLog();
            }
        });

        ta_Log.setColumns(80);
        ta_Log.setEditable(false);
        ta_Log.setRows(20);
        sp_Log.setViewportView(ta_Log);

        pn_Log.setLayout(new MigLayout("fill", "[]", "[][grow]"));
        pn_Log.add(pb_ClearLog, "wrap");
        pn_Log.add(sp_Log, "grow");

        pn_DspState.setBorder(javax.swing.BorderFactory
                .createTitledBorder("DSP state"));

        // All six radio buttons start disabled; only the four run states are ever enabled again,
        // by updateDspState, so Bootloader and Program loaded only show state.
        bg_DspState.add(rb_Bootloader);
        rb_Bootloader.setText("Bootloader");
        rb_Bootloader.setFocusable(false);
        rb_Bootloader.setEnabled(false);

        bg_DspState.add(rb_ProgramLoaded);
        rb_ProgramLoaded.setText("Program loaded");
        rb_ProgramLoaded.setEnabled(false);

        bg_DspState.add(rb_Idle);
        rb_Idle.setText("Idle");
        rb_Idle.setEnabled(false);
        // Clicking a state radio sends that state to the target at once through setDspState.
        rb_Idle.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDspState(DspState.IDLE);
            }
        });

        bg_DspState.add(rb_Init);
        rb_Init.setText("Init");
        rb_Init.setEnabled(false);
        rb_Init.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDspState(DspState.INIT);
            }
        });

        bg_DspState.add(rb_RunPowerOn);
        rb_RunPowerOn.setText("Run - Power on");
        rb_RunPowerOn.setEnabled(false);
        rb_RunPowerOn.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDspState(DspState.RUN_POWERON);
            }
        });

        bg_DspState.add(rb_RunPowerOff);
        rb_RunPowerOff.setText("Run - Power off");
        rb_RunPowerOff.setEnabled(false);
        rb_RunPowerOff.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDspState(DspState.RUN_POWEROFF);
            }
        });

        bttUpdateDspState.setText("Update");
        bttUpdateDspState.setToolTipText("Updates DSP state");
        bttUpdateDspState.setEnabled(false);
        // Re-reads DSP state, error info and CPU load from the target; if any read throws, the
        // error is logged instead of the OK line.
        bttUpdateDspState.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    updateStatusBar();
                    addLogLine("Updating target state OK");
                } catch (Exception e) {
                    addLogLine("Error updating target state: " + e.getMessage());
                }
            }
        });

        pn_DspState.setLayout(new MigLayout("wrap 1"));
        pn_DspState.add(rb_Bootloader);
        pn_DspState.add(rb_ProgramLoaded);
        pn_DspState.add(rb_Idle);
        pn_DspState.add(rb_Init);
        pn_DspState.add(rb_RunPowerOff);
        pn_DspState.add(rb_RunPowerOn);
        pn_DspState.add(bttUpdateDspState);

        // Two columns: the DSP state panel on the left and the log panel filling the rest of the
        // width and height.
        pn_Status.setLayout(new MigLayout("fill, wrap 2", "[][grow,fill]", "[grow,fill]"));

        pn_Status.add(pn_DspState);
        pn_Status.add(pn_Log);

        pn_Interface.setBorder(javax.swing.BorderFactory
                .createTitledBorder("Interface"));

        pnlProtocol.setBorder(javax.swing.BorderFactory
                .createTitledBorder("Protocol"));

        pn_Setup.setLayout(new MigLayout("wrap 2"));

        // 'sgy' puts both panels into one vertical size group, so they get the same height.
        pn_Setup.add(pn_Interface, "sgy InterfacePanels");
        pn_Setup.add(pnlProtocol, "sgy InterfacePanels");

        pnlX2CModelView.setBorder(javax.swing.BorderFactory
                .createTitledBorder("Model structure"));

        // The tree starts empty until refreshBlockTree installs a SystemTreeModel for a model.
        trModel.setModel(null);
        trModel.setCellRenderer(new at.lcm.x2c.gui.communicator.SystemTreeRenderer());
        // Every selection change rebuilds the property area for the newly selected node.
        trModel.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {

            @Override
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                refreshParameterPanel();
            }
        });
        scrX2CModelView.setViewportView(trModel);

        pnlX2CModelView.setLayout(new MigLayout("fill"));
        pnlX2CModelView.add(scrX2CModelView, "grow");
        pnlX2CModelView.setPreferredSize(new Dimension(200, 50));

        pnlAdvancedSettings.setLayout(new MigLayout("fill"));

        pb_AdvancedSettings.setBorderPainted(false);

        // advancedModelView starts false, so the button first reads 'Show advanced settings'.
        if (advancedModelView) {
            pb_AdvancedSettings.setText("Hide advanced settings");
        } else {
            pb_AdvancedSettings.setText("Show advanced settings");
        }
        pb_AdvancedSettings.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Flips the flag and passes it to the model panel and to the advanced sections of
                // the block and port panels, which each keep their own visibility.
                if (advancedModelView) {
                    advancedModelView = false;
                    pb_AdvancedSettings.setText("Show advanced settings");
                } else {
                    advancedModelView = true;
                    pb_AdvancedSettings.setText("Hide advanced settings");
                }
                pnlModel.updateAdvanced(advancedModelView);
                pn_BlockProps.pnlAdvanced.setVisible(advancedModelView);
                pnlIoBlock.pnlAdvanced.setVisible(advancedModelView);

            }
        });

        pnlAdvancedSettings.add(pb_AdvancedSettings);

        pnlX2C.setLayout(new MigLayout("wrap 2, fill"));
        pnlX2C.add(pnlX2CModelView, "grow");
        pnlX2C.add(pnlX2CElementProps, "grow");
        pnlX2C.add(pnlAdvancedSettings, "grow, dock south");

        jMenuBar1.setVerifyInputWhenFocusTarget(false);

        me_File.setText("File");
        me_File.add(new JSeparator());

        mi_LoadSettings.setText("Load Settings");
        mi_LoadSettings.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mi_LoadSettingsActionPerformed(evt);
            }
        });
        me_File.add(mi_LoadSettings);

        mi_SaveSettings.setText("Save Settings");
        mi_SaveSettings
                .addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        mi_SaveSettingsActionPerformed(evt);
                    }
                });
        me_File.add(mi_SaveSettings);

        me_File.add(new JSeparator());

        JMenuItem mntLoadDashboardConfig = new JMenuItem("Load Dashboard Config");
        JMenuItem mntClearDashboardConfig = new JMenuItem("Clear Dashboard Config");

        me_File.add(mntClearDashboardConfig);
        me_File.add(mntLoadDashboardConfig);

        mntLoadDashboardConfig.setEnabled(false);
        mntLoadDashboardConfig.setToolTipText("Feature not available in this edition");

        mntClearDashboardConfig.setEnabled(false);
        mntClearDashboardConfig.setToolTipText("Feature not available in this edition");

        me_File.add(new JSeparator());

        mi_Settings.setText("Settings");
        mi_Settings
                .addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(final java.awt.event.ActionEvent evt) {
                        // The dialog gets the settings object; once its constructor returns, the
                        // scope flag is copied into the model and the model-related menu and tab
                        // states are recomputed.
                        @SuppressWarnings("unused")
                        JSettings dlg = new JSettings(Communicator.this, settings);
                        updateModelSettings();
                        checkX2C();
                    }
                });
        me_File.add(mi_Settings);
        me_File.add(new JSeparator());
        mi_Exit.setText("Exit");
        mi_Exit.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mi_ExitActionPerformed(evt);
            }
        });
        me_File.add(mi_Exit);

        jMenuBar1.add(me_File);

        meX2C.setText("Model");

        final JMenuItem mntClearModel = new JMenuItem("Clear Model");
        mntClearModel.setToolTipText("Clear Model in Communicator");
        mntClearModel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Resets the stored model file and sets a null model, which disables the model
                // tab, the save menu and code generation.
                clearModel();
            }
        });
        meX2C.add(mntClearModel);

        mntLoadX2CModel.setText("Load Model from File");
        mntLoadX2CModel
                .addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        mi_LoadX2CModelActionPerformed(evt);
                    }
                });
        meX2C.add(mntLoadX2CModel);

        mntSaveX2CModel.setText("Save Model to File");
        // Enabled by setModel and checkX2C once a model exists.
        mntSaveX2CModel.setEnabled(false);
        mntSaveX2CModel
                .addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        mi_SaveX2CModelActionPerformed(evt);
                    }
                });
        meX2C.add(mntSaveX2CModel);

        meX2C.add(new JSeparator());

        mntGenerateCode.setText("Generate Code");
        // Code generation is disabled by default
        mntGenerateCode.setEnabled(false);
        mntGenerateCode
                .addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        generateCode();
                    }
                });
        meX2C.add(mntGenerateCode);

        meX2C.add(new JSeparator());

        mntClearBlockCache.setText("Clear Block Cache");
        // Block cache management is disabled by default
        mntClearBlockCache.setEnabled(false);
        mntClearBlockCache.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                    // The cache is cleared in a background worker; the menu item is enabled
                    // together with code generation.
                    clearBlockCache();
            }
        });
        meX2C.add(mntClearBlockCache);

        meX2C.add(new JSeparator());

        mntDownloadAllBlocks.setText("Download all Block Parameters (Model \u21d2 Target)");
        mntDownloadAllBlocks.setToolTipText("Download the Parameters of all Blocks in the Model to the target");
        // Block parameter download is disabled by default
        mntDownloadAllBlocks.setEnabled(false);
        mntDownloadAllBlocks.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                downloadAllBlockParameters();
            }
        });
        meX2C.add(mntDownloadAllBlocks);

        mntUploadAllBlocks.setText("Upload all Block Parameters (Target \u21d2 Model)");
        mntUploadAllBlocks.setToolTipText("Feature not available in this edition");
        mntUploadAllBlocks.setEnabled(false);
        mntUploadAllBlocks.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                uploadBlockParameters();
            }
        });

        // Registered before init's own model listener, so menus and tabs are refreshed before the
        // local model IDs are compared with the target's.
        addModelListener(new ModelListener() {

            @Override
            public void modelChanged(Model model) {
                checkX2C();
            }
        });

        meX2C.add(mntUploadAllBlocks);

        meX2C.add(new JSeparator());

        // These items belong to ModelParamMgmt, which the constructor creates before
        // initComponents runs.
        meX2C.add(modelParamMgmt.mniLoadInitParam);
        meX2C.add(modelParamMgmt.mniLoadParam);
        meX2C.add(modelParamMgmt.mniSaveParam);
        meX2C.add(modelParamMgmt.mniAbort);

        jMenuBar1.add(meX2C);

        jMenuBar1.add(createWindowMenu());

        JMenu meHelp = new JMenu("Help");
        JMenuItem miAbout = new JMenuItem("About X2C");
        miAbout.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                AboutPanel.showDialog(Communicator.this);
            }
        });
        meHelp.add(miAbout);
        jMenuBar1.add(meHelp);

        setJMenuBar(jMenuBar1);

        initToolbar();

        getContentPane().add(tp_MainMenu, "grow");

        // With 'hidemode 3' hidden panels take no space, so refreshParameterPanel can switch the
        // property view just by changing visibility.
        pnlX2CElementProps.setLayout(new MigLayout("wrap 1, fill, hidemode 3"));
        pnlX2CElementProps.setPreferredSize(new Dimension(400, 50));
        pnlX2CElementProps.add(pnlModel, "grow");
        pnlX2CElementProps.add(pnlEmpty, "grow");
        pnlX2CElementProps.add(pnlIoBlock, "grow");
        pnlX2CElementProps.add(pnlSystem, "grow");
        pn_BlockProps.setVisible(false);
        pnlX2CElementProps.add(pn_BlockProps, "grow");

        tp_MainMenu.addTab("Status", pn_Status);
        tp_MainMenu.addTab("Setup", pn_Setup);
        tp_MainMenu.addTab("Model", pnlX2C);
        // The Model tab stays disabled until checkX2C sees a model; checkX2C keeps the Dashboard
        // tab disabled.
        tp_MainMenu.setEnabledAt(TAB_INDEX_MODEL, false);

        pnlElements = new UserDataPanel(this);
        pnlElements.setBorder(BorderFactory.createTitledBorder("Data"));
        final UserDataControlPanel pnlDashboardControl = new UserDataControlPanel(this);
        pnlDashboardControl.setBorder(BorderFactory.createTitledBorder("Control"));
        pnlDashboard = new JPanel(new MigLayout("fill", "[grow]", "[][grow]"));
        pnlDashboard.add(pnlDashboardControl, "growx, wrap");
        pnlDashboard.add(pnlElements, "grow");

        tp_MainMenu.addTab("Dashboard", pnlDashboard);
        tp_MainMenu.setEnabledAt(TAB_INDEX_DASHBOARD, false);

        String tooltipDashboard = "Feature not available in this edition";

        tp_MainMenu.setToolTipTextAt(TAB_INDEX_DASHBOARD, tooltipDashboard);

        final String tooltipModel = "Model details";

        tp_MainMenu.setToolTipTextAt(TAB_INDEX_MODEL, tooltipModel);

        // pack makes the frame displayable, which MapFileChecker's loop condition needs even when
        // the window is not yet shown.
        pack();
    }

    private void mi_ExitActionPerformed(java.awt.event.ActionEvent evt) {
        closeGui();
    }

    private void tp_MainMenuStateChanged(javax.swing.event.ChangeEvent e) {
        // Opening the Model tab with nothing selected selects row 0, the tree root, so a property
        // panel is shown at once.
        if (tp_MainMenu.getSelectedIndex() == TAB_INDEX_MODEL) {
            // Select the first Block if none is selected
            if (trModel.getSelectionPath() == null) {
                trModel.setSelectionRow(0); // Select model
            }
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        closeGui();
    }

    private void clearBlockCache() {
        addLogLine("Clearing Block cache ...");

        // Runs off the EDT. done() calls get(), so the "cleared" line is logged only if clearing
        // succeeded.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Runs on the worker thread, so the EDT stays responsive while the cache is
                // cleared.
                BlockUtils.clearBlockCache();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    addLogLine("Block cache cleared");
                } catch (ExecutionException e) {
                    // ExecutionException wraps what doInBackground threw; its cause carries the
                    // message shown in the log.
                    logger.catching(Level.ERROR, e.getCause());
                    addLogLine("Error clearing Block cache: " + e.getCause().getMessage());
                } catch (InterruptedException e) {
                    addLogLine("Error clearing Block cache: " + e.getMessage());
                }
            }
        };

        worker.execute();
    }

    private void generateCode() {
        // Steps run in the background in a fixed order: pre script, parameter ID update, C code,
        // model XML save, optional HotInt build, post script; progress lines are published to the
        // log on the EDT.
        SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {
                // A null result means nothing more is shown in done(); only a returned string
                // opens an error dialog.
                if (model == null) {
                    publish("No model defined");
                    return null;
                }

                if (settings.preStep != null) {
                    publish("Executing pre-generation script...");
                    ProcessExecutor p = new ProcessExecutor("PreStep", settings.preStep);
                    boolean success = p.execute(SCRIPT_TIMEOUT);
                    // A failing pre script is reported with its error output, but code generation
                    // still continues.
                    if (success) {
                        publish("Pre-generation script OK");
                    } else {
                        publish("Pre-generation script failed with error(s):");
                        publish(p.getErrorOutput());
                    }
                }

                publish("Generating code ...");
                // Copies the scope setting into the model before identifiers are updated and code
                // is written.
                updateModelSettings();
                try {
                    // A parameter ID conflict stops generation before any file is written; the
                    // returned message lists the conflict lines from ModelUtils, one per line
                    // separator.
                    model.updateParameterIdentifiers();
                } catch (Exception e) {
                    StringBuilder errmsg = new StringBuilder(
                            "Error creating code: " + e.getMessage());
                    for (String line : getStaticParameterIdConflictMessage(model)) {
                        errmsg.append(System.getProperty("line.separator"));
                        errmsg.append(line);
                    }
                    return errmsg.toString();
                }
                final boolean doHotInt = settings.createHotIntCode;

                ModelWriterOptions opts = new ModelWriterOptions();
                opts.enableRTOS(settings.createRtosCode);
                opts.enableHotint(doHotInt);
                opts.enableSignalFiles(settings.createSignalsCode);
                opts.enableOptimization(settings.enableOptimizer);
                opts.setWorkDirectory(modelPath);
                // Exceptions from here on are not caught locally; they skip the remaining steps
                // and reach done() as an ExecutionException.
                model.writeCCode(opts);

                publish("Create code successful.");

                try {
                    // A failed save is only logged; the generated code stays and the later steps
                    // still run.
                    model.save(modelPath);
                    publish("Model XML file write: OK");
                } catch (Exception e) {
                    publish("Model XML file write: FAILED (is file writable?)");
                }

                if (doHotInt) {
                    publish("Compiling HotInt code ...");
                    MSVCPP compiler = new MSVCPP();
                    // The HotInt build runs on the directory one level above the working
                    // directory.
                    compiler.build(new File("." + File.separator + ".."));
                    publish("HotInt compilation OK");
                }

                if (settings.postStep != null) {
                    publish("Executing post-generation script...");
                    ProcessExecutor p = new ProcessExecutor("PostStep", settings.postStep);
                    boolean success = p.execute(SCRIPT_TIMEOUT);
                    if (success) {
                        publish("Post-generation script OK");
                    } else {
                        publish("Post-generation script failed with error(s):");
                        publish(p.getErrorOutput());
                    }
                }

                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String chunk : chunks) {
                    addLogLine(chunk);
                }
            }

            @Override
            protected void done() {
                try {
                    // errmsg is the conflict message from doInBackground, or null after success or
                    // when no model was defined.
                    String errmsg = get();
                    if (errmsg != null) {
                        addLogLine(errmsg);
                        JOptionPane.showMessageDialog(Communicator.this, errmsg, "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (ExecutionException e) {
                    addLogLine("Error creating code: " + e.getCause().getMessage());
                } catch (InterruptedException ie) {
                    addLogLine("Error creating code: " + ie.getMessage());
                    logger.error("Code generation interrupted", ie);
                }
            }
        };
        worker.execute();
    }

    private void downloadAllBlockParameters() {
        // The chosen option is compared by identity: only the 'Yes' object starts the download,
        // while closing the dialog gives another value and does nothing.
        Object[] options = {"Yes", "No"};
        final JOptionPane configDlg = new JOptionPane(
                "Downloading all block parameters may take several time.\n"
                        + "This may lead to an inconsistent model state during download.\n"
                        + "It is recommended to disable model updates (i.e. set target to IDLE state).\n"
                        + "Do you really want to continue?",
                JOptionPane.WARNING_MESSAGE);
        configDlg.setOptions(options);
        // 'No' is the default button, so pressing Enter does not start the download.
        configDlg.setInitialValue(options[1]);

        final JDialog dialog = configDlg.createDialog(this, "Block Download");
        dialog.setVisible(true);

        if (configDlg.getValue() == options[0]) {
            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() {
                    if (model == null) {
                        publish("Error: No model found");
                        return null;
                    }
                    publish("Downloading all block data ...");
                    ControlBlock[] blocks = model.getControlBlocks();
                    for (ControlBlock block : blocks) {
                        try {
                            // Blocks that are not CoT get their parameters converted before the
                            // transfer; CoT blocks are sent unchanged.
                            if (!block.isCoT()) {
                                block.convertParameters();
                            }
                            block.downloadBlockData(protocol);
                        } catch (Exception e) {
                            publish("* Download problem | Block " + block.getUniqueId(true) + " | " + e
                                    .getMessage());
                        }
                    }
                    publish("Download complete");
                    return null;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }
            };
            worker.execute();
        }
    }

    private void uploadBlockParameters() {
        Object[] options = {"Yes", "No"};
        final JOptionPane configDlg = new JOptionPane(
                "Uploading all block parameters may take several time.\n"
                        + "This may lead to an inconsistent model state during upload.\n"
                        + "It is recommended to disable model updates (i.e. set target to IDLE state).\n"
                        + "Do you really want to continue?",
                JOptionPane.WARNING_MESSAGE);
        configDlg.setOptions(options);
        configDlg.setInitialValue(options[1]);

        final JDialog dialog = configDlg.createDialog(this, "Block Upload");
        dialog.setVisible(true);

        if (configDlg.getValue() == options[0]) {
            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() {
                    if (model == null) {
                        publish("Error: No model found");
                        return null;
                    }
                    publish("Uploading all block data ...");
                    ControlBlock[] blocks = model.getControlBlocks();
                    for (ControlBlock block : blocks) {
                        try {
                            // Reverse of the download order: the data is read from the target
                            // first, then converted back for blocks that are not CoT.
                            block.uploadBlockData(protocol);
                            if (!block.isCoT()) {
                                block.revertParameters();
                            }
                        } catch (Exception e) {
                            publish("* Upload problem | Block " + block.getUniqueId(true) + " | " + e.getMessage());
                        }
                    }
                    publish("Upload complete");
                    return null;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                protected void done() {
                    // Listeners are notified even when some blocks failed, since failures were
                    // only logged per block.
                    for (ModelDataListener listener : modelDataListeners) {
                        listener.modelDataChanged();
                    }
                }
            };
            worker.execute();
        }
    }

    void selectApplicationFile() {
        @SuppressWarnings("unused")
        DownloadSettings dlg = new DownloadSettings(this);
        // Unlike openDownloadOptionsDialog, only the model-related states are refreshed here,
        // through checkX2C.
        checkX2C();
    }

    private void doApplicationDownload() throws IOException, Exception {
        ProcessorInfo info = protocol.getProcessorInfoData();
        // Flash width comes in bits and is turned into bytes for the Intel HEX parser: 24 becomes
        // 3, 16 becomes 2.
        int flashDataWidthBytes = info.getFlashDataWidth() / 8;

        // Select suitable HexFile handler
        HexFile hexFile;
        File tmpHexFile;
        // The format is picked by a case-sensitive name check: 'app.mot' uses the Motorola parser
        // and 'app.hex' the Intel one, while 'APP.HEX' or 'app.elf' end in an IOException.
        if (appBinary.getName().endsWith(".mot")) {
            hexFile = new MotorolaHexFile();
            tmpHexFile = appBinary;
        } else if (appBinary.getName().endsWith(".hex")) {
            // For Intel files the extra constructor flag is set only when the target's vendor
            // string equals exactly the one tested here.
            if (info.getVendor().equals("Microchip")) {
                hexFile = new IntelHexFile(flashDataWidthBytes, true);
            } else {
                hexFile = new IntelHexFile(flashDataWidthBytes);
            }

            tmpHexFile = appBinary;
        } else {
            throw new IOException("File format not supported");
        }

        // Download the Application
        hexFile.load(tmpHexFile);
        // The whole file is loaded into the parser before flashApplication is called with it.
        protocol.flashApplication(hexFile);
    }

    private void updateDspState() throws Exception {
        // When disconnected only the selection is cleared; the enable state of the radios is left
        // as it was.
        if (!isConnected) {
            bg_DspState.clearSelection();
        } else {
            DspState dspState = protocol.getDspState();
            // The four selectable states are enabled only while the target is in one of them; in
            // BOOTLOADER or PROGRAM_LOADED they are disabled, so no state can be requested.
            boolean enableStates = (dspState == DspState.IDLE) ||
                    (dspState == DspState.INIT) ||
                    (dspState == DspState.RUN_POWEROFF) ||
                    (dspState == DspState.RUN_POWERON);
            rb_Idle.setEnabled(enableStates);
            rb_Init.setEnabled(enableStates);
            rb_RunPowerOff.setEnabled(enableStates);
            rb_RunPowerOn.setEnabled(enableStates);

            switch (dspState) {
                case BOOTLOADER:
                    rb_Bootloader.setSelected(true);
                    break;
                case PROGRAM_LOADED:
                    rb_ProgramLoaded.setSelected(true);
                    break;
                case IDLE:
                    rb_Idle.setSelected(true);
                    break;
                case INIT:
                    rb_Init.setSelected(true);
                    break;
                case RUN_POWEROFF:
                    rb_RunPowerOff.setSelected(true);
                    break;
                case RUN_POWERON:
                    rb_RunPowerOn.setSelected(true);
                    break;
                default:
                    // Any other DspState value leaves no radio selected.
                    bg_DspState.clearSelection();
                    break;
            }
        }
    }

    private void updateErrorState() throws Exception {
        if (!isConnected) {
            return;
        }

        final DeviceInfo devInfo = protocol.getDeviceInfo();

        // eventType holds four flags as hex digits: the lowest is current, then voltage,
        // temperature and application; each nonzero digit adds its word.
        int eventType = devInfo.getEventType();
        statusBar.setText(2, "0x" + Integer.toHexString(eventType));

        StringBuilder msg = new StringBuilder("- ");

        if (eventType == 0) {
            msg.append("no ");
        } else {

            int tmpEvent = eventType;
            // Example 0x11: 17 % 16 = 1 adds 'current' and 17 / 16 = 1 adds '/'; then 1 % 16 adds
            // 'voltage' and 1 / 16 = 0 adds ' ', giving '- current/voltage error'. An eventType of
            // 0 gives '- no error'.
            if (tmpEvent % 16 != 0) {
                msg.append("current");
                if (tmpEvent / 16 != 0) {
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            // Dividing by 16 shifts the next hex digit into the lowest place; a '/' is added only
            // while higher digits are still nonzero.
            tmpEvent /= 16;
            if (tmpEvent % 16 != 0) {
                msg.append("voltage");
                if (tmpEvent / 16 != 0) {
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            tmpEvent /= 16;
            if (tmpEvent % 16 != 0) {
                msg.append("temperature");
                if (tmpEvent / 16 != 0) {
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            tmpEvent /= 16;
            if (tmpEvent % 16 != 0) {
                msg.append("application ");
            }
        }

        msg.append("error");
        statusBar.setText(3, msg.toString());

        final long eventId = devInfo.getEventId();
        // The event ID goes to slot 5 in hex, next to the 'Error ID:' label that updateGui sets.
        statusBar.setText(5, "0x" + Long.toHexString(eventId));
    }

    /**
     * Update the CPU load in the Graphical User Interface.
     * 
     * @throws Exception
     */
    private void updateCpuLoad() throws Exception {
        double load = 0.0;
        double scale = 0.0;
        double ratio = 0.0;

        if (!isConnected) {
            return;
        }

        String msg;

        // Both symbol addresses are looked up by name in the MAP file of the application, passed
        // by absolute path, then read from target RAM as 16-bit values.
        try { // Read from the target
            MapFileData MapFileContent = protocol
                    .getProcessorInfoData().getMapFileContent(getApplicationMapFile().getAbsolutePath());

            BigInteger addressLoad = MapFileContent
                    .getSymbolAddress("CPU_Load");
            BigInteger addressScale = MapFileContent
                    .getSymbolAddress("CPU_Scale");

            // Read the target CPU_Load and CPU_Scale value
            load = protocol.getRAMBlock16Bit(addressLoad.longValue());
            scale = protocol.getRAMBlock16Bit(addressScale.longValue());
            // Example: load 1638 and scale 16384 give 9.997, shown as '10.0 %'; load equal to
            // scale gives '100.0 %'.
            ratio = (load / scale) * 100;

            msg = String.format("%.1f %%", ratio);
        } catch (Exception e) { // N/A - e.g. MAP file or symbols not available
            // Any failure, including no MAP file set so that getApplicationMapFile returns null,
            // shows 'N/A' instead of a value.
            msg = "N/A";
        }
        statusBar.setText(7, msg);
    }

    private void updateStatusBar() throws Exception {
        // Order is state radios, error slots, then CPU load; the first exception skips the later
        // updates and goes to the caller.
        updateDspState();
        updateErrorState();
        updateCpuLoad();
    }

    private void downloadApplication() {
        // The GUI stays locked for the whole download; done() unlocks it whatever the outcome.
        disableGui(true);
        final int MAX_RESET_CHECKS = 5;
        final int RESET_CHECK_WAIT_TIME = 1000;

        new SwingWorker<Boolean, String>() {
            // Run in background
            @Override
            public Boolean doInBackground() {
                try { // Check Target State
                    publish("Start Application Download ...");

                    if (protocol.getDspState() == DspState.RUN_POWERON) {
                        // A one-element array carries the answer out of the EDT task;
                        // invokeAndWait blocks the worker until the user has answered.
                        final int[] answer = {JOptionPane.CLOSED_OPTION};
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                answer[0] = JOptionPane.showConfirmDialog(Communicator.this,
                                        "Target is in RUN-POWER ON state.\nApplication Download is not allowed in this state.\nDo you want to set state to IDLE ?",
                                        "Target State", JOptionPane.YES_NO_OPTION);
                            }
                        });
                        if (answer[0] != JOptionPane.YES_OPTION) {
                            publish("Application Download aborted by user");
                            // Returning true after an abort still lets done() run updateGui; false
                            // is returned only for download errors.
                            return true;
                        }
                        // Set DSP state to IDLE
                        publish("Setting target to IDLE state ...");
                        protocol.putDspState(DspState.IDLE);
                        // The state is read back, and unless the target reports IDLE nothing is
                        // flashed.
                        if (protocol.getDspState() != DspState.IDLE) {
                            publish("Error setting target to IDLE state, Application Download aborted");
                            return true;
                        }

                        publish("Setting target to IDLE state OK");
                    }

                    // now go ahead
                    doApplicationDownload();

                    publish("Application Download OK");
                } catch (Exception e) {
                    publish("Application Download error: " + e.getMessage());
                    return false;
                }
                // Check that target successfully reboots
                Exception rebootCheckExc = null;
                // Up to 5 tries, each after a 1000 ms pause: the first updateStatusBar that does
                // not throw counts as a successful reboot, so the wait lasts from about 1 s to
                // about 5 s.
                for (int i = 0; i < MAX_RESET_CHECKS; ++i) {
                    publish(String.format("Waiting for target to reboot (%d/%d) ...",
                            i + 1,
                            MAX_RESET_CHECKS));
                    try {
                        Thread.sleep(RESET_CHECK_WAIT_TIME);
                        updateStatusBar();
                        rebootCheckExc = null;
                        break;
                    } catch (Exception e) {
                        rebootCheckExc = e;
                    }
                }
                if (rebootCheckExc != null) {
                    publish(String.format(
                            "Reboot check failed. Last error: %s",
                            rebootCheckExc.getMessage()));
                } else {
                    publish("Application Update complete");
                }
                return true;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String chunk : chunks) {
                    addLogLine(chunk);
                }
            }

            @Override
            public void done() {
                disableGui(false);
                try {
                    // On false, a download error, updateGui is skipped and the controls stay as
                    // disableGui(false) left them.
                    boolean bOk = get();
                    if (bOk) {
                        updateGui();
                    }
                } catch (Exception e) {
                    logger.catching(Level.ERROR, e);
                }
            }
        }.execute();
    }

    private void mi_SaveSettingsActionPerformed(ActionEvent evt) {
        final JFileChooser chooser = new JFileChooser(".");

        final String ccfExt = "ccf";
        final FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Communicator Configuration File (.ccf)", ccfExt);
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Names the filter rejects get '.ccf' appended: 'lab' is saved as 'lab.ccf', while
            // 'lab.ccf' is kept as it is.
            if (chooser.accept(chooser.getSelectedFile())) {
                saveConfig(chooser.getSelectedFile().getPath());
            } else {
                saveConfig(chooser.getSelectedFile().getPath() + "." + ccfExt);
            }
        }
    }

    private void mi_LoadSettingsActionPerformed(ActionEvent evt) {
        final JFileChooser chooser = new JFileChooser(".");

        final String ccfExt = "ccf";
        final FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Communicator Configuration File (.ccf)", ccfExt);
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        // The chooser reopens until an existing .ccf file is picked; Cancel returns without
        // loading anything.
        for (;;) {
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            if (chooser.getSelectedFile().exists() &&
                    chooser.accept(chooser.getSelectedFile())) {
                break;
            }
        }
        // A manual load never auto-connects.
        loadConfig(chooser.getSelectedFile().getPath(), false);
    }

    private void mi_LoadX2CModelActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser(".");

        final String xmlExt = "xml";

        final FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "X2C Model File (.xml)", xmlExt);
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        for (;;) {
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            if (chooser.getSelectedFile().exists() &&
                    chooser.accept(chooser.getSelectedFile())) {
                break;
            }
        }
        try {
            File modelFile = chooser.getSelectedFile();
            // Reading into a new Model first keeps the current model unchanged if the XML cannot
            // be read.
            Model tmp = new Model();
            tmp.readFromXml(modelFile.getPath());
            setModel(tmp);
            this.modelFile = modelFile;
            addLogLine("Load Model File successful.");
            checkX2C();
        } catch (Exception ex) {
            addLogLine("Error loading Model File.");
        }
    }

    private void mi_SaveX2CModelActionPerformed(java.awt.event.ActionEvent evt) {
        if (model == null) {
            addLogLine("No model defined");
            return;
        }

        JFileChooser chooser = new JFileChooser(".");

        final String xmlExt = "xml";

        final FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "X2C Model File (.xml)", xmlExt);
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // Written to the chosen folder under the chosen name; unlike settings, no
                // extension is appended here.
                model.writeToXml(chooser.getSelectedFile().getParent(), chooser.getSelectedFile()
                        .getName());
                addLogLine("Model XML file write: OK");
            } catch (Exception ex) {
                addLogLine("Model XML file write: FAILED (is file writable?)");
            }
        }
    }

    /**
     * Set an extension for the GUI title, e.g. the X2C Master project name
     * 
     * @param ext
     *            String to use as extension
     */
    public void setTitleExtension(String ext) {
        final String guiName = "Communicator";
        final String baseName;

        if (ext == null) {
            baseName = guiName;
        } else {
            baseName = guiName + " - " + ext;
        }
        // Example: ext 'Demo' gives 'Communicator - Demo - X2C ' followed by Version.EDITION and '
        // Edition'.
        setTitle(baseName + " - " + "X2C" + " " + Version.EDITION + " Edition");
    }

    public static void main(final String args[]) {
        // Runs on the EDT, so the constructor takes its direct preInit branch; extStart is cleared
        // only after construction and marks this instance as standalone for closeGui.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                Communicator communicator = new Communicator();
                communicator.extStart = false;
            }
        });
    }

    private void closeGui() {
        // Close Scopes
        for (ScopeGui scopeGui : scopes) {
            // Hidden scopes are skipped; only visible ones are closed.
            if (scopeGui.isVisible()) {
                scopeGui.close();
            }
        }
        // Close Communicator connection
        if (!extStart) {
            // Save technical Settings only in normal mode
            try {
                // Standalone only: the port is closed if connected and CommConfig.ccf is saved;
                // every exception is swallowed so the window still closes.
                if (isConnected) {
                    protocol.fclose();
                }
                saveConfig("CommConfig.ccf");
            } catch (Exception e) {
            }
            // References are dropped only after saving, since saveConfig writes the protocol.
            model = null;
            protocol = null;
            appBinary = null;
            isConnected = false;
        }
        setVisible(false);
        // dispose makes the frame non-displayable, which ends the MapFileChecker loop after its
        // current sleep.
        dispose();
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private void updateTargetModelIdentifier() {
        try {
            // Any failure, including a target without the feature, leaves null; the connection
            // listener in init then logs that the ID feature is unsupported.
            targetModelId = protocol.getModelIdentifier();
        } catch (Exception e) {
            targetModelId = null;
        }
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private void handleConnection() {
        SwingWorker<Boolean, String> worker;

        // Controls stay disabled until done() runs updateGui, which it does after success and
        // failure alike.
        disableGui(true);

        if (!isConnected) {
            statusBar.setText(0, "Connecting ...");

            worker = new SwingWorker<Boolean, String>() {

                @Override
                public Boolean doInBackground() {
                    publish("Connecting ...");

                    boolean connectOk;
                    try {
                        // ProtocolPanel performs the connect, and the target's model identifier is
                        // read in the same background step.
                        pnlProtocol.connect();
                        updateTargetModelIdentifier();
                        publish("Connect OK");
                        connectOk = true;
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                        publish("Connect failed: " + e.getMessage());
                        connectOk = false;
                    }
                    return connectOk;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                public void done() {
                    try {
                        boolean bOk = get().booleanValue();
                        if (bOk) {
                            // isConnected is set on the EDT only after the worker succeeded; then
                            // device info is logged and the connection listeners run, among them
                            // the scope update and model ID check from init.
                            isConnected = true;
                            logDeviceInfo();
                            for (ConnectionListener connectionListener : connectionListeners) {
                                connectionListener.connected(protocol);
                            }
                        }
                        updateGui();
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                    }
                }
            };
        } else {
            statusBar.setText(0, "Disconnecting ...");

            worker = new SwingWorker<Boolean, String>() {

                @Override
                public Boolean doInBackground() {
                    publish("Disconnecting ...");
                    boolean disconnectOk;
                    try {
                        protocol.fclose();
                        // The target ID is cleared so a later model change does not compare
                        // against the previous target.
                        targetModelId = null;
                        publish("Disconnect OK");
                        disconnectOk = true;
                    } catch (Exception e) {
                        publish("Disconnect failed: " + e.getMessage());
                        disconnectOk = false;
                    }
                    return disconnectOk;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                public void done() {
                    try {
                        boolean bOk = get();
                        if (bOk) {
                            isConnected = false;
                            for (ConnectionListener connectionListener : connectionListeners) {
                                // Listeners receive the protocol that was just closed.
                                connectionListener.disconnected(protocol);
                            }
                        }
                        updateGui();
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                    }
                }
            };
        }

        worker.execute();
    }

    private void saveConfig(String strFile) {
        ZipOutputStream zipOutStream = null;
        try {
            // Update protocol
            pnlProtocol.updateCommunicatorProtocol();

            // The config file is a ZIP with two XML entries, Protocol.xml from the protocol and
            // Communicator.xml from obj2xml; loadConfig looks both up by name.
            zipOutStream = new ZipOutputStream(new FileOutputStream(strFile));
            zipOutStream.putNextEntry(new ZipEntry("Protocol.xml"));

            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(
                    new BufferedOutputStream(zipOutStream), "utf-8");
            xmlWriter.writeStartDocument("utf-8", "1.0");

            // --- write the protocol
            protocol.writeXml(xmlWriter);

            xmlWriter.writeEndDocument();
            xmlWriter.close();

            zipOutStream.putNextEntry(new ZipEntry("Communicator.xml"));

            xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(
                    new BufferedOutputStream(zipOutStream), "utf-8");
            xmlWriter.writeStartDocument("utf-8", "1.0");

            // --- write the settings of this device
            obj2xml(xmlWriter);

            xmlWriter.writeEndDocument();
            xmlWriter.close();

            zipOutStream.close();

            addLogLine("Settings saved");
        } catch (Exception e) {
            addLogLine("Error writing Communicator Settings:");
            addLogLine(e.getMessage());
        } finally {
            // The finally block also closes the stream when a write failed midway; closing a
            // ZipOutputStream that is already closed has no further effect.
            if (zipOutStream != null) {
                try {
                    zipOutStream.close();
                } catch (IOException e) {
                    logger.catching(Level.WARN, e);
                }
            }
        }
    }

    private void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        // The root element is the class simple name, 'Communicator'; xml2obj reads its WindowStyle
        // attribute before stepping into the children.
        xmlWriter.writeStartElement(this.getClass().getSimpleName());

        // Look And Feel
        xmlWriter.writeAttribute("WindowStyle", UIManager.getLookAndFeel()
                .getClass().getName());

        // Empty elements are still written for unset files; xml2obj skips them because the event
        // after the start tag is END_ELEMENT.
        xmlWriter.writeStartElement(XMLTAG_BINARYFILE);
        if (appBinary != null) {
            xmlWriter.writeCharacters(appBinary.toString());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XMLTAG_MAPFILE);
        if (appMap != null) {
            xmlWriter.writeCharacters(appMap.toString());
        }
        xmlWriter.writeEndElement();

        // - model file name
        xmlWriter.writeStartElement(XMLTAG_MODELFILE);
        if (modelFile != null) {
            xmlWriter.writeCharacters(modelFile.toString());
        }
        xmlWriter.writeEndElement();

        // - Dashboard config file name
        xmlWriter.writeStartElement(XMLTAG_DASHBOARD_FILE);
        if (dashboardFile != null) {
            // The dashboard path is written as an absolute path, while the other files use their
            // File.toString form.
            xmlWriter.writeCharacters(dashboardFile.getAbsolutePath());
        }
        xmlWriter.writeEndElement();

        // - Model Info download on connection
        xmlWriter.writeStartElement(XML_DOWNLOADMODELINFO);
        xmlWriter.writeCharacters(Boolean.toString(downloadModelInfo));
        xmlWriter.writeEndElement();

        settings.write(xmlWriter); // Save technical Settings to config file
    }

    private void loadConfig(final String name, final boolean doAutoConnect) {
        // The GUI stays locked until done(), which is also where the init state becomes COMPLETE
        // when init started the load.
        disableGui(true);
        addLogLine("Load settings ...");

        SwingWorker<Protocol, String> worker = new SwingWorker<Protocol, String>() {

            @Override
            protected Protocol doInBackground() throws Exception {
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // Disable DTDs and external entities
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

                ZipFile zipFile = new ZipFile(name);
                try {
                    // getEntry returns null for a missing entry, which makes getInputStream throw,
                    // and the error reaches done() as an ExecutionException.
                    InputStream isProtocol = zipFile.getInputStream(zipFile.getEntry("Protocol.xml"));
                    XMLStreamReader xmlProtocolReader = xmlInputFactory
                            .createXMLStreamReader(new BufferedInputStream(isProtocol), "utf-8");
                    // Advances from the document start to the first element before
                    // Protocol.readXml reads from it.
                    xmlProtocolReader.next();
                    Protocol tmpProtocol = Protocol.readXml(xmlProtocolReader);
                    xmlProtocolReader.close();
                    isProtocol.close();

                    InputStream isSettings = zipFile.getInputStream(zipFile.getEntry("Communicator.xml"));
                    final XMLStreamReader xmlReader = xmlInputFactory
                            .createXMLStreamReader(new BufferedInputStream(isSettings), "utf-8");
                    xmlReader.next();
                    final Exception[] xmlErr = new Exception[1];
                    // xml2obj changes the log, model and dashboard panel, so it runs on the EDT;
                    // its exception is stored in the array and rethrown here so done() reports it.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                xml2obj(xmlReader);
                            } catch (Exception e) {
                                xmlErr[0] = e;
                            }
                        }
                    });
                    if (xmlErr[0] != null) {
                        throw xmlErr[0];
                    }
                    xmlReader.close();
                    isSettings.close();

                    // The protocol is returned rather than assigned, so done() can check it
                    // against both whitelists first.
                    return tmpProtocol;
                } finally {
                    zipFile.close();
                }
            }

            @Override
            protected void done() {
                String errmsg = null;
                Protocol tmpProtocol = null;

                try {
                    tmpProtocol = get();
                    // Check Protocol against allowedProtocols and allowedInterfaces
                    boolean found = false;
                    // Example: a protocol whose type is listed but whose interface class is not
                    // gets the interface message and leaves protocol null; a protocol is assigned
                    // only when both checks pass.
                    for (ProtocolType type : allowedProtocol) {
                        if (type.getName().equals(tmpProtocol.getType())) {
                            found = true;
                        }
                    }
                    boolean protocolSupported = found;
                    if (found == false) {
                        protocol = null;
                        errmsg = "Protocol type '" + tmpProtocol.getType() + "' not supported";
                    }

                    // Check Interface
                    found = false;
                    for (HwInterfaceType hwint : allowedInterface) {
                        if (hwint.getSimpleClassName().equals(
                                tmpProtocol.getHwInterface().getClass().getSimpleName())) {
                            found = true;
                        }
                    }
                    if (found == false) {
                        protocol = null;
                        errmsg = "Hardware Interface type '"
                                + tmpProtocol.getHwInterface().getClass().getSimpleName()
                                + "' not supported";
                    } else if (protocolSupported) {
                        protocol = tmpProtocol;
                    }
                    if (tmpProtocol != null) {
                        updateCommunicationSettingsPage();
                    }
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    logger.catching(Level.WARN, cause);
                    errmsg = cause.getMessage();
                } catch (Exception e) {
                    logger.catching(Level.WARN, e);
                    errmsg = e.getMessage();
                }

                if (errmsg != null) {
                    addLogLine("Error loading settings:");
                    addLogLine(errmsg);
                } else {
                    // An optimizer setting read from the file is always switched off, since this
                    // edition does not offer the feature.
                    if (settings.enableOptimizer) {
                        settings.enableOptimizer = false;
                        addLogLine(
                                "*** Code For Speed Optimizer feature not available - Disabled setting");
                        logger.info("CFSO setting enabled but not available - Disabled setting");
                    }
                    addLogLine("Settings loaded");
                }

                disableGui(false);
                updateGui();
                // The style class comes from the WindowStyle attribute; if it cannot be set, the
                // current style stays and the log names it.
                if (lfStyleCfgFile != null) {
                    try {
                        UIManager.setLookAndFeel(lfStyleCfgFile);
                        SwingUtilities.updateComponentTreeUI(Communicator.this);
                        refreshBlockTree();
                        updateWindowStyleMenu();
                    } catch (Exception e) {
                        logger.warn("Error loading Look & Feel style {}", lfStyleCfgFile);
                        addLogLine(String.format("*** Error loading Look & Feel style '%s'",
                                lfStyleCfgFile));
                        addLogLine(String.format("*** Using default style '%s'",
                                UIManager.getLookAndFeel().getName()));
                    }

                }
                if (doAutoConnect) {
                    // Only the start-up load can auto-connect, and only when the startupConnect
                    // setting is on and a protocol was accepted.
                    if (settings.startupConnect && protocol != null) {
                        handleConnection();
                    } else {
                        addLogLine("*** Auto-Connect disabled");
                    }
                }
                // Runs on every path; updateInitState leaves an already stored FAILED state in
                // place.
                updateInitState(INITSTATE_COMPLETE);
            }
        };

        worker.execute();
    }

    private void xml2obj(XMLStreamReader xmlReader) throws Exception {
        // e.g. "com.sun.java.swing.plaf.windows.WindowsLookAndFeel"
        lfStyleCfgFile = xmlReader.getAttributeValue(null, "WindowStyle");

        // Steps off the root element into its children.
        xmlReader.next(); // Consume the Tag

        File tmpModelFile = null;
        File tmpDashboardfile = null;

        // Walks all remaining events; each handled element reads its text and moves on, and the
        // next() at the end of each pass then steps past the end tag.
        while (xmlReader.hasNext()) {
            if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
                String element = xmlReader.getLocalName();
                // 'OutFile' is accepted as an older name for the binary file.
                if (element.equals("OutFile") || element.equals(XMLTAG_BINARYFILE)) {
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) {
                        File curFile = new File(xmlReader.getText());
                        // A path that does not exist is ignored, and any earlier binary stays set.
                        if (curFile.exists()) {
                            appBinary = curFile;
                        }
                        xmlReader.next();
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_MAPFILE)) {
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) {
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            appMap = curFile;
                        }
                        xmlReader.next();
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_MODELFILE)) {
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) {
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            // Only the first existing model path counts; later ModelFile entries
                            // are ignored.
                            if (tmpModelFile == null) {
                                // using the first Model file
                                tmpModelFile = curFile;
                            }
                        } else {
                            addLogLine("Model file '" + curFile.getAbsolutePath()
                                    + "' not found, skipped loading Model");
                        }
                        xmlReader.next();
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_DASHBOARD_FILE)
                        || xmlReader.getLocalName().equals(XMLTAG_USERPARAMFILE)) {
                    // Legacy support for old TAG name
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) {
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            tmpDashboardfile = curFile;
                            ConfigReader cfgReader = new ConfigReader(tmpDashboardfile);
                            File dashboardModelFile = cfgReader.getModelFile();

                            // A model named by the dashboard replaces any model file seen so far.
                            // obj2xml writes ModelFile before DashboardFile, so in its files the
                            // dashboard's model wins; it also wins if DashboardFile comes first,
                            // since ModelFile keeps only a first value.
                            if (dashboardModelFile != null) {
                                if (tmpModelFile != null) {
                                    addLogLine("Overriding current Model with Dashboard Model");
                                }
                                // overriding model
                                tmpModelFile = dashboardModelFile;
                            }
                        } else {
                            addLogLine("Dashboard file '" + curFile.getAbsolutePath()
                                    + "' not found, skipped loading Dashboard data");
                        }
                        xmlReader.next();
                    }
                } else if (xmlReader.getLocalName().equals(XML_DOWNLOADMODELINFO)) {
                    xmlReader.next();
                    // Boolean.valueOf gives true only for 'true', in any letter case; any other
                    // text gives false.
                    this.downloadModelInfo = Boolean.valueOf(xmlReader.getText());
                    xmlReader.next();
                } else if (element.equals("Settings")) {
                    settings.read(xmlReader);
                }
            }
            xmlReader.next();
        }

        if (tmpModelFile != null) {
            // Exceptions from readFromXml go up to loadConfig and are reported there as a settings
            // load error.
            if (allowStartupModelLoad) {
                Model tmpModel = new Model();
                tmpModel.readFromXml(tmpModelFile.getAbsolutePath());
                setModel(tmpModel);
                this.modelFile = tmpModelFile;
                // Load a Dashboard file only if a Model is also available
                // and loaded, as the Dashboard may contain references to
                // the Model
                if (tmpDashboardfile != null) {
                    // The dashboard file is read a second time, now against the loaded model, and
                    // its elements replace the ones in the panel.
                    ConfigReader cfgReader = new ConfigReader(tmpDashboardfile);
                    cfgReader.readItems(model);
                    List<Element> userElements = cfgReader.getElements();
                    pnlElements.clearElements();
                    for (Element userElement : userElements) {
                        pnlElements.addElement(userElement);
                    }
                    this.dashboardFile = tmpDashboardfile;
                }
            } else {
                logger.info("Startup Model loading disabled");
            }
        }
    }

    protected void updateCommunicationSettingsPage() {
        pn_Interface.update();
        pnlProtocol.update();
    }

    private void updateGui() {
        // Re-derives the controls from isConnected, appBinary, model and settings; it runs after
        // connects, disconnects, config loads and successful downloads.
        checkX2C();

        pb_ClearLog.setEnabled(true);
        tb_Connect.setEnabled(true);

        me_File.setEnabled(true);
        meX2C.setEnabled(true);

        tp_MainMenu.setEnabled(true);

        if (isConnected) {
            tb_Connect.setSelected(true);
            tb_Connect.setIcon(getToolbarIcon("Com_Connected_24"));
            tb_Connect.setToolTipText("Disconnect from target");

            statusBar.setText(0, "Connected");
            // Labels go into slots 1, 4 and 6, while slots 2, 3, 5 and 7 take the values filled in
            // by updateErrorState and updateCpuLoad.
            statusBar.setText(1, "| Error type: ");
            statusBar.setText(2, "");

            statusBar.setText(3, "");
            statusBar.setText(4, "| Error ID: ");
            statusBar.setText(5, "");
            statusBar.setText(6, "| CPU load: ");
            statusBar.setText(7, "");

            if (appBinary == null) {
                tb_DownloadApp.setEnabled(false);
            } else {
                tb_DownloadApp.setEnabled(true);
            }

            // Loading settings is blocked while connected, since a load replaces the protocol.
            updateLoadSettingsElements(false);
            tb_DownloadSettings.setEnabled(true);

            bttUpdateDspState.setEnabled(true);
        } else {

            tb_Connect.setSelected(false);
            tb_Connect.setIcon(getToolbarIcon("Com_Disconnected_24"));
            tb_Connect.setToolTipText("Connect to target");

            statusBar.setText(0, "Not connected");
            statusBar.setText(1, "");
            statusBar.setText(2, "");
            statusBar.setText(3, "");
            statusBar.setText(4, "");
            statusBar.setText(5, "");
            statusBar.setText(6, "");
            statusBar.setText(7, "");

            tb_DownloadApp.setEnabled(false);

            updateLoadSettingsElements(true);
            tb_DownloadSettings.setEnabled(false);
            bttUpdateDspState.setEnabled(false);
        }

        checkX2C();

        // Visibility follows the constructor options only, independent of the enable state.
        tb_DownloadApp.setVisible(allowApplicationDownload);
        tb_Scope.setVisible(allowScope);

        try {
            // Reads state from the target; when disconnected the DSP radios are only cleared and
            // the error and CPU updates return at once.
            updateStatusBar();
        } catch (Exception e) {
            addLogLine("Error updating target state, reason: " + e.getMessage());
        }
    }

    private void disableGui(boolean disable) {
        // Only enable flags change here; the rules that depend on state, such as a binary being
        // set or a model being loaded, come back with updateGui.
        me_File.setEnabled(!disable);
        meX2C.setEnabled(!disable);
        tp_MainMenu.setEnabled(!disable);
        pb_ClearLog.setEnabled(!disable);

        // Re-enabling does not turn the run-state radios back on; updateDspState decides that from
        // the target's state.
        if (disable) {
            rb_Idle.setEnabled(false);
            rb_Init.setEnabled(false);
            rb_RunPowerOn.setEnabled(false);
            rb_RunPowerOff.setEnabled(false);
        }

        tb_Connect.setEnabled(!disable);
        tb_DownloadApp.setEnabled(!disable);
        tb_DownloadSettings.setEnabled(!disable);

        updateGenerateCodeElements(!disable);
        tb_Scope.setEnabled(!disable);
    }

    private void updateGenerateCodeElements(boolean enable) {
        final String baseTooltip = "Generate code";
        tb_GenerateCode.setEnabled(enable);
        mntGenerateCode.setEnabled(enable);
        mntClearBlockCache.setEnabled(enable);

        final String tooltip;
        // A non-null aux model ID blocks code generation with its own tooltip, while Clear Block
        // Cache stays usable.
        if (enable && model != null && model.getAuxModelId() != null) {
            tb_GenerateCode.setEnabled(false);
            mntGenerateCode.setEnabled(false);
            tooltip = "Code generation is not permitted for finalized Models";
        } else {
            tooltip = baseTooltip;
        }

        tb_GenerateCode.setToolTipText(tooltip);
        mntGenerateCode.setToolTipText(tooltip);
        mntClearBlockCache.setToolTipText("<html>Use if Block files changed during " +
                "current session<br>Force Block content to be re-read from disk</html>");
    }

    private void updateLoadSettingsElements(boolean enable) {
        mi_LoadSettings.setEnabled(enable);
    }

    private void initGui() throws Exception {
        setIconImages(Utils.getApplicationIconImages());
    }

    public void addLogLine(String text) {
        // Appends the platform line separator, for example '\n' on Linux and '\r\n' on Windows.
        addLog(text + System.getProperty("line.separator"));
    }

    public void addLog(String text) {
        ta_Log.append(text);
        JScrollBar scrollbar = sp_Log.getVerticalScrollBar();
        // Scrolls to the bottom so the newest line is visible.
        scrollbar.setValue(scrollbar.getMaximum());
        validate();
    }

    private void clearLog() {
        ta_Log.setText("");
        addLogLine("Log cleared");
    }

    public Protocol getProtocol() {
        throw new UnsupportedOperationException("Feature not available in this edition");
    }

    HwInterface getHwInterfaceSelection() {
        return pn_Interface.getHwInterface();
    }

    /**
     * get the connection state
     *
     * @return true if set
     * @deprecated use {@link #isConnected()}
     */
    @Deprecated
    public boolean getConnectionState() {
        return isConnected;
    }

    /**
     * Check connection status of Communicator.
     *
     * @return true if a connection exists
     */
    public boolean isConnected() {
        return isConnected;
    }

    public Model getModel() {
        return this.model;
    }

    /**
     * Set the Model to be used by Communicator. This will replace the current
     * Model.
     *
     * @param model
     *            Model to load
     */
    public void setModel(final Model model) {
        logger.info("Set New Model: Old Model {}, New Model {}", this.model, model);
        String logMsg;

        if (model != null) {
            try {
                logger.debug("Update Parameter ID");
                // Identifiers are updated before the model is accepted; on a conflict the conflict
                // lines are logged and the current model, menus and listeners stay as they were.
                model.updateParameterIdentifiers();
            } catch (Exception e) {
                logger.debug("Static Param ID conflict");
                for (String line : getStaticParameterIdConflictMessage(model)) {
                    addLogLine(line);
                }
                return;
            }
        }
       this.model = model;
       if (this.model == null) {
           mntSaveX2CModel.setEnabled(false);
           updateGenerateCodeElements(false);
       } else {
           mntSaveX2CModel.setEnabled(true);
           updateGenerateCodeElements(true);
       }
       // Model-dependent parts refresh in this order: save menu and generation buttons, scope
       // flag, block tree, then the model listeners.
       updateModelSettings();
       refreshBlockTree();
       for (ModelListener listener : modelListeners) {
           listener.modelChanged(this.model);
       }
       logger.info("Model updated");

       if (this.model == null) {
           logMsg = "Model cleared";
       } else {
           logMsg = "Model set";
       }
       addLogLine(logMsg);
    }

    /**
     * Update the Model and thereby the GUI.
     *
     * @deprecated use {@link #setModel(Model)}
     */
    @Deprecated
    public void updateModel() {
        // Calls setModel again with the current model, which re-checks identifiers and notifies
        // all listeners; with no model it logs 'Model cleared'.
        setModel(model);
    }

    private static String[] getStaticParameterIdConflictMessage(Model model) {
        return ModelUtils.getStaticParameterIdConflictMessage(model);
    }

    private void updateModelSettings() {
        if (model != null) {
            model.setScopeUsed(settings.useScope);
        }
    }

    private void refreshBlockTree() {
        trModel.setModel(new SystemTreeModel(model));
        trModel.setRowHeight(0); // Don't fix row height, since
                                 // modules or blocks can be larger
        checkX2C();
    }

    private void refreshParameterPanel() {
        // All property panels are hidden first so at most one is shown; the first match in the
        // order ControlBlock, Model, IoBlock, XSystem wins, and any other node shows the empty
        // panel.
        pnlModel.setVisible(false);
        pn_BlockProps.setVisible(false);
        pnlEmpty.setVisible(false);
        pnlIoBlock.setVisible(false);
        pnlSystem.setVisible(false);

        // With no model every panel stays hidden.
        if (model != null) {
            // get the selected node from the jtree
            Object selected = trModel.getLastSelectedPathComponent();
            if (selected instanceof ControlBlock) {
                pnlX2CElementProps.setBorder(BorderFactory
                        .createTitledBorder("Block properties"));
                pn_BlockProps.setBlock((ControlBlock) selected);
                pn_BlockProps.setVisible(true);
            } else if (selected instanceof Model) {
                pnlX2CElementProps.setBorder(BorderFactory
                        .createTitledBorder("Model properties"));
                pnlModel.setVisible(true);
                pnlModel.update();
            } else if (selected instanceof IoBlock) {
                pnlX2CElementProps.setBorder(BorderFactory.createTitledBorder("Port properties"));
                pnlIoBlock.setBlock((IoBlock) selected);
                pnlIoBlock.setVisible(true);
            } else if (selected instanceof XSystem) {
                pnlX2CElementProps.setBorder(BorderFactory
                        .createTitledBorder("System properties"));
                pnlSystem.setSystem((XSystem) selected);
                pnlSystem.setVisible(true);
            } else {
                pnlX2CElementProps.setBorder(BorderFactory.createEmptyBorder());
                pnlEmpty.setVisible(true);
            }
        }
        this.validate();
    }

    private void checkX2C() {
        // Return if any Tab is missing
        if (tp_MainMenu.getTabCount() != TAB_COUNT) {
            return;
        }

        boolean enableX2CFunc;

        if (model == null) {
            enableX2CFunc = false;
        } else {
            enableX2CFunc = true;
        }

        try {
            // Scopes need the scope setting, a connection and a model; an exception while updating
            // open scopes disables the button.
            if (settings.useScope && isConnected && model != null) {
                updateScopes();
                tb_Scope.setEnabled(true);
            } else {
                tb_Scope.setEnabled(false);
            }
        } catch (Exception e) {
            tb_Scope.setEnabled(false);
        }

        // Enable/Disable X2C Menu
        tp_MainMenu.setEnabledAt(TAB_INDEX_MODEL, enableX2CFunc);

        // Permanently disable Dashboard
        tp_MainMenu.setEnabledAt(TAB_INDEX_DASHBOARD, false);

        mntSaveX2CModel.setEnabled(enableX2CFunc);

        updateGenerateCodeElements(enableX2CFunc);

        // Downloading all block parameters needs both a model and a connection.
        boolean blockParamOperAllowed = enableX2CFunc && isConnected;
        mntDownloadAllBlocks.setEnabled(blockParamOperAllowed);
        // Permanently disable Upload all Block parameters
        mntUploadAllBlocks.setEnabled(false);
    }

    /**
     * Initialize the LAF for Communicator.
     *
     * @throws Exception
     */
    private void initLookAndFeel() throws Exception {
        // Use the native system LAF
        final String nativeLF = UIManager.getSystemLookAndFeelClassName();
        UIManager.setLookAndFeel(nativeLF);
    }

    private void setTextAreaFont() {
        // Only on Windows does the log switch to 12-point SansSerif; elsewhere it keeps its
        // default font.
        if (System.getProperty("os.name").contains("Windows")) {
            ta_Log.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
    }

    public void setProjectDirectory(File projectDir) throws Exception {
        // A missing path and a path that is a plain file are both rejected, and mProjectDir keeps
        // its old value.
        if (!projectDir.exists() || !projectDir.isDirectory()) {
            throw new Exception("Invalid project directory");
        }
        mProjectDir = projectDir;
    }

    public void setModelPath(File modelPath) {
        this.modelPath = modelPath;
    }

    @Override
    public void finalize() throws Exception {
        closeGui();
    }

    public void bringToFront() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Clears only the ICONIFIED bit and keeps the maximized bits: MAXIMIZED_BOTH |
                // ICONIFIED becomes MAXIMIZED_BOTH, then the window is raised.
                int state = getExtendedState();
                state &= ~Frame.ICONIFIED;
                setExtendedState(state);
                toFront();
            }
        });
    }

    private void setDspState(DspState dspState) {
        try {
            // The radio the user clicked stays selected even if sending fails; the failure is only
            // logged.
            protocol.putDspState(dspState);
        } catch (Exception ex) {
            addLogLine("Setting DSP state to " + dspState + " failed");
        }
    }

    private void logDeviceInfo() {
        // Called in handleConnection's done() right after a successful connect, so it runs on the
        // EDT.
        final DeviceInfo devInfo = protocol.getDeviceInfoData();
        final ProcessorInfo targetInfo = protocol.getProcessorInfoData();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Dates print as 'yyyy-MM-dd HH:mm'.
        String bootloaderDate = sdf.format(devInfo.getBootloaderCalendar().getTime());

        addLogLine("*** DEVICE INFO ***");
        addLog("Target: ");

        try {
            addLogLine(targetInfo.getType());
        } catch (Exception e) {
            addLogLine(e.getMessage());
        }

        addLogLine("Bootloader date/time: " + bootloaderDate);

        int bootloaderVersion = devInfo.getBootloaderVersion();
        addLogLine("Bootloader version: " + bootloaderVersion);

        // Any version other than 6 triggers the hint, newer ones included.
        if (bootloaderVersion != BOOTLOADER_VERSION) {
            addLogLine("* Outdated Bootloader version - Please consider updating");
        }

        Calendar appCal = devInfo.getApplicationCalendar();

        final String strDate;
        final String strVersion;

        // Without an application calendar, both date and version print as '-----'.
        if (appCal == null) {
            strDate = ("-----");
            strVersion = strDate;
        } else {
            strDate = sdf.format(appCal.getTime());
            strVersion = String.valueOf(devInfo.getApplicationVersion());
        }

        addLogLine("Application date/time: " + strDate);
        addLogLine("Application version: " + strVersion);
    }

    /**
     * Set the application binary. The binary actually is a HexFile, i.e.
     * following a certain format like S-Records or Intel HEX. This method does
     * not flash the application, but just sets it as file to be flashed.
     *
     * @param appBinary
     *            application binary
     * @see Protocol#flashApplication(HexFile)
     */
    protected void setApplicatinBinary(File appBinary) {
        this.appBinary = appBinary;
    }

    /**
     * Set the application map file. It is used for address resolution of
     * symbols. This method just sets the file.
     *
     * @param appMap
     *            application MAP file
     */
    protected void setApplicationMapFile(File appMap) {
        // MapFileChecker compares the new file's timestamp with the last one it saw and notifies
        // the listeners when they differ.
        this.appMap = appMap;
    }

    /**
     *
     * @return the current application binary, or null if not defined
     */
    protected File getApplicationBinary() {
        return appBinary;
    }

    /**
     *
     * @return the current application MAP file, or null if not defined
     */
    protected File getApplicationMapFile() {
        return appMap;
    }

    /**
     *
     * @return the current Dashboard config file, or null if not defined
     */
    protected File getDashboardFile() {
        return dashboardFile;
    }

    /**
     * MapFile change listener
     */
    interface MapFileListener extends EventListener {

        /**
         * This method gets called whenever the MAP file for the current
         * application changes.
         *
         * @param mapFile
         *            MAP file which changed
         */
        void fileChanged(File mapFile);
    }

    // Polls the MAP file's modification time once per second until the frame is disposed. The
    // field starts at 0, so the first existing file triggers one notification, while a
    // lastModified of 0 for a missing file is skipped. Changes are reported on the EDT as a log
    // line, then checkX2C, then each MapFileListener.
    private class MapFileChecker implements Runnable {

        private long timeStamp;

        @Override
        public void run() {
            // loop while frame is open
            while (Communicator.this.isDisplayable()) {
                if (appMap != null) {
                    long timeStamp = appMap.lastModified();
                    if (timeStamp != 0) {
                        if (this.timeStamp != timeStamp) {
                            this.timeStamp = timeStamp;

                            // File changed - Write message
                            final File changedMap = appMap;
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    addLogLine("MAP file changed - Block addresses updated");
                                    checkX2C();
                                    for (MapFileListener mapFileListener : mapFileListeners) {
                                        mapFileListener.fileChanged(changedMap);
                                    }
                                }
                            });
                        }
                    }
                }
                try {
                    // Interrupts are only logged, so polling continues until the frame is
                    // disposed.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.warn(e);
                } catch (Exception e) {
                    logger.warn(e);
                }
            }
        }
    }

    /**
     * A connection listener, that is notified when a connection is
     * established or closed.
     *
     * @see Communicator#addConnectionListener(ConnectionListener)
     */
    interface ConnectionListener extends EventListener {

        /**
         * A new connection was established.
         *
         * @param protocol
         *            {@link Protocol} established by this connection
         */
        void connected(Protocol protocol);

        /**
         * A connection was closed.
         *
         * @param protocol
         *            {@link Protocol} previously used for the closed connection
         */
        void disconnected(Protocol protocol);
    }

    /**
     * ModelFile change listener
     *
     */
    interface ModelListener extends EventListener {

        /**
         * This method gets called whenever a model was loaded or cleared in the
         * Communicator.
         *
         * @param model
         *            Current model (null if cleared)
         */
        void modelChanged(Model model);
    }

    /**
     * Listener to be notified when Block data changed in Communicator.
     *
     * @see #modelDataChanged()
     */
    interface ModelDataListener extends EventListener {

        /**
         * This method is called whenever Block parameter data in the Communicator
         * is modified, e.g. after uploading all Block parameters.
         */
        void modelDataChanged();
    }

    /**
     * @deprecated Use {@link DashboardListener}
     */
    @Deprecated
    public interface UPCFileListener extends DashboardListener {
        @Override
        void fileChanged(File file);
    }

    /**
     * Component change listener for current dashboard config file in Communicator.
     */
    interface DashboardListener extends EventListener {

        /**
         * This method gets called whenever a new Dashboard config file is loaded.
         *
         * @param file
         *            new Dashboard config file
         */
        void fileChanged(File file);

    }

    /**
     * Update message scope list
     *
     * @throws Exception
     */
    private void updateScopes() throws Exception {
        // Iterator.remove drops closed scopes during the walk without a
        // ConcurrentModificationException; visible ones are refreshed.
        Iterator<ScopeGui> iterator = scopes.iterator();
        while (iterator.hasNext()) {
            ScopeGui scope = iterator.next();
            if (scope.isVisible()) {
                scope.update();
            } else {
                iterator.remove();
            }
        }
    }

    private ImageIcon getToolbarIcon(String name) {
        String fileName = name + ".png";
        // Example: 'Com_Connected_24' loads ICONDIR followed by 'Com_Connected_24.png' from the
        // classpath.
        ImageIcon srcIcon = new ImageIcon(Communicator.class.getResource(ICONDIR + fileName));
        Image srcImg = srcIcon.getImage();
        ImageIcon newIcon = new ImageIcon(srcImg);
        return newIcon;
    }

    private void loadDashboardConfig() {
        JFileChooser chooser;

        if (dashboardFile != null) {
            chooser = new JFileChooser(this.dashboardFile);
        } else {
            chooser = new JFileChooser(".");
        }

        for (;;) {
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            if (chooser.getSelectedFile().exists() &&
                    chooser.accept(chooser.getSelectedFile())) {
                break;
            }
        }

        try {
            File selectedFile = chooser.getSelectedFile();
            ConfigReader configReader = new ConfigReader(selectedFile);
            File modelFile = configReader.getModelFile();
            if (modelFile != null) {
                String modelFilename = modelFile.getAbsolutePath();
                Model model = new Model();
                model.readFromXml(modelFilename);
                setModel(model);
                this.modelFile = new File(modelFilename);
                addLogLine("Dashboard File: Replaced current Model by " + modelFilename);
            }
            if (model == null) {
                addLogLine("No valid Model available, skipped loading Dashboard data");
                return;
            }

            configReader.readItems(model);
            List<Element> elements = configReader.getElements();
            if (!elements.isEmpty()) {
                pnlElements.clearElements();
                for (Element element : elements) {
                    pnlElements.addElement(element);
                }
                addLogLine("Dashboard File: OK");
            } else {
                addLogLine("Dashboard File: No valid entries found");
            }

            dashboardFile = selectedFile;

            for (DashboardListener listener : dashboardConfigListeners) {
                listener.fileChanged(selectedFile);
            }
        } catch (Exception e) {
            addLogLine("Dashboard File: Error: " + e.getMessage());
        }
    }

    private void clearDashboardConfig() {
        pnlElements.clearElements();
        dashboardFile = null;
    }

    private void clearModel() {
        modelFile = null;
        setModel(null);
    }

    private JMenu createWindowMenu() {
        JMenu mnWindow = new JMenu("Window");
        JMenu mnStyle = (JMenu) mnWindow.add(new JMenu("Style"));

        bgWindowStyles = new ButtonGroup();

        for (UIManager.LookAndFeelInfo lfInfo : UIManager.getInstalledLookAndFeels()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) mnStyle.add(
                    new JRadioButtonMenuItem(lfInfo.getName()));
            // The action command holds the look and feel class name used by the listener; the item
            // text is its display name.
            item.setActionCommand(lfInfo.getClassName());
            bgWindowStyles.add(item);
            // Marks the style in use when the menu is built, the system style set by
            // initLookAndFeel.
            if (lfInfo.getName().equals(UIManager.getLookAndFeel().getName())) {
                item.setSelected(true);
            }

            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    JRadioButtonMenuItem src = (JRadioButtonMenuItem) e.getSource();
                    try {
                        // After a switch, the frame, the block tree and every scope are updated to
                        // the new style.
                        UIManager.setLookAndFeel(src.getActionCommand());
                        SwingUtilities.updateComponentTreeUI(Communicator.this);
                        refreshBlockTree();
                        for (ScopeGui scope : scopes) {
                            SwingUtilities.updateComponentTreeUI(scope);
                        }
                    } catch (Exception ex) {
                        logger.error("Error selecting Look And Feel style {}", src.getText());
                        addLogLine(String.format("Error selecting Look and Feel style %s",
                                src.getText()));
                    }
                }
            });
        }

        return mnWindow;
    }

    /**
     * Update the Window->Style->* menus in the Graphical User Interface.
     */
    private void updateWindowStyleMenu() {
        AbstractButton bttn;
        // Matches by display name, as createWindowMenu labels the items; loadConfig calls this
        // after applying a saved style.
        final Enumeration<AbstractButton> elems = bgWindowStyles.getElements();

        while (elems.hasMoreElements()) {
            bttn = elems.nextElement();
            if (bttn.getText().equals(UIManager.getLookAndFeel().getName())) {
                bttn.setSelected(true);
                break;
            }
        }
    }

    /**
     * Check if Model identifiers match, i.e. the current Model is most likely
     * compatible with the Target Application.
     */
    private void checkModelIdentifiers() {
        if ((targetModelId == null) || (localModelId == null)) {
            return; // No model ID available - not supported or model
                    // cleared
        }

        // The target may carry either the model's own ID or its aux ID. Example: target 0x1A,
        // model 0x2B, aux 0x1A counts as a match; target 0x1A, model 0x2B, no aux logs a mismatch
        // and, if the setting allows, shows the warning.
        if (!targetModelId.equals(localModelId) && !targetModelId.equals(localAuxModelId)) {
            logger.warn("Model ID mismatch: Target = 0x{} | Model = 0x{} | Aux = {}",
                    Long.toHexString(targetModelId.longValue()), Long.toHexString(localModelId.longValue()),
                    localAuxModelId == null ? "None" : "0x" + Long.toHexString(localAuxModelId.longValue()));
            final String commonErrMsg = "Target Model and Communicator Model do not match";
            addLogLine("*** " + commonErrMsg);
            if (settings.showModelIdWarning) {
                JOptionPane.showMessageDialog(this, commonErrMsg + ".\n"
                        + "Problems may occur when up- or downloading Block parameters or when using the Scope.\n"
                        + "\n" + "Possible solutions to solve this issue:\n"
                        + "- Update the Application of the connected target\n"
                        + "- Verify that the correct Model is used\n" + "\n"
                        + "This warning can be disabled in the Communicator settings.",
                        "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private void showInitError(final int errorCode) {
        Component parent;
        // Before the window is shown, the frame's parent is used as dialog owner instead of the
        // frame itself.
        if (isVisible()) {
            parent = this;
        } else {
            parent = getParent();
        }
        // The code is shown as 8 hex digits, so 4098 prints as 0x00001002.
        JOptionPane.showMessageDialog(parent,
                String.format("Initialization error 0x%08X.\nThe Application will now exit.", errorCode),
                "Communicator Startup Error", JOptionPane.ERROR_MESSAGE);
    }

    private synchronized void updateInitState(int initState) {
        // Avoid overwriting INITSTATE_FAILED flag already set by the EDT
        if (initState == INITSTATE_FAILED || this.initState == INITSTATE_IN_PROGRESS) {
            // Example: an EDT failure stores FAILED; a later COMPLETE from loadConfig's done()
            // finds the state no longer IN_PROGRESS and is dropped.
            this.initState = initState;
        }
    }

    private void logInitError(int initErr, Exception e) {
        // The numeric code and the environment are logged first, then the stack trace.
        logger.error("Init Error: {} | Environment: {}", initErr, LogUtils.getEnvironment());
        logger.catching(Level.ERROR, e);
    }
}
