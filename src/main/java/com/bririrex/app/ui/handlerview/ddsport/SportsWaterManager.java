/*
 * Builds a RelativeLayout overlay of sports-data widgets (logo, track, speed, direction, distance,
 * elevation, g-sensor) from a WatermarkModel and refreshes them point by point from the shared
 * track data held by SdkCore's ddsportMgr. The expected order is construct, setModel, initLayout,
 * then getView and repeated onGpsUpdate calls with rising indexes, ending with stop or reset.
 * initLayout resets all running state, sizes or reuses one container, builds only the widgets the
 * model asks for, and adds them in a fixed order. Each onGpsUpdate reads one point, adds its
 * distance and elevation change to running totals, and pushes values into the widgets. When not
 * previewing, it also snapshots the container into a bitmap list kept index-aligned with the
 * points.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.widget.ddsport.DDCompass;
import com.bririrex.app.ui.widget.ddsport.DDDialplateView;
import com.bririrex.app.ui.widget.ddsport.DDDrawTextIcon;
import com.bririrex.app.ui.widget.ddsport.DDGsensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each widget field holds the view built by the last initLayout, or stays null when its model
 * entry is missing or not meant to be drawn; every use checks for null first.
 */
public class SportsWaterManager {

	private WatermarkModel					watermarkModel;
	private MotionTrack						motionTrack;
	private Context							context;
	private RelativeLayout					container;
	/**
	 * Filled only when isPreview is false, with one entry per handled point index, including null
	 * entries, so position i matches point i.
	 */
	private List<Bitmap>					bitmaps;
	/**
	 * initLayout sets this back to true; onGpsUpdate captures bitmaps only while it is false.
	 */
	private boolean							isPreview		= true;
	/**
	 * width and height are the container size fed into every widget's initData; bitmapCount
	 * mirrors bitmaps.size() after each add.
	 */
	private int								width, height, bitmapCount;
	/**
	 * Once true, onGpsUpdate only logs and leaves totals, widgets and bitmaps alone; only a
	 * successful initLayout clears it.
	 */
	private boolean							isEnded;
	private int								pointIndex;
	private static int						maxCount		= 10;
	private int								maxBitmapNum;
	public DDDrawTextIcon					logoView;
	public DdTrackHandler					trackView;
	public DDDialplateView					speedDialView;
	public DDDrawTextIcon					speedView;
	public DdCurveLineHandler				speedCurveView;
	public DDCompass						compassView;
	public DDDrawTextIcon					directionView;
	public DDDrawTextIcon					distanceView;
	public DDDrawTextIcon					elevationView;
	public DdCurveLineHandler				elevationCurveView;
	public DDDrawTextIcon					totalElevationView;
	public DDDrawTextIcon					gsensorView;
	public DDGsensor						gsensorDialView;
	/**
	 * The truncated int form of distanceSum. Summing in a double keeps fractions across short
	 * segments: two steps of 0.6 give 1.2, shown as 1, where truncating each step would show 0.
	 */
	public int								totalDistance	= 0;
	private double							distanceSum		= 0;
	/**
	 * A signed sum of altitude deltas, so it is net change rather than total climb: up 10 then
	 * down 4 leaves 6.
	 */
	public double							totalElevation	= 0;
	/**
	 * The previous point that had an altitude fix, used as the start of the next distance and
	 * elevation delta; null until the first such point after initLayout.
	 */
	private GpsRmcInfo						currentInfo;

	/**
	 * Only stores the context and creates the list; nothing is built until setModel and initLayout
	 * run. The list is wrapped so each add or clear call is synchronized on it.
	 */
	public SportsWaterManager(Context context) {
		super();
		this.context = context;
		bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	}

	/** 设置水印数据模型 */
	public void setModel(WatermarkModel model,int maxNum) {
		watermarkModel = model;
		motionTrack = SdkCore.getInstance().ddsportMgr.trackData.track;
		maxBitmapNum=maxNum;
	}

