/*
 * Loads blocks from the shipped General library by library and block name, checks their parsed
 * fields, and round-trips them through writeBlockXml and loadBlockXML by path. Also registers a
 * library folder with the X2cLibraryManager singleton and reads a lone MaskParameter through StAX.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading block definitions from the shipped library and saving them back.
 */
public class BlockLibraryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsBlockDefinitionFromLibrary() throws Exception
	{
		// Loading by library and name reads the shipped definition, so the library type is
		// INTERNAL; a block read back from a file path is EXTERNAL instead.
		ControlBlock block = (ControlBlock) Block.loadBlockXML("General", "RateLimiter");

		assertEquals("RateLimiter", block.getName());
		assertEquals("General", block.getLibraryName());
		assertEquals(Block.LibraryType.INTERNAL, block.getLibraryType());
		assertEquals("FiP16", block.getDefaultImplementation().getName());
		assertEquals(ControllerDataType.INT8, block.getExistingImplementation("FiP32").getControllerInport("Enable").getDataType());
		assertEquals("0.1", block.getMask().getMaskParameter("Tr").getValue());
		assertTrue(block.isTimeDependent());
		// each implementation knows its block, so its unique id holds the block id
		assertEquals((5 << 4) + 2, block.getExistingImplementation("FiP32").getUniqueId());

		IoBlock inport = (IoBlock) Block.loadBlockXML("General", "Inport");
		assertTrue(inport.isInport());
		assertEquals(ControllerDataType.INT16, inport.getDataType());
	}

	@Test
	public void savedBlockReadsBackAsTheSameBlock() throws Exception
	{
		ControlBlock block = (ControlBlock) Block.loadBlockXML("General", "LookupTable1D");
		// DimX is changed and its mask data type refreshed before the first write, so the round
		// trip must carry "5" through both files.
		block.getMask().getMaskParameter("DimX").setValue("5");
		block.getMask().getMaskParameter("DimX").getMaskDataType().updateData();
		File first = tmp.newFile("first.xml");
		block.writeBlockXml(first.getPath());

		Block reread = Block.loadBlockXML(first.getPath());
		File second = tmp.newFile("second.xml");
		reread.writeBlockXml(second.getPath());

		// Byte-for-byte comparison: any field that read or write drops, alters or reorders makes
		// the two files differ.
		assertEquals(new String(Files.readAllBytes(first.toPath()), "UTF-8"), new String(Files.readAllBytes(second.toPath()), "UTF-8"));
		assertEquals("5", reread.getMask().getMaskParameter("DimX").getValue());
		assertEquals(Block.LibraryType.EXTERNAL, reread.getLibraryType());
	}

	@Test
	public void findsBlockOfAddedProjectLibrary() throws Exception
	{
		Block block = Block.loadBlockXML("General", "Gain");
		// Renamed and written under <root>/Project/XML/MyGain.xml, so the manager can resolve it
		// as "Project.MyGain" once root is added.
		block.setLibraryName("Project");
		block.setName("MyGain");
		File libRoot = tmp.newFolder("Library");
		block.writeBlockXml(new File(libRoot, "Project/XML/MyGain.xml").getPath());

		X2cLibraryManager.getInstance().addPath(Arrays.asList(libRoot));
		Block found = X2cLibraryManager.getInstance().getComponent("Project.MyGain").getNewBlock();

		assertEquals("MyGain", found.getName());
		assertEquals(Block.LibraryType.EXTERNAL, found.getLibraryType());
		// After addPath, the library-and-name form of loadBlockXML finds the project block too.
		assertEquals("MyGain", Block.loadBlockXML("Project", "MyGain").getName());
	}

	@Test
	public void maskParameterWithoutDataTypeReadsBack() throws Exception
	{
		// Only a name is set, so no data type is written.
		MaskParameter param = new MaskParameter();
		param.setName("P");
		StringWriter text = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		param.writeToXml(writer);
		writer.close();

		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(text.toString()));
		// Moves the reader from the document start onto the parameter's start element, where
		// readFromXml begins.
		reader.next();
		MaskParameter reread = new MaskParameter();
		reread.readFromXml(reader);

		assertEquals("P", reread.getName());
		assertNull(reread.getMaskDataType());
	}
}
