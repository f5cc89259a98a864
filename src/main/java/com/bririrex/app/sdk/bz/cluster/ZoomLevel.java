/*
 * Supplies a fixed table of zoom levels, each with a screen size, a size in meters and a
 * coordinate span, which ClusterItem uses to turn item sizes into coordinate offsets. The table is
 * built lazily on the first getLevels call and is then reused unchanged. That first call picks the
 * Google or Baidu rows from GlobalConfig.googleMap. findLevel picks a row for any zoom.
 */
package com.bririrex.app.sdk.bz.cluster;

import com.bririrex.app.sdk.GlobalConfig;

import java.util.ArrayList;

/**
 * Screen and span measurements of the map at a given zoom level.
 */
public class ZoomLevel {
	public final float     zoom;
	public final int       screenWidth, screenHeight;
	public final double    widthMeters, heightMeters, spanX, spanY;

	/**
	 * Cached after the first build; later changes to GlobalConfig.googleMap do not rebuild it.
	 */
	private static ArrayList<ZoomLevel> levels;

	public static ArrayList<ZoomLevel> getLevels() {
		if (levels == null)
			levels = buildLevels();
		return levels;
	}

	/**
	 * Returns the first level whose zoom is strictly greater and relies on ascending order: Google
	 * zoom 10 and 10.5 both give level 11, and any zoom below the first entry gives that entry.
	 */
	public static ZoomLevel findLevel(float zoom) {
		for (ZoomLevel level : getLevels()) {
			if (level.zoom > zoom)
				return level;
		}
		// getLevels has already filled levels here. Zooms at or past the last entry fall back to
		// the middle row: the 17 Google rows give index 8, which is zoom 10, and the 16 Baidu rows
		// give index 8, which is zoom 11.
		return levels.get(levels.size() / 2);
	}

	private static ArrayList<ZoomLevel> buildLevels() {
		ArrayList<ZoomLevel> levels = new ArrayList<>();
		if (GlobalConfig.googleMap) {
			// Columns follow the constructor: zoom, screenWidth, screenHeight, widthMeters,
			// heightMeters, spanX, spanY; rows must stay in ascending zoom order for findLevel.
			levels.add(new ZoomLevel(2, 720, 1134, 6296761, 29150177, 162.078728, 196.62759));
			levels.add(new ZoomLevel(3, 720, 1134, 4897547, 9864947, 124.738328, 107.974157));
			levels.add(new ZoomLevel(4, 720, 1134, 3208302, 5347525, 82.581742, 36.070824));
			levels.add(new ZoomLevel(5, 720, 1134, 1720291, 2734141, 44.280316, 18.442685));
			levels.add(new ZoomLevel(6, 720, 1134, 875402, 1374937, 16.626854, 8.996066));
			levels.add(new ZoomLevel(7, 720, 1134, 439631, 688462, 7.30464, 4.468298));
			levels.add(new ZoomLevel(8, 720, 1134, 220058, 344356, 3.442882, 2.230659));
			levels.add(new ZoomLevel(9, 720, 1134, 110059, 172193, 1.67418, 1.114822));
			levels.add(new ZoomLevel(10, 720, 1134, 55033, 86099, 0.82043, 0.557346));
			levels.add(new ZoomLevel(11, 720, 1134, 27517, 43050, 0.40888, 0.278683));
			levels.add(new ZoomLevel(12, 720, 1134, 13578, 21525, 0.201421, 0.139341));
			levels.add(new ZoomLevel(13, 720, 1134, 6879, 10762, 0.101953, 0.069672));
			levels.add(new ZoomLevel(14, 720, 1134, 3440, 5381, 0.050976, 0.034844));
			levels.add(new ZoomLevel(15, 720, 1134, 1720, 2691, 0.02547, 0.017423));
			levels.add(new ZoomLevel(16, 720, 1134, 860, 1345, 0.012735, 0.008706));
			levels.add(new ZoomLevel(17, 720, 1134, 430, 673, 0.006369, 0.004368));
			levels.add(new ZoomLevel(18, 720, 1134, 215, 336, 0.003185, 0.002184));
		} else {
			// The Baidu table starts at zoom 3 and has its own screen size, so its spans are
			// relative to 1080 by 1770 rather than 720 by 1134.
			levels.add(new ZoomLevel(3, 1080, 1770, 6296761, 29150177, 162.078728, 196.62759));
			levels.add(new ZoomLevel(4, 1080, 1770, 4846086, 16007244, 124.738328, 107.974157));
			levels.add(new ZoomLevel(5, 1080, 1770, 2796211, 8003193, 71.974513, 53.984182));
			levels.add(new ZoomLevel(6, 1080, 1770, 1953212, 4125121, 37.098122, 26.990227));
			levels.add(new ZoomLevel(7, 1080, 1770, 1126266, 2080828, 18.713348, 13.505116));
			levels.add(new ZoomLevel(8, 1080, 1770, 599340, 1042661, 9.376877, 6.754117));
			levels.add(new ZoomLevel(9, 1080, 1770, 308081, 521106, 4.686422, 3.373775));
			levels.add(new ZoomLevel(10, 1080, 1770, 156159, 260585, 2.343502, 1.686883));
			levels.add(new ZoomLevel(11, 1080, 1770, 78677, 130422, 1.172914, 0.844263));
			levels.add(new ZoomLevel(12, 1080, 1770, 39430, 65147, 0.585898, 0.421727));
			levels.add(new ZoomLevel(13, 1080, 1770, 19748, 32573, 0.292949, 0.210859));
			levels.add(new ZoomLevel(14, 1080, 1770, 9883, 16286, 0.146475, 0.105434));
			levels.add(new ZoomLevel(15, 1080, 1770, 4942, 8142, 0.073234, 0.052722));
			levels.add(new ZoomLevel(16, 1080, 1770, 2473, 4072, 0.036621, 0.026365));
			levels.add(new ZoomLevel(17, 1080, 1770, 1236, 2036, 0.018314, 0.013178));
			levels.add(new ZoomLevel(18, 1080, 1770, 617, 1016, 0.009153, 0.006585));
		}
		return levels;
	}

	public ZoomLevel(float zoom, int screenWidth, int screenHeight, double widthMeters, double heightMeters, double spanX, double spanY) {
		this.zoom = zoom;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.widthMeters = widthMeters;
		this.heightMeters = heightMeters;
		this.spanX = spanX;
		this.spanY = spanY;
	}
}
