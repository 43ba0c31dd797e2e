package androidx.work.impl.workers;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for WorkManager's ConstraintTrackingWorker, whose served class keeps these members
 * private: i is the lock, j tells that the constraints are unmet, h() sets the worker's future to
 * retry and k is that future, whose l(future) makes it take the given future's outcome.
 */
public class ConstraintTrackingWorker {
    public static final String RETRY = "retry";

    public final Object i = new Object();
    public volatile boolean j;
    public final SettableFuture k = new SettableFuture();

    public void h() {
        // Completes with the plain string "retry", whereas the library's worker sets its future to
        // ListenableWorker.Result.retry().
        k.complete(RETRY);
    }

    public static class SettableFuture extends CompletableFuture<Object> {
        /** Completes, on another thread, with the outcome of the given future once it has one. */
        public boolean l(Future<?> future) {
            CompletableFuture.runAsync(() -> {
                try {
                    complete(future.get());
                } catch (Exception e) {
                    completeExceptionally(e);
                }
            });
            return true;
        }
    }
}
