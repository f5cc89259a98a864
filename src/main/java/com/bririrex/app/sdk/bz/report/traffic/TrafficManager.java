/*
 * Client-side service that caches the user's cars, provinces and cities, traffic rules and car
 * brand/series data, and passes violation, order, owner and event-state requests to two API
 * objects. onStart must run first because it creates both API clients and all the caches. onStop
 * then reads the locally stored brand archive on a background task and asks the server whether a
 * newer archive exists. Brand data flows from a downloaded tar.gz, through extraction, into two
 * GBK CSV files, which are parsed into brandSeriesMap; brands are parsed before series so each
 * series can be attached to its brand. brandSeriesMap is guarded by synchronizing on itself
 * because parsing runs off the caller's thread, while the car methods update the other caches and
 * the preference flag "app_is_query_car_info_tagboolean" directly.
 */
package com.bririrex.app.sdk.bz.report.traffic;

import android.content.Context;
import android.os.AsyncTask;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.FavorableInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.ViolationOrderInfo;
import com.bririrex.app.sdk.bz.report.api.TrafficReportApi;
import com.bririrex.app.sdk.bz.report.api.ViolationApi;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.model.ReportCarInfo;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.bz.report.model.TrafficEvent;
import com.bririrex.app.sdk.bz.report.model.TrafficRule;
import com.bririrex.app.sdk.bz.report.model.VTraEventLocation;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.bz.usermgr.model.traffic.TrafficSupportArea;
import com.bririrex.app.sdk.service.AbsService;
import com.bririrex.app.sdk.settings.PreferenceHelper;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.http.HttpRequest;
import com.bririrex.app.sdk.transport.http2.HttpDownloader;
import com.bririrex.app.sdk.utils.media.CompressUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Overrides the AbsService hooks onStart, onStop and onRelease; dispatch, used by queryFavorable,
 * is inherited.
 */
public class TrafficManager extends AbsService {
    private static String TAG = "TrafficService";

    /**
     * Client for single events, map locations, rule lists and the per-device open state.
     */
    private TrafficReportApi reportClient ;
	/**
	 * Client for provinces, cities, cars, violations, owners, orders, the support area and the
	 * session cookie sent with the brand check.
	 */
	private ViolationApi reportDataSource;

    private List<CarInfo> carInfoList;//用户添加的车辆列表
    /**
     * Provinces gathered from every loadProvinces call, with duplicates (by equals) left out.
     */
    private List<ReportProvince> provinceList;

	/**
	 * Guarded by synchronizing on itself. Keys are brands from brand_table.csv and values are
	 * their series from series_table.csv.
	 */
	private HashMap<CarBrand, List<CarSeries>> brandSeriesMap;//汽车的品牌和系列

	/**
	 * Keyed by the plain city code, or by 340 after a fallback, and holding whichever
	 * illegal-parking variant was loaded last.
	 */
	private HashMap<Integer, List<TrafficRule>> trafficRuleMap;
	/**
	 * Rule keys already loaded: the city code, or the city code plus 4096 when illegal-parking
	 * rules were requested.
	 */
	private List<Integer> ruleIdList;
	//车品牌文件
	private HttpDownloader fileDownloader;
	/**
	 * Download address from the latest server check; it only changes when the server supplies a
	 * non-empty url.
	 */
	private String carBrandRemoteUrl ;
	/**
	 * Starts from the stored preference and is replaced by a differing server checksum before
	 * downloading, but is written back to preferences only after a successful download.
	 */
	private String carBrandMd5;
	public static String carBrandTarUrl = null;
	public static String carBrandSeriesUrl = null;
	/**
	 * Set by needBrandDownload, which only ever sets it to true, and by the download task, which
	 * also clears it.
	 */
	private boolean carBrandTarExists;//品牌tar包是否存在
	private boolean carBrandUnzipped;//品牌tar包是否已解压
	private boolean brandDownloading;//是否在下载中

