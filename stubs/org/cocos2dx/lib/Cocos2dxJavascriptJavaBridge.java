// Stand-in for the game engine's JS bridge: no JS engine runs here, so each script handed to it is
// logged and kept, in order, in SCRIPTS.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String script) {
        Log.i("JSBridge", script);
        SCRIPTS.add(script);
        return 1;
    }
}
