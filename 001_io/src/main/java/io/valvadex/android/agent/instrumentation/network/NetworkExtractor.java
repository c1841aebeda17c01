/*
 * Copies the latest network snapshot from the shared NetworkMeasure instance onto each span when
 * it starts and onto each log record when it is created. Both paths write the same keys, and the
 * subtype key is written only when the subtype string is non-empty, which NetworkMeasure produces
 * only for cellular networks.
 */
package io.valvadex.android.agent.instrumentation.network;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;

public class NetworkExtractor implements SpanExtractor, LogRecordExtractor {

	private NetworkMeasure measure;

	public void setMeasure(NetworkMeasure measure) {
		this.measure = measure;
	}

	public NetworkMeasure getMeasure() {
		return measure;
	}


	@Override
	public void onStart(Span span) {
		// The measure is taken from the singleton on first use; getInstance throws
		// IllegalStateException if NetworkMeasure.init has not run yet.
		if (measure == null) setMeasure(NetworkMeasure.getInstance());

		NetworkMeasure.NetworkInfo info = measure.getCurrentInfo();

		span.setAttribute("network_state", info.state);
		span.setAttribute("network_connection_type", info.type);
		if (!info.subType.isEmpty()) {
			span.setAttribute("network_subtype", info.subType);
		}
	}

	@Override
	public void onEnd(Span span) {
	}

	@Override
	public void onCreate(LogRecord logRecord) {
		if (measure == null) setMeasure(NetworkMeasure.getInstance());

		NetworkMeasure.NetworkInfo info = measure.getCurrentInfo();

		logRecord.getAttributes().put("network_state", info.state);
		logRecord.getAttributes().put("network_connection_type", info.type);
		if (!info.subType.isEmpty()) {
			logRecord.getAttributes().put("network_subtype", info.subType);
		}
	}
}
