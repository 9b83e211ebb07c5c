/*
 * A filter row built around a Material text field whose hint is the prompt from XML. init inflates
 * layout_2, which a subclass may replace before calling it, then finds the pip icon, the field,
 * the optional tag and the input layout, and reads the styling attributes. Focus on the field
 * drives the pip, when clearable, and the soft keyboard, which is shown from a posted runnable.
 * Tapping the row focuses the field until addOnClickListener installs a caller's listener, after
 * which field taps and focus gains call that listener instead.
 */
package com.peldalio.fuelbook.view;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalio.fuelbook.activity.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class SearchFilterRowEditText extends RelativeLayout {
    private ImageView pip;
    private TextInputLayout textInputLayout;
    private TextInputEditText label;
    private TextView optional;
    private String prompt;
    /**
     * Hint color of the field, read from the defaultTextColor attribute; subclasses read this
     * value after init.
     */
    protected int defaultTextColor = Color.BLACK;
    /**
     * Color for typed or set text: the entered-text color resource, unless the selectedTextColor
     * attribute overrides it.
     */
    protected int enteredTextColor = Color.BLACK;
    private boolean isEditTextClearable = false;
    private onClearEditTextListener clearEditTextListener;
    /**
     * Layout that init inflates; protected so a subclass's init override can assign another layout
     * before calling super.init.
     */
    protected int layout_2 = R.layout.search_filter_cell_edittext;

    public SearchFilterRowEditText(Context context) {
        super(context);
        init(null);
    }

    public SearchFilterRowEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SearchFilterRowEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchFilterRowEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Runs from each constructor. This class's field initializers, including mShowImeRunnable,
     * have already run, but a subclass's own field initializers have not.
     */
    protected void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(layout_2, this);
        this.setBackgroundResource(R.drawable.filter_button_middle);
        this.setClickable(true);
        int padding = (int) getResources().getDimension(R.dimen.search_button_padding);
        this.setAddStatesFromChildren(true);
        this.setPadding(0, (int) (3.0f * getResources().getDisplayMetrics().density), padding, (int) (3.0f * getResources().getDisplayMetrics().density));


        this.pip = (ImageView) this.findViewById(R.id.filter_pip);
        this.label = (TextInputEditText) findViewById(R.id.filter_text);
        this.label.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                handleFocusChange(isFocused);
            }
        });

        this.optional = (TextView) findViewById(R.id.optional_textview);
        this.textInputLayout = (TextInputLayout) findViewById(R.id.text_input_layout);

        // Each instance gets its own id from generateViewId, so several rows inflated from the
        // same layout do not share the field's id.
        this.label.setId(generateViewId());
        this.textInputLayout.setErrorEnabled(true);

        // The pip starts GONE. Once setPipVisible or focus handling changes it, it switches
        // between VISIBLE and INVISIBLE, so from then on it keeps its space.
        this.pip.setVisibility(View.GONE);
        enteredTextColor = this.getResources().getColor(R.color.search_filter_edit_text_entered_text_color);


        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFilterRow, 0, 0);
        TypedArray b = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SearchFilterRowEditText, 0, 0);
        try {
            this.prompt = a.getString(R.styleable.SearchFilterRow_filterText);
            this.defaultTextColor = a.getColor(R.styleable.SearchFilterRow_defaultTextColor, Color.BLACK);

            this.label.setHintTextColor(this.defaultTextColor);
            this.textInputLayout.setHint(this.prompt);

            // inputType and imeOptions are applied only when the attribute is present and nonzero;
            // otherwise the layout's own values stay.
            if (b.hasValue(R.styleable.SearchFilterRowEditText_android_inputType)) {
               int inputType = b.getInt(R.styleable.SearchFilterRowEditText_android_inputType, 0);

               if (inputType != 0) this.label.setInputType(inputType);
            }

            if (b.hasValue(R.styleable.SearchFilterRowEditText_android_imeOptions)) {
                int imeOptions = b.getInt(R.styleable.SearchFilterRowEditText_android_imeOptions, 0);

                if (imeOptions != 0) this.label.setImeOptions(imeOptions);
            }

            if (b.hasValue(R.styleable.SearchFilterRowEditText_selectedTextColor)) {
                this.enteredTextColor = b.getColor(R.styleable.SearchFilterRowEditText_selectedTextColor, this.getResources().getColor(R.color.search_filter_edit_text_entered_text_color));
            }
        } finally {
            a.recycle();
            b.recycle();
        }


        // Applied after the attributes are read, so a selectedTextColor value takes effect.
        this.label.setTextColor(this.enteredTextColor);
        // By default a row tap focuses the field; addOnClickListener replaces this listener.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditTextFocus();
            }
        });
    }

    public void setPipVisible(boolean isVisible) {
        if (isVisible) this.pip.setVisibility(View.VISIBLE);
        else this.pip.setVisibility(View.INVISIBLE);
    }

    public void setResultText(String text) {
        this.label.setText(text);
    }

    public void setResultText(String text, int textColor) {
        this.setResultText(text);

        // -1 selects enteredTextColor. Color.WHITE is also -1 as an int, so passing white here
        // gives enteredTextColor.
        if (textColor != -1) this.label.setTextColor(textColor);
        else this.label.setTextColor(enteredTextColor);
    }

    public void setEditTextFocus() {
        // The first tap requests focus, which runs handleFocusChange and posts the keyboard
        // request. A tap while the field is already focused shows the keyboard directly.
        if (!this.label.hasFocus()) {
            this.label.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.label, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void resetFilter() {
        // Clears only the text; the text color is left unchanged.
        this.label.setText("");
    }

    public String getText() {
        return this.label.getText().toString();
    }

    public void setErrorEnabled(boolean isEnabled) {
        this.textInputLayout.setErrorEnabled(isEnabled);
    }

    public void setErrorMessaged(String message) {
        this.textInputLayout.setError(message);
    }

    public void setEditTextEnabled(boolean enabled) {
        this.label.setFocusable(enabled);
        this.label.setClickable(enabled);
        this.textInputLayout.setFocusable(enabled);
        this.textInputLayout.setClickable(enabled);
    }

    public void addTextChangedListener(TextWatcher watcher)
    {
        this.label.addTextChangedListener(watcher);
    }

    /**
     * Replaces the row's click listener, so row taps no longer call setEditTextFocus. The new
     * focus listener still calls handleFocusChange, so the pip and the keyboard keep following
     * focus.
     */
    public void addOnClickListener(OnClickListener listener) {
        this.setOnClickListener(listener);
        this.label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchFilterRowEditText.this.callOnClick();
            }
        });
        this.label.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    SearchFilterRowEditText.this.callOnClick();
                }
                handleFocusChange(isFocused);
            }
        });
    }

    private void handleFocusChange(boolean isFocused) {
        // The pip follows focus only after setEditTextAsClearable has run; before that, only
        // setPipVisible changes its visibility.
        if (this.isEditTextClearable) {
            if (isFocused) this.pip.setVisibility(View.VISIBLE);
            else this.pip.setVisibility(View.INVISIBLE);
        }

        this.setImeVisibility(isFocused);
    }

    /**
     * Turns the pip into a close button. A tap passes the text as it was before clearing to the
     * listener, if one is set, and then empties the field.
     */
    public void setEditTextAsClearable() {
        isEditTextClearable = true;
        this.pip.setImageResource(R.drawable.ic_close_black_24dp);
        this.pip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clearEditTextListener != null) clearEditTextListener.editTextCleared(getText());
                SearchFilterRowEditText.this.setResultText("");
            }
        });
    }

    public void setOptionalVisibility(boolean isVisible) {
        this.optional.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public interface onClearEditTextListener {
        void editTextCleared(String currentValue);
    }

    public void setClearEditTextListener(onClearEditTextListener listener) {
        this.clearEditTextListener = listener;
    }

    public void setEditTextMaxLength(int maxLength) {
        // Replaces every filter already on the field with a single length limit.
        this.label.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    private void setImeVisibility(final boolean visible) {
        if (visible) {
            // Posting delays the keyboard request until the current focus change has been handled.
            // Losing focus removes any pending request, so the keyboard does not open for a field
            // that no longer has focus.
            post(mShowImeRunnable);
        } else {
            removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // Retries when another thread changes the counter between get and compareAndSet, so
        // concurrent callers get different values until the counter wraps. When the counter is at
        // 0x00FFFFFF, a call returns 0x00FFFFFF and stores 1, so 0 is never returned.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    private Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The service lookup can return null, and in that case nothing is shown.
            if (imm != null) {
                imm.showSoftInput(SearchFilterRowEditText.this.label, 0);
            }
        }
    };
}
