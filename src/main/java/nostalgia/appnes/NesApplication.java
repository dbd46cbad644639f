package nostalgia.appnes;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/**
 * The manifest's Application. AdHelper reads its preferences through getInstance().
 */
public class NesApplication extends Application {

    private static NesApplication instance;

    public static NesApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
    }
}
