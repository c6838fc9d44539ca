/*
 * Screen contract the presenter drives: link display, a loading indicator, and messages by string
 * resource id.
 */
package com.dorvinex.analysis.view;

public interface AnalysisView {

    void showGameLink(String link);

    void setLoading(boolean loading);

    void showMessage(int resId);
}
