/*
 * Maps a Windows host to a platform folder name, "win32" for x86 and "win64" for amd64; other
 * architectures or operating systems throw RuntimeException, and main prints the name without a
 * line break.
 */
package at.lcm.tools;

@Deprecated
public class JavaPlatformDetermination {

  public static String getPlatformPathString() {

    String osString = System.getProperty("os.name").toLowerCase();

    // Any os.name containing "win" after lowercasing counts as Windows.
    if (osString.indexOf("win") >= 0) {
      // only for windows
      String archString = System.getProperty("os.arch");
      String platformPathStr;

      if (archString.equals("x86")) {
        platformPathStr = "win32";

      } else if (archString.equals("amd64")) {
        platformPathStr = "win64";

      } else {
        throw new RuntimeException("Architecture is not implemented: >" + archString + "<");
      }

      return platformPathStr;
    }

    throw new RuntimeException("OS is not implemented: >" + osString + "<");
  }

  public static void main(String[] args) {
    System.out.print(getPlatformPathString());
  }
}
