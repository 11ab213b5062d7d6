/*
 * Pairs two string arrays by position: the list shows each title, and a tap on row n resolves
 * entry n of the class array to a Class and starts it.
 */
package com.solvelor.music;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens (R.array.home_titles, R.array.home_classes) and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "HomeActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must keep the same order and length; a shorter class array throws
        // ArrayIndexOutOfBoundsException for the later rows.
        String className = getResources().getStringArray(R.array.home_classes)[position];
        try {
            // Class.forName needs a fully qualified name; an unknown one is only logged, so the
            // tap does nothing visible.
            startActivity(new Intent(this, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No screen " + className, e);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
