/*
 * Defines the client's REST endpoint addresses as static strings, built once when the class
 * initializes. Host prefixes inherited from ServerApiConfig, which is initialized first, are
 * joined with version bases such as apiV1Url, apiV1SecondaryUrl, apiV2Url and apiV2TertiaryUrl,
 * and each endpoint appends its path to one of them. Templates hold %s placeholders, and
 * gradeCouponStatusUrl holds a %d, for String.format to fill. A few, such as msgUrl and
 * simQueryFlowUrl, end in a slash so an id can be concatenated. Because each string copies a
 * base's value at initialization, reassigning a non-final base later leaves the strings already
 * built from it unchanged.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * 服务器url
 *
 */
public class ServerUrls extends ServerApiConfig {

	/**
	 *该类负责api端口号/地址的管理 
	 */
    
	//资源服务器url
	public static String resourceBaseUrl = ServerUrls.apiHttpPre+"/res/";
	//api v1普通域名的基础请求url
	public static String apiV1Url = ServerUrls.apiHttpPre+"/api/v1/";
	
	//api v1二级域名的基础请求url
	public static String apiV1SecondaryUrl = ServerUrls.apiHttpsPre+"/api/v1/";

    //api v2普通域名的基础请求url
    public static String apiV2Url = ServerUrls.apiHttpPre+"/api/v2/";

    //api v2二级域名的基础请求url
    public static String apiV2SecondaryUrl = ServerUrls.apiHttpsPre+"/api/v2/";

    //api v2三级域名的基础请求url
    public static String apiV2TertiaryUrl = ServerUrls.apiSecondaryPre+"/api/v2/";

    //api v2四级域名的基础请求url
    public static String apiV2QuaternaryUrl = ServerUrls.apiSecondaryHttpsPre+"/api/v2/";

    //分享网页的基础url(remoteLink附在其后), 二级域名版本
    public static String webUrl = ServerUrls.apiUploadPre + "/";
    /**
     * Built from apiHttpsPre, the same prefix as apiV1SecondaryUrl and apiV2SecondaryUrl, while
     * webUrl above uses apiUploadPre; both end in a single slash so a path can follow directly. It
     * must stay above remoteLinkBaseUrl, because static fields initialize in textual order and a
     * simple-name forward reference in a static initializer does not compile.
     */
    public static String webSecondaryUrl = ServerUrls.apiHttpsPre + "/";
    /**
     * Copies the string webSecondaryUrl holds at class initialization rather than tracking it. If
     * webSecondaryUrl is reassigned afterwards, remoteLinkBaseUrl keeps apiHttpsPre + "/" and must
     * be updated separately.
     */
    public static String remoteLinkBaseUrl = webSecondaryUrl;
    //商城网页的基础url
    public static String webBaseUrl = ServerUrls.apiAltHttpsPre;
    /**
     * Follows the same copy-at-initialization rule as remoteLinkBaseUrl: BASE_URL starts equal to
     * webBaseUrl, which is apiAltHttpsPre with no trailing slash. The two drift apart if either is
     * reassigned later, and any path appended to BASE_URL needs its own leading slash.
     */
    public static String BASE_URL = webBaseUrl;

	//===============================设备门户api v1================================
	/**
	 * 积分
	 * /api/v1/point/points
	 */
	public final static String pointsUrl = apiV1SecondaryUrl + "point/points";
	/**
	 * 积分排行榜
	 * GET 根据路径参数type{total\curweek} 主要 total累计积分/curweek本周积分
	 * /api/v1/point/top/{type}
	 */
	public final static String pointTopTotalUrl = apiV1SecondaryUrl + "point/top/total/%s";
	/**
	 * As in pointTopTotalUrl, the type segment is fixed in the string and one %s remains for
	 * String.format. For example, String.format(pointTopCurWeekUrl, "x") yields apiV1SecondaryUrl
	 * + "point/top/curweek/x". Both point endpoints use apiV1SecondaryUrl, so they go to the
	 * apiHttpsPre host rather than apiHttpPre.
	 */
	public final static String pointTopCurWeekUrl= apiV1SecondaryUrl + "point/top/curweek/%s";
    /**
     * 注销
     * /logout
     */
    public final static String logoutUrl = apiHttpPre + "/logout";
    /**
     * 所有反馈信息
     * GET 所有反馈信息
     * /api/v1/feedback/all
     */
    public final static String feedbackAllUrl = apiHttpPre + "/api/v1/feedback/all";
    /**
     * 最新反馈信息
     * GET 最新反馈信息
     * /api/v1/feedback/msg/new
     */
    public final static String feedbackMsgNewUrl = apiHttpPre + "/api/v1/feedback/msg/new";
	/**
	 * 用户反馈，全量信息
	 * GET 某个用户反馈，全量信息
	 * /api/v1/feedback/{userid}
	 */
	public final static String feedbackUrl = apiHttpPre + "/api/v1/feedback/%s";

    /**
     * 反馈留言信息
     * POST 提交反馈留言
     * GET 某个用户反馈的留言
     * /api/v1/feedback/msg
     */
	public final static String feedbackMsgUrl = apiHttpPre + "/api/v1/feedback/msg";
    /**
     * 某反馈所有消息
     * GET 某反馈所有消息
     * /api/v1/feedback/{feedbackid}/msgs
     */
	public final static String feedbackMsgsUrl = apiHttpPre + "/api/v1/feedback/%s/msgs";
    /**
     * 某个反馈单个消息
     * DELETE 删除单条留言
     * POST 提交单条留言
     * /api/v1/feedback/msg
     */
	public final static String feedbackMessageUrl = apiHttpPre + "/api/v1/feedback/msg";

