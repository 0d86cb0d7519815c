/*
 * Stand-in for the game's start: runs HostActivity under Robolectric against the stand-in platform server (stubs/server)
 * and prints what the SDK reports. The README's start command runs this main.
 */
package com.zalvovan.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class HostMain {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(HostRun.class);
    result.getFailures().forEach(f -> System.out.println("host failed: " + f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
