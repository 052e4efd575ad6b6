/*
 * Builds and runs the Swing window for a Scope: a vertical split with the plot on top and the
 * sample, trigger and channel configuration panes below, plus File, Data and Plot menus. The
 * constructor moves all building onto the event dispatch thread. There the saved configuration is
 * loaded first, so the plot type and window geometry are known before drawGui and addMenuBar
 * create the components, and the geometry is applied after pack. The panes talk through listeners:
 * channel changes refresh sample control and the plot, and sampling errors raise an error dialog.
 * Settings are kept as one XML document holding the window geometry, the plot type and the Scope's
 * own settings; it is written on close and read at startup or from the Load settings menu.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.channelconfig.ChannelConfigPane;
import at.lcm.x2c.gui.scope.plotview.PlotType;
import at.lcm.x2c.gui.scope.plotview.PlotViewPane;
import at.lcm.x2c.gui.scope.samplecontrol.SampleControlPane;
import at.lcm.x2c.gui.scope.samplecontrol.SampleListener;
import at.lcm.x2c.gui.scope.triggerconfig.TrgConfigPane;
import at.lcm.x2c.gui.utils.GuiUtils;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements the GUI of the Scope.
 */
public class ScopeGui extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger();
    
    /**
     * Description and suffix shared by the Load settings and Save settings file filters; a chosen
     * name without this suffix gets it appended.
     */
    private static final String CONFIGFILE_DESCRIPTION = "Scope GUI Configuration";
    private static final String CONFIGFILE_SUFFIX = "xml";
    /**
     * Relative path, so the default configuration is read and written in the process's working
     * directory.
     */
    private static final String XML_FILENAME = "ScopeGuiConfig.xml";
    /**
     * The root element carries the window geometry as attributes; the PlotType element and the
     * Scope's own settings follow inside it.
     */
    private static final String XML_ROOT_ELEMENT = "ScopeGui";
    private static final String XML_WINDOW_HEIGHT = "WindowHeight";
    private static final String XML_WINDOW_WIDTH = "WindowWidth";
    private static final String XML_DIVIDER_LOCATION = "DividerLocation";
    private static final String XML_WINDOW_POS_X = "WindowPosX";
    private static final String XML_WINDOW_POS_Y = "WindowPosY";
    private static final String XML_PLOT_TYPE = "PlotType";
    
    private Scope scope;

    private JSplitPane parentPane;
    private PlotViewPane plotView;
    private ChannelConfigPane channelConfig;
    private TrgConfigPane trgConfig;
    private SampleControlPane sampleControl;
    /**
     * Window geometry last read from a configuration file; all zeros until a file with a root
     * element is loaded, which makes updateComponentLayout center the window instead.
     */
    private ComponentParameters xmlLayout;

    /**
     * Created in addMenuBar, so they are null while the startup load runs; loadXML only touches
     * them when asked to update the GUI.
     */
    private JCheckBoxMenuItem cmiStep;
    private JCheckBoxMenuItem cmiLine;
    private JCheckBoxMenuItem cmiDots;

    /**
     * Used when no configuration file names a valid plot type.
     */
    private PlotType plotType = PlotType.STEP;
    
    /**
     * Gives every instance a non-null, all-zero layout so updateComponentLayout works even when no
     * configuration file exists.
     */
    private ScopeGui(){
        xmlLayout = new ComponentParameters();
    }

    public ScopeGui(final Scope scope) {
        this();
        this.scope = scope;
        // All Swing work runs later on the event dispatch thread, so the constructor returns
        // before any component exists; only scope is set immediately.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                setTitle("Scope - X2C " + Version.EDITION + " Edition");

                try {
                    // Loaded before drawGui so the stored plot type reaches PlotViewPane, and
                    // before updateComponentLayout so the stored geometry is available.
                    loadXML();
                } catch(Exception e) {
                    // An unreadable or broken file is only logged; the window still opens with
                    // whatever layout was parsed before the failure, or with the zeros from the
                    // private constructor.
                    logger.catching(Level.WARN, e);
                }
                
                drawGui();
                addMenuBar();
                
                // A sample time of exactly 0.0 is reported to the user but does not stop the
                // window from opening.
                if (ScopeGui.this.scope.getModel().getSampleTime() == 0.0) {
                    JOptionPane.showMessageDialog(ScopeGui.this,
                            "WARNING: Model has no sampling time", "Warning",
                            JOptionPane.WARNING_MESSAGE);
                }

                // pack sets the packed size first; updateComponentLayout then overrides size,
                // divider and position with the stored values when they are usable.
                pack();
                updateComponentLayout();

                setVisible(true);
            }
        });
    }

    public Scope getScope() {
        return scope;
    }

    /*
     * Initialize the components and arrange them inside a panel.
     */
    private void drawGui() {
        JPanel bottomPane;

        try {
            setIconImages(Utils.getApplicationIconImages());
            parentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            // Built with the current plotType, which at startup may already come from the
            // configuration file.
            plotView = new PlotViewPane(scope, plotType);

            channelConfig = new ChannelConfigPane(scope, 8);
            channelConfig.setBorder(BorderFactory
                    .createTitledBorder("Channel Configuration"));
            // A channel change can alter what is sampled and drawn, so both the sample/timing pane
            // and the plot are refreshed; sampleControl is assigned further down, which works
            // because the listener only runs after drawGui has finished.
            channelConfig.addUpdatePlotListener(new ChannelConfigPane.ChannelConfigListener() {
                @Override
                public void configChanged(int chanId) {
                    sampleControl.updateGui();
                    plotView.update();
                }
            });

            trgConfig = new TrgConfigPane(scope);
            trgConfig.setBorder(BorderFactory
                    .createTitledBorder("Trigger Configuration"));

            sampleControl = new SampleControlPane(scope);
            sampleControl.setBorder(BorderFactory
                    .createTitledBorder("Sample/Timing Info"));
            sampleControl.addSampleListener(new SampleListener() {
                
                @Override
                public void sampleError(String message) {
                    // Restores and raises the window first so the error dialog is not hidden
                    // behind other windows or inside a minimized frame.
                    bringToFront();
                    JOptionPane.showMessageDialog(ScopeGui.this, message, "Error", JOptionPane.ERROR_MESSAGE);
                }
                
                @Override
                public void sampleDone() { }
                
                @Override
                public void sampleAborted() { }

                @Override
                public void sampleStarted() {
                    // Each new sampling run restarts the plot's sample count.
                    plotView.resetSampleCounter();
                }
            });

            parentPane.setTopComponent(plotView);
            bottomPane = new JPanel(new MigLayout("flowy, fill"));
            bottomPane.setLayout(new MigLayout("flowy, fill"));
            bottomPane.add(sampleControl, "grow");
            bottomPane.add(trgConfig, "grow, wrap");
            // With flowy the components fill columns top to bottom: sampleControl and trgConfig
            // stack in the first column, wrap starts a second column, and channelConfig spans both
            // rows there.
            bottomPane.add(channelConfig, "grow, spany 2");
            // The scroll pane keeps the configuration panes reachable when the divider leaves them
            // little height.
            parentPane.setBottomComponent(new JScrollPane(bottomPane));
            // override default close operation, shutdown properly
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // Because closing now does nothing by default, this listener is the only path from the
            // window's close button to close(), which stops sampling and saves the configuration.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent ev) {
                    close();
                }
            });
            
            add(parentPane);
        } catch (IOException ioe) {
            // Failures are logged and not rethrown, so the constructor's Runnable carries on with
            // addMenuBar and pack.
            logger.catching(Level.ERROR, ioe);
        } catch (Exception e) {
            logger.catching(Level.ERROR, e);
        }
    }
    
    private void addMenuBar() {
        JMenuBar menubar = new JMenuBar();
        JMenu me_File = new JMenu("File");
        JMenu me_Data = new JMenu("Data");
        JMenu mePlot = new JMenu("Plot");

        JMenuItem mntLoadSettings = new JMenuItem("Load settings");
        mntLoadSettings.addActionListener(new ActionListener() { // Load settings
            @Override
            public void actionPerformed(ActionEvent e) {
                // Starts in the working directory and offers only files matching the settings
                // filter.
                JFileChooser chooser = new JFileChooser(".");
                // select only xml-files
                FileNameExtensionFilter filter = new FileNameExtensionFilter(CONFIGFILE_DESCRIPTION, CONFIGFILE_SUFFIX);
                chooser.setFileFilter(filter);
                chooser.setAcceptAllFileFilterUsed(false);
                int returnVal = chooser.showOpenDialog(ScopeGui.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File loadFile;
                    
                    // accept is false when the chosen name lacks the suffix, e.g. typing
                    // "mysettings" yields "mysettings.xml".
                    if(chooser.accept(chooser.getSelectedFile())) {
                        loadFile = chooser.getSelectedFile();
                    }else{
                        loadFile = new File(chooser.getSelectedFile() + "." + CONFIGFILE_SUFFIX);
                    }

                    try {
                        // This overload refreshes all panes, the menu checkmarks, the layout and
                        // the plot after the file is parsed.
                        loadXML(loadFile);
                    } catch (Exception ex) {
                        // Every exception from loading, whatever its cause, produces this one
                        // message.
                        String msg = new String("Error loading settings from file.\n" +
                                "Possible reasons:\n" +
                                "- Not a valid settings file\n" +
                                "- X2C Model in settings file does not match the currently loaded Model");
                        JOptionPane.showMessageDialog(ScopeGui.this, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        JMenuItem mntSaveSettings = new JMenuItem("Save settings");
        mntSaveSettings.addActionListener(new ActionListener() { // Save settings
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(".");
                // select only xml-files
                FileNameExtensionFilter filter = new FileNameExtensionFilter(CONFIGFILE_DESCRIPTION, CONFIGFILE_SUFFIX);
                chooser.setFileFilter(filter);
                chooser.setAcceptAllFileFilterUsed(false);
                int returnVal = chooser.showSaveDialog(ScopeGui.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File saveFile;
                    
                    if(chooser.accept(chooser.getSelectedFile())) {
                        saveFile = chooser.getSelectedFile();
                    }else{
                        saveFile = new File(chooser.getSelectedFile() + "." + CONFIGFILE_SUFFIX);
                    }

                    try {
                        // Writes geometry, plot type and Scope settings to the chosen file; the
                        // default configuration file is left untouched.
                        saveXML(saveFile);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(ScopeGui.this, "Error saving settings", "ERROR", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        // Hands the path straight to the Scope, so this file holds no window geometry and no plot
        // type.
        JMenuItem mntSaveScopeSettings = new JMenuItem("Save settings (Scope only)");
        mntSaveScopeSettings.setToolTipText("<html>Writes Scope settings <b>without Scope GUI elements</b> to a file</html>");
        mntSaveScopeSettings.addActionListener(new ActionListener() { // Save settings
            @Override
            public void actionPerformed(ActionEvent e) {
                String scopeConfigSuffix = "xml";
                JFileChooser chooser = new JFileChooser(".");
                // select only xml-files
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Scope configuration", scopeConfigSuffix);
                chooser.setFileFilter(filter);
                chooser.setAcceptAllFileFilterUsed(false);
                int returnVal = chooser.showSaveDialog(ScopeGui.this);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File saveFile;
                    
                    if(chooser.accept(chooser.getSelectedFile())) {
                        saveFile = chooser.getSelectedFile();
                    }else{
                        saveFile = new File(chooser.getSelectedFile() + "." + scopeConfigSuffix);
                    }

                    try {
                        scope.saveXML(saveFile.getAbsolutePath());
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(ScopeGui.this, "Error saving settings", "ERROR", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        JMenuItem mi_Close = new JMenuItem("Close");
        mi_Close.addActionListener(new ActionListener() { // Close
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        JMenu me_Export = new JMenu("Export");

        JMenuItem mi_ExportMatlab = new JMenuItem("Matlab");
        mi_ExportMatlab.setToolTipText("Exports data to Matlab script");
        mi_ExportMatlab.addActionListener(new ActionListener() { //Save Data Matlab
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Returns null on cancel; the name is used both as the export name and, with
                    // "_var" appended, as the second name argument.
                    String varName = JOptionPane.showInputDialog(
                            "File-/Variable name:", "data");

                    // Cancel or an empty name ends the action silently, with no export.
                    if (varName == null || varName.isEmpty())
                        return;

                    // Written into the working directory; with the default "data" the arguments
                    // are "data" and "data_var".
                    scope.export(Scope.ExportLanguage.MATLAB, new File("."), varName,
                            varName + "_var");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ScopeGui.this,
                            "Error writing data file", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JMenuItem mi_ExportScilab = new JMenuItem("Scilab");
        mi_ExportScilab.setToolTipText("Exports data to Scilab script");
        mi_ExportScilab.addActionListener(new ActionListener() { //Save Data Scilab
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    String varName = JOptionPane.showInputDialog(
                            "File-/Variable name:", "data");

                    if (varName == null || varName.isEmpty())
                        return;

                    scope.export(Scope.ExportLanguage.SCILAB, new File("."), varName,
                            varName + "_var");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ScopeGui.this,
                            "Error writing data file", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Plot-Type
        JMenu mePlotType = new JMenu("Type");

        // All three start unchecked; updatePlotTypeMenuItems at the end of addMenuBar checks the
        // one matching plotType.
        cmiStep = new JCheckBoxMenuItem("Step", false);
        cmiStep.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each plot type item sets the field, re-syncs the checkmarks so exactly one stays
                // checked, like a radio group, and redraws the plot.
                plotType = PlotType.STEP;
                updatePlotTypeMenuItems();
                plotView.updatePlotType(plotType);
            }
        });

        cmiLine = new JCheckBoxMenuItem("Line", false);
        cmiLine.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                plotType = PlotType.LINE;
                updatePlotTypeMenuItems();
                plotView.updatePlotType(plotType);
            }
        });
        
        cmiDots = new JCheckBoxMenuItem("Dots", false);
        cmiDots.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                plotType = PlotType.DOTS;
                updatePlotTypeMenuItems();
                plotView.updatePlotType(plotType);
            }
        });

        mePlotType.add(cmiStep);
        mePlotType.add(cmiDots);
        mePlotType.add(cmiLine);

        mePlot.add(mePlotType);

        me_File.add(mntLoadSettings);
        me_File.add(mntSaveSettings);
        me_File.addSeparator();
        me_File.add(mntSaveScopeSettings);
        me_File.addSeparator();
        me_File.add(mi_Close);

        me_Data.add(me_Export);

        me_Export.add(mi_ExportMatlab);
        me_Export.add(mi_ExportScilab);

        menubar.add(me_File);
        menubar.add(me_Data);
        menubar.add(mePlot);

        setJMenuBar(menubar);

        // Needed because the items were created unchecked; this checks the item for the plot type
        // loaded from the configuration or for the STEP default.
        updatePlotTypeMenuItems();
    }

    /**
     * Updates the plot type check box menu items based on the current plot type
     */
    private void updatePlotTypeMenuItems() {
        // The switch overwrites all three values for every known plot type; the values read here
        // are kept only when plotType matches no case.
        boolean isStepActive = cmiStep.isSelected();
        boolean isLineActive = cmiLine.isSelected();
        boolean isDotsActive = cmiLine.isSelected();

        switch (plotType) {
        case STEP:
            isStepActive = true;
            isLineActive = false;
            isDotsActive = false;
            break;

        case LINE:
            isStepActive = false;
            isLineActive = true;
            isDotsActive = false;
            break;
            
        case DOTS:
            isStepActive = false;
            isLineActive = false;
            isDotsActive = true;
            break;

        default:
            logger.warn("Invalid plot type '{}'", plotType.toString());
            break;
        }

        cmiStep.setSelected(isStepActive);
        cmiLine.setSelected(isLineActive);
        cmiDots.setSelected(isDotsActive);
    }

    /**
     * Handle window close event.
     */
    public void close() {
        // Sampling stops and the configuration goes to the default file, so the next start
        // restores this layout; a failure in either step is printed and the window still closes.
        try {
            scope.stopSampling();
            saveXML();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setVisible(false);
        dispose();
    }

    /**
     * Update function to be invoked from the Scope instance
     * 
     * @throws Exception
     */
    public void update() throws Exception {
        scope.update();
    }
    
    private void saveXML() throws IOException, XMLStreamException, Exception {
        // Target of the automatic save on close and of the migration in loadXML().
        saveXML(new File(XML_FILENAME));
    }

    private void saveXML(File file) throws IOException, XMLStreamException, Exception {
        // The stream is opened before the try, so a file that cannot be created throws
        // FileNotFoundException with nothing to close.
        FileOutputStream fileOutStream = new FileOutputStream(file);
        try {
        // The writer emits no indentation or line breaks, so the events in the file follow each
        // other directly, matching the single next() steps in loadXML.
        XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(fileOutStream, "utf-8");

        xmlWriter.writeStartDocument("utf-8", "1.0");
        xmlWriter.writeStartElement(XML_ROOT_ELEMENT);

        // Window layout
        Dimension size = getSize();
        xmlWriter.writeAttribute(XML_WINDOW_HEIGHT,
                Integer.toString(size.height));
        xmlWriter.writeAttribute(XML_WINDOW_WIDTH,
                Integer.toString(size.width));
        // parentPane is null when this runs before drawGui, as in the migration save during the
        // startup load; the divider is then written as 0.
        xmlWriter.writeAttribute(XML_DIVIDER_LOCATION,
                Integer.toString(parentPane != null ? parentPane.getDividerLocation() : 0));
        // Get the upper left corner locations
        Point location = isShowing() ? getLocationOnScreen().getLocation() : getLocation();
        // getLocationOnScreen throws IllegalComponentStateException for a frame that is not
        // showing, hence the fallback to getLocation.
        xmlWriter.writeAttribute(XML_WINDOW_POS_X,
                Integer.toString(location.x));
        xmlWriter.writeAttribute(XML_WINDOW_POS_Y,
                Integer.toString(location.y));
        
        // Plot Type
        xmlWriter.writeStartElement(XML_PLOT_TYPE);
        // Stored via toString and read back with PlotType.valueOf, so the two must match for the
        // value to round-trip.
        xmlWriter.writeCharacters(plotType.toString());
        xmlWriter.writeEndElement(); // Plot Type

        // Scope settings
        scope.saveXML(xmlWriter);
        
        // Closes the root after the Scope has written its own elements inside it.
        xmlWriter.writeEndElement();
        xmlWriter.close();
        } finally {
            // XMLStreamWriter.close does not close the underlying stream, so it is closed here,
            // also when writing fails.
            fileOutStream.close();
        }
    }

    /**
     * Startup load without a GUI refresh: it prefers the new file and otherwise migrates an old
     * ScopeConfig.xml from the working directory; with neither file present, nothing happens and
     * the defaults stay.
     */
    private void loadXML() throws IOException, XMLStreamException, Exception {
        File config = new File(XML_FILENAME);
        
        if(config.exists()){ // Read xml-Config
            // Avoid Gui update
            loadXML(config, false);
        }else{ // Read old ScopeConfig.xml
            File oldScopeConfig = new File("ScopeConfig.xml");
            if(oldScopeConfig.exists()){
                loadXML(oldScopeConfig, false);
                // Save new config file
                saveXML();
                oldScopeConfig.delete();
            }
        }
        
    }
    
    private void loadXML(File file) throws Exception {
        // Menu loads refresh the GUI, since the panes already exist by then.
        loadXML(file, true);
    }
    
    private void loadXML(File file, boolean updateGui) throws Exception {
        // Opened outside the try, so a missing file throws before any cleanup is needed.
        BufferedInputStream bufInStream = new BufferedInputStream(new FileInputStream(file));
        XMLStreamReader xmlReader;
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Settings files need no DTDs or external entities
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlReader = inputFactory.createXMLStreamReader(bufInStream, "utf-8");
        } catch (Exception e) {
            // Closes the stream when the factory or reader cannot be created, then rethrows.
            bufInStream.close();
            throw e;
        }
        // Parsing errors are held and rethrown only after the reader and stream are closed, so the
        // file is closed before the error surfaces.
        Exception loadException = null;
        // Shadows the field: the parsed value is applied only after parsing succeeded, so a failed
        // load leaves the current plot type unchanged.
        PlotType plotType = null;
        
        try {
            int xmlWindowWidth, xmlWindowHeight, xmlDividerPosition, xmlWindowPosX, xmlWindowPosY;
            // Moves from START_DOCUMENT to the first event, which for files from saveXML is the
            // root element.
            xmlReader.next();
            
            // Window layout
            if(xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_ROOT_ELEMENT)){
                // A missing or non-numeric attribute makes Integer.valueOf throw
                // NumberFormatException, which fails the whole load.
                xmlWindowWidth = Integer.valueOf(xmlReader.getAttributeValue(null, XML_WINDOW_WIDTH));
                xmlWindowHeight = Integer.valueOf(xmlReader.getAttributeValue(null, XML_WINDOW_HEIGHT));
                xmlDividerPosition = Integer.valueOf(xmlReader.getAttributeValue(null, XML_DIVIDER_LOCATION));
                xmlWindowPosX = Integer.valueOf(xmlReader.getAttributeValue(null, XML_WINDOW_POS_X));
                xmlWindowPosY = Integer.valueOf(xmlReader.getAttributeValue(null, XML_WINDOW_POS_Y));
            }else{
                // Without the root element all layout values are zero, which updateComponentLayout
                // treats as no stored layout and centers the window.
                xmlWindowWidth = 0;
                xmlWindowHeight = 0;
                xmlDividerPosition = 0;
                xmlWindowPosX = 0;
                xmlWindowPosY = 0;
            }
            xmlLayout = new ComponentParameters(xmlWindowWidth, xmlWindowHeight, xmlDividerPosition, xmlWindowPosX, xmlWindowPosY);
            
            // Plot Type
            xmlReader.next();
            if(xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_PLOT_TYPE)){
                // Moves onto the element's text, e.g. STEP.
                xmlReader.next();
                String strPlotType = xmlReader.getText();
                
                try{
                    plotType = PlotType.valueOf(strPlotType);
                }catch(IllegalArgumentException e){
                    logger.warn("Invalid plot type '{}' in config file", strPlotType);
                    // An unknown value keeps the current plot type instead of failing the load.
                    plotType = null; // Use default
                }
                // Steps past the text and the PlotType end tag, so the Scope's reader starts at
                // the event after it.
                xmlReader.next();
                xmlReader.next();
            }

            // The Scope reads its settings from the same stream, continuing where the GUI part
            // stopped.
            scope.loadXML(xmlReader);
        } catch (Exception e) {
            loadException = e;
        }
        xmlReader.close();
        bufInStream.close();
        if (loadException != null)
            throw loadException;
        
        if (plotType != null) {
            this.plotType = plotType;
            // During startup the menu items don't exist yet, so only the field is set and drawGui
            // and addMenuBar pick it up.
            if (updateGui)
                updatePlotTypeMenuItems();
        }
        if (updateGui) {
            // Each pane re-reads the Scope state just loaded; the stored geometry and plot type
            // are applied after that.
            trgConfig.updateGui();
            channelConfig.updateGui();
            sampleControl.updateGui();
            updateComponentLayout();
            
            // Update plot parameters
            plotView.updatePlotType(this.plotType);
        }
    }

    /**
     * Uses the stored geometry when it is on screen and non-zero; otherwise keeps the packed size
     * and centers the window.
     */
    private void updateComponentLayout() {
        // Check if window is off-screen
        if(GuiUtils.isOffscreen(xmlLayout.windowPosX, xmlLayout.windowPosY, xmlLayout.windowWidth, xmlLayout.windowHeight) || xmlLayout.windowWidth == 0 || xmlLayout.windowHeight == 0){

            // Split the space evenly and center the window
            parentPane.setResizeWeight(0.5d);
            // getParent of a top-level frame is null, so the window is centered on the screen.
            setLocationRelativeTo(getParent());
            return;
        }
        
        // Gui is not off-screen
        setSize(xmlLayout.windowWidth, xmlLayout.windowHeight);
        // Set as an absolute pixel location, unlike the proportional resize weight in the fallback
        // branch.
        parentPane.setDividerLocation(xmlLayout.dividerPosition);
        setLocation(xmlLayout.windowPosX, xmlLayout.windowPosY);
    }
    
    /**
     * Window size, divider position and upper-left corner as read from the configuration; a zero
     * width or height marks the layout as unusable.
     */
    private class ComponentParameters {
        private int windowWidth;
        private int windowHeight;
        private int dividerPosition;
        private int windowPosX;
        private int windowPosY;
        
        ComponentParameters(){
            this.windowWidth = 0;
            this.windowHeight = 0;
            this.dividerPosition = 0;
            this.windowPosX = 0;
            this.windowPosY = 0;
        }
        
        ComponentParameters(int windowWidth, int windowHeight, int dividerPosition, int windowPosX, int windowPosY){
            this.windowWidth = windowWidth;
            this.windowHeight = windowHeight;
            this.dividerPosition = dividerPosition;
            this.windowPosX = windowPosX;
            this.windowPosY = windowPosY;
        }
    }
    
    private void bringToFront() {
        // Restore the window if it is minimized
        int state = getExtendedState();

        // Clears only the ICONIFIED bit, so a window that was maximized before minimizing comes
        // back maximized.
        state &= ~Frame.ICONIFIED;

        setExtendedState(state);
        toFront();
    }
}
