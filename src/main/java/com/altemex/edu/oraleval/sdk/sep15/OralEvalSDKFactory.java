/*
 * Holds the settings for one oral evaluation (StartConfig), prepares an offline model on the
 * device and hands out the evaluation object. initOfflineSDK copies model chunks from the app's
 * assets into a working directory, joins them into a zip archive and unpacks it there. It then
 * starts the native oralEdu engine on that directory, recording the directory in
 * OFFLINE_SDK_WORKING_DIR. A version marker file in the directory lets later calls skip the copy
 * and go straight to the native init. start checks its arguments and then either returns the
 * stored static instance or builds a new OralEvalSDKImpl from the config and callback.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.oralEdu;

import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSourceHandler;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class OralEvalSDKFactory {
	public static final String SDK_VERSION = "3.6.31";
	static final String TAG = "OralEvalSDKFactory";
    /**
     * Mutable settings for one evaluation. getServiceType derives the service string sent onward
     * from serviceType and the score coefficient rather than returning the stored text as is.
     */
    public static class StartConfig{
    	public boolean isVadEnable() {
			return vadEnable;
		}

		public void setVadEnable(boolean vadEnable) {
			this.vadEnable = vadEnable;
		}


		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public OralEvalEnum getOralEvalMode() {
			return oralEvalMode;
		}

		public void setOralEvalMode(OralEvalEnum useOralEvalMode) {
			this.oralEvalMode = useOralEvalMode;
		}

		public String getOnline_ip() {
			return online_ip;
		}

		public void setOnline_ip(String online_ip) {
			this.online_ip = online_ip;
		}

		public String getHost_ip() {
			return host_ip;
		}

		public void setHost_ip(String host_ip) {
			this.host_ip = host_ip;
		}

		public int getSocket_timeout() {
			return socket_timeout;
		}

		public void setSocket_timeout(int socket_timeout) {
			this.socket_timeout = socket_timeout;
		}

		private String uid;
		private boolean vadEnable;
    	private int vadBeforeMs;
		private int vadAfterMs;
		
		private String oralText;
		private String serviceType;
		private int socket_timeout=0;
		private int connectTimeout;
		private int autoStopTimeout;
		private InputStream audioStream;
		private boolean mp3Audio=false;
		private boolean reTry=false;
		/**
		 * Only stored and copied by StartConfig; nothing else in the shown code reads it.
		 */
		private boolean _useOfflineWhenFailedToConnectToServer;
		private boolean asyncRecognize=false;
		private String online_ip;
		private String host_ip;
		/**
		 * Defaults to OnlineUS when no mode is set, including in every constructor.
		 */
		private OralEvalEnum oralEvalMode=OralEvalEnum.OnlineUS;
		/**
		 * Score coefficient; exactly 1.0 means getServiceType appends no OUT_SCORE_COEFFICIENT
		 * entry.
		 */
		private float _scoreAdjuest=1.0f;
		private boolean bufferLog=false;
		private boolean volumeReport=true;
		
		public boolean isBufferLog() {
			return bufferLog;
		}

		public void setBufferLog(boolean bufferLog) {
			this.bufferLog = bufferLog;
		}

		public float getScoreAdjuest() {
			return _scoreAdjuest;
		}

		public void setScoreAdjuest(float scoreAdjuest) {
			this._scoreAdjuest = scoreAdjuest;
		}
		/**
		 * Copies field by field, and audioStream is the same stream object, so both configs read
		 * from one shared stream. Fields not assigned here (reTry, online_ip, host_ip,
		 * oralEvalMode, socket_timeout, volumeReport) take their declared defaults in the new
		 * object, not the source's values.
		 */
		StartConfig(StartConfig copy){
			this.uid=copy.uid;
			this.vadEnable=copy.vadEnable;
			this.vadBeforeMs=copy.vadBeforeMs;
			this.vadAfterMs=copy.vadAfterMs;
			
			this.oralText=copy.oralText;
			this.serviceType=copy.serviceType;
			this.connectTimeout=copy.connectTimeout;
			this.autoStopTimeout=copy.autoStopTimeout;
			this.audioStream=copy.audioStream;
			this.mp3Audio = copy.mp3Audio;
			this._useOfflineWhenFailedToConnectToServer=copy._useOfflineWhenFailedToConnectToServer;
			this._scoreAdjuest=copy._scoreAdjuest;
			this.bufferLog=copy.bufferLog;
			this.asyncRecognize=copy.asyncRecognize;
		}

		public boolean isMp3Audio() {
			return mp3Audio;
		}

		public void setMp3Audio(boolean mp3Audio) {
			this.mp3Audio = mp3Audio;
		}

		public boolean isReTry() {
			return reTry;
		}

		public void setReTry(boolean reTry) {
			this.reTry = reTry;
		}

		public boolean isAsyncRecognize() {
			return asyncRecognize;
		}

		public void setAsyncRecognize(boolean asyncRecognize) {
			this.asyncRecognize = asyncRecognize;
		}

		public boolean is_useOfflineWhenFailedToConnectToServer() {
			return _useOfflineWhenFailedToConnectToServer;
		}

		public void set_useOfflineWhenFailedToConnectToServer(
				boolean useOfflineWhenFailedToConnectToServer) {
			_useOfflineWhenFailedToConnectToServer = useOfflineWhenFailedToConnectToServer;
		}

		/**
		 * 
		 * @param oralText
		 * 文本数据
		 */
    	public StartConfig(String oralText ){
    		// Defaults for a text-only config: service "A", a 1000 connect timeout and 2000 ms of
    		// voice-activity time before and after speech. No audio stream is set.
    		this.serviceType="A";
    		this.connectTimeout=1000;
    		this.oralText=oralText;
			vadBeforeMs=2000;
			vadAfterMs=2000;
			_useOfflineWhenFailedToConnectToServer=false;
    	}
		
    	/**
    	 * 从文件读取音频
    	 * @param oralText
    	 * 文本数据
    	 * @param path
    	 * 音频文件路径
    	 * @throws IOException
    	 */
    	public StartConfig(String oralText ,String path) throws IOException{
    		this.serviceType="A";
    		this.connectTimeout=1000;
    		this.oralText=oralText;
			vadBeforeMs=2000;
			vadAfterMs=2000;
			_useOfflineWhenFailedToConnectToServer=false;
			// Opening here throws FileNotFoundException (an IOException) when the path is missing,
			// so no config is built. The config keeps the open stream, and nothing in this class
			// closes it.
			audioStream=new FileInputStream(path); 
    	}
    	
    	/**
    	 * Unlike the other two constructors, this one leaves vadBeforeMs and vadAfterMs at 0 and
    	 * sets no service default, so a null serviceType stays null until getServiceType replaces
    	 * it.
    	 */
    	public StartConfig(String oralText, String serviceType,
    			int connectTimeout, int autoStopTimeout,
    			InputStream audioStream, boolean isMp3File,boolean useOfflineWhenFailedToConnectToServer) {
    		this.oralText = oralText;
    		this.serviceType = serviceType;
    		this.connectTimeout = connectTimeout;
    		this.autoStopTimeout = autoStopTimeout;
    		this.audioStream = audioStream;
    		this.mp3Audio=isMp3File;
    		this._useOfflineWhenFailedToConnectToServer=useOfflineWhenFailedToConnectToServer;
		}

		public int getVadBeforeMs() {
			return vadBeforeMs;
		}

		public void setVadBeforeMs(int vadBeforeMs) {
			this.vadBeforeMs = vadBeforeMs;
		}

		public int getVadAfterMs() {
			return vadAfterMs;
		}

		public void setVadAfterMs(int vadAfterMs) {
			this.vadAfterMs = vadAfterMs;
		}

		public String getOralText() {
			return oralText;
		}

		public String getServiceType() {
			// With coefficient 1.0 the stored value is returned untouched, possibly null. Example
			// with 0.8 and "C": the length is at most 30, so the result is the full "C,1,..."
			// string from getServiceParametersByMode followed by "#OUT_SCORE_COEFFICIENT=0.8".
			if(_scoreAdjuest!=1.0f){
	    		// Writes "A" back into the field, so this getter changes the config when it runs.
	    		if(serviceType==null){
					serviceType="A";
				}
				// Strings longer than 30 characters are treated as full parameter strings and are
				// not expanded. One that already names OUT_SCORE_COEFFICIENT keeps its own value,
				// and the scoreAdjuest setting is dropped with a warning.
				if(serviceType.length()>30){
					if(serviceType.contains("OUT_SCORE_COEFFICIENT")){
						Log.w(TAG, "igonre scoreAdjuest, use OUT_SCORE_COEFFICIENT in serviceType");
						return serviceType;
					}else{
						return serviceType+"#OUT_SCORE_COEFFICIENT="+String.valueOf(_scoreAdjuest);
					}
				}else{
					return getServiceParametersByMode(serviceType)+"#OUT_SCORE_COEFFICIENT="+String.valueOf(_scoreAdjuest);
				}
			}
			return serviceType;
		}
		
		/**
		 * Expands a short service name into a "name,digit,flag list" string. Names it does not
		 * match, including null, fall back to the "A" string. B and E share one list, as do G and
		 * gzedunet, and H and gzedunet_answer, and each pair echoes the name that was passed in.
		 */
		private static String getServiceParametersByMode(String serviceType)
		{
			String usingServiceType=serviceType;
			if(usingServiceType==null){
				usingServiceType="A";
			}
			if(usingServiceType.equals("enstar")){
				return "enstar,1,IN_ACCENT#OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_PHONE_ACCENT#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			}
			else if(usingServiceType.equals("B")
					|| usingServiceType.equals("E")){
				return usingServiceType+",1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			}
			else if(usingServiceType.equals("C")){
				return "C,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_TOTAL_SCORE";
			}
			else if(usingServiceType.equals("D")){
				return "D,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_PHONE_SCORE";
			}
			else if(usingServiceType.equals("gzedunet")
					|| usingServiceType.equals("G")){
				return usingServiceType+",1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			}
			else if(usingServiceType.equals("gzedunet_answer")
					|| usingServiceType.equals("H")){
				return usingServiceType+",2,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS";
			}else{
				return "A,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			}
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public int getAutoStopTimeout() {
			return autoStopTimeout;
		}

		public InputStream getAudioStream() {
			return audioStream;
		}

		public void setOralText(String oralText) {
			this.oralText = oralText;
		}

		public void setServiceType(String serviceType) {
			this.serviceType = serviceType;
		}

		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public void setAutoStopTimeout(int autoStopTimeout) {
			this.autoStopTimeout = autoStopTimeout;
		}

		public void setAudioStream(InputStream audioStream) {
			this.audioStream = audioStream;
		}
		
		public void setVolumeReport(boolean volumeReport) {
			this.volumeReport = volumeReport;
		}
		
		public boolean getVolumeReport() {
			return this.volumeReport;
		}
		
		
    }
    
    /**
     * Set by initOfflineSDK just before the native init on both paths, so it holds the directory
     * even when that init reports an error.
     */
    public static String OFFLINE_SDK_WORKING_DIR;
    
    /**
     * 
     * @param context
     * @param workDir
     * 可以为null，此时作业目录会设置为context.getExternalFilesDir(null)
     * @return
     */
    public static IOralEvalSDK.OfflineSDKError initOfflineSDK(Context context,String workDir){
    	try {
    		// An empty or null workDir uses the app's external files directory. If that call
    		// returns null, the resulting exception reaches the outer catch and UNKNOWN is
    		// returned.
    		if(TextUtils.isEmpty(workDir)){
    			File file = context.getExternalFilesDir(null);
    			workDir = file.getAbsolutePath();
    		}
        	final File dir=new File(workDir);
        	boolean needNewModel=false;
        	
			DataInputStream dataInputStream = null;
			
    		// Both values come from the asset "usc/version" as two big-endian ints: the model
    		// version and the number of chunk assets to join.
    		int ver = 0;
			int modelCount = 0;

			try { 
				dataInputStream = new DataInputStream(context.getAssets().open("usc/version"));
				ver = dataInputStream.readInt();
				modelCount = dataInputStream.readInt();	
				dataInputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "file not found", e);
				try {
					// When open() itself failed, dataInputStream is still null. The
					// NullPointerException from close is swallowed here, so a missing version
					// asset still yields WRONG_MODEL.
					dataInputStream.close();
				} catch (Exception e1) {
				}
				return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
			}
    		
        	// A file named "ver" plus the version, for example "ver5", marks a finished
        	// extraction. If it exists, copying and unzipping are skipped.
        	if(!(new File(workDir+"/ver"+ver)).exists()){
        		needNewModel=true;
        	}
        	if(!needNewModel){
        		OFFLINE_SDK_WORKING_DIR=workDir;
        		int res=oralEdu.init(workDir,(short)0);
        		return oralEdu.getError(res);
        	}

    		
			// Clears out the whole directory first, including any marker for an older version, so
			// no files from a previous model remain.
			deleteFolder(dir);
			dir.mkdirs();
			File createdFile = new File(dir, "model.zip");
			FileOutputStream localFileOutputStream;
			try {
				localFileOutputStream = new FileOutputStream(createdFile);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "creating model.zip", e);
				return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
			}
			byte[] buffer = new byte[10240];
			int byteCount = 0; 
			try {
				// Appends the chunks in index order into one file. Example: a count of 3 writes
				// usc/m0, usc/m1 and usc/m2 back to back into model.zip. A read failure or missing
				// chunk gives WRONG_MODEL, while a write failure gives CANNT_WRITE_DIR.
				for (int i = 0; i < modelCount; i++) {
					try (InputStream inputStream = context.getAssets().open(
							"usc/m" + i)) {
						while ((byteCount = inputStream.read(buffer)) != -1) {
							try {
								localFileOutputStream.write(buffer, 0, byteCount);
							} catch (IOException e) {
								Log.e(TAG, "writing model.zip", e);
								return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "reading assets", e);
				return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
			}
			finally 
			{
				try {
					// Runs on every path out of the copy loop, including the early returns, so
					// model.zip is closed before it is reopened as a ZipFile.
					localFileOutputStream.close();
				} catch (Exception e) {
				}
			}
			/* Decompress... */
			java.util.Enumeration<ZipEntry> entries;
			ZipFile zipFile = null;
			try {
				
				// The 10240-byte buffer from the copy step is reused for unpacking. Each entry is
				// written under dir using its stored name, and directory entries only create
				// folders.
				zipFile = new ZipFile(createdFile);
				entries = (java.util.Enumeration<ZipEntry>) zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File destinationFilePath = new File(dir, entry.getName());
					if (entry.isDirectory()) {
						if (!destinationFilePath.exists()) {
							destinationFilePath.mkdirs();
						}
						continue;
					}
					try (InputStream in = zipFile.getInputStream(entry);
							FileOutputStream out = new FileOutputStream(destinationFilePath)) {
						int r;
						while ((r = in.read(buffer)) != -1) {
							out.write(buffer, 0, r);
						}
					}
				}
        	}catch(ZipException e){
				Log.e(TAG, "extract model", e);
				return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
			} catch (IOException e) {
				Log.e(TAG, "extract model", e);
				return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
			} 
			finally
			{
				try {
					// zipFile is null if opening the archive failed, and the resulting exception
					// is swallowed here.
					zipFile.close();
				} catch (Exception e) {
				}
			}
        	// The marker is written only after every entry is unpacked, so an extraction that was
        	// cut short is redone from scratch on the next call.
        	new File(workDir+"/ver"+ver).createNewFile();
        	OFFLINE_SDK_WORKING_DIR=workDir;
			int res=oralEdu.init(workDir,(short)0);
			return oralEdu.getError(res);
		} catch (Exception e) {
			Log.e(TAG, "preparing offline sdk", e);
			return IOralEvalSDK.OfflineSDKError.UNKNOWN;
		}
    }
    
    /**
     * 清理离线sdk的资源
     * @param context
     */
    public static void cleanupOfflineSDK(Context context){
		// The context argument is not used; only the native engine is released.
		oralEdu.release();
    }

	/**
	 * Depth first: it empties each subdirectory before deleting it, then deletes rootFile itself.
	 * Delete results are ignored, and a missing rootFile makes listFiles return null, so nothing
	 * is removed.
	 */
	private static void deleteFolder(File rootFile) {
		File[] files = rootFile.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFolder(file);
				} else {
					file.delete();
				}
			}
		}
		rootFile.delete();
	}
    
	/**
	 * The one instance start hands out. It is static, so it stays shared across calls until start
	 * replaces it.
	 */
	private static IOralEvalSDK mIOralEvalSDK;
    /**
     * 开始评测
     * @param config
     * 配置
     * @param callback
     * 回调函数
     * @param context
     * Application的Context，不能为null
     */
    public static IOralEvalSDK  start(Context context,final StartConfig config,IOralEvalSDK.ICallback callback){
    	// Arguments are checked in the order config, callback, context, and the first null one
    	// throws IllegalArgumentException.
    	if(config==null){
    		throw new IllegalArgumentException("config can not be null");
    	}
    	if(callback==null){
    		throw new IllegalArgumentException("callback can not be null");
    	}
    	if(context==null){
    		throw new IllegalArgumentException("context can not be null");
    	}
    	// When both VoiceSourceHandler.instance and an earlier instance exist, that instance is
    	// returned flagged as not new. The config and callback passed to this call are not applied
    	// to it.
    	if(VoiceSourceHandler.instance!=null && mIOralEvalSDK!=null){
    		mIOralEvalSDK.setNewOralEvalObject(false);
    		return mIOralEvalSDK;
    	}else{
	    	// A new instance replaces the stored one and is flagged as new.
	    	mIOralEvalSDK =  new OralEvalSDKImpl(context,config, callback);
	    	mIOralEvalSDK.setNewOralEvalObject(true);
	    	return mIOralEvalSDK;
    	}
    }
    
    /**
     * 设置服务器ip及端口
     * @param serviceIP
     * @param port
     */
    public static void initServerAndPort(String serviceIP,int port)
    {
    	try {
			
    	// Both values go into static fields of OralEvalSDKImpl, so every instance shares them.
    	OralEvalSDKImpl.serverIp=serviceIP;
    	OralEvalSDKImpl.serverPort=port;
		} catch (Exception e) {
		}
    }
}
