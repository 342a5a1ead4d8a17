/*
 * Picks the installed app that should handle an intent and pins the intent to that app's package.
 * resolvePackage asks findBestResolveInfo, which queries matching activities with their intent
 * filters and ranks them. hasMatchingAuthority tests whether a filter's authority host equals the
 * intent's data host. The intent is left unchanged when it has no scheme or no activity matches.
 */
package com.miui.zeus.mimo.sdk.landing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class IntentResolver {
    public static void resolvePackage(Intent intent, Context context) {
        if (intent != null && intent.getScheme() != null) {
            ResolveInfo resolveInfo = findBestResolveInfo(intent, context);
            if (resolveInfo == null) {
                return;
            }

            intent.setPackage(resolveInfo.activityInfo.packageName);
        }
    }

    /**
     * Returns false without data. For example, data host shop.example matches only an authority
     * entry whose host is exactly shop.example.
     */
    private static boolean hasMatchingAuthority(Intent intent, ResolveInfo resolveInfo) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        if (resolveInfo.filter.hasDataAuthority(data)) {
            Iterator<IntentFilter.AuthorityEntry> authorityEntries = resolveInfo.filter.authoritiesIterator();

            while(authorityEntries != null && authorityEntries.hasNext()) {
                IntentFilter.AuthorityEntry authorityEntry = authorityEntries.next();

                if (TextUtils.equals(authorityEntry.getHost(), data.getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ResolveInfo findBestResolveInfo(Intent intent, Context context) {
        PackageManager pm = context.getPackageManager();
        // GET_INTENT_FILTERS fills resolveInfo.filter, which hasMatchingAuthority reads.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (resolveInfos == null) {
            return null;
        }

        // A single match is used as is; an empty list reaches the final else and yields null.
        if (resolveInfos.size() == 1) {
            return resolveInfos.get(0);
        } else if (resolveInfos.size() > 1) {
            // Sorting by display name makes every later first match, and the final fallback,
            // follow label order.
            Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));

            // Prefer the market app, then an app matching the URI host, then the browser
            ResolveInfo resolveInfoBrowser = null, resolveInfoMarket = null;

            Iterator<ResolveInfo> iter = resolveInfos.iterator();
            while (iter.hasNext()) {
                ResolveInfo candidate = iter.next();

                // The continue only skips the market check; browser entries still take part in the
                // host scan below.
                if (TextUtils.equals(candidate.activityInfo.packageName, "com.android.browser")) {
                    resolveInfoBrowser = candidate;
                    continue;
                }

                if (TextUtils.equals(candidate.activityInfo.packageName, "com.xiaomi.market")) {
                    resolveInfoMarket = candidate;
                }
            }

            if (resolveInfoMarket != null) {
                return resolveInfoMarket;
            }

            ResolveInfo ret = null;
            iter = resolveInfos.iterator();
            while (iter.hasNext()) {
                ResolveInfo candidate = iter.next();

                if (hasMatchingAuthority(intent, candidate)) {
                    ret = candidate;
                    break;
                }
            }

            if (ret != null) {
                return ret;
            }

            if (resolveInfoBrowser != null) {
                return resolveInfoBrowser;
            }
        } else {
            return null;
        }
        // Reached when several activities matched but none is the market package, host-matched or
        // the browser: the first by display name.
        return resolveInfos.get(0);
    }
}