	/** 初始化水印效果图片资源 */
	public void initLayout(int width, int height, boolean isLanspace) {
		Logger.debug("SportsWaterMgr", "initWaterLayout:" + width + " " + height + " isLanspace=" + isLanspace+" isPreview"+isPreview+"waterBimMaxNum"+maxBitmapNum);
		// An early return leaves the previous container, widgets and totals as they were.
		if (null == watermarkModel || null == motionTrack) {
			Logger.debug("SportsWaterMgr", "null ==waterMode:" + (watermarkModel == null));
			return;
		}
		// Every run starts in preview mode with fresh totals, an empty bitmap list and no
		// reference point, so a new pass never carries distance from the previous one.
		isPreview = true;
		this.width = width;
		this.height = height;
		pointIndex = 0;
		isEnded = false;
		bitmaps.clear();
		currentInfo = null;
		totalDistance = 0;
		distanceSum = 0;
		totalElevation = 0;
		bitmapCount=0;
		// Relies on this.width and this.height having just been assigned.
		ensureContainer();
		clearViews();
		initLogoView(isLanspace);
		initTrackView(isLanspace);
		initSpeedView(isLanspace);
		initSpeedCurveView(isLanspace);
		initElevationView(isLanspace);
		initElevationCurveView(isLanspace);
		initDistanceView(isLanspace);
		initTotalElevationView(isLanspace);
		initDirectionView(isLanspace);
		initGsensorView(isLanspace);
		attachViews();
	}

