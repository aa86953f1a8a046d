/*
 * Placeholder game screen; the class adds nothing to Activity.
 */
package com.daldalix.fiftynumbers;

import android.app.Activity;

public class GameActivity extends Activity {
}
