/*
 * Key-value contract with string put and lookup, plus a flush call whose behavior implementations
 * define.
 */
package com.pritavex.sdk.framework;

interface SdkRecorder {
  void put(String key, String value);
  
  String lookup(String key);
  
  void flush();
}
