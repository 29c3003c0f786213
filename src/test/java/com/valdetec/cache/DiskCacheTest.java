package com.valdetec.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryPastItsAgeIsGone() throws Exception {
        DiskCache<String> cache = new DiskCache<String>(folder.getRoot(), 0, 60000);
        cache.put("http://host/a b", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, cache.get("http://host/a b"));

        for (File file : folder.getRoot().listFiles()) {
            file.setLastModified(System.currentTimeMillis() - 120000);
        }

        assertFalse(cache.exists("http://host/a b"));
        assertNull(cache.get("http://host/a b"));
        assertFalse(cache.iterator().hasNext());
    }

    @Test
    public void oldestEntryOverTheSizeLimitIsGone() throws Exception {
        DiskCache<String> cache = new DiskCache<String>(folder.getRoot(), 150, 0);
        cache.put("old", new byte[100]);
        new File(folder.getRoot(), "old").setLastModified(System.currentTimeMillis() - 10000);
        cache.put("new", new byte[100]);

        assertNull(cache.get("old"));
        assertTrue(cache.exists("new"));
        assertTrue(cache.iterator().next().getKey().equals("new"));
    }
}
