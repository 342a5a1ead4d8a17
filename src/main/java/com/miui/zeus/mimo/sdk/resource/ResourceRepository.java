/*
 * Coordinates a ResourceStore and a Downloader. download reserves a path in the store and hands
 * the URL and path to the downloader; the download callbacks then commit or abort that store entry
 * and tell the registered listeners. Its own pendingUrls allows one active request per URL at this
 * level, and getPath later reads the committed path for a URL from the store.
 */
package com.miui.zeus.mimo.sdk.resource;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ResourceRepository {
    private ResourceStore store;
    private Downloader downloader;
    /**
     * Read and written from the calling thread and from download callbacks, so it is synchronized.
     */
    private List<String> pendingUrls;
    /**
     * A copy-on-write set ignores duplicate listeners and lets a listener be added or removed
     * while a notification iterates over a snapshot.
     */
    private CopyOnWriteArraySet<ResourceRepository.Listener> listeners;

    public ResourceRepository(ResourceStore store, Downloader downloader) {
        this.store = store;
        this.downloader = downloader;
        this.pendingUrls = Collections.synchronizedList(new ArrayList<String>());
        this.listeners = new CopyOnWriteArraySet<>();
        // downloadListener is declared below the constructor, but field initializers run before
        // the constructor body, so it is already set here.
        this.downloader.setListener(this.downloadListener);
    }

    private DownloadListener downloadListener = new DownloadListener() {
        // Success is reported only if the store commit succeeds; a failed commit turns a finished
        // download into a failure for listeners.
        public void onSuccess(String url) {
            ResourceRepository.this.pendingUrls.remove(url);
            if (ResourceRepository.this.store.commit(url, true)) {
                ResourceRepository.this.notifySuccess(url);
            } else {
                ResourceRepository.this.notifyFailure(url);
            }

        }

        // The retries count is not used; the store entry is aborted so its editor is released.
        public void onFailure(String url, int retries) {
            ResourceRepository.this.pendingUrls.remove(url);
            ResourceRepository.this.store.commit(url, false);
            ResourceRepository.this.notifyFailure(url);
        }
    };


    /**
     * Synchronized on the repository, as are addListener and removeListener, so notifications from
     * different threads are delivered one at a time.
     */
    private synchronized void notifySuccess(String url) {
        Logger.info("ResourceRepository", "Download resource successful: " + url);
        Iterator<ResourceRepository.Listener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ResourceRepository.Listener listener = iterator.next();
            if (listener != null) {
                listener.onSuccess(url);
            }
        }

    }

    private synchronized void notifyFailure(String url) {
        Logger.error("ResourceRepository", "Download resource failed: " + url);
        Iterator<ResourceRepository.Listener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ResourceRepository.Listener listener = iterator.next();
            if (listener != null) {
                listener.onFailure(url);
            }
        }

    }

    public synchronized void addListener(ResourceRepository.Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Same as download(url, false), which allows any network.
     */
    public void download(String url) {
        this.download(url, false);
    }

    public void download(String url, boolean onlyInWifi) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A URL already pending returns with no callback, so listeners get one result, for the
        // first request only.
        if (this.pendingUrls.contains(url)) {
            return;
        }

        this.pendingUrls.add(url);
        Logger.info("ResourceRepository", "Start to download resource: " + url);
        // store.edit returns null, for instance when an editor for this URL is already open: then
        // nothing is downloaded, and the listeners hear of the failure.
        String path = this.store.edit(url);
        if (path == null) {
            this.pendingUrls.remove(url);
            this.notifyFailure(url);
            return;
        }
        // From here the downloader's callbacks remove the URL from pendingUrls and finish the
        // store entry.
        this.downloader.download(url, path, onlyInWifi);
    }

    /**
     * Returns null if the URL is empty or the store has no committed entry for it.
     */
    public String getPath(String url) {
        if(TextUtils.isEmpty(url)){
            return null;
        }
        return this.store.get(url);
    }

    public synchronized void removeListener(ResourceRepository.Listener listener) {
        this.listeners.remove(listener);
    }

    public interface Listener {
        void onSuccess(String url);

        void onFailure(String url);
    }
}
