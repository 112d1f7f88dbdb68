// Stand-in for the material drawer library's DrawerView (not served by any registry): a vertical
// list that keeps the views the layout puts inside it (the header) and appends a row for each item
// added, reporting a tapped row to that item's listener. Written from the callers in PhoneActivity.
package heinrichreimersoftware.material_drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import heinrichreimersoftware.material_drawer.structure.DrawerItem;

public class DrawerView extends LinearLayout {
    private int itemCount = 0;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Adds a row with the item's image and text; a tap calls the item's listener with the row's
     * position among the items.
     */
    public void addItem(final DrawerItem item) {
        final int position = itemCount++;
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        TypedValue pressed = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, pressed, true)) {
            row.setBackgroundResource(pressed.resourceId);
        }

        ImageView image = new ImageView(context);
        image.setImageDrawable(item.getImage());
        row.addView(image, new LayoutParams(dp(24), dp(24)));

        TextView text = new TextView(context);
        text.setText(item.getTextPrimary());
        text.setTextColor(0xDE000000);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setPadding(dp(32), 0, 0, 0);
        row.addView(text);

        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getOnItemClickListener() != null) {
                    item.getOnItemClickListener().onClick(item, position);
                }
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds a thin dividing line below the rows added so far. */
    public void addDivider() {
        View line = new View(getContext());
        line.setBackgroundColor(0x1F000000);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, dp(8), 0, dp(8));
        addView(line, params);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
