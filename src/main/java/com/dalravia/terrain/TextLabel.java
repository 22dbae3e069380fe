/*
 * A View that draws one string and sizes and places it inside its laid-out area. With no pixel
 * font height set, the text is scaled so the string plus its relative margins fills the view up to
 * whichever dimension limits first; otherwise the given height is used as is. Setters and onLayout
 * only mark the cached bounds stale, and updateTextBounds recomputes them on the next getter or
 * draw. The gravity fractions then place the margin box in the view, and the offsets give the
 * baseline origin passed to drawText.
 */
package com.dalravia.terrain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

class TextLabel extends View {
	TextPaint mTextPaint;
	String    mString;
	float     mfGravityX, mfGravityY; // In the range [0, 1]; 0.5 will center the text
	int       miViewWidth, miViewHeight;	
	Rect      mTextBounds; // offsets w.r.t. the text origin
	Rect      mTextBoundsWithMargin; // text bounds, with margin accounted for
	/**
	 * Set by every setter that affects layout and by onLayout; cleared only in updateTextBounds.
	 */
	boolean   mbNeedsBoundsUpdated;
	/**
	 * A pixel height of 0 means fit-to-view; mfFontHeightToUse holds the size from the last bounds
	 * update and is reapplied before drawing.
	 */
	float     mfFontHeightPixels, mfFontHeightToUse;
	int       miFit;
	
	// margin about the text (the returned text bounds and borders take this into account)
	// These margins are specified in fraction of the line height. 
	float	  mfRelMarginLeft, mfRelMarginRight, mfRelMarginTop, mfRelMarginBottom;
	
	public TextLabel(Context context)
	{
		super(context);
		CommonConstruct();
	}
	
	public TextLabel(Context context, AttributeSet attrs)
	{
	  super(context, attrs);
	  CommonConstruct();
	}
	
	private void CommonConstruct() 
	{
		mTextPaint = new TextPaint();
		mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		mTextPaint.setTextSize(mfFontHeightPixels);
		mbNeedsBoundsUpdated = true;
		mfGravityX = mfGravityY = 0;
		miViewWidth = miViewHeight = 0;
		mTextBounds = new Rect();
		mTextBoundsWithMargin = new Rect();
		mfFontHeightPixels = 0;
		mfRelMarginLeft = mfRelMarginRight = mfRelMarginTop = mfRelMarginBottom = 0;
	}
	
	/**
	 * The flag is cleared before the calculation, so repeated getter calls recompute at most once
	 * per change.
	 */
	private void updateTextBounds()
	{
		if(mbNeedsBoundsUpdated) {
			mbNeedsBoundsUpdated = false;
			mfFontHeightToUse = calcTextBoundsForViewSize
				(miViewWidth, miViewHeight, mTextBounds, mTextBoundsWithMargin);
		}
	}
	
	/**
	 * Width over height of the glyph bounds at the size that fits the given area; the cached
	 * bounds are untouched, but the paint's text size is changed.
	 */
	public float calcAspectForViewSize(int iWidth, int iHeight)
	{
		Rect b = new Rect(); 
		calcTextBoundsForViewSize(iWidth, iHeight, b, null);
		return ((float) b.width() / b.height());
	}
	
	/**
	 * Returns the font size chosen and fills textBounds, plus textBoundsWithMargin when non-null,
	 * measured relative to the text origin at that size.
	 */
	public float calcTextBoundsForViewSize(int iWidth, int iHeight, Rect textBounds, Rect textBoundsWithMargin)
	{ 
		float fFontHeightToUse;

		if(mfFontHeightPixels == 0) {
			// Choose a build-in standard font metric 
			fFontHeightToUse = kfMeasureSize;
		} else {
			// Use a physical body-height in pixels
			fFontHeightToUse = mfFontHeightPixels;
		}
		mTextPaint.setTextSize(fFontHeightToUse);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		
		// the effective "height" of the line is the difference between top and bottom 
		float fLineHeightToUse = (fm.bottom - fm.top); 
		float fTextHeightMaybeScaled= fLineHeightToUse, fScale;

		// if a physical body-height was not specified, maximize the body-height to fit the view,
		// i.e. check which height (x or y) is limiting
		if(mfFontHeightPixels==0) {
			fTextHeightMaybeScaled = fLineHeightToUse 
					+ (mfRelMarginTop + mfRelMarginBottom) * fLineHeightToUse;
			float fTextWidth = mTextPaint.measureText(mString, 0, mString.length());
			float fTextWidthWithMargins = fTextWidth + 
					(mfRelMarginLeft + mfRelMarginRight) * fLineHeightToUse;
			
			// Compares aspects by cross-multiplying. For a 200x100 view and margin box 400 wide
			// and 100 high at size 128: 100*400 > 200*100, so width limits and scale is 200/400 =
			// 0.5, giving size 64.
			if(iHeight*fTextWidthWithMargins > iWidth*fTextHeightMaybeScaled)  
			     fScale = iWidth / fTextWidthWithMargins;
			else if(fTextHeightMaybeScaled!=0) 
		         fScale = iHeight /fTextHeightMaybeScaled;	
			else
				 fScale = 0;
			
			// Line height is scaled too, since the margins below are fractions of it.
			fLineHeightToUse   *= fScale;
			fFontHeightToUse   *= fScale;
			mTextPaint.setTextSize(fFontHeightToUse);
		}
		
        if(textBounds==null)
        	textBounds = new Rect();
		// Horizontal extent comes from this string's glyphs, vertical extent from the font
		// metrics, so the height does not vary with the characters.
		mTextPaint.getTextBounds(mString, 0, mString.length(), textBounds);
		Paint.FontMetricsInt fmi = mTextPaint.getFontMetricsInt();
		textBounds.top = fmi.top;
		textBounds.bottom = fmi.bottom;
		
		// for getting the text and margin-bounds
		if(textBoundsWithMargin!=null) {
			// Margins are truncated to whole pixels.
			textBoundsWithMargin.left = textBounds.left - (int)(mfRelMarginLeft   * fLineHeightToUse);
			textBoundsWithMargin.right= textBounds.right  + (int)(mfRelMarginRight  * fLineHeightToUse);
			textBoundsWithMargin.top  = textBounds.top - (int)(mfRelMarginTop    * fLineHeightToUse);
			textBoundsWithMargin.bottom=textBounds.bottom  + (int)(mfRelMarginBottom * fLineHeightToUse);
		}
		
		return fFontHeightToUse;
	}
	
