/*
 * Runs one online evaluation session over a private binary protocol: an easyflow state machine
 * moves through host resolution, a non-blocking TCP connect, a start request, streaming of stored
 * Opus frames and a stop request, then reports an error or a result to Arbitrator. Each waiting
 * step posts delayed messages to a Handler obtained from the SdkController; its listener polls the
 * socket and fires the next event. OnlinePrivContext holds the socket, the partly read or written
 * buffers, the timeouts and the outcome, and both the listener and the state entry callbacks use
 * it. An eGetResult event ends streaming, and onComplete stops everything and closes the socket.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.ds.ef.EventHolder;
import au.com.ds.ef.Flow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateHolder;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.Transition;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageListener;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkController;
import com.altemex.edu.oraleval.sdk.sep15.intf.SdkEventListener;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.ProtocolAttribute;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.RequestPacket;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.ServerResponse;
import com.altemex.edu.oraleval.sdk.sep15.utils.AudioStore;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKException;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Implements SdkEventListener so the SDK can deliver eGetResult and completion; all setup happens
 * in the constructor, which starts the flow unless the context cannot be created.
 */
public class 	 OnlinePrivHandler implements SdkEventListener {
	/**
	 * Events fired by the message listener and the entry callbacks; every failure event leads
	 * straight to the stopped state, and getResult is accepted only while in sendingVoice.
	 */
	public enum OnlinePrivEvent implements EventHolder {
		dnsFailed,
		dnsOK,
		connectFailed,
		connectOK,
		startOK,
		startFailed,
		sendVoiceFailed,
		getResult,
		gotResult,
		getResultFailed,
	}

	/**
	 * States listed in the order they are reached; stopped is the only final state, and its entry
	 * callback reports to Arbitrator.
	 */
	public enum OnlinePrivState implements StateHolder {
		dnsing,
		connecting,
		starting,
		sendingVoice,
		gettingResult,
		stopped,
	}

	public  enum  ExternalEvent {
		eGetResult,
	}

	private String host;
	private int  port;
	/**
	 * Passed through to Arbitrator as the port flag when the mode is OnlineCH.
	 */
	private boolean defaultPort = false;
	/**
	 * Read from the start config. In async mode the start response also yields an online result
	 * URL, the stop packet uses a different code, and the result text is replaced by a fixed
	 * marker.
	 */
	private boolean asyncRecognize = false;

	Flow stateMachine;
	OnlinePrivContext context;
	Handler handler;
	/**
	 * Set on entering the stopped state or by onComplete; once true, queued messages are dropped
	 * and external events only take the async cancel path.
	 */
	boolean stopped = false;

	static final String TAG = "OnlinePriv";

	/**
	 * Message codes handled by the listener in the constructor; each one polls a single step and
	 * either fires an event or reposts itself.
	 */
	final static int MSG_GET_RESULT     = 1;
	final static int MSG_DNS            = 2;
	final static int MSG_CONNECT        = 3;
	final static int MSG_START          = 4;
	final static int MSG_STOP           = 5;
	final static int MSG_SEND_VOICE     = 6;
	final static int MSG_WAIT_STOP      = 7;

	/**
	 * Holds the most recently constructed handler; the constructor assigns it before anything can
	 * fail.
	 */
	public static OnlinePrivHandler instance;

	/**
	 * Poll counters, each multiplied by its poll interval to measure elapsed waiting time; nothing
	 * resets them, so one handler serves a single session.
	 */
	int dnsRetries = 0;
	int connectRetries = 0;
    int startRetries = 0;
    int stopRetries = 0;

	/**
	 * Poll intervals in milliseconds; the stop phase reuses START_POLL_MS.
	 */
	final static int DNS_POLL_MS = 50;
	final static int CONNECT_POLL_MS = 100;
	final static int START_POLL_MS = 200;
	final static int SEND_VOICE_DELAY_MS = 350;
	/**
	 * Initial start timeout, which sendStartRequest may raise. CHUNK_TIMEOUT_BASE_MS and
	 * SOCKET_TIMEOUT_MS are multipliers per ten characters of oral text, for the start timeout and
	 * the stop wait respectively.
	 */
	final static int DEFAULT_TIMEOUT_MS = 1000;
	final static int CHUNK_TIMEOUT_BASE_MS = 500;
	final static int SOCKET_TIMEOUT_MS = 1000;

	/**
	 * Codes placed in SDKError for this handler's network failures; readAndReset reuses
	 * ERROR_START_TIMEOUT and readHeaderAndPayload reuses ERROR_STOP_TIMEOUT for any read
	 * exception.
	 */
	public final static int ERROR_GENERIC = -1;
	public final static int ERROR_START   = -2;
	public final static int ERROR_SEND    = -3;
	public final static int ERROR_STOP    = -4;
	public final static int ERROR_START_TIMEOUT = -5;
	public final static int ERROR_STOP_TIMEOUT = -6;

