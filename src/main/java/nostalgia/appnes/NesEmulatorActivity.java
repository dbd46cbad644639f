package nostalgia.appnes;

import nostalgia.framework.base.EmulatorActivity;

/**
 * The NES emulator screen; the engine in nostalgia.framework runs the game.
 */
public class NesEmulatorActivity extends EmulatorActivity {
}
