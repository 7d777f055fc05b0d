/*
 * Lays out a miloader install in a shared temporary directory once, then each test starts the
 * packaged miloader.jar in a child java process and checks its exit status and output. run builds
 * the command, waits for the child, and returns a Run read back from files; after pulls one
 * labelled value out of that text. Every run writes the same out.txt and err.txt, so runs happen
 * one at a time.
 */
package com.ralrero.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged miloader.jar as users do, in a child process, over an install directory
 * laid out here: miloader.jar, jars/app.jar, jars/sub/more.zip and libs/probe.
 */
class miloaderIT {
  @TempDir
  static Path install;

  record Run(int status, String out, String err) {}

  @BeforeAll
  static void layOut() throws Exception {
    // Relative to the working directory, so the jar must already be built there, or Files.copy
    // throws and no test runs.
    Files.copy(Path.of("target/miloader.jar"), install.resolve("miloader.jar"));
    archive("jars/app.jar", Probe.class);
    // Probe goes into both archives, so tests must accept either archive as its source.
    archive("jars/sub/more.zip", Probe.class, Nested.class);
    Files.createDirectories(install.resolve("libs"));
    // Any real shared library will do; the JDK's smallest one is at hand.
    Files.copy(Path.of(System.getProperty("java.home"), "lib", "libsyslookup.so"), install.resolve("libs/probe"));
  }

  /** Writes an archive holding the classes, greeting.txt and ralrero.inf, both naming it. */
  static void archive(String path, Class... classes) throws Exception {
    Path file = install.resolve(path);
    String name = file.getFileName().toString();
    Files.createDirectories(file.getParent());
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
      for (Class c : classes) {
        // Turns a binary name into its entry path, e.g. com.ralrero.loader.Probe becomes
        // com/ralrero/loader/Probe.class, and reads the bytes from the test's own class path.
        String entry = c.getName().replace('.', '/') + ".class";
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(c.getClassLoader().getResourceAsStream(entry).readAllBytes());
      }
      zip.putNextEntry(new ZipEntry("greeting.txt"));
      // greeting.txt holds only the archive's file name, so reading it shows which archive served
      // it.
      zip.write(name.getBytes());
      zip.putNextEntry(new ZipEntry("ralrero.inf"));
      zip.write(("component=" + name).getBytes());
    }
  }

  static Run run(String... args) throws Exception {
    // Uses the java binary of the JDK running the tests.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                                   "-jar", install.resolve("miloader.jar").toString()));
    command.addAll(List.of(args));
    Path out = install.resolve("out.txt");
    Path err = install.resolve("err.txt");
    // Sending output to files means waitFor cannot stall on a full pipe, and the files are read
    // only after the child ends.
    int status = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start().waitFor();
    return new Run(status, Files.readString(out), Files.readString(err));
  }

  static String after(String text, String label) {
    // Pattern.quote makes the label literal; '.' stops at a newline, so "args=[one, two]" yields
    // "[one, two]".
    Matcher m = Pattern.compile(Pattern.quote(label) + "(.*)").matcher(text);
    assertTrue(m.find(), label + " missing in: " + text);
    return m.group(1).trim();
  }

  @Test
  void launchesClassWithExactlyItsParams() throws Exception {
    Run r = run("com.ralrero.loader.Probe", "one", "two");
    assertEquals(0, r.status());
    // Probe prints its params with Arrays.toString, so this shows the class name was not passed
    // on.
    assertEquals("[one, two]", after(r.out(), "args="));
    assertEquals("nested", run("com.ralrero.loader.Nested").out().trim());
  }

  @Test
  void usageAndVersion() throws Exception {
    Run usage = run();
    assertEquals(1, usage.status());
    assertTrue(usage.err().startsWith("Usage: miloader"), usage.err());
    Run version = run("-v");
    assertEquals(0, version.status());
    assertTrue(version.out().startsWith("miloader version: "), version.out());
  }

  @Test
  void debugTraceGoesToLogOrFallsBackToStandardOutput() throws Exception {
    Path log = install.resolve("debug.log");
    // The log path is joined to -o in a single argument.
    run("-d", "-o" + log, "com.ralrero.loader.Probe");
    assertTrue(Files.readString(log).contains("loadClassData: com.ralrero.loader.Probe"));
    // Here -o has no path joined, so the trace falls back to standard output, and "x" still
    // reaches Probe as its only param.
    Run r = run("-d", "-o", "com.ralrero.loader.Probe", "x");
    assertTrue(r.err().contains("Unable to set output"), r.err());
    assertTrue(r.out().contains("loadClassData: com.ralrero.loader.Probe"), r.out());
    assertEquals("[x]", after(r.out(), "args="));
  }

  @Test
  void launchedClassReadsResourceFromItsArchive() throws Exception {
    assertTrue(after(run("com.ralrero.loader.Probe", "res").out(), "res=").matches("app.jar|more.zip"));
  }

  @Test
  void installedConfigurationAndProperties() throws Exception {
    String out = run("com.ralrero.loader.Probe", "conf").out();
    assertTrue(out.contains("component=app.jar\n") && out.contains("component=more.zip\n"), out);
    assertEquals(install.toString(), after(out, "jars="));
    // The libs property ends with a slash; the jars property is the install directory itself.
    assertEquals(install + "/libs/", after(out, "libs="));
  }

  @Test
  void nativeLibraryIsLookedUpInLibs() throws Exception {
    Run r = run("com.ralrero.loader.Probe", "lib", "probe");
    assertTrue(r.out().contains("loaded probe"), r.out() + r.err());
  }

  @Test
  void errorsAreReported() throws Exception {
    assertTrue(run("no.such.Main").out().contains("java.lang.ClassNotFoundException: no.such.Main"));
    assertTrue(run("com.ralrero.loader.Probe", "throw").out().contains("java.lang.IllegalStateException: probe failed"));
    // -d with no class name exits with status 1.
    assertEquals(1, run("-d").status());
  }

  @Test
  void classAndResourceComeFromTheSameArchive() throws Exception {
    String out = run("-d", "com.ralrero.loader.Probe", "res").out();
    String archive = after(out, "Class Found in: ");
    assertEquals(archive, after(out, "Resource found in: "));
    // endsWith because the trace names the archive's path, while greeting.txt holds only its file
    // name.
    assertTrue(archive.endsWith(after(out, "res=")), out);
  }
}
