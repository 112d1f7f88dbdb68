/*
 * Previews one watch face preset in a dialog and lets the user change its style and colour
 * parameters before confirming. onCreateView first rebuilds the preset from the arguments if
 * needed, then sizes the panel and draws the preview through showFace; loadConfigs then labels up
 * to four style and four colour buttons, and bindButtons wires the action buttons. A style button
 * either changes the preset in place or opens a parameter dialog, and a colour button opens a
 * colour dialog. A preset handed back by either dialog becomes currentItem, and the one it
 * replaces is kept in previousItem for a single undo. Confirming passes currentItem to the
 * listener, when there is one, and saves the preview bitmap under the preset's file name.
 */
package com.velvenex.face.link.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.PhoneActivity;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class FaceDialog extends DialogFragment {

    String logTag = "SetSmartFaceDialog";
    /**
     * Shared cursor for bindStyleParams and bindColorParams: each resets it to 0 and advances it
     * by one per button slot. It is still 0 when onCreateView logs faceNames, because loadConfigs
     * runs after that log.
     */
    private int paramIndex = 0;
    private OnFaceSelectedListener listener;
    ArrayList<String> faceNames = FaceUtils.getFaceNames();
    private ImageView faceImage;
    /**
     * Taken from the application singleton; it is used here only for the 50 ms vibrations.
     */
    Context context = MyApp.appContext;
    TextView undoButton;
    /**
     * The preset being edited, which is also the one handed to the listener on confirm. It is
     * replaced whenever a sub-dialog returns a preset, and mutated in place by the direct style
     * actions.
     */
    private WatchFacePreset currentItem;
    /**
     * The preset as it was before the last preset returned by a sub-dialog; undo restores it.
     */
    private WatchFacePreset previousItem;
    /**
     * Copy taken just before the colour dialog opens; it is restored when that dialog returns
     * null.
     */
    private WatchFacePreset backupItem;
    /**
     * Last preview drawn by showFace. It is passed to the colour dialog and saved on confirm.
     */
    Bitmap previewBitmap;
    /**
     * Variant number for renderPreview, used only in debug mode.
     */
    int faceIndex;
    Boolean changed=false;
    /**
     * Both lists are read once in loadConfigs. Buttons refer to their entries by position 0 to 3.
     */
    List<ThemeVar> styleConfigs;
    List<ThemeVar> colorConfigs;
    View rootView;

    public static FaceDialog newInstance(OnFaceSelectedListener listener, WatchFacePreset item) {
        FaceDialog faceDialog = new FaceDialog();
        faceDialog.init(listener, item);
        Bundle arguments = new Bundle();
        // onCreateView rebuilds the preset from this string with the WatchFacePreset(String)
        // constructor, so serialize() must produce something that constructor accepts.
        arguments.putString("item", item.serialize());
        faceDialog.setArguments(arguments);
        return faceDialog;
    }

    /**
     * item must be non-null because item.code is read at once. State is kept in fields; newInstance
     * also keeps the item in the arguments, from which a dialog that the system recreates is
     * initialised again, without a listener.
     */
    public void init(OnFaceSelectedListener listener, WatchFacePreset item) {
        this.listener = listener;
        this.currentItem = item;

        FaceUtils.logText(logTag, "itemWatchmakerFace.code", item.code);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which is why this
        // comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // currentItem is null only when the fragment was recreated without init. The listener then
        // stays null, so OK only saves the bitmap and closes.
        if (currentItem == null) {
            init(null, new WatchFacePreset(getArguments().getString("item")));
        }
        rootView = inflater.inflate(R.layout.setsmartfacedialogue, null);
        float maxwidth = FaceUtils.getScreenWidth();

        LinearLayout llcontent = (LinearLayout) rootView.findViewById(R.id.material_background);
        ViewGroup.LayoutParams params = llcontent.getLayoutParams();
        // Example: a screen width of 1080 gives a panel 918 wide (1080 × 0.85).
        params.width = (int) (maxwidth * 0.85);
        faceImage = (ImageView) rootView.findViewById(R.id.face);
        FaceUtils.logText(logTag, "facesArray.get(index)", faceNames.get(paramIndex));
        // showFace needs faceImage from the line above. loadConfigs and bindButtons need rootView
        // and currentItem, which are both set by now.
        showFace();
        loadConfigs();
        bindButtons();

        FaceUtils.logText(logTag, "itemWatchmakerFace0", currentItem.serialize());

        return rootView;
    }

    /**
     * Renders currentItem into previewBitmap and shows it. It is called after every change to
     * currentItem so that the preview follows the edits.
     */
    private void showFace() {
        // In debug mode each call resets faceIndex to 18 and replaces the tap handler. A tap draws
        // the next variant but leaves previewBitmap at the last render from showFace, so a tapped
        // variant is not what gets saved.
        if (FaceUtils.debug) {
            faceIndex = 18;
            previewBitmap = currentItem.renderPreview(faceIndex);
            // Tapping the preview steps through the rendered variants
            faceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    faceIndex = faceIndex + 1;
                    Bitmap bitmap = currentItem.renderPreview(faceIndex);
                    faceImage.setImageBitmap(bitmap);
                    FaceUtils.logNumber(logTag, "bitmap.getHeight", bitmap.getHeight());
                    FaceUtils.logNumber(logTag, "bitmap.getWidth", bitmap.getWidth());
                }
            });
        } else {
            // Outside debug mode the preset supplies its own preview and the image gets no tap
            // handler.
            previewBitmap = currentItem.getPreviewBitmap();
        }

        FaceUtils.logText(logTag, "setBitmap itemWatchmakerFace.getData()", currentItem.serialize());

        faceImage.setImageBitmap(previewBitmap);

    }

    private void bindButtons() {
        // bouton1 closes the dialog without handing any preset to the listener.
        TextView exit = (TextView) rootView.findViewById(R.id.bouton1);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceUtils.vibrate(context, 50);
                if (listener != null) {
                }
                dismiss();
            }
        });

        // bouton2 confirms. The listener receives currentItem first, then the preview is saved
        // under the preset's file name and the dialog closes.
        TextView ok = (TextView) rootView.findViewById(R.id.bouton2);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceUtils.vibrate(context, 50);
                if (listener != null) {
                    listener.onSelected(currentItem);
                }
                if (previewBitmap != null)
                    FaceUtils.saveBitmap(previewBitmap, currentItem.getPresetFileName());
                dismiss();
            }
        });

        undoButton = (TextView) rootView.findViewById(R.id.bouton3);
        // Undo starts hidden and is shown only after a sub-dialog returns a preset, so
        // previousItem is set before undo can be pressed.
        undoButton.setVisibility(View.INVISIBLE);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceUtils.vibrate(context, 50);
                // One step of undo only: the button hides itself again, and previousItem is left
                // as it is.
                currentItem = previousItem;
                undoButton.setVisibility(View.INVISIBLE);
                showFace();
            }
        });

        // bouton4 applies currentItem through applyAndLaunch. It leaves the dialog open and saves
        // nothing.
        TextView apply = (TextView) rootView.findViewById(R.id.bouton4);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceUtils.vibrate(context, 50);

                currentItem.applyAndLaunch();
            }
        });

        TextView reset = (TextView) rootView.findViewById(R.id.reset);
        // Reset is hidden with GONE but still labelled and wired. Its handler resets the preset
        // and redraws the preview.
        reset.setVisibility(View.GONE);
        reset.setText(R.string.reset2);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceUtils.vibrate(context, 50);
                currentItem.resetAndLaunch();
                showFace();
            }
        });

    }

    /**
     * The lists are read once, but the buttons act on whatever currentItem holds at the moment
     * they are pressed.
     */
    private void loadConfigs() {
        styleConfigs = currentItem.getStyleItems();
        FaceUtils.logNumber(logTag, "StyleToConfValListe.size()", styleConfigs.size());
        colorConfigs = currentItem.getColorItems();
        FaceUtils.logNumber(logTag, "ColorToConfValListe.size()", colorConfigs.size());
        bindStyleParams();
        bindColorParams();
    }

    /**
     * Fills up to four style buttons, param1 to param4, from the first four entries of
     * styleConfigs; any later entries get no button. param2 to param4 are made visible only when
     * an entry exists for them, so with three entries param4 keeps its layout visibility. With no
     * entries the whole params row is hidden.
     */
    private void bindStyleParams() {
        if (styleConfigs.size() > 0) {
            paramIndex = 0;
            TextView param1 = (TextView) rootView.findViewById(R.id.param1);
            if (styleConfigs.size() > 0)
                param1.setText(styleConfigs.get(paramIndex).name.toUpperCase());
            param1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStyleParamClicked(0);
                }
            });
            // A first entry of type AnonoStyle hides param1 but still takes position 0, so the
            // next entry still goes to param2.
            if (styleConfigs.get(paramIndex).type.equals("AnonoStyle"))  param1.setVisibility(View.GONE);

        paramIndex = paramIndex + 1;
        if (styleConfigs.size() > paramIndex) {
            TextView param2 = (TextView) rootView.findViewById(R.id.param2);
            param2.setVisibility(View.VISIBLE);
            param2.setText(styleConfigs.get(paramIndex).name.toUpperCase());
            param2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStyleParamClicked(1);
                }
            });
        }

        paramIndex = paramIndex + 1;
        if (styleConfigs.size() > paramIndex) {
            TextView param3 = (TextView) rootView.findViewById(R.id.param3);
            param3.setVisibility(View.VISIBLE);
            param3.setText(styleConfigs.get(paramIndex).name.toUpperCase());
            param3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStyleParamClicked(2);
                }
            });
        }

        paramIndex = paramIndex + 1;
        if (styleConfigs.size() > paramIndex) {
            TextView param4 = (TextView) rootView.findViewById(R.id.param4);
            param4.setVisibility(View.VISIBLE);
            param4.setText(styleConfigs.get(paramIndex).name.toUpperCase());
            param4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStyleParamClicked(3);
                }
            });
        }

        } else {
            LinearLayout params = (LinearLayout) rootView.findViewById(R.id.params);
            params.setVisibility(View.GONE);
        }
    }

    private void showColorDialog(final WatchFacePreset item, final int index) {

         // The copy lets a null result from the colour dialog put currentItem back to the state it
         // had before the dialog opened.
         backupItem = new WatchFacePreset(currentItem);
        FaceUtils.logText(logTag, "item.getData()", currentItem.serialize());
        FaceUtils.logText(logTag, "item.getData()", backupItem.serialize());

        // The colour dialog receives the serialized preset, the colour index and the current
        // preview. It is shown on PhoneActivity.activityContext's fragment manager, so that
        // context must be an Activity.
        ColorDialogFragment.newInstance(new ColorDialogFragment.FaceSelectedListener() {
            @Override
            public void onFaceSelected(WatchFacePreset item) {
                FaceUtils.logFlag(logTag, "item == null", item == null);
                // A returned preset becomes current, and the old one is kept for undo. A null
                // result counts as cancel and restores the backup copy.
                if (item != null) {
                    previousItem = currentItem;
                    currentItem = item;

                    showFace();
                    undoButton.setVisibility(View.VISIBLE);
                } else {
                    currentItem = new WatchFacePreset(backupItem);
                    showFace();
                }
            }

        }, currentItem.serialize(), index, previewBitmap).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");

    }

    /**
     * Dispatches on the type of the style entry at index. Style and AnonoStyle open a parameter
     * dialog, whose result replaces currentItem and enables undo. DoubleVal cycles the value,
     * MultiVal and MultiStates step it, and any other type negates it. These direct changes mutate
     * currentItem and redraw the preview, but they do not enable undo.
     */
    private void onStyleParamClicked(final int index) {

        FaceUtils.vibrate(context, 50);

        boolean isStyle = styleConfigs.get(index).type.equals("Style");
        if (styleConfigs.get(index).type.equals("AnonoStyle") | isStyle) {
            FaceParamDialog.newInstance(new FaceParamDialog.OnParamSelectedListener() {
                @Override
                public void onParamSelected(WatchFacePreset item) {
                    // A null result from the parameter dialog leaves currentItem and the undo
                    // state as they were.
                    if (item != null) {
                        previousItem = currentItem;
                        currentItem = item;
                        showFace();
                        undoButton.setVisibility(View.VISIBLE);
                    }
                }

            }, currentItem, index).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");

        } else if (styleConfigs.get(index).type.equals("DoubleVal")) {
            currentItem.cycleValue(index);
            showFace();
        } else if (styleConfigs.get(index).type.equals("MultiVal")) {
            currentItem.stepValue(index);
            showFace();
        } else if (styleConfigs.get(index).type.equals("MultiStates")) {
            currentItem.stepValue(index);
            showFace();
        } else {
            currentItem.negateValue(index);
            showFace();
        }
    }

    /**
     * Works like bindStyleParams for the colour entries: up to four cparam buttons each open the
     * colour dialog with their fixed index, and an empty list hides the colors row. Unlike the
     * style side, no entry type hides the first button.
     */
    private void bindColorParams() {
        FaceUtils.logNumber(logTag, "setColorParamButtons ColorToConfValListe.size()", colorConfigs.size());
        if (colorConfigs.size() > 0) {
            paramIndex = 0;

            TextView param1 = (TextView) rootView.findViewById(R.id.cparam1);
            if (colorConfigs.size() > 0) param1.setText(colorConfigs.get(paramIndex).name.toUpperCase());
            param1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorDialog(currentItem, 0);

                }
            });

        paramIndex = paramIndex + 1;
        if (colorConfigs.size() > paramIndex) {
            TextView param2 = (TextView) rootView.findViewById(R.id.cparam2);
            param2.setVisibility(View.VISIBLE);
            param2.setText(colorConfigs.get(paramIndex).name.toUpperCase());
            param2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorDialog(currentItem, 1);
                }
            });
        }

        paramIndex = paramIndex + 1;
        if (colorConfigs.size() > paramIndex) {
            TextView param3 = (TextView) rootView.findViewById(R.id.cparam3);
            param3.setVisibility(View.VISIBLE);
            param3.setText(colorConfigs.get(paramIndex).name.toUpperCase());
            param3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorDialog(currentItem, 2);

                }
            });
        }

        paramIndex = paramIndex + 1;
        if (colorConfigs.size() > paramIndex) {
            TextView param4 = (TextView) rootView.findViewById(R.id.cparam4);
            param4.setVisibility(View.VISIBLE);
            param4.setText(colorConfigs.get(paramIndex).name.toUpperCase());
            param4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorDialog(currentItem, 3);

                }
            });
        }

        } else {
            LinearLayout colors = (LinearLayout) rootView.findViewById(R.id.colors);
            colors.setVisibility(View.GONE);
        }

    }

    /**
     * Receives the confirmed preset from the OK button; this dialog calls it with currentItem.
     */
    public interface OnFaceSelectedListener {
        void onSelected(WatchFacePreset item);
    }

}
