package io.valvadex.android.agent.instrumentation.okhttp;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Decomposes the HTTP client span into detail events so users can see which
 * phase (DNS / TCP / TLS / server / response stream) consumed the request
 * latency.
 *
 * <p>Each detail event is added directly to the enclosing span via
 * {@link Span#addEvent(String, long, long, Map)}.</p>
 *
 * <ul>
 *   <li>{@code http.tcp}   — connect phase (TCP three-way handshake)</li>
 *   <li>{@code http.dns}   — DNS resolution</li>
 *   <li>{@code http.tls}   — TLS handshake (only when present)</li>
 *   <li>{@code http.request} — request headers/body upload latency</li>
 *   <li>{@code http.server}  — TTFB, request fully sent → response headers</li>
 *   <li>{@code http.response} — response headers → response body end or callEnd</li>
 * </ul>
 */
public class NetworkEventListener extends EventListener {

	private final Tracer tracer;

	// Phase timestamps in wall-clock milliseconds.
	private long dnsStartMs;
	private long tcpStartMs;
	private long tlsStartMs;
	private long requestStartMs;
	private long requestEndMs;
	private long responseStartMs;
	private long responseBodyBytes;
	private long requestBodyBytes;
	private int dnsAddressCount;
	private String tcpPeerAddress;
	private String tcpProtocol;
	private String tlsVersion;
	private String tlsCipherSuite;
	private int retryCount;
	/**
	 * Set by the DNS, connect and TLS starts. If it is still false when a connection is acquired,
	 * the call got a pooled connection.
	 */
	private boolean networkPhaseObserved;

	public NetworkEventListener(Tracer tracer) {
		this.tracer = tracer;
	}

	@Override
	public void dnsStart(Call call, String domainName) {
		dnsStartMs = System.currentTimeMillis();
		networkPhaseObserved = true;
	}

	@Override
	public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
		// A zero start means dnsStart never fired for this listener, so no event is emitted. The
		// same guard is used for TCP, TLS and the response.
		if (dnsStartMs == 0) return;
		long endMs = System.currentTimeMillis();
		// A null address list counts as zero addresses.
		dnsAddressCount = inetAddressList != null ? inetAddressList.size() : 0;
		Span span = spanOf(call);
		if (span == null) return;
		Map<String, Object> attrs = new LinkedHashMap<>();
		// Counts are stored as strings, like every event attribute in this class.
		attrs.put("addresses_count", String.valueOf(dnsAddressCount));
		if (domainName != null) attrs.put("domain", domainName);
		span.addEvent("http.dns", dnsStartMs, endMs - dnsStartMs, attrs);
	}

	@Override
	public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
		tcpStartMs = System.currentTimeMillis();
		if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
			tcpPeerAddress = inetSocketAddress.getAddress().getHostAddress() + ":" + inetSocketAddress.getPort();
		}
		// Counted once per connect attempt, so a single attempt gives 1. callEnd reports the
		// attempts after the first, when there are any.
		retryCount++;
		networkPhaseObserved = true;
	}

	@Override
	public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
		if (tcpStartMs == 0) return;
		long endMs = System.currentTimeMillis();
		// The tlsStartMs >= tcpStartMs check ignores a TLS start left over from an earlier connect
		// attempt. Example: TCP starts at 1000, TLS at 1040, connect ends at 1120; http.tcp then
		// lasts 40 ms.
		if (protocol != null) tcpProtocol = protocol.toString();
		// If a TLS handshake started within this connect, the TCP event ends where TLS began.
		long tcpEndMs = (tlsStartMs > 0 && tlsStartMs >= tcpStartMs) ? tlsStartMs : endMs;

		Span span = spanOf(call);
		if (span == null) return;
		Map<String, Object> attrs = new LinkedHashMap<>();
		if (tcpPeerAddress != null) attrs.put("peer_address", tcpPeerAddress);
		if (tcpProtocol != null) attrs.put("protocol", tcpProtocol);
		// Wall-clock time can step backwards, so the duration is clamped at zero.
		span.addEvent("http.tcp", tcpStartMs, Math.max(0, tcpEndMs - tcpStartMs), attrs);
	}

	@Override
	public void secureConnectStart(Call call) {
		tlsStartMs = System.currentTimeMillis();
		networkPhaseObserved = true;
	}

	@Override
	public void secureConnectEnd(Call call, Handshake handshake) {
		if (tlsStartMs == 0) return;
		long endMs = System.currentTimeMillis();
		if (handshake != null) {
			if (handshake.tlsVersion() != null) tlsVersion = handshake.tlsVersion().javaName();
			if (handshake.cipherSuite() != null) tlsCipherSuite = handshake.cipherSuite().javaName();
		}
		Span span = spanOf(call);
		if (span == null) return;
		Map<String, Object> attrs = new LinkedHashMap<>();
		if (tlsVersion != null) attrs.put("version", tlsVersion);
		if (tlsCipherSuite != null) attrs.put("cipher_suite", tlsCipherSuite);
		span.addEvent("http.tls", tlsStartMs, endMs - tlsStartMs, attrs);
	}

	@Override
	public void connectionAcquired(Call call, Connection connection) {
		Span span = spanOf(call);
		if (span == null) return;
		if (!networkPhaseObserved) {
			// No DNS/connect events fired → connection was reused from pool
			Map<String, Object> attrs = new LinkedHashMap<>();
			attrs.put("reused", "true");
			if (connection.protocol() != null) {
				attrs.put("protocol", connection.protocol().toString());
			}
			span.addEvent("http.connection.acquired", System.currentTimeMillis(), 0L, attrs);
		}
	}

	@Override
	public void requestHeadersStart(Call call) {
		// Only the first of headers-start and body-start opens the request phase. Ends overwrite,
		// so requestEndMs is whichever of headers-end and body-end came last.
		if (requestStartMs == 0) requestStartMs = System.currentTimeMillis();
	}

	@Override
	public void requestHeadersEnd(Call call, Request request) {
		requestEndMs = System.currentTimeMillis();
	}

	@Override
	public void requestBodyStart(Call call) {
		if (requestStartMs == 0) requestStartMs = System.currentTimeMillis();
		// The request is not sent until its body is, so a failure during the upload is "request".
		requestEndMs = 0;
	}

	@Override
	public void requestBodyEnd(Call call, long byteCount) {
		requestEndMs = System.currentTimeMillis();
		requestBodyBytes = byteCount;
	}

	@Override
	public void responseHeadersStart(Call call) {
		// First response bytes — close request phase, open TTFB / server phase.
		responseStartMs = System.currentTimeMillis();
		Span span = spanOf(call);
		if (span == null) return;

		// Example: request start 100 and end 130 give a 30 ms http.request event.
		if (requestStartMs > 0 && requestEndMs >= requestStartMs) {
			Map<String, Object> attrs = new LinkedHashMap<>();
			if (requestBodyBytes > 0) attrs.put("body_bytes", String.valueOf(requestBodyBytes));
			span.addEvent("http.request", requestStartMs, requestEndMs - requestStartMs, attrs);
		}
		// Server wait starts where the upload ended, or at its start if no end was recorded.
		// Example: end 130 and first response bytes at 310 give 180 ms.
		long serverStartMs = requestEndMs > 0 ? requestEndMs : requestStartMs;
		if (serverStartMs > 0 && responseStartMs >= serverStartMs) {
			span.addEvent("http.server", serverStartMs, responseStartMs - serverStartMs, Collections.emptyMap());
		}
	}

	@Override
	public void responseBodyEnd(Call call, long byteCount) {
		responseBodyBytes = byteCount;
		// -1 means no override, so the status recorded in responseHeadersEnd is used.
		emitResponseEvent(call, -1);
	}

	@Override
	public void responseHeadersEnd(Call call, Response response) {
		// A status code is kept only once responseHeadersStart has opened the response phase.
		if (responseStartMs == 0) return;
		if (response != null) lastStatusCode = response.code();
	}

	private int lastStatusCode = -1;
	private boolean responseEmitted;

	private void emitResponseEvent(Call call, int statusCodeOverride) {
		// Ensures http.response is emitted at most once, whether from responseBodyEnd or from
		// callEnd.
		if (responseEmitted) return;
		if (responseStartMs == 0) return;
		long endMs = System.currentTimeMillis();
		Span span = spanOf(call);
		if (span == null) return;
		Map<String, Object> attrs = new LinkedHashMap<>();
		if (responseBodyBytes > 0) attrs.put("body_bytes", String.valueOf(responseBodyBytes));
		int code = statusCodeOverride != -1 ? statusCodeOverride : lastStatusCode;
		// Non-positive codes, including the -1 default, are omitted.
		if (code > 0) attrs.put("status_code", String.valueOf(code));
		span.addEvent("http.response", responseStartMs, endMs - responseStartMs, attrs);
		responseEmitted = true;
	}

	@Override
	public void callEnd(Call call) {
		// Flush a terminal response event if responseBodyEnd did not emit one.
		if (!responseEmitted && responseStartMs > 0) {
			emitResponseEvent(call, lastStatusCode);
		}
		// If retries occurred, surface as a span attribute.
		if (retryCount > 1) {
			Span span = spanOf(call);
			if (span != null) span.setAttribute("http.retry_count", retryCount - 1);
		}
	}

	@Override
	public void callFailed(Call call, IOException ioe) {
		Span span = spanOf(call);
		if (span == null) return;
		Map<String, Object> attrs = new LinkedHashMap<>();
		attrs.put("phase", currentPhase());
		attrs.put("exception_type", ioe.getClass().getName());
		if (ioe.getMessage() != null) attrs.put("message", ioe.getMessage());
		span.addEvent("http.error", System.currentTimeMillis(), 0L, attrs);
	}

	// ------------------------------------------------------------------
	// Span binding — maps each Call to the HTTP span that phase events
	// are attached to.
	// ------------------------------------------------------------------

	private static final ConcurrentHashMap<Call, Span> CALL_SPANS = new ConcurrentHashMap<>();

	/**
	 * The call stays in the static map until unbindSpan. Events for a call with no bound span are
	 * dropped because spanOf returns null.
	 */
	public static void bindSpan(Call call, Span span) {
		if (call == null || span == null) return;
		CALL_SPANS.put(call, span);
	}

	public static void unbindSpan(Call call) {
		if (call == null) return;
		CALL_SPANS.remove(call);
	}

	static Span spanOf(Call call) {
		if (call == null) return null;
		return CALL_SPANS.get(call);
	}

	/**
	 * Infers the failing phase from which timestamps are nonzero, checked in pipeline order.
	 * Example: DNS started with no connect gives "dns"; request fully sent with no response gives
	 * "server".
	 */
	private String currentPhase() {
		if (dnsStartMs > 0 && tcpStartMs == 0) return "dns";
		if (tcpStartMs > 0 && tlsStartMs == 0 && requestStartMs == 0) return "tcp";
		if (tlsStartMs > 0 && requestStartMs == 0) return "tls";
		if (requestStartMs > 0 && responseStartMs == 0 && requestEndMs == 0) return "request";
		if (requestEndMs > 0 && responseStartMs == 0) return "server";
		if (responseStartMs > 0 && !responseEmitted) return "response";
		return "unknown";
	}
}
