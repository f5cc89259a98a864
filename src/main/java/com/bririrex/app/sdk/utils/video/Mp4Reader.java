/*
 * Scans an MP4 (ISO base media) file box by box, reading each 8-byte header of a four-byte size
 * and a four-character type, going down into container boxes and skipping all others, to collect
 * track handler types or the movie duration. getHandlerTypes and getDuration each open the file,
 * pass the stream to a recursive scanner and close it, turning I/O failures into null or 0. The
 * scanners keep no shared state and read strictly forward, so a nested call also consumes the
 * boxes that follow its container.
 */
package com.bririrex.app.sdk.utils.video;

import com.coremedia.iso.IsoTypeReader;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.video.mp4.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * get the mp4 infomation(duration,etc)<br>
 */
public class Mp4Reader {

    private final String tag = "VideoLib4Java";

    public Mp4Reader() {
    }
    
    /**
     * "soun" is the ISO handler code for an audio track; a null result from an unreadable file
     * counts as no audio.
     */
    public boolean hasAudioTrack(String filePath){
        String[] handlers = getHandlerTypes(filePath);
        if(handlers!=null && handlers.length>0){
            for (String string : handlers) {
                if("soun".equals(string)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns null, not an empty array, when the file cannot be opened or read; a readable file
     * with no hdlr box gives an empty array.
     */
    public String[] getHandlerTypes(final String filePath) {
        String[] types = null;
        List<String> handlers = new ArrayList<String>();
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(filePath));
            collectHandlerTypes(is,handlers);
            types = handlers.toArray(new String[handlers.size()]);
        } catch (IOException ignore) {
        } finally {
            IoUtils.close(is);
        }
        return types;
    }
    
    private void collectHandlerTypes(InputStream is,List<String> handlers) throws IOException{
        byte data[] = null;
        while (is.available() > 0) {
            data = new byte[8];
            is.read(data);
            long size = ByteUtils.readUInt32(data, 0);
            // A size below 8 also covers the special sizes 0 (box runs to end of file) and 1
            // (64-bit size follows), so both end the scan, as does a body longer than the bytes
            // left.
            if (size < 8 || size - 8 > is.available()) {
                break;
            }
            String t = new String(data, 4, 4, "utf-8");
            // The nested call keeps reading the same stream and does not stop at the container's
            // end, so each trak found later is still visited by some level of recursion.
            if (t.equals("moov") || t.equals("mdia") || t.equals("trak")) {
                collectHandlerTypes(is, handlers);
            }
            else if (t.equals("hdlr")) {
                // The hdlr body holds 4 bytes of version and flags, 4 reserved bytes, then the
                // 4-byte handler type at offset 8, so 12 bytes are the minimum.
                if (size - 8 < 12) {
                    break;
                }
                data = new byte[(int)(size - 8)];
                is.read(data);
                handlers.add(new String(data, 8, 4));// 4,handler_type
            } else {
                is.skip(size - 8);
            }
        }
    }
    
    public long getDuration(final String filePath) {
        long duration = 0;
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(filePath));
            duration = readDuration(is);
        } catch (IOException e) {
        } finally {
            IoUtils.close(is);
        }
        return duration;
    }

    /**
     * Returns whole seconds as duration divided by timescale from the mvhd box inside moov; for
     * example, a timescale of 600 and a duration of 36300 give 60, since integer division drops
     * the half second. Boxes before moov are skipped and the result is 0 when mvhd is missing or
     * malformed.
     */
    private long readDuration(InputStream is) throws IOException {
        long duration = 0;
        byte data[] = null;
        while (is.available() > 0) {
            data = new byte[8];
            is.read(data);
            long size = ByteUtils.readUInt32(data, 0);
            if (size < 8 || size - 8 > is.available()) {
                break;
            }
            String t = new String(data, 4, 4, "utf-8");
            if (t.equals("moov")) {
                duration = readDuration(is);
                break;
            } else if (t.equals("mvhd")) {
                if (size - 8 < 20) {
                    break;
                }
                data = new byte[(int) (size - 8)];
                is.read(data);
                ByteBuffer content = ByteBuffer.wrap(data);
                long timescale;
                // Version 1 stores 8-byte creation and modification times, putting the timescale
                // at 20 and a 64-bit duration at 24 (32 bytes needed); version 0 stores 4-byte
                // times, putting the timescale at 12 and a 32-bit duration at 16.
                if (IsoTypeReader.readUInt8(content) == 1) {
                    if (data.length < 32) {
                        break;
                    }
                    ((Buffer) content).position(20);
                    timescale = IsoTypeReader.readUInt32(content);
                    // A zero timescale leaves the duration at 0 rather than dividing by zero.
                    if (timescale == 0) {
                        break;
                    }
                    duration = content.getLong() / timescale;
                } else {
                    ((Buffer) content).position(12);
                    timescale = IsoTypeReader.readUInt32(content);
                    if (timescale == 0) {
                        break;
                    }
                    duration = content.getInt() / timescale;
                }
                break;
            } else {
                is.skip(size - 8);
            }
        }
        return duration;
    }
}
