/*
 * Modal dialog for choosing the application binary (Intel or Motorola hex) and its MAP file. The
 * constructor copies the Communicator's current choices into local fields. The selector buttons
 * change only those copies and then call updateGui to refresh the display. Only OK writes the
 * copies back to the Communicator; Cancel throws them away. Picking a binary also picks a
 * same-named .map file next to it when one exists. A MAP file picked on its own is kept only if
 * the protocol's processor info data can read it without an IOException.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.gui.utils.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class DownloadSettings extends JDialog {

	private static final long serialVersionUID = 1L;

	private Communicator communicator;

	private JTextField txtBinaryName;
	private JTextField txtMapFileName;	
	private JButton bttBinarySelector;
	private JButton bttMapFileSelector;
	
	private JCheckBox chcDownloadModelInfo;
	
	private File appBinary;
	private File appMap;
	private boolean downloadModelInfo;

	
	protected DownloadSettings(Communicator owner) {
		super(owner);

		setTitle("Download settings");
		setLocationRelativeTo(owner);
		setModal(true);

		communicator = owner;
		// These are working copies, so nothing the user changes reaches the Communicator until OK
		// is pressed.
		appBinary = communicator.getApplicationBinary();
		appMap = communicator.getApplicationMapFile();
		downloadModelInfo = communicator.downloadModelInfo;
		
		
		initComponents();
		
		updateGui();
		
		GuiUtils.rescaleContainer(this);
		pack();
		// The dialog is modal, so this call blocks the caller until OK or Cancel disposes the
		// dialog.
		setVisible(true);
	}

	private void initComponents() {
		
		JPanel jMain = new JPanel(new MigLayout("wrap 3, fill"));
		
		txtBinaryName = new JTextField(30);
		// The fields are disabled, so a file can only change through the "..." selector buttons.
		txtBinaryName.setEnabled(false);
		txtBinaryName.setHorizontalAlignment(JTextField.CENTER);
		
		txtMapFileName = new JTextField(30);
		txtMapFileName.setEnabled(false);
		txtMapFileName.setHorizontalAlignment(JTextField.CENTER);
		
		bttBinarySelector = new JButton("...");
		bttBinarySelector.setToolTipText("Select application binary");
		bttBinarySelector.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				selectBinary();
				updateGui();
			}
		});

		bttMapFileSelector = new JButton("...");
		bttMapFileSelector.setToolTipText("Select application MAP file");
		bttMapFileSelector.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				selectMapFile();
				updateGui();
			}
		});
		
		
		/* Application binary selector */
		jMain.add(new JLabel("Binary:"));
		jMain.add(txtBinaryName, "growx");
		jMain.add(bttBinarySelector);

		/* MAP file selector */
		jMain.add(new JLabel("MAP:"));
		jMain.add(txtMapFileName, "growx");
		jMain.add(bttMapFileSelector);

		chcDownloadModelInfo = new JCheckBox("Download model info");
		// The checkbox is created hidden and nothing here shows it, so the flag is normally passed
		// back to the Communicator unchanged.
		chcDownloadModelInfo.setVisible(false);
		chcDownloadModelInfo.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				// This also fires when updateGui changes the checkbox state; it then stores the
				// value that updateGui just set.
				downloadModelInfo = ((JCheckBox)e.getSource()).isSelected();
				
			}
		});
		jMain.add(chcDownloadModelInfo, "span 3, wrap");	

		/* Dialog close buttons */
		JButton jOk = new JButton("OK");
		jOk.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Cancel skips these three assignments, so the Communicator keeps its earlier
				// selection.
				communicator.setApplicatinBinary(appBinary);
				communicator.setApplicationMapFile(appMap);
				communicator.downloadModelInfo = downloadModelInfo;
				
				setVisible(false);
				dispose();
				
			}
		});
		// The "sg CloseButtons" size group makes OK and Cancel the same size.
		jMain.add(jOk, "span, split 3, align right, sg CloseButtons");
		
		JButton jCancel = new JButton("Cancel");
		jCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				setVisible(false);
				dispose();
				
			}
		});
		jMain.add(jCancel, "sg CloseButtons");

		setContentPane(jMain);
	}
	
	/**
	 * The field shows only the file name and the tooltip shows the full path; a null file shows
	 * "No file selected" in both.
	 */
	private void updateGui() {
		
		if(appBinary == null) {
			txtBinaryName.setText("No file selected");
			txtBinaryName.setToolTipText("No file selected");
		}
		else {
			txtBinaryName.setText(appBinary.getName());
			txtBinaryName.setToolTipText(appBinary.getAbsolutePath());
		}
		
		if(appMap == null) {
			txtMapFileName.setText("No file selected");
			txtMapFileName.setToolTipText("No file selected");
		}
		else {
			txtMapFileName.setText(appMap.getName());
			txtMapFileName.setToolTipText(appMap.getAbsolutePath());
		}

		chcDownloadModelInfo.setSelected(downloadModelInfo);
	}
	
	private void selectBinary() {
		
		File parent;

		// The chooser opens in the binary's folder if there is one, else in the MAP file's folder,
		// else in the project directory.
		if(appBinary != null) {
			parent = appBinary.getParentFile();
		}
		else if(appMap != null) {
			parent = appMap.getParentFile();
		}
		else {
			parent = communicator.mProjectDir;
		}

		
		JFileChooser chooser = new JFileChooser(parent);
		
		FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("Intel-Hex (.hex)", "hex");
		chooser.addChoosableFileFilter(defaultFilter);
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("Motorola-Hex (.mot)", "mot"));
		chooser.setFileFilter(defaultFilter);
		
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		
		int returnVal = chooser.showOpenDialog(DownloadSettings.this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {

			File binary = chooser.getSelectedFile();
			
			// A file that doesn't exist, such as a mistyped name, shows an error and leaves the
			// earlier binary selected.
			if(binary.exists()) {
				this.appBinary = binary;
				
				String basename = getFileWithoutExtension(binary);

				// For example, build/app.hex leads to a check for build/app.map. If that file is
				// absent, appMap keeps its earlier value.
				File map = new File(binary.getParentFile(), basename + ".map");
				
				if(map.exists()) {
					appMap = map;					
				}
			}			
			else {
				JOptionPane.showMessageDialog(
						DownloadSettings.this, 
						"Invalid application binary", 
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void selectMapFile() {
		
		File parent;

		if(appMap != null) {
			parent = appMap.getParentFile();
		}
		else if(appBinary != null) {
			parent = appBinary.getParentFile();
		}
		else {
			parent = communicator.mProjectDir;
		}

		
		JFileChooser chooser = new JFileChooser(parent);
		
		FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("MAP File", "map");
		chooser.addChoosableFileFilter(defaultFilter);
		chooser.setFileFilter(defaultFilter);
		
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		
		int returnVal = chooser.showOpenDialog(DownloadSettings.this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {

			File map = chooser.getSelectedFile();
			
			// The extension check ignores case, so "APP.MAP" passes, while "app.txt" fails and so
			// does a name without a dot, whose extension is "".
			if(!map.exists() || !getFileExtension(map).toLowerCase().equals("map")) {
				
				JOptionPane.showMessageDialog(
						DownloadSettings.this, 
						"Invalid application MAP file", 
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			else {
				try {
					
					// The file content is read only as a check and the result is discarded. appMap
					// is set only if the read doesn't throw; otherwise the exception's message is
					// shown.
					communicator.protocol.getProcessorInfoData().getMapFileContent(map.getAbsolutePath());
					
					appMap = map;
				} catch (IOException ioEx) {
					
					JOptionPane.showMessageDialog(
							DownloadSettings.this, 
							ioEx.getMessage(), 
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Cuts the name at its last dot: "app.v2.hex" gives "app.v2", "app" stays "app", and ".hex"
	 * gives "".
	 */
	private String getFileWithoutExtension(File file) {
		
		String basename;

        String name = file.getName();
        int index = name.lastIndexOf(".");

        if (index < 0) {
            basename = name;
        }
        else {
        	basename = name.substring(0,index);
        }
        
        return basename;
	}

	/**
	 * Returns the text after the last dot: "app.v2.hex" gives "hex", while "app" and "app." both
	 * give "".
	 */
	private String getFileExtension(File file) {
		
		String ext;

        String name = file.getName();
        int index = name.lastIndexOf(".");

        if (index < 0) {
            ext = "";
        }
        else {
        	ext = name.substring(index + 1, name.length());
        }
        
        return ext;
	}
}
