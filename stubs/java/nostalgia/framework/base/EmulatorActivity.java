/* Stand-in for the emulator engine (not rebuilt here): instead of running the game it shows the name and path of the GameDescription in the intent extra "game". */
package nostalgia.framework.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import nostalgia.framework.ui.gamegallery.GameDescription;

public class EmulatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDescription game = (GameDescription) getIntent().getSerializableExtra("game");
        TextView text = new TextView(this);
        if (game != null) {
            text.setText(game.name + "\n" + game.path);
        }
        setContentView(text);
    }
}
