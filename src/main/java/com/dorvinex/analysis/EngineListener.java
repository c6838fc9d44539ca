package com.dorvinex.analysis;

/**
 * Callback for engine output: a progress number and raw info lines.
 */
public interface EngineListener {

  void onProgress(int i);

  void onInfoLine(String line);
}
