/*
 * Entry activity whose onCreate only forwards both bundles to PandoraEntryActivity, so all startup
 * behavior comes from that superclass.
 */
package com.zalritra.app;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;

import io.dcloud.PandoraEntryActivity;

public class MainActivity extends PandoraEntryActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
