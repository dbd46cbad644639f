package com.melsavio.nes.scan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melsavio.nes.common.LoadGameTask;
import com.melsavio.nes.common.NesPkgTask;

import nostalgia.appnes.R;

/**
 * Imports .nes files and .nespkg packages, shows how many games the library holds, then reloads
 * the library so the home screen updates.
 */
public class ScanNesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        final TextView resultView = findViewById(R.id.text_scan_result);
        final NesPkgTask task = new NesPkgTask(this);
        task.setListener(new NesPkgTask.OnCompleteListener() {
            @Override
            public void onComplete() {
                resultView.setText(getString(R.string.scan_result, task.getGameCount()));
                new LoadGameTask(getApplicationContext()).execute();
            }
        });
        task.execute();
    }
}
