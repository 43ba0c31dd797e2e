/*
 * A marker interface with no methods; MainThreadTaskRunner implements it.
 */
package app.concurrent.dispatch;

public interface TaskRunner {
}
