/*
 * Upgrades an XML file written in an older format to a newer one. The constructor first reads only
 * the version comment at the top of the file. If that version is below the target, the whole
 * document is loaded into an XMLNode tree and passed through the numbered converter steps that
 * apply. The original is then copied to a backup, and the tree is written back under the new
 * version comment. Versions are "V.major.minor" strings, encoded as integers so they can be
 * compared with <.
 */
package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class XMLConverter {

    /**
     * The document tree, set by loadXML and replaced by each converter step in turn.
     */
    private XMLNode node;
    private File file;
    /**
     * Both versions are integer codes from getVersionCode.
     */
    private int oldVersion;
    private int newVersion;

    public XMLConverter(File file, String newVersion) throws Exception {
        this.newVersion = getVersionCode(newVersion);
        this.file = file;
        loadVersion();

        // A file at or above the target version is left untouched, and no backup is made.
        if (oldVersion < this.newVersion) {
            loadXML(file);
            convert();
        }
    }

    private void loadVersion() throws Exception {
        FileInputStream fis = new FileInputStream(file);
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(fis);
            try {
                // Reads the first event after the document start. Only a comment there is taken as
                // the version; anything else counts as V.0.0, code 0.
                xmlReader.next();
                if (xmlReader.getEventType() == XMLStreamConstants.COMMENT) {
                    oldVersion = getVersionCode(xmlReader.getText());
                    xmlReader.next();
                } else {
                    oldVersion = getVersionCode("V.0.0");
                }
            } finally {
                xmlReader.close();
            }
        } finally {
            fis.close();
        }
    }

    private void loadXML(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(fis);
            try {
                // Skips prolog events, such as the version comment, up to the root start element.
                while (xmlReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    xmlReader.next();
                }
                // The XMLNode constructor consumes the root subtree from the reader. Afterwards
                // the reader must be at the end of the document, otherwise reading fails with an
                // exception.
                node = new XMLNode(xmlReader);

                if (xmlReader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
                    throw new XMLStreamException("Error reading XML file");
                }
            } finally {
                xmlReader.close();
            }
        } finally {
            fis.close();
        }
    }

    private void saveXML(File file) throws Exception {
        // The file is made writable before it is opened for output, since a read-only file would
        // make FileOutputStream fail.
        file.setWritable(true);
        FileOutputStream fos = new FileOutputStream(file);
        XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(fos, "utf-8");

        xmlWriter.writeStartDocument("utf-8", "1.0");
        // The version comment is written directly after the XML declaration, where loadVersion
        // looks for it on the next run.
        xmlWriter.writeComment(getVersionString(newVersion));
        node.writeXML(xmlWriter);
        xmlWriter.writeEndDocument();

        xmlWriter.flush();
        xmlWriter.close();
        fos.close();
    }

    public static Integer getVersionCode(String strVersion) {
        Integer value = null;
        // Accepts only "V.<digits>.<digits>" and returns null otherwise. For example, "V.1.3"
        // gives 1 * 1000000 + 3 = 1000003.
        if (strVersion.matches("V\\.\\d+\\.\\d+")) {
            String[] tmp = strVersion.split("\\.");
            value = 1000000 * Integer.valueOf(tmp[1]) + Integer.valueOf(tmp[2]);
        }
        return (value);
    }

    public static String getVersionString(Integer intVersion) {
        // Inverse of getVersionCode: 1000003 / 1000000 = 1 and 1000003 % 1000000 = 3, giving
        // "V.1.3".
        return (new String("V." + intVersion / 1000000 + "." + intVersion % 1000000));
    }

    void convert() throws Exception {
        /**
         * please append here your conversion to a new version
         */
        if (oldVersion < 1 && 1 <= newVersion)
            node = Converter_1.convert(node);
        // A step n runs when oldVersion < n <= newVersion. The steps run in ascending order, each
        // taking the tree returned by the step before it.
        if (oldVersion < 2 && 2 <= newVersion)
            node = Converter_2.convert(node);
        if (oldVersion < 3 && 3 <= newVersion)
            node = Converter_3.convert(node);
        if (oldVersion < 4 && 4 <= newVersion)
            node = Converter_4.convert(node);
        if (oldVersion < 5 && 5 <= newVersion)
            node = Converter_5.convert(node);
        if (oldVersion < 6 && 6 <= newVersion)
            node = Converter_6.convert(node);
        if (oldVersion < 7 && 7 <= newVersion)
            node = Converter_7.convert(node);
        if (oldVersion < 8 && 8 <= newVersion)
            node = Converter_8.convert(node);
        if (oldVersion < 9 && 9 <= newVersion)
            node = Converter_9.convert(node);
        if (oldVersion < 10 && 10 <= newVersion)
            node = Converter_10.convert(node);
        if (oldVersion < 11 && 11 <= newVersion)
            node = Converter_11.convert(node);
        if (oldVersion < 12 && 12 <= newVersion)
            node = Converter_12.convert(node);
        if (oldVersion < 13 && 13 <= newVersion)
            node = Converter_13.convert(node);
        if (oldVersion < 14 && 14 <= newVersion)
            node = Converter_14.convert(node);
        if (oldVersion < 15 && 15 <= newVersion)
            node = Converter_15.convert(node);
        if (oldVersion < 16 && 16 <= newVersion)
            node = Converter_16.convert(node);
        if (oldVersion < 17 && 17 <= newVersion)
            node = Converter_17.convert(node);
        if (oldVersion < 18 && 18 <= newVersion)
            node = Converter_18.convert(node);
        if (oldVersion < 19 && 19 <= newVersion)
            node = Converter_19.convert(node);
        if (oldVersion < 20 && 20 <= newVersion)
            node = Converter_20.convert(node);

        // back up the old file, then save the converted one
        String strFile = file.getName() + ".bkp_" + getOldVersion().replace('.', '_');
        // The backup name is the file name, then ".bkp_", then the old version with dots turned
        // into underscores. For example, lib.xml at V.1.3 is backed up as lib.xml.bkp_V_1_3, and
        // any earlier backup of that name is deleted first.
        File backupFile = new File(file.getParentFile(), strFile);

        if (backupFile.exists()) {
            backupFile.delete();
        }

        // The unconverted file is copied before saveXML overwrites it in place.
        FileUtils.copy(file, backupFile, false);
        saveXML(file);
    }

    private String getOldVersion() {
        return (getVersionString(oldVersion));
    }

}
