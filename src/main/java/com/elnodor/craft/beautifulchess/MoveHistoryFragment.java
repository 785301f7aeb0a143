/*
 * Shows the game's move list in a TextView, marks one move with a background highlight, and keeps
 * that move scrolled into view. Text arrives through onNamedValue and the highlighted character
 * range through onCoordinates. The range lives in selectionStart and selectionEnd, survives
 * recreation through the saved Bundle, and is reapplied when the view is rebuilt. Single taps
 * become character offsets passed to the target ChessGameFragment's selectMove, and a double tap
 * clears the selection. A vertical container scrolls in onCoordinates, and a horizontal one
 * scrolls in a layout listener.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import unnamed.AnalyticsProvider;
import unnamed.CoordinateListener;

/**
 * A fragment that displays all the previous moves in the game.
 */
public class MoveHistoryFragment extends Fragment implements CoordinateListener {

    /**
     * TextView that contains all the moves, in text list format.
     */
    private TextView textView;

    /**
     * Contains the game history text to which the highlight span is attached.
     */
    private SpannableStringBuilder moveText;

    /**
     * Reusable rectangle for checking whether the selected line is visible.
     */
    private Rect lineBounds;

    /**
     * @see #lineBounds
     */
    private Rect drawingRect;

    /**
     * ScrollView or HorizontalScrollView, containing history in the layout.
     */
    private View container;

    /**
     * Span used to highlight the selected move.
     */
    private Object highlightSpan;

