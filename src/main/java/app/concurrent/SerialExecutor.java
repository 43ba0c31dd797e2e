/*
 * Wraps each command so that its completion, even by exception, polls the next queued one, which
 * keeps at most one task in flight on the wrapped executor. active is null only while idle, and
 * that is when execute starts the chain. Both methods lock this instance because the deque is
 * shared.
 */
package app.concurrent;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks it is given one at a time, in order, on the wrapped executor.
 */
public class SerialExecutor implements Executor {
  public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  public final Executor executor;
  public Runnable active;

  public SerialExecutor(Executor executor) {
    this.executor = executor;
  }

  @Override
  public synchronized void execute(final Runnable command) {
    tasks.add(new Runnable() {
      @Override
      public void run() {
        try {
          command.run();
        } finally {
          scheduleNext();
        }
      }
    });
    if (active == null) {
      scheduleNext();
    }
  }

  public synchronized void scheduleNext() {
    if ((active = tasks.poll()) != null) {
      executor.execute(active);
    }
  }
}
