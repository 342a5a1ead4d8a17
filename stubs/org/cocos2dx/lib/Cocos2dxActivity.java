// Stand-in for the game engine's activity (the engine itself is not rebuilt): a plain Activity
// whose "GL thread" is the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    /**
     * Runs the runnable on the UI thread here, while the engine's own activity queues it to its GL
     * thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
