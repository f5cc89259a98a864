package com.bririrex.app.sdk.utils.video.mp4;

/**
 * Reads big-endian numbers from MP4 box bytes.
 */
public class ByteUtils {

    /** The unsigned 32-bit big-endian value at offset. */
    public static long readUInt32(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
    }
}
