/*
 * Shows preview images of saved web pages or widget groups, chosen by type. "webpage" items map to
 * a .jpg and "widgetgroup" items to a .png under their folders on external storage. Glide loads
 * each image with a signature built from FaceUtils.getSignatureKey, which is read once in the
 * constructor.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class WebpageWidgetAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    List<String> items = new ArrayList<String>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    String type;
    String signatureKey;

    public WebpageWidgetAdapter(Context context, int layoutId, List<String> items,String type) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.type = type;
        // Glide keys its cache on the URI plus this signature, so a new key makes it reload files
        // rewritten under the same name; the key stays fixed for this adapter's lifetime.
        signatureKey = FaceUtils.getSignatureKey();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getResources();

        WebpageHolder holder = null;
        tag = "CustomGridViewAdapterFaces";


        if (convertView == null) {
            convertView = ((Activity) this.context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new WebpageHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));


            convertView.setTag(holder);
        } else {
            holder = (WebpageHolder) convertView.getTag();
        }


        String item = items.get(position);
        if (type == "widgetgroup") {



        } else if (type == "webpage") {


        }

        String uri = "";
        // equals compares the string's content; with any type other than these two, uri stays
        // empty.
        if (type.equals("webpage")) {
            uri = "file://"+ Environment.getExternalStorageDirectory() + context.getString(R.string.webpagespath) + context.getString(R.string.webpage) + item +".jpg";
        } else if(type.equals("widgetgroup")) {
            uri = "file://"+ Environment.getExternalStorageDirectory() + context.getString(R.string.widgetgroupspath) + context.getString(R.string.widgetgroup) + item +".png";
        }

        Glide.with(this.context).load(uri).signature(new com.bumptech.glide.signature.StringSignature(signatureKey)).into(holder.image);



        return convertView;
    }

    static class WebpageHolder {
        ImageView image;
    }
}