    /**
     * Character offsets into moveText of the highlighted move, with -1 meaning none;
     * clearHighlight resets only selectionStart, so selectionStart alone decides whether a
     * highlight is shown.
     */
    private int selectionStart;
    private int selectionEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the builder and span persist when the
        // view is destroyed and rebuilt, and onCreateView can rely on highlightSpan already
        // existing.
        lineBounds = new Rect();
        drawingRect = new Rect();
        moveText = new SpannableStringBuilder();
        highlightSpan = new HighlightSpan(getContext(), R.color.background_medium_light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_history_layout, container, false);
        // Both offsets default to -1 when the keys written by onSaveInstanceState are absent.
        if (savedInstanceState != null) {
            selectionStart = savedInstanceState.getInt("MHF_Left", -1);
            selectionEnd = savedInstanceState.getInt("MHF_Right", -1);
        } else {
            selectionStart = selectionEnd = -1;
        }
        textView = view.findViewById(R.id.moveHistoryTextView);
        if (textView != null) {
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only the horizontal layout scrolls here, after the text is laid out, so the
                    // measured width is current. The x position is the width of the text before
                    // the selection plus left padding. For example, a 240px prefix with 16px
                    // padding scrolls to 256, putting the selected move at the left edge.
                    if (MoveHistoryFragment.this.container instanceof HorizontalScrollView
                            && selectionStart != -1) {
                        int pos = (int)textView.getPaint().measureText(
                                textView.getText(), 0, selectionStart)
                                + textView.getTotalPaddingLeft();
                        MoveHistoryFragment.this.container.scrollTo(pos, textView.getScrollY());
                    }
                }
            });
            // Whichever container id the inflated layout holds is used; its class, not its id,
            // later selects vertical or horizontal scrolling.
            this.container = view.findViewById(R.id.moveHistoryContainerPortrait);
            if (this.container == null) {
                this.container = view.findViewById(R.id.moveHistoryContainerLandscape);
            }
            HighlightSpan span = (HighlightSpan)highlightSpan;
            Typeface typeface = Typeface.createFromAsset(inflater.getContext().getAssets(), "fonts/DejaVuSans.ttf");
            textView.setTypeface(typeface, Typeface.BOLD);
            // The span gets the same typeface, size and color as the TextView, so highlighted text
            // measures and renders like the text around it.
            span.setFont(typeface, textView.getTextSize(), textView.getCurrentTextColor());

            ChessGameFragment gameFragment = (ChessGameFragment) getTargetFragment();
            if (gameFragment != null) {
                // The refresh may deliver new text through onNamedValue, whose clearHighlight sets
                // selectionStart to -1. The old start is kept so the highlight can be restored;
                // selectionEnd is not touched by that reset.
                int oldStart = selectionStart;
                gameFragment.refreshHistory(this);
                if (oldStart != -1) {
                    onCoordinates(oldStart, selectionEnd);
                }
            }
            // The listener is attached even when there is no target fragment; its taps then do
            // nothing.
            textView.setOnTouchListener(new MoveHistoryTouchListener(getContext(), gameFragment, this));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MHF_Left", selectionStart);
        outState.putInt("MHF_Right", selectionEnd);
    }

    @Override
    public void onNamedValue(String moveList, int labelResId) {
        if (textView == null) {
            return;
        }
        // Rebuilding the same builder and then clearing spans ensures new text never carries a
        // highlight from the previous text.
        moveText.clear();
        // A resource id of 0 means no resource is given, and moveList is shown as literal text.
        if (labelResId != 0) {
            moveText.append(getResources().getText(labelResId));
        } else {
            moveText.append(moveList);
        }
        clearHighlight();
    }

    /**
     * Remove the highlight.
     */
    private void clearHighlight() {
        // clearSpans drops every span, including the highlight, and setText pushes the changed
        // builder to the view.
        moveText.clearSpans();
        textView.setText(moveText);
        selectionStart = -1;
    }

    @Override
    public void onCoordinates(int start, int end) {
        // Stored before the null check, so onSaveInstanceState keeps the range even when nothing
        // can be drawn yet.
        selectionStart = start;
        selectionEnd = end;
        if (textView == null || start == -1) {
            return;
        }
        // Setting a span object that is already attached moves it, so at most one range is
        // highlighted at a time.
        moveText.setSpan(highlightSpan, start, end, 0);
        textView.setText(moveText);
        // The layout is null before the first layout pass; scrolling is then skipped.
        Layout textLayout = textView.getLayout();
        if (textLayout != null && container instanceof ScrollView) {
            // Scroll so that the highlighted line is visible.
            textLayout.getLineBounds(textLayout.getLineForOffset(start), lineBounds);
            container.getDrawingRect(drawingRect);
            // The scroll is the smallest shift that shows the line. A line top of 300 above a
            // visible top of 400 scrolls by -100; a line bottom of 900 below a visible bottom of
            // 800 scrolls by 100.
            if (lineBounds.top < drawingRect.top) {
                container.scrollBy(0, lineBounds.top - drawingRect.top);
            } else if (lineBounds.bottom > drawingRect.bottom) {
                container.scrollBy(0, lineBounds.bottom - drawingRect.bottom);
            }
        }
    }

    /**
     * Draws its text itself over a filled rectangle of backgroundColor, instead of drawing a
     * drawable.
     */
    static class HighlightSpan extends DynamicDrawableSpan {
        private int textColor;

        /**
         * Supplies the font metrics of the span.
         */
        private Paint measurePaint;

        /**
         * Reusable rectangle for setting location for text highlight.
         */
        private RectF bounds;

        private int backgroundColor;

        HighlightSpan(Context c, int colorResource) {
            this();
            this.backgroundColor = c.getResources().getColor(colorResource);
        }

        HighlightSpan() {
            super(DynamicDrawableSpan.ALIGN_BASELINE);
            bounds = new RectF();
            measurePaint = new Paint();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint){
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            // Font top is negative relative to the baseline y. With y=50, top=-20 and bottom=5,
            // the rectangle spans 30 to 55, and its width equals the measured text.
            bounds.set(x, y + fontMetrics.top, x + paint.measureText(text, start, end), y + fontMetrics.bottom);
            // The supplied paint is shared, so its color is set for the background first, then for
            // the text drawn on top.
            paint.setColor(backgroundColor);
            canvas.drawRect(bounds, paint);
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public Drawable getDrawable(){
            return new ColorDrawable(backgroundColor);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Line metrics come from measurePaint, set by setFont, so the line height matches the
            // TextView font. The width comes from the paint passed in, rounded to whole pixels.
            measurePaint.getFontMetricsInt(fm);
            return Math.round(paint.measureText(text, start, end));
        }

        /**
         * Must run before layout for correct metrics; onCreateView calls it right after creating
         * the typeface.
         */
        void setFont(Typeface typeface, float textSize, int color) {
            this.measurePaint.setTypeface(typeface);
            this.measurePaint.setTextSize(textSize);
            this.textColor = color;
        }
    }

    static class MoveHistoryTouchListener implements View.OnTouchListener {
        private GestureDetector gestureDetector;

        /**
         * Reference to ChessGameFragment.
         */
        private WeakReference<ChessGameFragment> gameFragmentRef;

        /**
         * Reference to MoveHistoryFragment.
         */
        private WeakReference<MoveHistoryFragment> historyFragmentRef;

        MoveHistoryTouchListener(Context context, ChessGameFragment gameFragment, MoveHistoryFragment historyFragment) {
            this.gameFragmentRef = new WeakReference<>(gameFragment);
            this.historyFragmentRef = new WeakReference<>(historyFragment);
            this.gestureDetector = new GestureDetector(context, new TapGestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return this.gestureDetector.onTouchEvent(event);
        }

        class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            private TapGestureListener() {}

            @Override
            public boolean onDown(MotionEvent event) {
                // GestureDetector reports taps only when the down event is consumed, so this must
                // return true.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                MoveHistoryFragment historyFragment = historyFragmentRef.get();
                ChessGameFragment gameFragment = gameFragmentRef.get();
                if (historyFragment != null && gameFragment != null) {
                    TextView textView = historyFragment.textView;
                    Bundle bundle = new Bundle();
                    bundle.putString("item_category", "move history");
                    try {
                        ((AnalyticsProvider)gameFragment.getActivity()).getAnalytics().logEvent("button_click", bundle);
                    } catch (ClassCastException | NullPointerException e) {
                        // Analytics are not available.
                    }
                    gameFragment.selectMove(textView.getText(), textView.getOffsetForPosition(event.getX(), event.getY()));
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                ChessGameFragment gameFragment = gameFragmentRef.get();
                if (gameFragment != null) {
                    // An empty text with offset -1 tells the game fragment that nothing is
                    // selected, and the local highlight is then cleared as well.
                    gameFragment.selectMove("", -1);
                }
                MoveHistoryFragment historyFragment = historyFragmentRef.get();
                if (historyFragment != null) {
                    historyFragment.clearHighlight();
                }
                return true;
            }
        }
    }
}
