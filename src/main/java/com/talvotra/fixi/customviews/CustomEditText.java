/*
 * An EditText that takes its font from the shared CustomTextView styleable's font attribute,
 * defaulting to the font_roboto_light resource. It also sets a fixed hint colour. Both are applied
 * once, during construction.
 */
package com.talvotra.fixi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.TypeFaceProvider;

public class CustomEditText extends EditText{

    private String mStrFontName = null;

    public CustomEditText(Context context) {
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute parsing is skipped in the layout editor, so previews keep the default font and
        // hint colour.
        if (!isInEditMode()) {
            TypedArray attributeArray = context.obtainStyledAttributes(
                    attrs, R.styleable.CustomTextView);

            // Parse the attributes.
            parse(attributeArray);
            // Must come after parse, since a recycled TypedArray can no longer be read.
            attributeArray.recycle();
        }
    }

    private void parse(TypedArray attributeArray) {
        if (attributeArray != null) {
            mStrFontName = attributeArray.getString(R.styleable.CustomTextView_font);
            // A missing or empty font attribute is replaced by the font_roboto_light resource.
            if(TextUtils.isEmpty(mStrFontName)){
                mStrFontName = getResources().getString(R.string.font_roboto_light);
            }
            attributeArray.getString(R.styleable.CustomTextView_font);


            setTypeface(TypeFaceProvider.getTypeFace(getContext(), mStrFontName));
            // Runs after the superclass constructor has applied the XML attributes, so this
            // resource colour replaces any hint colour set in the layout.
            setHintTextColor(getResources().getColor(R.color.edit_text_hint_color));
        }
    }
}
