// Stand-in for the AlphabetIndex Fast Scroll RecyclerView library (in.myinnos.alphabetsindexfastscrollrecycler), which no registry serves.
// Only the members the app calls: a RecyclerView that keeps the index-bar settings and draws the sections of its adapter
// (a SectionIndexer) in a bar on its right side; touching a letter shows it in a preview box and scrolls to its section.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private int indexTextSize = 12;
    private String indexBarColor = "#000000";
    private int indexBarCornerRadius = 5;
    private float indexBarTransparentValue = 0.6f;
    private float indexbarMargin = 5;
    private float indexbarWidth = 20;
    private int previewPadding = 5;
    private String indexBarTextColor = "#FFFFFF";
    private int previewTextSize = 50;
    private String previewColor = "#000000";
    private String previewTextColor = "#FFFFFF";
    private float previewTransparentValue = 0.4f;
    private boolean indexBarVisible = true;
    private boolean indexBarStrokeVisible = true;
    private Object[] sections;
    private int touchedSection = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    /**
     * Ignores attrs beyond passing them to RecyclerView, so index-bar settings written as XML
     * attributes keep these field defaults here; the library reads its own custom attributes from
     * the layout.
     */
    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndexTextSize(int size) { indexTextSize = size; invalidate(); }
    public void setIndexBarColor(String color) { indexBarColor = color; invalidate(); }
    public void setIndexBarCornerRadius(int radius) { indexBarCornerRadius = radius; invalidate(); }
    public void setIndexBarTransparentValue(float value) { indexBarTransparentValue = value; invalidate(); }
    public void setIndexbarMargin(float margin) { indexbarMargin = margin; invalidate(); }
    public void setIndexbarWidth(float width) { indexbarWidth = width; invalidate(); }
    public void setPreviewPadding(int padding) { previewPadding = padding; }
    public void setIndexBarTextColor(String color) { indexBarTextColor = color; invalidate(); }
    public void setPreviewTextSize(int size) { previewTextSize = size; }
    public void setPreviewColor(String color) { previewColor = color; }
    public void setPreviewTextColor(String color) { previewTextColor = color; }
    public void setPreviewTransparentValue(float value) { previewTransparentValue = value; }
    public void setIndexBarVisibility(boolean shown) { indexBarVisible = shown; invalidate(); }
    public void setIndexBarStrokeVisibility(boolean shown) { indexBarStrokeVisible = shown; invalidate(); }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private RectF bar() {
        float margin = dp(indexbarMargin);
        return new RectF(getWidth() - margin - dp(indexbarWidth), margin, getWidth() - margin, getHeight() - margin);
    }

    private boolean onBar(MotionEvent e) {
        return indexBarVisible && sections != null && sections.length > 0 && bar().contains(e.getX(), e.getY());
    }

    private void drawBox(Canvas canvas, RectF box, String color, float transparency, String text, String textColor, float textSize) {
        float radius = dp(indexBarCornerRadius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(color));
        paint.setAlpha((int) (255 * transparency));
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setColor(Color.parseColor(textColor));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize * getResources().getDisplayMetrics().scaledDensity);
        String[] lines = text.split("\n");
        float lineHeight = box.height() / lines.length;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], box.centerX(), box.top + lineHeight * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!indexBarVisible || sections == null || sections.length == 0) {
            return;
        }
        StringBuilder letters = new StringBuilder();
        for (Object section : sections) {
            letters.append(letters.length() > 0 ? "\n" : "").append(section.toString().toUpperCase());
        }
        RectF bar = bar();
        drawBox(canvas, bar, indexBarColor, indexBarTransparentValue, letters.toString(), indexBarTextColor, indexTextSize);
        if (indexBarStrokeVisible) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bar, dp(indexBarCornerRadius), dp(indexBarCornerRadius), paint);
        }
        if (touchedSection >= 0) {
            float half = previewTextSize * getResources().getDisplayMetrics().scaledDensity / 2 + dp(previewPadding);
            RectF preview = new RectF(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half);
            drawBox(canvas, preview, previewColor, previewTransparentValue, sections[touchedSection].toString().toUpperCase(), previewTextColor, previewTextSize);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return onBar(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchedSection < 0 && !onBar(e)) {
            return super.onTouchEvent(e);
        }
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            touchedSection = -1;
        } else {
            RectF bar = bar();
            touchedSection = Math.max(0, Math.min(sections.length - 1, (int) ((e.getY() - bar.top) / bar.height() * sections.length)));
            try {
                scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(touchedSection));
            } catch (Exception noItemsInSection) {
                // the adapter has no position for a letter without items
            }
        }
        invalidate();
        return true;
    }
}
