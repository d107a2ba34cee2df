package stubservice;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in for the service's HTTP API (ApiServer) before the first test; Surefire
 * registers this class as a JUnit listener.
 */
public class StartListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        ApiServer.start();
    }
}
