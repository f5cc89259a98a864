/*
 * Holds the state of one camera and links cameras into groups: a device can have a parent and a
 * list of children, and the root, top and currently operated device are found by walking these
 * links. Most fields are public and are filled directly by other code, while the methods here
 * combine them into capability and state tests. Capability tests for relay devices are read from
 * the parent device's model or settings instead. Equality and hashing use only bssid, so group
 * membership and child lookup compare devices by bssid. Transports are kept per channel, created
 * on first use and re-initialised when the host they were built with no longer matches the current
 * host.
 */
package com.bririrex.app.sdk.bz.device;

import android.util.SparseArray;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.devicehandler.DeviceStateUtil;
import com.bririrex.app.sdk.live.msg.file.PlaybackTimer;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.download.info.UpdateInfo;
import com.bririrex.app.sdk.update.UpdateManager;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.ServiceFactory;
import com.bririrex.app.sdk.transport.Downloader;
import com.bririrex.app.sdk.transport.TransportFactory;
import com.bririrex.app.sdk.transport.TransportLayer;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.exception.TransportInitException;
import com.bririrex.app.sdk.transport.message.HttpServerAddress;
import com.bririrex.app.sdk.transport.message.RequestConfig;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.function.FunctionRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 摄像头设备
 */
public class Device extends RequestConfig{
    public long avgSpeed;//平均速度
    public long totalTime;//总用时
    public long totalMileage;//总里程
    /**通道*/
    public static int primaryChannel = 1;
    public static int secondaryChannel = 3;
    /**
     * Copies the value primaryChannel holds when the class is initialised, so assigning
     * primaryChannel later does not change it; these channel and type values are static but not
     * final, so any assignment affects every Device.
     */
    public static int defaultChannel = primaryChannel;
    /**节点模式*/
    public static int devTypeStandalone = 0; //单机模式
    public static int devTypeSlave = 1; //接入模式
    /**节点类型*/
    public static int devTypeDirect = 0; //直连
    public static int devTypeGateway = 1; //网关
    public static int devTypeRepeater = 2; //中继
    public static final int AUTO_REPORT_ON = 1, AUTO_REPORT_OFF = 0; //事件位置上报开关 (modeFlag)
    
    public long lastHeartbeat; //最近一次心跳时间
    /** 连续找不到次数 */
    public int reconnectCount;
    
    public String rtspUrl; //rtsp 流地址
    public long startTime;
    /** 设备在列表中的显示名称 */
    public String displayName;
    
