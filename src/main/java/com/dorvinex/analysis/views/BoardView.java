package com.dorvinex.analysis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.common.views.BaseBoardView;

import app.util.CommonUtils;

/**
 * Draws one arrow per engine over the base board. initArrays must run before arrows are set or
 * drawn.
 */
public class BoardView extends BaseBoardView {

    private byte[][] fromCoords, toCoords;
    private int arrowCount;
    private Paint arrowPaints[];
    public boolean[] arrowActive;
    Path arrowPath = new Path();
    /**
     * Arrow i uses colors[i]; any arrow beyond the tenth uses colors[0].
     */
    public static String[] colors = new String[]{"#12745e", "#9b1c87", "#BE8647", "#8f49a0", "#4AA049", "#4aa0f6", "#f6641f", "#36f61f", "#f5745e", "#f55ee3"};
    public static String[] altColors = new String[]{"#80cbc4", "#9b1c87", "#BE8647", "#8f49a0", "#4AA049", "#4aa0f6", "#f6641f", "#36f61f", "#f5745e", "#f55ee3"};

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSquareHighlightType(readSquareHighlightType(context));
    }

    /**
     * Counts earlier arrows with the same start and end squares as arrow i, active or not.
     */
    private int countSameArrows(int i) {
        int count = 0;
        for (int j = 0; j < i; j++) {
            byte[] pj_i = fromCoords[j];
            byte[] pi_i = fromCoords[i];
            byte[] pj_f = toCoords[j];
            byte[] pi_f = toCoords[i];
            if (pj_i[0] == pi_i[0] && pj_i[1] == pi_i[1] && pj_f[0] == pi_f[0] && pj_f[1] == pi_f[1])
                count++;
        }
        return count;
    }

    // method to draw arrows
    private void drawArrows(final Canvas canvas) {
        // Coordinates are row/column indices, and the centre is squareSize*(index+1) minus half a
        // square. For example, squareSize 80 at column 2 gives 200.
        int w = squareSize / 2;
        for (int i = 0; i < arrowCount; i++) {
            if (arrowActive[i]) {
                Paint p = arrowPaints[i];
                p.setStrokeWidth((float) (squareSize * 0.05));
                int tempX = (squareSize * (toCoords[i][1] + 1) - (w));
                int tempY = (squareSize * (toCoords[i][0] + 1) - (w));
                int x = (squareSize * (fromCoords[i][1] + 1) - (w));
                int y = (squareSize * (fromCoords[i][0] + 1) - (w));

                int sameArrows = countSameArrows(i);
                boolean onlyOneArrow = hasSingleTrue(arrowActive);

                // Caso sejam setas paralelas
                if (arrowCount > 1 && i >= 1 && sameArrows > 0 && !onlyOneArrow) {
                    int step = 10;
                    // One repeat shifts by +10 px. Two repeats give -2*5 = -10 px. Three or more
                    // take a random step with multiplier 1.
                    if (sameArrows >= 3) {
                        step = CommonUtils.randomInRange(1, 10);
                        sameArrows = 1;
                    } else if (sameArrows > 1 && sameArrows % 2 == 0) {
                        sameArrows *= -1;
                        step = 5;
                    }

                    // verifica se é paralela em x ou em y
                    if (fromCoords[i][0] == toCoords[i][0]) { // y
                        tempY += step * sameArrows;
                    } else { // x
                        tempX += step * sameArrows;
                    }
                }

                arrowPath.moveTo(x, y);
                arrowPath.lineTo(tempX, tempY);
                // The angle points from the tip back toward the start. The two head strokes sit at
                // ±π/7 around it, each a third of a square long.
                double mTheta = Math.PI + (Math.atan2(tempY - y, tempX - x));
                final int MlineConstant = 3;
                double l = this.squareSize / MlineConstant; // length of arrow head line
                double phi = Math.PI / 7; // arrow head line angle
                double mthetaPlus = mTheta + phi;
                double mthetaMin = mTheta - phi;
                float xpos = (float) (((l) * Math.cos(mthetaPlus)) + (tempX));
                float ypos = (float) (((l) * Math.sin(mthetaPlus)) + (tempY));
                arrowPath.lineTo(xpos, ypos);
                arrowPath.moveTo(tempX, tempY);
                xpos = (float) (((l) * Math.cos(mthetaMin)) + (tempX));
                ypos = (float) (((l) * Math.sin(mthetaMin)) + (tempY));
                arrowPath.lineTo(xpos, ypos);
                canvas.drawPath(arrowPath, arrowPaints[i]);
                // The path is shared by all arrows, so it must be reset after each draw.
                arrowPath.reset();
            }
        }
    }

    private boolean hasSingleTrue(boolean[] array) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i])
                count++;
        }
        if (count == 1)
            return true;
        return false;
    }

    /**
     * Four single-digit characters: for example, "6444" runs from row 6 column 4 to row 4 column
     * 4. A non-digit throws NumberFormatException.
     */
    public void setArrow(int k, String s) { // s format: [start y][start x][finish y][finish x]
        arrowActive[k] = true;
        fromCoords[k][0] = Byte.parseByte(s.substring(0, 1));
        fromCoords[k][1] = Byte.parseByte(s.substring(1, 2));
        toCoords[k][0] = Byte.parseByte(s.substring(2, 3));
        toCoords[k][1] = Byte.parseByte(s.substring(3, 4));
        invalidate();
    }

    public void clearArrow(int i) {
        arrowActive[i] = false;
        invalidate();
    }

    public void clearArrows() {
        if (arrowActive != null && arrowActive.length > 0) {
            // Assumes engineCount still equals the array length set by initArrays.
            for (int i = 0; i < AnalysisController.engineCount; i++)
                arrowActive[i] = false;
            invalidate();
        }
    }

    public void initArrays() {
        arrowCount = AnalysisController.engineCount;
        fromCoords = new byte[arrowCount][2];
        toCoords = new byte[arrowCount][2];
        arrowPaints = new Paint[arrowCount];
        arrowActive = new boolean[arrowCount];
        for (int i = 0; i < arrowCount; i++) {
            arrowPaints[i] = new Paint();
            if (i < colors.length)
                arrowPaints[i].setColor(Color.parseColor(colors[i]));
            else
                arrowPaints[i].setColor(Color.parseColor(colors[0]));
            arrowPaints[i].setStyle(Paint.Style.STROKE);
            arrowPaints[i].setAntiAlias(true);
        }
    }

    @Override
    public void hideHighlight() {
        highlightVisible = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Arrows are drawn after the base board so they appear on top of it.
        drawArrows(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
