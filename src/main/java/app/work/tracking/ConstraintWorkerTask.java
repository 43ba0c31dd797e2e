/*
 * Runnable that, while holding the monitor of worker.i, reads worker.j and then either calls
 * worker.h() or passes the stored future to worker.k.l.
 */
package app.work.tracking;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.util.futures.ValueFuture;

public class ConstraintWorkerTask implements Runnable {

    public final ConstraintTrackingWorker worker;
    public final ValueFuture future;

    public ConstraintWorkerTask(final ConstraintTrackingWorker parent,
                         final ValueFuture valueFuture) {
        worker = parent;
        this.future = valueFuture;
    }

    @Override
    public void run() {
        // Locking before reading worker.j keeps the check and the call it selects inside one
        // synchronized block on the same monitor.
        synchronized (worker.i) {
            if (worker.j) {
                worker.h();
            } else {
                worker.k.l(future);
            }
        }
    }

}
