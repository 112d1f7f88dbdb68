/*
 * Inflates the grid_colors layout once, sets its title from a string resource and shows the given
 * color strings in a RecyclerView laid out as a six-column grid, each cell built from
 * row_grid_color. The adapter receives both the list and the ColorDialogFragment listener. getView
 * returns the inflated root and builds it first if needed.
 */
package com.velvenex.face.link.Views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvenex.face.link.adapter.ColorsRecyclerAdapter;
import com.velvenex.face.link.dialog.ColorDialogFragment;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class ColorsGridView {
    ArrayList<String> colors = new ArrayList<String>();
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    ColorsRecyclerAdapter adapter;
    Context context;
    ColorDialogFragment colorListener;
    int titleRes;
    View rootView;
    String logTag="ColorsGridView";

    public ColorsGridView(Context context, ArrayList<String> colors, ColorDialogFragment colorListener,int titleRes)
    {
        this.context = context;
        // Holds the caller's list object, not a copy, and hands that same object to the adapter.
        this.colors = colors;
        this.colorListener = colorListener;

        this.titleRes = titleRes;

        inflate(context);
    }

    public void inflate(Context context) {

        if (rootView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rootView = inflater.inflate(R.layout.grid_colors, null, false);

            // Six cells per row, so 14 colors fill rows of 6, 6 and 2.
            layoutManager = new GridLayoutManager(context, 6);

            adapter = new ColorsRecyclerAdapter(context,
                    this.colors,
                    R.layout.row_grid_color,
                    colorListener
            );

            ((TextView)rootView.findViewById(R.id.title)).setText(titleRes);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        }

    }

    public View getView(Context context) {
        if (rootView == null) {
            this.inflate(context);
        }
        return rootView;
    }
}
