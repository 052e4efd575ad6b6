package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.BlockLicense;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.ParameterConversion;
import at.lcm.x2c.gui.utils.ControllerDataTypeModel;
import at.lcm.x2c.gui.utils.GuiUtils;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the general layout of the Block Generator
 */
public class BlockGenerator extends JFrame {

	/**
	 * Serialization version of this frame.
	 */
	private static final long serialVersionUID = 1L;

	/** Logger to write in log file */
	private static final Logger logger = LogManager.getLogger();

	/** Path for the library folder, which contains the xml files.
	 */
	protected static final String LIB_DIR = new File(".." + File.separator + ".." + File.separator +
			"Library" + File.separator).getAbsolutePath();

	/** Width in columns of text-based Block Generator elements
	 */
	static final int TEXTELEMENT_WIDTH = 30;

	/** Handle to ControlBlock instance */
	protected ControlBlock mBlock;

	/** Base GUI panel */
	private JPanel pnlBase;

	/** Handles to basic block information */
	protected JTextField mBlockName, mBlockPrompt, mBlockId, mBlockAuthor, mBlockRevision, mBlockDateCreated, mBlockDateChanged;
	protected JTextArea mBlockDescription;
	protected JComboBox<LicenseTypeComboBoxEntry> mLicenseType;
	protected JButton mLicenseEdit;
	protected JComboBox<String> mImplementations;
	private JTextField txtDefaultImp;
	private JButton bttSetDefaultImp;

	/** Handles to Mask Inports & Outports */
	protected JList<String> mMaskInportList, mMaskOutportList;

	/** Handles to Mask Parameters */
	protected JList<String> mMaskParameterList;

	/** Handles to list of visualizations */
	protected JList<String> mVisualizationList;

	/** Handles to list of controller parameters */
	protected JList<String> mCtrlParameterList;

	/** Handles to list of controller Inports/Outports */
	protected JList<String> mCtrlInportList, mCtrlOutportList;

	/** Add Implementation Button */
	protected JButton mAddImp;

	/** Remove Implementation Button */
	protected JButton mRemoveImp;

	/** Handles to parameters related to an implementation */
	protected JTextField mImpName, impFriendlyName, mImpAuthor, mImpRevision, mImpDateCreated;
	protected JTextArea mImpDescription;
	protected JTextField mImpDateChanged,mImpId;

	/** Conversion Function of currently selected implementation */
	protected JComboBox<ParameterConversion.ConversionType> mImpConvFnc;

	/** Handles to Mask Parameter Buttons */
	protected JButton mAddMaskInport, mRemoveMaskInport, mModifyMaskInport, mAddMaskOutport, mRemoveMaskOutport, mModifyMaskOutport, mAddMaskParam, mRemoveMaskParam, mModifyMaskParam;

	/** Handles to 'Add new Visualization' buttons */
	protected JButton mAddVisualMatlab, mAddVisualScilabXcos;
	protected JButton mRemoveVisual, mModifyVisual;

	/** Handles to 'Add new controller parameter' button */
	protected JButton mAddCtrlParam, mRemoveCtrlParam, mModifyCtrlParam;

	/** Handles to Menubar */
	protected JMenuItem mNew, mLoadBlock, mSaveBlock, mExit;

	/** Handles to 'Generate Code' Menu Entries */
	protected JMenuItem  mGenerateAll, mGenerateCFiles, mGenerateHFiles, mGenerateConversionFiles;

	/** Handle to 'Apply Library..' Button */
	protected JButton mApplyLibrary;

	/** Handle to Textfile name */
	protected JTextField mTexFileName;

	/** Handle to add TeX file button  */
	protected JButton mAddTexFile;

	/** Handle to remove TeX file button  */
	protected JButton mRemoveTexFile;

	/** Handles to controller data types: here set as combo box components in the GUI */
	protected JComboBox mCtrlInportDataType, mCtrlOutportDataType;

	/** Handle to 'Configure ..' button */
	protected JButton mLibConfig;

	/** Handle to 'Advanced..' button */
	protected JButton mImpAdvanced;

	/** Checkbox: Direct feedthrough (DFT) */
	private JCheckBox chcDirectFeedThrough;

	/** Class representing the license entries in the combobox */
	LicenseTypeComboBoxEntry licenseTypeComboBoxEntry;


