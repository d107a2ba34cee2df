// Part of the stand-in for the service's HTTP API (see ApiServer): it starts that stand-in in the
// test JVM before the first test, so the app and its tests find service.example on this machine.
package stubservice;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Surefire registers this class as a JUnit listener. */
public class StartListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        ApiServer.start();
    }
}
