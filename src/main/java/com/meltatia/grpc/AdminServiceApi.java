/*
 * Implements the admin gRPC service: a health check that always answers healthy, the configured
 * application version, and a server-streamed range of integers. Each method sends its replies and
 * then completes the stream.
 */
package com.meltatia.grpc;

import com.meltatia.api.v1.AdminApiGrpc;
import com.meltatia.api.v1.GetApplicationVersionRequest;
import com.meltatia.api.v1.GetApplicationVersionResponse;
import com.meltatia.api.v1.GetIntsRequest;
import com.meltatia.api.v1.GetIntsResponse;
import com.meltatia.api.v1.HealthCheckRequest;
import com.meltatia.api.v1.HealthCheckResponse;
import com.meltatia.cfg.ApplicationProperties;

import io.grpc.stub.StreamObserver;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AdminServiceApi extends AdminApiGrpc.AdminApiImplBase {
	private final ApplicationProperties props;

	@Override
	public void healthCheck(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver) {
		responseObserver.onNext(HealthCheckResponse.newBuilder().setHealthy(true).build());
		responseObserver.onCompleted();
	}

	@Override
	public void getVersion(GetApplicationVersionRequest request, StreamObserver<GetApplicationVersionResponse> responseObserver) {
		// CLOUD_APP_VERSION is read on every call, so "1.0.0" is returned while the setting is
		// absent.
		responseObserver.onNext(GetApplicationVersionResponse.newBuilder().setVersion(props.CLOUD_APP_VERSION.get()).build());
		responseObserver.onCompleted();
	}

	@Override
	public void getInts(GetIntsRequest request, StreamObserver<GetIntsResponse> responseObserver) {
		// The range is half-open: from 3 to 6 streams 3, 4 and 5. When to is not above from,
		// nothing is sent and the stream only completes.
		for (int i = request.getFrom(); i < request.getTo(); i++) {
			responseObserver.onNext(GetIntsResponse.newBuilder().setValue(i).build());
		}
		responseObserver.onCompleted();
	}
}
