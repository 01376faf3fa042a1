/*
 * Shows the control screen for one controller and turns user actions into commands for it. The
 * controller arrives through setController or from saved state, gets a default status of on and
 * full white if it has none, and is shared with the tab fragments built for its type. sendRGBW,
 * LightOn and LightOff update that status and the menu icon, then choose between a raw socket
 * frame through LLMCommandSender and an HTTP command through CommandSender, based on the firmware
 * version and the address. Only one socket command may be in flight; a busy flag set before
 * sending is cleared by the answer or cancel callback.
 */
package com.norrivo.ledlightmusiccontrol;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrivo.ledlightmusiccontrol.MH.IOnTaskCancel;
import com.norrivo.ledlightmusiccontrol.MH.IPacketReceived;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can control single LLMController device.
 */

public class LLMFragment extends Fragment implements iCommandSender {
    /**
     * Bundle key under which the controller is saved and read back; both uses must match.
     */
    private final static String LLM_CONTROLLER = "LLMComtrollerLLMfragment";
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private LLMController controller;
    private LLMCommandSender llmCommandSender;
    /**
     * True from the moment a socket command is handed to the sender until its answer or cancel
     * callback runs; while set, new socket commands are dropped, not queued.
     */
    private boolean commandExecutingNow;
    /**
     * Kept so color changes can swap its icon; null until the options menu is created, hence the
     * null checks before each use.
     */
    private MenuItem lightOnOff;
    //-------------------------------------------------------------------

