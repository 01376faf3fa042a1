/*
 * Shows warm and cool white sliders, each with shortcut buttons for 0 and 255, and sends a white
 * command to the parent fragment on every slider change. Initial positions come from the MH
 * controller's stored white levels. Device type 0x25 gets both levels through sendRGBWW. Every
 * other type sends only the warm level through sendRGBW, so moving the cool slider resends the
 * unchanged warm value. The controller must be set or restored before onCreateView, and the parent
 * must be an MHFragment.
 */
package com.norrivo.ledlightmusiccontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class WarmCoolWhiteFragment extends Fragment {
    /**
     * Bundle key for the controller, saved in onSaveInstanceState and read back in onCreateView.
     */
    private static final String LLM_CONTROLLER = "LLMComtrollerMhWF";

    private TextView warmWhiteValue;
    private TextView coolWhiteValue;
    private SeekBar warmWhiteSeekBar;
    private SeekBar coolWhiteSeekBar;

    /**
     * Initial slider levels, 0 to 255, taken from the MH controller when the view is built.
     */
    private int progressWarm;
    private int progressCool;

    private LLMController controller;

    public WarmCoolWhiteFragment() {
        setRetainInstance(true);
    }

    public void setController(LLMController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warm_cool_white, container, false);

        if (savedInstanceState != null) {
            controller = (LLMController) savedInstanceState.getSerializable(LLM_CONTROLLER);
        }

        warmWhiteValue = (TextView) view.findViewById(R.id.warm_white_label);
        warmWhiteSeekBar = (SeekBar) view.findViewById(R.id.warm_white);
        coolWhiteValue = (TextView) view.findViewById(R.id.cool_white_label);
        coolWhiteSeekBar = (SeekBar) view.findViewById(R.id.cool_white);

        if (controller.getMHController() != null) {
            // Masking with 0xff turns a signed byte level into 0 to 255, so -1 becomes 255. The
            // sliders are set before their listeners are attached, so showing stored levels sends
            // no command. Without an MH controller the sliders keep their layout defaults.
            progressWarm = controller.getMHController().getWarmWhiteLevel() & 0xff;
            warmWhiteSeekBar.setProgress(progressWarm);
            warmWhiteValue.setText(String.valueOf(progressWarm));
            progressCool = controller.getMHController().getCoolWhiteLevel() & 0xff;
            coolWhiteSeekBar.setProgress(progressCool);
            coolWhiteValue.setText(String.valueOf(progressCool));
        }

        warmWhiteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code, such as the 0 and 255 buttons,
                // also send a command. The command goes out before the label is updated.
                sendCommand();
                warmWhiteValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.warm_white_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the slider; any command goes out through the slider's listener.
                warmWhiteSeekBar.setProgress(0);
            }
        });

        view.findViewById(R.id.warm_white_255).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warmWhiteSeekBar.setProgress(255);
            }
        });

        coolWhiteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads both sliders in sendCommand, so the packet always carries the current warm
                // level too.
                sendCommand();
                coolWhiteValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.cool_white_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coolWhiteSeekBar.setProgress(0);
            }
        });

        view.findViewById(R.id.cool_white_255).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coolWhiteSeekBar.setProgress(255);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LLM_CONTROLLER, controller);
    }

    /**
     * Reads the live slider positions, not the stored progress fields. For warm 100 and cool 50,
     * type 0x25 calls sendRGBWW(0,0,0,100,50,true), and any other type calls
     * sendRGBW(0,0,0,100,true), which drops the cool value.
     */
    public void sendCommand() {
        if(controller.getMhDeviceType() != 0x25)
        {
            ((MHFragment)getParentFragment()).sendRGBW(0,0,0,warmWhiteSeekBar.getProgress(), true);
        } else {
            ((MHFragment)getParentFragment()).sendRGBWW(0,0,0,warmWhiteSeekBar.getProgress(), coolWhiteSeekBar.getProgress(), true);
        }
    }

}
