package stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.hke.HkeServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Runs in the sandbox before each test's Application is created: every test starts on a clean
 * device (its AndroidKeyStore in place and empty) with a clean server (the hke stand-in).
 */
public class StandInLifecycle implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        HkeServer.reset();
    }
}
