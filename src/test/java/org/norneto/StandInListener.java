package org.norneto;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.CircleService;

/**
 * Starts the service's stand-in in the test JVM, outside Robolectric's sandbox, and empties its
 * store before each test.
 */
public class StandInListener extends RunListener {
    private static CircleService service;

    @Override
    public synchronized void testStarted(Description description) throws Exception {
        if (service == null) {
            service = CircleService.start(Integer.getInteger("https.proxyPort"),
                    System.getProperty("standin.keyStore"), "standin".toCharArray());
        }
        service.clear();
    }
}
