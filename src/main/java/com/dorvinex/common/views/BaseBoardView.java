/*
 * Draws a chess board and turns touches into moves. The position array is indexed by game square,
 * while drawing and touch work in view indices, 0 at top left; GameController.toGameSquare maps
 * one to the other using the flipped flag. onTouchEvent tracks the pressed square and a selected
 * square between touches, then calls the listener with two view indices.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import chesspresso.position.Position;

import com.dorvinex.common.controller.GameController;

/**
 * A chess board. The position is held by game square (a1 = 0), pieces as Move's piece numbers,
 * black negative. Pieces are drawn as plain discs with their letter. A move is made by dragging
 * from one square to another or by touching both in turn; the listener gets view indices.
 */
public class BaseBoardView extends View {
    /**
     * A piece's number is its index here: 1 N, 2 B, 3 R, 4 Q, 5 P, 6 K, and 0 the empty square.
     */
    private static final String LETTERS = " NBRQPK";

    public interface MoveListener {
        void onUserMove(int fromIndex, int toIndex);
    }

    protected int squareSize;
    protected boolean highlightVisible;
    protected byte[] position = new byte[64];
    protected boolean flipped;
    private int highlightType;
    /**
     * lastFrom and lastTo are game squares; selected and downIndex are view indices. Each is -1
     * when unset.
     */
    private int lastFrom = -1, lastTo = -1, selected = -1, downIndex = -1;
    private MoveListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1 highlights the squares of the last move, 0 shows none. */
    public static int readSquareHighlightType(Context context) {
        // The setting is stored as a string, so it is parsed; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_square_highlight", "1"));
    }

    public void setSquareHighlightType(int type) {
        highlightType = type;
    }

    public static byte[] toBoard(Position position) {
        byte[] board = new byte[64];
        for (int sqi = 0; sqi < 64; sqi++) {
            char piece = position.getPieceChar(sqi);
            // A black knight 'n' becomes 'N' at index 1, so the square gets -1.
            int code = LETTERS.indexOf(Character.toUpperCase(piece));
            board[sqi] = (byte) (piece == ' ' ? 0 : Character.isUpperCase(piece) ? code : -code);
        }
        return board;
    }

    public void setPosition(byte[] board) {
        // Cloned so the caller's array stays separate; a selection made on the old position is
        // dropped.
        position = board.clone();
        selected = -1;
        invalidate();
    }

    public byte[] getPosition() {
        return position;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        invalidate();
    }

    public boolean isFlipped() {
        return flipped;
    }

    /** Game squares of the last move, -1 for none. */
    public void setLastMove(int from, int to) {
        lastFrom = from;
        lastTo = to;
        highlightVisible = from >= 0;
        invalidate();
    }

    public void hideHighlight() {
        highlightVisible = false;
        invalidate();
    }

    public void setMoveListener(MoveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the width, or the smaller of width and height when the height is bounded.
        // Rounding down to a multiple of 8 keeps squares whole: 803 pixels gives squares of 100
        // and a board of 800.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        squareSize = size / 8;
        setMeasuredDimension(squareSize * 8, squareSize * 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(squareSize * 0.5f);
        for (int index = 0; index < 64; index++) {
            int sqi = GameController.toGameSquare(index, flipped);
            float left = index % 8 * squareSize, top = index / 8 * squareSize;
            // a1 (sqi 0) gives (0 + 0) % 2 == 0, so it is dark, as on a real board.
            boolean light = (sqi % 8 + sqi / 8) % 2 == 1;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(light ? Color.rgb(238, 238, 210) : Color.rgb(118, 150, 86));
            if (index == selected) {
                paint.setColor(Color.rgb(100, 160, 230));
            } else if (highlightVisible && highlightType != 0 && (sqi == lastFrom || sqi == lastTo)) {
                paint.setColor(Color.rgb(246, 246, 105));
            }
            canvas.drawRect(left, top, left + squareSize, top + squareSize, paint);
            int piece = position[sqi];
            if (piece != 0) {
                float cx = left + squareSize / 2f, cy = top + squareSize / 2f;
                paint.setColor(piece > 0 ? Color.WHITE : Color.rgb(32, 32, 32));
                canvas.drawCircle(cx, cy, squareSize * 0.4f, paint);
                // The outline is a second circle in stroke style, then fill is restored for the
                // letter.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(cx, cy, squareSize * 0.4f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(piece > 0 ? Color.BLACK : Color.WHITE);
                // drawText places text by its baseline, so the letter is moved down to sit near
                // the disc's middle.
                canvas.drawText(String.valueOf(LETTERS.charAt(Math.abs(piece))), cx, cy + squareSize * 0.18f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (squareSize == 0) {
            return false;
        }
        int col = (int) (event.getX() / squareSize), row = (int) (event.getY() / squareSize);
        // Touches outside the board are clamped to the nearest edge square, so a drag off the
        // board ends on the edge.
        int index = Math.max(0, Math.min(7, row)) * 8 + Math.max(0, Math.min(7, col));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downIndex = index;
            // a scrolling parent would take a vertical drag: the board keeps the gesture
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A drag (up on another square than down) moves from the down square; a tap moves from
            // an earlier selection. Tapping index 12 then 28: on the second up, downIndex equals
            // index, so from is selected 12 and the listener gets (12, 28).
            int from = downIndex != index ? downIndex : selected;
            if (from >= 0 && from != index) {
                selected = -1;
                if (listener != null) {
                    listener.onUserMove(from, index);
                }
            } else {
                // A tap with nothing selected, or on the selected square, selects that square.
                selected = index;
            }
            invalidate();
        }
        return true;
    }
}