	//车主
	public CarOwnerInfo carOwnerInfo;
	public TrafficSupportArea supportArea;
    public FavorableInfo favorableInfo;

	public TrafficManager(Context context){
		super(context);
	}

	@Override
	public void onStart() {
		// Every cache and client is created here; other methods dereference these fields, so they
		// fail if called before onStart.
		fileDownloader = new HttpDownloader();
        reportClient = new TrafficReportApi();
        reportDataSource = new ViolationApi();
        carInfoList = new ArrayList<>();
        provinceList = new ArrayList<ReportProvince>();
        brandSeriesMap = new HashMap<>();
        trafficRuleMap = new HashMap<>();
        ruleIdList = new ArrayList<>();
	}

	/**
	 * Brand loading starts from this hook: the cached archive is read and the update check is
	 * queued as a background task.
	 */
	@Override
	public void onStop() {
    	//查询车品牌列表
    	initCarBrandData();
	}

    @Override
    public void onRelease() {
    	releaseResources();
    }
    
    private void releaseResources() { }

    /**
     * Returns the cached car list as it stands, without contacting the server; loadCarInfos and
     * saveCarInfo fill it.
     */
    public List<CarInfo> init() {
        return carInfoList;
    }

    public List<ReportProvince> getProvinceList(){
         return provinceList;
    }

    /**
     * 查询车品牌列表
     */
    private void initCarBrandData() {
        // The stored checksum is an empty string when none has been saved, so any non-empty server
        // value will differ from it. The needBrandDownload call that follows, with empty
        // arguments, only refreshes the on-disk flags; its result is ignored.
        carBrandMd5 = (String) PreferenceHelper.getValue("car_brand_file_md5_tagstring", "");
        //判断是否需要下载
        this.needBrandDownload("", "");
        // On a background task: extract the cached archive if its files are incomplete, parse
        // brands and then series, and finally query the server, which may start a download.
        new NamedTask("initCarBrand()") {
            @Override
            public void execute() {
                //初始化时查询车品牌列表
                if(carBrandTarExists) {
                    Logger.debug(TAG, "isCarbrandTarFileExsit="+carBrandTarExists+",isCarbrandUnzip="+carBrandUnzipped);
                    //解压品牌文件
                    if(!carBrandUnzipped) {
                        // Clears any partial extraction first so that stale files do not mix with
                        // freshly extracted ones.
                        FileUtils.deleteDir(StoreManager.carBrandDir +"demo_car_brand_series/");
                        CompressUtils.extractTarGz("tar", StoreManager.carBrandDir+"demo_car_brand_series.tar.gz",
                                                   StoreManager.carBrandDir);
                    }
                    // Brands must come first, because each series is attached through
                    // findBrandById and series with no parsed brand are dropped.
                    parseCarBrandFile();
                    parseCarSeriesFile();
                }
                // 检查服务器上的品牌文件是否有更新，有则下载、解压并解析
                checkCarBrandUpdate();
            }
        }.submit();
    }

    public ValueHolder<TrafficEvent> queryTrafficEvent(Long eventId) {
        return reportClient.fetchEvent(eventId);
    }

    /**
     * The area is given by its south-west and north-east corners plus the map zoom; a
     * TransportException from the client propagates to the caller.
     */
    public List<VTraEventLocation> queryTrafficLocations(double southWestLat, double southWestLng,
        double northEastLat, double northEastLng, int zoomLevel) throws TransportException {
        return reportClient.queryLocations(southWestLat, southWestLng, northEastLat, northEastLng, zoomLevel);
    }
    
	/**
	 * Returns the freshly fetched list, which is null on failure, while provinceList keeps every
	 * province seen so far.
	 */
	public List<ReportProvince> loadProvinces() {
        List<ReportProvince> list = reportDataSource.getProvinces();
        if(list != null){
        	for(ReportProvince province : list){
                if(!provinceList.contains(province))
                    provinceList.add(province);
            }
		}
        return list;
	}
	
