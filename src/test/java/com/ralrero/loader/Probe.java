package com.ralrero.loader;

import java.util.Arrays;

/**
 * Test data: miloaderIT packs this class into both archives of its install directory and
 * launches it. It prints its params, then does what the first one names.
 */
public class Probe {
  public static void main(String[] args) throws Exception {
    System.out.println("args=" + Arrays.toString(args));
    switch (args.length > 0 ? args[0] : "") {
      case "res":
        System.out.println("res=" + new String(Probe.class.getResourceAsStream("/greeting.txt").readAllBytes()));
        break;
      case "conf":
        System.out.println(miloader.getSysConfig());
        System.out.println("jars=" + System.getProperty("miloader.jars"));
        System.out.println("libs=" + System.getProperty("miloader.libs"));
        break;
      case "lib":
        System.loadLibrary(args[1]);
        System.out.println("loaded " + args[1]);
        break;
      case "throw":
        throw new IllegalStateException("probe failed");
    }
  }
}
