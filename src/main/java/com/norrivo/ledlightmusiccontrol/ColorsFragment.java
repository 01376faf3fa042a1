/*
 * Shows the colour screen for one LED controller and sends every colour the user picks to the
 * parent fragment, which does the sending. onCreateView reads the start colour from the
 * controller, then wires the colour picker, the three preset buttons, the five custom colour
 * slots, the RGB slider dialog and the warm white bar. All of these paths go through
 * sendRGBCommand and keep the red, green and blue fields and their labels in step. The controller
 * must be set with setController, or restored from the saved bundle, before onCreateView runs,
 * because it is used right away. The parent must be an MHFragment for MH_RGB controllers and an
 * LLMFragment otherwise, since every send casts getParentFragment to one of them.
 */
package com.norrivo.ledlightmusiccontrol;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ColorsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{
    /**
     * Bundle key under which onSaveInstanceState stores the controller and onCreateView reads it
     * back.
     */
    private static final String LLM_CONTROLLER = "LLMComtrollerCF";

    private TextView redValue;
    private TextView greenValue;
    private TextView blueValue;

    private TextView warmWhiteValue;

    private SeekBar warmWhiteSeekBar;

    /**
     * The current colour, each part in 0..255, starting as white. The picker, presets, slots and
     * dialog all write it, and long-press saves it into a custom slot.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;

    private ColorPicker colorPicker;

    private LLMController controller;

    public void setController(LLMController controller){
        this.controller = controller;
    }

    public ColorsFragment() {
        // Asks the framework to keep this instance across configuration changes, so the colour
        // fields keep their values.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colors, container, false);

        // Get the controller.  If we were destroyed, then get the state bundle we saved when
        // we were destroyed.
        if(savedInstanceState != null) {
            // Restore the controller from the saved state.
            controller = (LLMController)savedInstanceState.getSerializable(LLM_CONTROLLER);
        }

        // MH_RGB controllers give their colour directly. Other controllers give it only through a
        // status object; when that is null, the fields keep their current values, which is white
        // on a new instance.
        if(controller.getControllerType() == ControllerType.MH_RGB){
            red = controller.getMHController().getRed();
            blue = controller.getMHController().getBlue();
            green = controller.getMHController().getGreen();
        } else {
            if(controller.getLLMControllerStatus() != null) {
                red = controller.getLLMControllerStatus().getRed();
                blue = controller.getLLMControllerStatus().getBlue();
                green = controller.getLLMControllerStatus().getGreen();
            }
        }

        warmWhiteValue = (TextView)view.findViewById(R.id.warm_white_label);
        warmWhiteSeekBar = (SeekBar)view.findViewById(R.id.warm_white);

        // Moving the warm white bar sends the picker's current colour with the new warm white
        // level. The cast to MHFragment relies on the bar being visible only for MH_RGB
        // controllers, as set up below.
        warmWhiteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((MHFragment)getParentFragment()).sendRGBW(Color.red(colorPicker.getColor()),
                        Color.green(colorPicker.getColor()), Color.blue(colorPicker.getColor()), progress, true);
                warmWhiteValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The warm white bar stays visible only for MH_RGB controllers whose device type is 4 or
        // 128. sendRGBCommand reads this visibility to decide whether to send a warm white level,
        // so hiding it here also turns that level off.
        if(!(controller.getControllerType() == ControllerType.MH_RGB &&
                (controller.getMhDeviceType() == 4 || controller.getMhDeviceType() == 128))){
            warmWhiteSeekBar.setVisibility(View.GONE);
            view.findViewById(R.id.warm_white_label_line).setVisibility(View.INVISIBLE);
        }

        // Tapping any of the three value holders opens the slider dialog in onClick.
        view.findViewById(R.id.red_holder).setOnClickListener(this);
        view.findViewById(R.id.green_holder).setOnClickListener(this);
        view.findViewById(R.id.blue_holder).setOnClickListener(this);

        redValue = (TextView) view.findViewById(R.id.red_value);
        greenValue = (TextView) view.findViewById(R.id.green_value);
        blueValue = (TextView) view.findViewById(R.id.blue_value);

        redValue.setText(String.valueOf(red));
        greenValue.setText(String.valueOf(green));
        blueValue.setText(String.valueOf(blue));

        colorPicker = (ColorPicker) view.findViewById(R.id.color_picker);
        colorPicker.setColor(Color.argb(255, red, green, blue));
        // Each picker change sends the colour first. Then the assignments inside String.valueOf
        // update the field and its label in one step, and the controller list is saved.
        colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void OnColorChanged(int color) {
                sendRGBCommand(Color.red(color), Color.green(color), Color.blue(color));
                redValue.setText(String.valueOf(red = Color.red(color)));
                greenValue.setText(String.valueOf(green = Color.green(color)));
                blueValue.setText(String.valueOf(blue = Color.blue(color)));
                MyApplication.saveControllerList();
            }
        });

        // Each preset sends its colour, sets the fields from the Color constant
        // (Color.red(Color.RED) is 255, the others 0), and moves the picker to match. The picker
        // redraws without firing its listener, so nothing is sent twice.
        Button colorButton = (Button) view.findViewById(R.id.light_red_on);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRGBCommand(255, 0, 0);
                redValue.setText(String.valueOf(red = Color.red(Color.RED)));
                greenValue.setText(String.valueOf(green = Color.green(Color.RED)));
                blueValue.setText(String.valueOf(blue = Color.blue(Color.RED)));
                colorPicker.setColor(Color.RED);
                colorPicker.invalidate();
            }
        });

        colorButton = (Button) view.findViewById(R.id.light_green_on);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRGBCommand(0, 255, 0);
                redValue.setText(String.valueOf(red = Color.red(Color.GREEN)));
                greenValue.setText(String.valueOf(green = Color.green(Color.GREEN)));
                blueValue.setText(String.valueOf(blue = Color.blue(Color.GREEN)));
                colorPicker.setColor(Color.GREEN);
                colorPicker.invalidate();
            }
        });

        colorButton = (Button) view.findViewById(R.id.light_blue_on);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRGBCommand(0, 0, 255);
                redValue.setText(String.valueOf(red = Color.red(Color.BLUE)));
                greenValue.setText(String.valueOf(green = Color.green(Color.BLUE)));
                blueValue.setText(String.valueOf(blue = Color.blue(Color.BLUE)));
                colorPicker.setColor(Color.BLUE);
                colorPicker.invalidate();
            }
        });

        // Each slot's background and tag are set to the colour stored in the controller. The tag
        // is what onClick reads, and a tag of 0 marks an empty slot.
        View customColor = view.findViewById(R.id.custom_color_1);
        customColor.setOnClickListener(this);
        customColor.setOnLongClickListener(this);
        GradientDrawable bgShape1 = (GradientDrawable)customColor.getBackground();
        int clrVal = controller.getColor1();
        bgShape1.setColor(clrVal);
        customColor.setTag(clrVal);

        customColor = view.findViewById(R.id.custom_color_2);
        customColor.setOnClickListener(this);
        customColor.setOnLongClickListener(this);
        GradientDrawable bgShape2 = (GradientDrawable)customColor.getBackground();
        clrVal = controller.getColor2();
        bgShape2.setColor(clrVal);
        customColor.setTag(clrVal);

        customColor = view.findViewById(R.id.custom_color_3);
        customColor.setOnClickListener(this);
        customColor.setOnLongClickListener(this);
        GradientDrawable bgShape3 = (GradientDrawable)customColor.getBackground();
        clrVal = controller.getColor3();
        bgShape3.setColor(clrVal);
        customColor.setTag(clrVal);

        customColor = view.findViewById(R.id.custom_color_4);
        customColor.setOnClickListener(this);
        customColor.setOnLongClickListener(this);
        GradientDrawable bgShape4 = (GradientDrawable)customColor.getBackground();
        clrVal = controller.getColor4();
        bgShape4.setColor(clrVal);
        customColor.setTag(clrVal);

        customColor = view.findViewById(R.id.custom_color_5);
        customColor.setOnClickListener(this);
        customColor.setOnLongClickListener(this);
        GradientDrawable bgShape5 = (GradientDrawable)customColor.getBackground();
        clrVal = controller.getColor5();
        bgShape5.setColor(clrVal);
        customColor.setTag(clrVal);

        return view;
    }

    /**
     * Chooses how to send one colour. MH_RGB with device type 37 uses sendRGBWW with both white
     * levels at 0. Otherwise, if the warm white bar is visible, the bar's progress is sent as the
     * white level with the flag true. In every other case the level is 0 and the flag is false.
     * The parent is cast to MHFragment or LLMFragment according to the controller type.
     */
    public void sendRGBCommand(int red, int green, int blue) {
        boolean warmWhite = false;

        if(warmWhiteSeekBar.getVisibility() == View.VISIBLE){
            warmWhite = true;
        }

        if(controller.getControllerType() == ControllerType.MH_RGB &&
            controller.getMhDeviceType() == 37){
            ((MHFragment)getParentFragment()).sendRGBWW(red, green, blue, 0, 0, false);
        } else if(warmWhite) {
            if (controller.getControllerType() != ControllerType.MH_RGB) {
                ((LLMFragment) getParentFragment()).sendRGBW(red, green, blue, warmWhiteSeekBar.getProgress(), warmWhite);
            } else {
                ((MHFragment) getParentFragment()).sendRGBW(red, green, blue, warmWhiteSeekBar.getProgress(), warmWhite);
            }
        } else {
            if (controller.getControllerType() != ControllerType.MH_RGB) {
                ((LLMFragment) getParentFragment()).sendRGBW(red, green, blue, 0, warmWhite);
            } else {
                ((MHFragment) getParentFragment()).sendRGBW(red, green, blue, 0, warmWhite);
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Call the superclass first.
        super.onSaveInstanceState(outState);

        // Add the controller to the bundle.
        outState.putSerializable(LLM_CONTROLLER, controller);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens a dialog with one slider per colour part, starting at the current fields. Every
        // slider move sends all three slider values at once, so the lights follow live while the
        // fields stay unchanged.
        if (id == R.id.red_holder || id == R.id.green_holder || id == R.id.blue_holder) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.color_seekers);
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final SeekBar redSeekBar = (SeekBar) dialog.findViewById(R.id.red_light_seekBar);
            final SeekBar greenSeekBar = (SeekBar) dialog.findViewById(R.id.green_light_seekBar);
            final SeekBar blueSeekBar = (SeekBar) dialog.findViewById(R.id.blue_light_seekBar);

            final TextView redIntensityText = (TextView) dialog.findViewById(R.id.red_value);
            final TextView greenIntensityText = (TextView) dialog.findViewById(R.id.green_value);
            final TextView blueIntensityText = (TextView) dialog.findViewById(R.id.blue_value);
            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);

            redIntensityText.setText(String.valueOf(red));
            greenIntensityText.setText(String.valueOf(green));
            blueIntensityText.setText(String.valueOf(blue));

            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sendRGBCommand(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
                    redIntensityText.setText(String.valueOf(redSeekBar.getProgress()));
                    greenIntensityText.setText(String.valueOf(greenSeekBar.getProgress()));
                    blueIntensityText.setText(String.valueOf(blueSeekBar.getProgress()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };
            redSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            greenSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            blueSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK copies the slider values into the fields, labels and picker. Nothing is
                    // sent again because the last slider move already sent this colour.
                    redValue.setText(String.valueOf(red = redSeekBar.getProgress()));
                    greenValue.setText(String.valueOf(green = greenSeekBar.getProgress()));
                    blueValue.setText(String.valueOf(blue = blueSeekBar.getProgress()));
                    colorPicker.setColor(Color.argb(255, red, green, blue));
                    colorPicker.invalidate();
                    dialog.cancel();
                }
            });
            dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sliders sent their colour as they moved, so the kept one goes back.
                    sendRGBCommand(red, green, blue);
                    dialog.cancel();
                }
            });

            dialog.show();
        } else if (id == R.id.custom_color_1 ||
            id == R.id.custom_color_2 ||
            id == R.id.custom_color_3 ||
            id == R.id.custom_color_4 ||
            id == R.id.custom_color_5) {

            // Slot tags are ints set in onCreateView or onLongClick. An empty slot holds 0, so the
            // user is told to long-press instead. A saved colour always has alpha 255: opaque
            // black is 0xFF000000, which is nonzero, so it still counts as set.
            int color = (int)v.getTag();
            if(color == 0) {
                Toast t = Toast.makeText(getActivity(), "Long tap to set custom color", Toast.LENGTH_LONG);
                t.show();
            } else {
                sendRGBCommand(Color.red(color), Color.green(color), Color.blue(color));
                redValue.setText(String.valueOf(red = Color.red(color)));
                greenValue.setText(String.valueOf(green = Color.green(color)));
                blueValue.setText(String.valueOf(blue = Color.blue(color)));
                colorPicker.setColor(color);
                colorPicker.invalidate();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        int clr = Color.argb(255, red, green, blue);

        if(id == R.id.custom_color_1){
            controller.setColor1(clr);
        } else if(id == R.id.custom_color_2){
            controller.setColor2(clr);
        } else if(id == R.id.custom_color_3){
            controller.setColor3(clr);
        } else if(id == R.id.custom_color_4){
            controller.setColor4(clr);
        } else if(id == R.id.custom_color_5){
            controller.setColor5(clr);
        } else {
            // Views that are not custom slots change nothing and skip the save.
            return true;
        }

        MyApplication.saveControllerList();

        GradientDrawable bgShape = (GradientDrawable)v.getBackground();
        bgShape.setColor(clr);
        v.setTag(clr);

        return true;
    }
}
