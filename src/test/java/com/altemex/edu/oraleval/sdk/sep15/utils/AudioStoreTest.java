/*
 * Checks that an OpusInputStream, created as an inner object of its store, returns the queued
 * frames' bytes one at a time in order across frame boundaries, and -1 after the last one.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioStoreTest {

    @Test
    public void theOpusStreamReadsByteByByteToItsEnd() throws Exception {
        AudioStore.OpusStore store = new AudioStore.OpusStore();
        store.opusFrames.add(new byte[]{1, 2});
        store.opusFrames.add(new byte[]{3});
        InputStream in = store.new OpusInputStream(AudioStore.StorageType.onlinePriv);
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        assertEquals(-1, in.read());
    }
}
