/*
 * Compound view with a minus button, a read-only number field, a plus button and an optional
 * progress bar; the buttons step an integer between MINIMUM (from the first NumberPicker styleable
 * attribute, default 0) and 999. Every change goes through setValue, which updates the text,
 * mirrors the value into a caller-supplied map under praga_id when one is bound, notifies the
 * NumberPickerValueChanged listener and moves the progress bar. Long-pressing a button starts
 * RepetetiveUpdater, which steps every 50 ms until the finger lifts or the touch is cancelled.
 * Callers bind a map with setCountersArray, load from it with setValueFromArray and show the bar
 * with setControle.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

public class NumberPicker extends LinearLayout  {

    private static final String TAG = "NumberPicker";

    public Integer value;

    /**
     * Milliseconds between auto-repeat steps, about 20 steps a second, so going from 0 to 999
     * takes roughly 50 seconds.
     */
    private final long REPEAT_DELAY = 50;

    private int MINIMUM = 0;

    private final Integer MAXIMUM = 999;

    private int mControle;

    int progressMax = 0;

    private int ELEMENT_HEIGHT = 40;

    private int ELEMENT_WIDTH = ELEMENT_HEIGHT;

    private int TEXT_SIZE = 15;

    private NumberPickerValueChanged onValueChange;

    private Handler repeatUpdateHandler = new Handler();

    private boolean autoIncrement = false;

    private boolean autoDecrement = false;

    /**
     * The map belongs to the caller. It is null until setCountersArray is called, so the
     * constructor's initial setValue writes into no map.
     */
    private HashMap<String, Integer> mCounterArray;

    private String praga_id;

    Button decrement;

    public EditText valueText;

    Button increment;

    ProgressBar progress;
    TextView maxView;

    TextView minView;

    public void setOnValueChange(NumberPickerValueChanged onValueChange) {
        this.onValueChange = onValueChange;
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);

        int n = a.getIndexCount();
        // initialize by attribute elements
        for (int i=0; i<n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                // a.getIndex returns the position within R.styleable.NumberPicker, so 0 is that
                // styleable's first attribute, which is read as MINIMUM.
                case 0: this.MINIMUM = a.getInt(attr, 0);
            }
        }
        a.recycle();

        // Count Array starts null
        mCounterArray  = null;
        inflate(getContext(), R.layout.number_picker, this);

        decrement = (Button) findViewById(R.id.decrement);
        valueText = (EditText) ((LinearLayout)findViewById(R.id.controls)).getChildAt(1);
        increment = (Button) findViewById(R.id.increment);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        maxView = (TextView) findViewById(R.id.maxView);
        minView = (TextView) findViewById(R.id.minView);

        // MINIMUM must be read and the child views found before these run, because
        // initValueEditText calls setValue, which writes to valueText and progress.
        initDecrementButton(context);
        initValueEditText(context);
        initIncrementButton(context);
    }


    private void initIncrementButton(Context context) {

        increment.setTextSize(TEXT_SIZE);
        increment.setText("+");

        increment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                increment();
            }
        });

        increment.setOnLongClickListener(
                new OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        autoIncrement = true;
                        // Each runner posts a fresh one while autoIncrement stays true, so the
                        // chain ends by itself once the touch listener clears the flag.
                        repeatUpdateHandler.post( new RepetetiveUpdater() );
                        return false;
                    }
                }
        );

        increment.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && autoIncrement ){
                    autoIncrement = false;
                }
                // Returning false leaves the event to the button, so its own click and long-click
                // handling still run.
                return false;
            }
        });
    }


    private void initValueEditText(Context context) {
        this.setValue(MINIMUM);
        valueText.setTextSize(TEXT_SIZE);

        // No input type and a key listener that accepts no characters keep the keyboard from
        // editing the number, which changes only through the buttons or setValue.
        valueText.setInputType (InputType.TYPE_NULL);
        valueText.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[0];
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_NULL;
            }
        });

        valueText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).selectAll();
                }
            }
        });

        valueText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        valueText.setText(value.toString());

    }


    private void initDecrementButton(Context context) {

        decrement.setTextSize(TEXT_SIZE);
        decrement.setText("-");

        decrement.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                decrement();
            }
        });

        decrement.setOnLongClickListener(
                new OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        autoDecrement = true;
                        repeatUpdateHandler.post( new RepetetiveUpdater() );
                        return false;
                    }
                }
        );

        decrement.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && autoDecrement ){
                    autoDecrement = false;
                }
                return false;
            }
        });
    }

    public void increment()
    {
        // At 999 the value stays put, but the auto-repeat chain keeps running until release.
        if (value.intValue() < MAXIMUM.intValue())
        {
            this.setValue(value.intValue() + 1);
            valueText.setText(value.toString());
            updateCounterArrayValue();
        }
        updateColor();

    }

    public void decrement()
    {
        // Stops at MINIMUM: with MINIMUM 5, a press at 5 leaves the value at 5. setValue itself
        // rejects only negative numbers.
        if (value.intValue() > MINIMUM)
        {
            this.setValue(value.intValue() - 1);
            valueText.setText(value.toString());
            updateCounterArrayValue();
        }
        updateColor();
    }

    public Integer getValue()
    {
        return value;
    }

    public void setValue(Integer value)
    {
        // oldValue is the argument as passed, taken before the null and upper-bound adjustments,
        // so setValue(1200) reports 1200 and 999.
        Integer oldValue = value;
        // A null argument, which setValueFromArray passes when praga_id has no entry, becomes 0
        // and is then written back into the map.
        if (value == null) // start anew
        {
            value = 0;
        } else if (value > MAXIMUM) {
            value = MAXIMUM;
        }
        // Negative numbers are not stored and leave the text unchanged, yet the listener still
        // hears of them and the bar is refreshed. Values below MINIMUM that are not negative are
        // accepted here.
        if (value >= 0) {
            this.value = value;
            valueText.setText(this.value.toString());
            updateCounterArrayValue();
        }
        if (onValueChange != null) {
            // A failing listener is logged and swallowed; the state is already updated, and
            // updateColor still runs afterwards.
            try {
                onValueChange.valueChanged(this, oldValue, value);
            } catch (Exception ex) {
                Log.e(TAG, "Error running value changed callback");
            }
        }
        updateColor();
    }

    public void updateCounterArrayValue(){

        if (mCounterArray != null){
            mCounterArray.put(praga_id, value);
        }
        updateColor();
    }

    public void setCountersArray(HashMap<String, Integer> mCounterArray, String id){

        this.mCounterArray = mCounterArray;
        // Binding does not load the value; call setValueFromArray afterwards to show what the map
        // holds.
        this.praga_id = id;
        updateColor();
    }

    public void setValueFromArray(){
        if (mCounterArray != null){
            setValue(mCounterArray.get(praga_id));
        }
    }

    public void setControle(int max){
        mControle = max;
        // Zero or a negative number hides the bar and both labels, while a positive number becomes
        // the bar's maximum.
        if (max > 0) {
            progress.setMax(max);
            maxView.setText(String.format("%d",max));
            progress.setVisibility(View.VISIBLE);
            maxView.setVisibility(VISIBLE);
            minView.setVisibility(VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            maxView.setVisibility(GONE);
            minView.setVisibility(GONE);

        }
    }

    public void updateColor(){
        // ProgressBar clamps to its range, so after setControle(50) a value of 80 fills the bar.
        // This runs after every change, even while the bar is hidden.
        progress.setProgress(value);
    }

    class RepetetiveUpdater implements Runnable {
        /**
         * Each run takes one step and schedules the next runner on the same handler; when both
         * flags are false it schedules nothing and the chain ends.
         */
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            } else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

}
