/*
 * Bundles a Handler bound to the main looper, an Executor that posts each command to that handler,
 * and a SerialExecutor wrapping a caller-supplied executor.
 */
package app.concurrent.dispatch;

import app.concurrent.SerialExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadTaskRunner implements TaskRunner {
  /**
   * Created when the object is constructed, so posted commands run on the application's main
   * thread whatever thread built this runner.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  // Runs each command on the main thread through mainHandler.
  public final Executor mainExecutor = new Executor() {
    @Override
    public void execute(Runnable command) {
      mainHandler.post(command);
    }
  };

  public final SerialExecutor delegate;

  public MainThreadTaskRunner(Executor executor) {
    delegate = new SerialExecutor(executor);
  }
}
