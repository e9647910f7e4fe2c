/*
 * Static JNI bindings to the native oralEdu library, plus a mapping from native int return codes
 * to OfflineSDKError. The evaluation calls are synchronized on the class, so only one thread at a
 * time is inside any of them; the user-data compiler calls are not, and share a long handle
 * returned by initUserDataCompiler.
 */
package cn.gardario;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;

public class oralEdu {
	/**
	 * load library "oralEdu".
	 */
	static {
		// Runs once at class initialization, before any native method here can be called; if
		// loading fails it throws UnsatisfiedLinkError.
		System.loadLibrary("oralEdu");
	}

	public synchronized static native int init(String library_path,short mic_number);

	public synchronized static native int setOptionInt(int option, int value);

	public synchronized static native int setOptionString(int option,
			String value);

	public synchronized static native int start(String cacheDir,
			String customStr,String reference);

	public synchronized static native int isactive(byte[] buf, int len);

	public synchronized static native int recognize(byte[] buf, int len);

	public synchronized static native int stop();

	public synchronized static native String getResult();

	public synchronized static native int cancel();

	public synchronized static native void release();

	public static native int crcCheck(String ftc_path);

	public static native long initUserDataCompiler(String globalDir);

	public static native int compileUserData(long handle,String destDir,String customString);

	public static native void destroyUserDataCompiler(long handle);
	
	public static native String getTagsInfo(long handle);

	/**
	 * Codes 0 and 1 both map to NOERROR, and -1 through -9 each map to their matching constant;
	 * any other value, such as -100, is logged and becomes UNKNOWN.
	 */
	public static IOralEvalSDK.OfflineSDKError getError(int error) {
		IOralEvalSDK.OfflineSDKError ret;
		switch (error) {
		case 0:
		case 1: {
			ret = IOralEvalSDK.OfflineSDKError.NOERROR;
			break;
		}
		case -1: {
			ret = IOralEvalSDK.OfflineSDKError.UNKNOWN;
			break;
		}
		case -2: {
			ret = IOralEvalSDK.OfflineSDKError.WRONG_STATE;
			break;
		}
		case -3: {
			ret = IOralEvalSDK.OfflineSDKError.WRONG_REFERENCE;
			break;
		}
		case -4: {
			ret = IOralEvalSDK.OfflineSDKError.WRONG_DATA;
			break;
		}
		case -5: {
			ret = IOralEvalSDK.OfflineSDKError.OUT_OF_MEMORY;
			break;
		}
		case -6: {
			ret = IOralEvalSDK.OfflineSDKError.OUT_OF_VOC;
			break;
		}
		case -7: {
			ret = IOralEvalSDK.OfflineSDKError.TEXT_TOO_LONG;
			break;
		}
		case -8: {
			ret = IOralEvalSDK.OfflineSDKError.TEXT_EMPTY;
			break;
		}
		case -9: {
			ret = IOralEvalSDK.OfflineSDKError.EXPIR;
			break;
		}
		default:
			Log.e("OralEdu-NativeWrapper", "unknown code " + error);
			ret = IOralEvalSDK.OfflineSDKError.UNKNOWN;
		}
		return ret;
	}

}