	//反馈接口(FeedBackSrvDao): POST 提交反馈 /api/v1/feedback, 其余同上
	public final static String FEEDBACK_URL = apiHttpPre + "/api/v1/feedback";
	/**
	 * The FEEDBACK_* names alias strings declared above, each copied at class initialization;
	 * because source and alias are both final, each pair always holds the same string. This one
	 * equals feedbackMsgUrl, apiHttpPre + "/api/v1/feedback/msg", and has no placeholder.
	 */
	public final static String FEEDBACK_MSG_URL = feedbackMsgUrl;
	/**
	 * Equals feedbackMessageUrl, which is the same path as feedbackMsgUrl, apiHttpPre +
	 * "/api/v1/feedback/msg". It contains no %s, so String.format applied to it ignores any extra
	 * arguments and returns the path unchanged.
	 */
	public final static String FEEDBACK_MSGS_URL = feedbackMessageUrl;
	/**
	 * Equals feedbackUrl, apiHttpPre + "/api/v1/feedback/%s", so it needs one String.format
	 * argument. For example, String.format(FEEDBACK_INFO_URL, "42") gives apiHttpPre +
	 * "/api/v1/feedback/42".
	 */
	public final static String FEEDBACK_INFO_URL = feedbackUrl;
	/**
	 * Equals feedbackAllUrl, apiHttpPre + "/api/v1/feedback/all", which takes no placeholder.
	 */
	public final static String FEEDBACK_ALL_URL = feedbackAllUrl;
	/**
	 * Equals feedbackMsgsUrl, apiHttpPre + "/api/v1/feedback/%s/msgs", so one argument fills the
	 * middle segment. For example, String.format(FEEDBACK_MSG_NEW_URL, "7") gives apiHttpPre +
	 * "/api/v1/feedback/7/msgs", while formatting it with no argument throws
	 * MissingFormatArgumentException.
	 */
	public final static String FEEDBACK_MSG_NEW_URL = feedbackMsgsUrl;
	/**
	 * Equals feedbackMsgNewUrl, apiHttpPre + "/api/v1/feedback/msg/new", which holds no
	 * placeholder.
	 */
	public final static String FEEDBACK_MSG_ALL_URL = feedbackMsgNewUrl;

	/**
	 * 根据path配置取没有登录都能取的配置信息，如新闻，指南等等
	 * GET 
	 * /api/v1/config/{url}
	 */
	public final static String configUrl = apiV1Url + "config/%s";
	
	//--------------------资源-------------------
	/**
	 * 根据类型/日期（每天最热前几个）获得碎片信息
	 * GET 
	 * /api/v1/storage/res/fragment
	 */
	public final static String resFragmentUrl = apiV1Url + "storage/res/fragment";
	
	/**
	 * 获取碎片分类信息
	 * GET 
	 * /api/v1/storage/res/category
	 */
	public final static String resCategoryUrl = apiV1Url + "storage/res/category";
	
	/**
	 * 碎片分类,在分类中获取碎片信息
	 * GET
	 * /api/v1/storage/res/category/fragments
	 */
	public final static String resCategoryFragmentsUrl = apiV1Url + "storage/res/category/fragments";
	
	/**
	 * 按照类型，按照location过来 主题
	 * GET
	 * /api/v1/storage/res/loc/fragments
	 */
	public final static String resLocFragmentsUrl = apiV1Url + "storage/res/loc/fragments";
	/**
	 * O2O商户ap接口
	 * GET
	 * /api/v1/oto/shops/gps
	 */
	public final static String otoShopsGpsUrl=apiV1Url+"oto/shops/gps";
	
	/**
	 * 获取周边实况摄像头
	 */
	public final static String trafficGpsUrl = apiV1Url+"traffic/gps";
	
	/**
	 * 获取车辆限行规则
	 */
	public final static String trafficWfruleUrl = apiV1Url+"traffic/wfrule/%s";
	/**
	 * 按照类型，最热 主题
	 * GET
	 * /api/v1/storage/res/top/fragments
	 */
	public final static String resTopFragmentsUrl = apiV1Url + "storage/res/top/fragments";
	
	/**
	 * 按照类型，最热 主题
	 * GET
	 * /api/v1/storage/res/hot/fragments
	 */
	public final static String resHotFragmentsUrl = apiV1Url + "storage/res/hot/fragments";
	
	/**
	 * 我收藏的碎片信息按照时间倒排序
	 * GET 
	 * /api/v1/storage/res/enshrine/fragments
	 */
	public final static String resEnshrineFragmentsUrl = apiV1Url + "storage/res/enshrine/fragments";
	
	/**
	 * 按照ID，获取单个碎片信息
	 * GET 
	 * /api/v1/storage/res/fragment/fragmentid
	 */
	public final static String resFragmentByIdUrl = apiV1Url + "storage/res/fragment/%s";
	
	/**
	 * 判断碎片是否存在
	 * GET 
	 * /api/v1/storage/res/fragment/{uuid}/exist
	 */
	public final static String resFragmentExistUrl = apiV1Url + "storage/res/fragment/%s/exist";
	
	/**
	 * 成功返回 “评论数、喜欢数、被收藏数量”
	 * GET 
	 * /api/v1/storage/res/fragment/count/{fragmentid}
	 */
	public final static String resFragmentCountUrl = apiV1Url + "storage/res/fragment/count/%s";
	
	/**
	 * 主动增加播放次数接口
	 * GET
	 * /api/v1/storage/res/fragment/addviewcount/{fragmentid}
	 */
	public final static String resFragmentAddViewCountUrl = apiV1Url + "storage/res/fragment/addviewcount/%s";
	
	/**
	 * 某个碎片的评论信息
	 * GET 1个参数
	 * /api/v1/storage/res/fragment/{fragmentid}/comments
	 */
	public final static String resFragmentCommentsUrl = apiV1Url + "storage/res/fragment/%s/comments";
	
	/**
	 * 评论碎片，post
	 * /api/v1/storage/res/comment
	 */
	public final static String resCommentUrl = apiV1Url + "storage/res/comment";
	
	/**
	 * 收藏/点赞 key为碎片ID
	 * GET goodtype参数值:good为点赞、collect为收藏
	 * /api/v1/storage/res/fav/{goodtype}/fragment
	 */
	public final static String resFavFragmentUrl = apiV1Url + "storage/res/fav/%s/fragment";
	
