/*
 * The package's declared activities are read once in onCreate into two parallel lists, class names
 * and labels, filled in the same order. The labels feed the ListView's adapter, and a tapped row's
 * position indexes the class name to start, so both lists must stay aligned.
 */
package com.lorrerel.klash;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the parent of every screen: lists the screens that the manifest declares
 * by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private final List<String> screenClassNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        try
        {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            {
                // The home screen itself is skipped so that it does not list itself.
                if (!info.name.equals(getClass().getName()))
                {
                    screenClassNames.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // the app's own package is always there
        }
        ListView list = (ListView)findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes screenClassNames directly because each title was added in the same
        // step as its class name.
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }
}
