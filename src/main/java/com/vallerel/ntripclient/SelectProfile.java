/*
 * Lets the user keep named NTRIP connection profiles in the shared preference "ntripProfiles" and
 * copy them to and from the individual connection settings. The list shows each stored profile
 * name plus a trailing "Save Current Settings" entry. A tap on that entry asks for a name and
 * stores the current settings under it; a tap on a name loads that profile and finishes with
 * RESULT_OK; a long press asks to delete the profile. Every change rewrites the whole preference
 * string and then rebuilds the list from it through RefreshProfileList.
 */
package com.vallerel.ntripclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SelectProfile extends Activity
{
    ArrayAdapter<String> listAdapter ;
    ListView mainListView;
    List<String> Entries = new ArrayList<String>();
    /**
     * Label of the last list row; both click handlers compare the tapped text with it to tell the
     * save action apart from a profile name.
     */
    String text_SaveCurrentSettings="Save Current Settings";
    /** Called when the activity is first created. */ 
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.list); 
          // The adapter wraps Entries, so its clear and add calls change that list directly.
          listAdapter = new ArrayAdapter<String>(this, R.layout.row, Entries);
      	mainListView = findViewById( R.id.mainListView );  
		mainListView.setAdapter( listAdapter );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // One profile per line, each line ending in a newline:
        // name;protocol;ip;port;user;password;stream;location;latitude;longitude. Inside a field,
        // '%' is stored as %25 and ';' as %3B (EscapeField), so every field keeps its place.
        String ntripprofiles=prefs.getString("ntripProfiles", "");
        RefreshProfileList(ntripprofiles);
        
    	mainListView.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// A long press on the save row does nothing.
					String str = (String) parent.getAdapter().getItem(position);
					if(!str.equals(text_SaveCurrentSettings))
						DeleteProfile(str);
					// Returning true marks the long press as handled.
					return true;
				}
            }
           );
        
    	mainListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
    					String str = (String) parent.getAdapter().getItem(position);
    					if(str.equals(text_SaveCurrentSettings)) {
    						SaveProfile();
    					}
    					else
    					LoadProfile(str);
    				}
                }
               );
    } 
    
    void RefreshProfileList(String profilestring)
    {
        listAdapter.clear();
        String profiles[];
        // String.split drops trailing empty pieces, so the newline after the last record adds no
        // extra entry.
        profiles=profilestring.split("\\n");
        for(String i_profilestring:profiles)
        {
        	String[] arrofStr = i_profilestring.split(";");
        	// A line is listed only when splitting on ';' yields more than one piece, which skips
        	// blank lines; because split drops trailing empty pieces, the name must be followed by
        	// at least one non-empty field.
        	if(arrofStr.length>1)
        	listAdapter.add(UnescapeField(arrofStr[0]));
        }
        // Added after the profile names so the save action is always the last row.
        listAdapter.add(text_SaveCurrentSettings);
        listAdapter.notifyDataSetChanged();    	
    }
    void SaveProfile()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Profile Name:");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	alert.setView(input);

    	alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		// The name is read when Save is pressed, not when the dialog opens.
    		String newprofilename = input.getText().toString();

    		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		    // Fields are written in the fixed order that LoadProfile reads by index 0 to 9;
    		    // settings that are missing are stored with the defaults given here.
    		    String newprofilestring=EscapeField(newprofilename)+";";
    		    newprofilestring+=EscapeField(settings.getString("networkprotocol","none"))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntripcasterip","165.206.203.10"))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntripcasterport","10000"))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntripusername",""))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntrippassword",""))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntripstream",""))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntriplocation", "auto"))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntriplatitude",""))+";";
    		    newprofilestring+=EscapeField(settings.getString("ntriplongitude",""));
    		    String ntripProfiles=settings.getString("ntripProfiles","");
    		    String newntripProfiles="";
    		    boolean bfoundprevious=false;
    	        String profiles[];
    	        // With nothing stored yet, this yields one empty line, which the loop copies, so
    	        // the first save stores "\n" followed by the new record; RefreshProfileList later
    	        // skips that blank line.
    	        profiles=ntripProfiles.split("\\n");
    	        for(String i_profilestring:profiles)
    	        {
    	        	String[] arrofStr = i_profilestring.split(";");
    	        	if(arrofStr.length>=1){
	    	        	// Every stored line whose unescaped name equals the new name is replaced,
	    	        	// so duplicates each get overwritten and each shows a toast.
	    	        	if(UnescapeField(arrofStr[0]).equals(newprofilename))
	    	        	{
	    	        		bfoundprevious=true;
	    	        		newntripProfiles+=newprofilestring+"\n";
	   	        			Toast.makeText(getApplicationContext(),
            	    			 "Overwrote profile "+newprofilename,
	   	           	    			 Toast.LENGTH_SHORT).show();
	    	        	}
	    	        	else
	    	        		newntripProfiles+=i_profilestring+"\n";
    	        	}
    	        }
    	        // No match found, so the record is appended at the end.
    	        if(!bfoundprevious)
    	        {
    	        	newntripProfiles+=newprofilestring+"\n";
    			   	Toast.makeText(getApplicationContext(), 
        	     			 "Profile "+newprofilename+" saved",
        	     			 Toast.LENGTH_SHORT).show();
    	        }
    		    settings.edit().putString("ntripProfiles",newntripProfiles).apply();
    	        // The list is rebuilt from the new string rather than read back from the
    	        // preferences, because apply writes asynchronously.
    	        RefreshProfileList(newntripProfiles);
    		  }
    		});

    		alert.setNegativeButton("Cancel",
    		  new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		      dialog.cancel();
    		    }
    		  });

    		alert.show();
    	}
    
    void LoadProfile(String profilename)
    {    	
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    String ntripProfiles=settings.getString("ntripProfiles","");
	    boolean bfound=false;
        String profiles[];
        profiles=ntripProfiles.split("\\n");
        for(String i_profilestring:profiles)
        {
        	// The -1 limit keeps trailing empty fields, so a record with empty latitude and
        	// longitude still has ten pieces.
        	String[] arrofStr = i_profilestring.split(";",-1);
        	// Unescaping after the split keeps an escaped ';' inside its field instead of
        	// splitting on it.
        	for(int i=0;i<arrofStr.length;i++) arrofStr[i]=UnescapeField(arrofStr[i]);
        	if(arrofStr.length>=1)
        	{
	        	if(arrofStr[0].equals(profilename))
	        	{
	        		// If several lines share the name, each full one is written in turn, so the
	        		// last one wins.
	        		if(arrofStr.length>=10)
	        		{
	            		bfound=true;
	            		settings.edit().putString("networkprotocol",arrofStr[1]).apply();
	            		settings.edit().putString("ntripcasterip",arrofStr[2]).apply();
	            		settings.edit().putString("ntripcasterport",arrofStr[3]).apply();
	            		settings.edit().putString("ntripusername",arrofStr[4]).apply();
	            		settings.edit().putString("ntrippassword",arrofStr[5]).apply();
	            		settings.edit().putString("ntripstream",arrofStr[6]).apply();
	            		settings.edit().putString("ntriplocation", arrofStr[7]).apply();
	            		settings.edit().putString("ntriplatitude",arrofStr[8]).apply();
	            		settings.edit().putString("ntriplongitude",arrofStr[9]).apply();
	        		}
	        		else
	        		{
	        			Toast.makeText(this,"Profile doesn't contain enough data", Toast.LENGTH_SHORT).show();
	        			// A short record ends the activity without setting RESULT_OK.
	        			finish();
	        		}
	        	}
        	}
        }
        if(!bfound)
        {
			Toast.makeText(this,
    			 "Profile not found",
    			 Toast.LENGTH_SHORT).show();        	
        }
        else
        {
			Toast.makeText(this, "Profile Loaded", Toast.LENGTH_SHORT).show();
        	// The result intent carries no extras; the caller learns only that the settings in the
        	// preferences have changed.
        	Intent resultIntent = new Intent();
    		   setResult(Activity.RESULT_OK, resultIntent);
    		   finish();
        }
    }
    
    static String EscapeField(String field)
    {
    	// '%' is escaped first so the '%' inside %3B is not escaped again; for example "a;b%"
    	// becomes "a;b%25" and then "a%3Bb%25".
    	return field.replace("%", "%25").replace(";", "%3B");
    }

    // Each stored '%' starts a %25 or a %3B, so reading %3B back first never splits a %25.
    static String UnescapeField(String field)
    {
    	return field.replace("%3B", ";").replace("%25", "%");
    }

    void DeleteProfile(final String profilename)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setMessage("Delete profile "+profilename+"?");

    	alert.setPositiveButton("Delete Profile", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        		    String ntripProfiles=settings.getString("ntripProfiles","");
    		    String newntripProfiles="";
    	        String profiles[];
    	        profiles=ntripProfiles.split("\\n");
    	        for(String i_profilestring:profiles)
    	        {
    	        	String[] arrofStr = i_profilestring.split(";");
    	        	// Blank or one-piece lines are not copied, so deleting also drops the blank
    	        	// line that the first save leaves.
    	        	if(arrofStr.length>1)
    	        	{
    	        		
	    	        	// The stored name is unescaped before comparing, because the list shows
	    	        	// unescaped names; every line with a matching name is removed.
	    	        	if(UnescapeField(arrofStr[0]).equals(profilename))
	    	        	{

	    	        	}
	    	        	else
	    	        		newntripProfiles+=i_profilestring+"\n";
    	        	}
    	        }
    	        settings.edit().putString("ntripProfiles",newntripProfiles).apply();
    	        RefreshProfileList(newntripProfiles);
    		  }
    		});

    		alert.setNegativeButton("Cancel",
    		  new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int whichButton) {
    		      dialog.cancel();
    		    }
    		  });

    		alert.show();
    }
}