    public int mode = -1; //模式
    public String devUuid = "";
    public String devCode = ""; //设备id
    public String devSn = ""; //设备serial number
    public String devMac = "";
    public String deviceName = ""; //设备名称
    public String model; //设备型号
    public int mediaType = 0; //媒体类型
    public String host; // IP地址
    public String filePath; //缓存目录
    public int deviceKind;
    public int modeFlag;
    public DeviceParamInfo params = new DeviceParamInfo(); //设备上报参数
    public DeviceModuleState deviceModuleState = new DeviceModuleState();
    public RemoteResStatis wifiInfo = new RemoteResStatis();
    public DeviceTextFields devInfo = new DeviceTextFields();
    public List<DeviceTextFields> textFields;
    public boolean needRefresh =false;
    public int retryCount = -1;
    public boolean isNeedDown = false;
    public boolean isSupportShare = false;
    public boolean isNeedUpdate = false;
    public String userSecret = "";
    public String cameraNo;
    public String userName = "admin";
    public int devType = 1; //登录角色
    public String ssid ;
    public String password = "admin";
    public long equipTime = System.currentTimeMillis(); //设备上线时间
    public String version = "";
    public String eDogVersion = "";
    public int eDogStatus = 0; //行车狗状态
    public String eDogKey = "";
    public int connectType = 1; //连接类型
    public StreamConfig streamConfig = new StreamConfig();//相机能力
    public PlaybackTimer playbackTimer = new PlaybackTimer();
    public String bindedPhoneFlag = " ";
    public boolean isLastLogin = false;
    public boolean isLoaded = false;
    public boolean isSearching = false;//是否正在搜索
    public boolean isNeedAutoReConn = true;
    /**  标记是否自动同步文件 */
    public boolean isAutoDown = false;
    public int sdcardState = 0;//SDCARD卡状态
    public int loginLevel = 0; //登录状态
    public String macAddr = "";
    public int runTime = 0;//运行时间
    public boolean isConnected = false;
    public boolean isRouterAuthVaild = true;//路由器权限
    public String filtedWifiHead = ""; //被过滤的wifi bssid
    public String bssid; //wifi bssid
    public boolean isLegal = true;
    public int pendingStatus;//待处理事件
    public String extraInfo; //额外信息
    public String tokenA;
    public String tokenB;
    public String tokenC;
    public String tokenD; //第三方热点的原密码
    public String customModel = ""; //定制版本使用的型号名
    public String eDogModel = ""; //电子狗型号
    public int updateFlag; //1 有可用升级，-1 无
    public int edogUpdateFlag; //电子狗有可用升级时为 1
    public boolean powerOn = true;
    public boolean upgradeEnabled = true;
    /**
     * Read from the transport constants when each Device is constructed, so each instance keeps
     * its own copy after that.
     */
    public int udpPort = com.bririrex.app.sdk.transport.config.TransportConstants.port; //UDP 命令端口
    public boolean checkEnabled; //后台检查时跳过状态查询
    public boolean keepLoading; //邮件消息加载中，出错时置为 false
    public String remark;
    public String note;
    public String label;
    public String pendingWifi = "";
    public boolean isLoginPending = false;
    public boolean isUpdating = false;
    /**
     * addChild fills this with the parent's macAddr, not its devUuid, and setParentUuid or
     * setParentDevice(null) clear it.
     */
    private String parentUuid; //父亲设备uuid ,非根设备必填
    /**
     * addChild writes this field directly, without removing the device from the children list of
     * any earlier parent.
     */
    private Device parentDevice;//父亲设备对象，要使用setParentDevice方法修改
    /**
     * Set by switchRoot and filled lazily by getRootDevice; it may point to this device, its
     * parent or one of its children.
     */
    private Device rootDevice; //运行时的顶层对象（已连接）
    private Device topDevice; //一级设备
    private Device curConnectSub; //关联组中当前连接的设备
    private Device currentDev; //双镜头中当前操作的镜头
    /**
     * Membership is tested with equals, so a child whose bssid equals one already in the list is
     * not added twice.
     */
    public List<Device> children = new ArrayList<>();//本设备对应的子设备列表
    public VodDevice vodDevice = new VodDevice();
    public SimCardParamInfo simCardParamInfo = new SimCardParamInfo();
    public long lastAccessDate; //最近一次连接时间
    public int sessionState = 1;//会话状态
    public int sessionType = 1;//会话类型
    public int workingStatus = 0; //工作状态信息
    public boolean isSyncing = false;//是否正在同步文件
    public boolean cloudOnline; //摄像头实际云在线
    public boolean cloudBound; //摄像头实际云绑定
    public int ownerFlag = 0; //owner flag
    public int remoteFileNum;
    public int currentRate;
    public int pollInterval = 0;
    /**
     * Keyed by channel number and filled lazily by getTransport; a channel that has never been
     * requested has no entry.
     */
    public SparseArray<Downloader> transports = new SparseArray<>();
    public String deviceLocale; //第三方登录名
    public String updateUrl; //升级地址
    public boolean supportGps;
    public int gpsRefreshTime; //GPS上报周期
    public int gsensorRefreshTime; //gsensor上报周期
    public int cameraType;
    public int authLevel;
    public boolean statusLoaded;
    public int speedState;
    public int productType;
    public String staUserName; //STA模式连接的路由器
    public String staPassword;
    public String staBssid;
    public int upgradeStatus;
    public boolean authValid;
    public int camStatus;
    public boolean accConnected;
    public String uuidPart;
    public String imageKey;
    public int connectError; //最近一次连接失败的原因
    public boolean isFirstAdded;
    public boolean needReconnect;
    public int connectLevel;
    public String pairBssid;
    public long connectTime;
    public boolean isActive;
    public int connectCount;
    public boolean isLinked;
    public String brand;
    public boolean isLimited;
    public int trackSwitch;
    public int trackMode;
    public String trackUuid;
    public int sortWeight;
    public boolean gpsEnabled;
    public boolean enabled = true;
    public String threadKey = "";
    public RecordState recordState = new RecordState();
    /** 设备上报了 default_user（支持绑定用户） */
    public boolean supportsBinding;
    /** 极速下载已打开（DeviceManager.superDownload 成功后更新） */
    public boolean superDownloadEnabled;
    /** 电池电量档位：0 满 1 中 2 低 3 空 4 耗尽 */
    public int batteryLevel;
    /** 播放器的默认显示模式（AbsMediaPlayer.setDefaultMode） */
    public int playMode = TransportConstants.DEFAULT_MODE;

