/*
 * Lists EditIconItem entries, with each row showing an icon loaded by the item's id and a title
 * taken from getIcon. When built with row_list_editicon, the rows also carry an "information" help
 * button. That button is visible only for items with non-empty help text, and tapping it sends a
 * "showhelp" message to EditIconActivity through FaceUtils.sendMessage, with the row position as a
 * string.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.face.link.model.EditIconItem;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class EditIconAdapter extends ArrayAdapter<EditIconItem> {

    Context context;
    int layoutId;
    ArrayList<EditIconItem> items = new ArrayList<EditIconItem>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    Boolean isEditLayout;

    public EditIconAdapter(Context context, int layoutId, ArrayList<EditIconItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        // Decided once from the layout id; getView relies on it to know whether the layout has an
        // R.id.help view at all.
        this.isEditLayout = (layoutId == R.layout.row_list_editicon);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A final copy of position lets the click listener below capture the row index.
        final int pos = position;
        EditIconHolder holder = null;
        if (convertView == null) {
            convertView = ((Activity) this.context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new EditIconHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            if (isEditLayout) {
                holder.helpImage = (ImageView) convertView.findViewById(R.id.help);
                // The help icon is the same for every row, so it is set only when the row is first
                // inflated.
                holder.helpImage.setImageBitmap(FaceUtils.loadIcon(this.context, "information"));
            }
            holder.selectionLayout = (RelativeLayout) convertView.findViewById(R.id.selection);
            convertView.setTag(holder);
        } else {
            holder = (EditIconHolder) convertView.getTag();
        }
        EditIconItem item = items.get(position);
        FaceUtils.logDebug(this.context, tag, "holder.image", "holder.image");
        holder.image.setImageBitmap(FaceUtils.loadIcon(this.context, item.getId()));
        holder.title.setText(item.getIcon());
        if (isEditLayout) {
            if (!item.getHelp(context).equals("")) {
                holder.helpImage.setVisibility(View.VISIBLE);
                // A new listener replaces the old one on each bind, so a recycled row always
                // reports its current position rather than the one it was created for.
                holder.helpImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FaceUtils.sendMessage(EditIconAdapter.this.context, "EditIconActivity", "Message", "showhelp", "Help", String.valueOf(pos));
                    }
                });
            } else {
                // GONE frees the layout space the button would take, rather than just hiding it.
                holder.helpImage.setVisibility(View.GONE);
            }
        }


        FaceUtils.logDebug(this.context, tag, "holder.image2", "holder.image2");

        return convertView;
    }

    static class EditIconHolder {
        TextView title;
        ImageView image;
        ImageView helpImage;
        RelativeLayout selectionLayout;
    }

}