	/**
	 * The cast accepts only ExternalEvent values; any other enum passed here throws
	 * ClassCastException.
	 */
	@Override
	public void onEvent(Enum event, HashMap values) {
		handleExternalEvent((ExternalEvent)event, values);
	}

	/**
	 * Marks voice as sent and fires getResult, which moves the flow from sendingVoice to
	 * gettingResult; the MSG_SEND_VOICE poll checks the same flag.
	 */
	public void handleExternalEvent(ExternalEvent event, HashMap values) {
        // Once the session has ended the event is ignored. In async mode Arbitrator still gets a
        // cancel carrying a network error whose message uses the connect retry count times the
        // poll interval; for example, 12 retries give "connect timeout 1200".
        if (stopped) {
            LogBuffer.ONE.i(TAG, "ignore evternal event:" + event);
			
			if(asyncRecognize) {
				String error = "connect timeout " + connectRetries * CONNECT_POLL_MS;
				SDKError sdkError = new SDKError(SDKError.ErrorCategory.Network, OnlinePrivHandler.ERROR_GENERIC,
                        new RuntimeException(error));

				HashMap errorMap = ByteUtils.singletonMap(sdkError, "error");
				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exCancel, errorMap);
			}
			
            return;
        }
		LogBuffer.ONE.i(TAG, "to handle evternal event:" + event);