    /** 录像状态 */
    public static class RecordState {
        public boolean recording;

        public void setRecording() {
            recording = true;
        }

        public void setStopped() {
            recording = false;
        }
    }
    
    public Device() {
        
    }
    
    /**
     * Goes through setHost so localAddress is resolved at once; a host name that is not a literal
     * address makes InetAddress.getByName do a name lookup on the calling thread.
     */
    public Device(String host) {
        super();
        setHost(host);
    }
    
    /**
     * 是否云端就绪
     */
    public boolean isCloudReady() {
        // Needs the SIM test of isSupportCloudConnect and a deviceCId that is neither null nor
        // empty after StringUtils.removeWhitespace.
        return isSupportCloudConnect() && (vodDevice != null && vodDevice.deviceCId != null && !"".equals(StringUtils.removeWhitespace(vodDevice.deviceCId)));
    }
    
    /**
     * 是不是子节点
     */
    public boolean isChild() {
        // hasParent is also true when the device only has children, so a repeater-kind device at
        // the head of a group counts as a child here too.
        return hasParent() && deviceKind == devTypeRepeater;
    }

    /**
     * 是不是子父节点, 即子节点下，有子节点，同时自己有父节点
     */
    public boolean isSubParent() {
        // isRootWithChildren needs parentDevice to be null, so this is true only for a
        // repeater-kind device with no parent and at least one child.
        return isChild() && isRootWithChildren();
    }
    
    /**
     * 是不是子叶节点，即子节点下，无任何子节点的情况
     */
    public boolean isLeafChild() {
        // True only for a repeater-kind device that has a parent and no children of its own.
        return isChild() && isLeafNode();
    }

    /** 支持运动数据的型号 */
    public boolean isSportDevice() {
        return DeviceUtils.getSportDataType(model) == 1;
    }

