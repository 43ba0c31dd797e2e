/*
 * Extends Future without adding methods; used as the future type handed to ConstraintWorkerTask.
 */
package app.util.futures;

import java.util.concurrent.Future;

public interface ValueFuture<V> extends Future<V> {

}
