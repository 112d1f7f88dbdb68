/*
 * A TextView that fits its text to its bounds by lowering the text size one pixel at a time until
 * the laid-out text fits the width and height and has at most maxNbLines lines, stopping at
 * minTextSize. The size set through setTextSize is kept as baseTextSize, and each text change
 * restores it. setText, onLayout or a direct resizeText call then shrinks from there. Fitted sizes
 * go through super so they never replace the base, and line spacing is recorded so measuring uses
 * the spacing the view draws with.
 */
package com.velvenex.face.link.Views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.smartwearapp.FaceUtils;

public class SizeAdjustingTextView extends TextView {
    String logTag = "";
    /**
     * The default of 1 means any text that wraps onto a second line keeps shrinking.
     */
    private int maxNbLines = 1;
    private float baseTextSize;
    private boolean needsResize = false;
    private float maxTextSize = 0.0F;
    /**
     * In pixels, since it is compared with getTextSize values. The shrinking loop never goes below
     * it.
     */
    private float minTextSize = 12.0F;
    /**
     * Mirrors setLineSpacing so each StaticLayout measurement uses the spacing the view draws
     * with.
     */
    private float spacingMult = 1.0F;
    private float spacingAdd = 0.0F;

    /**
     * Pixel height of the text laid out at the last size findNewTextSize tried. getNewHeight reads
     * it.
     */
    public int textHeight;
    public AutoSizeHelper autoSizeHelper;
    private boolean addEllipsis = true;

    public SizeAdjustingTextView(Context context) {
        this(context, (AttributeSet) null);
    }