    /** 中继设备没有存储卡，不检查存储卡状态 */
    public boolean skipSdCheck() {
        return isRelayDevice();
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /** 未经 wifi 发现过的设备（没有 bssid），只在列表中存在 */
    public boolean isVirtual() {
        return StringUtils.isEmpty(bssid);
    }

    /** 正在升级或同步文件 */
    public boolean isBusy() {
        return isUpdating || isSyncing;
    }

    public boolean canUpgrade() {
        // Upgrades are refused while one is running or while the card state is outside the states
        // isSdcardAvailable accepts, except for relay devices, which always pass that test.
        return !isUpdating && isSdcardAvailable();
    }

    /** 被停用的设备不发起连接 */
    public boolean isSkipConnect() {
        return !enabled;
    }

    /** 连接后是否下载设备日志（开发版本） */
    public boolean isLogEnabled() {
        // Reads a global flag, so the answer is the same for every device.
        return GlobalConfig.developers;
    }

    public boolean isPrimaryMode() {
        // modeFlag 1 is the value of AUTO_REPORT_ON.
        return modeFlag == 1;
    }
    
    //sim卡支持
    
    public boolean isSupportSim() {
        // isSupportSim, isSupportRemoteVideo and isSupportCloudConnect all apply the same test
        // (simSupport 1 and plugstatus 1) and differ only in what they log; each call writes a
        // debug line.
        Logger.d("Device","device = "+ssid + ", isSupportSim simCardParamInfo.simSupport = " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
        return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
    }
    
    // 是否支持远程视频模式
    
    public boolean isSupportRemoteVideo() {
        Logger.d("Device","isSupportRemoteVedio simCardParamInfo.simSupport = " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
        return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
    }
    
    public boolean isSupportCloudConnect() {
        Logger.d("Device","isSupportCloudConnect simCardParamInfo.simSupport = "+ssid + " " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
        return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
    }
    
    //是否有待同步文件
    
    public boolean hasRemoteFiles() {
        return params.remoteFileCount > 0L;
    }
    
    public void setTopDevice(Device topDevice) {
        this.topDevice = topDevice;
    }
    
    public void setRootDevice(Device mRootDevice) {
        this.rootDevice = mRootDevice;
    }

    /**
     * Unlike hasParent, this and isLeafNode read the parentDevice field directly and do not count
     * children as a link.
     */
    public boolean isRootWithChildren() {
        return parentDevice == null && children.size() != 0;
    }
    
    public boolean isLeafNode() {
        return parentDevice != null && children.size() == 0;
    }

    public String getImagePath() {
        // Uses the cached image found for this device when there is one, otherwise the path
        // returned by StoreManager.saveDefaultShareIcon.
        ImageFile imageFile = SdkCore.getInstance().mediaCacheManager.findVideoByRecord(this);
        return imageFile != null ? imageFile.localUrl : StoreManager.saveDefaultShareIcon(this);
    }

    public String createShareUrl(int type) {
        // The share URL depends on the device's current networkType as well as the requested type.
        return vodDevice.creatShareUrl(streamConfig.networkType, type);
    }

    public String getRtspUrl() {
        // The URL is built once and then cached, so a later host change is not reflected until
        // rtspUrl is cleared; for example, with localPort 0 and host h the result is
        // h:8554/camera, and any other localPort gives the host alone.
        if (StringUtils.isEmpty(rtspUrl)) {
            if (localPort == 0) {
                rtspUrl = "" + host + ":8554/camera";
            } else {
                rtspUrl = "" + host + "";
            }
        }
        return rtspUrl;
    }

    /**
     * A relay with a parent takes the parent's answer, recursively; otherwise localPort 1 always
     * fails, localPort 0 fails only when DeviceUtils reports the feature as restricted, and any
     * other localPort passes.
     */
    public boolean isApiFeatureSupported() {
        boolean supported = true;
        if (isRelayDevice() && parentDevice != null) {
            supported = parentDevice.isApiFeatureSupported();
        } else if (localPort == 1) {
            supported = false;
        } else if (localPort == 0 && DeviceUtils.isApiFeatureRestricted(this)) {
            supported = false;
        }
        return supported;
    }

    public boolean isSpecialModel() {
        // Relay devices with a parent are judged by the parent's model, since their own model is
        // not used here.
        return isRelayDevice() && parentDevice != null ? DeviceUtils.isSpecialModel(parentDevice.model) : DeviceUtils.isSpecialModel(model);
    }

    public boolean isRecordCroppingUnsupported() {
        // Relays defer to the parent; other devices are unsupported when the function registry has
        // no record-cropping entry for their formatted model.
        return isRelayDevice() && parentDevice != null ? parentDevice.isRecordCroppingUnsupported()
                : !FunctionRegistry.contains(DeviceUtils.formatModel(model), "function_support_record_croping");
    }

    public boolean isSpecialUuidDevice() {
        // Always false in debug mode or when the UUID check is switched off; only then is devUuid
        // matched.
        return !GlobalConfig.debugMode && GlobalConfig.isUuidCheckEnabled() ? isSpecialUuid(devUuid) : false;
    }

    public static boolean isSpecialUuid(String uuid) {
        boolean matched = false;
        if (uuid != null) {
            Matcher matcher = Pattern.compile("")
                    .matcher(uuid);
            if (matcher.matches() && Integer.parseInt(matcher.group(6), 16) == 50) {
                matched = true;
            }
        }
        return matched;
    }
    
    public void setParentDevice(Device mParentDevice) {
        // Detaches this device from the old parent's children first; remove uses equals, so it
        // takes out the first child with the same bssid. The new parent's children list is not
        // updated here.
        if (parentDevice != null && parentDevice != mParentDevice) {
            parentDevice.children.remove(this);
        }
        
        parentDevice = mParentDevice;
        // Clearing the parent also clears parentUuid, empties the host (so localAddress becomes
        // null) and re-initialises the primary transport with that empty host; a failure there is
        // only logged.
        if (mParentDevice == null) {
            this.parentUuid = null;
            this.setHost("");
            try {
                resetTransport(primaryChannel);
            } catch (TransportException e) {
                Logger.e("Device", e.toString());
            }
        }
    }

    public Device getParentDevice() {
        return parentDevice;
    }

    
    public String getParentUuid() {
        return parentUuid;
    }

    
    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
        // A null or empty uuid detaches the device just as setParentDevice(null) does; a non-empty
        // uuid is only stored and links no parent object.
        if(parentUuid==null || parentUuid.isEmpty()){
            if(parentDevice!=null){
                parentDevice.children.remove(this);
            }
            this.parentDevice = null;
            this.setHost(""); 
            try {
                resetTransport(primaryChannel);
            } catch (TransportException e) {
                Logger.e("Device", e.toString());
            }
        }
    }

    /**
     * 如果连接自身或父亲，则父亲为顶层，
     * 如果子对象先连接，则子对象暂时为顶层
     */
    public Device switchRoot(){
        // A device with no parent and no children is always its own root.
        if(!this.hasParent()){
            return this;
        }
        
        // A connected parent becomes the root of both itself and this device, and the change is
        // dispatched to the device manager; other devices in the group keep their old rootDevice.
        if(this.parentDevice!=null && this.parentDevice.isConnected){
            this.parentDevice.setRootDevice(this.parentDevice);
            this.setRootDevice(this.parentDevice);
            
            SdkCore.getInstance().deviceMgr.dispatch(265221, this.rootDevice);
            return this.rootDevice;
        }else if(!this.isConnected){
            this.setRootDevice(this);
            return this.rootDevice;
        }
        if(this.children.isEmpty()){
            this.rootDevice = this;
            setRootDevice(this);
            return this.rootDevice;
        }
        
        // This device is connected and has children: the first connected child becomes the root
        // and is announced; if none is connected, the device stays its own root.
        for(Device cDev : this.children){
            if(cDev.isConnected){
                cDev.setRootDevice(cDev);
                this.setRootDevice(cDev);
                
                SdkCore.getInstance().deviceMgr.dispatch(265221, this.rootDevice);
                return this.rootDevice;
            }
        }
        this.rootDevice = this;
        this.setRootDevice(this);
        return this.rootDevice;
    }
    
    /**
     * 获取顶层对象
     */
    public Device getTopDevice(){
        // Devices with no parent and no children are their own top.
        if(!this.hasParent()){
            return this;
        }
        if(parentDevice!=null){
            // Only two levels are expected; if the parent has its own parent, that link is cut on
            // the parent (the grandparent's children list is left as is) and this device is
            // returned.
            if(parentDevice.parentDevice!=null){ //这种情况属于数据异常
                Logger.e("Device", "data error : parentDev.parentDev != null parent = " + parentDevice.deviceName + ", parentDev.parentDev = " + parentDevice.parentDevice.deviceName);
                parentDevice.parentDevice = null;
                return this;
            }
            // The parent has no parent, so its own call ends in the branch below and returns its
            // topDevice, by default the parent itself.
            return parentDevice.getTopDevice();
        }else{
            // A group head with children but no parent returns whatever setTopDevice stored, or
            // itself when nothing was stored.
            if(topDevice==null){
                topDevice = this;
            }
        }
        return topDevice;
    }
    
    /**
     * 获取当前所连接的实体对象 正常为父亲对象
     */
    public Device getRootDevice(){
        // An unlinked device is always its own root and records itself so the field is never left
        // null.
        if(!this.hasParent()){
            if(this.rootDevice==null){
                this.setRootDevice(this);
            }
            return this;
        }
        // A connected parent is asked for its own root, so the answer follows the parent's state.
        if(this.parentDevice!=null && this.parentDevice.isConnected){
            return this.parentDevice.getRootDevice();
        }
        
        // Otherwise the value left by switchRoot is returned, which may be a connected child
        // rather than this device.
        if(this.rootDevice==null) {
            this.setRootDevice(this);
        }
        
        return this.rootDevice;
    }

    public boolean isOldDevice() {
        // True when the update info found for this device has updateType 10, or when the model and
        // version tests hold and equipTime is earlier than the millisecond cutoff; equipTime
        // defaults to the time the object was created, so it only passes that cutoff when a stored
        // value was assigned.
        Logger.w("Device", "model:" + model + " version:" + version + " equipTime:" + equipTime);
        //2016.4.1之前产品视为旧产品
        UpdateInfo updateInfo = SdkCore.getInstance().updateMgr.findUpdateInfo(this);
        return (("".equalsIgnoreCase(model) || "".equalsIgnoreCase(model)) &&
                UpdateManager.isLowerVersion(version, "") && equipTime < 1459440000000L)
                || (updateInfo != null && updateInfo.updateType == 10);
    }

    public boolean isUnknownModel() {
        return (("".equalsIgnoreCase(model) || "".equalsIgnoreCase(model)) && UpdateManager.isLowerVersion(version, ""));
    }

    /**
     * 获取第一个子设备
     */
    public Device getFirstChild() {
        // Returns null for unlinked devices and for devices with a parent but no children; null
        // entries in the list are skipped and the first non-null child is returned.
        if (!this.hasParent() || children == null || children.isEmpty()) {
            return null;
        } 
        for(Device cDev : children) {
            if (cDev == null) {
                continue;
            }
            return cDev;
        }
        
        return null;
    }
    
    public boolean hasConnectedChild() {
        // True when the parent is connected, or when this device is connected and at least one
        // child is connected; an unlinked device always gives false.
        if(!this.hasParent()){
            return false;
        }
        if(this.parentDevice!=null && this.parentDevice.isConnected){
            return true;
        }
        
        if(!this.isConnected){
            return false;
        }
        
        if(this.children.isEmpty()){
            return false;
        }
        
        for(Device cDev : this.children){
            if(cDev.isConnected){
                return true;
            }
        }
        
        return false;
    }

    public Downloader getTransport(int channel) throws TransportInitException {
        // Only the primary and secondary channels create a transport; for any other channel null
        // is stored under that key and returned.
        Downloader transport = transports.get(channel);
        if (null == transport) {
            // The primary transport is initialised with the command path for localPort, the
            // current host and the default port; the secondary one is created without an address.
            if (channel == primaryChannel) {
                transport = TransportFactory.create(primaryChannel);
                HttpServerAddress address = new HttpServerAddress();
                address.path = ServiceFactory.getInstance().getCommandPath(this.localPort);
                address.host = this.host;
                address.port = TransportConstants.DEFAULT_PORT;
                transport.initTransport(address);
            } else if (channel == secondaryChannel) {
                transport = TransportFactory.create(secondaryChannel);
            }
            transports.put(channel, transport);
        } else {
            // An existing transport is re-initialised only when the host is non-empty and differs
            // from the host the transport was built with; an empty host never triggers this.
            if (!StringUtils.isEmpty(this.host) && transport.getConfig() != null && !this.host.equals(transport.getConfig().host)) {
                resetTransport(channel);
            }
        }
        return transport;
    }

    /**
     * Does nothing for a channel without a transport, and only the primary channel is rebuilt; the
     * secondary transport keeps its state.
     */
    public void resetTransport(int channel) throws TransportInitException {
        Downloader transport = transports.get(channel);
        if (null == transport) {
            return;
        }
        if (channel == primaryChannel) {
            HttpServerAddress address = new HttpServerAddress();
            address.path = ServiceFactory.getInstance().getCommandPath(this.localPort);
            address.host = this.host;
            address.port = TransportConstants.DEFAULT_PORT;
            transport.initTransport(address);
        }
    }

    @Override
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * The host string is kept as given even when it is blank; a blank host sets localAddress to
     * null, while a failed lookup is logged and leaves the previous localAddress in place.
     */
    public void setHost(String newHost) {
        this.host = newHost;
        if (null != this.host && this.host.trim().length() > 0) {
            try {
                this.localAddress = InetAddress.getByName(this.host);
            } catch (UnknownHostException e) {
                Logger.w("Device", e);
            }
        } else {
            this.localAddress = null;
        }
    }
    
    public String getDisplayHost(){
        // Order of preference: the parent's display host for a relay, then deviceName, then a name
        // derived from ssid, then the raw host.
        if(isRelayDevice() && parentDevice != null){
            return this.parentDevice.getDisplayHost();
        }
        if(StringUtils.isEmpty(this.deviceName)){
            return StringUtils.isEmpty(this.ssid) ? this.host : DeviceUtils.getDisplayName(this.ssid, this);
        }
        return deviceName;
    }

    public boolean isBindedToCurrentUser() {
        // Always false outside the custom platform; otherwise the phone's IMEI must equal
        // bindedPhoneFlag exactly.
        if (!DeviceStateUtil.isCustomPlatform()) {
            return false;
        } else {
            return SdkCore.getInstance().phoneMgr.loadImei().equals(bindedPhoneFlag);
        }
    }

    /** 
     * 已绑定到其它用户
     * 如果bindedPhoneFlag为null或""则无法检测是否绑定到其它用户；
     */
    public boolean isBindedToOtherUser() {
        return DeviceStateUtil.isCustomPlatform() && !StringUtils.isEmpty(bindedPhoneFlag) && !"null".equals(bindedPhoneFlag) && !isBindedToCurrentUser();
    }

    public boolean isSdcardAvailable() {
        // Relay devices always pass; otherwise card states 0, 4 and 5 count as usable, and
        // isSdcardInitialized also accepts state 1.
        return isRelayDevice() ||sdcardState == 0 || sdcardState == 4 ||  sdcardState == 5;
    }
    
    public boolean isNotLockedDevice(){
        // Only lockState 2 counts as locked; a null params object is treated as not locked.
        return isRelayDevice() ||(params==null ||params.lockState != 2);
    }

    public int getSdcardState() {
        return sdcardState;
    }

    public boolean isSdcardInitialized(){
        return isRelayDevice() ||sdcardState==0 || sdcardState==1 || sdcardState==4 ||  sdcardState == 5;
    }
    
    public void closeTransports() {
        // Only transports that are TransportLayer instances are closed; a failure on one is
        // printed and the loop goes on, and all entries stay in transports afterwards.
        for (int i = 0; i < transports.size(); i++) {
            try {
                Downloader transport= transports.valueAt(i);
                if (transport instanceof TransportLayer) {
                    ((TransportLayer)transport).close();
                }
            } catch (TransportException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean hasParent() {
        // True for a device with a parent other than itself or with any children, so the head of a
        // group also returns true; the self check uses equals, so a parent with the same bssid
        // does not count.
        return (this.parentDevice!=null && !this.parentDevice.equals(this))|| !this.children.isEmpty();
    }
    
    public void addChild(Device cDev){
        // Null and the device itself are ignored; the child's parentUuid is set to this macAddr
        // even when the child turns out to be a duplicate by bssid, and then its parentDevice is
        // left unchanged.
        if (cDev == null || (cDev == this)) {
            return;
        }
        
        cDev.parentUuid = this.macAddr;
        boolean hasExist = false;
        for(Device cDevTmp : children) {
            if (cDev.equals(cDevTmp)) {
                hasExist = true;
                break;
            }
        }
        if (!hasExist) {
            cDev.parentDevice = this;
            children.add(cDev);
        }
    }
    
    /** 属于关联组（有父设备或子设备） */
    public boolean isAssociated() {
        return parentDevice != null || !children.isEmpty();
    }

    /** 关联组的主设备 */
    public boolean isAssociaParent() {
        return parentDevice == null && !children.isEmpty();
    }

    /** 关联组中的子设备 */
    public boolean isAssociaChildSelf() {
        return parentDevice != null;
    }

    /** 主设备：子设备为其父设备，其余（主设备或不在组里）为自己 */
    public Device getMainDev() {
        // A device in no group, or at the head of one, is its own main device.
        return isAssociaChildSelf() ? parentDevice : this;
    }

    /** 记下关联组中当前连接的设备（null 为没有） */
    public void setCurConnectSub(Device sub) {
        curConnectSub = sub;
    }

    /** 双镜头设备的后镜头（第一个子设备），没有为 null */
    public Device getSlaveDev() {
        // Same result as getFirstChild, so it is null for a device that has no children.
        return getFirstChild();
    }

    public boolean isDualCam() {
        return getSlaveDev() != null;
    }

    public boolean isSupportSwitch() {
        return isDualCam();
    }

    /** 双镜头设备当前操作的镜头，默认为自己 */
    public Device getCurrentDev() {
        // A null currentDev, including one left by switchDev(null), always resolves to this
        // device.
        return currentDev != null ? currentDev : this;
    }

    public void switchDev(Device dev) {
        currentDev = dev;
    }

    /** 录像分辨率为 2K+（record_resolution 为 2K+ 或 2560x1600） */
    public boolean is2kPlus() {
        // For example, "2560x1600" matches through "1600", and "2K+" matches through the
        // upper-cased text.
        return params.resolution.toUpperCase().contains("2K+") || params.resolution.contains("1600");
    }

    /** 录像分辨率为 2K（2K 或 2560x1440） */
    public boolean is2k() {
        // is2kPlus is tested first because any "2K+" value also contains "2K".
        return !is2kPlus() && (params.resolution.toUpperCase().contains("2K") || params.resolution.contains("1440"));
    }

    /** 录像分辨率为 1296P（2304x1296） */
    public boolean is1296p() {
        // Not exclusive of the 2K tests; only the "1296" substring is checked.
        return params.resolution.contains("1296");
    }

    /** 双镜头切换：在自己与第一个子设备（后镜头）之间切换当前操作的镜头 */
    public void toggleMedia() {
        // When this device is current, the first child becomes current; with no child that is
        // null, so getCurrentDev keeps returning this device.
        switchDev(getCurrentDev() == this ? getFirstChild() : this);
    }

    /** 是双镜头设备的后镜头 */
    public boolean isPostCam() {
        // Compared by reference with the parent's first non-null child.
        return parentDevice != null && parentDevice.getSlaveDev() == this;
    }

    public boolean isWifiRelay() {
        return streamConfig.networkType == 2;
    }
    
    public boolean hasWifiMode() {
        return streamConfig.wifiMode>0;
    }
    
    public String buildUrl(String url) {
        Logger.d("Device", "params.isSmallStreamPlaying："
                + params.smallStreamEnabled + ",issuportSmallStream=" + isSmallStreamSupported());
        String requestUrl;
        // The small-stream form applies only when the parameter flag is on and
        // streamConfig.isRecording is true; it joins the first two dot-separated pieces of url
        // with the literal between them and drops any further pieces, so "a.b.c" keeps only a and
        // b.
        if(params.smallStreamEnabled&&isSmallStreamSupported()){//小流量逻辑
            String[] splits=url.split("\\.");
            // A url without a dot yields a single piece and falls back to the plain form.
            if (splits != null && splits.length >1) {
                requestUrl = "http://" + host + "/" + splits[0]+"" + splits[1];
            }else {
                requestUrl="http://" + host + "/" + url;
            }
        }else {
            requestUrl="http://" + host + "/" + url;
        }
        return requestUrl;
    }
    
    public boolean isModelTypeA() {
        return DeviceUtils.isModelTypeA(model);
    }
    
    public boolean isModelTypeB() {
        return DeviceUtils.isModelTypeB(model);
    }
    
    public boolean isModelTypeC(){
        return DeviceUtils.isModelTypeC(model);
    }
    
    public boolean isSmallStreamSupported(){
        // Small-stream support is read from the stream config's isRecording flag.
        return streamConfig.isRecording;
    }
    
    public boolean isSupportedModel() {
        if(this.isRelayDevice() && parentDevice != null){
            // Relay devices with a parent are judged by the parent's model.
            return DeviceUtils.isSupportedModel(this.parentDevice.model);
        }
        
        return DeviceUtils.isSupportedModel(model);
    }
    
    /**
     * 是否为后摄像头设备（bssid 带 _ddp_rear 后缀）
     */
    public boolean isRearDevice() {
        return bssid != null && bssid.endsWith("_ddp_rear");
    }

    /** A relay reaches the phone through its parent device, whose capabilities it then reads. */
    public boolean isRelayDevice() {
        // The first clause needs both a repeater deviceKind and a linked parent; the model and
        // ssid clauses are matched against fixed literals and need no parent, so callers that read
        // parentDevice check it for null themselves.
        return (this.deviceKind == Device.devTypeRepeater && this.parentDevice!=null) 
                || this.model!=null && this.model.equals("") || (this.ssid!=null && this.ssid.endsWith(""));
    }
    
    @Override
    public int hashCode() {
        // Uses only bssid, matching equals; changing bssid while the device sits in a hashed
        // collection makes it unreachable there.
        final int prime = 31;
        int result = 1;
        return prime * result + ((this.bssid == null) ? 0 : this.bssid.hashCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        // Devices are equal when they are the exact same class and their bssid values are equal or
        // both null, so two devices without a bssid compare equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Device other = (Device) obj;
        if (this.bssid == null) {
            if (other.bssid != null) {
                return false;
            }
        } else if (!this.bssid.equals(other.bssid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints parentDev through its own toString, so the parent chain is printed as well.
        return "Device [devUuid=" + devUuid + ", devApiType=" + localPort
                + ", deviceName=" + deviceName + ", cmdPort=" + defaultPort + ", isNeedDown=" + isNeedDown + ", isSupportShare=" + isSupportShare+", userName="
                + userName + ", devType=" + devType + ", model=" + model + ", version=" + version
                + ", capacity=" + streamConfig + ", bindedPhoneFlag=" + bindedPhoneFlag
                + ", bssid=" + bssid + ", ssid=" + ssid + ", isLastLogin=" + isLastLogin + ", isNeedAutoReConn="
                + isNeedAutoReConn + ", isAutoDown=" + isAutoDown +", remoteFileNum=" + remoteFileNum
                + ", currentRate=" + currentRate + ", avgSpeed=" + avgSpeed + ", totalTime=" + totalTime + ", totalMileage=" + totalMileage 
                + ", sdcardState=" + sdcardState + ", loginLevel=" + loginLevel + ", macAddr=" + macAddr + ", runTime=" + runTime   
                + ", isConnected=" + isConnected + ", isRouterAuthVaild=" + isRouterAuthVaild + ", filtedWifiHead=" + filtedWifiHead + ", isLegal=" + isLegal
                + "" + extraInfo + " ,eDogVersion=" + eDogVersion + " ,lastAccessDate=" + lastAccessDate +" ,eDogStatus=" + eDogStatus+", workingStatus=" + workingStatus+" ,parentDev=" + parentDevice+",simCardParamInfo="+simCardParamInfo + "]";

    }

    
}
