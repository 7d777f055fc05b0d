/*
 * A command-line launcher that finds its own install directory from where miloader.properties was
 * loaded, collects every .jar and .zip under that directory's "jars" subdirectory, and then loads
 * a named class through itself and calls its main method. parse reads the flags and splits off the
 * target's arguments; run then calls locateInstallDir, buildJarsPath, loadClass and main in that
 * order, and buildJarsPath must come after locateInstallDir because it reads jarsDirectory.
 * Classes and resources are served by findClass and findResource, which search the jar list in
 * order, and native libraries are looked up in the libs directory. The ralrero.inf text from each
 * archive builds up in a static buffer that getSysConfig returns.
 */
package com.ralrero.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class miloader extends ClassLoader {
  private static ResourceBundle res = ResourceBundle.getBundle("miloader");
  private static String revision = "$Header: /cvsroot/miloader/com/ralrero/loader/miloader.java,v 1.10 2001/12/11 17:04:34 devuser Exp $";
  /**
   * Static and shared by all instances: addInstalledComponent appends to it and nothing clears it.
   */
  private static StringBuffer installedConfiguration = new StringBuffer();

  /**
   * Absolute archive paths in the order the directory walk found them, which is also the search
   * order for classes and resources; null until buildJarsPath runs.
   */
  private Vector jars;
  private Vector libs;
  private String jarsDirectory;
  private String libsDirectory;
  private PrintStream out = System.out;
  private boolean debug = false;
  private Hashtable cache = new Hashtable();

  /**
   * Redirect the output to the named log.
   */
  public static PrintStream setOut(final String logpath) {
    // If the log file cannot be opened, the caller gets System.out, so logging still works; an
    // existing file is overwritten, not appended to.
    try {
      System.out.println("Logging to " + logpath);
      return new PrintStream(new FileOutputStream(logpath));
    } catch (Exception e) {
      System.err.println("Unable to set output: " + logpath);
    }
    return System.out;
  }

  public static String getSysConfig() {
    return installedConfiguration.toString();
  }

  public static void main(final String[] args) {
    try {
      parse(args);
    } catch (Exception e) {
      System.err.println(e);
      e.printStackTrace();
      // Startup failed: exit with status 1, as the usage path does.
      System.exit(1);
    }
  }

  public static void parse(final String[] originalArgs) throws Exception {
    int i = 0; // walks args
    final miloader loader = new miloader();
    if (originalArgs.length == 0) {
      System.err.println("Usage: miloader [-d] [-o<logpath>] [-v] java-class [params]");
      System.exit(1);
    }
    final String[] args = originalArgs;
    arg_loop:
      for (; i < args.length && args[i].startsWith("-"); ++i) {
        switch(args[i].charAt(1)) {
          case 'd':
            loader.debug = true;
            break;
          case 'o':
            loader.out = setOut(args[i].substring(2));
            break;
          case 'v':
            System.out.println("miloader version: " + revision);
            System.exit(0);
          case 'e':
            break;
          // An unknown flag ends option parsing without advancing i, so for "-x Foo" the string
          // "-x" becomes the class name.
          default:
            break arg_loop;

        }
      }
    // Reached when every argument was a flag, so no class name is left.
    if (i == args.length) {
      System.err.println("Usage: miloader [-d] [-o<logpath>] [-v] java-class [params]");
      System.exit(1);
    }
    final String className = args[i];
    // The target gets only the params after the class name. For "-d Foo a b", i is 1 and
    // classArgs is {"a", "b"}.
    final String[] classArgs = new String[(args.length - (i + 1))];
    for (int keepIndex = i + 1; keepIndex < args.length; ++keepIndex) {
      classArgs[keepIndex - (i + 1)] = args[keepIndex];
    }
    // Now that the logging destination is set, log initialization failures.
    loader.run(className, classArgs);
  }

  public void locateInstallDir() throws Exception {
    // getResource asks the parent loader first, and jars is still null here, so findResource finds
    // nothing; the properties file has to be on the launcher's own class path.
    URL baseURL = getResource("miloader.properties");
    if (baseURL == null) {
      throw new Exception("miloader: " + "cannot locate installation directory");
    }
    if (debug) {
      logmsg("Base path: " + baseURL.toString());
    }
    String sURLFile = URLDecoder.decode(baseURL.getFile());
    if (debug) {
      logmsg("URL File: " + sURLFile);
    }
    sURLFile = sURLFile.substring("file:".length());
    // For a file part "file:/opt/ml/miloader.jar!/miloader.properties", stripping "file:" and
    // cutting one character before "miloader.jar" gives "/opt/ml". Without "miloader.jar", indexOf
    // returns -1 and substring throws, which run logs.
    this.jarsDirectory = sURLFile.substring(0, sURLFile.indexOf("miloader.jar") - 1);
    if (debug) {
      logmsg("JARS Directory: " + jarsDirectory);
    }
    // libsDirectory ends with a separator so findLibrary can append a name directly; archives come
    // from "jars" but libraries from "libs".
    this.libsDirectory = this.jarsDirectory + File.separator + "libs" + File.separator;
    // Published as system properties so the launched program can find both directories.
    System.setProperty("miloader.jars",this.jarsDirectory);
    System.setProperty("miloader.libs",this.libsDirectory);
  }

  public void buildJarsPath() {
    this.jars = new Vector();
    this.addFiles(this.jars, jarsDirectory + File.separator + "jars");
  }

  /**
   * Recursive walk. File.list gives no fixed order, so when two archives hold the same class,
   * which one wins depends on the file system.
   */
  public void addFiles(Vector jars, String sDir) {
    File file_path = new File(sDir);
    if (debug) {
      logmsg("Adding files in " + file_path.getAbsolutePath());
    }
    String[] files = file_path.list();
    // list returns null when the path is not a readable directory; that is logged even without
    // debug.
    if (files == null) {
      logmsg("No files found in: " + file_path.getAbsolutePath());
      return;
    }
    for (int index = 0; index < files.length; ++index) {
      if (debug) {
        logmsg("Check: " + files[index]);
      }
      File file = new File(file_path.getAbsolutePath() + File.separator + files[index]);
      if (file.isDirectory()) {
        this.addFiles(jars, file.getAbsolutePath());
      } else {
        // Only jar and zip archives go on the class path
        if (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".zip")) {
          if (debug) {
            logmsg("   >> " + file.getAbsolutePath());
          }
          jars.add(file.getAbsolutePath());
          addInstalledComponent(file);
        } else {
          if (debug) {
            logmsg("Not a jar/zip: " + file.getAbsolutePath());
          }
        }
      }
    }
  }

  public void addInstalledComponent(File file) {
    if (debug) {
      logmsg("   >> Check for ralrero.inf: " + file.getAbsolutePath());
    }
    try (JarFile jar = new JarFile(file.getAbsolutePath())) {
      byte[] data = loadClassDataFromJar(jar, "ralrero.inf");
      // Each archive's ralrero.inf is appended with a newline. Archives without one are skipped,
      // and the error is reported only in debug mode. The archive is closed either way.
      installedConfiguration.append(new String(data));
      installedConfiguration.append("\n");
      if (debug) {
        logmsg("Added: " + file.getAbsolutePath());
      }
    } catch (Exception e) {
      if (debug) {
        System.err.println("Unable to retrieve 'ralrero.inf' from " +
                           file.getAbsolutePath() + ": " +
                           e);
      }
    }
  }

  /**
   * Because loadClass asks the parent first, a class on the launcher's own class path wins over a
   * copy in the jars. newInstance needs a public no-argument constructor even though main is
   * static and the instance is only passed along to invoke.
   */
  public void run(String sClass, String[] args) {
    try {
      this.locateInstallDir();
      this.buildJarsPath();
      Object instantiatedClass = this.loadClass(sClass, true).newInstance();
      Class[] classArgs = {
        String[].class,
      };

      Method mainMethod = instantiatedClass.getClass().getMethod("main", classArgs);
      Object[] mainArgs = {args};
      if (mainMethod != null) {
        mainMethod.invoke(instantiatedClass, mainArgs);
      }
    } catch (InvocationTargetException ite) {
      logmsg(ite);
      logmsg(ite.getTargetException());
      ite.printStackTrace();
    } catch (Exception e) {
      logmsg(e);
      e.printStackTrace();
    }
  }

  public void logmsg(Object msg) {
    if (out != null) {
      out.println(msg);
    }
  }

  /**
   * Called by loadClass only after the parent loader fails. If no jar holds the class,
   * super.findClass throws ClassNotFoundException.
   */
  protected Class findClass(String sClass) throws ClassNotFoundException {
    try {
      byte[] classData = loadClassData(sClass);

      return defineClass(sClass, classData, 0, classData.length);
    } catch (Exception e) {
      return super.findClass(sClass);
    }
  }

  /**
   * The first jar with an entry of that exact name wins. Each jar is opened and closed on every
   * lookup, and the returned URL points back into that jar.
   */
  protected URL findResource(String sResourceName) {
    if (debug) {
      logmsg("findResource: " + sResourceName);
    }
    for (int index = 0; this.jars != null && index < this.jars.size(); ++index) {
      try {
        JarFile jar = new JarFile((String) this.jars.elementAt(index));
        ZipEntry ze = jar.getEntry(sResourceName);
        if (ze != null) {
          if (debug) {
            logmsg("\tResource found in: " + this.jars.elementAt(index));
          }
          jar.close();
          URL url = new URL("jar:file:///" + this.jars.elementAt(index) +
                            "!/" + sResourceName);
          if (debug) {
            logmsg("\tURL: " + url.toString());
          }
          return url;
        }
        jar.close();
      } catch (Exception e) {
        // Jars that cannot be opened are logged even when debug is off, and the search goes on.
        logmsg(this.jars.elementAt(index) + ": " + e);
      }
    }
    if (debug) {
      logmsg(sResourceName + " not found by miloader, try parent loader");
    }
    return super.findResource(sResourceName);
  }

  /**
   * For "foo" on Linux this tries libsDirectory+"foo", then libsDirectory+"libfoo.so". If neither
   * exists, the inherited method returns null and the system library path is searched instead.
   */
  protected String findLibrary(String libname) {
    if (debug) {
      logmsg("findLibrary: " + libname + " in directory: " + this.libsDirectory);
    }
    try {
      String libraryPath = this.libsDirectory + libname;
      String prop = System.getProperty("os.name");
      // Only on Windows is ".dll" appended. A name not found as given is tried as the platform
      // maps it, such as "libfoo.so" for "foo" on Linux.
      if ((prop.indexOf("Windows") != -1) && (!libraryPath.endsWith(".dll"))) {
        libraryPath += ".dll";
      }
      File file = new File(libraryPath);
      if (!file.exists()) {
        libraryPath = this.libsDirectory + System.mapLibraryName(libname);
        file = new File(libraryPath);
      }
      if (file.exists()) {
        if (debug) {
          logmsg("    found: " + libname + " --> " + libraryPath);
        }
        return libraryPath;
      }
    } catch (Exception e) {
    }
    return super.findLibrary(libname);
  }

  /**
   * Turns "com.x.Foo" into "com/x/Foo"; loadClassDataFromJar adds ".class" when needed.
   */
  private byte[] loadClassData(String classname) throws Exception {
    String className = "";
    for (int index = 0; index < classname.length(); ++index) {
      char c = classname.charAt(index);
      if (c == '.') {
        className += "/";
      } else {
        className += c;
      }
    }
    JarFile jarfile = null;
    if (debug) {
      logmsg("loadClassData: " + classname);
    }
    byte[] buffer = null;
    // If jars is still null, size throws; the outer catch logs it as unexpected, and
    // ClassNotFoundException is thrown all the same.
    try {
      // Jars are searched from first to last, as findResource does, so a class and its resources
      // come from the same jar.
      for (int index = 0; index < this.jars.size(); ++index) {
        if (debug) {
          logmsg("Try: " + this.jars.elementAt(index) + " for " + classname);
        }
        // A jar that cannot be opened is logged and skipped, as findResource does.
        try {
          jarfile = new JarFile((String) this.jars.elementAt(index));
        } catch (Exception e) {
          logmsg(this.jars.elementAt(index) + ": " + e);
          continue;
        }
        try {
          buffer = loadClassDataFromJar(jarfile, className);
        } catch (Exception e) {
          // A missing entry and a read error both mean the next jar is tried.
          buffer = null; // count only as a failure
        } finally {
          jarfile.close();
        }
        if (buffer != null) {
          if (debug) {
            logmsg("\tClass Found in: " + this.jars.elementAt(index));
          }
          return buffer;
        }
      }
    } catch (Exception e) {
      logmsg("Unexpected error: " + e);
    }
    throw new ClassNotFoundException(classname);
  }

  /**
   * Reads the whole entry in 1024-byte chunks. Any failure, including a missing entry, is reported
   * as ClassNotFoundException with the given name. The input stream is closed on both paths, but
   * the jar stays open for the caller to close.
   */
  private byte[] loadClassDataFromJar(JarFile jarfile,
                                      String classname) throws Exception {
    InputStream is = null;
    ByteArrayOutputStream baos;
    try {
      ZipEntry ze = jarfile.getEntry(classname);
      // The exact name is tried first so plain entries such as "ralrero.inf" load, and the
      // ".class" suffix is the fallback.
      if (ze == null) {
        ze = jarfile.getEntry(classname + ".class");
      }
      if (ze == null) {
        throw new ClassNotFoundException(classname);
      }
      is = jarfile.getInputStream(ze);
      baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int s;
      while ((s = is.read(buffer)) != -1) {
        baos.write(buffer, 0, s);
      }
      is.close();
    } catch (Exception e) {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception ignored) {
      }
      throw new ClassNotFoundException(classname);
    }
    return baos.toByteArray();
  }
}
