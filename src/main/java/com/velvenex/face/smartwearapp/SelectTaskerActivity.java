/*
 * Lets the user pick a task from an external tasks content provider, first by project and then by
 * task, and binds that task to an icon. onCreate loads every entry as a "project;task" string into
 * static lists and shows the project list. Tapping a project filters its tasks and switches the
 * same list view into task mode, which listMode tracks. Tapping a task either builds a new icon
 * config and moves on to icon selection, or updates the task of the icon being edited. The back
 * key goes from tasks to projects, and from projects to the icon editor.
 */
package com.velvenex.face.smartwearapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvenex.face.link.adapter.InfoAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.link.model.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class SelectTaskerActivity extends ListActivity {

    //Global Variables
    static Context appContext;
    static Context activity;
    private static InfoAdapter adapter;
    private ProgressDialog progressDialog;
    ThemeSettings settings = null;

    static String iconRef;

    String filterMode = "Conf";

    /**
     * Static lists that loadTasks and filterTasks replace rather than clear. allEntries holds
     * "project;task" strings, projectNames the distinct projects, and projectTasks the entries of
     * the chosen project.
     */
    static List<String> allEntries = new ArrayList<String>();
    static List<String> projectNames = new ArrayList<String>();
    static List<String> projectTasks = new ArrayList<String>();

    private String logTag = "SelectShorCutActivity";

    /**
     * Either "projects" or "task"; onKeyDown reads it to decide where the back key goes.
     */
    String listMode = "projects";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Init Global Variables
        appContext = getBaseContext();
        activity = this;

        settings = AppUtils.getThemeSettings(appContext);
        setContentView(R.layout.listview);
        TextView titre =(TextView) findViewById(R.id.titre);
        titre.setText(R.string.selectproject);

        ImageView lineicon =(ImageView) findViewById(R.id.lineicon);
        lineicon.setImageBitmap(AppUtils.loadDrawableBitmap(appContext,"tasker"));
        lineicon.setVisibility(View.VISIBLE);

        // An "iconref" of "editicon" means an existing icon is being edited. Any other value
        // becomes the reference of a new icon.
        iconRef = getIntent().getExtras().getString("iconref");

        loadTasks();

        // finish() only schedules the close, so the rest of onCreate still runs and shows an empty
        // project list.
        if (allEntries.size() == 0) {
            AppUtils.showToast(appContext,R.string.notaskertask );
            finish();
        }
        showProjects();

        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
                new IntentFilter("SelectTaskertActivity"));
    }

    private void showProjects() {

        listMode = "projects";

        TextView titre =(TextView) findViewById(R.id.titre);
        titre.setText(R.string.selectproject);


        adapter = new InfoAdapter(this, R.layout.row_list_tasks, projectNames,"projects");
        setListAdapter(adapter);

        // Each call replaces the click listener, so the list always reacts according to the mode
        // it is currently showing.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.vibrate(appContext, 50);
                String name = projectNames.get(position);
                filterTasks(name);
                showTasks();

            }
        });

    }
    private void showTasks() {

        listMode = "task";

        TextView titre =(TextView) findViewById(R.id.titre);
        titre.setText(R.string.selecttask);

        adapter = new InfoAdapter(this, R.layout.row_list_tasks, projectTasks,"task");
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.vibrate(appContext, 50);

                // Entries are split on ";": "Home;Lights" gives project "Home" and task "Lights".
                // A semicolon inside either name shifts the parts.
                String task =  projectTasks.get(position);
                String[] names = task.split(";");

                // For a new icon, the task is wrapped in a new config, stored as the current icon,
                // and icon selection opens with parent "SelectTaskertActivity". When editing, only
                // the project and task of the current icon change before it is saved.
                if (!iconRef.equals("editicon")) {
                    TaskItem tasker = new TaskItem(names[0], names[1]);
                    AutoSizeHelper iconConfig = new AutoSizeHelper(iconRef, tasker);
                    AppUtils.setCurrentIcon(appContext,iconConfig);

                    AppUtils.startActivityWithExtra(appContext, SelectIconActivity.class,"parent","SelectTaskertActivity");
                }
                else {
                    AutoSizeHelper iconConfig = AppUtils.getCurrentIcon(appContext);
                    iconConfig.getTask().setProjectAndTask(names[0], names[1]);
                    AppUtils.saveEditedIcon(appContext,iconConfig );
                }

                finish();
            }
        });

    }

    private void loadTasks() {

        // Rebuilt here so that a repeated load starts empty; projectTasks is left for filterTasks
        // to build.
        allEntries = new ArrayList<String>();
        projectNames = new ArrayList<String>();

        Uri uri = Uri.parse("content://net.dinglisch.android.tasker/tasks");

        // The query returns a null cursor when no provider answers this URI. Both lists then stay
        // empty, and onCreate reacts by closing the screen.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if( cursor != null )
        {
            final int nameIndex = cursor.getColumnIndex( "name" );
            final int projectIndex = cursor.getColumnIndex( "project_name" );
            while( cursor.moveToNext() )
            {
                String project =  cursor.getString(projectIndex);
                String entry = project + ";" + cursor.getString( nameIndex );
                // Entries that contain "swsface" anywhere, in the project or the task name, are
                // skipped. Each project is added once, in the order first seen.
                if (!entry.contains("swsface")) {
                    allEntries.add(entry);
                    if (!projectNames.contains(project))
                        projectNames.add(project);
                }
            }
            cursor.close();
        }

    }

    private void filterTasks(String name) {

        // Keeps the entries whose project part equals the name exactly, in load order.
        projectTasks = new ArrayList<String>();

        for (String s : allEntries) {

            String[] names = s.split(";");

            if (names[0].equals(name))
                projectTasks.add(s);

        }

    }

    /**
     * Receives on the action "SelectTaskertActivity", so senders must use exactly that string. The
     * "Message" extra must be present, because it is compared with equals. Besides the progress
     * messages, "finish" closes the screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msg = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + msg);

            if(msg.equals("refreshlist")) {

            } else if(msg.equals("setAll")) {
                showProgress();
                //Timers
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        filterMode = "All";
                    }
                };
                handler.postDelayed(r, 1 * 1000);
            } else if(msg.equals("endwait")) {
                hideProgress();
            } else if (msg.equals("finish")) {
                finish();
            }
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        AppUtils.logValue(appContext, logTag, "KEYCODE", keyCode);
        // Back is always consumed, even in an unknown mode, so the default back handling never
        // runs. All other keys go to the superclass.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                switch (listMode) {
                    case "projects":
                        // From the project list, back reopens the icon editor with action
                        // "itempanel" and then closes this screen.
                        AppUtils.startActivityWithExtras(appContext, EditIconActivity.class, "iconref", iconRef, "action", "itempanel");
                        finish();
                        break;
                    case "task":
                        showProjects();
                        break;
                    default:
                        break;
                }
                handled = true;
                break;


            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;

    }
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    public void showProgress() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }

        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