	/**
	 * Constructor which generates an empty block
	 */
	public BlockGenerator() {
		logger.entry();

		// Order matters: the mask must exist before refreshBlockInfo reads getMask(), and
		// initBaseGui must create every widget before the refresh methods write into them. Any
		// exception ends construction and is shown as an error dialog, leaving the frame as far as
		// it got.
		try {
			// Define a new empty block, which can be modified during runtime
			mBlock = new ControlBlock();

			// Define new mask
			mBlock.setMask(new Mask());

			// draw all elements of the Graphical User Interface
			initBaseGui();

			// generate menues
			initMenuBar();

			// Read ControlBlock & Implementation Information into Base GUI
			refreshBlockInfo();
			refreshImpInfo();

			// Rescaling and pack run last, so the size is computed from the filled-in contents.
			GuiUtils.rescaleContainer(this);

			pack();

		}
		catch(Exception myEx)
		{
			logger.catching(myEx);
			JOptionPane.showMessageDialog(this, myEx.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}

		logger.exit();
	}


	/**
	 *  Create menu item, add actionListeners
	 */
	private void initMenuBar()
	{
		// Each menu item gets its own MenuBarListener bound to this frame.
		JMenuBar menubar = new JMenuBar();

		// File menu
		JMenu menuFile = new JMenu("File");

		mNew = new JMenuItem("New");
		mNew.addActionListener(new MenuBarListener(this)); 

		mLoadBlock = new JMenuItem("Load");
		mLoadBlock.addActionListener(new MenuBarListener(this));

		mSaveBlock = new JMenuItem("Save");
		mSaveBlock.addActionListener(new MenuBarListener(this));

		mExit = new JMenuItem("Exit");
		mExit.addActionListener(new MenuBarListener(this));

		// add menu elements to the menu file
		menuFile.add(mNew);
		menuFile.add(new JSeparator(SwingConstants.HORIZONTAL));

		menuFile.add(mLoadBlock);
		menuFile.add(mSaveBlock);
		menuFile.add(new JSeparator(SwingConstants.HORIZONTAL));

		menuFile.add(mExit);

		// add menu elements to the menu bar: File
		menubar.add(menuFile);	 
		// Goes to the NORTH slot of the content pane's BorderLayout; the scroll pane added in
		// initBaseGui takes the default CENTER slot.
		this.add(menubar, BorderLayout.NORTH);
	}

	/**
	 * Refreshes displayed block information  
	 */
	protected void refreshBlockInfo()
	{
		// Write block parameters into GUI
		mBlockName.setText(mBlock.getName());
		mBlockPrompt.setText(mBlock.getPrompt());
		mBlockDescription.setText(mBlock.getDescription());

		// The license entry is resolved only while the field is still null, i.e. on the first
		// refresh for the block being edited; later refreshes reselect that same entry.
		if (licenseTypeComboBoxEntry == null)
		{
			BlockLicense license = mBlock.getLicense();
			if(license == null){
				//No license set. Currently selected license is the one on top. (aim: to avoid crash)
				licenseTypeComboBoxEntry = mLicenseType.getItemAt(0);
				mBlock.setLicense(licenseTypeComboBoxEntry.getLicense());
			}else{
				//The license read from block is added to top.
				licenseTypeComboBoxEntry = new LicenseTypeComboBoxEntry(license);
				// A license read from the block becomes a new first entry, ahead of the template
				// entries.
				mLicenseType.insertItemAt(licenseTypeComboBoxEntry, 0);
			}
		}
		mLicenseType.setSelectedItem(licenseTypeComboBoxEntry);

		mBlockId.setText(String.valueOf(mBlock.getId()));
		mBlockAuthor.setText(mBlock.getAuthor());
		mBlockRevision.setText(mBlock.getRevision());
		mBlockDateCreated.setText(mBlock.getDateCreated());
		mBlockDateChanged.setText(mBlock.getDateLastChanged());
		mTexFileName.setText(mBlock.getTexFileName());

		// Write Inport & Outport names
		String[] names;
		DefaultListModel<String> mdl;
		int i;

		// The four mask lists below share one pattern. The model is rebuilt from the block, the
		// first entry is selected so Remove and Modify always have a target, and those buttons are
		// disabled when the list is empty. Add buttons stay enabled.
		names = mBlock.getMask().getMaskInportNames();
		mdl = new DefaultListModel<String>();

		// write inport names into list element
		for (i=0; i<names.length; i++)
		{
			mdl.addElement(names[i]);
		}
		mMaskInportList.setModel(mdl);

		// enable buttons only if there is something there to delete
		if (names.length > 0)
		{
			mMaskInportList.setSelectedIndex(0);;
			mRemoveMaskInport.setEnabled(true);
			mModifyMaskInport.setEnabled(true);
		}else{
			mRemoveMaskInport.setEnabled(false);
			mModifyMaskInport.setEnabled(false);
		}

		names = mBlock.getMask().getMaskOutportNames();
		mdl = new DefaultListModel<String>();

		// write outport names into list element
		for (i=0; i<names.length; i++)
		{
			mdl.addElement(names[i]);
		}
		mMaskOutportList.setModel(mdl);

		// enable buttons only if there is something there to delete
		if (names.length > 0)
		{
			mMaskOutportList.setSelectedIndex(0);;
			mRemoveMaskOutport.setEnabled(true);
			mModifyMaskOutport.setEnabled(true);
		}else{
			mRemoveMaskOutport.setEnabled(false);
			mModifyMaskOutport.setEnabled(false);
		}

		// Write Parameter Fields
		names = mBlock.getMask().getMaskParameterNames();
		mdl = new DefaultListModel<String>();

		// write parameter names into list element
		for (i=0; i<names.length; i++)
		{
			mdl.addElement(names[i]);
		}
		mMaskParameterList.setModel(mdl);

		// enable buttons only if there is something there to delete
		if (names.length > 0)
		{
			mMaskParameterList.setSelectedIndex(0);;
			mRemoveMaskParam.setEnabled(true);
			mModifyMaskParam.setEnabled(true);
		}else{
			mRemoveMaskParam.setEnabled(false);
			mModifyMaskParam.setEnabled(false);
		}

		// Write Visualization Fields
		names = mBlock.getMask().getVisualizationNames();
		mdl = new DefaultListModel<String>();

		// write names into list element
		for (i=0; i<names.length; i++)
		{
			mdl.addElement(names[i]);
		}
		mVisualizationList.setModel(mdl);

		// enable buttons only if there is something there to delete
		if (names.length > 0)
		{
			mVisualizationList.setSelectedIndex(0);;
			mRemoveVisual.setEnabled(true);
			mModifyVisual.setEnabled(true);
		}else{
			mRemoveVisual.setEnabled(false);
			mModifyVisual.setEnabled(false);
		}

		//Implementation
		String[] strImpList = mBlock.getExistingImplementationNames();
		// Without implementations the selector, Remove and Set Default are disabled. The combo
		// model is always rebuilt from the same names in the same order, which refreshImpInfo and
		// Set Default rely on when indexing by position.
		if (strImpList.length > 0) {
			mRemoveImp.setEnabled(true);
			mImplementations.setEnabled(true);
			bttSetDefaultImp.setEnabled(true);
		}
		else {
			mRemoveImp.setEnabled(false);
			mImplementations.setEnabled(false);
			bttSetDefaultImp.setEnabled(false);
		}
		mImplementations.setModel(new DefaultComboBoxModel<String>(strImpList));
		// Runs after the model swap, so the default field matches the block just shown.
		updateDefaultImplementation();

		// Direct feed through
		chcDirectFeedThrough.setSelected(mBlock.isDirectFeedThrough());
	}

	/** Code for the design of the basic GUI */
	private void initBaseGui() 
	{
		// set Look & Feel to native
		try {
			// Set before any component is created in this method, so the widgets built below use
			// the native look. Failure only warns; the default look stays.
			String nativeLF = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(nativeLF);
		} catch (Exception myEx) 
		{
			logger.catching(myEx);
			JOptionPane.showMessageDialog(this, "Problem setting Look & Feel.",
					"Warning", JOptionPane.WARNING_MESSAGE);
		}
		
		// Class-path resource. If it is absent, ImageIcon fails on the null URL, and the
		// constructor's catch reports the error.
		setIconImage(new ImageIcon(getClass().getResource("/at/lcm/x2c/resource/AppIcon.png")).getImage());

		// Base Panel with inner panel and vertical Scrollbar
		pnlBase = new JPanel(new MigLayout("wrap 2", "[fill,grow]", "[fill,grow]"));
		getContentPane().add(new JScrollPane(pnlBase));
		

		// Add some general properties like size of panel, visibility, etc.
		this.setTitle("X2C Block Generator");
		// Closing is routed through requestExit via the window listener below, so the frame is
		// disposed only after the user confirms.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);        
		this.setVisible(true);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) 
			{
				requestExit();
			}
		}); 

		// pnlBase wraps after two cells. ControlBlock info fills the first column; implementation
		// selection and info share the second, stacked by "flowy, split 2". The selection part
		// does not grow vertically.
		pnlBase.add(drawBlockInfo());

		pnlBase.add(drawImpSelection(), "flowy, split 2, growy 0");
		pnlBase.add(drawImpInfo());
	}

	/**
	 * Shows the implementation selected in mImplementations. It is called from the combo's action
	 * listener on every selection change. With no implementations, all implementation widgets are
	 * disabled and cleared.
	 */
	protected void refreshImpInfo () {
		String[] strImpList = mBlock.getExistingImplementationNames();
		if (strImpList.length > 0) {
			mImpId.setEnabled(true);
			mImpName.setEnabled(true);
			impFriendlyName.setEnabled(true);
			mImpDescription.setEnabled(true);
			mImpAuthor.setEnabled(true);
			mImpRevision.setEnabled(true);
			mAddCtrlParam.setEnabled(true);
			mImpConvFnc.setEnabled(true);
			mCtrlInportList.setEnabled(true);
			mCtrlOutportList.setEnabled(true);
			mImpAdvanced.setEnabled(true);


			Implementation impSelected = null;
			// Indexes the fresh name array with the combo's selected position. This holds only
			// while the combo model mirrors getExistingImplementationNames in the same order, as
			// refreshBlockInfo builds it.
			String strSelected = strImpList[mImplementations.getSelectedIndex()];
			try {
				impSelected = mBlock.getExistingImplementation(strSelected);
			} catch (Exception myEx) {
				logger.catching(myEx);
				JOptionPane.showMessageDialog(this, "Implementation not found",
						"Error", JOptionPane.ERROR_MESSAGE);
			}

			mImpName.setText(impSelected.getName());
			impFriendlyName.setText(impSelected.getFriendlyName());
			mImpDescription.setText(impSelected.getDescription());
			mImpAuthor.setText(impSelected.getAuthor());
			mImpRevision.setText(impSelected.getRevision());
			mImpDateCreated.setText(impSelected.getDateCreated());
			mImpDateChanged.setText(impSelected.getDateLastChange());

			// set the conversion function type without triggering the item listener
			mImpConvFnc.removeItemListener(mImpConvFnc.getItemListeners()[0]);
			mImpConvFnc.setSelectedItem(impSelected.getConversion().getType());
			mImpConvFnc.addItemListener(new ImpPropertyListener(this));

			mImpId.setText(String.valueOf(impSelected.getId()));


			// set the controller inport list
			String[] ctrlInportNames = impSelected.getControllerInportNames();
			DefaultListModel<String> listMdl = new DefaultListModel<String>();
			// write inport names into list element
			for (String curCtrlInportName: ctrlInportNames) {
				listMdl.addElement(curCtrlInportName);
			}
			mCtrlInportList.setModel(listMdl);

			// enable elements only if there is something there to select
			if (ctrlInportNames.length > 0)
			{
				mCtrlInportList.setSelectedIndex(0);
				mCtrlInportDataType.setEnabled(true);
				mCtrlInportList.setEnabled(true);
			}
			else {
				mCtrlInportList.clearSelection();
				mCtrlInportDataType.setEnabled(false);
				mCtrlInportList.setEnabled(false);
			}

			// set the controller outport list
			String[] ctrlOutportNames = impSelected.getControllerOutportNames();
			listMdl = new DefaultListModel<String>();
			// write outport names into list element
			for (String curCtrlOutportName: ctrlOutportNames) {
				listMdl.addElement(curCtrlOutportName);
			}
			mCtrlOutportList.setModel(listMdl);
			// enable elements only if there is something there to select
			if (ctrlOutportNames.length > 0)
			{
				mCtrlOutportList.setSelectedIndex(0);;
				mCtrlOutportDataType.setEnabled(true);
				mCtrlOutportList.setEnabled(true);
			}
			else {
				mCtrlOutportList.clearSelection();
				mCtrlOutportDataType.setEnabled(false);
				mCtrlOutportList.setEnabled(false);
			}


			// set the controller parameters
			String[] strCtrlParam = impSelected.getControllerParameterNames();
			listMdl = new DefaultListModel<String>();
			// write parameter names into list element
			for (int i=0; i<strCtrlParam.length; i++) {
				listMdl.addElement(strCtrlParam[i]);
			}
			mCtrlParameterList.setModel(listMdl);
			// Remove and Modify need a selected parameter, so they are enabled only together with
			// a non-empty list whose first entry is selected.
			if (strCtrlParam.length > 0)
			{
				mCtrlParameterList.setSelectedIndex(0);;
				mRemoveCtrlParam.setEnabled(true);
				mModifyCtrlParam.setEnabled(true);
				mCtrlParameterList.setEnabled(true);
			}
			else {
				mCtrlParameterList.clearSelection();
				mRemoveCtrlParam.setEnabled(false);
				mModifyCtrlParam.setEnabled(false);
				mCtrlParameterList.setEnabled(false);
			}


		}
		// No implementation exists
		else {
			mImpId.setEnabled(false);
			mImpName.setEnabled(false);
			impFriendlyName.setEnabled(false);
			mImpDescription.setEnabled(false);
			mImpAuthor.setEnabled(false);
			mImpRevision.setEnabled(false);
			mAddCtrlParam.setEnabled(false);
			mRemoveCtrlParam.setEnabled(false);
			mModifyCtrlParam.setEnabled(false);
			mImpConvFnc.setEnabled(false);
			mCtrlOutportDataType.setEnabled(false);
			mCtrlInportDataType.setEnabled(false);
			mCtrlInportList.setEnabled(false);
			mCtrlOutportList.setEnabled(false);
			mImpAdvanced.setEnabled(false);
			clearComponentInfo();
		}

	}

	/** Method used to clear all the fields of the implementation information panel
	 */
	private void clearComponentInfo() {
		// Clears everything refreshImpInfo fills, so nothing from the previously shown
		// implementation remains once none exist.
		mImpName.setText("");
		impFriendlyName.setText("");
		mImpDescription.setText("");
		mImpId.setText("");
		mImpAuthor.setText("");
		mImpRevision.setText("");
		mImpDateCreated.setText("");
		mImpDateChanged.setText("");
		mCtrlInportList.setModel(new DefaultListModel<String>());
		// The data type combos are reset by the type's name string, not by the enum constant.
		mCtrlInportDataType.setSelectedItem(ControllerDataType.INT8.getName());
		mCtrlOutportList.setModel(new DefaultListModel<String>());
		mCtrlOutportDataType.setSelectedItem(ControllerDataType.INT8.getName());
		mCtrlParameterList.setModel(new DefaultListModel<String>());
	}


	/**
	 * Request Exit: Present a popup to confirm/cancel quitting the program 
	 */
	protected void requestExit() 
	{
		// Only YES disposes the frame; NO or closing the dialog keeps it open, along with unsaved
		// data.
		if (JOptionPane.showConfirmDialog(this, "Quit Block Generator ?\n(Unsaved Settings will be lost)", "Exit", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
		{
			setVisible(false);
			dispose();
		}
	}


	/**
	 * Constructor that creates a Block Generator for the given block
	 * @param block
	 */
	public BlockGenerator(ControlBlock block)
	{
		// Builds the window, then replaces the edited block and reads it (with its own license)
		// into the block and implementation widgets.
		this();
		mBlock = block;
		licenseTypeComboBoxEntry = null;
		// Read ControlBlock information into Base GUI
		refreshBlockInfo();
		refreshImpInfo();
	}


	public static void main(String[] args) 
	{
		// The frame is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {

				new BlockGenerator();
			}
		});
	}


	/**
	 * Looks up the implementation by the name shown in the combo. With an empty combo the selected
	 * item is null and toString throws, so callers must handle Exception.
	 */
	protected Implementation getSelectedImp() throws Exception {
		return mBlock.getExistingImplementation(mImplementations.getSelectedItem().toString());
	}

	/**
	 * Implementation selection for Default-Implementation
	 * @return JPanel
	 */
	private JPanel drawImpSelection()
	{
		// Three columns; only the middle one, holding the combo and default name, grows.
		JPanel pane = new JPanel(new MigLayout("wrap 3", "[|align right, fill, grow|]", "align top"));
		pane.setBorder(BorderFactory.createTitledBorder("Implementations"));

		mImplementations = new JComboBox<String>();
		mImplementations.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshImpInfo();
			}

		});
		mImplementations.setToolTipText("Available Implementations");
		mAddImp = new JButton("Add");
		mAddImp.addActionListener(new BlockPropertyListener(this));
		mAddImp.setToolTipText("Add new Implementation");
		mRemoveImp = new JButton("Remove");
		mRemoveImp.addActionListener(new BlockPropertyListener(this));
		mRemoveImp.setToolTipText("Remove selected Implementation");

		bttSetDefaultImp = new JButton("Set Default");
		bttSetDefaultImp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					// Maps the combo position to the name array. This relies on both having the
					// same order, and a failure is only logged.
					int impIndex = mImplementations.getSelectedIndex();
					String[] existingImp = mBlock.getExistingImplementationNames();
					mBlock.setDefaultImplementation(existingImp[impIndex]);
					updateDefaultImplementation();
				} catch (Exception ex) {
					logger.catching(ex);
					ex.printStackTrace();
				}
			}
		});

		txtDefaultImp = new JTextField();
		// Display only; it is changed through Set Default and updateDefaultImplementation.
		txtDefaultImp.setEnabled(false);

		pane.add (new JLabel("Current Implementation:"));
		pane.add (mImplementations);
		pane.add (mAddImp, "sg ImpButtons");
		pane.add (new JLabel("Default Implementation:"));
		pane.add (txtDefaultImp);
		pane.add (mRemoveImp, "sg ImpButtons");
		// Skipping two cells places Set Default in the button column under Remove. "sg" gives the
		// three buttons the same size.
		pane.add (bttSetDefaultImp, "skip 2,sg ImpButtons");
		return pane;
	}

	/** Draw the information having to do with an implementation
	 * @return Implementation information panel
	 */
	private JPanel drawImpInfo()
	{
		JPanel pane = new JPanel(new MigLayout("wrap 3", "[][grow,fill][]", "align top"));
		pane.setBorder(new TitledBorder("Implementation Parameters"));

		// Elements for Implementation data
		mImpName = new JTextField ();
		mImpName.setToolTipText("<html>Allowed: a-z, A-Z, 0-9, _<br>First character: a-z, A-Z</html>");
		// Single-line fields commit through both Enter and focus loss, so an edit is stored even
		// if the user just tabs away.
		mImpName.addActionListener(new ImpPropertyListener(this));
		mImpName.addFocusListener(new ImpPropertyListener(this));

		impFriendlyName = new JTextField ();
		impFriendlyName.addActionListener(new ImpPropertyListener(this));
		impFriendlyName.addFocusListener(new ImpPropertyListener(this));

		mImpDescription = new JTextArea (5,30);
		mImpDescription.setFont(mImpName.getFont());
		// A text area consumes Enter as a newline, so its edit is committed only on focus loss. It
		// takes the text field's font so both look alike.
		mImpDescription.addFocusListener(new ImpPropertyListener(this));

		mImpId = new JTextField();
		mImpId.addActionListener(new ImpPropertyListener(this));
		mImpId.addFocusListener(new ImpPropertyListener(this));

		mImpAuthor = new JTextField();
		mImpAuthor.addActionListener(new ImpPropertyListener(this));
		mImpAuthor.addFocusListener(new ImpPropertyListener(this));

		mImpRevision = new JTextField();
		mImpRevision.addActionListener(new ImpPropertyListener(this));
		mImpRevision.addFocusListener(new ImpPropertyListener(this));

		mImpDateCreated = new JTextField();
		// Dates are shown read-only; the user cannot edit them here.
		mImpDateCreated.setEditable(false);

		mImpDateChanged = new JTextField();
		mImpDateChanged.setEditable(false);

		// Controller Inport List
		mCtrlInportList = new JList<String>();
		mCtrlInportList.setVisibleRowCount(5);
		mCtrlInportList.addListSelectionListener(new ControllerListListener(this));

		// Controller inport data type
		mCtrlInportDataType = new JComboBox<>();
		// Each port list and data type combo pair has its own listener instances bound to this
		// frame.
		mCtrlInportDataType.setModel(new ControllerDataTypeModel());
		mCtrlInportDataType.addItemListener(new ControllerDataTypeListener(this));

		// Controller Outport List
		mCtrlOutportList = new JList<String>();
		mCtrlOutportList.setVisibleRowCount(5);
		mCtrlOutportList.addListSelectionListener(new ControllerListListener(this));

		// Controller outport data type
		mCtrlOutportDataType = new JComboBox<>();
		mCtrlOutportDataType.setModel(new ControllerDataTypeModel());
		mCtrlOutportDataType.addItemListener(new ControllerDataTypeListener(this));

		// Controller Parameter List
		mCtrlParameterList = new JList<String>();
		mCtrlParameterList.setVisibleRowCount(5);

		mAddCtrlParam = new JButton("Add");
		mAddCtrlParam.addActionListener(new ControllerParameterListener(this));

		mRemoveCtrlParam = new JButton("Remove");
		mRemoveCtrlParam.addActionListener(new ControllerParameterListener(this));

		mModifyCtrlParam = new JButton("Modify");
		mModifyCtrlParam.addActionListener(new ControllerParameterListener(this));

		// Conversion Function
		mImpConvFnc = new JComboBox<ParameterConversion.ConversionType>(ParameterConversion.ConversionType.values());
		mImpConvFnc.addItemListener(new ImpPropertyListener(this));

		// Advanced button
		mImpAdvanced = new JButton("Advanced");
		mImpAdvanced.addActionListener(new ImpPropertyListener(this));

		// Draw GUI

		// General elements
		pane.add (new JLabel("Name:"));
		pane.add (mImpName, "wrap");
		pane.add (new JLabel("Display name:"));
		pane.add (impFriendlyName, "wrap");
		pane.add (new JLabel("Description:"));
		pane.add(new JScrollPane(mImpDescription), "wrap");
		pane.add (new JLabel("ID:"));
		pane.add (mImpId, "wrap");
		pane.add (new JLabel("Author:"));
		pane.add (mImpAuthor, "wrap");
		pane.add (new JLabel("Revision:"));
		pane.add (mImpRevision, "wrap");
		pane.add (new JLabel("Date created:"));
		pane.add (mImpDateCreated, "wrap");
		pane.add (new JLabel("Date changed:"));
		pane.add (mImpDateChanged, "wrap");

		// Controller infos
		pane.add (new JLabel("Controller Inports:"));
		pane.add(new JScrollPane(mCtrlInportList), "grow");
		pane.add(mCtrlInportDataType);
		pane.add (new JLabel("Controller Outports:"));
		pane.add(new JScrollPane(mCtrlOutportList), "grow");
		pane.add(mCtrlOutportDataType);
		pane.add (new JLabel("Controller Parameters:"));
		pane.add(new JScrollPane(mCtrlParameterList), "grow");
		// "flowy, split 3" stacks the three buttons in one cell of the third column.
		pane.add(mAddCtrlParam, "flowy, split 3, sg CtrlParamButtons");
		pane.add(mRemoveCtrlParam, "sg CtrlParamButtons");
		pane.add(mModifyCtrlParam, "sg CtrlParamButtons");
		pane.add (new JLabel("Conversion Function Type:"));
		pane.add(mImpConvFnc, "grow 0, wrap");
		pane.add(mImpAdvanced, "grow 0");
		
		return pane;
	}


	/** Draw information having to do with the overall block
	 * @return a JPanel containing all block information
	 */
	private JPanel drawBlockInfo()
	{
		JPanel pane = new JPanel(new MigLayout("wrap 3", "[][fill,grow][]", "align top"));
		pane.setBorder(new TitledBorder("Block Parameters"));

		// Elements for ControlBlock data
		mBlockName = new JTextField();
		mBlockName.addActionListener(new BlockPropertyListener(this));
		mBlockName.addFocusListener(new BlockPropertyListener(this));

		mBlockPrompt = new JTextField();
		mBlockPrompt.addActionListener(new BlockPropertyListener(this));
		mBlockPrompt.addFocusListener(new BlockPropertyListener(this));

		mBlockDescription = new JTextArea(5, 30);
		mBlockDescription.setFont(mBlockName.getFont());
		mBlockDescription.addFocusListener(new BlockPropertyListener(this));

		// Templates are read once when the panel is built; a block's own license is inserted ahead
		// of them later in refreshBlockInfo.
		Vector<LicenseTypeComboBoxEntry> licenseTypeComboBoxEntries = new Vector<LicenseTypeComboBoxEntry>();
		for (BlockLicense licenseTemplate : BlockLicense.readTemplate()) {
			licenseTypeComboBoxEntries.add(new LicenseTypeComboBoxEntry(licenseTemplate));
		}	
		mLicenseType = new JComboBox<LicenseTypeComboBoxEntry>(licenseTypeComboBoxEntries);
		mLicenseType.addActionListener(new BlockPropertyListener(this));

		mLicenseEdit = new JButton("Edit");
		mLicenseEdit.addActionListener(new BlockPropertyListener(this));

		mBlockId = new JTextField();
		mBlockId.addActionListener(new BlockPropertyListener(this));
		mBlockId.addFocusListener(new BlockPropertyListener(this));

		mBlockAuthor = new JTextField();
		mBlockAuthor.addActionListener(new BlockPropertyListener(this));
		mBlockAuthor.addFocusListener(new BlockPropertyListener(this));

		mBlockRevision = new JTextField();
		mBlockRevision.addActionListener(new BlockPropertyListener(this));
		mBlockRevision.addFocusListener(new BlockPropertyListener(this));

		mBlockDateCreated = new JTextField();
		mBlockDateCreated.setEditable(false);

		mBlockDateChanged = new JTextField();
		mBlockDateChanged.setEditable(false);

		// Inport List Field
		mMaskInportList = new JList<String>();
		mMaskInportList.setVisibleRowCount(5);

		mAddMaskInport = new JButton("Add");
		mAddMaskInport.addActionListener(new MaskInportListener(this));

		mRemoveMaskInport = new JButton("Remove");
		mRemoveMaskInport.addActionListener(new MaskInportListener(this));

		mModifyMaskInport = new JButton("Modify");
		mModifyMaskInport.addActionListener(new MaskInportListener(this));

		// Outport List Field
		mMaskOutportList = new JList<String>();
		mMaskOutportList.setVisibleRowCount(5);

		mAddMaskOutport = new JButton("Add");
		mAddMaskOutport.addActionListener(new MaskOutportListener(this));

		mRemoveMaskOutport = new JButton("Remove");
		mRemoveMaskOutport.addActionListener(new MaskOutportListener(this));

		mModifyMaskOutport = new JButton("Modify");
		mModifyMaskOutport.addActionListener(new MaskOutportListener(this));

		// Parameter List Field
		mMaskParameterList = new JList<String>();
		mMaskParameterList.setVisibleRowCount(5);

		mAddMaskParam = new JButton("Add");
		mAddMaskParam.addActionListener(new MaskParameterListener(this));

		mRemoveMaskParam = new JButton("Remove");
		mRemoveMaskParam.addActionListener(new MaskParameterListener(this));

		mModifyMaskParam = new JButton("Modify");
		mModifyMaskParam.addActionListener(new MaskParameterListener(this));

		// Visualization List
		mVisualizationList = new JList<String>();
		mVisualizationList.setVisibleRowCount(3);

		mAddVisualMatlab = new JButton("Add Matlab");
		mAddVisualMatlab.addActionListener(new VisualizationListener(this));

		mAddVisualScilabXcos = new JButton("Add ScilabXcos");
		mAddVisualScilabXcos.addActionListener(new VisualizationListener(this));

		mRemoveVisual = new JButton("Remove");
		mRemoveVisual.addActionListener(new VisualizationListener(this));

		mModifyVisual = new JButton("Modify");
		mModifyVisual.addActionListener(new VisualizationListener(this));

		// TexFile Name Field
		mTexFileName = new JTextField("", TEXTELEMENT_WIDTH);
		// The TeX file name is written to the block on Enter and again on focus loss.
		mTexFileName.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent ev) {
				mBlock.setTexFileName(((JTextField)ev.getSource()).getText());
			}
		});
		mTexFileName.addFocusListener(new FocusListener() 
		{
			public void focusGained(FocusEvent ev) {
			}

			public void focusLost(FocusEvent ev) {
				mBlock.setTexFileName(((JTextField)ev.getSource()).getText());
			}
		});
		

		// Library Inclusion Button
		mLibConfig = new JButton("Change configuration");
		mLibConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Opens the library selection window tied to this frame.
				new JLibrarySelection(BlockGenerator.this);
			}});
		
		// Direct Feedthrough property
		chcDirectFeedThrough = new JCheckBox("Direct feedthrough", true);
		chcDirectFeedThrough.setToolTipText("Direct feedthrough (DFT) state");
		chcDirectFeedThrough.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				mBlock.setDirectFeedThrough(e.getStateChange() == ItemEvent.SELECTED);
			}
		});

		// Drawing the gui

		// General elements
		pane.add (new JLabel("Name:"));
		pane.add (mBlockName, "wrap");
		pane.add (new JLabel("Prompt:"));
		pane.add (mBlockPrompt, "wrap");
		pane.add (new JLabel("Description:"));
		pane.add(new JScrollPane(mBlockDescription), "wrap");
		pane.add (new JLabel("License:"));
		pane.add (mLicenseType);
		// License row: combo in the growing column, Edit button in the third.
		pane.add (mLicenseEdit, "growx");
		pane.add (new JLabel("Library:"));
		pane.add (mLibConfig, "growx 0, wrap");
		pane.add (new JLabel("ID:"));
		pane.add (mBlockId, "wrap");
		pane.add (new JLabel("Author:"));
		pane.add (mBlockAuthor, "wrap");
		pane.add (new JLabel("Revision:"));
		pane.add (mBlockRevision, "wrap");
		pane.add (new JLabel("TexFile (optional):"));
		pane.add (mTexFileName, "wrap");
		pane.add (new JLabel("Date created:"));
		pane.add (mBlockDateCreated, "wrap");
		pane.add (new JLabel("Date changed:"));
		pane.add (mBlockDateChanged, "wrap");

		// Mask elements
		pane.add (new JLabel("Mask Inports:"));
		pane.add(new JScrollPane(mMaskInportList), "growy");
		// "flowy, split 3" stacks the three buttons vertically in one cell. "sg" keeps buttons of
		// the same group the same size.
		pane.add(mAddMaskInport, "flowy, split 3, sg MaskInportButtons");
		pane.add(mRemoveMaskInport, "sg MaskInportButtons");
		pane.add(mModifyMaskInport, "sg MaskInportButtons");

		pane.add (new JLabel("Mask Outports:"));
		pane.add(new JScrollPane(mMaskOutportList), "growy");
		pane.add(mAddMaskOutport, "flowy, split 3, sg MaskOutportButtons");
		pane.add(mRemoveMaskOutport, "sg MaskOutportButtons");
		pane.add(mModifyMaskOutport, "sg MaskOutportButtons");

		pane.add (new JLabel("Mask Parameters:"));
		pane.add(new JScrollPane(mMaskParameterList), "growy");
		pane.add(mAddMaskParam, "flowy, split 3, sg MaskParamButtons");
		pane.add(mRemoveMaskParam, "sg MaskParamButtons");
		pane.add(mModifyMaskParam, "sg MaskParamButtons");

		pane.add (new JLabel("Visualizations:"));
		pane.add(new JScrollPane(mVisualizationList), "growy");
		// Split 4 because visualizations have two Add buttons.
		pane.add(mAddVisualMatlab, "flowy, split 4, sg VisualButtons");
		pane.add(mAddVisualScilabXcos, "sg VisualButtons");
		pane.add(mRemoveVisual, "sg VisualButtons");
		pane.add(mModifyVisual, "sg VisualButtons");
		pane.add (chcDirectFeedThrough, "span");
		return pane;
	}

	/** Refresh information about the default implementation
	 */
	void updateDefaultImplementation() {
		// Without a default implementation, the field is cleared rather than left showing an
		// earlier name.
		Implementation defaultImp = mBlock.getDefaultImplementation();
		if (defaultImp == null)
			txtDefaultImp.setText("");
		else
			txtDefaultImp.setText(defaultImp.getName());
	}
}
