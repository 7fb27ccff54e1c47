package stub;

import com.telbenix.tt.informer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in operator server and launches MainActivity under Robolectric, the app's host
 * here, with MainActivity.domain pointed at the stand-in. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        OperatorServer server = new OperatorServer(OperatorServer.DATA, Integer.getInteger("stub.port", 0));
        MainActivity.domain = server.address();
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity started, operator stand-in at " + MainActivity.domain);
        server.stop();
    }
}
