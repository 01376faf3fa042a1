/*
 * Builds a control screen for one controller: tabs picked by the controller's device type, a power
 * toggle in the options menu, and raw byte commands for color and white levels sent to the
 * controller's IP address. Child tabs call sendRGBW, sendRGBWW or sendWarmWhite on this parent
 * fragment. When the controller's state says the light is off, those methods first send a power-on
 * packet and send the color only after its reply arrives. The controller must be set through
 * setController or restored from the saved bundle before onCreateView, because commandSender, the
 * tabs and the title all read it.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrivo.ledlightmusiccontrol.MH.CommandType;
import com.norrivo.ledlightmusiccontrol.MH.IPacketReceived;

import java.util.ArrayList;
import java.util.List;

public class MHFragment extends Fragment implements iCommandSender {
    /**
     * Bundle key for the controller, written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String LLM_CONTROLLER = "LLMControllerMHFragment";
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private LLMController controller;
    /**
     * Power toggle menu item. It stays null unless onCreateOptionsMenu found an MH controller, and
     * LightOn and LightOff skip the icon update while it is null.
     */
    private MenuItem lightOnOff;
    /**
     * Created in each onCreateView from the controller's IP address, so commands can only be sent
     * once a view exists.
     */
    private com.norrivo.ledlightmusiccontrol.MH.CommandSender commandSender;

    public MHFragment() {
        // Retains the instance across configuration changes. setHasOptionsMenu is needed for
        // onCreateOptionsMenu to be called at all.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mh, container, false);

        // A bundle from a recreated fragment replaces whatever setController stored.
        if (savedInstanceState != null) {
            controller = (LLMController) savedInstanceState.getSerializable(LLM_CONTROLLER);
        }

        commandSender = new com.norrivo.ledlightmusiccontrol.MH.CommandSender(controller.getIpAddress());

        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Runs after setupViewPager has attached the adapter, so the tabs are built from the
        // adapter's getPageTitle values.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(controller.getName());
    }

    /**
     * A device type can match several blocks below, and each match adds a tab in the order shown.
     * For example, 0x04 gets Colors then Warm White, 0x25 gets Colors then White, and a type
     * matching none gets no tabs.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        int deviceType = controller.getMhDeviceType();

        if (deviceType == 0x81 || deviceType == 0x33 ||
                deviceType == 0x15 || deviceType == 0x35 ||
                deviceType == 0x01 || deviceType == 0x04 ||
                deviceType == 0x25 || deviceType == 0x80 ||
                deviceType == 0x44 || deviceType == 0x54 ||
                deviceType == 0x14) {
            ColorsFragment colorsFragment = new ColorsFragment();
            colorsFragment.setController(controller);
            adapter.addFragment(colorsFragment, "Colors");
        }

        if (deviceType == 0x04 || deviceType == 0x80 ||
                deviceType == 0x44 || deviceType == 0x54 ||
                deviceType == 0x14 || deviceType == 0x44) {
            WarmWhiteFragment warmWhiteFragment = new WarmWhiteFragment();
            warmWhiteFragment.setController(controller);
            adapter.addFragment(warmWhiteFragment, "Warm White");
        }

        if(deviceType == 0x13 || deviceType == 0x25 ||
                deviceType == 0x32 || deviceType == 0x22 ||
                deviceType == 0x42 || deviceType == 0x12){
            WarmCoolWhiteFragment warmCoolWhiteFragment = new WarmCoolWhiteFragment();
            warmCoolWhiteFragment.setController(controller);
            adapter.addFragment(warmCoolWhiteFragment, "White");
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    public void setController(LLMController controller) {
        this.controller = controller;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the controller so onCreateView can restore it after the fragment is recreated.
        outState.putSerializable(LLM_CONTROLLER, controller);
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position. addFragment
     * appends to both, so they stay the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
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

    /**
     * Sends the power-on packet first only when an MH controller exists and reports the light off.
     * Otherwise, including when getMHController is null, the color goes out at once. In demo mode
     * LightOn sends nothing and so never calls back, and the direct path sends nothing either.
     */
    public void sendRGBWW(final int red, final int green, final int blue, final int warmWhite, final int coolWhite, final boolean whiteSend) {
        if (controller.getMHController() != null && !controller.getMHController().getIsLightOn()) {
            LightOn(new IPacketReceived() {
                @Override
                public void packetReceived(String ipAddress, byte[] data) {
                    controller.getMHController().setLightOn(true);
                    try {
                        // Waits 50 ms after the power-on reply before sending the color packet.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                    }
                    sendRGBWWCommandWithoutCheck(red, green, blue, warmWhite, coolWhite, whiteSend);
                }
            });
        }
        else {
            sendRGBWWCommandWithoutCheck(red, green, blue, warmWhite, coolWhite, whiteSend);
        }
    }

    /**
     * Picks channels by device type. For a level of 128, types 0x04, 0x25 and 0x80 get
     * sendRGBW(0,0,0,128,true), and every other type gets sendRGBW(128,128,128,0,true), so white
     * is mixed from equal RGB.
     */
    public void sendWarmWhite(int warmWhiteLevel) {
        if (controller.getMhDeviceType() == 0x04
            || controller.getMhDeviceType() == 0x25
            || controller.getMhDeviceType() == 0x80) {
            sendRGBW(0,0,0, warmWhiteLevel, true);
        }
        else {
            sendRGBW(warmWhiteLevel,warmWhiteLevel,warmWhiteLevel, 0,  true);
        }
    }

    /**
     * Follows the same power-on-then-send flow as sendRGBWW, but builds the shorter SetRGBWPersist
     * packet.
     */
    public void sendRGBW(final int red, final int green, final int blue, final int warmWhite, final boolean whiteSend) {
        if (controller.getMHController() != null && !controller.getMHController().getIsLightOn()) {
            LightOn(new IPacketReceived() {
                @Override
                public void packetReceived(String ipAddress, byte[] data) {
                    controller.getMHController().setLightOn(true);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                    }
                    sendRGBWCommandWithoutCheck(red, green, blue, warmWhite, whiteSend);
                }
            });
        }
        else {
            sendRGBWCommandWithoutCheck(red, green, blue, warmWhite, whiteSend);
        }
    }

    /**
     * Marks the light on and switches the icon before anything is sent, so the UI shows on even if
     * no reply ever comes. The packet body is 0x23, 0x0f after the command byte, while LightOff
     * uses 0x24. continueWith runs only from the reply callback, never in demo mode.
     */
    public void LightOn(final IPacketReceived continueWith) {
        if (controller.getMHController() != null) {
            controller.getMHController().setLightOn(true);
        }
        if (lightOnOff != null) {
            lightOnOff.setIcon(R.drawable.ic_light_on);
        }
        if (!controller.isDemoMode()) {
            byte[] data = new byte[CommandType.GetCommandLength(CommandType.SetLightOnOff)];
            data[0] = (byte) CommandType.SetLightOnOff.getValue();
            data[1] = (byte) 0x23;
            data[2] = (byte) 0x0f;
            commandSender.SendCommand(data, 0, new IPacketReceived() {
                @Override
                public void packetReceived(String ipAddress, byte[] data) {
                    // A null continueWith, as passed from the menu toggle, just ends the chain.
                    if (continueWith != null) {
                        continueWith.packetReceived(ipAddress, data);
                    }
                }
            }, null);
        }
    }

    /**
     * Updates local state and icon like LightOn, but sends with no reply callback, so nothing
     * waits for the device.
     */
    public void LightOff() {
        if (controller.getMHController() != null) {
            controller.getMHController().setLightOn(false);
        }
        if (lightOnOff != null) {
            lightOnOff.setIcon(R.drawable.ic_light_off);
        }
        if (!controller.isDemoMode()) {
            byte[] data = new byte[CommandType.GetCommandLength(CommandType.SetLightOnOff)];
            data[0] = (byte) CommandType.SetLightOnOff.getValue();
            data[1] = (byte) 0x24;
            data[2] = (byte) 0x0f;
            commandSender.SendCommand(data, 0, null, null);
        }
    }

    /**
     * Writes indexes 0 to 6, so GetCommandLength(SetRGBWPersist) must return at least 7. Each int
     * keeps only its low 8 bits, so 300 goes out as 44. For (0,0,0,200,true) the packet is
     * cmd,0,0,0,200,0,0x0f. With whiteSend false, index 4 becomes 0 and index 5 becomes 0xf0.
     */
    public void sendRGBWCommandWithoutCheck(final int red, final int green, final int blue, final int warmWhite, final boolean whiteSend) {
        if (!controller.isDemoMode()) {
            byte[] data = new byte[CommandType.GetCommandLength(CommandType.SetRGBWPersist)];
            data[0] = (byte) CommandType.SetRGBWPersist.getValue();
            data[1] = (byte) red;
            data[2] = (byte) green;
            data[3] = (byte) blue;
            data[4] = (byte) (whiteSend ? warmWhite : 0);
            data[5] = (byte) (whiteSend ? 0 : 0xf0);
            data[6] = (byte) 0x0f;
            commandSender.SendCommand(data, 0, null, null);
        }
    }

    public void sendRGBWWCommandWithoutCheck(final int red, final int green, final int blue, final int warmWhite, final int coolWhite, final boolean whiteSend) {
        if (!controller.isDemoMode()) {
            // Uses a fixed 9-byte buffer instead of GetCommandLength. Indexes 0 to 7 are filled,
            // and index 8 keeps its default 0 here.
            byte[] data = new byte[9];
            data[0] = (byte) CommandType.SetRGBWPersist.getValue();
            data[1] = (byte) red;
            data[2] = (byte) green;
            data[3] = (byte) blue;
            data[4] = (byte) (whiteSend ? warmWhite : 0);
            data[5] = (byte) (whiteSend ? coolWhite : 0);
            // For warm 100 and cool 50 with whiteSend true, the packet is
            // cmd,0,0,0,100,50,0x0f,0x0f. With whiteSend false, both white bytes are 0 and index 6
            // is 0xf0.
            data[6] = (byte) (whiteSend ? 0x0f : 0xf0);
            data[7] = (byte) 0x0f;
            commandSender.SendCommand(data, 0, null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mh_control, menu);
        if (controller.getMHController() != null) {
            // Assumes the toggle is the first item in mh_control. The icon mirrors the MH
            // controller's stored on state.
            lightOnOff = menu.getItem(0);
            if (controller.getMHController().getIsLightOn()) {
                lightOnOff.setIcon(R.drawable.ic_light_on);
            }
            else {
                lightOnOff.setIcon(R.drawable.ic_light_off);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true to consume the toggle item and defers any other item to the superclass.
        // Without an MH controller the toggle does nothing.
        boolean result = true;
        if (item.getItemId() == R.id.menu_liht_on_off) {
            if (controller.getMHController() != null) {
                if (controller.getMHController().getIsLightOn()) {
                    LightOff();
                }
                else {
                    LightOn(null);
                }
            }
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