	/**
	 * 收藏配置修改接口
	 * PUT POST
	 * /api/v1/storage/res/resfav
	 */
	public final static String resFavUrl = apiV1Url + "storage/res/resfav";
	
	/**
	 * 收藏配置根据ID获取
	 * DELETE
	 * /api/v1/storage/res/resfav/{good type}
	 */
	public final static String resFavByIdUrl = apiV1Url + "storage/res/resfav/%s";
	
	/**
	 * 保存最新下文件列表
	 * POST 
	 * /api/v1/storage/res/enshrine/{uuid}/fragment
	 */
	public final static String resEnshrineFragmentUrl = apiV1Url + "storage/res/enshrine/%s/fragment";
	
	/**
	 * 
	 * 保存收藏
	 * post 收藏
	 * delete 取消收藏
	 * /api/v1/storage/res/enshrine
	 */
	public final static String resEnshrineUrl = apiV1Url + "storage/res/enshrine";
	
	/**
	 * 
	 * 保存收藏
	 * delete 取消收藏
	 * /api/v1/storage/res/enshrine/{uuid}
	 */
	public final static String resEnshrineByIdUrl = apiV1Url + "storage/res/enshrine/%s";
	
	/**
	 * 
	 * 根据用户取赞的信息
	 * GET
	 * /api/v1/storage/res/resfav/user
	 */
	public final static String resFavUserUrl = apiV1Url + "storage/res/resfav/user";
	
	/**
	 * 
	 * 根据用户取赞的信息
	 * POST
	 * /api/v1/storage/res/msg/resfrag
	 */
	public final static String resMsgUrl = apiV1Url + "storage/res/msg/resfrag";
	
	/**
	 * 
	 * 根据用户取赞的信息
	 * POST
	 * /api/v1/storage/res/msg/resfrag/del
	 */
	public final static String resMsgDeleteUrl = apiV1Url + "storage/res/msg/resfrag/del";  
	
	/**
	 * 
	 * 根据用户取赞的信息
	 * GET
	 * /api/v1/storage/res/msg/resfrag/count
	 */
	public final static String resMsgCountUrl = apiV1Url + "storage/res/msg/resfrag/count";	

	/**
	 * 修改和获取无忧旅程
	 * GET 查询
	 * POST 修改
	 * /api/v1/storage/res/stroy/travelinfo/{uuid}
	 */
	public final static String travelInfoUrl = apiV1Url + "storage/res/stroy/travelinfo/%s";
	
	/**
	 * 保存最后一个修改的旅程
	 * GET 
	 * /api/v1/storage/res/stroy/travelinfo/lastest
	 */
	public final static String travelInfoLatestUrl = apiV1Url + "storage/res/stroy/travelinfo/lastest";
	
	/**
	 * 举报碎片
	 * POST 
	 * {uuid}/{userid}
	 * /api/v1/storage/res/fragment/report/{uuid}/{userid}
	 */
	public final static String resFragmentReportUrl = apiV1Url + "storage/res/fragment/report/%s/%s";
	
	//--------------------资源结束-------------------
	
	/**
	 * 路况事件查询
	 * /api/v1/traffic/evt/{appid}
	 */
	public final static String trafficEventUrl = apiV1Url + "traffic/evt/%s";
	
	//--------------------消息-------------------
	/**
	 * 返回userid 下面所有类型的最新消息
	 * GET userid 必须登录 
	 * /api/v1/msg/all/new
	 */
	public final static String msgAllNewUrl = apiV1Url + "msg/all/new";
	
	/**
	 * 返回userid下某个类型的所有消息
	 * GET param(msgtype) userid 必须登录
	 * POST 
	 * /api/v1/msg/{msgtype}
	 */
	public final static String msgUrl = apiV1Url + "msg/";
	//--------------------消息结束-------------------
	/**
	 * post 上传文件
     * /upload/log/single
     * 
	 */
	public final static String uploadLogUrl = apiHttpPre + "/upload/log/single";
	
	//--------------------工具-------------------
	/**
	 * 获取经纬度对应地址
	 * POST 需要认证
     * /api/v1/location/geo 
     * 
	 */
	public final static String locationGeoUrl = apiV1Url + "location/geo";
	/**
	 * 获取未被使用的UUID
	 * GET 需要认证
     * /api/v1/tool/uuid/free
	 */
	public final static String toolUuidFreeUrl = apiV1Url + "tool/uuid/free";
	//--------------------工具 结束--------------------
	
	/**
	 * 字幕库
	 * GET 需要认证  type/language双参数 
     * /api/v1/subtitles/list 
	 */
	public final static String subtitlesListUrl = apiV1Url + "subtitles/list";
	/**
     * post 获取本地与云端不一致的设置
     * get 获取本地与云端不一致的设备状态
	 * /api/v1/termdev/status
	 */
	public final static String termDevStatusUrl = apiV1Url + "termdev/status";

	/**
	 * 获取设备状态信息
	 * get
	 * 参数：devID/appID
	 * /api/v1/termdev/status/{devID}/{appID}
	 */
	public final static String termDevStatusDetailUrl = apiV1Url + "termdev/status/%s/%s";
	/**
	 * 客户端用户功能使用频度统计
	 * post POST  userid uuid 统计key 必须登录
     * /api/v1/function/statistics/frequency
	 */
	public final static String functionFrequencyUrl = apiV1Url + "function/statistics/frequency";
	
	//===============================设备门户api v1结束================================
		
	/*************************用户门户api v1****************************/
	//--------------------用户登录--------------------
	/**
	 * 邮箱注册用户
	 * POST 
	 * /api/v1/account/regist/email
	 */
	public final static String accountRegistEmailUrl = apiV1SecondaryUrl + "account/regist/email";
	
	/**
	 * 用户登陆
	 * GET 
	 * param custom/usertype
	 * /api/v1/account/login
	 */
	public final static String accountLoginUrl = apiV1SecondaryUrl + "account/login";
	
	/**
	 * 获取当前用户详情
	 * GET 
	 * /api/v1/account/user
	 */
	public final static String accountUserUrl = apiV1SecondaryUrl + "account/user";
	
