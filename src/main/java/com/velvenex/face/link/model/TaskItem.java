/*
 * Holds one launchable task (project name, task name, icon and a PairList sandbox) and round-trips
 * it through a `::name::value::name::` string. isWatchmakerTask picks the launch path. Face-like
 * tasks select a watch face named after the task minus its extension; other tasks are forwarded as
 * "tasker/" plus the serialized string, except from the watch app. createItemView inflates an
 * editor row, stores the entry and parent reference for its click handlers, and calls bindView.
 * bindView can only run after that, because it writes into the views createItemView stored.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;
import com.velvenex.face.smartwearapp.SelectIconActivity;

public class TaskItem {

    String project;
    String task;
    String icon;
    /**
     * Starts as an empty list; the string constructor replaces it only when the "sbox" data is
     * non-empty.
     */
    PairList sandbox = new PairList();
    TextView taskNameView;
    RecyclerView recyclerView;
    AutoSizeHelper entry;
    ImageView taskIconView;
    String parentRef;
    private String logTag = "";

    public TaskItem(String item) {
        this.task = FaceUtils.getTagValue(item, "task");
        this.project = FaceUtils.getTagValue(item, "project");
        // The icon is stored under the "icone" key, the same key serialize writes.
        this.icon = FaceUtils.getTagValue(item, "icone");
        String sandboxData = FaceUtils.getTagValue(item, "sbox");
        if (FaceUtils.isNotEmpty(sandboxData)) {
            this.sandbox = new PairList(sandboxData);
        }
    }

    public TaskItem(String project, String task) {
        this.project = project;
        this.task = task;
        // The icon defaults to the project name.
        this.icon = project;
    }

    /**
     * Null project and icon become "" before writing; the sandbox is written as JSON under "sbox".
     */
    public String serialize() {
        if (this.project == null) {
            this.project = "";
        }
        if (this.icon == null) {
            this.icon = "";
        }
        String ret = "";
        ret = ret + "::task::" + task + "::task::";
        ret = ret + "::project::" + project + "::project::";
        ret = ret + "::icone::" + icon + "::icone::";
        if (this.sandbox != null) {
            ret = ret + "::sbox::" + sandbox.toJson() + "::sbox::";
        }
        return ret;
    }

    public void setProjectAndTask(String project, String task) {
        this.project = project;
        this.task = task;
    }

    public String getTask() {
        return task;
    }

    public String getName() {
        return getTask();
    }

    public void setIcon(String data) {
        this.icon = data;
    }

    public String getIcon() {
        return icon;
    }

    public String getTaskName(Context context) {
        return task;
    }

    /**
     * `&` binds tighter than `|`, so this reads: (contains "set" and "watchmakerface") or
     * "swsface" or ".jpg" or ".xml". Example: "face1.xml" is true. Every contains call is
     * evaluated.
     */
    public Boolean isWatchmakerTask() {
        return (task.contains("set") & task.contains("watchmakerface")
                | task.contains("swsface"))
                | (task.contains(".jpg") | task.contains(".xml"));
    }

    public String getSmallPreviewPath() {
        String path = "file://" + Environment.getExternalStorageDirectory();
        // replace changes every "xml" in the name, e.g. "face1.xml" becomes "face1.jpg".
        path = path + "/BeautifulWatches/preview_small/" + task.replace("xml", "jpg");
        return path;
    }

    public String getMiniPreviewPath() {
        String path = "file://" + Environment.getExternalStorageDirectory();
        path = path + "/BeautifulWatches/preview_mini/" + task.replace("xml", "jpg");
        return path;
    }

    public String getKey() {
        return project + ";" + task;
    }

    public Bitmap loadBitmap(Context context, int color) {

        FaceUtils.logBoolean(logTag, "getBitmap isWatchmakerTask()", isWatchmakerTask());
        // The path is a string resource prefix plus the task name with "xml" turned into "jpg".
        String fileName = context.getString(R.string.thewatchmakerpreviewminipath)
                + task.replace("xml", "jpg");
        FaceUtils.logDebug(logTag, "filename2", fileName);
        FaceUtils.logInfo(context, logTag, "************************************************************* getBitmap: "
                + task, fileName);
        return FaceUtils.loadBitmap(context, fileName,
                FaceUtils.bitmapLoadOptions);
    }

    /**
     * Strips ".jpg", or otherwise ".xml", from the task name; returns "" when neither appears.
     */
    public String getFaceName() {
        String name = "";
        if (task.contains(".jpg")) {
            name = task.replace(".jpg", "");
        } else if (task.contains(".xml")) {
            name = task.replace(".xml", "");
        }
        return name;
    }

    /**
     * On the phone, a face task first launches auto-run if the "AutoRunLaunched" preference is
     * false, then stores and sends the face name. Elsewhere, a face task selects the face
     * directly. After launching, the phone refreshes the face grid for "shuffle" and closes the
     * face selector otherwise.
     */
    public void launchTask(Context context) {
        FaceUtils.logInfo(context, logTag, "task", task);

        if (isWatchmakerTask()) {

            if (FaceUtils.isPhoneApp()) {
                if (!FaceUtils.getBooleanPref("AutoRunLaunched", false)) {
                    FaceUtils.launchAutoRun();
                }
                String iname = getFaceName();
                FaceUtils.logDebug(logTag, "iconname", iname);
                FaceUtils.setStringPref("selectedwatchmakerface", iname);
                FaceUtils.sendCommand("SelectWatchMakerFace", iname);
            } else {
                FaceUtils.selectFace(getFaceName());
            }
        } else {
            if (!FaceUtils.isWatchApp()) {
                FaceUtils.sendMessagePath(context, "tasker/" + serialize());
            }
        }
        if (FaceUtils.isPhoneApp()) {
            if (task.equals("shuffle")) {
                FaceUtils.sendToActivity("AllFacesGridView", "refresh");
            } else {
                FaceUtils.sendToActivity("SelectFaceActivity", "close");
            }
        }

    }

    public RelativeLayout createItemView(final Context context, String parentref, AutoSizeHelper item) {

        FaceUtils.logDebug(logTag, "getItemSettings parentref", parentref);
        // Kept so the click handlers can hand this entry to the editing screens.
        parentRef = parentref;
        entry = item;
        LayoutInflater mCurrentLayoutInflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) mCurrentLayoutInflater.inflate(R.layout.widgetsettings_itemtasker, null, false);
        taskNameView = (TextView) layout.findViewById(R.id.taskname);
        taskNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceUtils.setEditedEntry(context, entry);
                FaceUtils.openActivity(new String[]{"SelectTaskerActivity", "iconref", "editicon"});

            }
        });

        taskIconView = (ImageView) layout.findViewById(R.id.taskicon);
        taskIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceUtils.setEditedEntry(context, entry);
                FaceUtils.openActivityWithExtra(context, SelectIconActivity.class, "parent", "SelectTaskertActivity");

            }
        });

        ImageView imageAdd = (ImageView) layout.findViewById(R.id.addvar);
        imageAdd.setImageBitmap(FaceUtils.getBitmapByName("addb"));
        imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerViewvariables);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Runs last, after the name and icon views have been assigned.
        bindView(context);
        return layout;

    }

    /**
     * Shows the task name and its mini preview bitmap; needs createItemView to have run first.
     */
    public void bindView(Context context) {
        taskNameView.setText(getTask());
        taskIconView.setImageBitmap(loadBitmap(context, Color.BLACK));
    }
}
