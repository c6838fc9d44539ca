/*
 * Runs one chess puzzle on a board view. onCreate reads the puzzle and board color from the
 * intent, builds a PuzzleController with this activity as its PuzzleCallback, and registers it as
 * the board's move listener. The controller then drives the screen through loadBoard, onWrongMove,
 * onPuzzleSolved and updateLives. The buttons open a video, share the board image or open an
 * analysis. The status, failCount and time fields filled by those callbacks are logged as one
 * stats event when the activity first stops.
 */
package com.dorvinex.common.puzzles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.common.ui.ParentBoardActivity;
import com.dorvinex.common.util.ShareUtils;
import com.dorvinex.common.views.NewBaseBoardView;
import com.dorvinex.common.views.ParentBoardView;

import app.util.CommonUtils;
import app.common.base.R;

public class PuzzleGameActivity extends ParentBoardActivity
        implements PuzzleCallback, View.OnClickListener {

    private PuzzleController puzzleController;
    private NewBaseBoardView boardView;
    private TextView subTitleView;
    private View solvedImage;
    private PuzzleVO puzzle;
    /**
     * lastMoveTime stays 0 until a wrong move or the solve sets it; startTime is set in onCreate.
     */
    private long lastMoveTime, startTime;
    /**
     * status is 0 at start, -1 after a wrong move and 1 once solved, so it holds the latest
     * outcome; failCount counts wrong moves.
     */
    private int status, failCount;
    /**
     * Set after the first stats event so later onStop calls log nothing more.
     */
    private boolean statsSent;
    LinearLayout shareLayout;
    private int boardColor;
    private SoundPool soundPool;
    private int dinglingSoundId;
    private AudioManager audioManager;
    private ImageButton watchButton, shareButton, analyzeButton;
    private ImageView lifeIcon1, lifeIcon2, lifeIcon3;

    private void shareBoardImage() {
        ShareUtils.shareBoardImage(this, PuzzleUtils.getShareText(this, puzzle), puzzle.fen, boardView, "chess_puzzle.png");
    }

    private void openVideo() {
        CommonUtils.openVideo(this, puzzle.videoId);
    }

    /**
     * Logs under "POTD" one pair whose key is the event name and whose value is the puzzle id.
     */
    private void trackEvent(String event) {
        CommonUtils.logEvent(this, "POTD", new String[]{event}, new Object[]{puzzle.id});
    }

    /**
     * Only RINGER_MODE_NORMAL plays, so vibrate mode stays quiet too; the call uses full volume on
     * both channels, priority 0, no loop and normal rate.
     */
    private void playSound(int soundId) {
        // plays sound when phone is not in silent mode
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Fallback used by onCreate when the intent carries no puzzle, so the screen still has an id,
     * position, description, solution and title to show.
     */
    private PuzzleVO createDefaultPuzzle() {
        PuzzleVO vo = new PuzzleVO();
        vo.id = "alonso-garcia-vs-dette-2nd-san-cristobal-8-sep-2019";
        vo.fen = "r1b2rk1/3n1ppp/pq2p3/1pb1B3/3N4/3B1Q2/PPP2PPP/3RR1K1 w - - 0 18";
        vo.description = "White to play and win";
        vo.solution = "18. Bxh7+ Kxh7 19. Qh5+ Kg8 20. Bxg7 f6 21. Qg6 Rf7 22. Bh6+ Kh8 23. Qxf7 1-0";
        vo.title = "Alonso Garcia vs Dette, 2nd San Cristobal, 8-Sep-2019";
        return vo;
    }

    private void openAnalysis() {
        CommonUtils.openAnalysis(this, puzzle.fen, boardView.getPosition(), boardColor);
    }

    /**
     * Updates both the view and the inherited boardState so the two agree on orientation.
     */
    @Override
    public void setBoardFlipped(boolean flipped) {
        boardView.setFlipped(flipped);
        boardView.invalidate();
        boardState.flipped = flipped;
    }

    @Override
    public void onWrongMove() {
        Toast.makeText(getApplicationContext(), R.string.puzzle_wrong_move, Toast.LENGTH_SHORT).show();
        status = -1;
        lastMoveTime = System.currentTimeMillis();
        failCount++;
    }

    @Override
    public void onPuzzleSolved() {
        solvedImage.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        subTitleView.setVisibility(View.GONE);
        animateShareLayout();
        playSound(dinglingSoundId);
        status = 1;
        lastMoveTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        // Each branch acts first and then logs the action name with trackEvent; other ids are
        // ignored.
        if(v.getId() == R.id.watchicon){
            openVideo();
            trackEvent("view");
        }else if(v.getId() == R.id.shareicon){
            shareBoardImage();
            trackEvent("share");
        }else if(v.getId() == R.id.analyzethis){
            openAnalysis();
            trackEvent("analyze");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.logScreen(this, "POTD", "PuzzleGameActivity");
        startTime = System.currentTimeMillis();

        setContentView(R.layout.puzzle_board);
        // A missing "key_pz_vo" extra falls back to the built-in puzzle, so puzzle is not null for
        // the other methods.
        puzzle = getIntent().getParcelableExtra("key_pz_vo");
        if(puzzle == null){
            puzzle = createDefaultPuzzle();
        }
        boardView = findViewById(R.id.boardView);
        boardView.puzzleMode = true;
        // Board color defaults to 0 when the "key_bo_co" extra is absent; it is applied later in
        // loadBoard and passed on to the analysis screen.
        boardColor = getIntent().getIntExtra("key_bo_co", 0);
        // Moves made on the board go to the controller, which receives this activity as its
        // callback.
        puzzleController = new PuzzleController(this, puzzle);
        boardView.setMoveListener(puzzleController);

        ((TextView)findViewById(R.id.tvTitle)).setText(puzzle.title);
        subTitleView = findViewById(R.id.tvSubTitle);
        subTitleView.setText(puzzle.description);
        solvedImage = findViewById(R.id.imgSolved);
        shareLayout = findViewById(R.id.sharelayout);
        watchButton = findViewById(R.id.watchicon);
        shareButton = findViewById(R.id.shareicon);
        analyzeButton = findViewById(R.id.analyzethis);
        lifeIcon1 = findViewById(R.id.life1);
        lifeIcon2 = findViewById(R.id.life2);
        lifeIcon3 = findViewById(R.id.life3);

        // Allows up to five streams on the music stream; the chime is loaded once here and
        // released in onDestroy.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        dinglingSoundId = soundPool.load(this, R.raw.dingling_mod, 1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        watchButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        analyzeButton.setOnClickListener(this);

        status = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Guards the single stats event, since onStop can run many times for one activity.
        if(statsSent) return;
        // With no wrong move or solve yet, the time until stopping is used instead.
        if(lastMoveTime == 0)lastMoveTime = System.currentTimeMillis();

        // Whole seconds, truncated; for example startTime 1,000,000 ms and lastMoveTime 1,045,900
        // ms give 45.
        int duration = (int)((lastMoveTime - startTime)/1000);

        CommonUtils.logEvent(this, "POTD", new String[]{"id", "duration", "fail_cnt", "status", "fen"},
                new Object[]{puzzle.id, duration, failCount, status, puzzle.fen});
        statsSent = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    protected ParentBoardView getBoardView() {
        return boardView;
    }

    @Override
    protected void resetBoard() {
        // Resets the controller first, then sets the board's last move to -1, -1.
        puzzleController.reset();
        boardView.setLastMove(-1, -1);
    }

    @Override
    protected boolean isFinished() {
        return puzzleController.isFinished();
    }

    // Animate share layout
    void animateShareLayout() {
        // Width grows from its current measured width to six share-button widths over 500 ms, each
        // frame writing the animated value into the layout params.
        ValueAnimator anim = ValueAnimator.ofInt(shareLayout.getMeasuredWidth(),
                6 * shareButton.getWidth());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = shareLayout.getLayoutParams();
                layoutParams.width = val;
                shareLayout.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The layout is made visible here in case it is still hidden when the animation
                // starts.
                if(shareLayout.getVisibility() != View.VISIBLE)
                    shareLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.setDuration(500);
        anim.start();
    }

    @Override
    public void loadBoard(byte[] data) {
        // Color is set before the position, and boardState copies the view's position after
        // setPosition so both hold the same data.
        boardView.setColor(boardColor);
        boardView.setPosition(data);
        boardState.setPosition(boardView.getPosition());
        boardView.invalidate();
    }

    @Override
    public void updateLives(int livesLost) {
        // The array order decides which icons vanish first: life1, then life2, then life3.
        ImageView[] lifeIcons = new ImageView[]{lifeIcon1, lifeIcon2, lifeIcon3};

        // When livesLost is more than two, the share layout is animated as well.
        if(livesLost > 2){
            animateShareLayout();
        }
        // Hides the first min(livesLost, 3) icons. For example, 1 hides life1, 5 hides all three, and
        // 0 or a negative value hides none.
        int hiddenCount = lifeIcons.length <= livesLost ? lifeIcons.length : livesLost;
        for (int i = 0; i < hiddenCount; i++) {
            lifeIcons[i].setVisibility(View.GONE);
        }

    }
}
