/*
 * Callbacks through which an automatic analysis run reports its start, each analysed position,
 * progress, cancellation and final status.
 */
package com.dorvinex.analysis.autoanalysis;

import game.model.PositionAnalyzer;

public interface AutoAnalysisListener {

    void onFinished(int status);

    void onStart();

    void onMove(PositionAnalyzer pa);

    void onCancel();

    void onProgress(int total, int pending);
}
