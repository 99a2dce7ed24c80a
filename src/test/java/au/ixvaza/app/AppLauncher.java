package au.ixvaza.app;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app here, with Robolectric as its host, and keeps it running until stopped: the
 * README's start command runs it (-Dtest=AppLauncher); the normal test run skips it. The system
 * property model.host points the model downloads at the model-host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void run() throws Exception {
        Host.useLlamaStandIn();
        String modelHost = System.getProperty("model.host", "");
        if (!modelHost.isEmpty()) Host.useModelHost(modelHost);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("The app is running: open http://127.0.0.1:" + LocalServer.PORT + "/?t=" + LocalServer.TOKEN
                + " (Ctrl-C stops it)");
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
