package com.altemex.edu.oraleval.sdk.sep15;

/**
 * One oral evaluation stream. Results and errors reach ICallback, while stop, cancel and getLog
 * act on the stream itself. The singleton flag decides whether evaluation reuses one object or
 * creates a new one.
 */
public interface IOralEvalSDK {

	/**
	 * 
	 * @see SDKError 
	 * @see OfflineSDKError 
	 *
	 */
	public interface ICallback {

		/**
		 * onStart is called when new stream is created and oral evaluating is
		 * ready, onAudioData and onOpusData may be called after this callback
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param sessionId
		 *            sessionId of online session in case of oral evaluating is
		 *            from online; it's equal to 0 in case of oral evaluating is
		 *            from offline
		 */
		void onStart(IOralEvalSDK instance, int sessionId);

		/**
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param error
		 *            error code when sdk working in online mode.
		 * @param offlineError
		 *            error code when sdk working in offline mode. this code is
		 *            meaning less when sdk working in online mode
		 */

		void onError(IOralEvalSDK instance, SDKError error,
				OfflineSDKError offlineError);

		/**
		 * onStop is called when new stream ends. Could be due to call of stop
		 * API by user, or from detection of EOU (End Of Utterance).
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param result
		 *            json result string
		 * @param hasAsr
		 *            if the asr is configured
		 * @param oralEvalResult
		 *            if OralEval succeeds this is json string of result
		 * @param endReason
		 *            reason of end
		 */
		void onStop(IOralEvalSDK instance, String result, boolean hasAsr,
				String oralEvalResult, EndReason endReason);

		/**
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param volume
		 *            volume value ranges [0, 100]
		 */
		void onVolume(IOralEvalSDK instance, int volume);

		/**
		 * raw data callback include header/tail data
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param data
		 *            pushed byte array
		 * @param offset
		 *            valid data start position of data parameter
		 * @param length
		 *            length of valid data
		 */
		void onAudioData(IOralEvalSDK instance, byte[] data,
				int offset, int length);

		/**
		 * opus data callback
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param data
		 *            pushed byte array
		 * @param offset
		 *            valid data start position of data parameter
		 * @param length
		 *            length of valid data
		 */
		void onOpusData(IOralEvalSDK instance, byte[] data,
				int offset, int length);

		/**
		 * This is called when online interactive OralEvalResult is generated
		 * 
		 * @param instance
		 *            stream who called this callback
		 * @param result
		 *            json string of evaluating result
		 */
		void onAsyncResult(IOralEvalSDK instance,
				String result);

		/**
		 * This is called when oral evaluating is canceled.
		 */
		void onCancel();

		/**
		 * This is call after onCancel
		 */
		void onStartOralEval();
		

	}

	/**
	 * Codes -1 to -9 match the native return codes that oralEdu.getError translates. Unrecognised
	 * native codes become UNKNOWN rather than failing.
	 */
	enum OfflineSDKError {
		/**
		 * 没错
		 */
		NOERROR(0),
		/**
		 * 模型错误
		 */
		WRONG_MODEL(2),
		/**
		 * 缺省错误
		 */
		UNKNOWN(-1),
		/**
		 * 状态错误
		 */
		WRONG_STATE(-2),
		/**
		 * 检查资源有效性失败
		 */
		WRONG_REFERENCE(-3),
		/**
		 * 检查文件正确性失败
		 */
		WRONG_DATA(-4),
		/**
		 * 内存不足
		 */
		OUT_OF_MEMORY(-5),
		/**
		 * 超出字符表
		 */
		OUT_OF_VOC(-6),
		/**
		 * 文本长度超长
		 */
		TEXT_TOO_LONG(-7),
		/**
		 * 文本长度为空
		 */
		TEXT_EMPTY(-8),
		/**
		 * 过期失败
		 */
		EXPIR(-9),
		
		/**
		 * oralEdu.getError maps native code 1 to NOERROR, so this constant never comes from that
		 * translation.
		 */
		CANNT_WRITE_DIR(1),
		
		/**
		 * oralEdu.getError never produces this either; a native -100 is logged and becomes
		 * UNKNOWN.
		 */
		TIMEOUT(-100);

		private int _code;

		OfflineSDKError(int error) {
			_code = error;
		}

		public int getCode() {
			return _code;
		}
	}

	/**
	 * Stop oral evaluating
	 */
	void stop();

	/**
	 * Cancel oral evaluating
	 */
	void cancel();

	/**
	 * Get session log
	 * 
	 * @return SessionLog String
	 */
	String getLog();

	/**
	 * Passed to ICallback.onStop as endReason. onStop follows both an explicit stop call and
	 * detection of end of utterance.
	 */
	public enum EndReason {
		UserAction, NoVoice, VoiceEnd, InputStreamEnd
	}

	/**
	 * This is used to decide to use singleton or create new object to eval
	 * @return
	 */
	boolean isNewOralEvalObject();
	
	/**
	 * Set is new evalation object or singleton
	 * 
	 * @param isNewObject
	 */
	void setNewOralEvalObject(boolean isNewObject);
}
