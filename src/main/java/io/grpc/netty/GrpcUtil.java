package io.grpc.netty;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Opens grpc-netty's own package-private answers to the platform.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GrpcUtil {

	public static boolean isEpollAvailable() {
		return Utils.isEpollAvailable();
	}
}
