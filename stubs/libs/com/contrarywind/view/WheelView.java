// Stand-in for Android-PickerView's WheelView (com.contrarywind.view.WheelView): a plain View that
// draws the current item in the middle with its neighbours above and below; dragging up or down
// moves the selection one item per row height and reports it to the OnItemSelectedListener.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * The text is drawn flat and moves in whole rows, unlike the library's WheelView, which has fling,
 * smooth scrolling and a curved look.
 */
public class WheelView extends View {
    /**
     * The number of rows is fixed here, whereas the library lets setItemsVisibleCount change it.
     */
    private static final int VISIBLE = 5;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean cyclic = true;
    private int selectedItem;
    private float downY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(textSize);
        outerPaint.setColor(0xFFA8A8A8);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        itemHeight = textSize * 2.4f;
    }

    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public final WheelAdapter getAdapter() {
        return adapter;
    }

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public final void setCurrentItem(int currentItem) {
        selectedItem = currentItem;
        invalidate();
    }

    public final int getCurrentItem() {
        int count = count();
        if (count == 0) return 0;
        if (cyclic) return ((selectedItem % count) + count) % count;
        return Math.max(0, Math.min(selectedItem, count - 1));
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private String textAt(int index) {
        int count = count();
        if (cyclic && count > 0) index = ((index % count) + count) % count;
        if (index < 0 || index >= count) return null;
        Object item = adapter.getItem(index);
        return item == null ? "" : item.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (itemHeight * VISIBLE), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int current = getCurrentItem();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        Paint.FontMetrics fm = centerPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        for (int offset = -VISIBLE / 2; offset <= VISIBLE / 2; offset++) {
            String text = textAt(current + offset);
            if (text == null) continue;
            canvas.drawText(text, x, centerY + offset * itemHeight + baseline, offset == 0 ? centerPaint : outerPaint);
        }
        outerPaint.setColor(0xFFD5D5D5);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, outerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, outerPaint);
        outerPaint.setColor(0xFFA8A8A8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((downY - event.getY()) / itemHeight);
                if (steps != 0) {
                    downY -= steps * itemHeight;
                    moveBy(steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(downY - event.getY()) < itemHeight / 4) {
                    // A tap above or below the middle row selects that neighbour.
                    float fromCenter = event.getY() - getHeight() / 2f;
                    if (Math.abs(fromCenter) > itemHeight / 2) moveBy((int) Math.signum(fromCenter) * Math.round(Math.abs(fromCenter) / itemHeight));
                }
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveBy(int steps) {
        int count = count();
        if (count == 0) return;
        int before = getCurrentItem();
        selectedItem = cyclic ? before + steps : Math.max(0, Math.min(before + steps, count - 1));
        int after = getCurrentItem();
        invalidate();
        // The listener fires at once for every row crossed during a drag, whereas the library
        // reports the item only after the wheel settles.
        if (after != before && onItemSelectedListener != null) onItemSelectedListener.onItemSelected(after);
    }
}
