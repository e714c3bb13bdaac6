// Stand-in for the vendor library (stubs/): swipe a RecyclerView row left to reveal tappable buttons; see README.
package syntepro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A left swipe keeps the row open, its translation limited to the buttons' total width, with the
 * buttons drawn behind it. A tap on a revealed button calls its listener with the row's adapter
 * position and closes the row; a touch anywhere else closes it. Swiping another row closes the
 * previous one. Closing = {@code notifyItemChanged(position)}.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    public static final int BUTTON_WIDTH_DP = 80;

    private final RecyclerView recyclerView;
    private final int buttonWidth;
    private final float textSize;
    private final GestureDetector gestureDetector;
    private List<UnderlayButton> buttons = new ArrayList<>();
    private int buttonsPos = RecyclerView.NO_POSITION;
    private int swipedPos = RecyclerView.NO_POSITION;
    private boolean tracking;

    public SwipeHelper(Context context, RecyclerView rv) {
        super(0, ItemTouchHelper.LEFT);
        recyclerView = rv;
        buttonWidth = Math.round(BUTTON_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) { return clickAt(e.getX(), e.getY()); }
        });
        gestureDetector.setIsLongpressEnabled(false);
        // Added before the ItemTouchHelper so a tap on the buttons never starts a drag there.
        rv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView v, @NonNull MotionEvent e) { return onTouch(e, true); }

            @Override
            public void onTouchEvent(@NonNull RecyclerView v, @NonNull MotionEvent e) { onTouch(e, false); }
        });
        new ItemTouchHelper(this).attachToRecyclerView(rv);
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) { return false; }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) { return 0.5f; }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        if (swipedPos != pos) recoverSwipedItem();
        swipedPos = pos;
        buttonsFor(viewHolder);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0 && vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
            List<UnderlayButton> list = buttonsFor(vh);
            translationX = Math.max(dX, -(float) list.size() * buttonWidth);
            View item = vh.itemView;
            float w = list.isEmpty() ? 0 : -translationX / list.size();
            float left = item.getRight() + translationX;
            for (UnderlayButton b : list) {
                b.draw(c, new RectF(left, item.getTop(), left + w, item.getBottom()), textSize);
                left += w;
            }
        }
        super.onChildDraw(c, rv, vh, translationX, dY, actionState, isCurrentlyActive);
    }

    /** The buttons of the row at vh, made once per swiped position. */
    private List<UnderlayButton> buttonsFor(RecyclerView.ViewHolder vh) {
        int pos = vh.getAdapterPosition();
        if (pos != buttonsPos) {
            buttons = new ArrayList<>();
            instantiateUnderlayButton(vh, buttons);
            buttonsPos = pos;
        }
        return buttons;
    }

    /** Lays the buttons out over the fully revealed area; true when (x, y) is inside it. */
    private boolean layoutAndHit(View item, List<UnderlayButton> list, float x, float y) {
        float left = item.getRight() - (float) list.size() * buttonWidth;
        for (UnderlayButton b : list) {
            b.clickRegion = new RectF(left, item.getTop(), left + buttonWidth, item.getBottom());
            left += buttonWidth;
        }
        return !list.isEmpty() && x >= item.getRight() - (float) list.size() * buttonWidth && x <= item.getRight()
                && y >= item.getTop() && y <= item.getBottom();
    }

    private boolean onTouch(MotionEvent e, boolean intercepting) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!intercepting) return tracking; // the same DOWN already seen in onInterceptTouchEvent
            tracking = false;
            if (swipedPos == RecyclerView.NO_POSITION) return false;
            RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            if (vh == null || !layoutAndHit(vh.itemView, buttonsFor(vh), e.getX(), e.getY())) {
                recoverSwipedItem();
                return false;
            }
            tracking = true;
        }
        if (!tracking) return false;
        gestureDetector.onTouchEvent(e);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) tracking = false;
        return true;
    }

    private boolean clickAt(float x, float y) {
        int pos = swipedPos;
        if (pos == RecyclerView.NO_POSITION) return false;
        for (UnderlayButton b : new ArrayList<>(buttons)) {
            if (b.clickRegion != null && b.clickRegion.contains(x, y)) {
                recoverSwipedItem();
                b.pos = pos;
                return b.onClick(x, y);
            }
        }
        return false;
    }

    /** Closes the open row, if any. */
    private void recoverSwipedItem() {
        int pos = swipedPos;
        swipedPos = RecyclerView.NO_POSITION;
        buttonsPos = RecyclerView.NO_POSITION;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (pos != RecyclerView.NO_POSITION && adapter != null && pos < adapter.getItemCount()) adapter.notifyItemChanged(pos);
    }

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private final String text;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;
        private int pos = RecyclerView.NO_POSITION;

        public UnderlayButton(String text, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.color = color;
            this.clickListener = clickListener;
        }

        public String getText() { return text; }

        public int getColor() { return color; }

        /** Calls the listener with the row position when (x, y) is on this button. */
        public boolean onClick(float x, float y) {
            if (clickRegion == null || !clickRegion.contains(x, y)) return false;
            if (clickListener != null) clickListener.onClick(pos);
            return true;
        }

        void draw(Canvas c, RectF rect, float textSize) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            c.drawRect(rect, p);
            if (text == null || text.isEmpty()) return;
            p.setColor(0xFFFFFFFF);
            p.setTextSize(textSize);
            Rect bounds = new Rect();
            p.getTextBounds(text, 0, text.length(), bounds);
            c.save();
            c.clipRect(rect);
            c.drawText(text, rect.centerX() - bounds.width() / 2f, rect.centerY() + bounds.height() / 2f, p);
            c.restore();
        }
    }
}
