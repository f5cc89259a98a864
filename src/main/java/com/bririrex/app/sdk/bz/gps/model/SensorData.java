/*
 * Parses one "$GSENSOR,x,y,z,time" line into an immutable sample, with groups 2 to 4 feeding x, y
 * and z and group 5 the time. Parsing never returns null. A line that does not match, or whose
 * numbers are empty or too large to parse, yields a sample with valid false, zeros and a null
 * rawLine, so callers check valid or hasRawLine.
 */
package com.bririrex.app.sdk.bz.gps.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 活动量感应器数据点
 */
public class SensorData {
    private static final Pattern sensorPattern   = compilePattern();

    public final long            time;
    public final int             x;
    public final int             y;
    public final int             z;
    public final String          rawLine;
    public final boolean         valid;

    private SensorData(String rawLine, long time, int x, int y, int z, boolean valid) {
        super();
        this.rawLine = rawLine;
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.valid = valid;
    }

    public SensorData(String rawLine, long time, int x, int y, int z) {
        this(rawLine, time, x, y, z, true);
    }

    /**
     * x、y分量合成的模长，除以1000
     */
    public float getMagnitude() {
        // Only x and y count and z is ignored: x 3000 and y 4000 give 5.0.
        return (float) Math.sqrt(x * x + y * y) / 1000.f;
    }

    @Override
    public String toString() {
        return "[SensorDatas:time=" + time + " x=" + x + " y=" + y + " z=" + z + "]";
    }

    public static synchronized SensorData parse(String line) {
        return parse(sensorPattern, line);
    }

    /**
     * Callers can pass their own pattern from compilePattern, which must keep the same group
     * layout.
     */
    public static SensorData parse(Pattern sensorPattern, String line) {
        Matcher matcher = sensorPattern.matcher(line);
        if (matcher.matches()) {
            try {
                SensorData sensor = new SensorData(line, Long.parseLong(matcher.group(5)), Integer.parseInt(matcher
                        .group(2)), Integer.parseInt(matcher
                        .group(3)), Integer
                        .parseInt(matcher.group(4)));
                return sensor;
            } catch (Exception e) {
            }
        }
        return new SensorData(null, 0, 0, 0, 0, false);
    }

    public static Pattern compilePattern() {
        return Pattern.compile("(\\$GSENSOR),([+-]?[0-9]*),([+-]?[0-9]*),([+-]?[0-9]*),([0-9]*)");
    }

    public boolean hasRawLine() {
        return StringUtils.isEmpty(rawLine) ? false : true;
    }
}
