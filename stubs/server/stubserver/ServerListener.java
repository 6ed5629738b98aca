// Stands in for the servers the app talks to during the tests: starts the stub server before the first test if none runs.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    private boolean started;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (!StubServer.running()) {
            StubServer.start();
            started = true;
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (started) {
            StubServer.stopRunning();
        }
    }
}