	public void setFontHeight(float fFontHeight)
	{
		if(mfFontHeightPixels!=fFontHeight) {
			mfFontHeightPixels = fFontHeight;
			mbNeedsBoundsUpdated = true;
		}
	}
	
	public void setText(String s) 
	{
		mString = s;
		mbNeedsBoundsUpdated = true;
	}
	
	public void setGravity(float fGravityX, float fGravityY)
	{
		mfGravityX = fGravityX;
		mfGravityY = fGravityY;
		mbNeedsBoundsUpdated = true;
	}
	
	public void setTextColor(int color)
	{
		mTextPaint.setColor(color);
	}
	
	public void setRelMargin(float fLeft, float fTop, float fRight, float fBottom)
	{
		mfRelMarginLeft = fLeft;
		mfRelMarginRight= fRight;
		mfRelMarginTop  = fTop;
		mfRelMarginBottom = fBottom;
		mbNeedsBoundsUpdated = true;
	}
	
	public int getDrawnOffsetX()
	{
		updateTextBounds();
		// Free width times gravity places the margin box's left edge; subtracting its left offset
		// turns that into the text origin. Width 300, box width 100, left -2, gravity 0.5 gives
		// 100 + 2 = 102.
		return (int)((miViewWidth  - mTextBoundsWithMargin.width() )* mfGravityX) - mTextBoundsWithMargin.left;
	}
	
	public int getDrawnOffsetY()
	{
		updateTextBounds();
		// The box top is above the baseline and so negative, which makes the result the baseline
		// y.
		return (int)((miViewHeight - mTextBoundsWithMargin.height())* mfGravityY) - mTextBoundsWithMargin.top;
	}
	
	public int getDrawnMinX()
	{
		updateTextBounds();
		return getDrawnOffsetX() + mTextBounds.left;
	}
	
	public int getDrawnMaxX()
	{
		updateTextBounds();
		return getDrawnOffsetX() + mTextBounds.right;
	}
	
	public int getDrawnMinY()
	{
		updateTextBounds();
		return getDrawnOffsetY() + mTextBounds.top;
	}
	
	public int getDrawnMaxY()
	{
		updateTextBounds();
		return getDrawnOffsetY() + mTextBounds.bottom;
	}
	
	public int getDrawnHeight()
	{
		updateTextBounds();
		return mTextBounds.height();
	}
	
	/**
	 * These bounds exclude the margins.
	 */
	public void getDrawnBounds(Rect r)
	{
		updateTextBounds();
		int iOffsetX = getDrawnOffsetX(), iOffsetY = getDrawnOffsetY();
		r.left  =  mTextBounds.left  + iOffsetX;
		r.right =  mTextBounds.right + iOffsetX;
		r.bottom=  mTextBounds.bottom+ iOffsetY;
		r.top   =  mTextBounds.top   + iOffsetY;
	}
	
    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed, left, top, right, bottom);
    	// The size is only taken when layout changed, so bounds stay cached across unchanged
    	// layouts.
    	if(changed) {
    		mbNeedsBoundsUpdated = true;
    		miViewWidth  = right  - left;
    		miViewHeight = bottom - top;
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
		
    	// An empty string draws nothing.
    	if(mString.length()==0)
    		return;
    	
    	updateTextBounds();
    	
		int iOffsetX = getDrawnOffsetX(), iOffsetY = getDrawnOffsetY();
		// The paint size may have been changed by calcAspectForViewSize, so the cached size is set
		// again.
		mTextPaint.setTextSize(mfFontHeightToUse);
		
		canvas.drawText(mString, iOffsetX, iOffsetY, mTextPaint);
    }
	
	/**
	 * Reference size for measuring in fit-to-view mode before scaling to the view.
	 */
	static final float kfMeasureSize = 128.0f; // Size used for calculating a relative body height
}
