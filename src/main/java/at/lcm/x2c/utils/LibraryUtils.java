package at.lcm.x2c.utils;

import at.lcm.x2c.core.structure.Block;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout of the block libraries. The installation library is &lt;root&gt;/Library (root from
 * Utils.getRootDirectory), a project's own one &lt;project&gt;/Library. Each library &lt;Lib&gt; holds
 * XML/ (one &lt;Block&gt;.xml per block), Conversion/ (Python/, JavaScript/ scripts and C/ conversion
 * code), Controller/ (inc/ and src/ of the block implementations), Doc/ and Java/&lt;Lib&gt;.jar.
 */
public class LibraryUtils
{
	public static final String LIBRARY_DIR = "Library";
	public static final String XML_DIR = "XML";
	public static final String CONVERSION_DIR = "Conversion";
	public static final String CONTROLLER_DIR = "Controller";
	public static final String DOC_DIR = "Doc";

	/** Installation library directory */
	public static File getLibraryRootDirectory()
	{
		File root = Utils.getRootDirectory();
		return new File(root == null ? new File("").getAbsoluteFile() : root, LIBRARY_DIR);
	}

	/** Library directory of a project, ending with a separator */
	public static String getLibraryRootDirectory(String projectPath)
	{
		return new File(projectPath, LIBRARY_DIR).getPath() + File.separator;
	}

	/** Names of the installation libraries */
	public static String[] getLibraryNames()
	{
		return getLibraryNames(getLibraryRootDirectory());
	}

	/** Names of the libraries in a library directory: the sub-directories with an XML folder */
	public static String[] getLibraryNames(File libRoot)
	{
		String[] names = libRoot.list((dir, name) -> new File(new File(dir, name), XML_DIR).isDirectory());
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	public static File getXmlDirectory(String libName)
	{
		return getXmlDirectory(libName, getLibraryRootDirectory().getPath());
	}

	public static File getXmlDirectory(String libName, String libRoot)
	{
		return new File(new File(libRoot, libName), XML_DIR);
	}

	/** Documentation directory of a library, ending with a separator */
	public static String getDocumentationDirectory(String libName, String libRoot)
	{
		return new File(new File(libRoot, libName), DOC_DIR).getPath() + File.separator;
	}

	public static File getConversionDirectory(String libName, String libRoot)
	{
		return new File(new File(libRoot, libName), CONVERSION_DIR);
	}

	/** Directory of the C conversion functions (inc/ConvFnc_&lt;Block&gt;_&lt;Impl&gt;.h) */
	public static File getConversionCDirectory(String libName)
	{
		return new File(getConversionDirectory(libName, getLibraryRootDirectory().getPath()), "C");
	}

	/** Directory of the implementation headers and of &lt;Lib&gt;.h */
	public static File getControllerHeaderDirectory(String libName)
	{
		return new File(new File(new File(getLibraryRootDirectory(), libName), CONTROLLER_DIR), "inc");
	}

	/** Loads every block of an installation library, in name order */
	public static Block[] getBlocks(String libName) throws Exception
	{
		List<Block> blocks = new ArrayList<Block>();
		for (File file : getBlockFiles(getXmlDirectory(libName)))
			blocks.add(Block.loadBlockXML(file.getPath()));
		return blocks.toArray(new Block[blocks.size()]);
	}

	/** Block definition files of an XML directory, in name order */
	public static File[] getBlockFiles(File xmlDir)
	{
		File[] files = xmlDir.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}
}
