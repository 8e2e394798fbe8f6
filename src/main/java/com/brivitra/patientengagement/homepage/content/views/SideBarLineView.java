/*
 * Draws a vertical bar of fixed width along one side of the view: the right edge in left-to-right
 * layouts, and the left edge when the right-to-left resource flag is set. The bar is built from a
 * top cap, a middle segment and a bottom cap. A rounded cap stops short of the view's edge by the
 * general margin, while a square cap runs all the way to the edge. Callers set the color and the
 * cap style, and both are used on the next draw.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.homepage.R;

public class SideBarLineView extends View {

    private Paint paint;
    /**
     * Black until setLineColor is called.
     */
    private int lineColor = Color.BLACK;
    private CornerPosition roundedCornerPosition = CornerPosition.None;
    private int lineWidth;
    private int margin;

    public SideBarLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SideBarLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * The bar width and margin come from dimension resources and are read once, when the view is
     * created.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        lineWidth = getResources().getDimensionPixelSize(R.dimen.wp_feed_side_bar_line_width);
        margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    private boolean isBottomRounded(){
        return (roundedCornerPosition == CornerPosition.Bottom || roundedCornerPosition == CornerPosition.Both);
    }

    private boolean isTopRounded(){
        return (roundedCornerPosition == CornerPosition.Top || roundedCornerPosition == CornerPosition.Both);
    }

    /**
     * With lineWidth 4, margin 16 and height 100, the top cap spans 16 to 20 when rounded or 0 to
     * 20 when square, the middle spans 18 to 82, and the bottom cap spans 80 to 84 when rounded or
     * 80 to 100 when square.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The paint color is refreshed on each draw, so a setLineColor call is picked up.
        paint.setColor(lineColor);

        int left;
        int right;


        boolean isRightToLeft = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        if(isRightToLeft){
            left = 0;
            right = lineWidth;
        } else {
            left = getWidth() - lineWidth;
            right = getWidth();
        }

        int topRectBottom = margin + lineWidth;
        int bottomRectTop = getHeight() - margin - lineWidth;

        if (isTopRounded()){
            canvas.drawRoundRect(left, margin, right, topRectBottom, lineWidth / 2, lineWidth / 2, paint);
        } else {
            canvas.drawRect(left, 0, right, topRectBottom, paint);
        }

        // The middle segment overlaps each cap by half a line width, so the inner halves of
        // rounded caps are filled square and the pieces join.
        canvas.drawRect(left, topRectBottom - lineWidth / 2, right, bottomRectTop + lineWidth / 2, paint);

        if (isBottomRounded()){
            canvas.drawRoundRect(left, bottomRectTop, right, getHeight() - margin, lineWidth / 2, lineWidth / 2, paint);
        } else {
            canvas.drawRect(left, bottomRectTop, right, getHeight(), paint);
        }
    }

    /**
     * Takes effect on the next draw, since this setter does not request a redraw itself.
     */
    public void setLineColor(int lineColor){
        this.lineColor = lineColor;
    }

    public void setRoundedCornerPosition(CornerPosition cornerPosition){
        this.roundedCornerPosition = cornerPosition;
    }

    /**
     * Which ends of the bar get rounded caps; None leaves both ends square, running to the view's
     * edges.
     */
    public enum CornerPosition {
        Top,
        Bottom,
        Both,
        None
    }
}
