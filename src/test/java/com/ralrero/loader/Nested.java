package com.ralrero.loader;

/**
 * Test data: miloaderIT puts this class only in the .zip in a subfolder of jars/.
 */
public class Nested {
  public static void main(String[] args) {
    System.out.println("nested");
  }
}
