package cn.gardario.vad;

import android.util.Log;

public class VAD {

	/**
	 * The native detector, set up with the given sample rate and frame length. A zero handle makes
	 * the constructor throw.
	 */
	private long handle;

	public VAD(int sampleRate, int frameMs) throws InitException {
		handle = this.init(sampleRate, frameMs);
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
		// Runs at class initialization, before the constructor calls native init.
		System.loadLibrary("vad");
	}

	private native long init(int sampleRate, int frameMs);
	private native int process(long handle, byte[] wave);
	private native int release(long handle);

	public static class InitException extends Exception {

	}
}