	/**
	 * Returns null for a null province or a failed fetch. Fetched cities are tagged with the
	 * province id and merged into province.childCitys without duplicates.
	 */
	public List<ReportCity> loadCities(ReportProvince province) {
		List<ReportCity> citys = null;
		if(province == null){
			return citys;
		}
		citys = reportDataSource.getCities(province.id);
		if(citys != null){
			for(ReportCity city:citys){
				city.provinceid = province.id;
				if(!province.childCitys.contains(city))
					province.childCitys.add(city);
			}
		}
		return citys;
	}

	/**
	 * Returns -1 for null input, otherwise the upload result. Only 0 counts as success: it sets
	 * the car-info preference flag and either updates the matching cached car in place or appends
	 * the new one.
	 */
	public int saveCarInfo(CarInfo carInfo) {
		if(carInfo == null){
			return -1;
		}
		int rst = reportDataSource.uploadCarInfo(carInfo);
        if(rst == 0) {
        	PreferenceHelper.putValue("app_is_query_car_info_tagboolean", true);
            if(carInfoList != null){
                CarInfo exitCar = findCarInfo(carInfo);
                if(exitCar != null)
                    exitCar.update(carInfo);
                else
                    carInfoList.add(carInfo);
            }
        }
        return rst;
	}

    /**
     * 查询用户的车辆列表
     */
    public List<CarInfo> loadCarInfos() {
        // Server cars are merged into the cache: a car equal to a cached one updates that entry,
        // others are appended, and cached cars missing from the reply are kept. A null reply
        // leaves both the cache and the flag untouched.
        List<ReportCarInfo> tmpList = reportDataSource.getCarInfoList();
        if(tmpList != null) {
            // The flag records only whether the server reported any car at all.
            if(tmpList.size() > 0)
                PreferenceHelper.putValue("app_is_query_car_info_tagboolean", true);
            else
                PreferenceHelper.putValue("app_is_query_car_info_tagboolean", false);
            ReportCarInfo ca;
            CarInfo carInfo;
            CarInfo cinfo;
            for (Iterator<ReportCarInfo> iterator = tmpList.iterator(); iterator
                    .hasNext();) {
                ca = iterator.next();
                Logger.debug(TAG,"ca="+ca.toString());
                carInfo = ca.getCarInfo();
                cinfo = findCarInfo(carInfo);
                if(cinfo != null)
                    cinfo.update(carInfo);
                else
                    carInfoList.add(carInfo);
            }
           
        }
        return carInfoList;
    }

    public int deleteCarInfo(CarInfo car) {
        if(car == null){
            return -1;
        }
        // A result of 0 removes the car from the cache. The flag is then recomputed from the
        // remaining count, whatever the result was.
        int rst = reportDataSource.checkCarInfo(car.id);
        if(carInfoList != null ) {
            if(rst == 0) {
                carInfoList.remove(car);
            }
            if(carInfoList.size() > 0)
                PreferenceHelper.putValue("app_is_query_car_info_tagboolean", true);
            else
                PreferenceHelper.putValue("app_is_query_car_info_tagboolean", false);
        }
        return rst;
    }
	
	@Deprecated
	public List<ViolationInfo> loadViolations(CarInfo carinfo) {
		// Overwrites the car's violation list with the fetched one, which may be null.
		List<ViolationInfo> list = null;
		if(carinfo == null)
			return list;
		list = reportDataSource.getCarViolations(carinfo.id);
		carinfo.violationInfoList = list;
		return carinfo.violationInfoList;
	}

    /**
     * Fetches one range by plate. The first range fetched becomes the car's list object itself, so
     * later ranges append into that same object and skip duplicates by equals. Only the range just
     * fetched is returned.
     */
    public List<ViolationInfo> queryViolations(CarInfo carinfo, int from, int to ) {
        List<ViolationInfo> list = null;
        if(carinfo == null)
            return list;
        list = reportDataSource.queryViolations(carinfo.plate, from, to);
        if(carinfo.violationInfoList == null)
            carinfo.violationInfoList = list;
        else{
            if(list != null){
                for(ViolationInfo vo : list){
                    if(!carinfo.violationInfoList.contains(vo))
                        carinfo.violationInfoList.add(vo);
                }
             }
        }
        return list;
    }
	
