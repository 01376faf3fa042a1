/*
 * Edits one LLMController through a form. onCreateView fills the name, IP address, controller
 * type, light type, security, demo mode and demo MH device type from that controller. The save
 * menu item checks that the name and IP address are filled in, writes every form value back into
 * the same object, pops the back stack and passes the object to the OnEditFinished callback. The
 * controller-type spinner's listener switches between showing the light-type and security controls
 * and showing the demo MH device type controls.
 */
package com.norrivo.ledlightmusiccontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class ControllerEditFragment extends Fragment {
    private LLMController controller;
    private OnEditFinished onEditFinished;
    private boolean isNewController;
    EditText controllerName;
    EditText ipAddress;
    Spinner controllerType;
    Spinner lightControlType;
    TextView demoMhDeviceTypeLabel;
    Spinner demoMhDeviceType;
    TextView lightTypeLabel;
    Switch securitySwitch;
    Switch demoModeSwitch;
    private static final String LLM_CONTROLLER = "LLMComtrollerEdit";

    public ControllerEditFragment() {
        // Retaining the instance keeps the controller, callback and flag given to setController
        // when the activity is recreated on a configuration change, since a newly built fragment
        // would start with them unset.
        setRetainInstance(true);
        // Without this flag the fragment's onCreateOptionsMenu is not called, so the save item
        // would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Call before the fragment is shown. On save the given controller is changed in place and
     * handed back to the callback together with isNewController.
     */
    public void setController(LLMController controller, boolean isNewController,
                              OnEditFinished onEditFinished) {
        this.controller = controller;
        this.onEditFinished = onEditFinished;
        this.isNewController = isNewController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_controller_edit, container, false);
        // A saved state replaces any controller set by setController. A new default LLMController
        // is created only when there is neither a saved state nor a controller.
        if (savedInstanceState != null) {
            controller = (LLMController) savedInstanceState.getSerializable(LLM_CONTROLLER);
        } else if (controller == null) {
            controller = new LLMController();
        }
        controllerName = (EditText) view.findViewById(R.id.controller_name);
        controllerName.setText(controller.getName());
        ipAddress = (EditText) view.findViewById(R.id.ip_address);
        ipAddress.setText(controller.getIpAddress());
        controllerType = (Spinner) view.findViewById(R.id.controller_type);
        ArrayAdapter<String> adapterControllerType = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, ControllerType.getNames());
        adapterControllerType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        controllerType.setAdapter(adapterControllerType);
        controllerType.setPrompt("Controller type");
        // The listener uses views that are looked up further down, and a Spinner may deliver the
        // selection during setSelection, so the selection is set once they are assigned.
        controllerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected display name is mapped back to its enum. MH_RGB shows only the demo
                // MH device type picker, and every other type shows the light type picker and the
                // security switch instead.
                if (ControllerType.getValueOf(
                        (String) controllerType.getSelectedItem())
                        == ControllerType.MH_RGB) {
                    lightTypeLabel.setVisibility(View.GONE);
                    lightControlType.setVisibility(View.GONE);
                    securitySwitch.setVisibility(View.GONE);
                    demoMhDeviceTypeLabel.setVisibility(View.VISIBLE);
                    demoMhDeviceType.setVisibility(View.VISIBLE);
                } else {
                    lightTypeLabel.setVisibility(View.VISIBLE);
                    lightControlType.setVisibility(View.VISIBLE);
                    securitySwitch.setVisibility(View.VISIBLE);
                    demoMhDeviceTypeLabel.setVisibility(View.GONE);
                    demoMhDeviceType.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lightTypeLabel = (TextView) view.findViewById(R.id.light_type_label);
        lightControlType = (Spinner) view.findViewById(R.id.light_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                LightColorType.getNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lightControlType.setAdapter(adapter);
        lightControlType.setPrompt("Light type");
        // The enum value is used directly as the adapter position, so each LightColorType value
        // must equal its index in the getNames() list.
        lightControlType.setSelection(controller.getLightColorType().getValue());
        securitySwitch = (Switch) view.findViewById(R.id.securitySwitch);
        securitySwitch.setChecked(controller.isSecurity());
        demoModeSwitch = (Switch) view.findViewById(R.id.demoModeSwitch);
        demoModeSwitch.setChecked(controller.isDemoMode());
        demoMhDeviceTypeLabel = (TextView) view.findViewById(R.id.demo_mh_device_type_label);
        demoMhDeviceType = (Spinner) view.findViewById(R.id.demo_mh_device_type);
        ArrayAdapter<String> adapterDemoMhDeviceType = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, DemoMhDeviceType.getNames());
        adapterDemoMhDeviceType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        demoMhDeviceType.setAdapter(adapterDemoMhDeviceType);
        demoMhDeviceType.setPrompt("MH hardware type");
        // getIndex matches the position in getNames(), which follows declaration order: for
        // example, TYPE37 has index 2, and position 2 of ["4","20","37","50","51"] is "37".
        demoMhDeviceType.setSelection(controller.getDemoMhDeviceType().getIndex());
        controllerType.setSelection(controller.getControllerType().getValue());
        return view;
    }

    public void showMessage(String message) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle("Value validation");
        dlgAlert.setMessage(message);
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dlgAlert.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateView reads back. It holds the controller object, which
        // receives the form values only when save succeeds.
        outState.putSerializable(LLM_CONTROLLER, controller);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_save_controller:
                // The name is checked first, so when both fields are empty only the name message
                // is shown. A value of only whitespace counts as empty because it is trimmed.
                if (controllerName.getText().toString().trim().length() == 0) {
                    showMessage("Controller name is required");
                } else if (ipAddress.getText().toString().trim().length() == 0) {
                    showMessage("IP Address is required");
                } else {
                    // Hide the keyboard.
                    View view = getActivity().getCurrentFocus();
                    // getCurrentFocus returns null when no view in the window has focus, and then
                    // there is no window token to pass to the input method manager.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    controller.setName(controllerName.getText().toString().trim());
                    controller.setIpAddress(ipAddress.getText().toString().trim());
                    controller.setControllerType(ControllerType.getValueOf(
                            (String) controllerType.getSelectedItem()));
                    // MH_RGB controllers keep whatever version they already had, and every other
                    // type is set to 0.4.
                    if (controller.getControllerType() != ControllerType.MH_RGB) {
                        controller.setVersion(0.4f);
                    }
                    controller.setLightColorType(LightColorType.valueOf(
                            (String)lightControlType.getSelectedItem()));
                    controller.setSecurity(securitySwitch.isChecked());
                    controller.setDemoMode(demoModeSwitch.isChecked());
                    // Light type, security and demo MH device type are all saved whatever the
                    // controller type, even the ones hidden by the type listener.
                    controller.setDemoMhDeviceType(DemoMhDeviceType.getValueOf(
                            (String) demoMhDeviceType.getSelectedItem()));
                    // The editor is removed from the back stack before the callback receives the
                    // updated controller.
                    getActivity().getSupportFragmentManager().popBackStack();
                    onEditFinished.EditFinished(controller, isNewController);
                }
                // True is returned even when validation fails, so the item counts as handled and
                // the dialog is the only response.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
