/*
 * Fills a list of TaskItem faces once, in the constructor, and then wraps it in a two-column
 * GridView. The grid's adapter and click listener share that same list, so a tapped position maps
 * straight to its face. getView returns that one grid every time.
 */
package com.velvenex.face.link.Views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velvenex.face.link.adapter.MainGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.smartwearapp.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the faces of one collection ("" or "all" means every face). A tap launches the face.
 * It is built once, in the constructor.
 */
public class CollectionView {
    Context context;
    Activity activity;
    String collectionName;
    List<TaskItem> faces = new ArrayList<TaskItem>();
    GridView gridView;
    String logTag = "CollectionView";

    public CollectionView(Context context, Activity activity, String collectionName) {
        this.context = context;
        this.activity = activity;
        this.collectionName = collectionName;

        loadFaces();

        gridView = new GridView(activity);
        gridView.setNumColumns(2);
        // MainGridAdapter inflates its rows through the activity.
        gridView.setAdapter(new MainGridAdapter(activity, faces));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Launches with the context given to the constructor, not with the activity.
                faces.get(position).launchTask(CollectionView.this.context);
            }
        });
    }

    private void loadFaces() {
        AppUtils.logDebug(logTag, "collection", collectionName);
        // The name must be exactly "" or "all". Any other name, including "All", is loaded as a
        // stored collection, and in the "all" case each TaskItem gets the face name as both its
        // arguments.
        if (collectionName.equals("") | collectionName.equals("all")) {
            for (String faceName : AppUtils.getFaceNames()) {
                faces.add(new TaskItem(faceName, faceName));
            }
        } else {
            // Each entry adds its TaskItem in stored order, so grid positions follow the order of
            // the collection.
            for (AutoSizeHelper item : AppUtils.loadCollection(context, collectionName, true).getItems()) {
                faces.add(item.getTaskItem());
            }
        }
    }

    public View getView(Context context) {
        return gridView;
    }
}