	/**
	 * 查找用户是否重复添加车辆
	 * @param car
	 * @return
	 */
    public CarInfo findCarInfo(CarInfo car) {
        // Linear scan using car.equals; returning the cached instance lets callers update it in
        // place.
        if (carInfoList == null || car == null) {
            return null;
        }
        for (CarInfo carInfo : carInfoList) {
            if (car.equals(carInfo)) {
                return carInfo;
            }
        }
        return null;
    }

	/**
	 * 检查是否需要更新车品牌系列数据
	 * @return 0成功，-1失败
	 */
    public int checkCarBrandUpdate() {
        // Blocking GET, run from the background task in initCarBrandData. Returns 0 for any HTTP
        // 200 reply even when it starts a download, because that download runs asynchronously and
        // reports nothing here. Returns -1 for other status codes or any exception, including
        // unparsable JSON.
        int code = 0;
        HttpRequest request = HttpRequest
                .get((CharSequence) ServerUrls.trafficAllCarInfoUrl);
        request.contentType("application/json");
        request.header("Cookie", reportDataSource.getCookie());
        try {
            code = request.code();
            String body = request.body();
            Logger.debug(TAG, String.format("url:%s|rsp:%s|rbody:%s",
                    ServerUrls.trafficAllCarInfoUrl, code, body));
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(body);
                // optString yields an empty string for a missing key, and needBrandDownload treats
                // an empty checksum or url as no information.
                String md5 = json.optString("md5");
                String url = json.optString("url");
                //判断车品牌tar包是否需要下载，下载后会自动解压tar包
                boolean needDownload = needBrandDownload(md5, url);
                if (needDownload) {
                    downloadCarBrandFile();
                }
                code = 0;
            } else {
                code = -1;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            code = -1;
        }
        return code;
    }

    /**
     * Refreshes the two on-disk flags and decides whether to fetch. With no archive on disk the
     * answer is true. With an archive present, an empty md5 gives false and a file under 200,000
     * bytes gives true. Otherwise the answer is true only when md5 differs from carBrandMd5, which
     * is then replaced by md5.
     */
    private boolean needBrandDownload(String md5,String url){
    	boolean needDownload = true;
    	Logger.debug(TAG,"newMd5="+md5+",remoteUrl="+url);
    	File tarFile = new File(StoreManager.carBrandDir + "demo_car_brand_series.tar.gz");
    	if(tarFile.exists())
    		carBrandTarExists = true;
		//检查是否已经缓存品牌文件和图片，包括解压后的品牌和系列csv文件
    	File brandUnzipDir = new File(StoreManager.carBrandDir+"demo_car_brand_series/");
    	File brandPictureDir = new File(StoreManager.carBrandDir+"demo_car_brand_series/brand_pictures/large/");
    	File brandCsvFile = new File(StoreManager.carBrandDir+"demo_car_brand_series/brand_table.csv");
    	File seriesCsvFile = new File(StoreManager.carBrandDir+"demo_car_brand_series/series_table.csv");
    	// Counts as extracted only when the folder, the large-picture folder and both CSV files
    	// all exist.
    	if(brandUnzipDir.exists()&&brandPictureDir.exists()
    			&&brandCsvFile.exists()&&seriesCsvFile.exists()){
    		carBrandUnzipped = true;
    	}
    	Logger.debug(TAG, "checkToDownloadCarBrandFile isCarbrandTarFileExsit="+carBrandTarExists
    			+",isCarbrandUnzip"+carBrandUnzipped);

    	//保存url
    	if(!StringUtils.isEmpty(url))
    		carBrandRemoteUrl = url;
    	//汽车品牌等资料文件,需要下载：
    	//1.品牌文件没有下载或文件损坏
    	//2.品牌文件md5不相同
    	if(!carBrandTarExists){
    		// A missing archive needs a download regardless of the checksum; a non-empty checksum
    		// is kept so it can be saved once the download succeeds.
    		if(!StringUtils.isEmpty(md5)) {
    			carBrandMd5 = md5;
    		}
        } else {
        	if(StringUtils.isEmpty(md5)){
        		needDownload = false;
        	} else {
        		long tarFileSize = tarFile.length();
        		// An archive under 200*1000 = 200,000 bytes is treated as broken and fetched
        		// again.
        		if(tarFileSize<200*1000 ) {
        			needDownload = true;
        		} else {
        			boolean isFileMd5Equal = md5.equals(carBrandMd5);
        			if(!isFileMd5Equal)
        				carBrandMd5 = md5;
        			if(isFileMd5Equal){
        	    		needDownload = false;
        			}
        		}
        	}
        }
        return needDownload;
    }