	//--------------------用户登录结束--------------------
	
	/**
	 * 撤回协议
	 * /api/v1/account/terms/withdraw
	 */
	public final static String accountTermsWithdrawUrl = apiV1Url + "account/terms/withdraw";
	/**
	 * 1查看与自己有关的协议，根据协议状态返回给调用端
	 * GET 
	 * param  ?userType?&account&userId
	 * /api/v1/account/terms/query 
	 */
	public final static String accountTermsQueryUrl = apiV1Url + "account/terms/query";
	
	/**
	 * 反馈
	 * POST 
	 * /api/v1/feedback
	 */
	public final static String feedbackRootUrl = apiV1SecondaryUrl + "feedback";
	
	//--------------------用户修改密码--------------------
	/**
	 * 用户修改密码
	 * 上传密码
	 * POST 
	 * /api/v1/account/user/report
	 */
	public final static String accountUserReportUrl = apiV1SecondaryUrl + "account/user/report";
	/**
	 * 个人详情
	 * GET 
	 * /api/v1/account/user/{userid}
	 */
	public final static String accountUserByIdUrl = apiV1SecondaryUrl + "account/user/%s";
	
	/**
	 * 获取用户密码重置的验证码格式如下
	 * POST 
	 * /api/v1/account/vcode/{phone}
	 */
	public final static String accountVcodeUrl = apiV1SecondaryUrl + "account/vcode/%s";
	
	/**
	 * 根据验证码重置密码即非登陆状态下通过重设新密码以确保用户是合法人
	 * POST 
	 * /api/v1/account/reset
	 */
	public final static String accountResetUrl = apiV1SecondaryUrl + "account/reset";
	/**
	 * 用户使用邮箱重置密码
	 * post email
	 * /api/v1/account/reset/email
	 */
	public final static String accountResetEmailUrl = apiV1SecondaryUrl + "account/reset/email";
	//--------------------用户修改密码结束--------------------
	
	//==========================七牛标=============================
	/**
	 * 七牛标
	 * GET 
	 * /api/v1/storage/qiniuuptoken
	 */
	public final static String qiniuUploadTokenUrl = apiV1SecondaryUrl + "storage/qiniuuptoken";
	
	/**
	 * 七牛标,支持断点传输
	 * GET 
	 * /api/v1/storage/qquptoken
	 */
	public final static String qqUploadTokenUrl = apiV1SecondaryUrl + "storage/qquptoken";
	
	//==========================七牛标 结束=============================
	
	//===========================云存储============================
	/**
	 * 根据客户端ID获取客户端信息
	 * GET     
	 * /api/v1/termclient/{clientid}
	 */
	public final static String termClientUrl = apiV1SecondaryUrl + "termclient/%s"; 
	
	/**
	 * 云存储getuptoken
	 * GET userid uuid(可空) 1参数 
     * /api/v1/storage/uptoken 
	 */
	public final static String uploadTokenUrl= apiV1SecondaryUrl + "storage/uptoken";

	/**
	 * GET   
	 * /api/v1/termdev/{devid}
	 */
	public final static String termDevUrl = apiV1SecondaryUrl + "termdev/%s";
	//===========================云存储 结束============================
	
	//===========================车主服务============================
	/**
	 * 车辆地址相关接口
	 * /api/v1/traffic/addr
	 */
	public final static String trafficAddrUrl = apiV1Url+"traffic/addr";
	/**
	 * 关注等操作
	 * /api/v1/attention/add
	 */
	public final static String attentionAddUrl = apiV1Url+"attention/add";
	/**
	 * /api/v1/attention/cancel
	 */
	public final static String attentionCancelUrl = apiV1Url+"attention/cancel";
	/**
	 * /api/v1/attention/follow
	 */
	public final static String attentionFollowUrl = apiV1Url+"attention/follow";
	/**
	 * /api/v1/attention/fans
	 */
	public final static String attentionFansUrl = apiV1Url+"attention/fans";

	/**
	 * /api/v1/attention/count
	 */
	public final static String attentionCountUrl = apiV1Url+"attention/count";
	/**
	 * /api/v1/attention/already
	 */
	public final static String attentionAlreadyUrl = apiV1Url+"attention/already";
	/**
	 * /api/v1/attention/referrer
	 */
	public final static String attentionReferrerUrl = apiV1Url+"attention/referrer";
	
	/**
	 * 用户分享接口地址
	 * 微直播接口地址
	 * /api/v1/attention/share
	 */
	public final static String attentionShareUrl = apiV1Url+"attention/share";
	/**
	 *创建活动 .
	 * /api/v1/active/create
	 */
	public final static String activeCreateUrl = apiV1Url+"active/create";

	/**
	 * 更新/修改活动信息
	 * /api/v1/active/update
	 */
	public final static String activeUpdateUrl = apiV1Url+"active/update";
	
	/**
	 * 取消活动
	 * /api/v1/active/cancel
	 */
	public final static String activeCancelUrl = apiV1Url+"active/cancel";
	
	/**
	 * 获取活动详情（详细程度依据用户的不同而有差异）
	 * /api/v1/active/detail
	 */
	public final static String activeDetailUrl = apiV1Url+"active/detail";
	
	/**
	 * 获取我参与的活动列表
	 * /api/v1/active/participate
	 */
	public final static String activeParticipateUrl = apiV1Url+"active/participate";
	/**
	 * 请求加入活动（申请加入，入盟申请）申请加入活动后等待盟主审核，审核后活动方会推送消息给本人，您可以选择接受入盟否。
	 * /api/v1/active/join
	 */
	public final static String activeJoinUrl = apiV1Url+"active/join";
	
	/**
	 * 收藏/取消收藏活动
	 * /api/v1/active/collect
	 */
	public final static String activeCollectUrl = apiV1Url+"active/collect";
	/**
	 * 我的活动/主动名片推荐（盟主账号的活动）盟主活动列表信息,列表信息内包括发起人姓名/昵称，
	 * 手机，发起时间，活动主题，活动类型（活动/旅行等等。。。);
     * 名 片推荐的时候使用也可以主动推荐
     * /api/v1/active/referrer
	 */
	public final static String activeReferrerUrl = apiV1Url+"active/referrer";

