package com.briderio.overlayvideoimage;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command (`mvn exec:java`): runs the app's start under Robolectric, outside surefire. */
public final class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchHarness.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves non-daemon threads running: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
