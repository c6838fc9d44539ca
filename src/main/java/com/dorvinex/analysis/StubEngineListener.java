/*
 * An EngineListener whose progress and info-line callbacks do nothing.
 */
package com.dorvinex.analysis;

public class StubEngineListener implements EngineListener {

  @Override
  public void onInfoLine(String line) {

  }

  @Override
  public void onProgress(int progress) {

  }

  public void onReset() {
    throw null;
  }
}
