// Stand-in for MaterialFilePicker (not served by any registry): starts FileListActivity for a
// result; the chosen file's path comes back in the "result_file_path" extra.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Only files whose name matches are listed; folders always are. */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FileListActivity.class);
        if (filter != null) {
            intent.putExtra(FileListActivity.EXTRA_FILTER, filter.pattern());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