	/**
	 * Keeps one container for the life of the manager, so a View returned by getView stays the
	 * same object across relayouts. A reused container loses its children and gets new layout
	 * params only when the size changed.
	 */
	private void ensureContainer() {
		if (container == null) {
			container = new RelativeLayout(context);
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			container.setLayoutParams(layoutParams);
		} else {
			container.removeAllViews();
			RelativeLayout.LayoutParams containerPaprams = (RelativeLayout.LayoutParams) container.getLayoutParams();
			if (containerPaprams.height != height || containerPaprams.width != width) {
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				container.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Drops references to the previous layout's widgets so each init method decides afresh whether
	 * its widget exists.
	 */
	private void clearViews() {
		logoView = null;
		trackView = null;
		speedDialView = null;
		speedView = null;
		speedCurveView = null;
		compassView = null;
		directionView = null;
		distanceView = null;
		elevationView = null;
		elevationCurveView = null;
		totalElevationView = null;
		gsensorView = null;
		gsensorDialView = null;
	}

	/**
	 * Children are added in this fixed order, and a RelativeLayout draws later children over
	 * earlier ones, so the g-sensor widgets sit on top and the logo at the bottom. The track and
	 * elevation curve views get postInvalidate so they redraw with the data given to them during
	 * init.
	 */
	private void attachViews() {
		if (logoView != null) {
			container.addView(logoView);
		}
		if (trackView != null) {
			trackView.postInvalidate();
			container.addView(trackView);
		}
		if (speedDialView != null) {
			container.addView(speedDialView);
		}
		if (speedView != null) {
			container.addView(speedView);
		}
		if (speedCurveView != null) {
			container.addView(speedCurveView);
		}
		if (compassView != null) {
			container.addView(compassView);
		}
		if (directionView != null) {
			container.addView(directionView);
		}
		if (distanceView != null) {
			container.addView(distanceView);
		}
		if (elevationView != null) {
			container.addView(elevationView);
		}
		if (elevationCurveView != null) {
			elevationCurveView.postInvalidate();
			container.addView(elevationCurveView);
		}
		if (totalElevationView != null) {
			container.addView(totalElevationView);
		}
		if (gsensorView != null) {
			container.addView(gsensorView);
		}
		if (gsensorDialView != null) {
			container.addView(gsensorDialView);
		}
	}

	/**
	 * Returns null until an initLayout call has passed its model check.
	 */
	public View getView() {
		return container;
	}

	/** 按索引刷新各水印控件，非预览时截取容器位图 */
	public void onGpsUpdate(int curGpsRmcInfoIndex) {
		if (SdkCore.getInstance().ddsportMgr.trackData.points.isEmpty()) {
			isEnded = true;
		} else if (curGpsRmcInfoIndex < SdkCore.getInstance().ddsportMgr.trackData.points.size()
				&& !isEnded) {
			GpsRmcInfo gpsRmcInfo = SdkCore.getInstance().ddsportMgr.trackData.points
					.get(curGpsRmcInfoIndex);
			// A null point still gets a null bitmap while capturing, so later bitmaps keep their
			// index. Totals, widgets and currentInfo are left unchanged, so the next valid point's
			// delta is measured from the last valid one.
			if (gpsRmcInfo == null) {
				Logger.debug("SportsWaterMgr", "gpsRmcInfo == null,return");
				if (!isPreview) {
					// 保证索引对应正确
					bitmaps.add(null);
					bitmapCount = bitmaps.size();
				}
				return;
			}

			// Runs before the widgets are fed, so the distance and total elevation shown include
			// this point. It also runs before currentInfo is replaced, so the delta spans previous
			// to current.
			updateTotals(gpsRmcInfo);

			Logger.debug("SportsWaterMgr", "updateRealtime:index=" + curGpsRmcInfoIndex + " " + gpsRmcInfo.toString());
			// 轨迹
			if (trackView != null) {
				// The track view already holds the filtered point list from init; only the marker
				// moves here.
				trackView.setMarkPoint(gpsRmcInfo);
			}
			// 速度表盘
			if (speedDialView != null) {
				speedDialView.setProgress(gpsRmcInfo.getSpeedKmh());
			}
			// 速度数字
			if (speedView != null) {
				speedView.setRotate(gpsRmcInfo.getSpeedKmh());
			}
			// 速度曲线
			if (speedCurveView != null) {
				// The curve views were given the whole track data in init and only receive the
				// current index here, not a value.
				speedCurveView.setCurNeedTranIndex(curGpsRmcInfoIndex);
			}
			// 罗盘表盘
			if (compassView != null) {
				compassView.setRotate(gpsRmcInfo.direction);
			}
			// 方向数字
			if (directionView != null) {
				directionView.setRotate(gpsRmcInfo.direction);
			}
			// 里程
			if (distanceView != null) {
				distanceView.setRotate(totalDistance);
			}
			// 海拔
			if (elevationView != null && gpsRmcInfo.altitude != 10000.0) {
				elevationView.setRotate((float)gpsRmcInfo.altitude);
			}
			// 海拔曲线
			if (elevationCurveView != null) {
				elevationCurveView.setCurNeedTranIndex(curGpsRmcInfoIndex);
			}
			// 累计海拔
			if (totalElevationView != null) {
				totalElevationView.setRotate((float)totalElevation);
			}
			// 加速度数字
			if (gsensorView != null && gpsRmcInfo.extraInfo != null && gpsRmcInfo.extraInfo.valid) {
				gsensorView.setRotate(gpsRmcInfo.extraInfo.getMagnitude());
			}
			// 加速度表盘
			if (gsensorDialView != null && gpsRmcInfo.extraInfo != null && gpsRmcInfo.extraInfo.valid) {
				gsensorDialView.setCurrentSensorData(gpsRmcInfo.extraInfo);
			}
			// This becomes the reference point for the next call's distance and elevation delta.
			// It is set only for points with an altitude fix, so a null entry or a point without
			// one is bridged from the last valid point.
			if (gpsRmcInfo.getGpgga() != null) {
				currentInfo = gpsRmcInfo;
			}

			// The snapshot is taken after all widgets were updated. A null result is still added,
			// so the list stays aligned with the point index.
			if (!isPreview) {
				Bitmap bitmap = MapUtils.viewToBitmap(container);
				if (null == bitmap) {
					Logger.debug("SportsWaterMgr", "null == bitmap" + curGpsRmcInfoIndex);
				}
				bitmaps.add(bitmap);
				bitmapCount = bitmaps.size();
			}
			Logger.debug("SportsWaterMgr", "createrBimaping " + curGpsRmcInfoIndex);
		} else {
			Logger.debug("SportsWaterMgr", "curGpsRmcInfoIndex>=size,return");
			isEnded = true;
		}
	}

	/**
	 * Adds the step from currentInfo to this point, and only for points with an altitude fix. The
	 * first such point only becomes the reference: with altitudes 100 then 112, the first adds
	 * nothing and the second adds 12 to totalElevation.
	 */
	private void updateTotals(GpsRmcInfo gpsRmcInfo) {
		// 更新里程
		if (gpsRmcInfo.getGpgga() != null) {
			if (currentInfo != null) {
				distanceSum += MapUtils.distanceMeters(currentInfo, gpsRmcInfo);
				totalDistance = (int) distanceSum;
				totalElevation += gpsRmcInfo.altitude - currentInfo.altitude;
			}
		}
	}

	/**
	 * Every init method follows the same pattern: return early and leave the field null when not
	 * drawn, let the info object's initData set size and margins from the container size and
	 * orientation, then copy those values into layout params.
	 */
	private void initLogoView(boolean isLanspace) {
		if (watermarkModel.logoInfo == null		|| !watermarkModel.logoInfo.isNeedDraw()) {
			return; // 不绘制
		}
		watermarkModel.logoInfo.initData(width, height, isLanspace, watermarkModel.logoInfo.backgroundIconFrame);
		logoView = new DDDrawTextIcon(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.logoInfo.viewWidth,watermarkModel.logoInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.logoInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.logoInfo.topMargin;
		layoutPaprams.width = watermarkModel.logoInfo.viewWidth;
		layoutPaprams.height = watermarkModel.logoInfo.viewHeight;
		logoView.setLayoutParams(layoutPaprams);
		// Title text is set on the info object before setCustomStyle, so the style applied to the
		// view includes it.
		watermarkModel.logoInfo.titleFontName = context.getString(R.string.app_name);
		logoView.setCustomStyle(watermarkModel.logoInfo);
	}

	/**
	 * The whole filtered point list goes to the track view once here, while onGpsUpdate places the
	 * marker with points from the unfiltered list.
	 */
	private void initTrackView(boolean isLanspace) {
		if (watermarkModel.trackInfo == null || !watermarkModel.trackInfo.isNeedDraw()) {
			return;
		}
		watermarkModel.trackInfo.initData(width, height, isLanspace,watermarkModel.trackInfo.backgroundIconFrame);
		trackView = new DdTrackHandler(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.trackInfo.viewWidth,watermarkModel.trackInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.trackInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.trackInfo.topMargin;
		trackView.setLayoutParams(layoutPaprams);
		trackView.setCustomStyle(watermarkModel.trackInfo);
		// The list from the singleton is passed as is.
		trackView.setTrackPoints(SdkCore.getInstance().ddsportMgr.trackData.filteredPoints, true);
	}

	/**
	 * A non-zero type builds a dial, type 0 builds a text widget. Both set their unit from
	 * LengthUtils.speedUnitRes and share the same title.
	 */
	private void initSpeedView(boolean isLanspace) {
		if (watermarkModel.speedInfo == null || !watermarkModel.speedInfo.isNeedDraw()) {
			return;
		}
		if (watermarkModel.speedInfo.type != 0) {
			// 表盘
			watermarkModel.speedInfo.initData(width, height,isLanspace, watermarkModel.speedInfo.backgroundIconFrame);
			speedDialView = new DDDialplateView(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.speedInfo.viewWidth, watermarkModel.speedInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.speedInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.speedInfo.topMargin;
			speedDialView.setLayoutParams(layoutPaprams);
			if(watermarkModel.speedInfo.backgroundIconName != null){
				speedDialView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.speedInfo.backgroundIconName));
			}
			watermarkModel.speedInfo.unitFontName = context.getString(LengthUtils.speedUnitRes());
			watermarkModel.speedInfo.titleFontName=context.getString(R.string.device_cur_speed_text2);
			speedDialView.setCustomStyle(watermarkModel.speedInfo, motionTrack.peakSpeed / 1000);
		} else {
			// 数字
			watermarkModel.speedInfo.initData(width, height, isLanspace, watermarkModel.speedInfo.backgroundIconFrame);
			speedView = new DDDrawTextIcon(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.speedInfo.viewWidth,watermarkModel.speedInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.speedInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.speedInfo.topMargin;
			layoutPaprams.width = watermarkModel.speedInfo.viewWidth;
			layoutPaprams.height = watermarkModel.speedInfo.viewHeight;
			speedView.setLayoutParams(layoutPaprams);
			if(watermarkModel.speedInfo.backgroundIconName != null){
				speedView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.speedInfo.backgroundIconName));
			}
			watermarkModel.speedInfo.unitFontName = context.getString(LengthUtils.speedUnitRes());
			watermarkModel.speedInfo.titleFontName=context.getString(R.string.device_cur_speed_text2);
			speedView.setCustomStyle(watermarkModel.speedInfo);
		}
	}

	/**
	 * The curve gets the full track data up front so onGpsUpdate only needs to pass an index.
	 */
	private void initSpeedCurveView(boolean isLanspace) {
		if (watermarkModel.speedCurveInfo == null || !watermarkModel.speedCurveInfo.isNeedDraw()) {
			return;
		}
		watermarkModel.speedCurveInfo.initData(width, height, isLanspace,watermarkModel.speedCurveInfo.backgroundIconFrame);
		speedCurveView = new DdCurveLineHandler(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.speedCurveInfo.viewWidth,watermarkModel.speedCurveInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.speedCurveInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.speedCurveInfo.topMargin;
		layoutPaprams.width = watermarkModel.speedCurveInfo.viewWidth;
		layoutPaprams.height = watermarkModel.speedCurveInfo.viewHeight;
		speedCurveView.setLayoutParams(layoutPaprams);
		if(watermarkModel.speedCurveInfo.backgroundIconName != null){
			speedCurveView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.speedCurveInfo.backgroundIconName));
		}
		watermarkModel.speedCurveInfo.unitFontName = context.getString(LengthUtils.speedUnitRes());
		speedCurveView.setCustomStyle(watermarkModel.speedCurveInfo);
		speedCurveView.setValue(SdkCore.getInstance().ddsportMgr.trackData);
	}

	/**
	 * The type test is reversed from the speed widget's: type 0 builds the text widget and any
	 * other type builds the compass.
	 */
	private void initDirectionView(boolean isLanspace) {
		if (watermarkModel.directionInfo == null || !watermarkModel.directionInfo.isNeedDraw()) {
			return;
		}
		if (watermarkModel.directionInfo.type == 0) {
			// 数字
			watermarkModel.directionInfo.initData(width, height,isLanspace, watermarkModel.directionInfo.backgroundIconFrame);
			directionView = new DDDrawTextIcon(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.directionInfo.viewWidth, watermarkModel.directionInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.directionInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.directionInfo.topMargin;
			layoutPaprams.width = watermarkModel.directionInfo.viewWidth;
			layoutPaprams.height = watermarkModel.directionInfo.viewHeight;
			directionView.setLayoutParams(layoutPaprams);
			if(watermarkModel.directionInfo.backgroundIconName != null){
				directionView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.directionInfo.backgroundIconName));
			}
			watermarkModel.directionInfo.titleFontName=context.getString(R.string.share_video_dirction_text2);
			// Only the text form gets a unit string, the literal "auto"; the compass gets a title
			// only.
			watermarkModel.directionInfo.unitFontName="auto";
			directionView.setCustomStyle(watermarkModel.directionInfo);
		} else {
			// 表盘
			watermarkModel.directionInfo.initData(width, height, isLanspace, watermarkModel.directionInfo.backgroundIconFrame);
			compassView = new DDCompass(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.directionInfo.viewWidth, watermarkModel.directionInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.directionInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.directionInfo.topMargin;
			layoutPaprams.width = watermarkModel.directionInfo.viewWidth;
			layoutPaprams.height = watermarkModel.directionInfo.viewHeight;
			compassView.setLayoutParams(layoutPaprams);
			watermarkModel.directionInfo.titleFontName=context.getString(R.string.share_video_dirction_text2);
			compassView.setCustomStyle(watermarkModel.directionInfo);
		}
	}

	/**
	 * Uses the length unit, and unlike the elevation widget sets no background drawable.
	 */
	private void initDistanceView(boolean isLanspace) {
		if (watermarkModel.distanceInfo == null || !watermarkModel.distanceInfo.isNeedDraw()) {
			return;
		}
		watermarkModel.distanceInfo.initData(width, height, isLanspace,watermarkModel.distanceInfo.backgroundIconFrame);
		distanceView = new DDDrawTextIcon(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.distanceInfo.viewWidth, watermarkModel.distanceInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.distanceInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.distanceInfo.topMargin;
		layoutPaprams.width = watermarkModel.distanceInfo.viewWidth;
		layoutPaprams.height = watermarkModel.distanceInfo.viewHeight;
		distanceView.setLayoutParams(layoutPaprams);
		watermarkModel.distanceInfo.unitFontName = context.getString(LengthUtils.lengthUnitRes());
		watermarkModel.distanceInfo.titleFontName=context.getString(R.string.device_total_mileage_text2);
		distanceView.setCustomStyle(watermarkModel.distanceInfo);
	}

	/**
	 * The displayed value comes from each point's raw altitude in onGpsUpdate, not from the
	 * running totals.
	 */
	private void initElevationView(boolean isLanspace) {
		if (watermarkModel.elevationInfo == null	|| !watermarkModel.elevationInfo.isNeedDraw()) {return;}
		watermarkModel.elevationInfo.initData(width, height, isLanspace, watermarkModel.elevationInfo.backgroundIconFrame);
		elevationView = new DDDrawTextIcon(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.elevationInfo.viewWidth, watermarkModel.elevationInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.elevationInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.elevationInfo.topMargin;
		layoutPaprams.width = watermarkModel.elevationInfo.viewWidth;
		layoutPaprams.height = watermarkModel.elevationInfo.viewHeight;
		elevationView.setLayoutParams(layoutPaprams);
		if(watermarkModel.elevationInfo.backgroundIconName != null){
			elevationView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.elevationInfo.backgroundIconName));
		}
		watermarkModel.elevationInfo.unitFontName = context.getString(LengthUtils.lengthUnitRes());
		watermarkModel.elevationInfo.titleFontName=context.getString(R.string.track_detail_point_altitude2);
		elevationView.setCustomStyle(watermarkModel.elevationInfo);
	}

	/**
	 * Built the same way as the speed curve but with the length unit and altitude title; both
	 * curves take the full track data.
	 */
	private void initElevationCurveView(boolean isLanspace) {
		if (watermarkModel.elevationCurveInfo == null || !watermarkModel.elevationCurveInfo.isNeedDraw()) {
			return;
		}
		watermarkModel.elevationCurveInfo.initData(width, height, isLanspace, watermarkModel.elevationCurveInfo.backgroundIconFrame);
		elevationCurveView = new DdCurveLineHandler(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.elevationCurveInfo.viewWidth, watermarkModel.elevationCurveInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.elevationCurveInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.elevationCurveInfo.topMargin;
		layoutPaprams.width = watermarkModel.elevationCurveInfo.viewWidth;
		layoutPaprams.height = watermarkModel.elevationCurveInfo.viewHeight;
		elevationCurveView.setLayoutParams(layoutPaprams);
		if(watermarkModel.elevationCurveInfo.backgroundIconName != null){
			elevationCurveView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.elevationCurveInfo.backgroundIconName));
		}
		watermarkModel.elevationCurveInfo.unitFontName = context.getString(LengthUtils.lengthUnitRes());
		watermarkModel.elevationCurveInfo.titleFontName=context.getString(R.string.track_detail_point_altitude2);
		elevationCurveView.setCustomStyle(watermarkModel.elevationCurveInfo);
		elevationCurveView.setValue(SdkCore.getInstance().ddsportMgr.trackData);
	}

	/**
	 * Shows totalElevation, so its value can be negative after a net descent.
	 */
	private void initTotalElevationView(boolean isLanspace) {
		if (watermarkModel.totalElevationInfo == null || !watermarkModel.totalElevationInfo.isNeedDraw()) {return;}
		watermarkModel.totalElevationInfo.initData(width, height,isLanspace, watermarkModel.totalElevationInfo.backgroundIconFrame);
		totalElevationView = new DDDrawTextIcon(context);
		RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.totalElevationInfo.viewWidth, watermarkModel.totalElevationInfo.viewHeight);
		layoutPaprams.leftMargin = watermarkModel.totalElevationInfo.leftMargin;
		layoutPaprams.topMargin = watermarkModel.totalElevationInfo.topMargin;
		layoutPaprams.width = watermarkModel.totalElevationInfo.viewWidth;
		layoutPaprams.height = watermarkModel.totalElevationInfo.viewHeight;
		totalElevationView.setLayoutParams(layoutPaprams);
		watermarkModel.totalElevationInfo.unitFontName = context.getString(LengthUtils.lengthUnitRes());
		watermarkModel.totalElevationInfo.titleFontName=context.getString(R.string.track_detail_total_elevaton_text2);
		totalElevationView.setCustomStyle(watermarkModel.totalElevationInfo);
	}
	
