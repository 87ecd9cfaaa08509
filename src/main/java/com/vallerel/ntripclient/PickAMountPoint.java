/*
 * Lists the mount points from the source table cached in shared preferences, with a refresh row
 * placed first. Tapping a row saves the choice under "ntripstream" and closes the activity.
 */
package com.vallerel.ntripclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PickAMountPoint extends Activity {

    ListView mainListView;
    ArrayAdapter<String> listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        mainListView = findViewById ( R.id.mainListView );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With no cached table, the split yields one empty line, so only the refresh row appears.
        String source = prefs.getString( "ntripsourcetable", "" );
        List<String> STRlist = new ArrayList<>();

        // the first value will tell it to refresh the SourceTable
        STRlist.add( "Refresh Stream List" );

        // Split response on line ends
        String[] lines = source.split("\\r?\\n");
        for( String ln : lines ) {
            String[] entry = ln.split(";");
            // Keeps only lines of at least five semicolon-separated fields whose first field is
            // "STR" in any case, so "STR;MNT1;..." adds "MNT1".
            if ( 4 < entry.length && ( entry[0].toLowerCase(  Locale.ENGLISH ).equals( "str" ) ) ) {
                STRlist.add( entry[1] );
            }
        }

        listAdapter = new ArrayAdapter<> ( this, R.layout.row, STRlist );

        mainListView.setAdapter( listAdapter );

        mainListView.setOnItemClickListener(( parent, view, position, id ) -> {
            String stream = (String)parent.getAdapter().getItem(position);

            // Row 0 saves an empty stream rather than its label text.
            if ( 0 == position )
                stream = "";

            // apply() writes asynchronously, so finishing right after it does not wait for the
            // disk write.
            prefs.edit().putString("ntripstream", stream ).apply();

            kill_activity();

        });
    }

    void kill_activity() {
        finish();
    }
}
