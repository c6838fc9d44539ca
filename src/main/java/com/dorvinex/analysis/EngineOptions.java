/*
 * Holds one engine's thread count, hash, multiPv, useNnue flag, evalFile, syzygy path and isFrc
 * flag. The constructor sets all of them together and they stay public for later changes; toString
 * prints each field for logs.
 */
package com.dorvinex.analysis;

public class EngineOptions {
  public  int numOfThreads, hash, multiPv;
  public boolean useNnue, isFrc;
  public String evalFile, syzygyPath;

  /**
   * Note that isFrc comes last here, after the two path strings, unlike the field order.
   */
  public EngineOptions(int numOfThreads, int hash, int multiPv,
                boolean useNnue, String evalFile, String syzygyPath, boolean isFrc) {
    this.numOfThreads = numOfThreads;
    this.hash = hash;
    this.multiPv = multiPv;
    this.useNnue = useNnue;
    this.evalFile = evalFile;
    this.syzygyPath = syzygyPath;
    this.isFrc = isFrc;
  }

  @Override
  public String toString() {
    return "EngineOptions{" +
        "numOfThreads=" + numOfThreads +
        ", hash=" + hash +
        ", multiPv=" + multiPv +
        ", useNNUE=" + useNnue +
        ", evalFile='" + evalFile + '\'' +
        ", syzygyPath='" + syzygyPath + '\'' +
        ", isFrc=" + isFrc +
        '}';
  }
}
