/*
 * Buffers recorded audio in memory in two forms: raw PCM frames as they arrive, and encoded
 * packets that each carry a two-byte length prefix. storeOpus cuts PCM into 640-byte chunks,
 * encodes each one, stores the framed packet and also hands it straight to the controller's
 * callback. Readers pull frames back by index or through OpusInputStream, and an offline read of a
 * PCM frame empties its slot. The constructor publishes itself as the static instance, and release
 * tears down the encoder and both stores, so nothing may touch them afterwards.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import cn.gardario.oraleval.sdk.OpusEncoder;

import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSourceHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class AudioStore {

    public PcmStore pcmStore;
    public OpusStore opusStore;
    static final String TAG = "Store";
    public static AudioStore instance;

    public AudioStore(){
        instance = this;
        pcmStore = new PcmStore();
        opusStore = new OpusStore();
    }

    public void release(){
        // Destroys the encoder before dropping every reference; after this both store fields are
        // null.
        opusStore.encoder.destory();
        opusStore.encoder = null;
        pcmStore.frames = null;
        opusStore.opusFrames = null;
        pcmStore = null;
        opusStore = null;
    }

    public static class OpusStore {
        public LinkedList opusFrames = new LinkedList();
        OpusEncoder encoder = new OpusEncoder();
        int totalBytes = 0;

        public void storeOpus(byte[] data, SdkController controller) {
            // The assert only runs with assertions enabled; a trailing partial chunk makes the
            // arraycopy below throw.
            assert data.length % 640 == 0;

            // Both buffers are reused for every chunk, hence the copy into a fresh array for each
            // packet.
            byte[] opusTmp = new byte[1024];
            byte[] pcmTmp = new byte[640];
            int totalLength = 0;

            for (int j = 0; j < data.length; j+= 640){
                System.arraycopy(data, j, pcmTmp, 0, 640);
                int opusLength = encoder.encode(pcmTmp, opusTmp);
                // each frame is prefixed with its length, little endian
                byte[] tempOpus = new byte[opusLength+2];
                if (tempOpus.length > 0) {
                    // For opusLength 300 (0x012C) this writes 0x2C here and 0x01 in the next byte.
                    tempOpus[0] = (byte) (opusLength & 0x00FF);
                }
                if (tempOpus.length > 1) {
                    tempOpus[1] = (byte) ((opusLength & 0xFF00)>>8);
                }
                System.arraycopy(opusTmp, 0, tempOpus, 2, opusLength);
                totalLength += opusLength+2;
                opusFrames.add(tempOpus);
                // The callback receives the same array that was stored, so changing it changes the
                // stored frame.
                controller.getCallback().onOpusData(controller,tempOpus,0,tempOpus.length);
                // totalBytes keeps growing across calls and counts the two prefix bytes, while
                // totalLength only feeds this call's log line.
                totalBytes += tempOpus.length;
            }
            LogBuffer.ONE.i(TAG, "store " + totalLength + " opus");
        }

        public int getTotalBytes(){
            return totalBytes;
        }

        public int getFrameCount(){
            return opusFrames.size();
        }
        /**
         * Returns the stored framed packet itself, prefix included; index must be below
         * getFrameCount().
         */
        public byte[] getFrame(int index, StorageType storageType){
            return (byte[]) opusFrames.get(index);
        }

        /**
         * position is the index of the next stored frame to take.
         */
        class OpusInputStream extends InputStream {

            private StorageType storageType;
            int position = 0;

            public OpusInputStream(StorageType storageType){
                this.storageType = storageType;
            }

            /**
             * Sums the frames from position on; bytes left over in the frame that read() is
             * handing out are not counted.
             */
            @Override
            public int available() throws IOException {
                int totalLength = 0;
                for (int i = position; i < getFrameCount(); i++){
                    byte[] frame = getFrame(i, storageType);
                    totalLength += frame.length;
                }
                return totalLength;
            }

            /** The frame that read() hands out byte by byte, and how much of it is handed out. */
            private byte[] frame = new byte[0];
            private int frameRead = 0;

            /**
             * Reads the next whole frame when the last one is handed out; -1 when no frames remain.
             */
            @Override
            public int read() throws IOException {
                if (frameRead == frame.length) {
                    if (position >= getFrameCount()) {
                        return -1;
                    }
                    frame = getFrame(position++, storageType);
                    frameRead = 0;
                }
                return frame[frameRead++] & 0xff;
            }

            /**
             * Only whole frames are copied: with length 100 and frames of 50, 40 and 30 bytes, it
             * copies 90 and leaves the 30-byte frame for the next call.
             */
            @Override
            public int read(byte[] buffer, int offset, int length) {

                int readCount = 0;
                for (; position < getFrameCount(); position++){
                    byte[] frame = getFrame(position, storageType);
                    if (length < frame.length){
                        //buffer 无法再装下new frame，break
                        break;
                    }
                    System.arraycopy(frame, 0, buffer, offset, frame.length);
                    //setting offset and length
                    offset += frame.length;
                    length -= frame.length;
                    readCount += frame.length;
                }
                // Returns 0, not -1, when no frames remain or the next one does not fit.
                return readCount;
            }

            @Override
            public void close() throws IOException {

            }
        }

    }

    public static class PcmStore {

        LinkedList frames = new LinkedList();

        public void storePcm(byte[] data){
            assert data.length == VoiceSourceHandler.FRAME_BYTES;
            LogBuffer.ONE.i(TAG, "store " + data.length + "pcm");
            frames.add(data);
        }

        /**
         * Counts every slot as a full frame, including slots emptied by offline reads or
         * clearFrame.
         */
        public int getTotalBytes(){
            return frames.size() * VoiceSourceHandler.FRAME_BYTES;
        }

        public int getFrameCount(){
            return frames.size();
        }
        public byte[] getFrame(int index, StorageType storageType){
            byte[] data = (byte[]) frames.get(index);
            // An offline read hands the frame out once and leaves null in its slot, so a second
            // offline read of the same index returns null.
            if (storageType.equals(StorageType.offline)){
                frames.set(index, null);
            }
            return data;
        }
        public void clearFrame(int index){
            frames.set(index, new byte[0]);
        }

    }

    public enum StorageType {
        onlinePriv,
        onlineHttp,
        offline
    }

}
