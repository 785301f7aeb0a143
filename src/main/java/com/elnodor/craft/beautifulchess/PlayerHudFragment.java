/*
 * Shows one player's panel: name, elo text, remaining clock and a row of captured pieces. The row
 * holds five stacks, for pawns, knights, bishops, rooks and queens, and each stack draws its
 * images overlapping by half a piece width. Counts arrive either all at once through
 * updateCapturedPieces or one at a time through updateCapturedPiece, and both go through
 * layoutCapturedPiece or removeCapturedPiece. Those two size each image from slot dimensions that
 * the layout-change listener derives from the row's height. Until that first height change the
 * slot size is zero, so images are added without being loaded and are sized and loaded when the
 * listener fires. swapViews exchanges what two panels display, and every method that touches views
 * needs onCreateView to have run.
 */
package com.elnodor.craft.beautifulchess;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.text.TextUtilsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Deque;
import java.util.Locale;

public class PlayerHudFragment extends Fragment {
    TextView timeLeftView;
    public TextView playerName;
    public TextView eloView;

    private static final String IS_SOUTH_KEY = "isSouth";
    /**
     * Read from the arguments in onCreate and passed to the host fragment with attachHud.
     */
    private boolean isSouth;
    /**
     * Decides how overlapping pieces are placed: left margins for left-to-right locales, right
     * margins otherwise.
     */
    private Locale locale;

    // Captured game piece layout.
    private LinearLayout capturedPiecesLayout;
    /**
     * Applied to each piece image; the layout listener switches it to FIT_END in portrait and
     * FIT_XY otherwise.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_END;
    /**
     * Size in pixels of one full piece slot, derived from the captured-pieces row height and zero
     * until the first height change, e.g. a row 100 high with padding 10 top and bottom gives
     * slotHeight 80 and slotWidth 64.
     */
    private int slotWidth, slotHeight;
    /**
     * Per-stack multipliers applied to the slot size; the row index matches the stack index 0 to
     * 4.
     */
    private float[][] pieceScales;
    /**
     * Elevation in pixels given to the clock when it is raised.
     */
    private float clockElevation;

    private DisplayImageOptions imageOptions = ChessApplication.createDisplayOptions(ImageScaleType.IN_SAMPLE_INT);


    /**
     * The side flag reaches the fragment only through these arguments, and onCreate expects them
     * to be present.
     */
    static PlayerHudFragment newInstance(boolean isSouth) {
        PlayerHudFragment hud = new PlayerHudFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_SOUTH_KEY, isSouth);
        hud.setArguments(args);
        return hud;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // isSouth falls back to true when the key is absent.
        isSouth = args.getBoolean(IS_SOUTH_KEY, true);

        Configuration config = getResources().getConfiguration();
        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // platforms have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_hud_layout, container, false);

        playerName = v.findViewById(R.id.playerName);

