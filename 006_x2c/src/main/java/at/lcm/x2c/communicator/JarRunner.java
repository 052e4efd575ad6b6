package at.lcm.x2c.communicator;

import at.lcm.bu21.general.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

/**
 * <p>Starts X2cCommunicatorManagerRMI in a new java process, with a class path and a native library path built from the installation directories.</p>
 */
public class JarRunner
{
    private static final String SEP = File.separator;
    /**
     * Two levels above the working directory, as an absolute path ending in a separator;
     * getAbsolutePath keeps the "..", so working directory /a/b/c gives "/a/b/c/../../".
     */
    private static final String ROOT_DIR = new File(".." + SEP + ".." + "").getAbsolutePath() + SEP;
    private static final String LIB_DIR = JarRunner.ROOT_DIR.concat("Library" + JarRunner.SEP);
    /**
     * Working directory with a trailing separator. All path entries are made relative to it, and
     * the child started by main inherits this working directory because no directory is set on the
     * ProcessBuilder.
     */
    private static final String BATCH_DIR = new File("").getAbsolutePath() + JarRunner.SEP;
    private static final String EXT_DIR = ROOT_DIR + "External" + SEP;
    private static final String EXT_GEN_DIR = ROOT_DIR + "System" + SEP + "General" + SEP + "External" + SEP;

    /**
     * Program entry point. Just runs the X2cCommunicatorManagerRMI class.
     */
    public static void main(String[] args)
    {
        try
        {
            JarRunner jarRunner = new JarRunner();
            ProcessBuilder pb = new ProcessBuilder("java", "-cp", jarRunner.getClassPath(), "-Djava.library.path=" + jarRunner.getLibraryPath(),
                    X2cCommunicatorManagerRMI.class.getName());
            Map<String, String> env = pb.environment();
            // Unlike ROOT_DIR, the canonical path resolves the ".." parts; getCanonicalPath may
            // throw an IOException, which is handled by the catch below.
            env.put("M2C_Home", new File(".." + SEP + ".." + SEP).getCanonicalPath() + SEP);
            // The child runs on its own; main returns as soon as the process has been started.
            pb.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Empty private constructor.
     */
    private JarRunner() throws Exception
    {
    }

    /**
     * Getting classpath (for class and jar files).
     */
    private String getClassPath()
    {
        // Every jar in the working directory comes first, so the class path is never empty.
        String cp = "." + SEP + "*;";
        cp = cp.concat(FileUtils.getRelativePath(BATCH_DIR, ROOT_DIR + "System" + SEP + "General" + SEP + "Java") + SEP + "*;");

        // A library folder is taken only if it holds Library/<name>/Java/<name>.jar; for example
        // Library/Foo/Java/Foo.jar adds the whole Foo/Java folder through a wildcard.
        String[] libNames = new File(LIB_DIR).list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return new File(LIB_DIR + name + SEP + "Java" + SEP + name + ".jar").exists();
            }
        });
        // File.list returns null when LIB_DIR is not a readable directory; that case counts as no
        // libraries.
        for (String curLibName : libNames != null ? libNames : new String[0])
        {
            cp = cp.concat(FileUtils.getRelativePath(BATCH_DIR, JarRunner.LIB_DIR + curLibName) + SEP + "Java" + SEP + "*;");
        }

        cp = cp.concat(findExternalJar(JarRunner.EXT_DIR));
        cp = cp.concat(findExternalJar(JarRunner.EXT_GEN_DIR));

        if (!cp.isEmpty())
        {
            // Drops the trailing ';' left by the last entry.
            cp = cp.substring(0, cp.length() - 1);
        }

        return cp;
    }

    /**
     * <p>Getting library paths (only for native libraries).</p>
     */
    private String getLibraryPath() throws Exception
    {
        // Stays empty when neither external folder has an architecture subfolder, and then main
        // passes an empty -Djava.library.path.
        String lp = "";

        lp = lp.concat(findExternalDll(JarRunner.EXT_DIR));
        lp = lp.concat(findExternalDll(JarRunner.EXT_GEN_DIR));

        if (!lp.isEmpty())
        {
            lp = lp.substring(0, lp.length() - 1);
        }

        return lp;
    }

    /**
     * Looks for possible jars at specified external library directory (ext_dir path).
     */
    private String findExternalJar(final String extDir)
    {
        // Accepts only direct subfolders that themselves directly contain a .jar file; jars nested
        // deeper do not make a folder count.
        String[] extNames = new File(extDir).list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                File curExt = new File(dir + File.separator + name);
                if (curExt.exists() && curExt.isDirectory())
                {
                    String[] jarFiles = curExt.list(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.endsWith(".jar");
                        }
                    });

                    return jarFiles.length > 0;
                }

                return false;
            }
        });

        String cp = "";
        for (String curExtGenName : extNames != null ? extNames : new String[0])
        {
            cp = cp.concat(FileUtils.getRelativePath(BATCH_DIR, extDir + curExtGenName) + SEP + "*;");
        }

        return cp;
    }

    /**
     * Looks for possible native libraries at specified external library directory (ext_dir path).
     */
    private String findExternalDll(final String extDir) throws Exception
    {
        // Accepts a subfolder only if it contains a folder named after the current architecture,
        // as checked by DllFilter.
        String[] extNames = new File(extDir).list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                File curExt = new File(dir, name);
                if (curExt.exists() && curExt.isDirectory())
                {
                    String[] dllFiles = curExt.list(new DllFilter());

                    return dllFiles.length > 0;
                }

                return false;
            }
        });

        String lp = "";
        for (String curExtGenName : extNames != null ? extNames : new String[0])
        {
            // Points at the architecture folder itself; on amd64, External/Bar/win64 yields
            // "<relative>/Bar/win64;".
            lp = lp.concat(FileUtils.getRelativePath(BATCH_DIR, extDir + curExtGenName + SEP + JarRunner.getArchDirectory()) + ";");
        }

        return lp;
    }

    /**
     * Reads the architecture name once, at construction, and accepts only a directory whose name
     * equals it exactly.
     */
    class DllFilter implements FilenameFilter
    {
        private final String mArch;

        public DllFilter()
        {
            mArch = JarRunner.getArchDirectory();
        }

        @Override
        public boolean accept(File dir, String name)
        {
            File curDll = new File(dir, name);
            return curDll.exists() && curDll.isDirectory() && name.equals(mArch);
        }

    }

    /**
     * Getting architecture sub-path since native libraries are binary! <BR>
     * The result would be win32 or win64 respectively. <BR>
     *
     * @return string describing OS architecture. (may be win32, win64 or "" for other platforms)
     */
    private static String getArchDirectory()
    {
        // Maps the JVM's os.arch: "x86" gives win32 and "amd64" gives win64.
        String arch = System.getProperty("os.arch");
        if (arch.equals("x86"))
        {
            return "win32";
        }
        else if (arch.equals("amd64"))
        {
            return "win64";
        }

        return "";
    }

}