    /**
     * 下载品牌文件，包括解压和解析,并且在下载完成后更新md5
     */
    private void downloadCarBrandFile() {
    	// Returns early when no url is known or a download is already running; the busy flag is
    	// cleared in onPostExecute.
    	if(StringUtils.isEmpty(carBrandRemoteUrl)) return;
        if(brandDownloading) return;
        brandDownloading = true;
        //执行下载车及系列资源文件
        AsyncTask<Object, Integer, Integer> dwTast = new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                Integer rst = 0;
                try {
                    Logger.debug(TAG, "download brandTarFile start......"+carBrandRemoteUrl);
                    File targzFile = new File(StoreManager.carBrandDir + "demo_car_brand_series.tar.gz");
                    //删除以前损坏的tar文件
                    if(targzFile.exists()) {
                        // The old archive is deleted and the flag cleared before downloading, so a
                        // failed download leaves no archive and the next check requests it again.
                        targzFile.delete();
                    }
                    carBrandTarExists = false;
                    //下载车品牌资料图片文件
                    fileDownloader.download(carBrandRemoteUrl, targzFile, null,false);
                    // Uses the same 200,000-byte minimum as needBrandDownload; a smaller file
                    // counts as a failed download.
                    if(targzFile.exists()&&targzFile.length()>=200*1000) {
                        carBrandTarExists = true;
                        //删除以前损坏的解压后文件
                        File brandUnzipDir = new File(StoreManager.carBrandDir+"demo_car_brand_series/");
                        // Removes the earlier extraction so that files dropped from the new
                        // archive do not linger.
                        if(brandUnzipDir.exists())
                            FileUtils.deleteDir(StoreManager.carBrandDir +"demo_car_brand_series/");
                        //解压品牌文件
                        CompressUtils.extractTarGz("tar", StoreManager.carBrandDir+"demo_car_brand_series.tar.gz",
                        		StoreManager.carBrandDir);
                        // Extraction counts as successful only if the folder exists again after
                        // being deleted above.
                        brandUnzipDir = new File(StoreManager.carBrandDir+"demo_car_brand_series/");
                        if(brandUnzipDir.exists()) {
                            carBrandUnzipped = true;
                            //解析品牌文件
                            parseCarBrandFile();
                            //解析汽车系列文件
                            parseCarSeriesFile();
                            // Parsing adds to brandSeriesMap without clearing it, so brands and
                            // series from the earlier parse remain.
                            rst = 0;
                        } else {
                        	Logger.debug(TAG, "unzip brandTarFile failed.");
                            rst = -1;
                        }
                    } else {
                    	Logger.debug(TAG, "download brandTarFile failed."+carBrandRemoteUrl);
                        rst = -1;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    rst = -1;
                }

                return rst;
            }

            @Override
            protected void onPostExecute(Integer result) {
            	// Runs after doInBackground and releases the guard so the next download can start.
            	brandDownloading = false;
                onDownloadFinished(result);
            }

            // The checksum is saved only when the result is 0. After a failure the preference
            // keeps the old value, so the next start compares against it and downloads again.
            protected void onDownloadFinished(Integer result) {
                if(result != null && result == 0)
                    PreferenceHelper.putValue("car_brand_file_md5_tagstring", carBrandMd5);
            }
        };

