package raldelin.util;

import java.util.ArrayList;

/**
 * デリゲーター
 *
 */
public class Delegator {
  final Thread thread;
  final Object lock;
  ArrayList actions = new ArrayList();
  Object ret;

  /**
   * デフォルトコンストラクタ。
   */
  public Delegator() {
    this(Thread.currentThread(), null);
  }

  /**
   * @param t delegatorのthreadを指定する。これはコンストラクタを実行している
   * スレッドとは異なっても構わない。
   */
  public Delegator(Thread t) {
    this(t, null);
  }

  /**
   * @param t delegatorのthreadを指定する。これはコンストラクタを実行している
   *          スレッドとは異なっても構わない。
   * @param l delegatorのロックを指定する。thisか、外部に公開していないObjectを
   *          指定すること。nullの場合はthisを使う。
   */
  public Delegator(Thread t, Object l) {
    thread = t;
    lock = (l == null ? (Object)this : l);
  }

  /**
   * 実行スレッドにて次のアクションを待つ。
   */
  public void waitNextAction() throws InterruptedException {
    // Returns once an action is queued but does not run it; update() runs it.
    synchronized (lock) {
      while (actions.isEmpty()) {
        lock.wait();
      }
    }
  }

  /**
   * 実行スレッド上でアクションを実行する。
   * このメソッドは実行スレッドにて実行すること。
   */
  public void update() {
    if (!thread.equals(Thread.currentThread())) {
      throw new IllegalStateException(
         "update must be called in created thread.");
    }

    // Actions run while lock is held, so another thread calling invoke blocks until the queue is
    // drained.
    synchronized (lock) {
      while (! actions.isEmpty()) {
        Runnable action = (Runnable)actions.remove(0);
        action.run();

        // Wakes an invokeAndWait caller waiting on this action.
        synchronized (action) {
          action.notify();
        }
      }
    }
  }

  /**
   * アクションをリクエストして、処理完了待ちする。
   * 同一のアクションが登録されている場合は
   * 前のアクションの完了を待ち、アクション自身は実行しない。
   */
  public void invokeAndWait(Runnable action) {
    // On the delegator thread the action runs at once, since waiting there would never end.
    if (thread.equals(Thread.currentThread())) {
      action.run();
      return;
    }

    // The action's monitor is taken before queuing, so update() cannot notify before action.wait()
    // releases it.
    synchronized (action) {
      synchronized (lock) {
        // If the action is already queued, the caller only waits for that pending run.
        if (! actions.contains(action)) {
          actions.add(action);
          lock.notify();
        }
      }

      try {
        action.wait();
      } catch (InterruptedException e) {
        throw new RuntimeException("invokeAndWait() interrupted : " + e);
      }
    }
  }

  /**
   * アクションをリクエストする。
   * 同一のアクションが登録されている場合、アクション自身を実行しない。
   * (リクエストが処理されるまでに何回呼び出されても一度だけ実行される)
   */
  public void invoke(Runnable action) {
    if (thread.equals(Thread.currentThread())) {
      action.run();
      return;
    }

    synchronized (lock) {
      if (! actions.contains(action)) {
        actions.add(action);
        lock.notify();
      }
    }
  }
}
