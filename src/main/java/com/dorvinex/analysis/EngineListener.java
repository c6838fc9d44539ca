/*
 * Callbacks for an integer progress value and single lines of text.
 */
package com.dorvinex.analysis;

public interface EngineListener {

  void onProgress(int progress);

  void onInfoLine(String line);
}
