package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;

/**
 * A dot in the theme's unread indicator colour, marking something the user has not seen yet.
 */
public class UnreadIndicatorView extends View {

    /**
     * The kinds of item an unread indicator can mark.
     */
    public enum UnreadIndicatorStyle {
        /** An after visit summary. */
        VISIT_AVS,
        /** A visit note. */
        VISIT_NOTE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnreadIndicatorView(@NonNull Context context) {
        this(context, null);
    }

    public UnreadIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(PEThemeProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
