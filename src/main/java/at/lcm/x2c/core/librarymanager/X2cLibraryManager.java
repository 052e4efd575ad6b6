package at.lcm.x2c.core.librarymanager;

import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Knows the block libraries: the installation library plus library directories added by the
 * tools (e.g. a project's own Library folder), and finds blocks by component name
 * "&lt;Lib&gt;.&lt;Block&gt;". The index is built on first use; an installation block wins over a
 * block of the same name in an added path.
 */
public class X2cLibraryManager
{
	private static final Logger logger = LogManager.getLogger(X2cLibraryManager.class);

	private static X2cLibraryManager instance;

	private final List<File> paths = new ArrayList<File>();
	private Map<String, X2cComponent> components;

	private X2cLibraryManager()
	{
		paths.add(LibraryUtils.getLibraryRootDirectory());
	}

	public static synchronized X2cLibraryManager getInstance()
	{
		if (instance == null)
			instance = new X2cLibraryManager();
		return instance;
	}

	/** Library directories searched, installation library first */
	public synchronized List<File> getLibrariesPath()
	{
		return new ArrayList<File>(paths);
	}

	/** Adds library directories; directories already known are skipped */
	public synchronized void addPath(List<File> libPaths) throws Exception
	{
		for (File path : libPaths)
		{
			if (!path.isDirectory())
				throw new Exception("Library path '" + path + "' doesn't exist");
			if (!paths.contains(path))
				paths.add(path);
		}
		components = null;
	}

	/** Drops the index, so block definitions are searched on disk again */
	public synchronized void clearCache()
	{
		components = null;
	}

	public synchronized X2cComponent getComponent(String componentName) throws Exception
	{
		X2cComponent component = getComponents().get(componentName);
		if (component == null)
			throw new Exception("Component '" + componentName + "' not found in " + paths);
		return component;
	}

	/** Definition file of a block, or null if no library path holds it */
	public synchronized File getBlockFile(String libName, String blockName)
	{
		X2cComponent component = getComponents().get(libName + "." + blockName);
		return component == null ? null : component.getXmlFile();
	}

	private Map<String, X2cComponent> getComponents()
	{
		if (components == null)
		{
			components = new LinkedHashMap<String, X2cComponent>();
			for (File path : paths)
			{
				for (String lib : LibraryUtils.getLibraryNames(path))
				{
					for (File file : LibraryUtils.getBlockFiles(LibraryUtils.getXmlDirectory(lib, path.getPath())))
					{
						String blockName = file.getName().substring(0, file.getName().length() - 4);
						components.putIfAbsent(lib + "." + blockName, new X2cComponent(file));
						// the Xcos side (X2cManager, XcosExprs, block dialogs) names a component by its block name
						components.putIfAbsent(blockName, components.get(lib + "." + blockName));
					}
				}
			}
			logger.debug("{} library components indexed", components.size());
		}
		return components;
	}
}
