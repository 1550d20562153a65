package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the DCloud uni-app runtime's splash entry activity (the host is not served).
 * A plain activity, so that the shell's SplashActivity runs.
 */
public class PandoraEntry extends Activity {
}
