/*
 * Lets the user pick a server location from the list stored in configManager and hands it back to
 * the caller. A server sent in under "serverDetail" is preselected by comparing it with equals
 * against each list entry. The confirm button returns the adapter's selected server under the same
 * key with RESULT_OK and finishes. With nothing selected, it only shows a prompt.
 */
package com.bratalor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.R;
import com.bratalor.adapters.AdapterLocationList;
import com.bratalor.base.ActivityBase;
import com.bratalor.base.LogUtil;
import com.bratalor.beans.ServerDetails;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends ActivityBase {
    private RecyclerView recyclerViewLocations;
    private AdapterLocationList adapterLocationList;
    private List<ServerDetails> serverDetailsList;
    private ServerDetails serverDetailsSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        if (getIntent() != null) {
            // A missing extra leaves this null and skips preselection. An extra of another type
            // throws ClassCastException at this cast.
            serverDetailsSelected = (ServerDetails) getIntent().getSerializableExtra("serverDetail");
        }
        updateToolbar(getResources().getString(R.string.locations));
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        //initial data to put in recycler view
        serverDetailsList = new ArrayList<>();
        // The stored servers are added to a fresh ArrayList, and the adapter is built on that list
        // rather than on the one configManager returns.
        serverDetailsList.addAll(configManager.getServerList());
        LogUtil.debug("Server List ===>>>"+serverDetailsList.size());


        recyclerViewLocations = findViewById(R.id.recyclerViewLocations);
        adapterLocationList = new AdapterLocationList(serverDetailsList);
        recyclerViewLocations.setAdapter(adapterLocationList);
        if (serverDetailsSelected != null) {
            int count = 0;
            // The loop does not stop at a match, so each equal entry calls setSelectedServer with
            // its own position. count is kept in step with the adapter position, e.g. a match at
            // the third entry passes 2.
            for (ServerDetails serverDetails: serverDetailsList) {
                if (serverDetails.equals(serverDetailsSelected)) {
                    adapterLocationList.setSelectedServer(count);
                }
                ++count;
            }
        }
        findViewById(R.id.buttonAddSelectLocation).setOnClickListener(v -> {
            if (adapterLocationList.getSelectedServer() != null) {
                Intent intent = new Intent();
                // Replies with the same "serverDetail" key the caller used, so the caller reads
                // the result back with that key.
                intent.putExtra("serverDetail", adapterLocationList.getSelectedServer());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                showMessage("Please Select any one Server");
            }
        });
    }
}
