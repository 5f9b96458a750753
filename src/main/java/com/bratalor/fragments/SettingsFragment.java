/*
 * Shows a settings screen where the user picks a port, a DNS set and an encryption option from
 * three spinners, toggles two flags, and saves them through the shared configManager.
 * onViewCreated binds the views, sets the checkboxes from stored booleans, and then calls
 * setDataInSpinner, which fills the three backing lists and restores each spinner's stored
 * position. When the save button is tapped, it reads each spinner's selected position, looks up
 * the entry in the matching list, and stores both the value and the position. Spinner order and
 * list order must therefore stay aligned.
 */
package com.bratalor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.bratalor.R;
import com.bratalor.base.ConfigManager;
import com.bratalor.base.FragmentBase;
import com.bratalor.beans.DNSDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends FragmentBase {
    private Spinner spinnerPort, spinnerEncryption, spinnerDNS;
    /**
     * Port prefixes from the port_list resource, in resource order; the position in this list is
     * what gets stored as the OVPN ID.
     */
    private List<String> portList;
    private ArrayAdapter arrayAdapterPort;
    /**
     * Fixed DNS choices in display order; the position here is saved as the DNS ID, so reordering
     * entries changes what a saved ID selects.
     */
    private List<DNSDetails> dnsDetailsList;
    private ArrayAdapter arrayAdapterEncryption;
    private List<String> encryptionList;
    private ArrayAdapter arrayAdapterDNS;
    private CheckBox checkBoxAutoLaunch, checkBoxReconnect;

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinnerPort = view.findViewById(R.id.spinnerPort);
        spinnerEncryption = view.findViewById(R.id.spinnerEncryption);
        spinnerDNS = view.findViewById(R.id.spinnerDNS);
        checkBoxAutoLaunch = view.findViewById(R.id.checkBoxAutoLaunch);
        checkBoxReconnect = view.findViewById(R.id.checkBoxReconnect);
        checkBoxAutoLaunch.setChecked(configManager.prefBoolForKey(ConfigManager.SETTING_AUTO_LAUNCH));
        checkBoxReconnect.setChecked(configManager.prefBoolForKey(ConfigManager.SETTING_AUTO_CONNECT_WHEN_OVPN_DISCONNECTS));
        // The lists are recreated each time the view is created, so setDataInSpinner's addAll
        // calls start from empty and never duplicate entries.
        portList = new ArrayList<>();
        dnsDetailsList = new ArrayList<>();
        encryptionList = new ArrayList<>();
        view.findViewById(R.id.buttonSave).setOnClickListener(v -> {
            int pos = spinnerPort.getSelectedItemPosition();
            // The stored file name is the chosen port entry with "Mobile.ovpn" appended, so an
            // entry 443 would give 443Mobile.ovpn.
            String port = portList.get(pos) + "Mobile.ovpn";
            configManager.setOvpn(port);
            // The position is stored next to the value so that setDataInSpinner can reselect the
            // same entry by index on the next visit.
            configManager.setOvpnID(pos);

            int dnsPos = spinnerDNS.getSelectedItemPosition();
            // Only the dns_type field of the chosen DNSDetails is saved, not the whole entry.
            String dns = dnsDetailsList.get(dnsPos).dns_type;
            configManager.setDns(dns);
            configManager.setDnsId(dnsPos);

            int encPos = spinnerEncryption.getSelectedItemPosition();
            String enc = encryptionList.get(encPos);
            configManager.setEncryption(enc);
            configManager.setEncryptionID(encPos);

            configManager.setPrefBool(ConfigManager.SETTING_AUTO_LAUNCH, checkBoxAutoLaunch.isChecked());
            configManager.setPrefBool(ConfigManager.SETTING_AUTO_CONNECT_WHEN_OVPN_DISCONNECTS, checkBoxReconnect.isChecked());

            showMessage("Updated Successfully");
        });
        // This runs after the listener is attached; it fills the same lists that the listener
        // indexes into.
        setDataInSpinner();
    }

    private void setDataInSpinner() {
        List<String> portFromResource = Arrays.asList(getResources().getStringArray(R.array.port_list));
        portList.addAll(portFromResource);
        if (getActivity() != null)
            arrayAdapterPort = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview_selected, portList);
        arrayAdapterPort.setDropDownViewResource(R.layout.spinner_textview);
        spinnerPort.setAdapter(arrayAdapterPort);
        // The saved ID is a position in portList, so it maps to the same port only while the
        // resource order is unchanged.
        spinnerPort.setSelection(configManager.getOvpnID());


        // Each spinner row shows the text from DNSDetails' toString, because ArrayAdapter renders
        // items that way.
        dnsDetailsList.add(new DNSDetails("0", "e-VPN", "192.168.235.1", "192.168.234.1"));
        dnsDetailsList.add(new DNSDetails("1", "Google", "8.8.8.8", "8.8.4.4"));
        dnsDetailsList.add(new DNSDetails("2", "OpenDNS", "208.67.222.222", "208.67.220.220"));
        dnsDetailsList.add(new DNSDetails("3", "CloudFlare", "1.1.1.1", "1.1.1.1"));
        if (getActivity() != null)
            arrayAdapterDNS = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview_selected, dnsDetailsList);
        arrayAdapterDNS.setDropDownViewResource((R.layout.spinner_textview));
        spinnerDNS.setAdapter(arrayAdapterDNS);
        spinnerDNS.setSelection(configManager.getDnsId());

        // Encryption options come from encryption_list; as with ports, the saved ID is an index
        // into this order.
        List<String> encryptionFromResources = Arrays.asList(getResources().getStringArray(R.array.encryption_list));
        encryptionList.addAll(encryptionFromResources);
        if (getActivity() != null)

            arrayAdapterEncryption = new ArrayAdapter<>(getActivity(), R.layout.spinner_textview_selected, encryptionList);
        arrayAdapterEncryption.setDropDownViewResource((R.layout.spinner_textview));
        spinnerEncryption.setAdapter(arrayAdapterEncryption);
        spinnerEncryption.setSelection(configManager.getEncryptionID());
    }

}
