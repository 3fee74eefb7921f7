/*
 * A TextView whose typeface is named by the font attribute of the CustomTextView styleable,
 * falling back to the font_roboto_light resource. The font is read and applied once, during
 * construction.
 */
package com.talvotra.fixi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.TypeFaceProvider;

public class CustomTextView extends TextView {

    private String mStrFontName = null;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In layout-editor previews no attributes are read, and the platform default typeface is
        // kept.
        if (!isInEditMode()) {
            TypedArray attributeArray = context.obtainStyledAttributes(
                    attrs, R.styleable.CustomTextView);

            // Parse the attributes.
            parse(attributeArray);
            // Recycled only after parse, because reading from a recycled TypedArray is not
            // allowed.
            attributeArray.recycle();
        }
    }

    private void parse(TypedArray attributeArray) {
        if (attributeArray != null) {
            mStrFontName = attributeArray.getString(R.styleable.CustomTextView_font);
            // A null or empty attribute value falls back to the font_roboto_light resource.
            if (TextUtils.isEmpty(mStrFontName)) {
                mStrFontName = getResources().getString(R.string.font_roboto_light);
            }
            attributeArray.getString(R.styleable.CustomTextView_font);


            // The chosen font name is resolved to a Typeface through TypeFaceProvider and applied
            // here.
            setTypeface(TypeFaceProvider.getTypeFace(getContext(), mStrFontName));
        }
    }

}