	/**
	 * 退出活动
	 * /api/v1/active/out
	 */
	public final static String activeOutUrl = apiV1Url+"active/out";
	
	/**
	 * 终止（盟主）活动
	 * /api/v1/active/stop
	 */
	public final static String activeStopUrl = apiV1Url+"active/stop";
	
	/**
	 * 获取app版本更新信息
	 * /api/v1/version/check
	 * GET UUID ActiveTime? serverCode userType DevID userType userId
	 */
	public final static String versionCheckUrl = apiV1Url+"version/check";
	
	/**
	 * /api/v1/account/secrecy/add
	 * 添加已认证车主
	 */
	public final static String accountSecrecyAddUrl = apiV1SecondaryUrl+"account/secrecy/add";

	/**
	 * /api/v1/account/secrecy/info
	 * 根据ID和车牌判断该用户是否已经认证
	 */
	public final static String accountSecrecyInfoUrl = apiV1SecondaryUrl + "account/secrecy/info";
	/**
	 * /api/v1/traffic/car/add
	 * 添加车辆认证
	 */
	public final static String trafficCarAddUrl = apiV1SecondaryUrl+"traffic/car/add";
	/**
	 * /api/v1/traffic/detail
	 * 根据规则ID查询规则详情
	 */
	public final static String trafficDetailUrl = apiV1SecondaryUrl + "traffic/detail";
	/**
	 * /api/v1/traffic/car/delete
	 * 删除车辆办是否添加
	 */
	public final static String trafficCarDeleteUrl = apiV1SecondaryUrl+"traffic/car/delete";
	
	/**
	 * /api/v1/traffic/province
	 * 获取所有省份信息
	 */
	public final static String trafficProvinceUrl = apiV1SecondaryUrl+"traffic/province";
	
	/**
	 * /api/v1/traffic/city
	 * 获取省下面的城市信息
	 */
	public final static String trafficCityUrl  = apiV1SecondaryUrl+"traffic/city";
	/**
	 * /api/v1/traffic/record
	 * 查询车主名下的违法记录
	 */
	public final static String trafficRecordUrl = apiV1SecondaryUrl+"traffic/record";
	/**
	 * /api/v1/traffic/car/handle
	 * 处罚车辆的违法行为
	 */
	public final static String trafficCarHandleUrl = apiV1SecondaryUrl +"traffic/car/handle";
	
	/**
	 * /api/v1/traffic/all/car/info
	 * 后台车主认证资料汇总
	 */
	public final static String trafficAllCarInfoUrl = apiV1Url+"traffic/all/car/info";
	
	/**
	 * /api/v1/traffic/carOwner/add
	 * 申请车主服务
	 */
	public final static String trafficCarOwnerAddUrl = apiV1Url +"traffic/carOwner/add";
	/**
	 * 查询车主服务办理买单
	 * /api/v1/traffic/carOwner/need
	 */
	public final static String trafficCarOwnerNeedUrl = apiV1Url +"traffic/carOwner/need";
	/**
	 * /api/v1/traffic/order/list
	 */
	public final static String trafficOrderListUrl = apiV1Url +"traffic/order/list";
	/**
	 * /api/v1/traffic/order/detail
	 * 根究订单ID取得详细信息
	 */
	public final static String trafficOrderDetailUrl = apiV1Url + "traffic/order/detail";
	
	/**
	 * /api/v1/traffic/order/delete
	 * 根据订单ID删除订单
	 */
	public final static String trafficOrderDeleteUrl = apiV1Url+"traffic/order/delete";
	
	/**
	 * /api/v1/traffic/apply/refund
	 * 根据订单ID申请退款
	 */
	public final static String trafficApplyRefundUrl = apiV1Url + "traffic/apply/refund";
	/**
	 * /api/v1/traffic/order/detail/byVioId
	 * 根据车主服务ID查询车主服务订单详情
	 */
	public final static String trafficOrderDetailByVioIdUrl = apiV1Url +"traffic/order/detail/byVioId";
	/**
	 * 获取用户的code 优惠卷 
	 * /api/v1/grade/coupon
	 */
	public final static String gradeCouponUrl = apiV1Url +"grade/coupon";
	/**
	 * 修改优惠卷的状态
	 * /api/v1/grade/coupon/status/{couponid}
	 */
	public final static String gradeCouponStatusUrl = apiV1Url +"grade/coupon/status/%d";
	
	/**
	 * 获取我的等级信息
	 * /api/v1/grade/task/list
	 */
	public final static String gradeTaskListUrl = apiV1Url +"grade/task/list";
	/**
	 * 完成仁务接口
	 * /api/v1/grade/task/finish
	 */
	public final static String gradeTaskFinishUrl = apiV1Url +"grade/task/finish";
	
	/**
	 * 查询用户收货地址接口
	 * /api/v1/item/receiver/address
	 */
	public final static String itemReceiverAddressUrl = apiV1Url +"item/receiver/address";
	
	/**
	 * 更新收货地址接口
	 * /api/v1/item/update/address
	 */
	public final static String itemUpdateAddressUrl = apiV1Url +"item/update/address";
	
	/**
	 * 删除收货地址接口
	 * /api/v1/item/delete/address/{addressid}
	 */
	public final static String itemDeleteAddressUrl = apiV1Url+"item/delete/address/%s";
	
	/**
	 * 修改优惠卷状态接口
	 * /api/v1/item/order/coupon/{couponid}
	 */
	public final static String itemOrderCouponUrl = apiV1Url+"item/order/coupon/%s";
	
	/**
	 * 查询商品接口
	 * /api/v1/item/query/prize
	 */
	public final static String itemQueryPrizeUrl = apiV1Url+"item/query/prize";
	
	/**
	 * 获取商品详细信息
	 * /api/v1/item/detail/info/{itemid}
	 */
	public final static String itemDetailInfoUrl = apiV1Url +"item/detail/info/%s";
	
