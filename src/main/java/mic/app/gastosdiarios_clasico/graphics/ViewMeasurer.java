package mic.app.gastosdiarios_clasico.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import mic.app.gastosdiarios_clasico.R;

/**
 * A horizontal bar whose width is the share of an amount in a total, e.g. 25 of 100 fills a
 * quarter of the view.
 */
public class ViewMeasurer extends View {

    private final Paint paint = new Paint();
    private float ratio;

    public ViewMeasurer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.theme_accent));
    }

    public void setMeasurer(double amount, double total) {
        ratio = total != 0 ? (float) Math.min(Math.abs(amount / total), 1) : 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, ratio * getWidth(), getHeight(), paint);
    }
}
