/*
 * Fills a vertical list with preset buttons chosen by the controller's type, and each button sends
 * one fixed command code. FLIGHTLIGHT controllers get six animation presets and MUSICBOX
 * controllers get those six plus two music presets. MH_RGB and any other type get an empty list.
 * Clicks go through the parent fragment's sendLLMCommand for controllers at version 0.4 or later,
 * and through the shared CommandSender singleton otherwise. The controller must be set or restored
 * before onCreateView.
 */
package com.norrivo.ledlightmusiccontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class PresetsFragment extends Fragment {
    /**
     * Bundle key used to save and restore the controller across fragment recreation.
     */
    private static final String LLM_CONTROLLER = "LLMComtrollerLlmPr";
    private LLMController controller;

    public PresetsFragment() {
        // Retains the instance across configuration changes, so the controller set by
        // setController survives them.
        setRetainInstance(true);
    }

    public void setController(LLMController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_presets, container, false);

        if (savedInstanceState != null) {
            // A saved bundle takes priority over the controller passed to setController.
            controller = (LLMController) savedInstanceState.getSerializable(LLM_CONTROLLER);
        }

        LinearLayout presetsButtons = (LinearLayout) view.findViewById(R.id.presets_buttons);

        if (controller.getControllerType() != ControllerType.MH_RGB) {
            if (controller.getControllerType() == ControllerType.FLIGHTLIGHT) {
                appendButton("Rainbow", CommandType.Rainbow, presetsButtons);
                appendButton("Rainbow With Glitter", CommandType.RainbowWithGlitter, presetsButtons);
                appendButton("Confetti", CommandType.Confetti, presetsButtons);
                appendButton("Sinelon", CommandType.Sinelon, presetsButtons);
                appendButton("Juggle", CommandType.Juggle, presetsButtons);
                appendButton("BPM", CommandType.BPM, presetsButtons);
            } else if (controller.getControllerType() == ControllerType.MUSICBOX) {
                appendButton("Rainbow", CommandType.Rainbow, presetsButtons);
                appendButton("Rainbow With Glitter", CommandType.RainbowWithGlitter, presetsButtons);
                appendButton("Confetti", CommandType.Confetti, presetsButtons);
                appendButton("Sinelon", CommandType.Sinelon, presetsButtons);
                appendButton("Juggle", CommandType.Juggle, presetsButtons);
                appendButton("BPM", CommandType.BPM, presetsButtons);
                appendButton("Music On", CommandType.MusicOn, presetsButtons);
                appendButton("Equalizer Color On", CommandType.EqualizerColorOn, presetsButtons);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LLM_CONTROLLER, controller);
    }

    /**
     * Builds a single-line, full-width button with a click listener that captures commandType,
     * then appends it to the container. Buttons are added in call order, which sets their order on
     * screen.
     */
    private void appendButton(String caption, final CommandType commandType, ViewGroup container) {
        Button btn = new Button(getActivity());
        btn.setText(caption);
        btn.setMaxLines(1);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(params);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controller.getControllerType() != ControllerType.MH_RGB) {
                    // Version 0.4 and later use the parent's command path, which requires the
                    // parent fragment to be an LLMFragment. Older versions, and an IP address
                    // equal to the fixed host string, fall back to the singleton. Each path sends
                    // 255 for all three extra values.
                    if (controller.getVersion() >= 0.4f && !controller.getIpAddress().equalsIgnoreCase("llmemulator.example")) {
                        ((LLMFragment)getParentFragment()).sendLLMCommand(commandType.getValue(), 255, 255, 255);
                    } else {
                        // Passes the light color type, IP address and security flag along with the
                        // command, since the singleton keeps no per-controller state.
                        CommandSender.getInstance().SendCommand(getActivity(),
                                controller.getLightColorType(),
                                controller.getIpAddress(), controller.isSecurity(),
                                commandType.getValue(), 255, 255, 255);
                    }
                }
            }
        });
        container.addView(btn);
    }
}