    public LLMFragment() {
        // The instance is kept across configuration changes, so its fields survive;
        // setHasOptionsMenu makes the host call onCreateOptionsMenu.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    //-------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_llm, container, false);

        // A saved state replaces the controller; with no saved state, setController must already
        // have been called, or the next line meets a null controller.
        if (savedInstanceState != null)
            controller = (LLMController) savedInstanceState.getSerializable(LLM_CONTROLLER);

        // A controller with no status starts as on and full white (255, 255, 255), which LightOn
        // then sends as its color.
        if (controller.getLLMControllerStatus() == null) {
            controller.setLLMControllerStatus(new LLMControllerStatus());
            controller.getLLMControllerStatus().setMode(CommandType.LightOn.getValue());
            controller.getLLMControllerStatus().setRed(255);
            controller.getLLMControllerStatus().setGreen(255);
            controller.getLLMControllerStatus().setBlue(255);
        }

        // The 5 is in seconds, so the sender's socket read timeout and its cancel delay are both
        // 5000 ms.
        llmCommandSender = new LLMCommandSender(controller.getIpAddress(), 5);
        commandExecutingNow = false;

        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }
    //-------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(controller.getName());
    }
    //-------------------------------------------------------------------

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // MUSICBOX and FLIGHTLIGHT get all three tabs, WhiteStrip only Warm White, and any other
        // type an empty pager; every tab receives this same controller object.
        if (controller.getControllerType() == ControllerType.MUSICBOX || controller.getControllerType() == ControllerType.FLIGHTLIGHT) {
            ColorsFragment colorsFragment = new ColorsFragment();
            colorsFragment.setController(controller);
            adapter.addFragment(colorsFragment, "Colors");
        }
        if (controller.getControllerType() == ControllerType.MUSICBOX || controller.getControllerType() == ControllerType.FLIGHTLIGHT || controller.getControllerType() == ControllerType.WhiteStrip) {
            WarmWhiteFragment warmWhiteFragment = new WarmWhiteFragment();
            warmWhiteFragment.setController(controller);
            adapter.addFragment(warmWhiteFragment, "Warm White");
        }
        if (controller.getControllerType() == ControllerType.MUSICBOX || controller.getControllerType() == ControllerType.FLIGHTLIGHT) {
            PresetsFragment presetsFragment = new PresetsFragment();
            presetsFragment.setController(controller);
            adapter.addFragment(presetsFragment, "Presets");
        }
        viewPager.setAdapter(adapter);
    }
    //-------------------------------------------------------------------

    @Override
    public void setController(LLMController controller) {
        this.controller = controller;
    }
    //-------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LLM_CONTROLLER, controller);
    }
    //-------------------------------------------------------------------

    public void sendRGBW(int r, int g, int b, int w, boolean isDraggingWhite) {
        // Stores the new color, then picks the mode from it: all three 0 means LightOff, any other
        // value LightOn, and the menu icon follows.
        controller.getLLMControllerStatus().setRed(r);
        controller.getLLMControllerStatus().setGreen(g);
        controller.getLLMControllerStatus().setBlue(b);
        if (controller.getLLMControllerStatus().getRed() == 0 && controller.getLLMControllerStatus().getGreen() == 0 && controller.getLLMControllerStatus().getBlue() == 0) {
            controller.getLLMControllerStatus().setMode(CommandType.LightOff.getValue());
            if (lightOnOff != null)
                lightOnOff.setIcon(R.drawable.ic_light_off);
        } else {
            controller.getLLMControllerStatus().setMode(CommandType.LightOn.getValue());
            if (lightOnOff != null)
                lightOnOff.setIcon(R.drawable.ic_light_on);
        }

        // Raw socket commands go only to devices reporting version 0.4 or higher and not at the
        // one host name compared here; everything else, including a fresh controller at version
        // 0.0, takes the HTTP path.
        if (controller.getVersion() >= 0.4f && !controller.getIpAddress().equalsIgnoreCase("llmemulator.example"))
            sendLLMCommand(controller.getLLMControllerStatus().getMode(), r, g, b);
        else
            sendLLMHttpCommand(controller.getLLMControllerStatus().getMode(), r, g, b);
    }
    //-------------------------------------------------------------------

    public void sendLLMCommand(final int command, int r, int g, int b) {
        // A command arriving while another is still in flight is logged and dropped; it is not
        // retried later.
        if (commandExecutingNow)
            Log.d("LedLightMusic\u00a0Control", "Device is busy. Command(" + command + ") is not sent.");
        else {
            byte[] bytes;
            // In demo mode nothing is built or sent, and the busy flag is left clear.
            if (controller.isDemoMode()) {
                return;
            } else {
                // Each channel is clamped to 0..255 so the byte cast keeps its value; for example
                // 300 becomes 255 rather than wrapping to 44.
                if (r < 0)
                    r = 0;
                if (g < 0)
                    g = 0;
                if (b < 0)
                    b = 0;

                if (r > 255)
                    r = 255;
                if (g > 255)
                    g = 255;
                if (b > 255)
                    b = 255;

                int temp;
                // Reorders the three values by the controller's light color type; RGB and any type
                // not listed keep their order. For GBR with r=10, g=20, b=30, the first swap gives
                // r=30, b=10, the second gives r=20, g=30, so the frame carries 20, 30, 10.
                switch (controller.getLightColorType()) {
                    case RBG:              //r=r; b=g; g=b;
                        temp = g;
                        g = b;
                        b = temp;
                        break;
                    case GRB:              //r=g; b=b; g=r;
                        temp = g;
                        g = r;
                        r = temp;
                        break;
                    case BGR:              //r=b; b=r; g=g;
                        temp = b;
                        b = r;
                        r = temp;
                        break;
                    case GBR:              //r=g; g=b; b=r;
                        temp = b;
                        b = r;
                        r = temp;
                        temp = g;
                        g = r;
                        r = temp;
                        break;
                    case BRG:              //r=b; g=r; b=g;
                        temp = g;
                        g = r;
                        r = temp;
                        temp = b;
                        b = r;
                        r = temp;
                        break;
                }

                // Only LightOn and EqualizerColorOn carry color, as the five bytes {command, 5, r,
                // g, b}; every other command is the two bytes {command, 2}.
                if (command == CommandType.LightOn.getValue() || command == CommandType.EqualizerColorOn.getValue())
                    bytes = new byte[]{(byte) command, 5, (byte) r, (byte) g, (byte) b};
                else
                    bytes = new byte[]{(byte) command, 2};
            }

            // Most commands expect a one-byte reply; GetOnlineStatus and RefreshStatus expect the
            // 13-byte status block parsed below, and the sender keeps reading until it has that
            // many bytes or fails.
            int answerLength = 1;
            if (command == CommandType.GetOnlineStatus.getValue() || command == CommandType.RefreshStatus.getValue())
                answerLength = 13;
            // Set before SendCommand so a second call made before the reply is dropped; both
            // callbacks below clear it.
            commandExecutingNow = true;
            llmCommandSender.SendCommand(bytes, answerLength, new IPacketReceived() {
                @Override
                public void packetReceived(String ipaddress, byte[] packet) {
                    // The socket is closed after every answer, so each command opens a new
                    // connection.
                    llmCommandSender.Close();
                    commandExecutingNow = false;
                    // A failed send arrives as an empty array, so only a full 13-byte answer
                    // updates the status: version text at 0..2, MAC text at 3..8, then mode, red,
                    // green and blue at 9 to 12.
                    if (packet.length == 13) {
                        controller.setMacAddress(new String(packet, 3, 6));
                        controller.setVersion(Float.valueOf(new String(packet, 0, 3)));
                        controller.getLLMControllerStatus().setMode(packet[9]);
                        controller.getLLMControllerStatus().setRed(0xFF & packet[10]);
                        controller.getLLMControllerStatus().setGreen(0xFF & packet[11]);
                        controller.getLLMControllerStatus().setBlue(0xFF & packet[12]);
                    }
                    controller.setCurrentOnlineStatus(OnLineStatus.OnLine);
                }
            }, new IOnTaskCancel() {
                @Override
                public void OnTaskCancel(String ipAddress) {
                    // Runs when the sender reports the task cancelled; closing the socket here
                    // means the next command starts on a new connection.
                    Log.d("LedLightMusic\u00a0Control", "Send command task canceled");
                    llmCommandSender.Close();
                    commandExecutingNow = false;
                }
            });
        }
    }
    //-------------------------------------------------------------------

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists stay index-aligned because addFragment appends to both, so position n
         * gives the nth fragment and its title.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    //-------------------------------------------------------------------

    public void sendLLMHttpCommand(final int command, int r, int g, int b) {
        // Demo mode sends nothing here too; otherwise r, g and b pass through as given, with none
        // of the clamping or reordering that sendLLMCommand applies.
        if (!controller.isDemoMode()) {
            CommandSender.getInstance().SendCommand(getActivity(), controller.getLightColorType(), controller.getIpAddress(), controller.isSecurity(), command, r, g, b);
        }
    }
    //-------------------------------------------------------------------

    public void LightOn(){
        // Turns the light on with the stored color, so it returns as it was; after sendRGBW(10,
        // 20, 30) and LightOff, LightOn sends 10, 20, 30 again.
        controller.getLLMControllerStatus().setMode(CommandType.LightOn.getValue());
        if (lightOnOff != null)
            lightOnOff.setIcon(R.drawable.ic_light_on);

        final int r = controller.getLLMControllerStatus().getRed();
        final int g = controller.getLLMControllerStatus().getGreen();
        final int b = controller.getLLMControllerStatus().getBlue();
        if (controller.getVersion() >= 0.4f && !controller.getIpAddress().equalsIgnoreCase("llmemulator.example"))
            sendLLMCommand(CommandType.LightOn.getValue(), r, g, b);
        else
            sendLLMHttpCommand(CommandType.LightOn.getValue(), r, g, b);
    }
    //-------------------------------------------------------------------

    public void LightOff(){
        // Only the mode changes, so the stored color is kept for the next LightOn while zeros go
        // out as the color values.
        controller.getLLMControllerStatus().setMode(CommandType.LightOff.getValue());
        if (lightOnOff != null)
            lightOnOff.setIcon(R.drawable.ic_light_off);

        if (controller.getVersion() >= 0.4f && !controller.getIpAddress().equalsIgnoreCase("llmemulator.example"))
            sendLLMCommand(CommandType.LightOff.getValue(), 0, 0, 0);
        else
            sendLLMHttpCommand(CommandType.LightOff.getValue(), 0, 0, 0);
    }
    //-------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mh_control, menu);

        // Takes the first item of the inflated menu as the light toggle, with its icon starting
        // from the stored mode.
        lightOnOff = menu.getItem(0);
        if (controller.getLLMControllerStatus().getMode() == CommandType.LightOn.getValue())
            lightOnOff.setIcon(R.drawable.ic_light_on);
        else
            lightOnOff.setIcon(R.drawable.ic_light_off);
    }
    //-------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        if (item.getItemId() == R.id.menu_liht_on_off) {
            // The toggle flips on the stored mode, not on a device reply, so any mode other than
            // LightOn counts as off and leads to LightOn.
            if (controller.getLLMControllerStatus().getMode() == CommandType.LightOn.getValue())
                LightOff();
            else
                LightOn();
            flag = true;
        } else
            flag = super.onOptionsItemSelected(item);
        return flag;
    }
    //-------------------------------------------------------------------

}
