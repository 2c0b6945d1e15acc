package io.skylite.core.index.query;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * Stand-in for the host's context of a query rewrite on the coordinating side: builders register
 * actions to fetch what they need, which run with the node's client between rewrite rounds.
 */
public class QueryRewriteContext {
  private final Client client;
  private final List<BiConsumer<Client, ActionListener<?>>> asyncActions = new ArrayList<>();

  public QueryRewriteContext() {
    this(null);
  }

  public QueryRewriteContext(Client client) {
    this.client = client;
  }

  public void registerAsyncAction(BiConsumer<Client, ActionListener<?>> action) {
    asyncActions.add(action);
  }

  /** Runs the actions registered since the last call and waits for them; false when none were. */
  public boolean runAsyncActions() throws IOException {
    if (asyncActions.isEmpty()) {
      return false;
    }
    List<BiConsumer<Client, ActionListener<?>>> actions = List.copyOf(asyncActions);
    asyncActions.clear();
    CountDownLatch done = new CountDownLatch(actions.size());
    AtomicReference<Exception> failure = new AtomicReference<>();
    for (BiConsumer<Client, ActionListener<?>> action : actions) {
      action.accept(client, new ActionListener<Object>() {
        @Override
        public void onResponse(Object response) {
          done.countDown();
        }

        @Override
        public void onFailure(Exception e) {
          failure.compareAndSet(null, e);
          done.countDown();
        }
      });
    }
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    if (failure.get() instanceof RuntimeException e) {
      throw e;
    } else if (failure.get() != null) {
      throw new IOException(failure.get());
    }
    return true;
  }
}
