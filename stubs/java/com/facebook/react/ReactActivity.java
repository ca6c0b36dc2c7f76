// Stand-in for React Native's Java API (the real one needs native libraries that no JVM loads).
// A plain Activity: React Native's root view and its dev support are not part of the stand-in.
package com.facebook.react;

import android.app.Activity;

public class ReactActivity extends Activity {
}
