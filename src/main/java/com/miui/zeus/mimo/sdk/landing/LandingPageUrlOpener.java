/*
 * Opens an ad's landing URL or target app by building an intent and starting an activity. open
 * merges the URL and package name into one intent. openIntent tries it first with a package chosen
 * by IntentResolver, then as given. openSystem turns any launch exception into false.
 */
package com.miui.zeus.mimo.sdk.landing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.device.AndroidUtils;

import java.net.URISyntaxException;

class LandingPageUrlOpener implements UrlOpener {
    private static final String TAG = "LandingPageUrlOpener";

    /**
     * Returns false instead of throwing when startActivity fails, for example when no activity
     * matches.
     */
    private boolean openSystem(Intent intent, Context context) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "systemOpen", e);
        }
        return false;
    }

    public boolean openIntent(Context context, Intent intent) {
        boolean systemOpen = false;
        if (context == null || intent == null) {
            Logger.error(TAG, "context or intent can not be null");
            return false;
        }
        String pkg = intent.getPackage();
        // IntentResolver pins a copy, so if that launch fails the original, unpinned intent is
        // still tried; an intent that already names a package is tried only once.
        if (TextUtils.isEmpty(pkg)) {
            Intent resolved = new Intent(intent);
            IntentResolver.resolvePackage(resolved, context);
            systemOpen = openSystem(resolved, context);
        }

        if (!systemOpen) {
            systemOpen = openSystem(intent, context);
        }

        return systemOpen;
    }

    @Override
    public boolean open(Context context, String url, String packageName) {

        Intent intent = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                // Flags 0 parse the URL as an intent URI; adding BROWSABLE and clearing component
                // and selector keep the URL from naming an explicit activity.
                intent = Intent.parseUri(url, 0);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (URISyntaxException e) {
                Logger.error(TAG, "open catch URISyntaxException", e);
            }
        }

        // A package that is not installed is ignored. Without a usable URL the app's launch intent
        // is used; it may be null, and then open returns false.
        if (!TextUtils.isEmpty(packageName)) {
            if (AndroidUtils.isPackageInstalled(context, packageName)) {
                if (intent == null) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                } else {
                    intent.setPackage(packageName);
                }
            }
        }

        if (intent != null) {
            // NEW_TASK lets startActivity work from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return openIntent(context, intent);
        }

        return false;
    }
}