	/**
	 * 兑换商品接口
	 * /api/v1/item/expense/gold/{itemid}
	 */
	public final static String itemExpenseGoldUrl = apiV1Url +"item/expense/gold/%s";

	/**
	 * 保存兑换信息
	 * /api/v1/item/save/order
	 */
	public final static String itemSaveOrderUrl = apiV1Url+"item/save/order";
	/**
	 * 查询兑换列表接口
	 * /api/v1/item/order/list
	 */
	public final static String itemOrderListUrl = apiV1Url +"item/order/list";

	/**
	 * 根据车辆ID区分电子警察
	 * /api/v1/traffic/autoswitch/{vhcid}
	 */
	public final static String trafficAutoSwitchByIdUrl = apiV1Url +"traffic/autoswitch/%s";
	
	/**
	 * 取得当前币种的电子警察数据信息
	 * /api/v1/traffic/autoswitch
	 */
	public final static String trafficAutoSwitchUrl = apiV1Url+"traffic/autoswitch";

	//===========================车主服务 结束============================
	/**
	 * 保存轨迹信息
	 * /api/v1/track/save
	 */
	public final static String trackSaveUrl = apiV1Url+"track/save";
	
	/**
	 * 补传行程轨迹
	 * /api/v1/track/update/list
	 */
	public final static String trackUpdateListUrl = apiV1Url + "track/update/list";
	/**
	 * 获取行程详细信息
	 * /api/v1/track/list/info
	 */
	public final static String trackListInfoUrl = apiV1Url +"track/list/info";
	/**
	 * 单个删除行程数据
	 * /api/v1/track/delete/{trkid}
	 */
	public final static String trackDeleteUrl = apiV1Url+"track/delete/%s";
	
	/**
	 * 批量删除行程列表
	 * /api/v1/track/delete/list
	 */
	public final static String trackDeleteListUrl = apiV1Url+"track/delete/list";
	
	/**
	 * 查询今日记分百分比
	 * /api/v1/track/query/grade
	 */
	public final static String trackQueryGradeUrl = apiV1Url+"track/query/grade";
	
	/**
	 * 根据行程ID，获取行程数据
	 * /api/v1/track/find/{trkId}
	 */
	public final static String trackFindUrl = apiV1Url+"track/find/%s";
	/**
	 * 获取行程统计信息
	 * /api/v1/track/total/info
	 */
	public final static String trackTotalInfoUrl = apiV1Url+"track/total/info";
	
	
	//===========================摄像头============================
	/**
	 * /api/v1/yaccount/sendMsg
	 * 短信验证下发接口
	 */
	public final static String yaccountSendMsgUrl = apiV1Url + "yaccount/sendMsg";
	
	/**
	 * /api/v1/yaccount/findAid
	 * 根据设备ID返回实际账号
	 */
	public final static String yaccountFindAidUrl = apiV1Url+"yaccount/findAid";
	/**
	 * /api/v1/yaccount/user
	 */
	public final static String yaccountUserUrl = apiV1Url+"yaccount/user";
	/**
	 * /api/v1/yaccount/camara/bind
	 */
	public final static String yaccountCameraBindUrl = apiV1Url+"yaccount/camara/bind";
	/**
	 * /api/v1/yaccount/camara/unbind
	 */
	public final static String yaccountCameraUnbindUrl = apiV1Url+"yaccount/camara/unbind";
	/**
	 * /api/v1/yaccount/camara/{devAid}/{devId}
	 */
	public final static String yaccountCameraDetailUrl = apiV1Url+"yaccount/camara/%s/%s";
	
	/**
	 * /api/v1/yaccount/camara/publicStatus/{devAid}/{status}
	 */
	public final static String yaccountCameraPublicStatusUrl = apiV1Url +"yaccount/camara/publicStatus/%s/%s";
	
	/**
	 * /api/v1/yaccount/livePersons/{devAid}
	 */
	public final static String yaccountLivePersonsUrl = apiV1Url +"yaccount/livePersons/%s";
	
	/**
	 * /api/v1/yaccount/totalWatchers/{devAid}
	 */
	public final static String yaccountTotalWatchersUrl = apiV1Url + "yaccount/totalWatchers/%s";
	/**
	 * /api/v1/yaccount/gps
	 */
	public final static String yaccountGpsUrl = apiV1Url + "yaccount/gps";
	
	/**
	 * /api/v1/yaccount/liveUrl/{devAid}
	 */
	public final static String yaccountLiveUrl = apiV1Url +"yaccount/liveUrl/%s";
	
	/**
	 * 获取六牛摄像直播流地址
	 * /api/v1/yaccount/qiniu/liveUrl/{devAid}
	 */
	public final static String yaccountQiniuLiveUrl = apiV1Url +"yaccount/qiniu/liveUrl/%s";
	/**
	 * /api/v1/yaccount/addWatcher
	 */
	public final static String yaccountAddWatcherUrl = apiV1Url +"yaccount/addWatcher";
	/**
	 * /api/v1/yaccount/leaveWatcher
	 */
	public final static String yaccountLeaveWatcherUrl = apiV1Url +"yaccount/leaveWatcher";
	/**
	 * /api/v1/yaccount/camara/shareStatus
	 */
	public final static String yaccountCameraShareStatusUrl = apiV1Url + "yaccount/camara/shareStatus";
	/**
	 * /api/v1/yaccount/fwLive/{devAid}/{versionId}/{type}
	 */
	public final static String yaccountFwLiveUrl = apiV1Url + "yaccount/fwLive/%s/%s/%s";
	
	/**
	 * /api/v1/yaccount/camara/sfORsp/{devAid}
	 */
	public final static String yaccountCameraSfOrSpUrl  = apiV1Url +"yaccount/camara/sfORsp/%s";
	
	/**
	 * /api/v1/yaccount/checkHeart/{devAid}
	 */
	public final static String yaccountCheckHeartUrl  =apiV1Url +"yaccount/checkHeart/%s";
	/**
	 * /api/v1/yaccount/report/{devId}/{aid}
	 */
	public final static String yaccountReportUrl = apiV1Url+"yaccount/report/%s/%s";
	
