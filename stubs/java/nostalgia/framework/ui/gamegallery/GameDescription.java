/* Stand-in for the emulator engine (not rebuilt here): the game handed to the emulator as the intent extra "game". */
package nostalgia.framework.ui.gamegallery;

import java.io.Serializable;

public class GameDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    public String path;
    public String name;
    public String name_zh;
    public long lastGameTime;
}
