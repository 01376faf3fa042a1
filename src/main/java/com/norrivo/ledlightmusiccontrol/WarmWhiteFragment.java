/*
 * Shows a 0–255 warm white slider and sends each change to the parent fragment. For an MH_RGB
 * controller the level goes to MHFragment.sendWarmWhite; otherwise it goes to LLMFragment.sendRGBW
 * as equal red, green and blue. The controller must be set through setController, or come back
 * from saved state, before the view is created.
 */
package com.norrivo.ledlightmusiccontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class WarmWhiteFragment extends Fragment {
    private static final String LLM_CONTROLLER = "LLMComtrollerMhWWF";

    private LLMController controller;
    private TextView warmWhiteValue;
    private SeekBar warmWhiteSeekBar;

    /**
     * A retained instance keeps its controller field across configuration changes without the
     * bundle.
     */
    public WarmWhiteFragment() {
        setRetainInstance(true);
    }

    public void setController(LLMController controller){
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_warm_white, container, false);
        if (savedInstanceState != null) {
            controller = (LLMController)savedInstanceState.getSerializable(LLM_CONTROLLER);
        }

        warmWhiteValue = (TextView)view.findViewById(R.id.warm_white_label);
        warmWhiteSeekBar = (SeekBar)view.findViewById(R.id.warm_white);
        int warmWhiteLevel = 0xFF;

        // Starts from the MH warm white level, or from the mean of the status's red, green and
        // blue, e.g. (200 + 100 + 60) / 3 = 120. With no status it stays at 255.
        if(controller.getControllerType() == ControllerType.MH_RGB) {
            if (controller.getMHController() != null)
                warmWhiteLevel = controller.getMHController().getWarmWhiteLevel() & 0xFF;
        } else if(controller.getLLMControllerStatus() != null){
            warmWhiteLevel = (controller.getLLMControllerStatus().getRed() + controller.getLLMControllerStatus().getGreen() + controller.getLLMControllerStatus().getBlue()) / 3 & 0xFF;
        }

        // Set before the listener is attached, so showing the start level sends nothing.
        warmWhiteSeekBar.setProgress(warmWhiteLevel);
        warmWhiteValue.setText(String.valueOf(warmWhiteLevel));
        warmWhiteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, including setProgress from the 0 and 255 buttons below.
                // getParentFragment must be an MHFragment for MH_RGB and an LLMFragment otherwise,
                // or the cast throws.
                if(controller.getControllerType() == ControllerType.MH_RGB) {
                    ((MHFragment)getParentFragment()).sendWarmWhite(warmWhiteSeekBar.getProgress());
                }else {
                    ((LLMFragment) getParentFragment()).sendRGBW(
                            warmWhiteSeekBar.getProgress(),
                            warmWhiteSeekBar.getProgress(),
                            warmWhiteSeekBar.getProgress(),
                            0,
                            false
                    );
                }

                warmWhiteValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View warmWhite0 = view.findViewById(R.id.warm_white_0);
        warmWhite0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warmWhiteSeekBar.setProgress(0);
            }
        });
        View warmWhite255 = view.findViewById(R.id.warm_white_255);
        warmWhite255.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warmWhiteSeekBar.setProgress(255);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored with putSerializable, so LLMController must be Serializable.
        outState.putSerializable(LLM_CONTROLLER, controller);
    }
}