	/**
	 * /api/v1/yaccount/unbind/{devAid}
	 */
	public final static String yaccountUnbindUrl = apiV1Url + "yaccount/unbind/%s";
	
	/**
	 * /api/v1/yaccount/bind/{devAid}
	 */
	public final static String yaccountBindByIdUrl = apiV1Url + "yaccount/bind/%s";
	
	/**
	 * /api/v1/yaccount/bind/
	 */
	public final static String yaccountBindUrl = apiV1Url + "yaccount/bind/";
	//===========================摄像头 结束============================
	
	//===========================sim 卡网络============================
	/**
	 * /api/v1/sim/queryFlow/{devAid}
	 * 获取流量信息
	 */
	public final static String simQueryFlowUrl = apiV1Url + "sim/queryFlow/";
	/**
	 * /api/v1/sim/queryRatePlan/{devAid}
	 */
	public final static String simQueryRatePlanUrl = apiV1Url+"sim/queryRatePlan/";
	
	/**
	 * /api/v1/sim/firstAction/{devAid}
	 */
	public final static String simFirstActionUrl = apiV1SecondaryUrl + "sim/firstAction/";
	
	/**
	 * /api/v1/sim/checkStatus/{devAid}
	 */
	public final static String simCheckStatusUrl = apiV1SecondaryUrl + "sim/checkStatus/";
	/**
	 * 查询流量事件接口
	 * /api/v1/sim/query/event
	 */
	public final static String simQueryEventUrl=apiV1SecondaryUrl + "sim/query/event";
	
	/**
	 * 获取流量信息接口 
	 * /api/v1/sim/queryFlow/
	 */
	public final static String simQueryFlowMainUrl=apiV1SecondaryUrl + "sim/queryFlow/";
	/**
	 * 查询套餐接口
	 * /api/v1/sim/queryRatePlan
	 */
	public final static String simRatePlanListUrl = apiV1Url + "sim/queryRatePlan";
	/**
	 * 查询设备是否在线
	 * /api/v1/sim/deviceIsOnline
	 */
	public final static String simDeviceOnlineUrl = apiV1Url + "sim/deviceIsOnline";
	/**
	 * 给设备发送短信
	 * /api/v1/sim/sendSMS
	 */
	public final static String simSendSmsUrl = apiV1Url + "sim/sendSMS";
	/**
	 * 查询用户剩余套餐信息接口
	 * /api/v1/sim/queryPurchasedRatePlan
	 */
	public final static String simPurchasedRatePlanUrl=apiV1SecondaryUrl + "sim/queryPurchasedRatePlan";

	/**
	 * 查询可购买套餐接口
	 * /api/v1/sim/querySalesRatePlan
	 */
	public final static String simSalesRatePlanUrl=apiV1SecondaryUrl + "sim/querySalesRatePlan";
	/**
	 * 创建订单接口确认
	 * /api/v1/sim/orderEnsure
	 */
	public final static String simOrderEnsureUrl=apiV1SecondaryUrl + "sim/orderEnsure";
	
	/**
	 * 购买月流量信息接口
	 * /api/v1/sim/perMonthFlow
	 */
	public final static String simPerMonthFlowUrl=apiV1SecondaryUrl + "sim/perMonthFlow";

	/**
	 * 查询订单折扣接口
	 * /api/v1/sim/queryDiscount
	 */
	public final static String simQueryDiscountUrl=apiV1SecondaryUrl + "sim/queryDiscount";
	
	/**
	 * 购买套餐接口
	 * /api/v1/sim/buyRatePlan
	 */
	public final static String simBuyRatePlanUrl = apiV1SecondaryUrl + "sim/buyRatePlan";
	
	/**
	 * 创建订单接口
	 * /api/v1/sim/createOrder
	 */
	public final static String simCreateOrderUrl = apiV1SecondaryUrl + "sim/createOrder";
	
	/**
	 * 变更流量状态为失效
	 * /api/v1/sim/changeToDeactive
	 */
	public final static String simChangeToDeactiveUrl= apiV1SecondaryUrl + "sim/changeToDeactive";
	
	/**
	 * 设备激活接口
	 * /api/v1/sim/activation
	 */
	public final static String simActivationUrl = apiV1SecondaryUrl + "sim/activation";
	
	/**
	 * 查询用量接口
	 * /api/v1/sim/queryLimitFlow
	 */
	public final static String simQueryLimitFlowUrl = apiV1SecondaryUrl + "sim/queryLimitFlow";
	//===========================sim 卡网络结束============================

	//===========================会员============================
	/**
	 * 会员所有等级特权
	 * /api/v1/grade/privilege
	 */
	public final static String gradePrivilegeUrl = apiV1Url+"grade/privilege";
	
	
	/**
	 * 最新我的排名
	 * /api/v1/grade/experience/rank
	 */
	public final static String gradeExperienceRankUrl = apiV1Url +"grade/experience/rank";
	
	/**
	 * 多种算分规则列表
	 * /api/v1/grade/rules
	 */
	public final static String gradeRulesUrl = apiV1Url +"grade/rules";
	
	/**
	 * 多种算分详情
	 * /api/v1/grade/rules/{ruleId}
	 */
	public final static String gradeRuleDetailUrl = apiV1Url+"grade/rules/%s";
	/**
	 * 添加用户经验方式 /api/v1/grade/add/experience
	 */
	public final static String gradeAddExperienceUrl = apiV1Url+"grade/add/experience";
	
	/**
	 * 根据用户某天行车轨迹，返回行车评分，用户经验值，以及用户成就记录（获得的勋章）
	 * /api/v1/track/day/score
	 */
	public final static String trackDayScoreUrl = apiV1Url+"track/day/score";
	
	/**
	 * 分落操作
	 * /api/v1/track/rank
	 */
	public final static String trackRankUrl = apiV1Url+"track/rank";
	