        TaskExecutor.execute(dwTast);
    }

    /**
     * 解析车品牌文件
     */
    private void parseCarBrandFile() {
        // Reads GBK lines and skips any line without a comma, with fewer than four fields, or
        // whose first field is the header "id". For example, "12,A,B,c.png" becomes id 12, name A,
        // preName B and coverPath c.png. A brand already in the map (by equals) is not replaced,
        // so its series list survives a re-parse. A non-numeric id throws and ends the loop,
        // keeping the brands read so far.
        Logger.debug(TAG, "parseCarBrandFile");

        //解析品牌csv文件
        File carBrandCsvfile = new File(StoreManager.carBrandDir+"demo_car_brand_series/brand_table.csv");
        if(carBrandCsvfile.exists()){
          InputStreamReader isReader = null;
          try {
              isReader = new InputStreamReader(new FileInputStream(carBrandCsvfile),"GBK");
              BufferedReader bReader = new BufferedReader(isReader);
              String strLine = bReader.readLine();
              String[] strArray = null;
              CarBrand carBrand;
              while(strLine != null){
                    strLine = strLine.trim();
                    if(strLine.contains(",")){
                        strArray = strLine.split(",");
                        if(strArray.length>=4&&!"id".equals(strArray[0])){
                            carBrand = new CarBrand();//品牌id
                            carBrand.id = Long.parseLong(strArray[0]);
                            carBrand.name = strArray[1];
                            carBrand.preName = strArray[2];
                            carBrand.coverPath = strArray[3];
                            synchronized (brandSeriesMap) {
                                if(!brandSeriesMap.containsKey(carBrand)){
                                    brandSeriesMap.put(carBrand, new ArrayList<CarSeries>());
                                }
                            }
                        }
                    }
                    strLine = bReader.readLine();
               }
               
         } catch (NullPointerException e) {
        } catch (Exception e) {
        	Logger.error(TAG, e);
        }finally{
            // Closing the reader also closes the file stream it wraps.
            IoUtils.closeQuietly(isReader);
        }
        }
    }

    /**
     * 解析汽车系列文件
     */
    private void parseCarSeriesFile() {
    	InputStreamReader isReader = null;
        // Uses the same line rules as the brand file, with the fields series id, name and brand
        // id. Each series joins its brand's list unless an equal series is already there, and a
        // missing list is created.
        Logger.debug(TAG, "parseCarSeriseFile");
        //解析系列csv文件
        File carSeriesCsvfile = new File(StoreManager.carBrandDir+"demo_car_brand_series/series_table.csv");
        if(carSeriesCsvfile.exists()){
            try {
                isReader = new InputStreamReader(new FileInputStream(carSeriesCsvfile),"GBK");
                BufferedReader bReader = new BufferedReader(isReader);
                String strLine = null;
                String[] strArray = null;
                CarSeries carSeries;
                while ((strLine = bReader.readLine()) != null){
                    String tmpStr = strLine.trim();
                    if(tmpStr.contains(",")){
                        strArray = tmpStr.split(",");
                        if(strArray.length>=4&&!"id".equals(strArray[0])){
                            carSeries = new CarSeries();//系列id
                            carSeries.id = Long.parseLong(strArray[0]);
                            carSeries.name = strArray[1];
                            long brandId = Long.valueOf(strArray[2]);//品牌id
                            // A series whose brand id matches no parsed brand is not stored.
                            CarBrand matchBrand = findBrandById(brandId);
                            if(matchBrand == null){
                                carSeries.carBrand.id = brandId;
                                continue;
                            }
                            carSeries.carBrand = matchBrand;

                            synchronized (brandSeriesMap) {
                                List<CarSeries> seriesList = brandSeriesMap.get(matchBrand);
                                if (seriesList == null) {
                                    seriesList = new ArrayList<CarSeries>();
                                    brandSeriesMap.put(matchBrand, seriesList);
                                }

                                //添加到品牌的系列列表
                                if(!seriesList.contains(carSeries))
                                    seriesList.add(carSeries);
                            }
                        }
                    }
                }
                
            } catch (NullPointerException e) {
            } catch (Exception e) {
            	Logger.error(TAG, e);
            }finally{
                IoUtils.closeQuietly(isReader);
            }
        }
    }

	/**
	 * 返回所有的品牌列表
	 */
    public List<CarBrand> getCarBrands() {
        // Copies the keys into a new list, so callers can change it without touching the map; the
        // order follows HashMap iteration.
        List<CarBrand> carBrands = new ArrayList<>();
        synchronized (brandSeriesMap) {
            Set<CarBrand> keys = brandSeriesMap.keySet();
            carBrands.addAll(keys);
        }
        return carBrands;
    }

	/**
	 * 根据Id查找并返回品牌
	 */
	public CarBrand findBrandById(long id){
		// Linear scan of the keys that compares ids only, unlike map lookups, which rely on
		// CarBrand equality.
		CarBrand carBrand = null;
		synchronized (brandSeriesMap) {
			Set<CarBrand> brandSet = brandSeriesMap.keySet();
			Iterator<CarBrand> iterator = brandSet.iterator();
			while (iterator.hasNext()) {
				carBrand = iterator.next();
				if(carBrand.id == id){
					return carBrand;
				}
			}
		}
		return null;
		
		
	}

	/**
	 * 根据品牌返回系列
	 */
    public List<CarSeries> getSeriesOfBrand(CarBrand carBrand) {
    	List<CarSeries> carSeries = null;
    	if(carBrand != null){
    		// Swaps the argument for the stored key with the same id, so a brand object built
    		// elsewhere still finds its series. Returns null for null input or an unknown id; the
    		// list returned is the map's own.
    		carBrand = findBrandById(carBrand.id);
    		if(carBrand != null) {
    			synchronized (brandSeriesMap) {
    				carSeries = brandSeriesMap.get(carBrand);
    			}
    		}
    	}
        return carSeries;
    }

	/**
	 * 获取事件位置打开状态
	 */
    public int saveEventLocation(Device device){
    	// Returns 0 for a null device. When the reply tag is 0, the value is stored on the device
    	// and passed to the device provider; otherwise the device's previous flag is returned
    	// unchanged.
    	if(device == null) {
    		return 0;
    	}
    	ValueHolder<Integer> holder = reportClient.getOpenState(device.devUuid);
    	if(holder.tag == 0){
    		device.modeFlag = holder.value;
            SdkCore.getInstance().deviceMgr.devProvider.updateAutoReportStatus(device.modeFlag, device.bssid);
    	}
    	return device.modeFlag;
    }

	/**
	 * 修改事件位置打开状态
	 */
	public int updateEventAid(Device device, int type){
		int state = 0;
		if(device == null) {
    		return state;
    	}
		// The device and the provider are updated only when the server returns 0, and that state
		// is returned as is.
		state = reportClient.setOpenState(device.devUuid, type);
    	if(state == 0){
    		device.modeFlag = type;
			SdkCore.getInstance().deviceMgr.devProvider.updateAutoReportStatus(type, device.bssid);
    	}
    	return state;
	}

	/**
	 * 查询交通的违法细项
	 */
    public int loadTrafficRules(boolean needIllegalPark,int cityCode) {
        // Adds 4096 to the city code for the illegal-parking variant; for example, city 100 gives
        // key 4196. Returns 0 when the key was loaded before or the load succeeds, and -1 when
        // both the city and the 340 fallback return nothing.
        int state = 0;
        int ruleKey = needIllegalPark? cityCode+4096:cityCode;
        if(ruleIdList.contains(ruleKey)) {
            return state;
        }
        List<TrafficRule> ruleList = reportClient.queryRules(ruleKey);
        if(ruleList == null || ruleList.isEmpty()) {
        	// Falls back to code 340, and fetches nothing more if that key is already loaded. The
        	// requested city's own key is not recorded, so each later call for that city queries
        	// the server again.
        	ruleKey = needIllegalPark?340+4096:340;
        	if(ruleIdList.contains(ruleKey))
        		return 0;
            ruleList = reportClient.queryRules(ruleKey);
            cityCode=340;
        }
        if (ruleList == null || ruleList.isEmpty())
            return -1;
        // Drops the other variant's key for this code before recording the new one, since both
        // variants share one trafficRuleMap entry; for example, loading key 4196 removes 100.
        ruleIdList.remove(Integer.valueOf(needIllegalPark? cityCode:cityCode+4096));
        ruleIdList.add(ruleKey);
        
        if(trafficRuleMap == null)
            trafficRuleMap = new HashMap<Integer, List<TrafficRule>>();
        List<TrafficRule> cachedRules = trafficRuleMap.get(cityCode);
        if(cachedRules == null) {
            cachedRules = new ArrayList<TrafficRule>();
            trafficRuleMap.put(cityCode, cachedRules);
        }
        // The cached list object is reused and refilled, so the new rules replace those of the
        // previous variant.
        cachedRules.clear();
        cachedRules.addAll(ruleList);
        return state;
    }

	/**
	 * 获取交通违法细项
	 */
    public List<TrafficRule> getTrafficRules(int cityCode) {
        // Falls back to the 340 entry when the city has none. Returns a copy, which is empty when
        // neither code is cached.
        if(trafficRuleMap.get(cityCode)==null){
            cityCode = 340;
        }
        List<TrafficRule> ruleList = new ArrayList<TrafficRule>();
        List<TrafficRule> cachedRules = trafficRuleMap.get(cityCode);
        if(cachedRules != null){
        	ruleList.addAll(cachedRules);
        }
        return ruleList;
    }

    public List<ViolationOrderInfo> queryOrders(CarOwner carOwner, String[] orderIds, long violateDate){
        return reportDataSource.getOrdersForOwner(carOwner, orderIds, violateDate);
    }
    
    public CarOwner queryOwner(String[] carNoList, long violateDate){
         return reportDataSource.getCarOwner(carNoList, violateDate);
    }

    //车主资料
    public int saveOwnerInfo(CarOwnerInfo owner){
          return reportDataSource.saveCarOwner( owner);
    }
    
    public int removeOwner(long ownerId){
        return reportDataSource.loadCarOwnerInfo(ownerId);
    }

	/**
	 * 分页查询车辆违章临时分页使用
	 */
    public List<ViolationOrderInfo> queryOrdersByPage(int from, int to){
        return reportDataSource.getViolationOrders(from, to);
    }

    public List<ViolationOrderInfo> queryOrdersByPlates(String[] orderIds){
    	return reportDataSource.getOrdersByIds(orderIds);
    }
    
    public ViolationOrderInfo getOrder(int orderId){
        return reportDataSource.getViolationOrder(orderId);
    }
    
	public TrafficSupportArea loadSupportArea() {
		// Also stores the result, which may be null, in the public supportArea field.
		supportArea = reportDataSource.getTrafficSupportArea();
		return supportArea;
	}

	public int removeOrder(String orderId) {
		return reportDataSource.payOrder(orderId);
	}

	public int submitOrder(String orderId) {
		return reportDataSource.cancelOrder(orderId);
	}

    public void queryFavorable() {
        // Runs on a new thread, so the caller returns at once. The outcome is sent from that
        // thread through dispatch with event 1245186, and the flag is true only for result code 0.
        new Thread("query vio favorable") {
            @Override
            public void run() {
                int code = reportDataSource.loadFavorableInfo(5);
                dispatch(1245186, code == 0);
            }
        }.start();
    }
}
