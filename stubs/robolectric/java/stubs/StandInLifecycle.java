package stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.hke.HkeServer;

/**
 * Runs in the sandbox before each test's Application is created: every test starts on a clean
 * device with a clean server (the hke stand-in).
 */
public class StandInLifecycle implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        HkeServer.reset();
    }
}
