package cn.ixvaren.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/** TextView that supports justified text. */
public class TextViewJustify extends TextView {
   private String wrappedLine;
   private float wrappedEdgeSpace;
   private Object[] wrappedObj;
   /**
    * Shared across draws; onDraw resets its color, typeface, size, alignment and flags every pass.
    */
   private Paint paint=new Paint();
   private float spaceOffset=0,
        horizontalOffset=0, verticalOffset=0,
        horizontalFontOffset = 0, dirtyRegionWidth = 0;
   private BreakIterator boundary;
   private Vector<String> lineAsWords;
   private String block;
   private String[] blocks;
   private float strecthOffset;
   private boolean wrapEnabled = false;
   int top, left, bottom = 0, right;
   private Paint.Align _align = Paint.Align.LEFT;
   private Bitmap cache = null;
   private boolean cacheEnabled = false;

   public TextViewJustify(Context context) {
      super(context);
   }

   public TextViewJustify(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public TextViewJustify(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public void setPadding(int left, int top, int right, int bottom) {
      super.setPadding(left, top, right, bottom);
   }

   @Override
   public void setDrawingCacheEnabled(boolean enabled) {
      // Only switches this view's own bitmap cache; the platform drawing cache setting is not
      // passed on.
      cacheEnabled = enabled;
   }

   @Override
   public void invalidate() {
      // A change of text, color or size invalidates the view; the next draw renders it anew.
      cache = null;
      super.invalidate();
   }

   /**
    * Justified drawing runs only when wrap is true; otherwise the stock TextView rendering is
    * used.
    */
   public void setText(String text, boolean wrap){
      wrapEnabled  = wrap;
      super.setText(text);
   }

   public void setTextAlign(Paint.Align align) {
      _align = align;
   }

   @SuppressLint({"NewApi", "DrawAllocation"})
   @Override
   protected void onDraw(Canvas canvas) {
      if(!wrapEnabled){
         super.onDraw(canvas);
         return;
      }

      Canvas bmpCanvas = canvas;
      if (cacheEnabled) {
         if (cache != null) {
            canvas.drawBitmap(cache, 0, 0, paint);
            return;
         }
         else {
            // The bitmap takes the view's size at first draw; once set, later passes only blit it
            // instead of redrawing, until the view is invalidated.
            cache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            bmpCanvas = new Canvas(cache);
         }
      }

      paint.setColor(this.getCurrentTextColor());
      paint.setTypeface(this.getTypeface());
      paint.setTextSize(this.getTextSize());
      paint.setTextAlign(_align);
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);

      dirtyRegionWidth = getWidth() - getPaddingLeft() - getPaddingRight();
      int lineCount=Integer.MAX_VALUE;
      // getMaxLines exists only from API 16; before that the line count stays unlimited.
      if (Build.VERSION.SDK_INT >= 16) {
         lineCount = getMaxLines();
      }
      // The lookaround split keeps each newline as its own element, e.g. "a\n\nb" gives "a", "\n",
      // "\n", "b".
      blocks = getText().toString().split("((?<=\n)|(?=\n))");

      // The first baseline sits one line height below the top, less half a pixel; the same step is
      // used between lines.
      verticalOffset=this.getLineHeight();
      verticalOffset-=0.5f;
      horizontalFontOffset=verticalOffset;
      spaceOffset=paint.measureText(" ");
      boundary = BreakIterator.getLineInstance();
      lineAsWords=new Vector<String>();

      int currentLine=1;
      for (int i=0; i<blocks.length; i++) {
         if(currentLine>lineCount) break; // avoid fraction of lines
           block=blocks[i];

           horizontalOffset=0;
           if(block.length()==0) continue; // skip

           if(block.equals("\n")) {
               verticalOffset+=horizontalFontOffset;
               continue;
           }
           block=block.trim();
           if(block.length()==0) continue; // skip

           // Must run before lineAsWords is refilled below, because createWrappedLine also clears
           // and fills that shared vector.
           wrappedObj=createWrappedLine(block, paint, spaceOffset, dirtyRegionWidth);
           wrappedLine=(String) wrappedObj[0];
           wrappedEdgeSpace=(Float) wrappedObj[1];

           lineAsWords.clear();
           boundary.setText(wrappedLine);
           // Line-break segments keep their trailing spaces, e.g. "ab cd" yields "ab " and "cd".
           for (int start = boundary.first(), end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
                 lineAsWords.add(wrappedLine.substring(start, end));
           }
           if (_align == Paint.Align.RIGHT) {
               Collections.reverse(lineAsWords); // drawn from the right edge leftwards, last segment first
           }

           // Float.MIN_VALUE marks a block that fit whole, so its last line is left unstretched.
           if(wrappedEdgeSpace==Float.MIN_VALUE) {
               strecthOffset=0; // no strecth
           }
           else {
               // The leftover width is shared out over the gaps between segments.
               strecthOffset=wrappedEdgeSpace/(lineAsWords.size()-1);
           }

           for (int wordNumber=0; wordNumber< lineAsWords.size(); wordNumber++) {
              // wrappedLine contains no line breaks
              // adding strecthOffset after each word
              // and once the last allowed line is reached, draw an ellipsis instead of its last word

              if (currentLine==lineCount && wordNumber==(_align == Paint.Align.RIGHT ? 0 : lineAsWords.size()-1)) {
                  // draw the elipsis and move writing position in case need to draw more text later on
                  if (_align == Paint.Align.RIGHT) horizontalOffset += getWidth()-getPaddingRight();
                  bmpCanvas.drawText("...", horizontalOffset, verticalOffset, paint);
              } else if(wordNumber == 0) { // draw 1st word, if is starting line, then start at left padding point
                  // Right alignment anchors at the right padding edge, and the offset then walks
                  // leftwards.
                  if (_align == Paint.Align.RIGHT) {
                     bmpCanvas.drawText(lineAsWords.get(wordNumber), getWidth()-getPaddingRight(), verticalOffset, paint);
                     horizontalOffset += (getWidth() - getPaddingRight());
                  }
                  else {
                     bmpCanvas.drawText(lineAsWords.get(wordNumber), getPaddingLeft(), verticalOffset, paint);
                     horizontalOffset += getPaddingLeft();
                  }
              } else {
                  bmpCanvas.drawText(lineAsWords.get(wordNumber),horizontalOffset,verticalOffset,paint);
              }

              if (_align == Paint.Align.RIGHT) {
                 horizontalOffset-=paint.measureText(lineAsWords.get(wordNumber))+strecthOffset;
              }
              else {
                 horizontalOffset+=paint.measureText(lineAsWords.get(wordNumber))+strecthOffset;
              }

           }

           currentLine++;
           // Drop the drawn prefix and step i back so the rest of the same block wraps onto the
           // next line.
           if(blocks[i].length()>0) { // just in case line didn't exists
              blocks[i]=block.substring(wrappedLine.length());
              // Move down only when text remains; otherwise the following newline element advances
              // the baseline.
              verticalOffset+=blocks[i].length()>0? horizontalFontOffset:0; // in case last line doesn't have space at the end
              i--; // reprocess block /w remaining text
           }
      }

      if (cacheEnabled) {
         canvas.drawBitmap(cache, 0, 0, paint);
      }
   }

   // does not "draw" at all, just prepares word offset adjustments and clips text to that which is displayable
   // reports back to caller what words can fit
   public Object[] createWrappedLine(String orignalLine, Paint paint, float spaceOffset, float bounds) {
      // Keeps the full width, since bounds is decremented per segment below.
      float maxBounds=bounds;
      String newCurrentLine="";
      float currentWordWidth;

      lineAsWords.clear();
      boundary.setText(orignalLine);
      for (int start = boundary.first(), end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
           lineAsWords.add(orignalLine.substring(start, end));
      }

      Iterator<String> lineItem=lineAsWords.iterator();
      while(lineItem.hasNext()) {
           String word=lineItem.next();
           currentWordWidth=paint.measureText(word);
           bounds-=currentWordWidth;
           // Example: bounds 100, segments 40, 40, 30: the third leaves -10, so the first two are
           // returned with 20 plus one space width to spread.
           if(bounds<=0 && newCurrentLine.length()>0) {
               // bound over: return the words that fit (at least one) and the space left for them
               return new Object[] {newCurrentLine, bounds + currentWordWidth + spaceOffset};
           }
           newCurrentLine+= word;
      }


      // Reached only when no segment overflowed; a whole-line measure within bounds gets the
      // no-stretch marker.
      if(paint.measureText(orignalLine)<=maxBounds) {
            return new Object[] {orignalLine, Float.MIN_VALUE};
      }
      return new Object[] {newCurrentLine, bounds};
   }
}
