/*
 * An input field with a clear button: it inflates a layout holding an EditText and an ImageButton
 * into this LinearLayout, shows the button only while the field is focused and non-empty, and
 * empties the text when the button is pressed. Styled attributes set the initial text, hint, input
 * type and maximum length, and an optional MyTextWatcher is told after each text change.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velritor.smartframe.mobile.R;

/**
 * 带删除的输入框
 */
public class DeleteableEditText extends LinearLayout {
    private EditText edt_input;
    private ImageButton btn_delete;

    /**
     * Built in code: the same layout as from XML, with the default attributes.
     */
    public DeleteableEditText(Context context) {
        this(context, null);
    }

    /**
     * Notified with no arguments after every text change, once the delete button's visibility has
     * been updated.
     */
    public interface MyTextWatcher {
        void afterTextChanged();
    }

    private MyTextWatcher myTextWatcher;

    public void setMyTextWatcher(MyTextWatcher myTextWatcher) {
        this.myTextWatcher = myTextWatcher;
    }

    public DeleteableEditText(Context context, AttributeSet attribute) {
        super(context, attribute);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attached to this layout, so the inflated children become its own and findViewById on
        // this finds them too.
        View view = inflater.inflate(R.layout.layout_deletable_edit, this, true);
        edt_input = (EditText) view.findViewById(R.id.edt_input);
        btn_delete = (ImageButton) findViewById(R.id.btn_delete);
        edt_input.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on each edit, including the clear from the delete button, which
                // then hides itself because the text is empty.
                btn_delete.setVisibility(edt_input.isFocused() && s.length() > 0 ? View.VISIBLE : View.GONE);
                if (myTextWatcher != null) {
                    myTextWatcher.afterTextChanged();
                }
            }
        });
        edt_input.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Applies the text watcher's rule on focus changes; gaining focus also puts the
                // cursor at the end of the text.
                btn_delete.setVisibility(edt_input.getText().length() > 0 && hasFocus ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    edt_input.setSelection(edt_input.getText().length());
                }
            }
        });
        btn_delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                edt_input.setText("");
            }
        });
        // Reads the styleable's first four attributes by position: text, hint, input type (default
        // TYPE_CLASS_TEXT) and max length (default -1).
        TypedArray array = context.obtainStyledAttributes(attribute, R.styleable.DeleteableEditText);
        // This setText runs the text watcher before any MyTextWatcher can be registered, so none
        // is told about the initial text.
        setText(array.getText(0));
        setHint(array.getText(1));
        edt_input.setInputType(array.getInt(2, InputType.TYPE_CLASS_TEXT));
        int maxlength = array.getInt(3, -1);
        // A negative max length means no limit, and the empty filter array clears any existing
        // filters; e.g. 11 allows at most 11 characters.
        if(maxlength>=0){
            edt_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
        }else{
            edt_input.setFilters(new InputFilter[]{});
        }
        array.recycle();
    }

    public void setHint(CharSequence str) {
        edt_input.setHint(str);
    }

    /**
     * Returns the text with leading and trailing whitespace trimmed, so "  ab " yields "ab".
     */
    public String getText() {
        return edt_input.getText().toString().trim();
    }

    public void setText(CharSequence str) {
        edt_input.setText(str);
    }

    public void setText(int id) {
        edt_input.setText(id);
    }

    public EditText getEdt_input() {
        return edt_input;
    }

    public void setEdt_input(EditText edt_input) {
        this.edt_input = edt_input;
    }

    public ImageButton getBtn_delete() {
        return btn_delete;
    }

    public void setBtn_delete(ImageButton btn_delete) {
        this.btn_delete = btn_delete;
    }
}
