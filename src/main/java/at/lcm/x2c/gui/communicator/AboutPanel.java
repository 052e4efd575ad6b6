/*
 * Builds the About dialog content: an application icon, version, edition and support labels, a
 * scaled logo and an HTML legal-information pane, where clicks on icons, labels and links are
 * handed to the desktop through Desktop.browse. showDialog wraps a new panel in a modal dialog
 * whose second button opens another modal dialog listing the root directory and the installed
 * libraries. The library names and the URLs of the temporary license-term copies are kept in
 * static fields, so they are computed once per JVM and reused by every later panel. A failure to
 * open a link or to copy the license files shows an error dialog, and copy failures are also
 * logged.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI panel containing information about the installed version of X2C.
 *
 */
public class AboutPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Stores a list of all installed libraries for this version of X2C.
     */
    private static String[] libraryNames = null;

    /**
     * Temporary license terms file (english).
     */
    private static String licenseFileEN = null;

    /**
     * Temporary license terms file (german).
     */
    private static String licenseFileDE = null;

    /**
     * Initializes the GUI.
     *
     */
    public AboutPanel() {
        // The components are built in the constructor, so each new AboutPanel creates fresh
        // widgets; only the static caches carry over between instances.
        initGuiElements();
    }

    /**
     * Initializes the panel and its subelements.
     */
    private void initGuiElements() {
        // There are three columns: the icon, the growing version block, and the logo. The
        // 100-pixel gap keeps the logo apart from the version block. With wrap 3, the fourth
        // component added (the license pane) starts the second row, and that row grows.
        setLayout(new MigLayout("fill, wrap 3", // Layout Constraints
                "[]20[grow]100[]", // Column constraints
                "[]20[grow]"));// Row constraints

        // This icon's height also sets the height of the scaled logo further down.
        ImageIcon appIcon = new ImageIcon(AboutPanel.class.getResource("/at/lcm/x2c/resource/AppIcon128.png"));
        JLabel lblIcon = new JLabel(appIcon);

        lblIcon.setToolTipText("Visit X2C website");
        lblIcon.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Any exception while browsing, such as an unsupported desktop or a malformed URI, ends in
        // an error dialog instead of leaving the event handler.
        lblIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final String uriString = "http://product.acme.example/";
                try {
                    Desktop.getDesktop().browse(new URI(uriString));
                } catch (final Exception ex) {
                    JOptionPane.showConfirmDialog(AboutPanel.this, "Problem opening hyperlink:\n" + uriString, "Error",
                            JOptionPane.YES_NO_OPTION);
                }
            }
        });
        add(lblIcon);

        // A nested two-column grid holds captions on the left and values on the right. The
        // 20-pixel gap before the third row sets the support line apart from version and edition.
        JPanel pnlVersion = new JPanel(new MigLayout("wrap 2, fill",
                "[]10[grow]",
                "[][]20[]"));
        JLabel lblVersionPre = new JLabel("Version:");
        // The caption's default font is the common base, so every entry uses the same family at
        // size 14: plain for captions and bold for values.
        Font font = lblVersionPre.getFont();
        lblVersionPre.setFont(font.deriveFont(Font.PLAIN, 14));
        pnlVersion.add(lblVersionPre);
        JLabel lblVersion = new JLabel(Version.getVersion());
        lblVersion.setFont(font.deriveFont(Font.BOLD, 14));
        pnlVersion.add(lblVersion, "align left");

        JLabel lblTypePre = new JLabel("Edition:");
        lblTypePre.setFont(font.deriveFont(Font.PLAIN, 14));
        pnlVersion.add(lblTypePre);
        JLabel lblType = new JLabel(Version.EDITION);
        lblType.setFont(font.deriveFont(Font.BOLD, 14));
        pnlVersion.add(lblType, "align left");

        JLabel lblSupportLabel = new JLabel("Support:");
        lblSupportLabel.setFont(font.deriveFont(Font.PLAIN, 14));
        pnlVersion.add(lblSupportLabel);
        JLabel lblSupport = new JLabel("support@acme.example");
        lblSupport.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblSupport.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // The URI uses the mailto scheme but goes through browse like the web links, and
                // any failure shows the same error dialog.
                final String uriString = "mailto:support@acme.example";
                try {
                    Desktop.getDesktop().browse(new URI(uriString));
                } catch (final Exception ex) {
                    JOptionPane.showConfirmDialog(AboutPanel.this, "Problem opening hyperlink:\n" + uriString, "Error",
                            JOptionPane.YES_NO_OPTION);
                }
            }
        });
        lblSupport.setToolTipText("Send E-Mail to X2C support");
        lblSupport.setFont(font.deriveFont(Font.BOLD, 14));
        pnlVersion.add(lblSupport);
        add(pnlVersion);

        ImageIcon imgCompany = new ImageIcon(AboutPanel.class.getResource("/at/lcm/x2c/resource/CompanyLogo.png"));

        int logoWidth = imgCompany.getIconWidth();
        int logoHeight = imgCompany.getIconHeight();
        // The logo is scaled to one third of the icon's height, keeping its aspect ratio. For a
        // 128-pixel-high icon, 128 * 1 / 3 = 42 by integer division. A 300x100 logo then gets
        // width 42 * 300 / 100 = 126; multiplying before dividing keeps the precision.
        int logoNewHeight = appIcon.getIconHeight() * 1 / 3;
        int logoNewWidth = logoNewHeight * logoWidth / logoHeight;

        ImageIcon imgNewCompany = new ImageIcon(imgCompany.getImage().getScaledInstance(logoNewWidth, logoNewHeight,
                Image.SCALE_SMOOTH));
        JLabel lblCompany = new JLabel(imgNewCompany);
        lblCompany.setToolTipText("Visit Acme Website");
        lblCompany.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lblCompany.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final String uriString = "http://www.acme.example/";
                try {
                    final Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI(uriString));
                } catch (final Exception ex) {
                    JOptionPane.showConfirmDialog(AboutPanel.this, "Problem opening hyperlink:\n" + uriString, "Error",
                            JOptionPane.YES_NO_OPTION);
                }
            }
        });
        add(lblCompany, "align right");

        // getLicensePanel is an instance method because its error dialogs use this panel as their
        // parent.
        JScrollPane srcLicense = new JScrollPane(getLicensePanel());

        srcLicense.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Legal information"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        // span 3 stretches the license pane across all three columns of the growing second row.
        add(srcLicense, "span 3, grow");
    }

    /**
     * Shows the about panel in a modal dialog.
     *
     * @param owner
     *            {@link Frame} that owns this about panel dialog
     */
    public static void showDialog(final Frame owner) {
        // The dialog is modal, so setVisible at the end of this method blocks the caller until the
        // dialog is closed.
        final JDialog dlg = new JDialog(owner, "About X2C", true);

        dlg.setLayout(new MigLayout("fill"));

        JPanel pnlContent = new JPanel(new MigLayout("fill, wrap 1", "[grow]", "[grow]10[]"));
        pnlContent.add(new AboutPanel(), "grow");

        JButton bttInstallation = new JButton("Installation Details");
        bttInstallation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The about dialog is the owner, so the details dialog stays modal above it. Each
                // click builds a new details panel, but the library list comes from the static
                // cache.
                showInstallationPanel(dlg);
            }
        });
        pnlContent.add(bttInstallation, "split 2");

        JButton bttOk = new JButton("Close");
        bttOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Hiding and then disposing releases the native window; since each showDialog call
                // builds a new dialog, nothing is reused.
                dlg.setVisible(false);
                dlg.dispose();
            }
        });
        pnlContent.add(bttOk, "tag cancel");

        dlg.setContentPane(pnlContent);

        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // setLocationByPlatform(true) is called after centering, so the window system chooses the
        // position when the dialog is first shown.
        dlg.setLocationRelativeTo(owner);
        dlg.setLocationByPlatform(true);
        dlg.pack();
        dlg.setVisible(true);
    }

    /**
     * Returns an array of X2C library names.
     *
     * @return X2C library names
     */
    private static String[] getLibraries() {
        // The names are loaded lazily, once per JVM. An exception or an empty result is replaced
        // by a one-item placeholder array, so later calls never retry and never get null or an
        // empty array.
        if (libraryNames == null) {
            try {
                libraryNames = LibraryUtils.getLibraryNames();
            } catch (final Exception e) {
                logger.catching(Level.ERROR, e);
            }
            if ((libraryNames == null) || (libraryNames.length == 0)) {
                libraryNames = new String[] { "No libraries found" };
            }
        }
        return libraryNames;
    }

    /**
     * Returns a panel containing the most important licensing details.
     *
     * @return license terms panel
     */
    private JEditorPane getLicensePanel() {
        StringBuilder licenseText = new StringBuilder();
        // The fixed notice list and a rule come first. The license links and their own rule are
        // added only if both temporary copies are available.
        licenseText.append("<ul style=\"margin-left: 20px;\">");
        licenseText.append("<li>Public distribution is prohibited</li>");
        licenseText.append("<li>Any disclosure is prohibited</li>");
        licenseText.append("</ul>");

        licenseText.append("<hr>");

        try {
            // Each bundled HTML resource is copied once into a temporary file that is deleted at
            // JVM exit, and its file URL is cached so later panels skip the copy. If a copy
            // throws, that field stays null and the next panel tries again.
            if (licenseFileEN == null) {
                File tmpEN = File.createTempFile("LicenceTerms_EN", ".htm");
                tmpEN.deleteOnExit();
                InputStream isEN = AboutPanel.class.getResourceAsStream("/at/lcm/x2c/resource/LicenceTerms_EN.htm");
                FileUtils.copy(isEN, tmpEN.getPath());
                // The file URL becomes the link target, so activating the link opens the local
                // copy through the desktop.
                licenseFileEN = tmpEN.toURI().toURL().toString();
            }

            if (licenseFileDE == null) {
                File tmpDE = File.createTempFile("LicenceTerms_DE", ".htm");
                tmpDE.deleteOnExit();
                InputStream isDE = AboutPanel.class.getResourceAsStream("/at/lcm/x2c/resource/LicenceTerms_DE.htm");
                FileUtils.copy(isDE, tmpDE.getPath());
                licenseFileDE = tmpDE.toURI().toURL().toString();
            }

            licenseText.append("Licence terms and conditions:");
            licenseText.append("<ul style=\"margin-left: 20px;\">");
            licenseText.append("<li><a href=\"" + licenseFileEN + "\">English</a></li>");
            licenseText.append("<li><a href=\"" + licenseFileDE + "\">German</a></li>");
            licenseText.append("</ul>");

            licenseText.append("<hr>");
        } catch (IOException e) {
            // On failure the pane is still built: only the two license links and their rule are
            // missing, and the footer below is appended in either case.
            JOptionPane.showConfirmDialog(AboutPanel.this,
                    "Problem copying licence terms files.\nIf this error persists, please check the licence terms files included in this X2C installation (PDF) or on the X2C website.",
                    "Error",
                    JOptionPane.YES_NO_OPTION);
            logger.catching(Level.ERROR, e);
        }

        licenseText.append("All information at <a href=\"http://product.acme.example\">product.acme.example</a>");
        licenseText.append("<br>");
        licenseText.append("&copy; All rights reserved Acme Corp");

        JEditorPane tmp = new JEditorPane();
        tmp.setFont(getDefaultFont());
        tmp.setEditable(false);
        // The HTML kit is installed before setText, so the string is parsed as HTML instead of
        // being shown as plain text.
        tmp.setEditorKit(new HTMLEditorKit());
        tmp.setText(licenseText.toString());

        tmp.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                // Only ACTIVATED events, meaning a click, open the URL; ENTERED and EXITED hover
                // events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (final Exception ex) {
                        JOptionPane.showConfirmDialog(AboutPanel.this,
                                "Problem opening hyperlink:\n" + e.getURL().toString(), "Error",
                                JOptionPane.YES_NO_OPTION);
                    }
                }
            }
        });

        return tmp;
    }

    /**
     * Returns a panel with local X2C installation details.
     *
     * @return installation details panel
     */
    private static JPanel getInstallationPanel() {
        // There are two columns, a caption and a read-only text area. The second row grows, so a
        // long library list receives the extra height.
        JPanel pnlInstallation = new JPanel(new MigLayout("wrap 2, fill",
                "[]10[grow]",
                "[]10[grow]"));

        pnlInstallation.add(new JLabel("Root Directory:"));
        JTextArea txaRootDir;
        File rootDir = Utils.getRootDirectory();
        if (rootDir == null) {
            txaRootDir = new JTextArea("*** not found ***");
        } else {
            String rootDirName;
            try {
                // The canonical path resolves relative parts and links; if any exception occurs,
                // the absolute path is shown instead.
                rootDirName = rootDir.getCanonicalPath();
            } catch (Exception e) {
                rootDirName = rootDir.getAbsolutePath();
            }
            txaRootDir = new JTextArea(rootDirName);
        }
        txaRootDir.setEditable(false);
        txaRootDir.setFont(getDefaultFont());
        txaRootDir.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        pnlInstallation.add(txaRootDir, "growx");

        // The "align left top" constraint keeps the caption level with the first line of a
        // multi-line library list.
        pnlInstallation.add(new JLabel("Installed Libraries:"), "align left top");
        JTextArea txaLibs;
        String[] libNames = getLibraries();
        if ((libNames == null) || (libNames.length == 0)) {
            txaLibs = new JTextArea("*** not found ***");
        } else {
            StringBuilder libNameString = new StringBuilder();
            // Each name goes on its own line, including a trailing newline after the last one.
            for (String libName : libNames) {
                libNameString.append(libName);
                libNameString.append("\n");
            }
            txaLibs = new JTextArea(libNameString.toString());
        }
        txaLibs.setEditable(false);
        txaLibs.setFont(getDefaultFont());
        txaLibs.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        pnlInstallation.add(txaLibs, "grow");

        return pnlInstallation;
    }

    /**
     * Shows the local X2C installation details panel in a modal dialog.
     *
     * @param owner
     *            {@link JDialog} that owns this installation details panel
     *            dialog
     */
    private static void showInstallationPanel(final JDialog owner) {
        // The dialog is owned by the about dialog and is modal, so setVisible at the end blocks
        // until Close or the window's close button is used.
        final JDialog dlg = new JDialog(owner, "X2C Installation Details", true);
        JPanel pnlMain = new JPanel(new MigLayout("fill, wrap 1", "[grow]", "[grow]10[]"));
        dlg.setLocationRelativeTo(owner);
        dlg.setLocationByPlatform(true);

        pnlMain.add(getInstallationPanel(), "grow");

        final JButton bttOk = new JButton("Close");
        bttOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dlg.setVisible(false);
                dlg.dispose();
            }
        });
        pnlMain.add(bttOk, "tag ok");

        dlg.setContentPane(pnlMain);

        // pack sizes the dialog to the preferred sizes of the text areas before it is shown.
        dlg.pack();
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setVisible(true);
    }

    /**
     * Returns the default font for this panel.
     *
     * @return default font
     */
    private static Font getDefaultFont() {
        // A new Font object is created on each call; the license pane and both installation text
        // areas use it.
        return new Font("Arial", Font.PLAIN, 14);
    }
}
