/*
 * A dialog for recolouring the slots of a watch face preset. onCreateView prepares the face model,
 * shows up to eight slot buttons, gathers the colours the face already offers and fills a pager
 * with a list of those colours, a colour picker and, when saved custom colours exist, a third list
 * of them. The page views are given this fragment, whose public setHexValue and
 * setHexValueSilently write a colour string into the selected slot of watchFace, rebuild the
 * preview and redraw the slots. Confirm passes the edited face to the listener and stores any
 * colours it uses that are not already known. Cancel passes null. The shared state is watchFace,
 * selectedPosition, selectedColor and the ready flag, which holds back edits until setup has
 * finished.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.velvenex.face.link.Views.ColorPickerView;
import com.velvenex.face.link.Views.ColorsGridView;
import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColorDialogFragment extends DialogFragment {

    String TAG = "ColorDialogMain";

    /**
     * The face being edited. For a smart face it is a copy made in initialize. For any other face
     * it is the very object passed in, so edits change the caller's object even when the dialog is
     * cancelled.
     */
    private WatchFacePreset watchFace;
    private WatchFacePreset previousWatchFace;

    /**
     * Index of the pager page last selected, written by the page change listener in setupPager.
     */
    int currentPage;
    /**
     * Colour items of the face, from getColorItems. Together with selectedColors, its size decides
     * how many slot buttons are shown and redrawn.
     */
    List<ThemeVar> faceParams;
    /**
     * Unique upper-case hex strings offered by the face, sorted by FaceUtils.colorRank. They fill
     * the first pager page, and saveCustomColors uses them to tell face colours apart from new
     * ones.
     */
    ArrayList<String> faceColors;
    /**
     * In anono mode, one entry per ';'-separated part of the anono expression, cut to its first
     * six characters. It stays empty otherwise, so it then adds nothing to the slot count checks.
     */
    ArrayList<String> selectedColors = new ArrayList<>();
    /**
     * Running slot index used by setupSlots. It is compared against the list sizes before each
     * slot from the second onward.
     */
    private int slotCount = 0;

    ColorPickerView pickerView;
    ColorsGridView faceColorsView;

    ColorsGridView customView;

    ArrayList<String> presetColors = FaceUtils.getPresetColors();
    Bitmap previewBitmap;
    private FaceSelectedListener listener;
    private ImageView previewView;
    /**
     * Application context used to build the picker and grid page views.
     */
    Context context = MyApp.appContext;
    View rootView;

    /**
     * Pager page views keyed by position. Entries are added in instantiateItem and removed in
     * destroyItem.
     */
    SparseArray<View> pageViews;
    /**
     * Static, so one value is shared by every instance. setupPager sets it to 2 or 3, and the
     * adapter's getCount returns it.
     */
    static int pageCount;

    /**
     * Last colour string given to setHexValue or setHexValueSilently. It is stored even before
     * ready is set.
     */
    String hexValue = "";
    /**
     * Stays false until onCreateView has built the slots and the pager. Until then the hex setters
     * only record hexValue, because the rest of their work needs pickerView and the slot images.
     */
    Boolean ready = false;

    /**
     * Taken from the first colour item. It switches where slot entries come from and how
     * loadFaceColors finds the face colours.
     */
    Boolean anonoMode = false;
    /**
     * Set only by initialize. As a Boolean object it is null before that, and loadFaceColors
     * unboxes it.
     */
    Boolean smartFace;
    /**
     * Callback for the dialog's outcome: the edited face on confirm, null on cancel.
     */
    public interface FaceSelectedListener {
        void onFaceSelected(WatchFacePreset faceSource);
    }

    /**
     * Builds the face model from the given face string and hands it to initialize() along with the
     * listener, start slot and preview. The face string and slot are also kept in the arguments,
     * from which a dialog that the system recreates is initialised again, without a listener.
     */
    public static ColorDialogFragment newInstance(FaceSelectedListener listener, String face, int selectedPosition, Bitmap previewBitmap) {
        ColorDialogFragment dialog = new ColorDialogFragment();
        dialog.initialize(listener, new WatchFacePreset(face), selectedPosition, previewBitmap);
        Bundle arguments = new Bundle();
        arguments.putString("face", face);
        arguments.putInt("selectedPosition", selectedPosition);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Stores the listener, start slot and preview. Smart faces are copied so that edits leave the
     * passed object untouched; other faces are edited in place. Called from newInstance, and from
     * onCreateView with a null listener and a null preview when the fragment was recreated.
     */
    public void initialize(FaceSelectedListener listener, WatchFacePreset selectedFace, int selectedPosition, Bitmap previewBitmap) {
        this.listener = listener;
        this.selectedPosition = selectedPosition;
        FaceUtils.logBoolean(TAG, "initialize itemWatchmakerFace.isSmartFace()", selectedFace.isSmartFace());

        if (selectedFace.isSmartFace()) {
            smartFace = true;
            watchFace = new WatchFacePreset(selectedFace); // Work on a copy of the original face
        } else {
            smartFace = false;
            watchFace = selectedFace;
        }

        this.previewBitmap = previewBitmap;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state has to come
     * from initialize or the arguments bundle.
     */
    public ColorDialogFragment() {

    }

    /**
     * ARGB value of the colour in the selected slot. It is handed to the picker when the picker is
     * created and whenever selectSlot changes the slot.
     */
    int selectedColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, so this comes
        // before inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A null face means initialize never ran on this instance, which is the case after the
        // system recreates it. The model is rebuilt from the arguments with no listener, so
        // confirm and cancel then only dismiss, and confirm also saves custom colours.
        if (watchFace == null) {
            initialize(null, new WatchFacePreset(getArguments().getString("face")), getArguments().getInt("selectedPosition"), null);
        }
        rootView = inflater.inflate(R.layout.colordialoguemain, null);

        DisplayMetrics displaymetrics = MyApp.appContext.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        LinearLayout materialBackground = (LinearLayout) rootView.findViewById(R.id.material_background);
        // The background takes 95% of the screen in each direction, truncated to int. For example,
        // a 1080 x 1920 screen gives 1026 x 1824.
        materialBackground.getLayoutParams().width = (int)(screenWidth * .95);
        materialBackground.getLayoutParams().height = (int)(screenHeight * .95);

        previewView = (ImageView)rootView.findViewById(R.id.face);
        // previewBitmap can be null here after recreation. In that case refreshPreview renders one
        // from the model at the end of setup.
        previewView.setImageBitmap(previewBitmap);

        faceParams = watchFace.getColorItems();

        // Needs at least one colour item, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        anonoMode = (faceParams.get(0).isAnonoColors());
        if (anonoMode) {
            selectedColors = new ArrayList<>();
            // Each part must be at least six characters long, or substring throws. For example,
            // "AABBCCx;112233y" gives the entries "AABBCC" and "112233".
            String[] list = watchFace.getAnonoExpression().split(";");
            for (int i = 0; i < list.length; i++) {
                FaceUtils.logString(TAG, "list[i].substring(0,6)", list[i].substring(0, 6));
                selectedColors.add(list[i].substring(0, 6));
            }
            // Anono mode always starts on the first slot, whatever position was requested.
            selectedPosition = 0;
            setSelectedColor(watchFace.getColor(0));
        } else {
            setSelectedColor(watchFace.getColor(selectedPosition));
        }
        final TextView cancel = (TextView) rootView.findViewById(R.id.cancel);

        // Cancel reports null to the listener. Edits already made to a non-smart face stay on that
        // shared object.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFaceSelected(null);
                }
                dismiss();
            }
        });

        final TextView confirm = (TextView) rootView.findViewById(R.id.bouton2);

        // The listener is called before saveCustomColors and dismiss, so it receives the face with
        // every edit applied.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFaceSelected(watchFace);
                }
                saveCustomColors();
                dismiss();
            }
        });

        // Order matters. The slots need faceParams and selectedColors, set above. setupPager
        // builds its list page from faceColors, so loadFaceColors must run first. selectSlot needs
        // pickerView, which only exists after setupPager.
        setupSlots();
        loadFaceColors();
        setupPager();

        // Set only now, because setHexValue and setHexValueSilently touch slot images and
        // pickerView, which exist only after setupSlots and setupPager.
        ready = true;
        if (previewBitmap == null) {
            refreshPreview();
        }

        return rootView;
    }

    /**
     * Appends to customColors each colour the face now uses that is in neither faceColors nor
     * customColors, and saves the list only when something was added. Because each addition lands
     * in customColors before the next check, a colour used by several slots is added once.
     * Matching is case-sensitive, so raw values are upper-cased to match faceColors.
     */
    private void saveCustomColors() {
        // Check colors used
        // If not in preset
        // If not in custom preset
        // Add them as custom colors
        Boolean dirty = false;
        if (anonoMode) {
            // In anono mode, each selected prefix is turned into its hex value through the
            // "AnonoColors" item.
            ThemeVar theme = watchFace.findItem("AnonoColors");
            for (String color : selectedColors) {
                String colourHex = theme.getValueByPrefix(color);
                if (!faceColors.contains(colourHex) && !customColors.contains(colourHex)) {
                    customColors.add(colourHex);
                    dirty = true;
                }
            }
        } else {
            for (ThemeVar colorTheme : faceParams) {
                String colourHex = colorTheme.getRawValue().toUpperCase();
                if (!faceColors.contains(colourHex) && !customColors.contains(colourHex)) {
                    customColors.add(colourHex);
                    dirty = true;
                }

            }
        }

        if (dirty) {
            FaceUtils.saveCustomColors(customColors);
        }
    }

    /**
     * Rebuilds faceColors from one of three sources, chosen in this order: the item prefixes of a
     * smart face, the quoted colours in the anono file text, or the options of every colour item.
     * Every source is deduplicated after upper-casing, and the result is then sorted.
     */
    private void loadFaceColors() {
        faceColors = new ArrayList<>();
        if (smartFace) {
            for (ThemeVar var : faceParams) {
                if (!faceColors.contains(var.prefix.toUpperCase())) {
                    faceColors.add(var.prefix.toUpperCase());
                }
            }
        } else if (anonoMode) {
            // Collect the quoted six-digit hex colours that follow the hour marker theme entry
            String text = watchFace.getFileContent();
            // If the marker is missing, start is -1, and indexOf treats a negative start as 0.
            // Scanning then begins at the first quote in the whole text.
            int start = text.indexOf("var_Theme[\"hourmarkers\"]");
            String line = text;
            String color = "";
            Boolean done = false;
            do {
                // Drops everything up to and including the next quote at or after start, so line
                // now begins with a candidate value. For example, with text ['aa11bb','cc22dd'],
                // the first pass gives line aa11bb','cc22dd'] and start 6.
                line = line.substring(  line.indexOf("'", start) + 1);
                start = line.indexOf("'");
                if (start > -1) {
                    color = line.substring(0, start);
                } else {
                    color = "";
                }
                line.indexOf("'", start + 2);

                // The scan stops at the first quoted value that is not six hex digits, or when no
                // closing quote is left. Continuing the example: AA11BB is added and line becomes
                // ,'cc22dd']; then CC22DD is added and line becomes ]; then no quote is found and
                // the loop ends.
                if (color.length()== 6 && FaceUtils.isHexColor(color)) {
                    if (!faceColors.contains(color.toUpperCase())) {
                        faceColors.add(color.toUpperCase());
                    }
                    // Skips past the closing quote of the value just read.
                    line = line.substring(start + 1);
                    // The next quote is searched from the start of what is left.
                    start = 0;
                } else {
                    done = true;
                }
            } while (!done);
        } else {
            // Plain faces offer the option values of every colour item.
            for (ThemeVar var : faceParams) {
                for (String color : var.getOptions()) {
                    if (!faceColors.contains(color.toUpperCase())) {
                        faceColors.add(color.toUpperCase());
                    }
                }
            }
        }
        // Sorts in ascending order of FaceUtils.colorRank. Each entry is prefixed with '#' and
        // parsed by Color.parseColor, which throws IllegalArgumentException on text that is not a
        // colour.
        Collections.sort(faceColors, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareHex((String)o1, (String)o2);
            }

            public int compareHex(String c1, String c2) {
                int color1 = Color.parseColor("#" + c1);
                int color2 = Color.parseColor("#" + c2);
                return Float.compare(FaceUtils.colorRank(color1), FaceUtils.colorRank(color2));
            }
        });


        for (String color : faceColors) {
            FaceUtils.logString(TAG, "color.toUpperCase()", color);

        }
    }


    /**
     * Builds the page components: the face colour grid, a picker starting at selectedColor and,
     * only when saved custom colours exist, a custom colour grid. It then attaches the adapter and
     * page indicator and opens on the first page.
     */
    private void setupPager() {
        pickerView = new ColorPickerView(context, selectedColor, this);
        faceColorsView = new ColorsGridView(context, faceColors, this, R.string.facesincludedcolors);
        pageViews = new SparseArray<>();
        pageCount = 2;
        // With no saved custom colours, customView stays null, and pageCount 2 keeps the adapter
        // from asking for position 2.
        if (customColors != null && customColors.size() > 0) {
            pageCount = 3;
            customView = new ColorsGridView(context, customColors, this, R.string.yourcolors);

        }
        pagerAdapter = new ColorPagerAdapter();
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        InkPageIndicator indicator = (InkPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        viewPager.setCurrentItem(0);

        viewPager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Only page selection is tracked. It updates currentPage.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    PagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Called lazily by the adapter when the pager needs page 0. The view comes from the grid built
     * in setupPager.
     */
    private View createFaceColorsView() {
        return faceColorsView.getView(context);
    }

    private View createPickerView() {
        return pickerView.getView(context);
    }

    private View createCustomView() {
        return customView.getView(context);
    }

    /**
     * Image views for the eight slots. colorSlot1 is always looked up; each of the others is
     * looked up only when its slot is visible and stays null otherwise.
     */
    ImageView colorSlot1;
    ImageView colorSlot2;
    ImageView colorSlot3;
    ImageView colorSlot4;
    ImageView colorSlot5;
    ImageView colorSlot6;
    ImageView colorSlot7;
    ImageView colorSlot8;
    /**
     * Index 0 to 7 of the slot being edited. setColorValue writes to it, and refreshSlotImages
     * uses it to pick which slot is drawn as selected.
     */
    int selectedPosition;

    /**
     * Runs only from the slot click listeners. It makes the tapped slot current, loads its colour
     * into selectedColor and the picker, and redraws every visible slot.
     */
    private void selectSlot(int slotIdx) {
        selectedPosition = slotIdx;
        setSelectedColor(watchFace.getColor(selectedPosition));
        pickerView.setColor(selectedColor);
        refreshSlotImages();

    }

    /**
     * Shows the first slot always. Slot n+1 is shown and made clickable when faceParams or
     * selectedColors has more than n entries. For example, three colour items outside anono mode
     * show slots 1 to 3 and hide slots 4 to 8. The last step redraws all slots with their selected
     * state.
     */
    private void setupSlots() {

        slotCount = 0;
        RelativeLayout cparam1 = rootView.findViewById(R.id.cparam1);

        colorSlot1 = rootView.findViewById(R.id.color1);
        colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(0)));

        cparam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSlot(0);
            }
        });
        slotCount++;
        FaceUtils.logInt(TAG, "ColorToConfValListe.size()", faceParams.size());
        RelativeLayout cparam2 = rootView.findViewById(R.id.cparam2);

        // The non-short-circuit | evaluates both size checks, which have no side effects, so the
        // result is the same as with ||.
        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam2.setVisibility(View.VISIBLE);

            colorSlot2 = rootView.findViewById(R.id.color2);

            cparam2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(1);
                }
            });
        } else {
            cparam2.setVisibility(View.GONE);
        }

        slotCount++;

        RelativeLayout cparam3 = rootView.findViewById(R.id.cparam3);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam3.setVisibility(View.VISIBLE);

            colorSlot3 = rootView.findViewById(R.id.color3);

            cparam3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(2);
                }
            });
        } else {
            cparam3.setVisibility(View.GONE);
        }

        slotCount++;
        RelativeLayout cparam4 = rootView.findViewById(R.id.cparam4);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam4.setVisibility(View.VISIBLE);
            colorSlot4 = rootView.findViewById(R.id.color4);

            cparam4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(3);
                }
            });
        } else {
            cparam4.setVisibility(View.GONE);
        }

        slotCount++;

        RelativeLayout cparam5 = rootView.findViewById(R.id.cparam5);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam5.setVisibility(View.VISIBLE);
            colorSlot5 = rootView.findViewById(R.id.color5);

            cparam5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(4);
                }
            });
        } else {
            cparam5.setVisibility(View.GONE);
        }

        slotCount++;

        RelativeLayout cparam6 = rootView.findViewById(R.id.cparam6);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam6.setVisibility(View.VISIBLE);
            colorSlot6 = rootView.findViewById(R.id.color6);

            cparam6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(5);
                }
            });
        } else {
            cparam6.setVisibility(View.GONE);
        }

        slotCount++;

        RelativeLayout cparam7 = rootView.findViewById(R.id.cparam7);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam7.setVisibility(View.VISIBLE);
            colorSlot7 = rootView.findViewById(R.id.color7);

            cparam7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(6);
                }
            });
        } else {
            cparam7.setVisibility(View.GONE);
        }

        slotCount++;
        RelativeLayout cparam8 = rootView.findViewById(R.id.cparam8);

        if ((faceParams.size() > slotCount) | (selectedColors.size() > slotCount)) {
            cparam8.setVisibility(View.VISIBLE);
            colorSlot8 = rootView.findViewById(R.id.color8);

            cparam8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSlot(7);
                }
            });
        } else {
            cparam8.setVisibility(View.GONE);
        }



        refreshSlotImages();
    }

    /**
     * Draws each visible slot with its colour from watchFace. The slot at selectedPosition gets
     * the "selected" style; slots before it are drawn unconditionally, and slots after it only
     * when the same size check as in setupSlots passes. For example, with position 2 and five
     * colour items, slots 1 and 2 are unselected, 3 is selected, 4 and 5 are unselected, and 6 to
     * 8 are skipped. A position outside 0 to 7 redraws nothing.
     */
    private void refreshSlotImages() {
        switch (selectedPosition) {
            case 0:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(0)));
                if ((faceParams.size() > 1) | (selectedColors.size() > 1)) {
                    colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                }
                if ((faceParams.size() > 2) | (selectedColors.size() > 2)) {
                    colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                }
                if ((faceParams.size() > 3) | (selectedColors.size() > 3)) {
                    colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                }
                if ((faceParams.size() > 4) | (selectedColors.size() > 4)) {
                    colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                }
                if ((faceParams.size() > 5) | (selectedColors.size() > 5)) {
                    colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                }
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 1:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(1)));
                if ((faceParams.size() > 2) | (selectedColors.size() > 2)) {
                    colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                }
                if ((faceParams.size() > 3) | (selectedColors.size() > 3)) {
                    colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                }
                if ((faceParams.size() > 4) | (selectedColors.size() > 4)) {
                    colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                }
                if ((faceParams.size() > 5) | (selectedColors.size() > 5)) {
                    colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                }
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 2:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(2)));
                if ((faceParams.size() > 3) | (selectedColors.size() > 3)) {
                    colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                }
                if ((faceParams.size() > 4) | (selectedColors.size() > 4)) {
                    colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                }
                if ((faceParams.size() > 5) | (selectedColors.size() > 5)) {
                    colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                }
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 3:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(3)));
                if ((faceParams.size() > 4) | (selectedColors.size() > 4)) {
                    colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                }
                if ((faceParams.size() > 5) | (selectedColors.size() > 5)) {
                    colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                }
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 4:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(4)));
                if ((faceParams.size() > 5) | (selectedColors.size() > 5)) {
                    colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                }
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 5:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(5)));
                if ((faceParams.size() > 6) | (selectedColors.size() > 6)) {
                    colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                }
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 6:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(6)));
                if ((faceParams.size() > 7) | (selectedColors.size() > 7)) {
                    colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(7)));
                }
                break;
            case 7:
                colorSlot1.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(0)));
                colorSlot2.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(1)));
                colorSlot3.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(2)));
                colorSlot4.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(3)));
                colorSlot5.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(4)));
                colorSlot6.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(5)));
                colorSlot7.setImageBitmap(FaceUtils.createSlotBitmap("unselected", watchFace.getColor(6)));
                colorSlot8.setImageBitmap(FaceUtils.createSlotBitmap("selected", watchFace.getColor(7)));
                break;
        }
    }

    /**
     * Asks the model for a new bitmap that reflects the current slot colours, and shows it.
     */
    private void refreshPreview() {
        FaceUtils.logString(TAG, "setPreview", "setPreview");
        previewBitmap = watchFace.getPreviewBitmap();
        previewView.setImageBitmap( previewBitmap);
    }

    /**
     * The user's saved colours, loaded when the instance is created. saveCustomColors extends the
     * list, and the third pager page appears only when it is non-empty.
     */
    ArrayList<String> customColors = FaceUtils.getCustomColors();

    private void setSelectedColor(int color) {
        selectedColor = color;
    }

    /**
     * Expects text of the form "#ff" followed by six hex digits. For example, "#ff12ab34" becomes
     * "12ab34", which is written to the selected slot; the picker then gets
     * Color.parseColor("#12ab34"), an opaque colour. The log call needs at least three characters,
     * or substring throws. Before ready is set, only hexValue is stored.
     */
    public void setHexValue(String text) {
        if (!text.equals(selectedColor)) {
            hexValue = text;

            FaceUtils.logString(TAG, "setHexValText s", text.substring(3));
            if (ready) {
                String colorValue = text.replace("#ff", "");
                previousWatchFace = watchFace;
                watchFace.setColorValue(selectedPosition, colorValue);
                refreshPreview();
                refreshSlotImages();
                // The picker is set last, with the colour already applied to the face and the
                // slots.
                pickerView.setColor(Color.parseColor("#" + colorValue));
            }
        }
    }

    Boolean changed = false;


    /**
     * Same edit as setHexValue, except that pickerView.setColor is not called and colorChanged is
     * set.
     */
    public void setHexValueSilently(String text) {
        if (!text.equals(selectedColor)) {
            hexValue = text;

            FaceUtils.logString(TAG, "setHexValText s", text.substring(3));
            if (ready) {
                String colorValue = text.replace("#ff", "");
                previousWatchFace = watchFace;
                watchFace.setColorValue(selectedPosition, colorValue);
                refreshPreview();
                refreshSlotImages();
                colorChanged = true;
            }

        }
    }

    /**
     * Set to true by setHexValueSilently once an edit has been applied.
     */
    private boolean colorChanged = false;

    private int defaultColor = Color.parseColor("#ffffffff");

    private String defaultHex = "#ffffffff";

    /**
     * Page 0 holds the face colour grid, page 1 the picker and page 2 the custom colour grid.
     * Views are created on demand and recorded in pageViews.
     */
    public class ColorPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = null;
            // getCount keeps positions below pageCount, so position 2 is requested only when
            // customView was built.
            switch (position) {
                case 0:
                    view = createFaceColorsView();
                    break;
                case 1:
                    view = createPickerView();
                    break;
                case 2:
                    view = createCustomView();
                    break;
            }

            ((ViewPager) container).addView(view);

            pageViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View layout = (View) object;
            ((ViewPager) container).removeView(layout);
            pageViews.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * Returning POSITION_NONE makes ViewPager treat every page as gone after
         * notifyDataSetChanged, so all pages are destroyed and created again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            View view = null;
            for (int i = 0; i < pageViews.size(); i++) {
                int key = pageViews.keyAt(i);
                view = pageViews.get(key);
            }
            super.notifyDataSetChanged();
        }
    }
}
