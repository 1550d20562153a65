package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the DCloud uni-app runtime's main activity (the host is not served).
 * A plain activity, so that the shell's MainActivity runs.
 */
public class PandoraEntryActivity extends Activity {
}
