package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * A round photo of a person in the person's colour. Without a photo it shows the first letter of
 * the person's nickname.
 */
public class PersonImageView extends AppCompatImageView {

    /** Border width of the portrait, in dp. */
    private static final float BORDER_WIDTH_DP = 1f;

    @Nullable
    private IPEPerson person;

    public PersonImageView(@NonNull Context context) {
        super(context);
    }

    public PersonImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows {@code person} {@code sizePx} pixels wide and high, bordered in the person's colour.
     */
    public void setPerson(@Nullable IPEPerson person, int sizePx) {
        setPerson(person, sizePx, person == null ? 0 : person.getColor(getContext()));
    }

    /**
     * Shows {@code person} {@code sizePx} pixels wide and high, bordered in {@code borderColor}.
     */
    public void setPerson(@Nullable IPEPerson person, int sizePx, int borderColor) {
        this.person = person;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = sizePx;
            params.height = sizePx;
            setLayoutParams(params);
        }
        if (person == null) {
            setImageDrawable(null);
            return;
        }
        String nickname = person.getNickname();
        char initial = nickname == null || nickname.trim().isEmpty() ? ' ' : Character.toUpperCase(nickname.trim().charAt(0));
        int personColor = person.getColor(getContext());
        final IPEPerson requested = person;
        Bitmap photo = person.getPhoto(getContext(), false, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                if (PersonImageView.this.person == requested) {
                    show(drawable.getBitmap(), initial, personColor, borderColor);
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {
                // The initial stays in place.
            }
        });
        show(photo, initial, personColor, borderColor);
    }

    private void show(@Nullable Bitmap photo, char initial, int backgroundColor, int borderColor) {
        setImageDrawable(new CircularBitmapDrawable(getContext(), photo, initial, backgroundColor, borderColor, BORDER_WIDTH_DP));
    }
}
