/*
 * Runs request work on a fixed thread pool and hands one Parcelable result back through an Android
 * Handler. A subclass posts a Message whose data Bundle holds the result under RESULT_KEY.
 * ResultHandler then calls the listener's onSuccess, or onError when no usable value arrives.
 */
package com.pritavex.sdk.framework;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class ExecutorRequestBase {
  protected static final String RESULT_KEY = "RESULT";
  
  private static final int THREAD_POOL_SIZE = 10;
  
  /**
   * Each subclass instance gets its own pool of ten threads.
   */
  protected final ExecutorService executor = Executors.newFixedThreadPool(10);
  
  protected ExecutorRequestBase() {}
  
  protected static RuntimeException createRequestError() {
    return new RuntimeException("Problem with Request.");
  }
  
  protected static class ResultHandler<T extends Parcelable> implements Handler.Callback {
    private final ResultCallback<T> listener;
    
    protected ResultHandler(ResultCallback<T> listener) {
      this.listener = listener;
    }
    
    @Override
    public boolean handleMessage(Message message) {
      T result = null;
      try {
        // A missing key, a wrong type or an unreadable Bundle all leave result null, which sends
        // control to onError below.
        result = message.getData().getParcelable("RESULT");
      } catch (Exception exception) {}
      if (result != null) {
        this.listener.onSuccess(result);
      } else {
        this.listener.onError(ExecutorRequestBase.createRequestError());
      } 
      // Returning true tells the Handler the message was consumed, so no further handling runs for
      // it.
      return true;
    }
  }
}
