/*
 * Sends configuration commands to a camera as HTTP-style GET requests over an RDT control channel,
 * and turns the KEY=value reply lines into the per-feature structures held in CameraCfg. Each
 * public cmd_ method first calls setCmdToken, then queues any parameters with setCmdParam or
 * setCmdParamInt, then calls IssueCmd. IssueCmd opens the channel through the Camera, writes the
 * request built by constructCmd, collects the reply in receiveAckPack and splits it into
 * CmdRawParamList with parseAckParam, where getParamInt and getParamStr look values up.
 * CmdRawParamList, cmdToken and reqParamsCnt are shared by every command, so each command must
 * finish before the next setCmdToken call. Each structure's isValid flag is cleared when its get
 * starts and set only after every required value was read; the matching set command refuses to run
 * while it is false, and clears it again if the request fails.
 */
package com.tutk.IOTC;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public final class URLCmds 
{
	/**
	 * Each constant is the path segment that constructCmd places after "/form/" in the request
	 * line. In the get/set pairs used below, the set command sends the same key names the get
	 * command reads, for example ENABLE and VOLUME for the speaker, so a value fetched by a get
	 * can be edited and written back.
	 */
	public static final String CMD_GET_MUSIC_STAT = "getMp3PlayerStatus";
	public static final String CMD_SET_MUSIC_PLAY = "setMp3PlayerPlay";
	public static final String CMD_SET_MUSIC_STOP = "setMp3PlayerStop";
	public static final String CMD_SET_MUSIC_PREV = "setMp3PlayerPrevious";
	public static final String CMD_SET_MUSIC_NEXT = "setMp3PlayerNext";
	public static final String CMD_GET_NTP = "getNtp";
	public static final String CMD_SET_NTP = "setNtp";
	public static final String CMD_GET_STORAGE_PARAMS = "getStorage";
	public static final String CMD_SET_STORAGE_PARAMS = "setStorage";
	public static final String CMD_GET_FTP_UPLOAD = "getStorageFtpSending";
	public static final String CMD_SET_FTP_UPLOAD = "setStorageFtpSending";
	public static final String CMD_SD_FORMAT_RESULT = "getSdFormatStatus";
	public static final String CMD_DELETE_STORAGE_FILE_LIST = "deleteStorageFiles";
	public static final String CMD_GET_STORAGE_FILE_COUNT = "getStorageFileCount";
	public static final String CMD_SET_SYS_REBOOT = "sysReboot";
	public static final String CMD_GET_OSD = "getOsd";
	public static final String CMD_SET_OSD = "setOsd";
	public static final String CMD_GET_PRIVACY_MODE = "getPrivacy";
	public static final String CMD_SET_PRIVACY_MODE = "setPrivacy";
	public static final String CMD_SET_POWER_LED = "setLed";
	public static final String CMD_GET_POWER_LED="getLed";
	public static final String CMD_GET_GLOBAL_ONOFF = "getGlobalOnOff";
	public static final String CMD_SET_GLOBAL_ONOFF = "setGlobalOnOff";
	public static final String CMD_GET_AUTH_MODE="getAuthMethod";
	public static final String CMD_SET_AUTH_MODE  ="setAuthMethod";
	public static final String CMD_GET_DATE_TIME = "getDateTime";
	public static final String CMD_SET_DATE_TIME = "setDateTime";
	public static final String CMD_GET_DATE_FORMAT = "getDateFormat";
	public static final String CMD_SET_DATE_FORMAT = "setDateFormat";
	/**
	 * Sent with no parameters by cmd_setDateDummy, unlike setDateTime, which carries TIMEZONE,
	 * DAYLIGHT and SECOND.
	 */
	public static final String CMD_SET_DATE = "setDate";
	public static final String CMD_GET_VIDEO = "getVideo";
	public static final String CMD_GET_SYSTEM_INFOMATION = "getSystemInformation";
	public static final String CMD_GET_MICROPHONE = "getMicrophone";
	public static final String CMD_SET_MICROPHONE = "setMicrophone";
	public static final String CMD_GET_SPEAKER = "getSpeaker";
	public static final String CMD_SET_SPEAKER = "setSpeaker";
	public static final String CMD_GET_MOTION = "getMotion";
	public static final String CMD_SET_MOTION = "setMotion";
	public static final String CMD_GET_ALARM_EMAIL = "getEmailAlarmSending";
	public static final String CMD_SET_ALARM_EMAIL = "setEmailAlarmSending";
	public static final String CMD_SET_STORAGE_ALARM_RECORD = "setStorageAlarmRecord";
	public static final String CMD_SET_STORAGE_ALARM_SNAPSHOT = "setStorageAlarmSnapshot";
	public static final String CMD_GET_STORAGE_ALARM_RECORD = "getStorageAlarmRecord";
	public static final String CMD_GET_STORAGE_ALARM_SNAPSHOT = "getStorageAlarmSnapshot";
	public static final String CMD_GET_STORAGE_STATUS = "getStorageStatus";
	public static final String CMD_GET_TCPIP_STATUS = "getTcpipStatus";
	public static final String CMD_GET_HTTP_PORT = "getHttpPort";
	public static final String CMD_GET_UPNP_STATUS = "getUpnpStatus";
	public static final String CMD_SET_VIDEO = "setVideo";
	public static final String CMD_GET_SYSTEM_FEATURE = "getFeatures";
	public static final String CMD_GET_STREAM = "getStream";
	public static final String CMD_SET_STREAM = "setStream";
	public static final String CMD_GET_USER_LIST = "getUserList";
	public static final String CMD_EDIT_USER = "editUser";
	public static final String CMD_ADD_USER = "addUser";
	public static final String CMD_DELETE_USER = "deleteUser";
	/**
	 * wlanScan only starts a scan; the access points are fetched afterwards with getWlanList
	 * through cmd_scanWifiResult.
	 */
	public static final String CMD_SCAN_WIFI = "wlanScan";
	public static final String CMD_SCAN_WIFI_RESULT = "getWlanList";
	public static final String CMD_GET_WIFI_PARAMS = "getWlan";
	public static final String CMD_SET_WIFI_PARAMS = "setWlan";
	/**
	 * Starts a quick Wi-Fi setup with SSID and KEY; getWirelessSetupResult is the follow-up query
	 * used by cmd_WifiQuickSetResult.
	 */
	public static final String CMD_WIFI_QUICK_SET = "wirelessSetupStart";
	public static final String CMD_RESUME_PUSH = "resumeiOSPush";
	/**
	 * sdFormat starts formatting; getSdFormatStatus is queried separately by
	 * cmd_getSDFormatResult.
	 */
	public static final String CMD_SD_FORMAT = "sdFormat";
	public static final String CMD_GET_WIFI_LINK_STATUS = "getWlanStatus";
	public static final String CMD_WIFI_QUICK_SET_RESULT = "getWirelessSetupResult";
	/**
	 * The link test is likewise split into a start command and a status query.
	 */
	public static final String CMD_WIFI_LINK_TEST = "wlanTestStart";
	public static final String CMD_WIFI_LINK_TEST_RESULT = "getWlanTestStatus";	
	public static final String CMD_GET_STORAGE_FILE_LIST = "getStorageFileList";
	public static final String CMD_SET_LIGHT_STAT = "setLightStatus";
	public static final String CMD_GET_LIGHT_STAT = "getLightStatus";
	public static final String CMD_GET_TEMPERATURE = "getTemperature";
	public static final String CMD_GET_NIGHT_VISION = "getNightVision";
	public static final String CMD_SET_NIGHT_VISION = "setNightVision";
	public static final String CMD_GET_VOICE_DETECTION = "getVad";
	public static final String CMD_SET_VOICE_DETECTION = "setVad";
	public static final String CMD_GET_DIGITAL_IO = "getDigitalIo";
	public static final String CMD_SET_DIGITAL_IO = "setDigitalIo";

	/**
	 * 45*1000 = 45000 milliseconds, that is 45 seconds; the next two are 15000 and 2000
	 * milliseconds.
	 */
	public final static int DEFAULT_REBOOT_WAIT_MS = 45*1000;
	public final static int DEFAULT_RECONN_WAIT_MS = 15*1000;
	public final static int DEFAULT_SKIP_RECONN_MS = 2*1000;

	/**
	 * Holds one motion-detection window. The window field is also the selector that cmd_getMotion
	 * sends as WINDOW, so a caller sets it before that call and the reply fills in the rest.
	 */
	public final class CmdStruct_MotionDetection
	{
		/**
		 * False until cmd_getMotion has read all eight values; cmd_setMotion returns false without
		 * sending anything while it is false.
		 */
		public boolean isValid=false;
		public int window;
		public int enable;
		public int threshold;
		public int sensitivity;
		/**
		 * Filled from TOP, LEFT, BOTTOM and RIGHT; cmd_setMotion sends them back in the order
		 * LEFT, TOP, RIGHT, BOTTOM.
		 */
		public int top;
		public int left;
		public int bottom;
		public int right;
	}
	
	/**
	 * Mirrors the nine keys of getStorageAlarmRecord, ENABLE through SUFFIX. filename is the only
	 * text value and is percent-encoded when cmd_setAlarmRecording sends it.
	 */
	public final class CmdStruct_AlarmRecording
	{
		public boolean isValid=false;		
		public int enable;
		public int sched;
		public int schedid;
		public int streamid;
		public int duration;
		public int splitduration;
		public int thumbnail;
		public String filename="";
		public int suffix;
	}
		
	/**
	 * Same shape as the alarm-recording structure, with FRAMERATE and INTERVAL in place of
	 * SPLITDURATION and THUMBNAIL.
	 */
	public final class CmdStruct_AlarmSnapshot
	{
		public boolean isValid=false;		
		public int enable;
		public int sched;
		public int schedid;
		public int streamid;
		public int duration;
		public int framerate;
		public int interval;
		public String filename="";
		public int suffix;		
	}

	/**
	 * Holds nineteen reply values: ten integers (seven scheduling values plus port, ssl and auth)
	 * and nine strings. cmd_setAlarmEmail sends all nineteen, percent-encoding the strings.
	 */
	public final class CmdStruct_AlarmEmail
	{
		public int enable;
		public int sched;
		public int schedid;
		public int streamid;
		public int duration;
		public int framerate;
		public int interval;
		public int port;
		public int ssl;
		public int auth;

		public boolean isValid=false;		
		public String servername="";	
		public String username="";	
		public String password="";
		public String sender="";
		public String receiver1="";
		public String receiver2="";
		public String receiver3="";
		public String subject="";
		public String message="";
	}

	/**
	 * One type serves both CameraCfg.Speaker and CameraCfg.Microphone; both pairs of get and set
	 * methods read and write ENABLE and VOLUME.
	 */
	public final class CmdStruct_Speaker_Microphone
	{
		public boolean isValid=false;		
		public int enable;	
		public int volume;	
	}

	/**
	 * Text values filled by cmd_getSysInfo; no command here writes them back to the camera.
	 */
	public final class CmdStruct_SysInfo
	{
		public boolean isValid=false;		
		public String Vendor="";
		public String Model="";
		public String HwAddr="";
		public String LoaderVer="";
		public String FirmwareVer="";
		public String ActivexVer="";
		public String UpTime="";
	}

	/**
	 * Capability values. The first nine keys must be in the reply. elight, tsensor, voicedetector
	 * and mp3player fall back to 0 when LIGHT, TEMPERATURE, VAD or MP3PLAYER is missing or not a
	 * number.
	 */
	public final class CmdStruct_SysFeature
	{
		public boolean isValid=false;
		public int speaker;
		public int extio;
		public int irled;
		public int ircut;
		public int pantilt;
		public int wlan;
		public int pppoe;
		public int ppp;
		public int elight;
		public int sdslot;
		public int tsensor;
		public int voicedetector;
		public int mp3player;
	}

	/**
	 * enable, device and ready stay as raw reply text. total, used and available change only when
	 * ready equals "yes" ignoring case, so otherwise they keep earlier values. sdExist becomes 1
	 * when SDEXIST is absent.
	 */
	public final class CmdStruct_StorageStatus
	{
		public boolean isValid=false;
		public String enable="";
		public String device="";
		public String ready="";
		public int total;
		public int used;
		public int available;
		public int sdExist;
	}
	
	/**
	 * extip and extport are refreshed only when status is 2; for any other status they keep
	 * whatever an earlier call stored.
	 */
	public final class CmdStruct_UpnpStatus
	{
		public boolean isValid=false;
		public int status;
		public String extip="";
		public String extport="";	
	}

	public final class CmdStruct_TcpipStatus
	{
		public boolean isValid=false;
		public String protocol="";
		public String ipaddr="";
		public String netmask="";
		public String gateway="";
		public String dns1="";
		public String dns2="";
	}

	/**
	 * Kept as the raw text of PORT and not parsed, so an empty or non-numeric value is stored as
	 * it is.
	 */
	public final class CmdStruct_HttpPort
	{
		public boolean isValid=false;
		public String port="";		
	}

	/**
	 * One account, built from the USERNAMEi and PASSWORDi reply keys for index i.
	 */
	public final class CmdStruct_User
	{
		public String username="";
		public String password="";
	}

	/**
	 * userCnt is the reply's NUM, and user is rebuilt in index order 0 to NUM-1. The add, edit and
	 * delete commands require isValid but do not change this list, so it shows the accounts as of
	 * the last cmd_getUserList.
	 */
	public final class CmdStruct_UserList
	{
		public boolean isValid=false;
		public int userCnt=0;
		public ArrayList<CmdStruct_User> user = new ArrayList < CmdStruct_User >();
		public int currentIdx;
	}

	/**
	 * linked is parsed from LINK as an integer, while ssid and mode stay text.
	 */
	public final class CmdStruct_WifiLinkStatus
	{
		public boolean isValid=false;
		public String ssid="";
		public String mode="";
		public int linked;
	}

	/**
	 * Ten values read by cmd_getWifiParams and sent back in full by cmd_setWifiParams. Only
	 * enabled and wepidx are integers; the text values, keys included, are percent-encoded on
	 * send.
	 */
	public final class CmdStruct_WifiParams
	{
		public boolean isValid=false;
		public String ssid="";
		public String mode="";
		public String security="";
		public String encrypt="";
		public String authType="";
		public String keyType="";
		public int wepidx;
		public String wepKey="";
		public String wpaKey="";
		public int enabled;
	}

	/**
	 * One scanned access point; signal comes from QUALITYi and is the sort key of the list.
	 */
	public final class CmdStruct_WifiEntry
	{
		public String ssid="";
		public String mode="";
		public int signal;
		public String auth="";
		public String encrypt="";
	}

	/**
	 * cnt is the NUM value from the reply. WifiAP is kept in descending signal order, with ties in
	 * arrival order.
	 */
	public final class CmdStruct_WifiList
	{
		public boolean isValid=false;
		public int cnt=0;
		public ArrayList<CmdStruct_WifiEntry> WifiAP=new ArrayList<CmdStruct_WifiEntry>();
	}

	/**
	 * envFreq comes from LIGHTFREQ. sensorSize is read but never sent: cmd_setVideoMisc sends only
	 * LIGHTFREQ, HFLIP and VFLIP.
	 */
	public final class CmdStruct_VideoMisc
	{
		public boolean isValid=false;
		public int envFreq;	
		public String flipH="";
		public String flipV="";
		public String sensorSize="";
	}

	/**
	 * Four flags parsed as integers and a custom overlay text from STRING, which is
	 * percent-encoded when cmd_setOsd sends it.
	 */
	public final class CmdStruct_OSD
	{
		public boolean isValid=false;
		public int enable;
		public int timeOn;	
		public int nameOn;	
		public int stringOn;	
		public String customStr="";
	}

	/**
	 * idx picks the stream. It goes out as TYPE in both cmd_getStream and cmd_setStream, and no
	 * reply value overwrites it. prerecord maps to the H264BUFFERSEC key.
	 */
	public final class CmdStruct_VideoStream
	{
		public boolean isValid=false;
		public int idx;
		public int enable;
		public String imagesize="";
		public int framerate;
		public int h264bitrate;
		public int mpeg4bitrate;
		public int mjpegquality;
		public int jpegquality;
		public String audiocodec="";
		public int audiobitrate;
		public int auth;
		public int prerecord;
	}


	/**
	 * Holds names taken from NAME lines of the reply. cmd_deleteStorageFiles sends every entry, so
	 * a caller can trim this list between the two calls to choose which files are deleted.
	 */
	public final class CmdStruct_StorageFileList
	{
		public boolean isValid=false;
		public ArrayList<String> mStorageFileList = new ArrayList < String >();
	}
	
	/**
	 * count is the reply's NUM value.
	 */
	public final class CmdStruct_StorageFileCount
	{
		public boolean isValid=false;
		public int count=0;
	}
	
	/**
	 * status is read from and written to the LIGHT key.
	 */
	public final class CmdStruct_LightStatus
	{
		public boolean isValid=false;
		public int status=0;
	}
	
	/**
	 * Filled from TEMPERATURE; no set command exists for it.
	 */
	public final class CmdStruct_Temperature
	{
		public boolean isValid=false;
		public int temperature=0;
	}

	/**
	 * playing comes from STATUS and songName from NAME. The four music control commands require
	 * isValid but send no values from here.
	 */
	public final class CmdStruct_MusicStatus
	{
		public boolean isValid=false;
		public int playing=0;
		public String songName = "";
	}
	
	/**
	 * led_on is read from and written to the ENABLE key of the LED commands.
	 */
	public final class CmdStruct_PowerLED
	{
		public boolean isValid=false;
		public int led_on=0;
	}

	/**
	 * Four values from IRLED, BWMODE, MOONLIGHT and IRCUT, all sent back by cmd_setNightVision.
	 */
	public final class CmdStruct_NightVision
	{
		public boolean isValid=false;
		public int irLed=0;
		public int bwMode=0;
		public int moonlight=0;
		public int irCut = 0;
	}
	
	/**
	 * sensitivity holds the value of the THRESHOLD key in both directions.
	 */
	public final class CmdStruct_VoiceDetection
	{
		public boolean isValid=false;
		public int enable=0;
		public int sensitivity=0;
	}
	
	/**
	 * Nine values from getStorage. nasPath, nasUser, nasPass, dirPath and device are text and are
	 * percent-encoded when written back.
	 */
	public final class CmdStruct_StorageParams
	{
		public boolean isValid=false;
		public int enable=0;
		public String device="";
		public String nasPath="";
		public int nasAuth=0;
		public String nasUser = "";
		public String nasPass = "";
		public String dirPath = "";
		public int maxSpace=0;
		public int maxFiles=0;
	}
	
	/**
	 * Nine FTP upload values. servername, username, password and remotepath are percent-encoded
	 * when written back.
	 */
	public final class CmdStruct_FtpUpload
	{
		public boolean isValid=false;
		public int enable=0;
		public int sched=0;
		public int schedid=0;
		public String servername="";
		public int port=0;
		public int auth=0;
		public String username = "";
		public String password = "";
		public String remotepath="";
	}
	
	/**
	 * motionLength is -1 when ALARMDELAYTIME was missing or not a number; cmd_setGlobalOnOff then
	 * leaves that key out of the request.
	 */
	public final class CmdStruct_GlobalOnOff
	{
		public boolean isValid=false;
		public int alarmOn=0;
		public int taskOn=0;
		public int motionLength=-1;
	}
	
	/**
	 * enable is read from and written to ENABLE.
	 */
	public final class CmdStruct_PrivacyMode
	{
		public boolean isValid=false;
		public int enable=0;
	}
	
	/**
	 * auth_mode is read from and written to AUTHMETHOD.
	 */
	public final class CmdStruct_AuthMode
	{
		public boolean isValid=false;
		public int auth_mode=0;
	}

	/**
	 * Filled from TIMEZONE, DAYLIGHT and SECOND and sent back under the same keys.
	 */
	public final class CmdStruct_DateTime
	{
		public boolean isValid=false;
		public int timezone=0;
		public int daylightsaving=0;
		public int seconds=0;
	}
	
	/**
	 * format is read from and written to FORMAT.
	 */
	public final class CmdStruct_DateFormat
	{
		public boolean isValid=false;
		public int format=0;
	}
	
	/**
	 * enable is parsed as an integer; servername comes from SERVER and is percent-encoded when
	 * sent.
	 */
	public final class CmdStruct_Ntp
	{
		public boolean isValid=false;
		public int enable = 0;
		public String servername="";
	}
	
	/**
	 * InputOn, InputActive, OutputOn and OutputActive map to INPUT, INPUTACTIVE, OUTPUT and
	 * OUTPUTACTIVE.
	 */
	public final class CmdStruct_DigitalIO
	{
		public boolean isValid=false;
		public int InputOn=0;
		public int InputActive=0;
		public int OutputOn=0;
		public int OutputActive=0;
	}
	
	 /**
	  * Groups one instance of each structure. Speaker and Microphone are separate instances of the
	  * same type.
	  */
	 public final class Struct_CameraConfig
	  {
		    public CmdStruct_MotionDetection MotionDetectionWin;
		    public CmdStruct_AlarmRecording AlarmRecording;
		    public CmdStruct_AlarmSnapshot AlarmSnapshot;
		    public CmdStruct_AlarmEmail AlarmEmail;
		    public CmdStruct_Speaker_Microphone Speaker;
		    public CmdStruct_Speaker_Microphone Microphone;
		    public CmdStruct_SysInfo SysInfo;
		    public CmdStruct_SysFeature SysFeature;
		    public CmdStruct_StorageStatus StorageStatus;
		    public CmdStruct_UpnpStatus UpnpStatus;
		    public CmdStruct_TcpipStatus TcpipStatus;
		    public CmdStruct_HttpPort HttpPort;
		    public CmdStruct_UserList UserList;
		    public CmdStruct_WifiLinkStatus WifiLinkStatus;
		    public CmdStruct_WifiParams WifiParam;
		    public CmdStruct_WifiList WifiList;
		    public CmdStruct_VideoMisc VideoMisc;
		    public CmdStruct_OSD Osd;
		    public CmdStruct_VideoStream VideoStream;
		    public CmdStruct_StorageFileList StorageFileList;
		    public CmdStruct_StorageFileCount StorageFileCount;
		    public CmdStruct_LightStatus LightStatus;
		    public CmdStruct_Temperature Temperature;
		    public CmdStruct_MusicStatus MusicStatus;
		    public CmdStruct_PowerLED PowerLed;
		    public CmdStruct_NightVision NightVision;
		    public CmdStruct_VoiceDetection VoiceDetection;
		    public CmdStruct_StorageParams StorageParams;
		    public CmdStruct_FtpUpload FtpUpload;
		    public CmdStruct_GlobalOnOff GlobalOnOff;
		    public CmdStruct_PrivacyMode PrivacyMode;
		    public CmdStruct_AuthMode AuthMode;
		    public CmdStruct_DateTime DateTime;
		    public CmdStruct_DateFormat DateFormat;
		    public CmdStruct_Ntp Ntp;
		    public CmdStruct_DigitalIO DigitalIO;

		    /**
		     * The structures are inner classes, so each needs an enclosing URLCmds;
		     * URLCmds.this.new binds them to the instance that owns this config. Every field is
		     * assigned here, so no member of CameraCfg is null after construction.
		     */
		    public Struct_CameraConfig()
		    {
		      this.MotionDetectionWin = URLCmds.this.new CmdStruct_MotionDetection();
		      this.AlarmRecording = URLCmds.this.new CmdStruct_AlarmRecording();
		      this.AlarmSnapshot = URLCmds.this.new CmdStruct_AlarmSnapshot();
		      this.AlarmEmail = URLCmds.this.new CmdStruct_AlarmEmail();
		      this.Speaker = URLCmds.this.new CmdStruct_Speaker_Microphone();
		      this.Microphone = URLCmds.this.new CmdStruct_Speaker_Microphone();
		      this.SysInfo = URLCmds.this.new CmdStruct_SysInfo();
		      this.SysFeature = URLCmds.this.new CmdStruct_SysFeature();
		      this.StorageStatus = URLCmds.this.new CmdStruct_StorageStatus();
		      this.UpnpStatus = URLCmds.this.new CmdStruct_UpnpStatus();
		      this.TcpipStatus = URLCmds.this.new CmdStruct_TcpipStatus();
		      this.HttpPort = URLCmds.this.new CmdStruct_HttpPort();
		      this.UserList = URLCmds.this.new CmdStruct_UserList();
		      this.WifiLinkStatus = URLCmds.this.new CmdStruct_WifiLinkStatus();
		      this.WifiParam = URLCmds.this.new CmdStruct_WifiParams();
		      this.WifiList = URLCmds.this.new CmdStruct_WifiList();
		      this.VideoMisc = URLCmds.this.new CmdStruct_VideoMisc();
		      this.Osd = URLCmds.this.new CmdStruct_OSD();
		      this.VideoStream = URLCmds.this.new CmdStruct_VideoStream();
		      this.StorageFileList = URLCmds.this.new CmdStruct_StorageFileList();
		      this.StorageFileCount = URLCmds.this.new CmdStruct_StorageFileCount();
		      this.LightStatus = URLCmds.this.new CmdStruct_LightStatus();
		      this.Temperature = URLCmds.this.new CmdStruct_Temperature();
		      this.MusicStatus = URLCmds.this.new CmdStruct_MusicStatus();
		      this.PowerLed = URLCmds.this.new CmdStruct_PowerLED();
		      this.NightVision = URLCmds.this.new CmdStruct_NightVision();
		      this.VoiceDetection = URLCmds.this.new CmdStruct_VoiceDetection();
		      this.StorageParams = URLCmds.this.new CmdStruct_StorageParams();
		      this.FtpUpload = URLCmds.this.new CmdStruct_FtpUpload();
		      this.GlobalOnOff = URLCmds.this.new CmdStruct_GlobalOnOff();
		      this.PrivacyMode = URLCmds.this.new CmdStruct_PrivacyMode();
		      this.AuthMode = URLCmds.this.new CmdStruct_AuthMode();
		      this.DateTime = URLCmds.this.new CmdStruct_DateTime();
		      this.DateFormat = URLCmds.this.new CmdStruct_DateFormat();
		      this.Ntp = URLCmds.this.new CmdStruct_Ntp();
		      this.DigitalIO = URLCmds.this.new CmdStruct_DigitalIO();
		    }
	  }

	/**
	 * Every request goes through this camera for the channel index, the connection, the
	 * credentials and the UID in log_err, so it must be set before any command runs.
	 */
	private Camera mCamera = null;
	boolean isSetCmd=false;
	/**
	 * Name of the command in progress. It becomes the path after "/form/" and prefixes error log
	 * lines.
	 */
	String cmdToken="";
	/**
	 * Number of queued parameters the request must carry. sendRequestCmd refuses the request when
	 * the list size differs, and constructCmd joins exactly this many entries.
	 */
	int reqParamsCnt=0;
	/**
	 * Holds KEY=value strings with two roles: before sending, the queued request parameters, and
	 * after a reply, the reply lines. constructCmd clears it between the two, so getters only see
	 * the reply. It stays public and unchanged until the next setCmdToken.
	 */
	public ArrayList<String> CmdRawParamList=new ArrayList<String>();	
	/**
	 * Created together with this object, so every structure exists from the start.
	 */
	public Struct_CameraConfig CameraCfg=new Struct_CameraConfig();

	public URLCmds(Camera camera)
	{
		// The camera is stored before CameraCfg is used by any command.
		setCameraInfo(camera);
	}
	
	 private void log_info(String s) {
		  }

		  private void log_err(String s) {
		      // Error lines go to standard error, tagged with the camera UID and the current
		      // command, for example "URLCmds[UID-X,cmd-getSpeaker]:...".
		      System.err.println("URLCmds[UID-" + this.mCamera.getUID() + "," + "cmd-" + this.cmdToken + "]:" + s);
		  }

	/**
	 * Replacing the camera makes later commands use the new camera's channel and credentials;
	 * values already in CameraCfg stay.
	 */
	public void setCameraInfo(Camera cm)
	{
		mCamera=cm;
	}


	/**
	 * Starts a new command and must come first, because it clears any parameters or reply lines
	 * left from the previous one. paramsCnt must equal the number of setCmdParam and
	 * setCmdParamInt calls that follow, or sendRequestCmd will not send the request.
	 */
	private void setCmdToken(String cmd,boolean isSet,int paramsCnt)
	{
		cmdToken=cmd;
		isSetCmd=isSet;
		reqParamsCnt=paramsCnt;
		CmdRawParamList.clear();
	}

	/**
	 * Queues a text parameter as name=value, with the value percent-encoded and the name left as
	 * it is. For example, "Front Door" is encoded by URLEncoder as "Front+Door", then the replace
	 * gives "STRING=Front%20Door". A literal "+" is already "%2B" before the replace, so only
	 * spaces become %20.
	 */
	private void setCmdParam(String name,String value)
	{
		String param="";
		try {
			// percent-encode the value for the query string
			value=URLEncoder.encode(value,"UTF-8").replace("+","%20");
		} catch(UnsupportedEncodingException e) {
			// UTF-8 is a standard charset every Java runtime must provide, so this only wraps a
			// checked exception.
			throw new IllegalStateException(e);
		}
		param=name+"="+value;
		CmdRawParamList.add(param);
	}

	/**
	 * Integers are added without encoding; -1 becomes "NAME=-1", which needs no escaping.
	 */
	private void setCmdParamInt(String name,int value)
	{
		String param="";
		param=name+"="+String.valueOf(value);
		CmdRawParamList.add(param);
	}	

	/**
	 * Returns the text after "name=" on the first reply line that starts with it, or null after
	 * logging an error. The "=" in the search keeps similar keys apart: "USERNAME=" does not match
	 * "USERNAME0=x", and "SSID=" does not match "ESSID0=x", whose match is at index 1, not 0. An
	 * empty value returns "".
	 */
	private String getParamStr(String name)
	{
		String param="",value_str="";
		int i=0,idx=0;
		
		param=name+"=";
		for(i=0;i<CmdRawParamList.size();i++)
		{
			value_str=CmdRawParamList.get(i);
			// indexOf is used as a prefix test, since only a match at position 0 counts.
			idx=value_str.indexOf(param);
			if(idx==0)
			{
				log_info(cmdToken+",["+name+"]:"+value_str.substring(idx+param.length()));
				return value_str.substring(idx+param.length());
			}
		}

		log_err(cmdToken+",no param:"+name);
		return null;
	}

	/**
	 * Stores the integer after "name=" in pValue[0] and returns true, scanning the reply lines
	 * like getParamStr. For example, "VOLUME=80" gives 80 and "VOLUME=" gives 0. "VOLUME=abc", or
	 * a missing key, returns false and leaves pValue[0] unchanged. Callers reuse one int[1] across
	 * calls, so they read id[0] only after a true result.
	 */
	private boolean getParamInt(String name,int [] pValue)
	{
		String param="";
		String value_str="";
		int i=0,idx=0;

		param=name+"=";
		for(i=0;i<CmdRawParamList.size();i++)
		{
			value_str=CmdRawParamList.get(i);
			idx=value_str.indexOf(param);
			if(idx==0)
			{
				// A key with nothing after "=" counts as success with value 0, not as a parse
				// error.
				if(value_str.length()==param.length())
				{
					pValue[0]=0;
					log_info(cmdToken+",["+name+"]:"+pValue[0]);
					return true;			
				}
				// Integer.parseInt rejects spaces, decimals and values outside the int range, so
				// "VOLUME= 5" or "SIZE=9999999999" fails here.
				try{
					pValue[0] = Integer.parseInt(value_str.substring(idx+param.length()));
				}catch(Exception e){
					log_err(cmdToken+"getParamInt,invalid param:"+name+"-"+value_str);
					return false;
				}

				log_info(cmdToken+",["+name+"]:"+pValue[0]);
				return true;
			}
		}

		log_err(cmdToken+",no param:"+name);
		return false;
	}

	private String getAuthString()
	{
		// Basic credentials are the Base64 of "account:password" from the camera. The string is
		// turned into bytes with the platform default charset.
		return Base64.encodeToString(new String(mCamera.getAcc()+":"+mCamera.getPwd()).getBytes(), Base64.DEFAULT);
	}

	/**
	 * Builds the full request text. For example, with cmdToken "setSpeaker", reqParamsCnt 2 and
	 * the list ["ENABLE=1","VOLUME=80"], the result is "GET /form/setSpeaker?ENABLE=1&VOLUME=80
	 * HTTP/1.1\r\nAuthorization: Basic <credentials>\r\n\r\n". With a count of 0 there is no "?",
	 * and the list is ignored.
	 */
	private String constructCmd()
	{
		String cmd="",param="",tail="";
		int i=0;

		tail=" HTTP/1.1\r\n"+"Authorization: Basic "+getAuthString()+"\r\n\r\n";
		cmd=cmdToken;

		if(reqParamsCnt>0)
		{
			cmd=cmd+"?";	
			for(i=0;i<reqParamsCnt;i++)
			{
				param=CmdRawParamList.get(i);
				cmd=cmd+param;
				// "&" goes only between parameters, so nothing follows the last one.
				if(i<(reqParamsCnt-1))
					cmd=cmd+"&";
			}
		}
		cmd="GET /form/"+cmd+tail;
		// Emptying the list here means the reply lines that parseAckParam appends are the only
		// entries the getters search.
		CmdRawParamList.clear();
		return cmd;
	}
	
	/**
	 * Writes one request and returns false if the channel index is negative, if the number of
	 * queued parameters does not match reqParamsCnt, or if RDT_Write returns a negative value.
	 */
	private boolean sendRequestCmd()
	{
		String Request="";
		int RdtCtrlCh=0,ret=0;
		byte[]   tmpbuf;

		// Index 0 of the camera's control channels; a negative value means no usable channel, and
		// nothing is written.
		RdtCtrlCh=mCamera.getRdtCtrlChIdx(0);
		if(RdtCtrlCh<0)
		{
			log_err("sendRequestCmd:RdtCtrlChIdx invalid:"+RdtCtrlCh);
			return false;
		}

		// The size check only applies when parameters are expected; with a count of 0, any stray
		// entries are dropped by constructCmd.
		if(reqParamsCnt>0)
		{
			if(reqParamsCnt!=CmdRawParamList.size())
			{
				System.err.println("ReqParamsCnt["+reqParamsCnt+"] != ParamListSize["+CmdRawParamList.size()+"]");
				return false;
			}
		}

		Request=constructCmd();	
		// Text values were percent-encoded by setCmdParam, and the credentials are Base64, so the
		// request is plain ASCII whatever the default charset.
		tmpbuf=Request.getBytes();	
		ret=RDTAPIs.RDT_Write(RdtCtrlCh, tmpbuf, tmpbuf.length);
		log_info("IssueCmd:RDT_Write, cmd:"+Request);

		if(ret<0)
		{
			log_err("sendRequestCmd:RDT_Write err, ret-rdtCtrlCh-cmd:"+ret+"-"+RdtCtrlCh+"-"+cmdToken);
			return false;
		}

		return true;
	}

	/**
	 * Reads reply chunks and joins them until the reply is complete, or returns null as soon as a
	 * read returns a negative value. Each read asks for at most 1024 bytes with a timeout argument
	 * of 5000, and the loop has no other exit.
	 */
	private String receiveAckPack()
	{
		String totalack=null;
		int ret=0,ack_pkt_cnt=0,idx=0;
		String pktStr="";
		byte[]   pktData=new byte[1200];
		int RdtCtrlCh=0;

		RdtCtrlCh=mCamera.getRdtCtrlChIdx(0);
		if(RdtCtrlCh<0)
		{
			log_err("receiveAckPack:RdtCtrlChIdx invalid:"+RdtCtrlCh);
			return null;
		}

		do{
			// Asks for 1024 bytes, so the 1200-byte buffer is never filled past that.
			ret=RDTAPIs.RDT_Read(RdtCtrlCh, pktData, 1024,5000);
			if(ret<0)
			{
				log_err("IssueCmd:RDT_Read fail,ret:"+ret);
				return null;
			}
			pktStr=new String(pktData,0,ret);
			totalack=totalack+pktStr;

			log_info("receiveAckPack:rcv pkt,len-pktCnt-data:"+ret+"-"+ack_pkt_cnt+"-"+pktStr);
			ack_pkt_cnt++;
			// the ack is complete once a second blank line follows the first one
			idx=totalack.indexOf("\n\n");
			// Worked case: if the collected text is "A\n\nB\n\n", the first "\n\n" is at index 1,
			// and the text after it, "B\n\n", holds a second one, so the reply is returned.
			// "A\n\nB" keeps reading. Only a bare "\n\n" matches; a CRLF pair such as "\r\n\r\n"
			// does not contain it.
			if(idx>=0)
			{				
				if(totalack.substring(idx+2).indexOf("\n\n")>=0)
				{
					log_info("receiveAckPack:totAck:"+totalack);
					return totalack;
				}	
			}		
		}while(true);
	}

	/**
	 * Turns the reply into list entries and returns the line count, or a negative code: -1 for
	 * null, -2 for empty, -100 if it contains "100 Fail", -101 for "101 Busy", -3 if "000 Success"
	 * is absent. These are substring tests checked in that order, so a reply holding both "100
	 * Fail" and "000 Success" gives -100.
	 */
	private int parseAckParam(String ackCmdStr)
	{
		int idx=0,i=0,paramCnt=0;
		String param="";
		String [] paramArr=null;

		if(ackCmdStr==null)
		{
			log_err("parseAckParam:ackCmdStr == null");
			return -1;
		}

		idx=ackCmdStr.length();	
		if(idx<=0)
		{
			log_err("parseAckParam,ackCmdStr.length:"+idx);
			return -2;
		}
		if(ackCmdStr.contains("100 Fail")){
			log_err("100 Fail");
	        return -100;
	    }
		if(ackCmdStr.contains("101 Busy")){
			log_info("101 Busy");
	        return -101;
	    }
		if(!ackCmdStr.contains("000 Success"))
		{
			log_err("response err");
			return -3;
		}

		// Splits on CRLF, CR or LF, so every line becomes an entry, status and header lines
		// included. Empty lines inside the reply become empty entries, while String.split drops
		// trailing empty ones. The getters skip lines that do not start with their key, so the
		// extra lines are harmless.
		paramArr=ackCmdStr.split("\r\n|\r|\n");
		for(i=0;i<paramArr.length;i++)
		{
			param=paramArr[i];
			CmdRawParamList.add(param);	
			paramCnt++;
		}
		
		if(paramCnt>0)
			return paramCnt;
		else
			return -1;	
	}

	/**
	 * Runs the stages in order: connect, send, receive, parse. It returns -1 if any of the first
	 * three fails, and otherwise the parseAckParam result. Every caller only tests for a negative
	 * value, so Fail, Busy and transport errors are all treated as failure alike.
	 */
	private int IssueCmd()
	{
		String ackCmdStr=null;
		int ret=0;

		// The connection is requested again for every command, before anything is written.
		if(!mCamera.urlEstablishRdtCtrlConn())
		{
			log_err(cmdToken+"IssueCmd:urlEstablishRdtCtrlConn fail");		
			return -1;
		}

		if(!sendRequestCmd())
		{
			log_err(cmdToken+"IssueCmd:sendRequestCmd fail");				
			return -1;
		}

		ackCmdStr=receiveAckPack();
		if(ackCmdStr==null)
		{
			log_err(cmdToken+"IssueCmd:receiveAckPack fail");
			return -1;
		}

		ret=parseAckParam(ackCmdStr);
		if(ret<0)
		{
			log_info(cmdToken+"parseAckParam fail");
		}
		return ret;
	}


//////////////////command:microphone
	public boolean cmd_getMicrophone()
	{
		int id[] = new int[1];
		int ret=-1;

		// Clearing isValid first means any failure below leaves it false. Each value is stored as
		// soon as it is read, so if VOLUME is missing, enable already holds the new value while
		// isValid stays false.
		CameraCfg.Microphone.isValid=false;
		setCmdToken(CMD_GET_MICROPHONE,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.Microphone.enable=id[0];

		if(!getParamInt("VOLUME",id))
			return false;
		CameraCfg.Microphone.volume=id[0];
		
		CameraCfg.Microphone.isValid=true;
		return true;
	}
	
	
	/**
	 * Writes back the values from the last successful cmd_getMicrophone, possibly edited by the
	 * caller. The count 2 must match the two queued parameters. On failure isValid is cleared, so
	 * a fresh get is needed before another set.
	 */
	public boolean cmd_setMicrophone()
	{
		int ret=-1;
		
		if(!CameraCfg.Microphone.isValid)
			return false;
		
		setCmdToken(CMD_SET_MICROPHONE,true,2);
		
		setCmdParamInt("ENABLE",CameraCfg.Microphone.enable);
		
		setCmdParamInt("VOLUME",CameraCfg.Microphone.volume);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.Microphone.isValid=false;
			return false;
		}

		return true;
	}	
	
	//////////////////command:speaker
	public boolean cmd_getSpeaker()
	{
		int id[] = new int[1];
		int ret=-1;

		// Same pattern as the microphone, but for the speaker structure.
		CameraCfg.Speaker.isValid=false;
		setCmdToken(CMD_GET_SPEAKER,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.Speaker.enable=id[0];
		
		if(!getParamInt("VOLUME",id))
			return false;
		CameraCfg.Speaker.volume=id[0];
		
		CameraCfg.Speaker.isValid=true;
		return true;
	}
	
	
	public boolean cmd_setSpeaker()
	{
		int ret=-1;
		
		// Refuses to send until a cmd_getSpeaker has succeeded, or if the last set failed.
		if(!CameraCfg.Speaker.isValid)
			return false;
		
		setCmdToken(CMD_SET_SPEAKER,true,2);
		
		setCmdParamInt("ENABLE",CameraCfg.Speaker.enable);
		
		setCmdParamInt("VOLUME",CameraCfg.Speaker.volume);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.Speaker.isValid=false;
			return false;
		}

		return true;
	}
	
	//////////////////command:motion-detection
	public boolean cmd_getMotion()
	{
		int id[] = new int[1];
		int ret=-1;

		// The current window number is sent as the single WINDOW parameter to choose which window
		// is fetched. For example, with window set to 1 the request is "getMotion?WINDOW=1". The
		// reply's WINDOW value then overwrites the field.
		CameraCfg.MotionDetectionWin.isValid=false;
		setCmdToken(CMD_GET_MOTION,false,1);
		setCmdParamInt("WINDOW",CameraCfg.MotionDetectionWin.window);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("WINDOW",id))
			return false;
		CameraCfg.MotionDetectionWin.window=id[0];

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.MotionDetectionWin.enable=id[0];

		if(!getParamInt("TOP",id))
			return false;
		CameraCfg.MotionDetectionWin.top=id[0];

		if(!getParamInt("LEFT",id))
			return false;
		CameraCfg.MotionDetectionWin.left=id[0];

		if(!getParamInt("BOTTOM",id))
			return false;
		CameraCfg.MotionDetectionWin.bottom=id[0];

		if(!getParamInt("RIGHT",id))
			return false;
		CameraCfg.MotionDetectionWin.right=id[0];

		if(!getParamInt("THRESHOLD",id))
			return false;
		CameraCfg.MotionDetectionWin.threshold=id[0];

		if(!getParamInt("SENSITIVITY",id))
			return false;
		CameraCfg.MotionDetectionWin.sensitivity=id[0];
		
		CameraCfg.MotionDetectionWin.isValid=true;
		return true;
	}

	public boolean cmd_setMotion()
	{
		int ret=-1;

		if(!CameraCfg.MotionDetectionWin.isValid)
			return false;

		// Eight values go out; the count must match the eight calls below, or sendRequestCmd sends
		// nothing.
		setCmdToken(CMD_SET_MOTION,true,8);

		setCmdParamInt("WINDOW",CameraCfg.MotionDetectionWin.window);

		setCmdParamInt("ENABLE",CameraCfg.MotionDetectionWin.enable);

		setCmdParamInt("LEFT",CameraCfg.MotionDetectionWin.left);
		setCmdParamInt("TOP",CameraCfg.MotionDetectionWin.top);
		setCmdParamInt("RIGHT",CameraCfg.MotionDetectionWin.right);
		setCmdParamInt("BOTTOM",CameraCfg.MotionDetectionWin.bottom);

		setCmdParamInt("THRESHOLD",CameraCfg.MotionDetectionWin.threshold);
		setCmdParamInt("SENSITIVITY",CameraCfg.MotionDetectionWin.sensitivity);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.MotionDetectionWin.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:alarm recording
	public boolean cmd_getAlarmRecording()
	{
		int id[] = new int[1];
		int ret=-1;
		String str="";

		// All nine keys are required; FILENAME is the only one read as text, with getParamStr.
		CameraCfg.AlarmRecording.isValid=false;
		setCmdToken(CMD_GET_STORAGE_ALARM_RECORD,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.AlarmRecording.enable=id[0];

		if(!getParamInt("SCHED",id))
			return false;
		CameraCfg.AlarmRecording.sched=id[0];

		if(!getParamInt("SCHEDID",id))
			return false;
		CameraCfg.AlarmRecording.schedid=id[0];

		if(!getParamInt("STREAMID",id))
			return false;
		CameraCfg.AlarmRecording.streamid=id[0];

		if(!getParamInt("DURATION",id))
			return false;
		CameraCfg.AlarmRecording.duration=id[0];

		if(!getParamInt("SPLITDURATION",id))
			return false;
		CameraCfg.AlarmRecording.splitduration=id[0];

		if(!getParamInt("THUMBNAIL",id))
			return false;
		CameraCfg.AlarmRecording.thumbnail=id[0];

		str=getParamStr("FILENAME");
		if(str==null)
			return false;
		CameraCfg.AlarmRecording.filename=str;

		if(!getParamInt("SUFFIX",id))
			return false;
		CameraCfg.AlarmRecording.suffix=id[0];

		CameraCfg.AlarmRecording.isValid=true;
		return true;
	}

	public boolean cmd_setAlarmRecording()
	{
		int ret=-1;

		if(!CameraCfg.AlarmRecording.isValid)
			return false;

		// Nine parameters, FILENAME among them, percent-encoded by setCmdParam.
		setCmdToken(CMD_SET_STORAGE_ALARM_RECORD,true,9);

		setCmdParamInt("ENABLE",CameraCfg.AlarmRecording.enable);
		setCmdParamInt("SCHED",CameraCfg.AlarmRecording.sched);
		setCmdParamInt("SCHEDID",CameraCfg.AlarmRecording.schedid);
		setCmdParamInt("STREAMID",CameraCfg.AlarmRecording.streamid);
		setCmdParamInt("DURATION",CameraCfg.AlarmRecording.duration);
		setCmdParamInt("SPLITDURATION",CameraCfg.AlarmRecording.splitduration);
		setCmdParamInt("THUMBNAIL",CameraCfg.AlarmRecording.thumbnail);
		setCmdParam("FILENAME",CameraCfg.AlarmRecording.filename);
		setCmdParamInt("SUFFIX",CameraCfg.AlarmRecording.suffix);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.AlarmRecording.isValid=false;
			return false;
		}

		return true;
	}


	//////////////////command:alarm snapshot
	public boolean cmd_getAlarmSnapshot()
	{
		int id[] = new int[1];
		int ret=-1;
		String str;

		// Same nine-key pattern as alarm recording, with FRAMERATE and INTERVAL read instead.
		CameraCfg.AlarmSnapshot.isValid=false;
		setCmdToken(CMD_GET_STORAGE_ALARM_SNAPSHOT,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.AlarmSnapshot.enable=id[0];

		if(!getParamInt("SCHED",id))
			return false;
		CameraCfg.AlarmSnapshot.sched=id[0];

		if(!getParamInt("SCHEDID",id))
			return false;
		CameraCfg.AlarmSnapshot.schedid=id[0];

		if(!getParamInt("STREAMID",id))
			return false;
		CameraCfg.AlarmSnapshot.streamid=id[0];

		if(!getParamInt("DURATION",id))
			return false;
		CameraCfg.AlarmSnapshot.duration=id[0];

		if(!getParamInt("FRAMERATE",id))
			return false;
		CameraCfg.AlarmSnapshot.framerate=id[0];

		if(!getParamInt("INTERVAL",id))
			return false;
		CameraCfg.AlarmSnapshot.interval=id[0];

		str=getParamStr("FILENAME");
		if(str==null)
			return false;
		CameraCfg.AlarmSnapshot.filename=str;

		if(!getParamInt("SUFFIX",id))
			return false;
		CameraCfg.AlarmSnapshot.suffix=id[0];

		CameraCfg.AlarmSnapshot.isValid=true;
		return true;
	}

	public boolean cmd_setAlarmSnapshot()
	{
		int ret=-1;

		if(!CameraCfg.AlarmSnapshot.isValid)
			return false;

		// The count 9 matches the eight integers and one text value queued below.
		setCmdToken(CMD_SET_STORAGE_ALARM_SNAPSHOT,true,9);

		setCmdParamInt("ENABLE",CameraCfg.AlarmSnapshot.enable);
		setCmdParamInt("SCHED",CameraCfg.AlarmSnapshot.sched);
		setCmdParamInt("SCHEDID",CameraCfg.AlarmSnapshot.schedid);
		setCmdParamInt("STREAMID",CameraCfg.AlarmSnapshot.streamid);
		setCmdParamInt("DURATION",CameraCfg.AlarmSnapshot.duration);
		setCmdParamInt("FRAMERATE",CameraCfg.AlarmSnapshot.framerate);
		setCmdParamInt("INTERVAL",CameraCfg.AlarmSnapshot.interval);
		setCmdParam("FILENAME",CameraCfg.AlarmSnapshot.filename);
		setCmdParamInt("SUFFIX",CameraCfg.AlarmSnapshot.suffix);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.AlarmSnapshot.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:SysInfo
	public boolean cmd_getSysInfo()
	{
		String str="";
		int ret=-1;

		// All seven values are read as text; the first missing key stops parsing and leaves
		// isValid false.
		CameraCfg.SysInfo.isValid=false;
		setCmdToken(CMD_GET_SYSTEM_INFOMATION,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		str=getParamStr("VENDOR");
		if(str==null)
			return false;
		CameraCfg.SysInfo.Vendor=str;

		str=getParamStr("MODEL");
		if(str==null)
			return false;
		CameraCfg.SysInfo.Model=str;

		str=getParamStr("HWADDR");
		if(str==null)
			return false;
		CameraCfg.SysInfo.HwAddr=str;

		str=getParamStr("LOADERVERSION");
		if(str==null)
			return false;
		CameraCfg.SysInfo.LoaderVer=str;

		str=getParamStr("FIRMWAREVERSION");
		if(str==null)
			return false;
		CameraCfg.SysInfo.FirmwareVer=str;

		str=getParamStr("ACTIVEXVERSION");
		if(str==null)
			return false;
		CameraCfg.SysInfo.ActivexVer=str;

		str=getParamStr("UPTIME");
		if(str==null)
			return false;
		CameraCfg.SysInfo.UpTime=str;

		CameraCfg.SysInfo.isValid=true;
		return true;
	}

	//////////////////command:StorageStatus
	public boolean cmd_getStorageStatus()
	{
		String str="";
		int ret=-1;
		int id[] = new int[1];

		// The method succeeds even when the storage is not ready, as long as ENABLE, DEVICE and
		// READY are present.
		CameraCfg.StorageStatus.isValid=false;
		setCmdToken(CMD_GET_STORAGE_STATUS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		str=getParamStr("ENABLE");
		if(str==null)
			return false;
		CameraCfg.StorageStatus.enable=str;

		str=getParamStr("DEVICE");
		if(str==null)
			return false;
		CameraCfg.StorageStatus.device=str;

		str=getParamStr("READY");
		if(str==null)
			return false;
		CameraCfg.StorageStatus.ready=str;

		// Only a READY of "yes" (any case) makes TOTAL, USED and AVAILABLE required and refreshes
		// them. With "no", they keep earlier values while isValid still becomes true.
		if(str.equalsIgnoreCase("yes"))
		{
			if(!getParamInt("TOTAL",id))
				return false;
			CameraCfg.StorageStatus.total=id[0];
			
			if(!getParamInt("USED",id))
				return false;
			CameraCfg.StorageStatus.used=id[0];
			
			if(!getParamInt("AVAILABLE",id))
				return false;
			CameraCfg.StorageStatus.available=id[0];
		}
		
		// A missing or unparsable SDEXIST does not fail the call; sdExist is then taken as 1.
		if(!getParamInt("SDEXIST",id))
			CameraCfg.StorageStatus.sdExist=1;
		else
			CameraCfg.StorageStatus.sdExist=id[0];
		
		CameraCfg.StorageStatus.isValid=true;
		return true;
	}

	//////////////////command:TcpipStatus
	public boolean cmd_getTcpipStatus()
	{
		String str="";
		int ret=-1;

		// All six network values are required text; a reply without DNS2, for instance, fails the
		// whole call.
		CameraCfg.TcpipStatus.isValid=false;
		setCmdToken(CMD_GET_TCPIP_STATUS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		str=getParamStr("PROTO");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.protocol=str;

		str=getParamStr("IPADDR");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.ipaddr=str;

		str=getParamStr("NETMASK");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.netmask=str;

		str=getParamStr("GATEWAY");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.gateway=str;

		str=getParamStr("DNS1");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.dns1=str;

		str=getParamStr("DNS2");
		if(str==null)
			return false;
		CameraCfg.TcpipStatus.dns2=str;

		CameraCfg.TcpipStatus.isValid=true;
		return true;
	}

	//////////////////command:HttpPort
	public boolean cmd_getHttpPort()
	{
		String str="";
		int ret=-1;

		// PORT is kept as text, so "8080" is stored as the string "8080".
		CameraCfg.HttpPort.isValid=false;
		setCmdToken(CMD_GET_HTTP_PORT,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		str=getParamStr("PORT");
		if(str==null)
			return false;
		CameraCfg.HttpPort.port=str;

		CameraCfg.HttpPort.isValid=true;
		return true;
	}

	//////////////////command:UpnpStatus
	public boolean cmd_getUpnpStatus()
	{
		String str="";
		int ret=-1;
		int id[]=new int[1];

		// STATUS is always required; the external address is read only for one status value.
		CameraCfg.UpnpStatus.isValid=false;
		setCmdToken(CMD_GET_UPNP_STATUS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("STATUS",id))
			return false;
		CameraCfg.UpnpStatus.status=id[0];

		// Only status 2 makes EXTIPADDR and EXTPORT required. For status 0 or 1 they are neither
		// read nor cleared.
		if(id[0]==2)
		{
			str=getParamStr("EXTIPADDR");
			if(str==null)
				return false;
			CameraCfg.UpnpStatus.extip=str;

			str=getParamStr("EXTPORT");
			if(str==null)
				return false;
			CameraCfg.UpnpStatus.extport=str;
		}

		CameraCfg.UpnpStatus.isValid=true;
		return true;
	}

	//////////////////command:VideoMisc
	public boolean cmd_getVideoMisc()
	{
		String str="";
		int ret=-1;
		int id[]=new int[1];

		// LIGHTFREQ is parsed as an integer; HFLIP, VFLIP and SENSORSIZE stay text.
		CameraCfg.VideoMisc.isValid=false;
		setCmdToken(CMD_GET_VIDEO,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("LIGHTFREQ",id))
			return false;
		CameraCfg.VideoMisc.envFreq=id[0];

		str=getParamStr("HFLIP");
		if(str==null)
			return false;
		CameraCfg.VideoMisc.flipH=str;

		str=getParamStr("VFLIP");
		if(str==null)
			return false;
		CameraCfg.VideoMisc.flipV=str;

		str=getParamStr("SENSORSIZE");
		if(str==null)
			return false;
		CameraCfg.VideoMisc.sensorSize=str;

		CameraCfg.VideoMisc.isValid=true;
		return true;
	}

	public boolean cmd_setVideoMisc()
	{
		int ret=-1;

		if(!CameraCfg.VideoMisc.isValid)
			return false;

		// Three parameters only; sensorSize is never sent.
		setCmdToken(CMD_SET_VIDEO,true,3);
		setCmdParamInt("LIGHTFREQ",CameraCfg.VideoMisc.envFreq);
		setCmdParam("HFLIP",CameraCfg.VideoMisc.flipH);
		setCmdParam("VFLIP",CameraCfg.VideoMisc.flipV);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.VideoMisc.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:OSD
	public boolean cmd_getOsd()
	{
		String str="";
		int ret=-1;
		int id[]=new int[1];

		// Four integer flags and the overlay text are all required.
		CameraCfg.Osd.isValid=false;
		setCmdToken(CMD_GET_OSD,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.Osd.enable=id[0];

		if(!getParamInt("ENABLETIME",id))
			return false;
		CameraCfg.Osd.timeOn=id[0];

		if(!getParamInt("ENABLESYSTEMNAME",id))
			return false;
		CameraCfg.Osd.nameOn=id[0];

		if(!getParamInt("ENABLESTRING",id))
			return false;
		CameraCfg.Osd.stringOn=id[0];

		str=getParamStr("STRING");
		if(str==null)
			return false;
		CameraCfg.Osd.customStr=str;

		CameraCfg.Osd.isValid=true;
		return true;
	}

	public boolean cmd_setOsd()
	{
		int ret=-1;

		if(!CameraCfg.Osd.isValid)
			return false;

		// customStr goes out percent-encoded, so spaces in the overlay text arrive as %20.
		setCmdToken(CMD_SET_OSD,true,5);

		setCmdParamInt("ENABLE",CameraCfg.Osd.enable);
		setCmdParamInt("ENABLETIME",CameraCfg.Osd.timeOn);
		setCmdParamInt("ENABLESYSTEMNAME",CameraCfg.Osd.nameOn);
		setCmdParamInt("ENABLESTRING",CameraCfg.Osd.stringOn);
		setCmdParam("STRING",CameraCfg.Osd.customStr);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.Osd.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:sysReboot
	public boolean cmd_sysReboot()
	{
		int ret=-1;
		
		// Needs no prior get and sends no parameters; the result only reports whether the reply
		// was "000 Success".
		setCmdToken(CMD_SET_SYS_REBOOT,true,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		else
			return true;
	}

	//////////////////command:VideoStream
	public boolean cmd_getStream()
	{
		String str="";
		int ret=-1;
		int id[]=new int[1];		
	
		// TYPE is taken from VideoStream.idx, so the caller picks the stream before the call; the
		// reply is not expected to carry TYPE, and idx is left alone.
		CameraCfg.VideoStream.isValid=false;
		setCmdToken(CMD_GET_STREAM,false,1);		
		setCmdParamInt("TYPE",CameraCfg.VideoStream.idx);

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.VideoStream.enable=id[0];

		str=getParamStr("SIZE");
		if(str==null)
			return false;
		CameraCfg.VideoStream.imagesize=str;
	
		if(!getParamInt("FRAMERATE",id))
			return false;
		CameraCfg.VideoStream.framerate=id[0];
	
		if(!getParamInt("H264BITRATE",id))
			return false;
		CameraCfg.VideoStream.h264bitrate=id[0];
	
		if(!getParamInt("MPEG4BITRATE",id))
			return false;
		CameraCfg.VideoStream.mpeg4bitrate=id[0];
	
		if(!getParamInt("MJPEGQUALITY",id))
			return false;
		CameraCfg.VideoStream.mjpegquality=id[0];
	
		if(!getParamInt("JPEGQUALITY",id))
			return false;
		CameraCfg.VideoStream.jpegquality=id[0];
		
		str=getParamStr("AUDIOCODEC");
		if(str==null)
			return false;
		CameraCfg.VideoStream.audiocodec=str;
	
		if(!getParamInt("AUDIOBITRATE",id))
			return false;
		CameraCfg.VideoStream.audiobitrate=id[0];

		if(!getParamInt("AUTH",id))
			return false;
		CameraCfg.VideoStream.auth=id[0];
	
		if(!getParamInt("H264BUFFERSEC",id))
			return false;
		CameraCfg.VideoStream.prerecord=id[0];
	
		CameraCfg.VideoStream.isValid=true;
		return true;
	}

	public boolean cmd_setStream()
	{
		int ret=-1;
	
		if(!CameraCfg.VideoStream.isValid)
			return false;
	
		// Twelve parameters: TYPE followed by the eleven values read by cmd_getStream, with SIZE
		// and AUDIOCODEC percent-encoded.
		setCmdToken(CMD_SET_STREAM,true,12);
		
		setCmdParamInt("TYPE",CameraCfg.VideoStream.idx);		
	
		setCmdParamInt("ENABLE",CameraCfg.VideoStream.enable);
	
		setCmdParam("SIZE",CameraCfg.VideoStream.imagesize);
	
		setCmdParamInt("FRAMERATE",CameraCfg.VideoStream.framerate);
	
		setCmdParamInt("H264BITRATE",CameraCfg.VideoStream.h264bitrate);
	
		setCmdParamInt("MPEG4BITRATE",CameraCfg.VideoStream.mpeg4bitrate);
	
		setCmdParamInt("MJPEGQUALITY",CameraCfg.VideoStream.mjpegquality);
	
		setCmdParamInt("JPEGQUALITY",CameraCfg.VideoStream.jpegquality);
	
		setCmdParam("AUDIOCODEC",CameraCfg.VideoStream.audiocodec);
	
		setCmdParamInt("AUDIOBITRATE",CameraCfg.VideoStream.audiobitrate);		
		
		setCmdParamInt("AUTH",CameraCfg.VideoStream.auth);
		
		setCmdParamInt("H264BUFFERSEC",CameraCfg.VideoStream.prerecord);
	
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.VideoStream.isValid=false;
			return false;
		}
	
		return true;
	}

	//////////////////command:AlarmEmail
	public boolean cmd_getAlarmEmail()
	{
		String str="";
		int id[] = new int[1];
		int ret=-1;

		// Nineteen keys are read in order, and the first missing one ends the call with isValid
		// false.
		CameraCfg.AlarmEmail.isValid=false;
		setCmdToken(CMD_GET_ALARM_EMAIL,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.AlarmEmail.enable=id[0];
		
		if(!getParamInt("SCHED",id))
			return false;
		CameraCfg.AlarmEmail.sched=id[0];
		
		if(!getParamInt("SCHEDID",id))
			return false;
		CameraCfg.AlarmEmail.schedid=id[0];
		
		if(!getParamInt("STREAMID",id))
			return false;
		CameraCfg.AlarmEmail.streamid=id[0];
		
		if(!getParamInt("DURATION",id))
			return false;
		CameraCfg.AlarmEmail.duration=id[0];
		
		if(!getParamInt("FRAMERATE",id))
			return false;
		CameraCfg.AlarmEmail.framerate=id[0];
		
		if(!getParamInt("INTERVAL",id))
			return false;
		CameraCfg.AlarmEmail.interval=id[0];
		
		str=getParamStr("SERVER");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.servername=str;
		
		if(!getParamInt("PORT",id))
			return false;
		CameraCfg.AlarmEmail.port=id[0];		
		
		if(!getParamInt("SSL",id))
			return false;
		CameraCfg.AlarmEmail.ssl=id[0];	
		
		if(!getParamInt("AUTH",id))
			return false;
		CameraCfg.AlarmEmail.auth=id[0];	
		
		str=getParamStr("USERNAME");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.username=str;		
		
		str=getParamStr("PASSWORD");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.password=str;		
		
		str=getParamStr("SENDER");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.sender=str;		
		
		str=getParamStr("RECEIVER1");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.receiver1=str;		
		
		str=getParamStr("RECEIVER2");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.receiver2=str;		
		
		str=getParamStr("RECEIVER3");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.receiver3=str;		
		
		str=getParamStr("SUBJECT");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.subject=str;		
		
		str=getParamStr("MESSAGE");
		if(str==null)
			return false;
		CameraCfg.AlarmEmail.message=str;			

		CameraCfg.AlarmEmail.isValid=true;
		return true;
	}
	
	public boolean cmd_setAlarmEmail()
	{
		int ret=-1;
		
		if(!CameraCfg.AlarmEmail.isValid)
			return false;
		
		// The count 19 matches the ten integer and nine text parameters queued below.
		setCmdToken(CMD_SET_ALARM_EMAIL,true,19);
		
		setCmdParamInt("ENABLE",CameraCfg.AlarmEmail.enable);
		setCmdParamInt("SCHED",CameraCfg.AlarmEmail.sched);
		setCmdParamInt("SCHEDID",CameraCfg.AlarmEmail.schedid);
		setCmdParamInt("STREAMID",CameraCfg.AlarmEmail.streamid);
		setCmdParamInt("DURATION",CameraCfg.AlarmEmail.duration);
		setCmdParamInt("FRAMERATE",CameraCfg.AlarmEmail.framerate);
		setCmdParamInt("INTERVAL",CameraCfg.AlarmEmail.interval);
		setCmdParam("SERVER",CameraCfg.AlarmEmail.servername);
		setCmdParamInt("PORT",CameraCfg.AlarmEmail.port);
		setCmdParamInt("SSL",CameraCfg.AlarmEmail.ssl);
		setCmdParamInt("AUTH",CameraCfg.AlarmEmail.auth);
		setCmdParam("USERNAME",CameraCfg.AlarmEmail.username);	
		setCmdParam("PASSWORD",CameraCfg.AlarmEmail.password);
		setCmdParam("SENDER",CameraCfg.AlarmEmail.sender);
		setCmdParam("RECEIVER1",CameraCfg.AlarmEmail.receiver1);	
		setCmdParam("RECEIVER2",CameraCfg.AlarmEmail.receiver2);	
		setCmdParam("RECEIVER3",CameraCfg.AlarmEmail.receiver3);
		setCmdParam("SUBJECT",CameraCfg.AlarmEmail.subject);
		setCmdParam("MESSAGE",CameraCfg.AlarmEmail.message);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.AlarmEmail.isValid=false;
			return false;
		}

		return true;
	}


	//////////////////command:UserList	
	public boolean cmd_getUserList()
	{
		int id[] = new int[1];
		String str="";
		int ret=-1,i=0;

		// NUM gives the number of accounts to read; NUM=0 yields an empty list with isValid true.
		CameraCfg.UserList.isValid=false;
		setCmdToken(CMD_GET_USER_LIST,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("NUM",id))
			return false;
		CameraCfg.UserList.userCnt=id[0];

		// The list is emptied before refilling, so a failure partway leaves only the accounts read
		// so far, with isValid false.
		CameraCfg.UserList.user.clear();
		for(i=0;i<CameraCfg.UserList.userCnt;i++)
		{
			String username="",password="";
			CmdStruct_User oneuser;
			
			// Keys are numbered from 0, for example USERNAME0, PASSWORD0, USERNAME1, PASSWORD1 for
			// NUM=2.
			str=getParamStr("USERNAME"+String.valueOf(i));
			if(str==null)
				return false;
			username=str;
			
			str=getParamStr("PASSWORD"+String.valueOf(i));
			if(str==null)
				return false;
			password=str;
			
			oneuser=new CmdStruct_User();
			oneuser.password=password;
			oneuser.username=username;
			
			CameraCfg.UserList.user.add(oneuser);
		}


		CameraCfg.UserList.isValid=true;
		return true;
	}

	public boolean cmd_editUser(String username,String password)
	{
		int ret=-1;

		// Requires a successful cmd_getUserList, but does not check that username is in the list
		// or update the list afterwards.
		if(!CameraCfg.UserList.isValid)
			return false;

		setCmdToken(CMD_EDIT_USER,true,2);		
		setCmdParam("USERNAME",username);
		setCmdParam("PASSWORD",password);

		ret=IssueCmd();
		if(ret<0)
			return false;

		return true;
	}

	public boolean cmd_addUser(String username,String password)
	{
		int ret=-1;

		// Same rules as cmd_editUser: needs a valid user list, and the new account appears only
		// after the next cmd_getUserList.
		if(!CameraCfg.UserList.isValid)
			return false;

		setCmdToken(CMD_ADD_USER,true,2);		
		setCmdParam("USERNAME",username);
		setCmdParam("PASSWORD",password);

		ret=IssueCmd();
		if(ret<0)
			return false;

		return true;
	}

	public boolean cmd_deleteUser(String username)
	{
		int ret=-1;

		// Sends one USERNAME parameter; the local list is left unchanged.
		if(!CameraCfg.UserList.isValid)
			return false;

		setCmdToken(CMD_DELETE_USER,true,1);		
		setCmdParam("USERNAME",username);

		ret=IssueCmd();
		if(ret<0)
			return false;

		return true;
	}

	//////////////////command:wlanTestStart
	public boolean cmd_startWifiLinkTest()
	{
		int ret=-1;

		// Only starts the test; it sends no parameters and needs no prior get.
		setCmdToken(CMD_WIFI_LINK_TEST,true,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		return true;
	}

	//////////////////command:getWlanTestStatus
	public int cmd_getWifiLinkTestResult()
	{
		int ret=-1;

		// Returns the negative IssueCmd code on failure and 1 otherwise. The reply is not parsed
		// here, but its lines stay in CmdRawParamList for the caller until the next command.
		setCmdToken(CMD_WIFI_LINK_TEST_RESULT,true,0);
		ret=IssueCmd();
		if(ret<0)
			return ret;

		return 1;
	}

	//////////////////command:WlanStatus
	public boolean cmd_getWifiLinkStatus()
	{
		String str="";
		int id[] = new int[1];
		int ret=-1;

		// LINK is parsed as an integer; SSID and MODE are required text.
		CameraCfg.WifiLinkStatus.isValid=false;
		setCmdToken(CMD_GET_WIFI_LINK_STATUS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("LINK",id))
			return false;
		CameraCfg.WifiLinkStatus.linked=id[0];

		str=getParamStr("SSID");
		if(str==null)
			return false;
		CameraCfg.WifiLinkStatus.ssid=str;

		str=getParamStr("MODE");
		if(str==null)
			return false;
		CameraCfg.WifiLinkStatus.mode=str;

		CameraCfg.WifiLinkStatus.isValid=true;
		return true;
	}

	//////////////////command:getWifiParams
	public boolean cmd_getWifiParams()
	{
		String str="";
		int id[] = new int[1];
		int ret=-1;

		// Ten values are read; WEPKEY and WPAKEY are required even if empty, since an empty value
		// still counts as found.
		CameraCfg.WifiParam.isValid=false;
		setCmdToken(CMD_GET_WIFI_PARAMS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.WifiParam.enabled=id[0];

		str=getParamStr("SSID");
		if(str==null)
			return false;
		CameraCfg.WifiParam.ssid=str;

		str=getParamStr("MODE");
		if(str==null)
			return false;
		CameraCfg.WifiParam.mode=str;

		str=getParamStr("SECURITY");
		if(str==null)
			return false;
		CameraCfg.WifiParam.security=str;

		str=getParamStr("ENCRYPTION");
		if(str==null)
			return false;
		CameraCfg.WifiParam.encrypt=str;

		str=getParamStr("AUTHTYPE");
		if(str==null)
			return false;
		CameraCfg.WifiParam.authType=str;

		str=getParamStr("KEYTYPE");
		if(str==null)
			return false;
		CameraCfg.WifiParam.keyType=str;

		if(!getParamInt("WEPIDX",id))
			return false;
		CameraCfg.WifiParam.wepidx=id[0];

		str=getParamStr("WEPKEY");
		if(str==null)
			return false;
		CameraCfg.WifiParam.wepKey=str;

		str=getParamStr("WPAKEY");
		if(str==null)
			return false;
		CameraCfg.WifiParam.wpaKey=str;

		CameraCfg.WifiParam.isValid=true;
		return true;
	}

	///////////////////////command:setWifiParams
	public boolean cmd_setWifiParams()
	{
		int ret=-1;

		if(!CameraCfg.WifiParam.isValid)
			return false;

		// Ten parameters are sent, so any caller edits to the structure, keys included, go out in
		// this request.
		setCmdToken(CMD_SET_WIFI_PARAMS,true,10);

		setCmdParamInt("ENABLE",CameraCfg.WifiParam.enabled);
		setCmdParam("SSID",CameraCfg.WifiParam.ssid);
		setCmdParam("MODE",CameraCfg.WifiParam.mode);
		setCmdParam("SECURITY",CameraCfg.WifiParam.security);
		setCmdParam("ENCRYPTION",CameraCfg.WifiParam.encrypt);
		setCmdParam("AUTHTYPE",CameraCfg.WifiParam.authType);
		setCmdParam("KEYTYPE",CameraCfg.WifiParam.keyType);
		setCmdParamInt("WEPIDX",CameraCfg.WifiParam.wepidx);
		setCmdParam("WEPKEY",CameraCfg.WifiParam.wepKey);
		setCmdParam("WPAKEY",CameraCfg.WifiParam.wpaKey);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.WifiParam.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:scan wlan
	//cmd:wlanScan
	public boolean cmd_scanWifi()
	{
		int ret=-1;

		// Only starts the scan; cmd_scanWifiResult fetches the list with a separate request.
		setCmdToken(CMD_SCAN_WIFI,true,0);		
		ret=IssueCmd();
		if(ret<0)
			return false;

		return true;
	}

	//cmd:getWlanList
	public int cmd_scanWifiResult()
	{
		// Returns the negative IssueCmd code if the request fails, 0 if a key is missing, and
		// otherwise the number of access points. NUM=0 also returns 0, but with isValid true, so
		// callers tell the cases apart through isValid.
		String str="";
		int id[] = new int[1];
		int ret=-1,i=0,idx=0;
		String ssid="",mode="",auth="",encrypt="";
		int signal=0;
		CmdStruct_WifiEntry WifiEntry;

		CameraCfg.WifiList.isValid=false;
		setCmdToken(CMD_SCAN_WIFI_RESULT,false,0);
		ret=IssueCmd();
		if(ret<0)
			return ret;

		// A missing NUM leaves cnt at its earlier value and returns 0.
		if(!getParamInt("NUM",id))
			return 0;
		CameraCfg.WifiList.cnt=id[0];

		CameraCfg.WifiList.WifiAP.clear();
		for(i=0;i<CameraCfg.WifiList.cnt;i++)
		{
			ssid="";mode="";auth="";encrypt="";
			signal=0;
			// Each entry needs ESSIDi, MODEi, QUALITYi, AUTHi and ENCRYPTi; a missing one returns
			// 0 with only earlier entries kept.
			str=getParamStr("ESSID"+String.valueOf(i));
			if(str==null)
				return 0;
			ssid=str;

			str=getParamStr("MODE"+String.valueOf(i));
			if(str==null)
				return 0;
			mode=str;

			if(!getParamInt("QUALITY"+String.valueOf(i),id))
				return 0;
			signal=id[0];

			str=getParamStr("AUTH"+String.valueOf(i));
			if(str==null)
				return 0;
			auth=str;

			str=getParamStr("ENCRYPT"+String.valueOf(i));
			if(str==null)
				return 0;
			encrypt=str;

			WifiEntry=new CmdStruct_WifiEntry();
			WifiEntry.ssid=ssid;			
			WifiEntry.mode=mode;			
			WifiEntry.signal=signal;			
			WifiEntry.auth=auth;			
			WifiEntry.encrypt=encrypt;			

			// keep the list sorted by signal, strongest first
			for(idx=0;idx<i;idx++)
			{
				// Finds the first stored entry with a weaker signal. Worked order: signals 40, 70,
				// 55 arrive. 40 goes to index 0; 70 beats 40 and goes to index 0, giving [70,40];
				// 55 does not beat 70 but beats 40, so it goes to index 1, giving [70,55,40].
				// Equal signals are placed after the ones already stored.
				if(WifiEntry.signal>CameraCfg.WifiList.WifiAP.get(idx).signal)
					break;
			}
			// idx ranges up to i, which is the current list size, because every earlier pass added
			// exactly one entry.
			CameraCfg.WifiList.WifiAP.add(idx,WifiEntry);
		}

		CameraCfg.WifiList.isValid=true;
		return CameraCfg.WifiList.cnt;
	}


	public boolean cmd_WifiQuickSet(String ssid,String pass)
	{
		int ret=-1;

		// SSID and KEY are percent-encoded; no prior get is needed.
		setCmdToken(CMD_WIFI_QUICK_SET,true,2);

		setCmdParam("SSID",ssid);
		setCmdParam("KEY",pass);

		ret=IssueCmd();
		if(ret<0)
		{
			return false;
		}

		return true;
	}
	
	public int cmd_WifiQuickSetResult()
	{
		int ret=-1;

		// Like the other result queries, it returns 1 on success and leaves the reply lines for
		// the caller to inspect.
		setCmdToken(CMD_WIFI_QUICK_SET_RESULT,true,0);
		ret=IssueCmd();
		if(ret<0)
			return ret;

		return 1;
	}

	//////////////////command:resumePush
	public boolean cmd_resumePush()
	{
		int ret=-1;
		
		// No parameters and no isValid check; success only means the camera replied "000 Success".
		setCmdToken(CMD_RESUME_PUSH,true,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		else
			return true;		
	}

	//////////////////command:format sd
	public boolean cmd_startSDFormat()
	{
		int ret=-1;
		
		// Starts the format; cmd_getSDFormatResult is polled separately.
		setCmdToken(CMD_SD_FORMAT,true,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		else
			return true;
	}

	public int cmd_getSDFormatResult()
	{
		int ret=-1;
		
		// The return value only says whether the query succeeded; the format status stays unparsed
		// in CmdRawParamList.
		setCmdToken(CMD_SD_FORMAT_RESULT,false,0);
		ret=IssueCmd();
		if(ret<0)
			return ret;

		return 1;
	}
	
	//////////////////command:StorageFileList
	public boolean cmd_getStorageFileList()
	{
		String str="";
		int ret=-1;
		int i = 0;

		// The old names are dropped before the request, so a failed call leaves an empty list with
		// isValid false.
		CameraCfg.StorageFileList.isValid=false;
		CameraCfg.StorageFileList.mStorageFileList.clear();
		setCmdToken(CMD_GET_STORAGE_FILE_LIST,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		
		while(i < CmdRawParamList.size())
		{
			str=CmdRawParamList.get(i);
			// Any line containing NAME matches, not only lines that start with it, and every line
			// of the reply is scanned, status lines included.
			if(str != null && str.contains("NAME")) {
				// The name is everything after the first "="; for "NAME0=a.jpg" that is "a.jpg". A
				// matching line with no "=" gives index -1, so the whole line is stored.
				int eqIdx = str.indexOf("=");
				CameraCfg.StorageFileList.mStorageFileList.add(str.substring(eqIdx + 1));
				// the line following a NAME entry is skipped
				i++;
			}

			i++;
		}

		CameraCfg.StorageFileList.isValid=true;
		return true;
	}


	public boolean cmd_deleteStorageFiles()
	{
		int ret=-1,i=0;
		int cnt = CameraCfg.StorageFileList.mStorageFileList.size();

		// Requires a successful cmd_getStorageFileList; the size taken just above only matters
		// once this check passes.
		if(!CameraCfg.StorageFileList.isValid)
			return false;

		// One FILENAMEi parameter per list entry. For example, ["a.jpg","b.jpg"] gives
		// "deleteStorageFiles?FILENAME0=a.jpg&FILENAME1=b.jpg". An empty list sends the command
		// with no parameters.
		setCmdToken(CMD_DELETE_STORAGE_FILE_LIST,true,cnt);
		while(i<cnt)
		{
			setCmdParam("FILENAME"+String.valueOf(i),CameraCfg.StorageFileList.mStorageFileList.get(i));
			i++;
		}

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.StorageFileList.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:StorageFileCount
	public boolean cmd_getStorageFileCount()
	{
		int id[]=new int[1];
		int ret=-1;

		CameraCfg.StorageFileCount.isValid=false;
		// NUM is required and parsed as an integer.
		setCmdToken(CMD_GET_STORAGE_FILE_COUNT,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("NUM",id))
			return false;

		CameraCfg.StorageFileCount.count=id[0];
		CameraCfg.StorageFileCount.isValid=true;
		return true;
	}
	
	//////////////////command:LightStatus
	public boolean cmd_getLightStatus()
	{
		int id[]=new int[1];
		int ret=-1;

		// LIGHT is the single required value.
		CameraCfg.LightStatus.isValid=false;
		setCmdToken(CMD_GET_LIGHT_STAT,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("LIGHT",id))
			return false;

		CameraCfg.LightStatus.status=id[0];
		CameraCfg.LightStatus.isValid=true;
		return true;
	}
	
	public boolean cmd_setLightStatus()
	{
		int ret=-1;
		
		if(!CameraCfg.LightStatus.isValid)
			return false;
		
		// Sends the one LIGHT value from the last successful get, possibly changed by the caller.
		setCmdToken(CMD_SET_LIGHT_STAT,true,1);
		
		setCmdParamInt("LIGHT",CameraCfg.LightStatus.status);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.LightStatus.isValid=false;
			return false;
		}

		return true;
	}	
	
	
	//////////////////command:Temperature
	public boolean cmd_getTemperature()
	{
		int id[]=new int[1];
		int ret=-1;

		// TEMPERATURE must be an integer; a decimal such as "21.5" fails getParamInt.
		CameraCfg.Temperature.isValid=false;
		setCmdToken(CMD_GET_TEMPERATURE,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("TEMPERATURE",id))
			return false;

		CameraCfg.Temperature.temperature=id[0];
		CameraCfg.Temperature.isValid=true;
		return true;
	}
	
	//////////////////command:MusicStatus
	public boolean cmd_getMusicStatus()
	{
		int id[]=new int[1];
		int ret=-1;
		String str="";

		// STATUS and NAME are both required; an empty NAME gives an empty songName.
		CameraCfg.MusicStatus.isValid=false;
		setCmdToken(CMD_GET_MUSIC_STAT,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("STATUS",id))
			return false;

		CameraCfg.MusicStatus.playing=id[0];
		
		str=getParamStr("NAME");
		if(str==null)
			return false;
		CameraCfg.MusicStatus.songName=str;
		
		CameraCfg.MusicStatus.isValid=true;
		return true;
	}
	
	public boolean cmd_setMusicPlay()
	{
		int ret=-1;
		
		// The four music controls share one rule: they need a valid music status and send no
		// parameters. A failure clears isValid, so the next control needs a fresh
		// cmd_getMusicStatus.
		if(!CameraCfg.MusicStatus.isValid)
			return false;
		
		setCmdToken(CMD_SET_MUSIC_PLAY,true,0);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.MusicStatus.isValid=false;
			return false;
		}

		return true;
	}
	
	public boolean cmd_setMusicStop()
	{
		int ret=-1;
		
		// Same rule as cmd_setMusicPlay.
		if(!CameraCfg.MusicStatus.isValid)
			return false;
		
		setCmdToken(CMD_SET_MUSIC_STOP,true,0);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.MusicStatus.isValid=false;
			return false;
		}

		return true;
	}
	
	public boolean cmd_setMusicPrev()
	{
		int ret=-1;
		
		// Same rule as cmd_setMusicPlay.
		if(!CameraCfg.MusicStatus.isValid)
			return false;
		
		setCmdToken(CMD_SET_MUSIC_PREV,true,0);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.MusicStatus.isValid=false;
			return false;
		}

		return true;
	}
	
	public boolean cmd_setMusicNext()
	{
		int ret=-1;
		
		// Same rule as cmd_setMusicPlay.
		if(!CameraCfg.MusicStatus.isValid)
			return false;
		
		setCmdToken(CMD_SET_MUSIC_NEXT,true,0);

		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.MusicStatus.isValid=false;
			return false;
		}

		return true;
	}

	//////////////////command:SysFeature
	public boolean cmd_getSysFeature()
	{
		int id[]=new int[1];
		int ret=-1;

		// Nine keys are required; the four that follow are optional.
		CameraCfg.SysFeature.isValid=false;
		setCmdToken(CMD_GET_SYSTEM_FEATURE,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("SPEAKER",id))
			return false;
		CameraCfg.SysFeature.speaker=id[0];

		if(!getParamInt("EXTIO",id))
			return false;
		CameraCfg.SysFeature.extio=id[0];

		if(!getParamInt("IRLED",id))
			return false;
		CameraCfg.SysFeature.irled=id[0];

		if(!getParamInt("IRCUT",id))
			return false;
		CameraCfg.SysFeature.ircut=id[0];

		if(!getParamInt("PANTILT",id))
			return false;
		CameraCfg.SysFeature.pantilt=id[0];

		if(!getParamInt("WLAN",id))
			return false;
		CameraCfg.SysFeature.wlan=id[0];

		if(!getParamInt("PPPOE",id))
			return false;
		CameraCfg.SysFeature.pppoe=id[0];

		if(!getParamInt("PPP",id))
			return false;
		CameraCfg.SysFeature.ppp=id[0];

		if(!getParamInt("SDSLOT",id))
			return false;
		CameraCfg.SysFeature.sdslot=id[0];
		
		// A missing or unparsable key gives 0 instead of a failure, so replies without these keys
		// still succeed.
		if(!getParamInt("LIGHT",id))
			CameraCfg.SysFeature.elight=0;	
		else
			CameraCfg.SysFeature.elight=id[0];
		
		if(!getParamInt("TEMPERATURE",id))
			CameraCfg.SysFeature.tsensor=0;	
		else
			CameraCfg.SysFeature.tsensor=id[0];
		
		if(!getParamInt("VAD",id))
			CameraCfg.SysFeature.voicedetector=0;	
		else
			CameraCfg.SysFeature.voicedetector=id[0];
		
		if(!getParamInt("MP3PLAYER",id))
			CameraCfg.SysFeature.mp3player=0;	
		else
			CameraCfg.SysFeature.mp3player=id[0];

		CameraCfg.SysFeature.isValid=true;
		return true;
	}


	//////////////////command:PowerLed
	public boolean cmd_getPowerLed()
	{
		int id[]=new int[1];
		int ret=-1;

		// ENABLE is the single value for the LED.
		CameraCfg.PowerLed.isValid=false;
		setCmdToken(CMD_GET_POWER_LED,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;

		CameraCfg.PowerLed.led_on=id[0];
		CameraCfg.PowerLed.isValid=true;
		return true;
	}
	
	public boolean cmd_setPowerLed()
	{
		int ret=-1;
		
		if(!CameraCfg.PowerLed.isValid)
			return false;
		
		// One ENABLE parameter carries led_on.
		setCmdToken(CMD_SET_POWER_LED,true,1);
		
		setCmdParamInt("ENABLE",CameraCfg.PowerLed.led_on);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.PowerLed.isValid=false;
			return false;
		}

		return true;
	}	
	
	//////////////////command:NightVision
	public boolean cmd_getNightVision()
	{
		int id[]=new int[1];
		int ret=-1;

		// All four night-vision values are required.
		CameraCfg.NightVision.isValid=false;
		setCmdToken(CMD_GET_NIGHT_VISION,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("IRLED",id))
			return false;
		CameraCfg.NightVision.irLed=id[0];

		if(!getParamInt("BWMODE",id))
			return false;
		CameraCfg.NightVision.bwMode=id[0];

		if(!getParamInt("MOONLIGHT",id))
			return false;
		CameraCfg.NightVision.moonlight=id[0];
		
		if(!getParamInt("IRCUT",id))
			return false;
		CameraCfg.NightVision.irCut=id[0];
		CameraCfg.NightVision.isValid=true;
		return true;
	}
	
	public boolean cmd_setNightVision()
	{
		int ret=-1;
		
		if(!CameraCfg.NightVision.isValid)
			return false;
		
		// The count 4 matches the four integers queued below.
		setCmdToken(CMD_SET_NIGHT_VISION,true,4);
		
		setCmdParamInt("IRLED",CameraCfg.NightVision.irLed);
		setCmdParamInt("BWMODE",CameraCfg.NightVision.bwMode);
		setCmdParamInt("MOONLIGHT",CameraCfg.NightVision.moonlight);
		setCmdParamInt("IRCUT",CameraCfg.NightVision.irCut);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.NightVision.isValid=false;
			return false;
		}

		return true;
	}	
	
	
	//////////////////command:VoiceDetection
	public boolean cmd_getVoiceDetection()
	{
		int id[]=new int[1];
		int ret=-1;

		// ENABLE and THRESHOLD are both required.
		CameraCfg.VoiceDetection.isValid=false;
		setCmdToken(CMD_GET_VOICE_DETECTION,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.VoiceDetection.enable=id[0];

		// THRESHOLD is stored in the sensitivity field, and cmd_setVoiceDetection sends it back
		// under THRESHOLD.
		if(!getParamInt("THRESHOLD",id))
			return false;
		CameraCfg.VoiceDetection.sensitivity=id[0];

		CameraCfg.VoiceDetection.isValid=true;
		return true;
	}
	
	public boolean cmd_setVoiceDetection()
	{
		int ret=-1;
		
		if(!CameraCfg.VoiceDetection.isValid)
			return false;
		
		// Two parameters, ENABLE and THRESHOLD.
		setCmdToken(CMD_SET_VOICE_DETECTION,true,2);
		
		setCmdParamInt("ENABLE",CameraCfg.VoiceDetection.enable);
		setCmdParamInt("THRESHOLD",CameraCfg.VoiceDetection.sensitivity);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.VoiceDetection.isValid=false;
			return false;
		}

		return true;
	}	
	
	
	//////////////////command:StorageParams
	public boolean cmd_getStorageParams()
	{
		int id[]=new int[1];
		int ret=-1;
		String str="";

		// Nine values; NASPASSWORD is read as text like the others.
		CameraCfg.StorageParams.isValid=false;
		setCmdToken(CMD_GET_STORAGE_PARAMS,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.StorageParams.enable=id[0];
		
		str=getParamStr("DEVICE");
		if(str==null)
			return false;
		CameraCfg.StorageParams.device=str;
		
		str=getParamStr("NASPATH");
		if(str==null)
			return false;
		CameraCfg.StorageParams.nasPath=str;
		
		if(!getParamInt("NASAUTH",id))
			return false;
		CameraCfg.StorageParams.nasAuth=id[0];
		
		str=getParamStr("NASUSERNAME");
		if(str==null)
			return false;
		CameraCfg.StorageParams.nasUser=str;
		
		str=getParamStr("NASPASSWORD");
		if(str==null)
			return false;
		CameraCfg.StorageParams.nasPass=str;
		
		str=getParamStr("DIRECTORY");
		if(str==null)
			return false;
		CameraCfg.StorageParams.dirPath=str;
		
		if(!getParamInt("MAXSPACE",id))
			return false;
		CameraCfg.StorageParams.maxSpace=id[0];
		
		if(!getParamInt("MAXFILES",id))
			return false;
		CameraCfg.StorageParams.maxFiles=id[0];
		
		CameraCfg.StorageParams.isValid=true;
		return true;
	}
	
	public boolean cmd_setStorageParams()
	{
		int ret=-1;
		
		if(!CameraCfg.StorageParams.isValid)
			return false;
		
		// The count 9 matches the three integer and six text parameters queued below.
		setCmdToken(CMD_SET_STORAGE_PARAMS,true,9);
		
		setCmdParamInt("ENABLE",CameraCfg.StorageParams.enable);
		
		setCmdParam("DEVICE",CameraCfg.StorageParams.device);
		
		setCmdParam("NASPATH",CameraCfg.StorageParams.nasPath);
		
		setCmdParamInt("NASAUTH",CameraCfg.StorageParams.nasAuth);
		
		setCmdParam("NASUSERNAME",CameraCfg.StorageParams.nasUser);
		
		setCmdParam("NASPASSWORD",CameraCfg.StorageParams.nasPass);
		
		setCmdParam("DIRECTORY",CameraCfg.StorageParams.dirPath);
		
		setCmdParamInt("MAXSPACE",CameraCfg.StorageParams.maxSpace);
		
		setCmdParamInt("MAXFILES",CameraCfg.StorageParams.maxFiles);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.StorageParams.isValid=false;
			return false;
		}

		return true;
	}
	
	//////////////////command:FtpUpload
	public boolean cmd_getFtpUpload()
	{
		int id[]=new int[1];
		int ret=-1;
		String str="";

		// Nine values, three of them before SERVER, all required.
		CameraCfg.FtpUpload.isValid=false;
		setCmdToken(CMD_GET_FTP_UPLOAD,false,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.FtpUpload.enable=id[0];
		
		if(!getParamInt("SCHED",id))
			return false;
		CameraCfg.FtpUpload.sched=id[0];
		
		if(!getParamInt("SCHEDID",id))
			return false;
		CameraCfg.FtpUpload.schedid=id[0];
		
		str=getParamStr("SERVER");
		if(str==null)
			return false;
		CameraCfg.FtpUpload.servername=str;
		
		if(!getParamInt("PORT",id))
			return false;
		CameraCfg.FtpUpload.port=id[0];
		
		if(!getParamInt("AUTH",id))
			return false;
		CameraCfg.FtpUpload.auth=id[0];
		
		str=getParamStr("USERNAME");
		if(str==null)
			return false;
		CameraCfg.FtpUpload.username=str;
		
		str=getParamStr("PASSWORD");
		if(str==null)
			return false;
		CameraCfg.FtpUpload.password=str;
		
		str=getParamStr("REMOTEPATH");
		if(str==null)
			return false;
		CameraCfg.FtpUpload.remotepath=str;
		
		CameraCfg.FtpUpload.isValid=true;
		return true;
	}
	
	public boolean cmd_setFtpUpload()
	{
		int ret=-1;
		
		if(!CameraCfg.FtpUpload.isValid)
			return false;
		
		// The count 9 matches the nine calls below; text values are percent-encoded.
		setCmdToken(CMD_SET_FTP_UPLOAD,true,9);
		
		setCmdParamInt("ENABLE",CameraCfg.FtpUpload.enable);
		
		setCmdParamInt("SCHED",CameraCfg.FtpUpload.sched);
		
		setCmdParamInt("SCHEDID",CameraCfg.FtpUpload.schedid);
		
		setCmdParam("SERVER",CameraCfg.FtpUpload.servername);
		
		setCmdParamInt("PORT",CameraCfg.FtpUpload.port);
		
		setCmdParamInt("AUTH",CameraCfg.FtpUpload.auth);
		
		setCmdParam("USERNAME",CameraCfg.FtpUpload.username);
		
		setCmdParam("PASSWORD",CameraCfg.FtpUpload.password);
		
		setCmdParam("REMOTEPATH",CameraCfg.FtpUpload.remotepath);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.FtpUpload.isValid=false;
			return false;
		}

		return true;
	}	
	
	
	//////////////////command:GlobalOnOff
	public boolean cmd_getGlobalOnOff()
	{
		int id[]=new int[1];
		int ret=-1;

		// ALARM and TASK are required; ALARMDELAYTIME is optional.
		CameraCfg.GlobalOnOff.isValid=false;
		setCmdToken(CMD_GET_GLOBAL_ONOFF,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ALARM",id))
			return false;
		CameraCfg.GlobalOnOff.alarmOn=id[0];

		if(!getParamInt("TASK",id))
			return false;
		CameraCfg.GlobalOnOff.taskOn=id[0];

		// A missing delay is recorded as -1, which the set command reads as "do not send".
		if(!getParamInt("ALARMDELAYTIME",id))
			CameraCfg.GlobalOnOff.motionLength = -1;
		else
			CameraCfg.GlobalOnOff.motionLength=id[0];

		CameraCfg.GlobalOnOff.isValid=true;
		return true;
	}
	
	public boolean cmd_setGlobalOnOff()
	{
		int ret=-1;
		
		if(!CameraCfg.GlobalOnOff.isValid)
			return false;
		
		// The parameter count follows motionLength: with -1 only ALARM and TASK go out (2). With
		// 30, the request is "setGlobalOnOff?ALARM=a&TASK=t&ALARMDELAYTIME=30" (3), so the count
		// and the queued entries always agree.
		setCmdToken(CMD_SET_GLOBAL_ONOFF,true,(CameraCfg.GlobalOnOff.motionLength<0?2:3));
		
		setCmdParamInt("ALARM",CameraCfg.GlobalOnOff.alarmOn);
		setCmdParamInt("TASK",CameraCfg.GlobalOnOff.taskOn);
		if(CameraCfg.GlobalOnOff.motionLength>=0)
			setCmdParamInt("ALARMDELAYTIME",CameraCfg.GlobalOnOff.motionLength);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.GlobalOnOff.isValid=false;
			return false;
		}

		return true;
	}	
	
	
	//////////////////command:PrivacyMode
	public boolean cmd_getPrivacyMode()
	{
		int id[]=new int[1];
		int ret=-1;

		// ENABLE is the single required value.
		CameraCfg.PrivacyMode.isValid=false;
		setCmdToken(CMD_GET_PRIVACY_MODE,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("ENABLE",id))
			return false;

		CameraCfg.PrivacyMode.enable=id[0];
		CameraCfg.PrivacyMode.isValid=true;
		return true;
	}
	
	public boolean cmd_setPrivacyMode()
	{
		int ret=-1;
		
		if(!CameraCfg.PrivacyMode.isValid)
			return false;
		
		// Sends the one ENABLE value.
		setCmdToken(CMD_SET_PRIVACY_MODE,true,1);
		
		setCmdParamInt("ENABLE",CameraCfg.PrivacyMode.enable);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.PrivacyMode.isValid=false;
			return false;
		}

		return true;
	}
	
	
	//////////////////command:AuthMode
	public boolean cmd_getAuthMode()
	{
		int id[]=new int[1];
		int ret=-1;

		// AUTHMETHOD is the single required value.
		CameraCfg.AuthMode.isValid=false;
		setCmdToken(CMD_GET_AUTH_MODE,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;

		if(!getParamInt("AUTHMETHOD",id))
			return false;

		CameraCfg.AuthMode.auth_mode=id[0];
		CameraCfg.AuthMode.isValid=true;
		return true;
	}
	
	public boolean cmd_setAuthMode()
	{
		int ret=-1;
		
		if(!CameraCfg.AuthMode.isValid)
			return false;
		
		// Sends AUTHMETHOD from the last successful get.
		setCmdToken(CMD_SET_AUTH_MODE,true,1);
		
		setCmdParamInt("AUTHMETHOD",CameraCfg.AuthMode.auth_mode);
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.AuthMode.isValid=false;
			return false;
		}

		return true;
	}

	
	//////////////////command:DateTime
	public boolean cmd_getDateTime()
	{
		int id[]=new int[1];
		int ret=-1;

		// TIMEZONE, DAYLIGHT and SECOND are all required integers.
		CameraCfg.DateTime.isValid=false;
		setCmdToken(CMD_GET_DATE_TIME,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("TIMEZONE",id))
			return false;
		CameraCfg.DateTime.timezone=id[0];
		
		if(!getParamInt("DAYLIGHT",id))
			return false;
		CameraCfg.DateTime.daylightsaving=id[0];
		
		if(!getParamInt("SECOND",id))
			return false;
		CameraCfg.DateTime.seconds=id[0];

		CameraCfg.DateTime.isValid=true;
		return true;
	}
	
	public boolean cmd_setDateTime()
	{
		int ret=-1;
		
		if(!CameraCfg.DateTime.isValid)
			return false;
		
		// The three values are sent under the same keys they were read from.
		setCmdToken(CMD_SET_DATE_TIME,true,3);
		
		setCmdParamInt("TIMEZONE",CameraCfg.DateTime.timezone);
		
		setCmdParamInt("DAYLIGHT",CameraCfg.DateTime.daylightsaving);
		
		setCmdParamInt("SECOND",CameraCfg.DateTime.seconds);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.DateTime.isValid=false;
			return false;
		}

		return true;
	}
	
	
	//////////////////command:DateFormat
	public boolean cmd_getDateFormat()
	{
		int id[]=new int[1];
		int ret=-1;

		// FORMAT is the single required value.
		CameraCfg.DateFormat.isValid=false;
		setCmdToken(CMD_GET_DATE_FORMAT,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("FORMAT",id))
			return false;
		CameraCfg.DateFormat.format=id[0];

		CameraCfg.DateFormat.isValid=true;
		return true;
	}
	
	public boolean cmd_setDateFormat()
	{
		int ret=-1;
		
		if(!CameraCfg.DateFormat.isValid)
			return false;
		
		// Sends FORMAT from the last successful get.
		setCmdToken(CMD_SET_DATE_FORMAT,true,1);
		
		setCmdParamInt("FORMAT",CameraCfg.DateFormat.format);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.DateFormat.isValid=false;
			return false;
		}

		return true;
	}
	
	//////////////////command:Ntp
	public boolean cmd_getNtp()
	{
		int id[]=new int[1];
		int ret=-1;
		String str="";

		// ENABLE is parsed as an integer and SERVER kept as text.
		CameraCfg.Ntp.isValid=false;
		setCmdToken(CMD_GET_NTP,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("ENABLE",id))
			return false;
		CameraCfg.Ntp.enable=id[0];
		
		str=getParamStr("SERVER");
		if(str==null)
			return false;
		CameraCfg.Ntp.servername=str;

		CameraCfg.Ntp.isValid=true;
		return true;
	}
	
	public boolean cmd_setNtp()
	{
		int ret=-1;
		
		if(!CameraCfg.Ntp.isValid)
			return false;
		
		// The count 2 matches ENABLE and the percent-encoded SERVER.
		setCmdToken(CMD_SET_NTP,true,2);
		

		setCmdParamInt("ENABLE",CameraCfg.Ntp.enable);
		
		setCmdParam("SERVER",CameraCfg.Ntp.servername);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.Ntp.isValid=false;
			return false;
		}

		return true;
	}
	
	//////////////////command:DigitalIO
	public boolean cmd_getDigitalIO()
	{
		int id[]=new int[1];
		int ret=-1;

		// All four digital I/O values are required.
		CameraCfg.DigitalIO.isValid=false;
		setCmdToken(CMD_GET_DIGITAL_IO,false,0);		

		ret=IssueCmd();
		if(ret<0)
			return false;
		
		if(!getParamInt("INPUT",id))
			return false;
		CameraCfg.DigitalIO.InputOn=id[0];
		
		if(!getParamInt("INPUTACTIVE",id))
			return false;
		CameraCfg.DigitalIO.InputActive=id[0];
		
		if(!getParamInt("OUTPUT",id))
			return false;
		CameraCfg.DigitalIO.OutputOn=id[0];
		
		if(!getParamInt("OUTPUTACTIVE",id))
			return false;
		CameraCfg.DigitalIO.OutputActive=id[0];

		CameraCfg.DigitalIO.isValid=true;
		return true;
	}
	
	public boolean cmd_setDigitalIO()
	{
		int ret=-1;
		
		if(!CameraCfg.DigitalIO.isValid)
			return false;
		
		// The count 4 matches the four integers queued below.
		setCmdToken(CMD_SET_DIGITAL_IO,true,4);
		
		setCmdParamInt("INPUT",CameraCfg.DigitalIO.InputOn);
		
		setCmdParamInt("INPUTACTIVE",CameraCfg.DigitalIO.InputActive);
		
		setCmdParamInt("OUTPUT",CameraCfg.DigitalIO.OutputOn);
		
		setCmdParamInt("OUTPUTACTIVE",CameraCfg.DigitalIO.OutputActive);
		
		ret=IssueCmd();
		if(ret<0)
		{
			CameraCfg.DigitalIO.isValid=false;
			return false;
		}

		return true;
	}	
	
	//////////////////command:setDateDummy
	public boolean cmd_setDateDummy()
	{
		int ret=-1;
		
		// Sends setDate with no parameters and needs no prior get; success only means the reply
		// held "000 Success".
		setCmdToken(CMD_SET_DATE,true,0);
		ret=IssueCmd();
		if(ret<0)
			return false;
		else
			return true;
	}

}
