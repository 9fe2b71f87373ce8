/*
 * Wraps one outgoing gRPC client call so the caller's message id, trace id and logging MDC go with
 * it. start copies the MDC and writes the context values into request metadata. It then starts the
 * delegate with a listener that restores that MDC around each response message and logs elapsed
 * time. CONTEXT_MESSAGE_ID must be set in the current gRPC Context, as
 * GrpcClientInterceptor.setContext does, or start throws.
 */
package com.meltatia.grpc;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.PlatformExecutorService;

import io.grpc.ClientCall;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ContextPreservingClientCall<ReqT, RespT> extends ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {
	private static final Logger log = LoggerFactory.getLogger(ContextPreservingClientCall.class);

	private final ApplicationProperties props;
	private final MethodDescriptor<ReqT, RespT> method;

	public ContextPreservingClientCall(ApplicationProperties props, ClientCall<ReqT, RespT> delegate, MethodDescriptor<ReqT, RespT> method) {
		super(delegate);
		this.props = Objects.requireNonNull(props);
		this.method = Objects.requireNonNull(method);
	}

	@Override
	public void start(Listener<RespT> responseListener, Metadata meta) {
		// Copied on the calling thread because response callbacks can run on a different thread
		// with a different MDC.
		Map<String, String> mdc = MDC.getCopyOfContextMap();
		String messageId = Objects.requireNonNull(GrpcHeaders.CONTEXT_MESSAGE_ID.get(), "Context is not injected");
		putMeta(meta);

		log.debug("about to make grpc call (m-{}):({})", messageId, method.getFullMethodName());

		String operation = PlatformUtil.toLowerUnderscore(method.getFullMethodName());
		// Started before the call, so each completion log shows time from start to that message,
		// not per message.
		StopWatch stopWatch = StopWatch.createStarted();
		Listener<RespT> forwardingListener = new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {

			@Override
			public void onMessage(RespT message) {
				try {
					PlatformExecutorService.propagete(mdc);
					try {
						super.onMessage(message);
					} finally {
						// In finally, so the line is logged even when the delegate listener
						// throws. A streaming response logs once per message.
						log.debug("completed grpc call (m-{}):({}) in {}, body: {}", messageId, operation, stopWatch, message);
					}
				} finally {
					// Clearing after each message keeps none of this call's entries on the
					// callback thread.
					MDC.clear();
				}
			}
		};
		super.start(forwardingListener, meta);
	}

	private void putMeta(Metadata meta) {
		String timestamp = Long.toString(System.currentTimeMillis());
		String messageId = GrpcHeaders.CONTEXT_MESSAGE_ID.get();
		// With no traceId in the MDC, the message id doubles as trace id. Because start checked it
		// first, both headers are non-null.
		String traceId = Objects.isNull(MDC.get("traceId")) ? messageId : MDC.get("traceId");
		String topic = props.CLOUD_APP_ID.get();
		String routingKey = GrpcHeaders.CONTEXT_ROUTING_KEY.get();

		meta.put(GrpcHeaders.X_MESSAGE_ID, messageId);
		meta.put(GrpcHeaders.X_TRACE_ID, traceId);
		meta.put(GrpcHeaders.X_TIMESTAMP, timestamp);
		meta.put(GrpcHeaders.X_TOPIC, topic);
		// An empty or absent routing key leaves the header off entirely.
		if (StringUtils.isNotEmpty(routingKey)) {
			meta.put(GrpcHeaders.X_ROUTING_KEY, routingKey);
		}
	}
}