		if (ExternalEvent.eGetResult.equals(event)) {
			context.setVoiceSent(true);
			context.safeTrigger(OnlinePrivEvent.getResult);
		}
		else {
			LogBuffer.ONE.w(TAG,"unhandled event:"+event);
		}
	}

	/**
	 * Sets stopped first so listener messages still queued return early, then closes the socket.
	 */
	@Override
	public void onComplete() {
		stopped = true;
		context.closeChannel();
	}

	/**
	 * Builds the message listener, the context and the flow in that order, then starts the flow in
	 * dnsing. If the context cannot be created, Arbitrator gets a Device error with code -1003 and
	 * no flow is built.
	 */
	public OnlinePrivHandler(final SdkController sdkController, String host, int portNum, boolean isDefaultPort) {

		Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());

		this.host = host;
		this.port = portNum;
		this.defaultPort = isDefaultPort;
		asyncRecognize = sdkController.getStartConfig().isAsyncRecognize();
		instance = this;

		handler = sdkController.createHandler(getClass().getSimpleName(), new MessageListener() {

			@Override
			public void onMessage(Message msg) {
				// Messages posted before the session stopped are discarded here.
				if (stopped) {
					LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
					return;
				}

				boolean ready;
				SDKError sdkError;
				// Any exception thrown while handling a message is logged and swallowed, so no
				// event fires and the session stays in its current state.
				try {
					switch (msg.what) {
						case MSG_GET_RESULT:
							context.trigger(OnlinePrivEvent.getResult);
							return;

						// DNS poll: it fails after 20 reposts, that is 21 checks about 50 ms
						// apart, roughly 1050 ms after entering dnsing.
						case MSG_DNS:
							if (context.getResolvedHost() != null) {
								context.trigger(OnlinePrivEvent.dnsOK);
							}
							else {
								if (dnsRetries >= 20) {
									context.setLastError(new SDKError(SDKError.ErrorCategory.Network, ERROR_GENERIC,
											new RuntimeException("resolve domain timeout")));
									context.trigger(OnlinePrivEvent.dnsFailed);
								}
								else {
									handler.sendEmptyMessageDelayed(MSG_DNS, DNS_POLL_MS);
									dnsRetries++;
								}
							}
							return;

						// A connect exception leaves the switch through break, which ends the
						// handling just as the returns do elsewhere.
						case MSG_CONNECT:
							ready = false;
							try {
								ready = context.completeConnect();
							}
							catch (Exception e) {
								context.setLastError(new SDKError(SDKError.ErrorCategory.Network, ERROR_GENERIC, e));
								context.trigger(OnlinePrivEvent.connectFailed);
								break;
							}

							if (ready) {
								context.trigger(OnlinePrivEvent.connectOK);
							}
							else {
								// With a configured connect timeout of 3000 ms, the poll reposts
								// while retries times 100 is below 3000. It therefore fails once
								// connectRetries reaches 30, about 3.1 s after entering
								// connecting.
								if (connectRetries * CONNECT_POLL_MS < sdkController.getStartConfig().getConnectTimeout()) {
									connectRetries++;
									handler.sendEmptyMessageDelayed(MSG_CONNECT, CONNECT_POLL_MS);
								}
								else {
									context.setLastError(new SDKError(SDKError.ErrorCategory.Network, ERROR_GENERIC,
											new RuntimeException("connect timeout " + connectRetries * CONNECT_POLL_MS)));
									context.trigger(OnlinePrivEvent.connectFailed);
								}
							}
							return;

						// Start poll: readAndReset keeps partial header and payload bytes between
						// polls, and response.complete tells whether a full reply was parsed.
						case MSG_START:
							ServerResponse response = new ServerResponse();
							sdkError = context.readAndReset(response);
							if (sdkError != null) {
								context.setLastError(sdkError);
								context.trigger(OnlinePrivEvent.startFailed);
							}
							else if (response.complete) {
								if (response.resultCode == 0) {
									context.setResultUrl(response.getPlayUrl());
									if (asyncRecognize) {
										context.setOnlineResultUrl(response.getResultUrl());
									}
									context.trigger(OnlinePrivEvent.startOK);
								}
								else if (response.resultCode == 57350) {
									context.setLastError(new SDKError(SDKError.ErrorCategory.Unknown_word, -2001,
											new RuntimeException("start response error, code:" + response.resultCode)));
									context.trigger(OnlinePrivEvent.startFailed);
								}
								else {
									context.setLastError(new SDKError(SDKError.ErrorCategory.Server, response.resultCode,
											new RuntimeException("start response error, code:" + response.resultCode)));
									context.trigger(OnlinePrivEvent.startFailed);
								}
							}
							else if (context.exceedsTimeout(startRetries * START_POLL_MS)) {
								context.setLastError(new SDKError(SDKError.ErrorCategory.Network, ERROR_START_TIMEOUT,
										new RuntimeException("start timeout in " + startRetries * START_POLL_MS)));
								context.trigger(OnlinePrivEvent.startFailed);
							}
							else {
								startRetries++;
								handler.sendEmptyMessageDelayed(MSG_START, START_POLL_MS);
							}
							return;

						// The stop reply is not read while a start poll is still queued, because
						// both read into the same header and payload buffers; the stop poll defers
						// itself by 200 ms until MSG_START is gone.
						case MSG_STOP:
							if (handler.hasMessages(MSG_START)) {
								handler.sendEmptyMessageDelayed(MSG_STOP, START_POLL_MS);
								return;
							}

							ServerResponse stopResponse = new ServerResponse();
							sdkError = context.readHeaderAndPayload(stopResponse);
							if (sdkError != null) {
								context.setLastError(sdkError);
								context.trigger(OnlinePrivEvent.getResultFailed);
								return;
							}

							if (stopResponse.complete) {
								if (stopResponse.resultCode == 0) {
									context.setResultText(stopResponse.text);

									// In async mode the parsed text is overwritten with the fixed
									// marker, so the stopped state sees a non-null result text
									// either way.
									if (asyncRecognize) {
										context.setResultText(OnlinePrivContext.ASYNC_RESULT_TEXT);
									}
									context.trigger(OnlinePrivEvent.gotResult);
								}
								else {
									context.setLastError(new SDKError(SDKError.ErrorCategory.Server, stopResponse.resultCode,
											new RuntimeException("stop response error, code:" + stopResponse.resultCode)));
									context.trigger(OnlinePrivEvent.getResultFailed);
								}
							}
							else if (context.exceedsMinWait(stopRetries * START_POLL_MS)) {
								context.setLastError(new SDKError(SDKError.ErrorCategory.Network, ERROR_STOP_TIMEOUT,
										new RuntimeException("stop timeout in " + stopRetries * START_POLL_MS)));
								context.trigger(OnlinePrivEvent.getResultFailed);
							}
							else {
								stopRetries++;
								handler.sendEmptyMessageDelayed(MSG_STOP, START_POLL_MS);
							}
							return;

						// Voice pump: sends every frame stored so far, then reposts every 350 ms
						// until voiceSent is set and getResult fires.
						case MSG_SEND_VOICE:
							sdkError = context.pumpVoiceChunks();
							if (sdkError != null) {
								context.setLastError(sdkError);
								context.trigger(OnlinePrivEvent.sendVoiceFailed);
							}
							else {
								if (context.isVoiceSent()) {
									context.trigger(OnlinePrivEvent.getResult);
								}
								else {
									handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, SEND_VOICE_DELAY_MS);
								}
							}
							return;

						// Retries the stop packet write every 200 ms until writeStopPacket reports
						// it fully sent; the MSG_STOP poll runs alongside it.
						case MSG_WAIT_STOP:
							ready = context.writeStopPacket();
							if (!ready) {
								handler.sendEmptyMessageDelayed(MSG_WAIT_STOP, START_POLL_MS);
							}

							return;

						default:
							LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
					}
				}
				catch (Exception e) {
					LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
				}
			}
		});

		try {
			context = new OnlinePrivContext(this.host, this.port);
			context.setAsyncRecognize(asyncRecognize);

			context.setFixedWaitMs(sdkController.getStartConfig().getSocket_timeout());
		}
		catch (Exception e) {
			SDKError sdkError = new SDKError(SDKError.ErrorCategory.Device, -1003, e);
			HashMap errorMap = ByteUtils.singletonMap(sdkError, "error");

			Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, errorMap);
			return;
		}

		// Nested transitions: each success event advances one state, and each failure event at any
		// level finishes in stopped.
		stateMachine = FlowBuilder.from(OnlinePrivState.dnsing).transit(new Transition[]{
				FlowBuilder.on(OnlinePrivEvent.dnsOK).to(OnlinePrivState.connecting).transit(
						FlowBuilder.on(OnlinePrivEvent.connectOK).to(OnlinePrivState.starting).transit(
								FlowBuilder.on(OnlinePrivEvent.startOK).to(OnlinePrivState.sendingVoice).transit(
										FlowBuilder.on(OnlinePrivEvent.getResult).to(OnlinePrivState.gettingResult).transit(
												FlowBuilder.on(OnlinePrivEvent.gotResult).finish(OnlinePrivState.stopped),
												FlowBuilder.on(OnlinePrivEvent.getResultFailed).finish(OnlinePrivState.stopped)
										),
										FlowBuilder.on(OnlinePrivEvent.sendVoiceFailed).finish(OnlinePrivState.stopped)
								),
								FlowBuilder.on(OnlinePrivEvent.startFailed).finish(OnlinePrivState.stopped)
						),
						FlowBuilder.on(OnlinePrivEvent.connectFailed).finish(OnlinePrivState.stopped)
				),
				FlowBuilder.on(OnlinePrivEvent.dnsFailed).finish(OnlinePrivState.stopped)
		});

		// A host that matched the address pattern is already in the map, so dnsOK can fire at
		// once; otherwise the MSG_DNS poll waits for the background resolver.
		stateMachine.whenEnter(OnlinePrivState.dnsing, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.dnsing.toString());
				if (context.getResolvedHost() != null) {
					context.trigger(OnlinePrivEvent.dnsOK);
				}
				else {
					handler.sendEmptyMessageDelayed(MSG_DNS, DNS_POLL_MS);
				}
			}
		});

		// Starts a non-blocking connect; MSG_CONNECT then polls finishConnect until it completes
		// or times out.
		stateMachine.whenEnter(OnlinePrivState.connecting, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.connecting.toString());
				SDKError sdkError = context.openChannel();
				if (sdkError != null) {
					context.setLastError(sdkError);
					context.trigger(OnlinePrivEvent.connectFailed);
				}
				else {
					handler.sendEmptyMessageDelayed(MSG_CONNECT, CONNECT_POLL_MS);
				}
			}
		});

		// Writes the start request with a fresh random session id, then polls for the reply with
		// MSG_START. sendStartRequest also sets timeoutMs and minWaitMs from the oral text length,
		// so the polls that follow depend on it having run.
		stateMachine.whenEnter(OnlinePrivState.starting, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.starting.toString());
				LogBuffer.ONE.d(TAG,
						"SM>>INFO : host-> " + OnlinePrivHandler.this.host + ":" + OnlinePrivHandler.this.port + " deviceID-> " + sdkController.getMacAddress() +
								"appkey-> " + sdkController.getUserAgent() + "type-> " + sdkController.getStartConfig().getServiceType());

				SDKError sdkError = context.sendStartRequest(sdkController.getAppKey(), sdkController.getMacAddress(), sdkController.getStartConfig().getUid(), UUID.randomUUID().toString(),
						sdkController.getUserAgent(), sdkController.getStartConfig().getOralText(), sdkController.getStartConfig().getServiceType(), OnlinePrivHandler.this.host, OnlinePrivHandler.this.port);
				if (sdkError != null) {
					context.setLastError(sdkError);
					context.trigger(OnlinePrivEvent.startFailed);
				}
				else {
					handler.sendEmptyMessageDelayed(MSG_START, START_POLL_MS);
				}
			}
		});

		stateMachine.whenEnter(OnlinePrivState.sendingVoice, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.sendingVoice.toString());
				handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, SEND_VOICE_DELAY_MS);
			}
		});
		// Removes queued voice polls and sends any frames left before the stop packet. MSG_STOP is
		// posted whether or not the stop write finished, so reading the reply starts 200 ms later
		// while MSG_WAIT_STOP keeps retrying the write.
		stateMachine.whenEnter(OnlinePrivState.gettingResult, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.gettingResult.toString());
				handler.removeMessages(MSG_SEND_VOICE);

				context.pumpVoiceChunks();
				context.resetBuffers();

				try {
					boolean ready = context.writeStopPacket();
					if (!ready) {
						handler.sendEmptyMessageDelayed(MSG_WAIT_STOP, START_POLL_MS);
					}

					handler.sendEmptyMessageDelayed(MSG_STOP, START_POLL_MS);

				}
				catch (SDKException e) {
					context.setLastError(e.getError());
					context.trigger(OnlinePrivEvent.getResultFailed);
				}
				catch (Exception e) {
					context.trigger(OnlinePrivEvent.getResultFailed);
				}
			}
		});

		// Final state: reports to Arbitrator either the last error, routed by the event that ended
		// the flow, or the result together with its URLs.
		stateMachine.whenEnter(OnlinePrivState.stopped, new ContextHandler<OnlinePrivContext>() {

			@Override
			public void call(OnlinePrivContext context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + OnlinePrivState.stopped.toString());
				stopped = true;

				if (context.getLastError() != null) {
					LogBuffer.ONE.e(TAG, "error:" + context.getLastError(), context.getLastError().exp);

					HashMap errorMap = ByteUtils.singletonMap(context.getLastError(), "error");
					errorMap.put("dns", context.getResolvedHost());
					// The port entry is a boolean: in OnlineCH mode it is the defaultPort flag,
					// otherwise it says whether portNum differs from the configured port for the
					// non-OnlineCH mode.
					errorMap.put("port",
							sdkController.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH ? defaultPort
									: portNum != ServerConfig.getPort(sdkController.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH));
					if (context.getLastEvent().equals(OnlinePrivEvent.dnsFailed)) {
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_dns, errorMap);
					}
					else if (context.getLastEvent().equals(OnlinePrivEvent.connectFailed)) {
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_conn, errorMap);
					}
					else {
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, errorMap);
					}
				}
				else {
					// Reaching stopped with neither an error nor a result text is reported as a
					// generic network error.
					if (context.getResultText() == null) {
						LogBuffer.ONE.e(TAG, "nor error neither result");

						HashMap errorMap = ByteUtils.singletonMap(new SDKError(SDKError.ErrorCategory.Network, ERROR_GENERIC,
								new RuntimeException("unknown")), "error");
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, errorMap);
					}
					else {
						LogBuffer.ONE.i(TAG, "result:" + context.getResultText());
						HashMap resultMap = ByteUtils.singletonMap(context.getResultText(), "result");
						resultMap.put("url", context.getResultUrl());
						resultMap.put("online_result_url", context.getOnlineResultUrl());
						resultMap.put("dns", context.getResolvedHost());
						resultMap.put("port",
								sdkController.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH ? defaultPort
										: portNum != ServerConfig.getPort(sdkController.getStartConfig().getOralEvalMode() == OralEvalEnum.OnlineCH));
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivResult, resultMap);
					}
				}
			}
		});
		stateMachine.start(context);
	}

	/**
	 * State-machine context shared by the message listener and the entry callbacks: it owns the
	 * non-blocking socket, the send and receive buffers, the timeouts and the outcome of the
	 * session.
	 */
	static class OnlinePrivContext extends StatefulContext {
		/**
		 * Matches any host made only of digits and dots with at least four characters; such a host
		 * skips the background lookup.
		 */
		static Pattern IPV4_PATTERN = Pattern.compile("([0-9.]+){4}");

		SDKError lastError;
		/**
		 * Maps the host string to its InetSocketAddress. The resolver thread writes it and the
		 * handler reads it, and it stays empty until resolution finishes.
		 */
		final ConcurrentHashMap resolvedAddresses = new ConcurrentHashMap(1);
		/**
		 * Outgoing voice packet of 1200 bytes, into which pumpVoiceChunks puts strictly less than
		 * 1182 bytes of frames; resetBuffers sets it to null so that writeStopPacket can place the
		 * stop packet here.
		 */
		ByteBuffer packetBuffer = ByteBuffer.allocate(1200);
		/**
		 * Payload of the reply being read; readPayload allocates and grows it, and only
		 * readAndReset clears it.
		 */
		ByteBuffer payloadBuffer = null;
		/**
		 * Fixed 8-byte reply header, filled across polls until full.
		 */
		ByteBuffer headerBuffer = ByteBuffer.wrap(new byte[8]);
		/**
		 * False while packetBuffer still has unwritten bytes; the next pump or stop write resumes
		 * from there before building anything new.
		 */
		boolean ioComplete = true;
		/**
		 * Index of the next stored frame to send.
		 */
		int sentChunks;
		/**
		 * timeoutMs bounds the wait for the start reply and minWaitMs the wait for the stop reply;
		 * sendStartRequest sets both.
		 */
		int timeoutMs = DEFAULT_TIMEOUT_MS;
		int minWaitMs;
		private int fixedWaitMs = 0;

		private String resultText;
		private String resultUrl;
		private String onlineResultUrl;
		private boolean voiceSent;
		private boolean asyncRecognize = false;
		final static String ASYNC_RESULT_TEXT = "AsyncResult_Code";

		public boolean isAsyncRecognize() {
			return asyncRecognize;
		}

		public void setAsyncRecognize(boolean asyncRecognize) {
			this.asyncRecognize = asyncRecognize;
		}

		public int getFixedWaitMs() {
			return fixedWaitMs;
		}

		public void setFixedWaitMs(int fixedWaitMs) {
			this.fixedWaitMs = fixedWaitMs;
		}

		public SDKError getLastError() {
			return lastError;
		}

		public void setLastError(SDKError lastError) {
			this.lastError = lastError;
		}

		/**
		 * new InetSocketAddress(host, port) attempts name resolution, so for names it runs on a
		 * new thread. A failed lookup yields an unresolved address rather than an exception, and
		 * getResolvedHost then keeps returning null until the DNS poll times out.
		 */
		OnlinePrivContext(final String host, final int port) {
			super("cOnlinePriv");

			if (IPV4_PATTERN.matcher(host).matches()) {
				resolvedAddresses.put(host, new InetSocketAddress(host, port));
			}
			else {
				// resolve the host name off the calling thread
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							resolvedAddresses.put(host, new InetSocketAddress(host, port));
						}
						catch (Exception e) {
							LogBuffer.ONE.e(TAG, "resolve dns", e);
						}
					}
				}).start();

			}
		}

		/**
		 * Returns the textual address of the first map entry. It returns null when the map is
		 * empty or when that entry is unresolved, because getAddress is then null and the
		 * resulting exception is caught.
		 */
		String getResolvedHost() {
			try{
				if(resolvedAddresses.size() <= 0){
					return null;
				}

				for (Object value: resolvedAddresses.values()) {
					return ((InetSocketAddress)value).getAddress().getHostAddress();
				}

				return null;
			}catch (Exception e){
				return null;
			}
		}


		/**
		 * Writes whatever the non-blocking socket accepts and returns true only when the buffer is
		 * fully drained; otherwise the position marks where the next call resumes.
		 */
		static public boolean writeToChannel(ByteChannel socket, ByteBuffer packetBuffer) throws IOException {
			int bytesSent = socket.write(packetBuffer);
			if (bytesSent > 0) {
				LogBuffer.ONE.i(TAG, "wrote " + bytesSent + " bytes to network as required " + packetBuffer.limit());
			}

			return packetBuffer.limit() == packetBuffer.position();
		}

		/**
		 * Returns true only when the buffer is full; a read of zero bytes or end of stream (-1)
		 * changes nothing, so the result is false unless the buffer was already full.
		 */
		public boolean readFromChannel(ByteChannel socket, ByteBuffer buffer) throws IOException {
			int bytesRead = socket.read(buffer);
			if (bytesRead > 0) {
				LogBuffer.ONE.i(TAG, "read " + bytesRead + " bytes from network");
			}

			return buffer.limit() == buffer.position();
		}

		/**
		 * Reads the payload of the given length, growing the buffer as data arrives.
		 * @return true if the whole payload has been read
		 */
		private boolean readPayload(int length) throws IOException {
			if (length < 0) {
				throw new IOException("invalid payload length:" + length);
			}
			if (payloadBuffer == null) {
				payloadBuffer = ByteBuffer.allocate(Math.min(length, 4096));
			}
			// For length 10000 the buffer starts at 4096 bytes. Each time it fills, it is copied
			// into one twice as large but capped at length, first 8192 and then 10000, and true is
			// returned once the 10000-byte buffer fills. With length 0 the empty buffer counts as
			// full at once.
			while (readFromChannel(socket, payloadBuffer)) {
				if (payloadBuffer.capacity() >= length) {
					return true;
				}
				int grownSize = (int) Math.min((long) length, (long) payloadBuffer.capacity() * 2);
				ByteBuffer grown = ByteBuffer.allocate(grownSize);
				payloadBuffer.flip();
				grown.put(payloadBuffer);
				payloadBuffer = grown;
			}
			return false;
		}

		boolean exceedsTimeout(int elapsed) {
			return elapsed > timeoutMs;
		}

		boolean exceedsMinWait(int elapsed) {
			return elapsed > minWaitMs;
		}

		/**
		 * @param response
		 * @return null, if read was incomplete also
		 */
		SDKError readHeaderAndPayload(ServerResponse response) {
			// Used for the stop reply. It returns null for a partial read and for a full one
			// alike, and callers then check response.complete; both buffers stay filled after a
			// full read.
			try {
				boolean headerRead = readFromChannel(socket, headerBuffer);
				if (!headerRead) {
					return null;
				}
				response.parseHeader(headerBuffer.array());
				boolean payloadRead = readPayload(response.length);
				if (!payloadRead) {
					return null;
				}
				response.parseBody(payloadBuffer.array());
			}
			catch (Exception e) {
				return new SDKError(SDKError.ErrorCategory.Network, ERROR_STOP_TIMEOUT, e);
			}

			return null;
		}

		/**
		 * @return null, if read was incomplete also
		 */
		SDKError readAndReset(ServerResponse response) {
			// Same read as readHeaderAndPayload, used for the start reply, but after a full parse
			// it empties the header buffer and drops the payload buffer so that the stop reply is
			// read from scratch.
			try {
				boolean headerRead = readFromChannel(socket, headerBuffer);
				if (!headerRead) {
					return null;
				}
				response.parseHeader(headerBuffer.array());
				boolean payloadRead = readPayload(response.length);
				if (!payloadRead) {
					return null;
				}
				response.parseBody(payloadBuffer.array());
				headerBuffer.clear();
				payloadBuffer = null;
			}
			catch (Exception e) {
				return new SDKError(SDKError.ErrorCategory.Network, ERROR_START_TIMEOUT, e);
			}

			return null;
		}


		/**
		 * Packs as many stored frames as fit into each packet and keeps writing packets until
		 * every frame stored so far is sent or the socket takes only part of one; frames stored
		 * later are picked up by the next call.
		 */
		SDKError pumpVoiceChunks() {
			try {
				if (!ioComplete) {
					ioComplete = writeToChannel(socket, packetBuffer);
				}

				while (ioComplete && sentChunks < AudioStore.instance.opusStore.getFrameCount()) {
					byte[] data;
					// Byte budget for the frames of one packet: a frame is added only if it is
					// strictly smaller than what remains. With 80-byte frames, 14 fit (1120 bytes,
					// 62 left) and the 15th starts the next packet.
					int full = 1182;

					packetBuffer.clear();

					RequestPacket.writeHeader(packetBuffer);

					while (sentChunks < AudioStore.instance.opusStore.getFrameCount()) {
						data = AudioStore.instance.opusStore.getFrame(sentChunks, AudioStore.StorageType.onlinePriv);
						if (full > data.length) {
							packetBuffer.put(data);
							full -= data.length;
							sentChunks++;
						}
						else {
							break;
						}
					}

					// The tail and length go in after the frames are in place; flip then limits
					// the buffer to the bytes written, ready for sending.
					RequestPacket.writeTail(packetBuffer);
					RequestPacket.writeLength(packetBuffer);
					packetBuffer.flip();
					ioComplete = writeToChannel(socket, packetBuffer);
				}
			}
			catch (Exception e) {
				return new SDKError(SDKError.ErrorCategory.Network, ERROR_SEND, e);
			}

			return null;
		}

		SocketChannel socket;
		/** true while the last voice packet is still partly written; the stop packet waits for it */
		boolean voicePending;

		/**
		 * Called after the last voice pump. If the last voice packet was fully written, ioComplete
		 * is set false and packetBuffer dropped, which tells writeStopPacket to build and send the
		 * stop packet; otherwise voicePending makes writeStopPacket finish the voice packet first.
		 */
		void resetBuffers() {
			voicePending = !ioComplete;
			if (!voicePending) {
				ioComplete = false;
				packetBuffer = null;
			}
		}

		/**
		 * @return true if ready
		 */

		boolean writeStopPacket() throws SDKException {
			// Finishes a half-written voice packet first, and the pump may also send frames stored
			// meanwhile; only then does resetBuffers switch over to the stop packet.
			if (voicePending) {
				SDKError error = pumpVoiceChunks();
				if (error != null) {
					throw new SDKException(error);
				}
				if (!ioComplete) {
					return false;
				}
				resetBuffers();
			}
			// ioComplete being true here means an earlier call already sent the whole stop packet.
			if (ioComplete) {
				return true;
			}

			try {
				// The stop packet is built once; after a short write the same buffer is kept so
				// later calls send the remainder. Its code is 224 in async mode and 16 otherwise,
				// and it carries no attributes.
				if (packetBuffer == null) {
					int stopCode;
					if (asyncRecognize) {
						stopCode = 224;
					}
					else {
						stopCode = 16;
					}

					packetBuffer = ByteBuffer.wrap(new RequestPacket(stopCode, new HashSet()).toBytes());
				}


				int bytesSent = socket.write(packetBuffer);
				if (packetBuffer.hasRemaining()) {
					LogBuffer.ONE.w(TAG, "short wrote for stop:" + bytesSent);
					ioComplete = false;
				}
				else {
					ioComplete = true;
				}

			}
			catch (Exception e) {
				throw new SDKException(new SDKError(SDKError.ErrorCategory.Network, ERROR_STOP, e));
			}

			return ioComplete;
		}


		/**
		 * Sends the start packet (code 1) with its attributes in a single write; a short write is
		 * reported as ERROR_START and not retried. The uid attribute falls back to the device id
		 * when uid is null.
		 */
		SDKError sendStartRequest(String appKey, String deviceId, String uid, String sessionId, String text, String oralText, String oralContent, String host, int port) {
			Set<ProtocolAttribute> attributes = new HashSet<ProtocolAttribute>(10);
			attributes.add(new ProtocolAttribute(2, "opus"));
			attributes.add(new ProtocolAttribute(19, appKey));
			attributes.add(new ProtocolAttribute(18, deviceId));
			if(uid != null){
				attributes.add(new ProtocolAttribute(12, uid));
			}else{
				attributes.add(new ProtocolAttribute(12, deviceId));
			}
			attributes.add(new ProtocolAttribute(29, "1"));
			attributes.add(new ProtocolAttribute(24, oralText));
			attributes.add(new ProtocolAttribute(25, oralContent));
			attributes.add(new ProtocolAttribute(28, sessionId));
			attributes.add(new ProtocolAttribute(-38,  host+":"+String.valueOf(port)));
			for (ProtocolAttribute pa : attributes)
				LogBuffer.ONE.i(TAG, String.format("%x:%s", pa.type, pa.value));
			// added after logging so it stays out of the log
			attributes.add(new ProtocolAttribute(13, text));

			try {
				byte[] data = new RequestPacket(1, attributes).toBytes();
				int bytesSent = socket.write(ByteBuffer.wrap(data));
				if (bytesSent != data.length) {
					return new SDKError(SDKError.ErrorCategory.Network, ERROR_START, new RuntimeException("short write for start:" + bytesSent));
				}
			}
			catch (Exception e) {
				return new SDKError(SDKError.ErrorCategory.Network, ERROR_START, e);
			}

			// Timeouts scale with the oral text in blocks of ten characters, rounded up. For 25
			// characters there are 3 blocks, so the start timeout is max(1000, 1500) = 1500 ms,
			// and the stop wait is fixedWaitMs if set, else 3000 ms. oralText must be non-null
			// here.
			minWaitMs = CHUNK_TIMEOUT_BASE_MS * ((oralText.length() + 9) / 10);
			if (CHUNK_TIMEOUT_BASE_MS * ((oralText.length() + 9) / 10) > timeoutMs) {
				timeoutMs = minWaitMs;
			}

			if (fixedWaitMs != 0) {
				minWaitMs = fixedWaitMs;
			}
			else {
				minWaitMs = SOCKET_TIMEOUT_MS * ((oralText.length() + 9) / 10);
			}

			return null;
		}

		/**
		 * Opens a non-blocking socket and starts connecting to the first resolved address only; a
		 * non-blocking connect usually returns before the connection is made, and completeConnect
		 * checks for that later.
		 */
		SDKError openChannel() {
			try {
				socket = SocketChannel.open();
				socket.configureBlocking(false);
				for (Object entry : this.resolvedAddresses.values()) {
					InetSocketAddress socketAddress = (InetSocketAddress)entry;
					socket.connect(socketAddress);
					break;
				}


			}
			catch (Exception e) {
				return new SDKError(SDKError.ErrorCategory.Network, ERROR_GENERIC, e);
			}

			return null;
		}

		/**
		 * finishConnect returns false while the connection is still pending and throws if the
		 * connect failed; the listener turns that exception into connectFailed.
		 */
		boolean completeConnect() throws IOException {
			return socket.finishConnect();
		}

		/**
		 * Set by the eGetResult external event; the voice pump checks it after each send.
		 */
		public void setVoiceSent(boolean voiceSent) {
			this.voiceSent = voiceSent;
		}

		public boolean isVoiceSent() {
			return voiceSent;
		}

		/**
		 * Close errors are ignored, and the socket is nulled so that a second call does nothing.
		 */
		public void closeChannel() {
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception e) {
				}
				socket = null;
			}
		}

		void setResultText(String text) {
			this.resultText = text;
		}

		String getResultText() {
			return resultText;
		}

		public void setResultUrl(String url) {
			this.resultUrl = url;
		}

		public String getResultUrl() {
			return resultUrl;
		}

		public String getOnlineResultUrl() {
			return onlineResultUrl;
		}

		public void setOnlineResultUrl(String onlineResultUrl) {
			this.onlineResultUrl = onlineResultUrl;
		}

	}
}