        // Use the bundled font for the player name on older platforms.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {  // API 15 and lower
            Typeface typeface = Typeface.createFromAsset(
                    getResources().getAssets(), "fonts/DejaVuSans.ttf");
            playerName.setTypeface(typeface, Typeface.BOLD);
        }

        eloView = v.findViewById(R.id.elo);
        timeLeftView = v.findViewById(R.id.timeLeft);

        capturedPiecesLayout = v.findViewById(R.id.capturedPieces);
        capturedPiecesLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int newLeft, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Bottom minus top is the height, so a move or a width-only change keeps both
                // differences equal and skips the relayout of every image.
                if ((top - bottom) == (oldTop - oldBottom)) {
                    // Not a height change.
                    return;
                }

                // Reset slot size.
                slotHeight = (bottom - top) - view.getPaddingTop() - view.getPaddingBottom();
                // Slots are 80% as wide as they are high, e.g. slotHeight 80 gives slotWidth 64.
                slotWidth = (int)(0.8f * slotHeight);

                scaleType = 
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                                ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_XY;

                // Relayout all.
                ViewGroup stack;
                ImageView imageView;
                int childCount;
                // Every existing image is re-sized at its position j, and only the top image of
                // each stack updates that stack's width; images that were added while the slot
                // size was zero get loaded here.
                for (int i = 0; i < capturedPiecesLayout.getChildCount(); ++i) {
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(i);
                    childCount = stack.getChildCount();
                    for (int j = 0; j < childCount; ++j) {
                        imageView = (ImageView)stack.getChildAt(j);
                        layoutCapturedPiece(null, imageView, j, j + 1 == childCount);
                    }
                }
            }
        });

        // Column 0 scales slotWidth and column 1 scales slotHeight, so with a 64 by 80 slot a pawn
        // image becomes 48 by 60.
        pieceScales = new float[][] {
            { 0.75f, 0.75f },   // Pawns from W/B
            { 0.8f, 0.8f },     // Knights
            { 0.8f, 0.9f },     // Bishops
            { 0.9f, 0.9f },     // Rooks
            { 0.9f, 1.0f },     // Queens
        };

        clockElevation = getResources().getDimension(R.dimen.clock_elevation);

        // A null target or one of another type throws NullPointerException or ClassCastException,
        // and both are caught here, leaving the panel unattached.
        try {
            ((ChessGameFragment)getTargetFragment()).attachHud(this, isSouth);
        } catch (RuntimeException x) {
            // Not hosted by a ChessGameFragment.
        }
        
        return v;
    }

    /**
     * The name and elo texts are copied across, but the clock and captured-pieces views themselves
     * move between the two root containers. The fields are swapped too, so each fragment keeps
     * addressing the views now inside its own container. Re-added views go to the end of each
     * container. Both fragments must already have their views.
     */
    void swapViews(final PlayerHudFragment other) {
        ViewGroup myCardContainerLayout = (ViewGroup)getView();
        ViewGroup otherCardContainerLayout = (ViewGroup)other.getView();
        
        // Swap elo texts.
        CharSequence temp = eloView.getText();
        eloView.setText(other.eloView.getText());
        other.eloView.setText(temp);

        // Swap name views.
        temp = playerName.getText();
        playerName.setText(other.playerName.getText());
        other.playerName.setText(temp);

        // Swap time left views.
        myCardContainerLayout.removeView(timeLeftView);
        otherCardContainerLayout.removeView(other.timeLeftView);
        
        TextView timeLeftViewTemp = timeLeftView;
        timeLeftView = other.timeLeftView;
        other.timeLeftView = timeLeftViewTemp;

        myCardContainerLayout.addView(timeLeftView);
        otherCardContainerLayout.addView(other.timeLeftView);

        // Swap captured pieces layout.
        myCardContainerLayout.removeView(capturedPiecesLayout);
        otherCardContainerLayout.removeView(other.capturedPiecesLayout);
        
        LinearLayout capturedPiecesLayoutTemp = capturedPiecesLayout;
        capturedPiecesLayout = other.capturedPiecesLayout;
        other.capturedPiecesLayout = capturedPiecesLayoutTemp;

        myCardContainerLayout.addView(capturedPiecesLayout);
        otherCardContainerLayout.addView(other.capturedPiecesLayout);
    }

    void setTimeLeftText(String text) {
        timeLeftView.setText(text);
    }

    void setTimeLeftVisible(boolean visible) {
        timeLeftView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setTimeLeftElevation(boolean raise) {
        // Lowering resets the elevation to zero rather than to any value from the layout.
        timeLeftView.setElevation(raise ? clockElevation : 0);
    }

    /**
     * Rebuilds every stack from a full history by counting pieces by ordinal, then adding or
     * removing images until each stack matches its count. Null entries are skipped. Nothing
     * happens before onCreateView has set the row.
     */
    void updateCapturedPieces(Deque<Piece> move2capturedPieces) {
        if (capturedPiecesLayout == null) {
            return;
        }
        Piece[] pieces = Piece.values();
        int capturedPieces[] = new int[pieces.length];
        for (int i = 0; i < capturedPieces.length; ++i) {
            capturedPieces[i] = 0;
        }

        // Count the captured pieces up.
        for (Piece p : move2capturedPieces) {
            if (p != null) {
                capturedPieces[p.ordinal()]++;
            }
        }

        int childCount;
        ViewGroup stack;
        // Both colours of a kind map to the same stack, so the white and black passes see the same
        // children; the tag on the first child tells which piece currently fills it.
        for (int i = 0; i < pieces.length; ++i) {
            Piece p = pieces[i];
            switch (p) {
                case W_PAWN:
                case B_PAWN:
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(0);
                    break;
                case W_KNIGHT:
                case B_KNIGHT:
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(1);
                    break;
                case W_BISHOP:
                case B_BISHOP:
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(2);
                    break;
                case W_ROOK:
                case B_ROOK:
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(3);
                    break;
                case W_QUEEN:
                case B_QUEEN:
                    stack = (ViewGroup)capturedPiecesLayout.getChildAt(4);
                    break;
                default:
                    // Ignore pieces that are never captured.
                    continue;
            }

            int newChildCount = capturedPieces[i];
            childCount = stack.getChildCount();
            if (childCount > 0) {
                // A stack whose first image holds a different piece is cleared and rebuilt only
                // when this piece has captures; with a count of zero it is left unchanged.
                if (stack.getChildAt(0).getTag() != p) {
                    if (newChildCount != 0) {
                        // First piece from the stack changed.
                        stack.removeAllViews();
                        addCapturedPieces(p, newChildCount);
                    }
                } else {
                    // For the same piece only the difference changes, e.g. 2 shown and 5 counted
                    // adds 3, while 5 shown and 2 counted removes 3.
                    if (newChildCount >= childCount) {
                        // Append unstacked pieces to this stack.
                        addCapturedPieces(p, newChildCount - childCount);
                    } else {
                        // Discount captured pieces
                        removeCapturedPieces(p, childCount - newChildCount);
                    }
                }
            } else {
                // Start a new stack.
                addCapturedPieces(p, newChildCount);
            }
        }

        // Moves the clock to the front of its parent's drawing order so piece images do not cover
        // it; requestLayout then applies the changed widths and margins.
        timeLeftView.bringToFront();
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    private void addCapturedPieces(Piece piece, int numToAdd) {
        // The post-decrement tests before decrementing, so for 3 the loop body runs with 2, 1 and
        // 0 left, and only the last image added recomputes the stack width.
        while (numToAdd-- > 0) {
            layoutCapturedPiece(piece, null, -1, numToAdd == 0);
        }
    }

    private void removeCapturedPieces(Piece piece, int numToRemove) {
        // Only the final removal passes lastChild, which resizes the stack and re-lays its new top
        // image; earlier removals only drop views.
        while (numToRemove-- > 0) {
            removeCapturedPiece(piece, numToRemove == 0);
        }
    }

    /**
     * When captured is true, one piece of this kind is added. When it is false (a take-back), the
     * most recent one is removed.
     */
    void updateCapturedPiece(Piece piece, boolean captured) {
        if (captured) {
            layoutCapturedPiece(piece, null, -1, true);
        } else {
            removeCapturedPiece(piece, true);
        }
        timeLeftView.bringToFront();
        if (getView() != null) {
            getView().requestLayout();
        }
    }

    /**
     * With a piece, inflates a new image tagged with it and appends it to that piece's stack; with
     * a null piece, re-sizes the given existing image, whose tag gives the piece and whose index
     * gives its position. Each image is offset by half its width for every image below it, e.g. a
     * 48-wide pawn that is third in its stack gets a margin of 48, and as the last child it sets
     * the stack width to 96.
     */
    private void layoutCapturedPiece(Piece piece, ImageView imageView, int index, boolean lastChild) {
        boolean newImageView = piece != null;
        if (!newImageView) {
            piece = (Piece)imageView.getTag();
        }
        float[] scale;
        ViewGroup stack;
        int drawableId;
        switch (piece) {
            case W_PAWN:
            case B_PAWN:
                scale = pieceScales[0];
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(0);
                drawableId = piece == Piece.W_PAWN ?
                        R.drawable.white_pawn_plain : R.drawable.black_pawn_plain;
                break;
            case W_KNIGHT:
            case B_KNIGHT:
                scale = pieceScales[1];
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(1);
                drawableId = piece == Piece.W_KNIGHT ?
                        R.drawable.white_knight_plain : R.drawable.black_knight_plain;
                break;
            case W_BISHOP:
            case B_BISHOP:
                scale = pieceScales[2];
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(2);
                drawableId = piece == Piece.W_BISHOP ?
                        R.drawable.white_bishop_plain : R.drawable.black_bishop_plain;
                break;
            case W_ROOK:
            case B_ROOK:
                scale = pieceScales[3];
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(3);
                drawableId = piece == Piece.W_ROOK ?
                        R.drawable.white_rook_plain : R.drawable.black_rook_plain;
                break;
            case W_QUEEN:
            case B_QUEEN:
                scale = pieceScales[4];
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(4);
                drawableId = piece == Piece.W_QUEEN ?
                        R.drawable.white_queen_plain : R.drawable.black_queen_plain;
                break;
            default:
                // Ignore pieces that are never captured.
                return;
        }

        int childCount;
        if (newImageView) {
            LayoutInflater layoutInflater = LayoutInflater.from(capturedPiecesLayout.getContext());
            imageView = (ImageView)layoutInflater.inflate(R.layout.captured_piece_layout, stack, false);
            imageView.setTag(piece);
            stack.addView(imageView);
            // A stack that went GONE after emptying becomes visible again with its first new
            // image.
            stack.setVisibility(View.VISIBLE);
            childCount = stack.getChildCount();
        } else {
            // An existing image is offset as if the stack ended at it, so index + 1 gives the
            // count up to and including it.
            childCount = index + 1;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();

        layoutParams.width = (int)(scale[0] * slotWidth);
        layoutParams.height = (int)(scale[1] * slotHeight);

        // Integer half-width times the number of images before this one, e.g. 24 * 2 = 48 for the
        // third pawn.
        int displacement = (int) (scale[0] * slotWidth / 2) * (childCount - 1);

        // Right-to-left locales mirror the stack by growing the right margin instead.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR) {
            layoutParams.leftMargin = displacement;
        } else {
            layoutParams.rightMargin = displacement;
        }
        if (lastChild) {
            // Adjust the linear layout's width.
            stack.getLayoutParams().width = computeStackWidth((int) (scale[0] * slotWidth), childCount);
        }
        // slotWidth is zero before the first height change; the margins and stack width set above
        // remain, but the image is loaded only when the listener relayouts it.
        if (layoutParams.width <= 0) {
            // If we don't yet have dimensions for the image view, bail out.
            return;
        }

        imageView.setScaleType(scaleType);
        ImageLoader.getInstance().displayImage("drawable://" + drawableId,
                imageView, imageOptions);
    }

    /**
     * Removes the top image of the piece's stack; the stack is chosen by kind, so either colour
     * removes whichever image is on top.
     */
    private void removeCapturedPiece(Piece piece, boolean lastChild) {
        ViewGroup stack;
        float weight;
        switch (piece) {
            case W_PAWN:
            case B_PAWN:
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(0);
                weight = pieceScales[0][0];
                break;
            case W_KNIGHT:
            case B_KNIGHT:
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(1);
                weight = pieceScales[1][0];
                break;
            case W_BISHOP:
            case B_BISHOP:
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(2);
                weight = pieceScales[2][0];
                break;
            case W_ROOK:
            case B_ROOK:
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(3);
                weight = pieceScales[3][0];
                break;
            case W_QUEEN:
            case B_QUEEN:
                stack = (ViewGroup)capturedPiecesLayout.getChildAt(4);
                weight = pieceScales[4][0];
                break;
            default:
                // Ignore pieces that are never captured.
                return;
        }

        if (lastChild) {
            // Adjust the linear layout's width.
            stack.getLayoutParams().width = computeStackWidth((int) (weight * slotWidth), stack.getChildCount() - 1);
            
            if (stack.getChildCount() > 0) {
                stack.removeViews(stack.getChildCount() - 1, 1);
            }

            // lastIndex is the index of the remaining last child, or -1 when the stack is now
            // empty. An empty stack is hidden so it takes no space.
            int lastIndex = stack.getChildCount() - 1;
            if (lastIndex > -1) {
                // Re-lays the new top image with lastChild true, so the stack width is set again
                // from its actual position.
                layoutCapturedPiece(null, (ImageView) stack.getChildAt(lastIndex), lastIndex, true);
            } else {
                stack.setVisibility(View.GONE);
            }
        } else {
            if (stack.getChildCount() > 0) {
                stack.removeViews(stack.getChildCount() - 1, 1);
            }
            // An emptied stack goes GONE so it takes no space in the row.
            stack.setVisibility(stack.getChildCount() == 0 ?
                    View.GONE : View.VISIBLE);
        }
    }

    // Width of a stack whose pieces overlap each other by half a piece.
    private int computeStackWidth(int size, int childCount) {
        // The first piece adds a full width and each further piece half a width, e.g. size 48 with
        // 3 pieces gives 48 + 24 + 24 = 96, computed as 4 * 24. A count of 0 yields half a width,
        // and an odd size loses its low bit to the shift.
        return (childCount + 1) * (size >> 1);
    }
}