	/**
	 * Type 0 builds the text widget and any other type builds the dial. Each one is fed in
	 * onGpsUpdate only from valid extra info.
	 */
	private void initGsensorView(boolean isLanspace) {
		if (watermarkModel.gsensorInfo == null || !watermarkModel.gsensorInfo.isNeedDraw()) {return;}
		if (watermarkModel.gsensorInfo.type == 0) {
			// 数字
			watermarkModel.gsensorInfo.initData(width, height,isLanspace, watermarkModel.gsensorInfo.backgroundIconFrame);
			gsensorView = new DDDrawTextIcon(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.gsensorInfo.viewWidth, watermarkModel.gsensorInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.gsensorInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.gsensorInfo.topMargin;
			layoutPaprams.width = watermarkModel.gsensorInfo.viewWidth;
			layoutPaprams.height = watermarkModel.gsensorInfo.viewHeight;
			gsensorView.setLayoutParams(layoutPaprams);
			if(watermarkModel.gsensorInfo.backgroundIconName != null){
				gsensorView.setBackgroundDrawable(watermarkModel.getFilePathDrawable(watermarkModel.gsensorInfo.backgroundIconName));
			}
			watermarkModel.gsensorInfo.titleFontName=context.getString(R.string.share_video_gsensor_text);
			gsensorView.setCustomStyle(watermarkModel.gsensorInfo);
		} else {
			// 表盘
			watermarkModel.gsensorInfo.initData(width, height, isLanspace, watermarkModel.gsensorInfo.backgroundIconFrame);
			gsensorDialView = new DDGsensor(context);
			RelativeLayout.LayoutParams layoutPaprams = new RelativeLayout.LayoutParams(watermarkModel.gsensorInfo.viewWidth, watermarkModel.gsensorInfo.viewHeight);
			layoutPaprams.leftMargin = watermarkModel.gsensorInfo.leftMargin;
			layoutPaprams.topMargin = watermarkModel.gsensorInfo.topMargin;
			layoutPaprams.width = watermarkModel.gsensorInfo.viewWidth;
			layoutPaprams.height = watermarkModel.gsensorInfo.viewHeight;
			gsensorDialView.setLayoutParams(layoutPaprams);
			watermarkModel.gsensorInfo.titleFontName=context.getString(R.string.share_video_gsensor_text);
			gsensorDialView.setCustomStyle(watermarkModel.gsensorInfo);
		}
	}
	/**
	 * Stops updates, empties the bitmap list and detaches every widget, but keeps the container,
	 * the widget fields and the totals. onGpsUpdate does nothing until initLayout runs again.
	 */
	public void reset() {
		isEnded = true;
		pointIndex = 0;
		bitmaps.clear();
		if (null != container) {
			container.removeAllViews();
		}
	}

	/**
	 * Only sets the flag: the views, totals and captured bitmaps stay as they are.
	 */
	public void stop() {
		isEnded = true;
	}

}
