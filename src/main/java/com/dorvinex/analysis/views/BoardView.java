/*
 * Draws one arrow per engine on top of the base board, each engine with its own color. initArrays
 * sizes every arrow array from AnalysisController.engineCount and must run before setArrow, since
 * the arrays are null until then. setArrow and clearArrow switch single arrows on and off and
 * trigger a redraw. onDraw paints the board and then the active arrows, fanning out arrows that
 * share the same squares so each stays visible.
 */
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

public class BoardView extends BaseBoardView {

    private byte[][] fromCoords, toCoords;
    private int arrowCount;
    private Paint arrowPaints[];
    public boolean[] arrowActive;
    Path arrowPath = new Path();
    /**
     * Indexed by engine; engines past the tenth reuse the first color.
     */
    public static String[] colors = new String[]{"#12745e", "#9b1c87", "#BE8647", "#8f49a0", "#4AA049", "#4aa0f6", "#f6641f", "#36f61f", "#f5745e", "#f55ee3"};
    public static String[] altColors = new String[]{"#80cbc4", "#9b1c87", "#BE8647", "#8f49a0", "#4AA049", "#4aa0f6", "#f6641f", "#36f61f", "#f5745e", "#f55ee3"};

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSquareHighlightType(readSquareHighlightType(context));
    }

    /**
     * Counts arrows before index i with identical start and end squares, whether active or not;
     * for example, if arrows 0 and 2 are both "6444", i = 2 gives 1.
     */
    private int countSameArrows(int i) {
        int count = 0;
        for (int j = 0; j < i; j++) {
            byte[] fromJ = fromCoords[j];
            byte[] fromI = fromCoords[i];
            byte[] toJ = toCoords[j];
            byte[] toI = toCoords[i];
            if (fromJ[0] == fromI[0] && fromJ[1] == fromI[1] && toJ[0] == toI[0] && toJ[1] == toI[1])
                count++;
        }
        return count;
    }

    // method to draw arrows
    private void drawArrows(final Canvas canvas) {
        // Square indices become pixel centers: with squareSize 100, column 3 maps to 100 * 4 - 50
        // = 350. Index [0] is the row (y) and [1] is the column (x).
        int w = squareSize / 2;
        for (int i = 0; i < arrowCount; i++) {
            if (arrowActive[i]) {
                Paint p = arrowPaints[i];
                // Set on every draw so the stroke follows the current square size.
                p.setStrokeWidth((float) (squareSize * 0.05));
                int tipX = (squareSize * (toCoords[i][1] + 1) - (w));
                int tipY = (squareSize * (toCoords[i][0] + 1) - (w));
                int x = (squareSize * (fromCoords[i][1] + 1) - (w));
                int y = (squareSize * (fromCoords[i][0] + 1) - (w));

                int sameArrows = countSameArrows(i);
                boolean onlyOneArrow = hasSingleTrue(arrowActive);

                // Caso sejam setas paralelas
                if (arrowCount > 1 && i >= 1 && sameArrows > 0 && !onlyOneArrow) {
                    int step = 10;
                    if (sameArrows >= 3) {
                        step = CommonUtils.randomInRange(1, 10);
                        sameArrows = 1;
                    } else if (sameArrows > 1 && sameArrows % 2 == 0) {
                        sameArrows *= -1;
                        step = 5;
                    }

                    // verifica se é paralela em x ou em y
                    if (fromCoords[i][0] == toCoords[i][0]) { // y
                        tipY += step * sameArrows;
                    } else { // x
                        tipX += step * sameArrows;
                    }
                }

                arrowPath.moveTo(x, y);
                arrowPath.lineTo(tipX, tipY);
                // The angle points back from the tip toward the start; for an arrow pointing
                // right, atan2 gives 0 and mTheta gives π. The two head lines leave the tip at π/7
                // on either side of it.
                double mTheta = Math.PI + (Math.atan2(tipY - y, tipX - x));
                final int MlineConstant = 3;
                // Integer division happens before widening to double: squareSize 100 gives a
                // 33-pixel head line.
                double l = this.squareSize / MlineConstant; // length of arrow head line
                double phi = Math.PI / 7; // arrow head line angle
                double mthetaPlus = mTheta + phi;
                double mthetaMin = mTheta - phi;
                float xpos = (float) (((l) * Math.cos(mthetaPlus)) + (tipX));
                float ypos = (float) (((l) * Math.sin(mthetaPlus)) + (tipY));
                arrowPath.lineTo(xpos, ypos);
                arrowPath.moveTo(tipX, tipY);
                xpos = (float) (((l) * Math.cos(mthetaMin)) + (tipX));
                ypos = (float) (((l) * Math.sin(mthetaMin)) + (tipY));
                arrowPath.lineTo(xpos, ypos);
                canvas.drawPath(arrowPath, arrowPaints[i]);
                // The Path field is shared by all arrows, so it is reset after each draw to stop
                // earlier segments being drawn again.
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
     * Each coordinate is one character, so only digits 0 to 9 parse; any other character throws
     * NumberFormatException. "6444" runs from row 6, column 4 to row 4, column 4. i must be below
     * the count set by initArrays.
     */
    public void setArrow(int i, String squares) { // squares format: [start y][start x][finish y][finish x]
        arrowActive[i] = true;
        fromCoords[i][0] = Byte.parseByte(squares.substring(0, 1));
        fromCoords[i][1] = Byte.parseByte(squares.substring(1, 2));
        toCoords[i][0] = Byte.parseByte(squares.substring(2, 3));
        toCoords[i][1] = Byte.parseByte(squares.substring(3, 4));
        invalidate();
    }

    public void clearArrow(int i) {
        arrowActive[i] = false;
        invalidate();
    }

    /**
     * Does nothing before initArrays or with zero engines; otherwise clears indices up to the
     * current engineCount.
     */
    public void clearArrows() {
        if (arrowActive != null && arrowActive.length > 0) {
            for (int i = 0; i < AnalysisController.engineCount; i++)
                arrowActive[i] = false;
            invalidate();
        }
    }

    public void initArrays() {
        // The arrow count is fixed here; calling this again rebuilds every array and drops all
        // current arrows.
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
        // The base board is drawn first so the arrows appear on top of it.
        super.onDraw(canvas);
        drawArrows(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
