/*
 * Checks the evaluation request, then starts one background HandlerThread, builds the Arbitrator
 * on it, and posts every later request to it. For modes other than OnlineUS, the oral text is
 * first rewritten as JSON that carries display text and a language. Handlers made through
 * createHandler share that thread's looper, so listener callbacks and the stop and cancel tasks
 * run one at a time on the same thread. Device strings are loaded lazily into static fields shared
 * by all instances. join returns only once the thread ends, as it does after quit.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.altemex.edu.oraleval.sdk.sep15.handlers.Arbitrator;
import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSourceHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.utils.JsonUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OralEvalSDKImpl implements IOralEvalSDK, SdkController {

    private boolean newOralEvalObject = true;
    private Context context;
    private OralEvalSDKFactory.StartConfig startConfig;
    private ICallback callback;
    HandlerThread handlerThread;
    Handler handler;

	public static String serverIp = null;
	public static int serverPort = 0;
    static String macAddress, userAgent;

    /**
     * Each rejection is reported from a new thread instead of from inside the constructor. It
     * returns before any field is set, so handlerThread stays null and later stop or cancel calls
     * do nothing.
     */
    OralEvalSDKImpl(final Context context, OralEvalSDKFactory.StartConfig startConfig, final ICallback callback) {
		// While VoiceSourceHandler.instance is non-null, a new session refuses to start.
		if(VoiceSourceHandler.instance!=null) {
            new Thread(new Runnable(){
                @Override public void run() {
					callback.onError(OralEvalSDKImpl.this, new SDKError(SDKError.ErrorCategory.Device, -1002, new Throwable()), OfflineSDKError.WRONG_STATE);
				}
			}).start();
			return;
		}
        if(TextUtils.isEmpty(startConfig.getOralText())){
			new Thread(new Runnable(){
				@Override public void run() {
					callback.onError(OralEvalSDKImpl.this, new SDKError(SDKError.ErrorCategory.Device, 65527, new Throwable()), OfflineSDKError.NOERROR);
				}
			}).start();
			return;
        }

        if(startConfig.getOralEvalMode()!= OralEvalEnum.OnlineUS){
            // 非外语评测，需要传递json数据 displayText 为空 报错返回
			if(isJson(startConfig.getOralText())){
				// A null parse result is replaced by an empty model, so the check below reports
				// the missing displayText instead of failing on null.
				OralEvalModel mOralEvalModel = (OralEvalModel) JsonUtils.fromJson(startConfig.getOralText(),OralEvalModel.class);
				if (mOralEvalModel == null) {
					mOralEvalModel = new OralEvalModel();
				}
				String displayText = mOralEvalModel.getDisplayText();
				if(TextUtils.isEmpty(displayText)){
					new Thread(new Runnable(){
						@Override public void run() {
							callback.onError(OralEvalSDKImpl.this, new SDKError(SDKError.ErrorCategory.Device, 65527, new Throwable()), OfflineSDKError.NOERROR);
						}
					}).start();
					return;
				}
				// The mode's language overwrites any language the supplied JSON already carried.
				mOralEvalModel.setLanguage(startConfig.getOralEvalMode().getMode());
				startConfig.setOralText(JsonUtils.toJson(mOralEvalModel));
			}else{
				// Plain text becomes the displayText of a new model; for example, hello becomes a
				// model with displayText hello and the mode's language.
				OralEvalModel mOralEvalModel = new OralEvalModel();
				mOralEvalModel.setDisplayText(startConfig.getOralText());
				mOralEvalModel.setLanguage(startConfig.getOralEvalMode().getMode());
				startConfig.setOralText(JsonUtils.toJson(mOralEvalModel));
			}
		}
        Runtime.getRuntime().gc();
//        如果用户输入的原文刚好是一个json格式，这里将useOffline进行手动设置
        Pattern pattern = Pattern.compile("^\\{.*\\}$");
        // The whole text must start with { and end with }. Because . does not match line
        // terminators, a JSON object written over several lines does not match and keeps its
        // offline setting.
        Matcher matcher = pattern.matcher(startConfig.getOralText());
        if(matcher.matches()) {
            startConfig.set_useOfflineWhenFailedToConnectToServer(false);
        }
		this.context = context;
        this.startConfig = startConfig;
        this.callback = callback;
        // All SDK work runs on this one thread, and the posted task builds the Arbitrator there
        // instead of on the caller's thread.
        this.handlerThread = new HandlerThread("OralEvalSDK-BGT");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
		LogBuffer.SETONE(startConfig.isBufferLog());
		handler.post(new Runnable() {
            @Override public void run() {
                new Arbitrator(OralEvalSDKImpl.this);
            }
        });
	}

	/**
	 * A successful Gson parse alone is not enough, because a bare number also parses. Only text
	 * that parses and starts with { or [ counts, so " {}" with a leading space returns false.
	 */
	private static boolean isJson(String string) {
		if(TextUtils.isEmpty(string)){
			return false;
		}
		try {
			JsonParser jsonParser = new JsonParser();
			jsonParser.parse(string);
			if(string.startsWith("{")||string.startsWith("["))
				return true;
			else
				return false;
		} catch (JsonParseException e) {
			return false;
		}
	}


	@Override
	public String getServerIp() {
		return serverIp;
	}
	@Override
	public int getServerPort() {
		return serverPort;
	}
	@Override
	public String getUserAgent() {
        if(userAgent==null)
            loadDeviceInfo(context);
        return userAgent;
    }

    /**
     * Fills both shared strings at once, called by whichever getter first finds its own field
     * null. The user agent joins the brand, the model and the SDK level with no space between
     * model and level, then the package name, then the app's version name after one more space.
     */
    private static void loadDeviceInfo(Context context){
        //MacAddress
        WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifi_service.getConnectionInfo();
        macAddress = "MAC-"+ wifiinfo.getMacAddress();

        //userAgent
        userAgent = "Android 3.6.31 " + Build.BRAND + " " + Build.MODEL + Build.VERSION.SDK +" "+context.getPackageName()+" ";
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent += " " + appInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogBuffer.ONE.e("SDK", "SHOULD NOT SHOWN because we are looking for current package information", e);
        }
    }

	@Override
	public void quit() {
		// The Arbitrator instance is cleared first, so a stop or cancel task that still runs finds
		// none and does nothing. Quitting the looper drops pending messages and lets join return.
		Arbitrator.instance = null;
		handlerThread.quit();
	}

	@Override
	public String getMacAddress() {
		if(macAddress==null)
            loadDeviceInfo(context);
        return macAddress;
	}
	@Override
	public String getAppKey() {
		return "YOUR_APP_KEY";
	}
	@Override
	public ICallback getCallback() {
		return callback;
	}
	@Override
	public void join() {
		try {
			handlerThread.join();
		} catch (InterruptedException ignore) {
		}
	}
	@Override
	public Handler createHandler(String tag, final MessageListener listener) {
		// Every handler made here uses the SDK thread's looper, so messages for different
		// listeners are handled one after another and never at the same time.
		HandlerThread t = handlerThread;
		Log.i("SDK", "new  "+ tag +"handler @ t"+t.getId());
		return new Handler(t.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				listener.onMessage(msg);
			}
		};
	}
	@Override
	public Handler getHandler() {
		return handler;
	}

    @Override
    public OralEvalSDKFactory.StartConfig getStartConfig() {
        return startConfig;
    }

   /**
    * The request is posted so that it reaches the Arbitrator on the SDK thread. The instance is
    * read when the task runs, and a null instance makes the task a no-op. Exceptions from posting
    * and from handling are only logged.
    */
   @Override
    public void stop() {
       try{
        if(handlerThread!=null&&handlerThread.isAlive()){
		    handler.post(new Runnable() {
				@Override public void run() {
					try{
						if (Arbitrator.instance != null)
							Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exStop, null);
					}catch(Exception e){
						LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------",e);
					}
				}
			});
        }
       }catch (Exception e){
	   			LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------",e);
	   }
    }

    /**
     * Works like stop but sends exCancel.
     */
    @Override
    public void cancel() {
		try{
        if(handlerThread!=null&&handlerThread.isAlive()){
		    handler.post(new Runnable() {
				@Override public void run() {
					try{
						if (Arbitrator.instance != null)
							Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exCancel, null);
					}catch(Exception e){
						LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------",e);
					}
				}
			});
        }
		}catch (Exception e){
	   			LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------",e);
	   }
    }

	@Override
	public String getLog() {
		return LogBuffer.ONE.getString();
	}

	@Override
	public void setNewOralEvalObject(boolean newOralEvalObject) {
		this.newOralEvalObject = newOralEvalObject;
	}

	@Override
	public boolean isNewOralEvalObject() {
		return newOralEvalObject;
	}
}
