/*
 * Tests ResourceRepository and DiskResourceStore against a local ad server that serves three small
 * media files, with a fresh temp folder per test. Downloads run in the background: the repository
 * reports each outcome to its listeners, and the download helper waits until the heard list grows.
 * The last two tests hold store entries through edit and commit, whose reservation also blocks the
 * repository's own download of that key.
 */
package com.miui.zeus.mimo.sdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.mimo.sdk.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {
    private static final String MEDIA = "http://media.adserver.example/";

    private AdServerStub server;
    private File dir;
    /**
     * Synchronized because listener callbacks add to it from background work while the test thread
     * reads it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer("{}", "a.mp4", "b.mp4", "c.mp4");
        dir = Files.createTempDirectory("cache").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call opens a new store on the same folder, capped at maxBytes in total, and a new
     * downloader.
     */
    private ResourceRepository repository(long maxBytes) {
        ResourceRepository repository = new ResourceRepository(DiskResourceStore.open(dir.getPath(), maxBytes),
                new ResourceDownloader(RuntimeEnvironment.getApplication()));
        repository.addListener(new ResourceRepository.Listener() {
            @Override
            public void onSuccess(String url) {
                heard.add("ok " + url);
            }

            @Override
            public void onFailure(String url) {
                heard.add("failed " + url);
            }
        });
        return repository;
    }

    /**
     * Waits for one more callback of either kind, so the failure cases can use it too.
     */
    private void download(ResourceRepository repository, String url) throws Exception {
        final int before = heard.size();
        repository.download(url);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() > before;
            }
        });
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadCachesTheServedBytes() throws Exception {
        ResourceRepository repository = repository(1 << 20);
        download(repository, MEDIA + "a.mp4");

        assertEquals("ok " + MEDIA + "a.mp4", heard.get(0));
        assertEquals("bytes of a.mp4", read(repository.getPath(MEDIA + "a.mp4")));
        // a store reopened on the same folder still finds it
        assertEquals("bytes of a.mp4", read(repository(1 << 20).getPath(MEDIA + "a.mp4")));
    }

    @Test
    public void missingAndEmptyUrlsStoreNothing() throws Exception {
        ResourceRepository repository = repository(1 << 20);
        download(repository, MEDIA + "none.mp4");
        assertEquals("failed " + MEDIA + "none.mp4", heard.get(0));
        assertNull(repository.getPath(MEDIA + "none.mp4"));

        repository.download("");
        assertNull(repository.getPath(""));
        assertEquals(1, heard.size());
    }

    @Test
    public void pastMaxBytesTheLeastRecentlyUsedGo() throws Exception {
        // Each served body, such as "bytes of a.mp4", is 14 bytes, so 30 holds two files (28) but
        // not three (42).
        ResourceRepository repository = repository(30);
        download(repository, MEDIA + "a.mp4");
        download(repository, MEDIA + "b.mp4");
        // The pause puts the read of a clearly after the write of b, so b becomes the least
        // recently used entry.
        Thread.sleep(20);
        // Reading a counts as a use, so c's arrival evicts b rather than a.
        assertNotNull(repository.getPath(MEDIA + "a.mp4"));
        download(repository, MEDIA + "c.mp4");

        assertNotNull(repository.getPath(MEDIA + "a.mp4"));
        assertNull(repository.getPath(MEDIA + "b.mp4"));
        assertNotNull(repository.getPath(MEDIA + "c.mp4"));
    }

    @Test
    public void aPendingUrlIsFetchedOnce() throws Exception {
        ResourceRepository repository = repository(1 << 20);
        // The first download is still pending when the second arrives; the second is expected to
        // be absorbed, giving one callback and one file.
        repository.download(MEDIA + "a.mp4");
        download(repository, MEDIA + "a.mp4");
        // Extra time for a duplicate callback or file to show up before counting.
        Thread.sleep(200);
        assertEquals(1, heard.size());
        // Exactly one file in the folder: a single download and no leftovers.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void aUrlWhoseEntryIsBeingEditedFailsAndIsFetchedLater() throws Exception {
        ResourceRepository repository = repository(1 << 20);
        ResourceStore store = (ResourceStore) TestSupport.get(repository, "store");
        // An open edit reserves the key, so the repository's own download of it is expected to
        // fail.
        store.edit(MEDIA + "a.mp4");
        download(repository, MEDIA + "a.mp4");
        assertEquals("failed " + MEDIA + "a.mp4", heard.get(0));

        // Committing with false abandons the edit and frees the key for the next download.
        store.commit(MEDIA + "a.mp4", false);
        download(repository, MEDIA + "a.mp4");
        assertEquals("ok " + MEDIA + "a.mp4", heard.get(1));
    }

    @Test
    public void aReservedEntryIsKeptOnlyWhenCommitted() throws Exception {
        DiskResourceStore store = DiskResourceStore.open(dir.getPath(), 1 << 20);
        // edit reserves the key and returns the path to write; a second edit while reserved gets
        // null.
        String kept = store.edit("kept");
        assertNull(store.edit("kept"));
        Files.write(new File(kept).toPath(), "x".getBytes());
        // Written but uncommitted content stays invisible to get.
        assertNull(store.get("kept"));
        assertTrue(store.commit("kept", true));
        assertEquals("x", read(store.get("kept")));
        // A repeated commit of an already committed key still returns true.
        assertTrue(store.commit("kept", true));

        String dropped = store.edit("dropped");
        Files.write(new File(dropped).toPath(), "y".getBytes());
        // Committing with false deletes the written file and frees the key, so a new edit
        // succeeds.
        assertTrue(store.commit("dropped", false));
        assertNull(store.get("dropped"));
        assertFalse(new File(dropped).exists());
        assertNotNull(store.edit("dropped"));
    }
}
