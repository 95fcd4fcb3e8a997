package io.evanwong.oss.hipchat.v2.commons;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Stand-in (see HipChatClient): a built request; execute sends it and gives its result. */
public class Request<T> {

	private final Callable<T> call;

	public Request(Callable<T> call) {
		this.call = call;
	}

	public Future<T> execute() {
		CompletableFuture<T> result = new CompletableFuture<T>();
		try {
			result.complete(call.call());
		} catch (Exception e) {
			result.completeExceptionally(e);
		}
		return result;
	}
}
