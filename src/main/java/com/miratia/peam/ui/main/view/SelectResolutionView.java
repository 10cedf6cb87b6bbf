/*
 * Provides a resolution picker in which two seek bars hold the width and height as offsets from
 * 500 pixels, and each label shows the resulting pixel count. Plus and minus buttons move a seek
 * bar by one step per tap. A long press hands the button to a shared RepeatPressRunnable, which
 * keeps stepping on the view's message queue, faster each time, for as long as the button stays
 * pressed. getResolution turns the current progress values into a Size for the caller.
 */
package com.miratia.peam.ui.main.view;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miratia.peam.R;

public class SelectResolutionView extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnLongClickListener{
    private final SeekBar widthSeekBar;
    private final SeekBar heightSeekBar;
    private final TextView widthText;
    private final TextView heightText;

    /**
     * Created on the first long press and reused for later ones; each long press only changes
     * which button the runnable watches.
     */
    private RepeatPressRunnable repeatRunnable;

    public SelectResolutionView(Context context){
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_select_resolution, this);

        widthSeekBar = findViewById(R.id.view_select_resolution_sb_width);
        heightSeekBar = findViewById(R.id.view_select_resolution_sb_height);
        widthText = findViewById(R.id.view_select_resolution_tv_width);
        heightText = findViewById(R.id.view_select_resolution_tv_height);

        // A maximum of 700 limits each side to the range of 500 to 1200 pixels.
        widthSeekBar.setMax(700);
        heightSeekBar.setMax(700);
        // The listeners are attached before the initial progress is set so that onProgressChanged
        // fills both labels, starting them at 720px (500 + 220).
        widthSeekBar.setOnSeekBarChangeListener(SelectResolutionView.this);
        heightSeekBar.setOnSeekBarChangeListener(SelectResolutionView.this);
        widthSeekBar.setProgress(220);
        heightSeekBar.setProgress(220);

        findViewById(R.id.view_select_resolution_btn_minus_width).setOnClickListener(this);
        findViewById(R.id.view_select_resolution_btn_minus_width).setOnLongClickListener(this);

        findViewById(R.id.view_select_resolution_btn_minus_height).setOnClickListener(this);
        findViewById(R.id.view_select_resolution_btn_minus_height).setOnLongClickListener(this);

        findViewById(R.id.view_select_resolution_btn_plus_width).setOnClickListener(this);
        findViewById(R.id.view_select_resolution_btn_plus_width).setOnLongClickListener(this);

        findViewById(R.id.view_select_resolution_btn_plus_height).setOnClickListener(this);
        findViewById(R.id.view_select_resolution_btn_plus_height).setOnLongClickListener(this);
    }


    public Size getResolution(){
        // Seek bar progress is an offset from the 500px minimum
        int width = 500 + widthSeekBar.getProgress();
        int height = 500 + heightSeekBar.getProgress();

        return new Size(width, height);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_select_resolution_btn_minus_width: {
                // Progress is clamped at 0, so a tap at 500px leaves the value there.
                int value = widthSeekBar.getProgress() - 1;
                if(value < 0){
                    value = 0;
                }
                widthSeekBar.setProgress(value);
                break;
            }

            case R.id.view_select_resolution_btn_minus_height: {
                int value = heightSeekBar.getProgress() - 1;
                if(value < 0){
                    value = 0;
                }
                heightSeekBar.setProgress(value);
                break;
            }

            case R.id.view_select_resolution_btn_plus_width: {
                int value = widthSeekBar.getProgress() + 1;
                if(value > 1200){
                    value = 1200;
                }
                widthSeekBar.setProgress(value);
                break;
            }

            case R.id.view_select_resolution_btn_plus_height: {
                int value = heightSeekBar.getProgress() + 1;
                if(value > 1200){
                    value = 1200;
                }
                heightSeekBar.setProgress(value);
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.view_select_resolution_btn_minus_width:
            case R.id.view_select_resolution_btn_minus_height:
            case R.id.view_select_resolution_btn_plus_width:
            case R.id.view_select_resolution_btn_plus_height:{
                // One runnable serves all four buttons, and posting it runs the first step right
                // away, before the delay sequence starts.
                if(repeatRunnable == null){
                    repeatRunnable = new RepeatPressRunnable();
                }

                repeatRunnable.pressedView = view;
                post(repeatRunnable);
                // Returning true consumes the long press, so the plain click handler does not also
                // fire when the finger lifts.
                return true;
            }
        }
        return false;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView text;
        // Any seek bar other than the width bar is treated as the height bar; the label shows 500
        // plus the progress, so progress 220 gives 720px.
        if(seekBar.getId() == R.id.view_select_resolution_sb_width){
            text = widthText;
        }else{
            text = heightText;
        }
        text.setText(String.valueOf(500 + progress) + "px");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // Repeats the pressed button's step while it stays pressed, shortening the delay each time
    private class RepeatPressRunnable implements Runnable{
        View pressedView;
        /**
         * Starts at 100 ms and drops by 1 ms per step while the button is held, so steps come 100,
         * 99, 98 ms apart and so on, until they repeat with no delay.
         */
        long repeatDelay = 100;
        @Override
        public void run() {
            if(pressedView != null){
                // Once the button is released, the runnable stops reposting itself and restores
                // the 100 ms delay for the next long press.
                if(pressedView.isPressed()){
                    switch (pressedView.getId()) {
                        case R.id.view_select_resolution_btn_minus_width: {
                            int value = widthSeekBar.getProgress() - 1;
                            if(value < 0){
                                value = 0;
                            }
                            widthSeekBar.setProgress(value);
                            break;
                        }

                        case R.id.view_select_resolution_btn_minus_height: {
                            int value = heightSeekBar.getProgress() - 1;
                            if(value < 0){
                                value = 0;
                            }
                            heightSeekBar.setProgress(value);
                            break;
                        }

                        case R.id.view_select_resolution_btn_plus_width: {
                            int value = widthSeekBar.getProgress() + 1;
                            if(value > 1200){
                                value = 1200;
                            }
                            widthSeekBar.setProgress(value);
                            break;
                        }

                        case R.id.view_select_resolution_btn_plus_height: {
                            int value = heightSeekBar.getProgress() + 1;
                            if(value > 1200){
                                value = 1200;
                            }
                            heightSeekBar.setProgress(value);
                            break;
                        }

                        // A view that is not one of the four buttons ends the repetition without
                        // reposting.
                        default:
                            return;
                    }

                    // The next step is posted before the delay is lowered, so it uses the current
                    // value; once the delay reaches 0 it stays there, and the return only skips
                    // the decrement.
                    postDelayed(this, repeatDelay);

                    if(repeatDelay > 0){
                        repeatDelay--;
                    }else{
                        return;
                    }
                }else{
                    repeatDelay = 100;
                }
            }
        }
    }
}
