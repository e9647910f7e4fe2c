package cn.gardario.vad;

import android.util.Log;

public class VAD {

	/**
	 * Field initializers run before the constructor body, so init always gets 16 and 10 whatever
	 * is passed. A zero handle makes the constructor throw.
	 */
	private long handle = this.init(16, 10);

	public VAD(int sampleRate, int frameMs) throws InitException {
		if (handle == 0) {
			throw new InitException();
		}
	}

	public int processFrame(byte[] wave) {
		return this.process(handle, wave);
	}

	public void destroy() {
		this.release(handle);
	}

	static {
		Log.e("load is or not?", "yes");
		// Runs at class initialization, before the field initializer above calls native init.
		System.loadLibrary("vad");
	}

	private native long init(int sampleRate, int frameMs);
	private native int process(long handle, byte[] wave);
	private native int release(long handle);

	public static class InitException extends Exception {

	}
}
