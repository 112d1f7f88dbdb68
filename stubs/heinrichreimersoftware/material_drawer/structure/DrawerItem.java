// Stand-in for the material drawer library's DrawerItem (not served by any registry): one row of
// DrawerView, its image, its text and the listener told when the row is tapped.
package heinrichreimersoftware.material_drawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    public interface OnItemClickListener {
        void onClick(DrawerItem item, int position);
    }

    private Drawable image;
    private String textPrimary;
    private OnItemClickListener listener;

    public DrawerItem setImage(Drawable image) {
        this.image = image;
        return this;
    }

    /** Sets the row's text. */
    public DrawerItem setTextPrimary(String text) {
        this.textPrimary = text;
        return this;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTextPrimary() {
        return textPrimary;
    }

    public OnItemClickListener getOnItemClickListener() {
        return listener;
    }
}
