package com.miui.zeus.mimo.sdk.utils.file;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * An existing file whose name ends in ".apk".
     */
    public static boolean isApkFile(String path) {
        // The extension check ignores case, so "GAME.APK" passes; a directory named x.apk fails.
        return !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".apk") && new File(path).isFile();
    }
}
