/*
 * Creates and manages one ItemWidget per item of a group's first panel and switches their
 * visibility together. Widgets are built at construction only when the "preloadwidgetsswitch"
 * preference (default true) is on, because the list is still null when hasVisibleItem runs there;
 * otherwise createWidgets must be called later. New widgets start hidden and are shown through
 * setVisibility, which can also be triggered by an ItemEvent from the EventBus. loaded guards the
 * methods that walk the widget list.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.view.View;

import com.velvenex.face.link.Overlay.ItemWidget;
import com.velvenex.face.link.Overlay.OverlayServiceBase;
import com.velvenex.face.link.model.event.ItemEvent;
import com.velvenex.face.smartwearapp.FaceUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

// Holds the widget views for the items of one group
public class WidgetListController {

    SmartGroup group;


    float scale;
    ArrayList<ItemWidget> itemWidgets;

    private String tag = "ItemWidgetViewList";

    public Boolean loaded = false;
    public Boolean visible = false;


    /**
     * Registers with the default EventBus so onEvent receives ItemEvents.
     */
    public WidgetListController(OverlayServiceBase context, SmartGroup group) {
        this.group = group;
        destroyWidgets();
        if (FaceUtils.getPrefBoolean("preloadwidgetsswitch", true) | hasVisibleItem())
            createWidgets(context);


        EventBus.getDefault().register(this);

    }

    /**
     * Sets scale before any widget is added, since addWidget sizes from it, and sets loaded once
     * every item has a widget.
     */
    public void createWidgets(OverlayServiceBase context) {
        itemWidgets = new ArrayList<>();
        scale = FaceUtils.getScreenScale(context);
        FaceUtils.log(tag, "setViews WidgetGroup", group.getName());

        FaceUtils.log(tag, "setViews WidgetPanel", group.getPanels().get(0).getTitle());

        List<AutoSizeHelper> items = getItems();
        if (items!= null)
            for(AutoSizeHelper item: items) {
                addWidget(context, item);
            }
        loaded = true;

    }

    /**
     * Only the "setVisibility" action is acted on, using the event's "Visible" flag.
     */
    @Subscribe
    public void onEvent(ItemEvent event){
        // only events addressed to this list and naming one of its items are handled
        if (event.getTarget().equals(tag)) {
            if (hasItemIcon(event.getString("ItemIcon"))) {
                switch (event.getString("Action")) {
                    case "setVisibility":
                        setVisibility(event.getBoolean("Visible"));
                        break;
                }
            }
        }
    }

    /**
     * Releases each widget's icon; the list is kept, and nothing happens before createWidgets.
     */
    public void destroyWidgets() {
        if (itemWidgets != null)
        for (ItemWidget item : itemWidgets){
            item.getItemIcon().release();
        }
    }

    /**
     * True if any widget's icon is displayed; false while no widgets exist.
     */
    public Boolean hasVisibleItem(){
        Boolean result = false;
        if (itemWidgets != null)
            for (ItemWidget item : itemWidgets){
                if (item.getItemIcon().isDisplayed()) result = true;
            }
        return result;
    }

    public void updateWidgets(Context context, String imageurl, String id) {
        if (itemWidgets != null)
            for (ItemWidget widget : itemWidgets){
                widget.updateImage(context, imageurl, id);
            }
    }

    public SmartGroup getGroup() {
        return group;
    }

    public IconList getLayer(){
        return getGroup().getPanels().get(0);
    }

    public List<AutoSizeHelper> getItems(){
        return getLayer().getItems();
    }

    public Boolean isGroupNamed(String groupName) {
        return getGroup().getName().equals(groupName);
    }

    /**
     * Requires createWidgets to have run, otherwise the list is null.
     */
    public int getWidgetCount() {
        return itemWidgets.size();
    }

    /**
     * Ignored until loaded; the group's active flag is set once per widget, so with no widgets it
     * is left unchanged.
     */
    public void setVisibility(Boolean active) {
        FaceUtils.logBool(tag, "setVisibility visible", active);
        if (loaded) {
            for (ItemWidget view: itemWidgets){
                this.group.setActive(active);
                if (active)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);

            }
            this.visible = active;
        }
    }

    public String getTitle() {
        return getLayer().getTitle();
    }

    public Boolean hasItemIcon(String name) {
        Boolean result = false;
        for (AutoSizeHelper item: getItems()) {
            if (item.getName().equals(name))
                result = true;
        }
        return result;
    }

    public void refreshWidgets() {
        if (loaded)
            for (ItemWidget view : itemWidgets){
                view.refresh();

            }
    }

    /**
     * Auto-size items get 9999 for both sides; others take half the percentage of scale, e.g. 50%
     * of 400 gives 100, plus 20 dp of height when FaceUtils.needsHeightOffset holds.
     */
    public void addWidget(OverlayServiceBase context, AutoSizeHelper item) {
        int width;
        int height;
        if (item.isAutoSize()) {
            width = height = 9999;
        }else {
            width = (int) ((item.getWidthPercent() / 100f * scale) / 2);
            height = (int) ((item.getHeightPercent() / 100f * scale) / 2);
        if (FaceUtils.needsHeightOffset())
            height = height+FaceUtils.dpToPx(context, 20);
        }

        ItemWidget widget = new ItemWidget(context, width, height);
        widget.bind(item, scale);


        // Widgets stay hidden until setVisibility shows them.
        widget.setVisibility(View.GONE);


        itemWidgets.add(widget);
    }
}
