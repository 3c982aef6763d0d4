// Stand-in for io.flutter.embedding.android.FlutterActivity, the Flutter engine's host activity
// (the engine is not rebuilt here), so com.bralavia.nianlun.MainActivity compiles and starts.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * A plain Activity: it starts and shows an empty window, as no Flutter engine runs here.
 */
public class FlutterActivity extends Activity {
}