    public SizeAdjustingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeAdjustingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Captures the size from XML attributes or the theme as the size to restore on each text
        // change.
        this.baseTextSize = this.getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Starting each new text from the base size lets longer text shrink and shorter text grow
        // back, instead of only shrinking from the last fit.
        this.needsResize = true;
        this.resetTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // super.setText calls onTextChanged, which restores the base size first. Before the view
        // is measured its width and height are 0, so resizeText returns without change and
        // onLayout does the fit later.
        super.setText(text, type);
        resizeToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only flags the change; the new bounds are used on the next onLayout.
        if (w != oldw || h != oldh) {
            this.needsResize = true;
        }

    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // Every setTextSize call overwrites the base size with the new pixel size; applyTextSize
        // goes to super and leaves it.
        this.baseTextSize = this.getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        this.baseTextSize = this.getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        this.spacingMult = mult;
        this.spacingAdd = add;
    }

    public void setMaxNblines(int nbLines) {
        this.maxNbLines = nbLines;
    }

    public void setMaxTextSize(float size) {
        this.maxTextSize = size;
        this.requestLayout();
        this.invalidate();
    }

    public float getMaxTextSize() {
        return this.maxTextSize;
    }

    public void setMinTextSize(float size) {
        this.minTextSize = size;
        this.requestLayout();
        this.invalidate();
    }

    public float getMinTextSize() {
        return this.minTextSize;
    }

    public void setAddEllipsis(boolean ellipsis) {
        this.addEllipsis = ellipsis;
    }

    public boolean getAddEllipsis() {
        return this.addEllipsis;
    }

    /**
     * Restores the last size that went through setTextSize, not a fitted size. It does nothing
     * while the base size is 0.
     */
    public void resetTextSize() {
        if (this.baseTextSize > 0.0F) {
            // Calls super in pixels so the override does not rewrite baseTextSize.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.baseTextSize);
            this.maxTextSize = this.baseTextSize;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left,int top,int right,int bottom){

        FaceUtils.log(logTag, "onLayout changed", changed);
        FaceUtils.log(logTag, "onLayout mNeedsResize", needsResize);
        // A fit runs when the bounds changed or when a text or size change set needsResize.
        if (changed || this.needsResize) {

            // The limits exclude compound padding; for example, 200 px wide with 10 px left and
            // right gives 180.
            int widthLimit = right - left - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
            int heightLimit = bottom- top - this.getCompoundPaddingBottom() - this.getCompoundPaddingTop();

            this.resizeText(widthLimit, heightLimit);
        }

        FaceUtils.log(logTag, "onLayout textHeight", textHeight);
        FaceUtils.log(logTag, "onLayout top", top);
        FaceUtils.log(logTag, "onLayout bottom", bottom);

        super.onLayout(changed, left, top, right, bottom);
    }

    public int getNewHeight(){
        // For example, a textHeight of 48 with 8 px of compound padding above and below gives 64.
        return textHeight+this.getCompoundPaddingBottom() + this.getCompoundPaddingTop();
    }

    public void resizeToView(){
        // Uses plain padding, unlike onLayout, which subtracts compound padding, including any
        // drawables.
        int height = getHeight()-getPaddingBottom()-getPaddingTop();
        resizeText(getWidth()-getPaddingLeft()-getPaddingRight(),height);
    }

    public void resizeText(int width, int height) {
        CharSequence text = this.getText();
        // Empty text, a view with no room yet, or a base size of 0 leaves the size untouched.
        if (text != null && text.length() != 0 && height > 0 && width > 0 && this.baseTextSize != 0.0F) {

            float curTextSize = this.getCurrentTextSize();
            FaceUtils.log(logTag, "resizeText curTextSize", curTextSize);
            float newTextSize = this.findNewTextSize(width, height, text);
            FaceUtils.log(logTag, "resizeText newTextSize", newTextSize);

            this.applyTextSize(newTextSize);
            this.needsResize = true;
        }
    }


    private void applyTextSize(float size){
        // Through super, so the fitted size does not replace the base size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Reapplies the stored spacing after the size change; the override only records the same
        // values again.
        this.setLineSpacing(this.spacingAdd, this.spacingMult);

    }
    private float getCurrentTextSize() {
        // Reads the size in pixels from a copy of the paint. After a resize this is the last
        // fitted size, not the base.
        TextPaint textPaint = new TextPaint(this.getPaint());
        return textPaint.getTextSize();
    }
    private float findNewTextSize(int width, int height, CharSequence text){

        TextPaint textPaint = new TextPaint(this.getPaint());
        // Starts from the current size, so text that still fits keeps its size. For example, 40 px
        // text that is too tall down to 33 px returns 32.
        float targetTextSize = this.getCurrentTextSize();
        int text_height = this.measureHeight(text, textPaint, width, targetTextSize);
        this.textHeight = text_height;
        int calculated_width = this.measureWidth(text, textPaint, width, targetTextSize);
        int calculated_line_count = this.measureLineCount(text, textPaint, width, targetTextSize);

        // Shrink one step at a time until width, height and line count fit, or the minimum size is reached
        while ((calculated_width > width || text_height > height || calculated_line_count > this.maxNbLines) &&  targetTextSize > this.minTextSize) {
            // Math.max keeps the last step at the minimum; for example, 12.5 with a minimum of 12
            // goes to 12, not 11.5. If the text still does not fit, 12 is returned.
            targetTextSize = Math.max(targetTextSize-1.0F, this.minTextSize);
            text_height = this.measureHeight(text, textPaint, width, targetTextSize);
            this.textHeight = text_height;
            calculated_width = this.measureWidth(text, textPaint, width, targetTextSize);
            calculated_line_count = this.measureLineCount(text, textPaint, width, targetTextSize);
        }

        FaceUtils.log(logTag, "findNewTextSize targetTextSize", targetTextSize);

        return targetTextSize;
    }

    private int measureHeight(CharSequence text, TextPaint textPaint, int width, float targetTextSize){
        textPaint.setTextSize(targetTextSize);
        // Wraps at the given width with padding included, so text too long for one line shows up
        // as extra lines and extra height.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, this.spacingMult, this.spacingAdd, true);
        return staticLayout.getHeight();
    }

    private int measureWidth(CharSequence text, TextPaint textPaint, int width, float targetTextSize){
        textPaint.setTextSize(targetTextSize);
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, this.spacingMult, this.spacingAdd, true);
        return staticLayout.getWidth();
    }

    private int measureLineCount(CharSequence text, TextPaint textPaint, int width, float targetTextSize){
        textPaint.setTextSize(targetTextSize);
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, this.spacingMult, this.spacingAdd, true);
        // Counts the wrapped lines, the value checked against maxNbLines.
        return staticLayout.getLineCount();
    }



}