	//===========================会员 结束============================
	/**
	 * 获取启动屏返回配置服务.
	 * GET 
	 * /api/v1/config/get/bootscreen
	 */
	public final static String bootScreenConfigUrl = apiV1Url + "config/get/bootscreen";
	
	//===========================摄像头授权管理============================
	/**
	 * 设备绑定
	 * POST
	 * [{"devId":"abcafedf","name":"abcafee"},{"devId":"aere","name":"aere"},{"devId":"33df","name":"2qfdsff"}]
	 * /api/v1/termdev/authorityMgr/bindDevs
	 */
	public final static String termDevBindDevsUrl = apiV1Url + "termdev/authorityMgr/bindDevs";
	
	/**
	 * 用户与设备关系查询
	 * GET
	 * /api/v1/termdev/authorityMgr/queryUserDevs
	 */
	public final static String termDevQueryUserDevsUrl=apiV1Url + "termdev/authorityMgr/queryUserDevs";
	
	/**
	 * 删除关系，从服务器上删除
	 * POST
	 * [{"devId":"abcafee"},{"devId":"aere"},{"devId":"2qfdsff"}]
	 * /api/v1/termdev/authorityMgr/deleteDevs
	 */
	public final static String termDevDeleteDevsUrl=apiV1Url + "termdev/authorityMgr/deleteDevs";
	/**
	 * 添加修改权限
	 * /api/v1/termdev/authorityMgr/userAndDevAuthorization
	 */
	public final static String termDevAuthorizationUrl = apiV1Url + "termdev/authorityMgr/userAndDevAuthorization";
	/**
	 * 根据用户id和设备id，判断用户是否有指定的权限
	 * /api/v1/termdev/authorityMgr/checkDevAuthority
	 */
	public final static String termDevCheckAuthorityUrl = apiV1Url+"termdev/authorityMgr/checkDevAuthority";
	//===========================摄像头授权管理============================
	
	/**
	 * 心跳状态
	 * /api/v1/yaccount/checkHeart/{devAid}
	 */
	public final static String yaccountHeartStatusUrl= apiV1Url+"yaccount/checkHeart/%s";
	
	/**
	 * 返回对于用列表信息
	 * /api/v1/yaccount/listEventFlow/{devAid}
	 */
	public final static String yaccountListEventFlowUrl= apiV1Url+"yaccount/listEventFlow/%s";
	
	/**
	 * 批量修改设备的pushId
	 * /api/v1/termdev/authorityMgr/editDevsPushId
	 */
	public final static String termDevEditPushIdUrl = apiV1Url+"termdev/authorityMgr/editDevsPushId";
	
	/**
	 * 运动统计查询接口
	 * /api/v1/sport/query
	 */
	public final static String sportQueryUrl = apiV1Url+"sport/query";
	//===========================摄像头授权管理============================
	
	/**
	 * 车主服务新接口（获取交完警方罚款后获取对应初始化界面信息）
	 * /api/v1/traffic/carOwner/need
	 */
	public final static String trafficCarOwnerNeedAltUrl = apiV1SecondaryUrl+"traffic/carOwner/need";
	
	/**
	 * 创建订单接口（生成一个车主订单 ）
	 * /api/v1/traffic/create/order
	 */
	public final static String trafficCreateOrderUrl = apiV1SecondaryUrl + "traffic/create/order";
	
	/**
	 * 查询车主服务详情接口（通过罚单ID查询车主服务详情）
	 * /api/v1/traffic/carOwner/info
	 */
	public final static String trafficCarOwnerInfoUrl = apiV1SecondaryUrl + "traffic/carOwner/info";
	
	/**
	 * 返回交警信息
	 *  /api/v1/traffic/rules/{adminFlag}
	 */
	public final static String trafficRulesUrl = apiV1SecondaryUrl + "traffic/rules/%s";
	/**
	 * 获取支持车主服务的城市信息接口
	 *  /api/v1/traffic/querySupportArea
	 */
	public final static String trafficSupportAreaUrl = apiV1SecondaryUrl + "traffic/querySupportArea";
	
	/**
	 * 获取资源接口
	 * /api/v1/resource/getResource
	 */
	public final static String resourceGetUrl = apiV1Url+"resource/getResource";
	
	/**
	 * /api/v1/phoneAbility/uploadPhoneAbility
	 */
	public final static String phoneAbilityUploadUrl = apiV1Url+"phoneAbility/uploadPhoneAbility";
	/**
	 * /api/v1/phoneAbility/queryPhoneAbility
	 */
	public final static String phoneAbilityQueryUrl = apiV1Url+"phoneAbility/queryPhoneAbility";
	/**
	 * /api/v1/phoneAbility/transcodingVideo
	 */
	public final static String phoneAbilityTranscodeUrl = apiV1Url+"phoneAbility/transcodingVideo";
	
	
	//===========================售后服务============================
	/**
	 * 保存服务保南和故障记录
	 * /api/v2/quality/save
	 */
	public final static String qualitySaveUrl = apiV2TertiaryUrl + "quality/save";
	
	/**
	 * 获取摄像头配件信息接口
	 * /api/v2/quality/accessories
	 */
	public final static String qualityAccessoriesUrl = apiV2TertiaryUrl + "quality/accessories";
	
	/**
	 * 获取服务保南和历史故障详细信息
	 * /api/v2/quality/list
	 */
	public final static String qualityListUrl = apiV2Url + "quality/list";
	/**
	 * 获取服务保南和"本次故障记录"列表
	 * /api/v2/quality/devHistoryList
	 */
	public final static String qualityDevHistoryListUrl = apiV2TertiaryUrl + "quality/devHistoryList";
	/**
	 * 根据ID查询售后记录的详细信息
	 * /api/v2/quality/queryDetail/
	 */
	public final static String qualityQueryDetailUrl = apiV2TertiaryUrl + "quality/queryDetail/";
	
	/**
	 * 选取地址接口
	 * /api/v2/quality/saveAddress
	 */
	public final static String qualitySaveAddressUrl = apiV2TertiaryUrl+"quality/saveAddress";
	//===========================售后服务 结束============================
    
    
}
