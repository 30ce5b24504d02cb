/*
 * Holds one in-flight response: a status that stays 200 unless set, a latch for readiness, and a
 * stream for the body bytes.
 */
package app.core;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public final class PendingRequest {
   public final CountDownLatch ready = new CountDownLatch(1);
   public int status = 200;
   public final HashMap responseHeaders = new HashMap();
   public final QueueInputStream stream = new QueueInputStream();
}
