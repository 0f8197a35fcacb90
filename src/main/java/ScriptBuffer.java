import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

/**
 * Holds screen text as tile bytes. lineEnds[k] is the offset where line k ends and line k+1
 * begins, negated for picture lines. Capacity is fixed at 1000 lines and 50 items.
 */
public final class ScriptBuffer
{
   static final int INITIAL_SIZE = 500;

   byte[] buffer;
   final short[]
      lineEnds    = new short[1000],
      itemLines   = new short[50],
      itemValues  = new short[50];

   static final int

   MODE_NONE  = 0,
   MODE_FIRST = 1,
   MODE_LAST  = 2;

   InputStream input;
   GameMidlet game; GameCanvas canvas;

   /**
    * Shared by every appendDate call; Calendar uses the default time zone.
    */
   static Date     date = new Date();
   static Calendar calendar = Calendar.getInstance();

   public boolean wrapEnabled;

   /**
    * Passed to appendCode as ints, the byte values are negative: separator -1 (2-pixel advance),
    * break -2, end -3, clear -8 (9 pixels). Break and end append nothing and only close the line.
    * Because TOKEN_NEWLINE is 127, tile 127 can never be appended.
    */
   static final byte
   TOKEN_NEWLINE   =   127,
   TOKEN_SEPARATOR = (byte)255,
   TOKEN_BREAK     = (byte)254,
   TOKEN_END       = (byte)253,
   TOKEN_CLEAR     = (byte)248;

   static final short
   NO_OFFSET = -1,
   NO_ITEM   = -2;

   /**
    * lineWidth is the width of finished words on the current line. curWidth is the width of the
    * word being built, including its leading separator. lastMark is the offset just past the last
    * separator.
    */
   int lineWidth, curWidth; short lastMark, writePos; int lineCount, itemCount;

   //
   // Initialize with the specified buffer sizes

   ScriptBuffer(GameMidlet g, GameCanvas b, int size) { game = g; canvas = b; buffer = new byte[size]; reset(); }

   public void reset()
   {
      writePos = 0; lineCount = itemCount = 0;

      lastMark = -1; lineWidth = curWidth = 0;

      wrapEnabled = true;
   }

   //
   // Writing a byte to the buffer, enlarging it if needed

   void appendByte(byte b)
   {
      boolean expand;

      do
      {
         expand = false;

         try
         {
            buffer[writePos] = b;
            writePos++;
         }

         catch(ArrayIndexOutOfBoundsException e)
         {
            // Recreating a new big array and copying the previous bytes

            System.gc();

            byte[] buf;

            // Grows by 500 bytes per overflow: 500, 1000, 1500.
            System.arraycopy(buffer, 0, (buf = new byte[buffer.length + INITIAL_SIZE]), 0, buffer.length); buffer = buf;

            System.gc(); expand = true;
         }
      }

      while(expand);
   }

   //
   // Working with codes and lines

   void appendCode(int code)
   {
      try
      {
         // Progress is the number of script bytes consumed so far.
         if(input != null) canvas.setProgress(game.scriptLength - input.available(), game.scriptLength);

         // While skipping, nothing is appended or measured.
         if(game.skipDepth == 0)
         {
            if(code == TOKEN_SEPARATOR || code == TOKEN_CLEAR)
            {
               // A separator closes the current word

               lineWidth += curWidth;

               curWidth =

                  canvas.charAdvance(code);

               appendByte((byte) code);

               lastMark = writePos;
            }

            // Starting a new line

            else if(code == TOKEN_NEWLINE)
            {
               lineWidth = curWidth = 0;

               lineEnds[lineCount++] = lastMark = writePos;
            }

            else if(code >= game.glyphCount)
            {
               // Item markers from markItem advance a whole tile. Bytes are read back signed, so
               // tiles and markers are only recognised below 128.
               curWidth += canvas.charAdvance(code); appendByte((byte)code);
            }

            else if(code >= 0)
            {
               curWidth += canvas.charAdvance(code); appendByte((byte)code);
            }

            // Wrapping when the line gets wider than the board,
            // or breaking it on request

            if(lineWidth + curWidth > canvas.boardWidth || code == TOKEN_BREAK || code == TOKEN_END)
            {
               // Justifying the line at the canvas width
               // by adjusting the spaces along the line

               if(wrapEnabled)
               {
                  int
                     i, j, spaceCount = 0,
                     slack = canvas.boardWidth - lineWidth;

                  // The separator that ended the last word sits at lastMark - 1 and is excluded,
                  // except on TOKEN_END.
                  if(code != TOKEN_END) lastMark--;

                  for(i = lineStart(lineCount); i < lastMark; i++) if(buffer[i] == TOKEN_SEPARATOR) spaceCount++;

                  // Each separator keeps its 2 pixels and gets a share of the slack. The floored
                  // shares add up to exactly the slack: 7 over 3 separators gives 2, 2, 3, stored
                  // as -3, -3, -4.
                  if(spaceCount > 0)
                     for(j = 0, i = lineStart(lineCount); i < lastMark; i++)
                        if(buffer[i] == TOKEN_SEPARATOR)
                        {
                           j++;

                           if(code == TOKEN_BREAK)
                           {
                              // With TOKEN_BREAK, the last counted separator takes all the slack
                              // and the others keep 2 pixels.
                              if(j == spaceCount) buffer[i] = (byte)-slack;
                           }

                           else buffer[i] = (byte)(slack * (j - 1) / spaceCount - (slack * j) / spaceCount - 1);
                        }

                  if(code != TOKEN_END) lastMark++;

               }

               // The line ends after the last complete word, and the partial word moves down.
               lineEnds[lineCount++] = lastMark;

               // The word's leading separator stays on the previous line, so its 2 pixels are
               // dropped: a word measured at 14 starts the next line at 12.
               lineWidth = curWidth - 2;

               curWidth = 0;
            }
         }
      }

      catch(Exception e)
      {
      }
   }

   //
   // Renders a heading and returns the number of rows it occupies

   byte drawHeading(String s)
   {
      // Separators on both sides plus TOKEN_END split the slack around the text, centering it.
      // MODE_LAST draws it without waiting for a key.
      reset(); appendCode(TOKEN_SEPARATOR); appendString(s);

      appendCode(TOKEN_SEPARATOR);
      appendCode(TOKEN_END);
      appendCode(TOKEN_NEWLINE);

      return (byte)runSelection(MODE_LAST, null, (byte)0);
   }

   void appendNamed(short value, String s)
   {
      markItem(value);

      appendCode(TOKEN_SEPARATOR);

      appendString(s);

      appendCode(TOKEN_NEWLINE);
   }

   //
   // Running a menu with the specified header

   short selectFromMenu(String header, String[] itemNames, byte[] state, String noSelection)
   {
      short command;

      byte headingRows = drawHeading(header);

      reset();

      for(command = 0; command < itemNames.length; command++)
         appendNamed(command, itemNames[command]);

      // This last entry returns NO_ITEM; the others return their index.
      appendNamed(NO_ITEM, noSelection);

      command = runSelection(MODE_FIRST, state, headingRows);

      return command;
   }

   //
   // Appends a packed value: 255 starts a line, 254 is a separator,
   // small values are tiles and the rest refer to labels

   void appendValue(int value)
   {
      if     (value == 255) appendCode( TOKEN_NEWLINE  );
      else if(value == 254) appendCode( TOKEN_SEPARATOR);

      else if(value  < game.glyphCount)

         appendCode( value                       );
      else
         appendBytes(game.labelTable[value - game.glyphCount]);
   }

   //
   // Appends a character as a tile

   void appendChar(char c)
   {
      appendCode    (   GameMidlet.charToIndex(c));
   }

   //
   // Encodes entire string 1 to 1

   void appendString(String s) { for(int i = 0; i < s.length(); i++) appendChar(s.charAt(i));  }

   //
   // Resolves string references

   void appendBytes(byte[] b)
   {
      for(int i = 0; i < b.length; i++) appendValue(b[i] & 0xFF);
   }

   //
   // Appends the text of a label

   void appendItem(byte itemIndex)
   {
      appendBytes(game.getText(itemIndex));
   }

   //
   // Copies the given number of packed values from the stream

   void copyBytes(DataInputStream stream, int length) throws IOException
   {
      for(int i = 0; i < length; i++) appendValue(stream.readUnsignedByte());
   }

   //
   // Encoding signed digits

   void appendDigit(int value) { appendCode(value % 10); }

   /**
    * -42 appends '-', then the recursive call with 4 appends 4, then 2 is appended. The recursion
    * passes false and a positive value, so the sign appears once.
    */
   void appendSignedInt(boolean positive, int value)
   {
      // Writing a sign and modifying the value accordingly

      if     (value <  0) appendChar('-');
      else if(positive  ) appendChar('+');

      value = Math.abs(value);

      // Writing the higher digits first by recursively calling ourselves

      if(value >= 10) appendSignedInt(false, value / 10);

      // Appending the digit of the given value on the final descent

      appendDigit(value);
   }

   //
   // Buffer offset at which the line starts

   int lineStart(int lineIndex)
   {
      // Absolute value because picture lines store negated offsets.
      return lineIndex == 0 ? 0 : Math.abs(lineEnds[lineIndex - 1]);
   }

   //
   // Appends a selectable item marker and records its line and value

   void markItem(short value)
   {
      int i = 0;

      // The marker code is glyphCount + 1 + item number, and renderLine subtracts the same to
      // find the selected marker. While skipping, appendCode drops the marker and no item is
      // recorded, keeping both in step.
      appendCode((byte)(game.glyphCount + 1 + itemCount));

      if(game.skipDepth == 0)
      {
         // Records the item's line index, which runSelection uses as its row.
         itemLines[itemCount] = (short)lineCount;
         itemValues[itemCount++] = value;
      }
   }

   // ---------------------------------------------
   // Appending dates and positions

   void appendTwoDigits(int v)
   {
      // appendDigit keeps value % 10, so 1234 appends 3 then 4.
      appendDigit(v / 10); appendDigit(v);
   }

   void appendDate(long value)
   {
      date.setTime(value); calendar.setTime(date);

      appendTwoDigits( calendar.get(Calendar.DATE));
      appendChar    ('-');
      // Calendar.MONTH counts from 0.
      appendTwoDigits( calendar.get(Calendar.MONTH) + 1);
      appendChar    ('-');
      appendTwoDigits( calendar.get(Calendar.YEAR));
      appendChar    (' ');
      appendTwoDigits( calendar.get(Calendar.HOUR_OF_DAY));
      appendChar    (':');
      appendTwoDigits( calendar.get(Calendar.MINUTE));
      appendChar    (':');
      appendTwoDigits( calendar.get(Calendar.SECOND));
   }

   /**
    * The offset of the byte just read: with a 1000-byte script and 600 bytes available, 399.
    */
   void markPosition(DataInputStream in) throws IOException { markItem((short)(game.scriptLength - in.available() - 1)); }

   // ---------------------------------------------
   // Appends one line per tile row of a picture

   void appendImageRows(byte imageIndex)
   {
      if(game.loadPicture(imageIndex) != null)
      {
         // Rounds up: a 20-pixel picture with 8-pixel tiles takes 3 lines.
         int imageRows = (game.image.getHeight() - 1) / canvas.tileSize + 1;

         appendCode(TOKEN_NEWLINE);

         for(int row = 0; row < imageRows; row++)
         {
            // Each picture line holds two bytes: the picture index and its y offset. appendByte
            // bypasses width tracking and wrapping.
            appendByte(imageIndex);
            appendByte((byte)(row * canvas.tileSize));

            // A negative line end marks a picture line

            lineEnds[lineCount++] = (short)-writePos;
         }
      }
   }

   // ---------------------------------------------
   // Rendering a line, highlighting the marker of the selected item

   void renderLine(int y, int lineIndex, int selectedItem)
   {
      int x = 0; // Position of the next glyph

      // fillRect leaves the clip on this row, which also crops a picture to one band. Rows past
      // lineCount stay blank.
      canvas.fillRect(x, y, canvas.boardWidth, canvas.tileSize, GameCanvas.WHITE);

      if(lineIndex < lineCount)
      {
         if(lineEnds[lineIndex] >= 0)
         {
             for(int i = lineStart(lineIndex); i < lineEnds[lineIndex]; i++)
             {
                short c = buffer[i];

                // Bytes are signed. Negative ones are spacing and only advance x; values at or
                // above glyphCount are item markers, drawn inverted for the selected item.
                if(c >= 0)
                   if(c <  game.glyphCount) canvas.drawTile(x, y, false, c);
                   else
                       canvas.drawArrow(x, y,
                         selectedItem == c - game.glyphCount - 1);

                x += canvas.charAdvance(c);
             }

             return;
         }

         // Drawing the picture line

         int i = lineStart(lineIndex);

         canvas.drawPictureAt(buffer[i], 0, y - (buffer[i + 1] & 0xFF));
      }
   }

   // ---------------------------------------------
   // Copies a row of the board image shifted by the given number of rows

   void drawRow(int row, int offset)
   {
      canvas.boardGraphics.setClip(0, row * canvas.tileSize, canvas.boardWidth, canvas.tileSize);
      // Draws the board onto itself shifted by whole rows and clipped to one row, so the row shows
      // what was offset rows above it.
      canvas.boardGraphics.drawImage(canvas.boardImage, 0, offset * canvas.tileSize, GameCanvas.ANCHOR_LEFT_TOP);
   }

   // ---------------------------------------------
   // Shows the buffered lines below the heading and lets the user
   // scroll and pick an item

   short runSelection(int mode, byte[] state, byte heading)
   {
      short result = 0;

      int
         firstItem = 0,
         firstRow  = 0,
         lastItem  = itemCount - 1,
         lastLine  = lineCount - 1,
         screenRows = canvas.rowCount - heading,
         done = 0;

      // MODE_LAST starts at the last screenful of lines.
      if(mode == MODE_LAST) firstRow = Math.max(lastLine - screenRows + 1, 0);

      int
         selectedItem = firstItem,
         shownItem    = firstItem,
         startRow     = firstRow;

      // state holds the selection and scroll position relative to the first item and row, so a
      // menu reopens where it was left.
      if(state != null)
      {
         selectedItem += state[0];
         startRow += state[1];
      }

      // -1 forces a full draw on the first pass.
      int shownRow = -1;

      while(done == 0)
      {
         if(startRow != shownRow || selectedItem != shownItem)
         {
            // Keeping the newly selected item on the screen

            if(selectedItem != shownItem)
            {
               if(startRow > itemLines[selectedItem]) startRow = itemLines[selectedItem];
               if(startRow < itemLines[selectedItem] - screenRows + 1) startRow = itemLines[selectedItem] - screenRows + 1;
            }

            // Shifting the rows already on the screen

            if(shownRow >= 0)
            {
               // Scrolling down copies rows upward, so rows go top to bottom; scrolling up goes
               // bottom to top. Either way, no row is overwritten before it is copied.
               if(shownRow <= startRow)
                  for(int row = 0; row < screenRows; row++)
                     drawRow(row + heading, shownRow - startRow);
               else
                  for(int row = screenRows - 1; row >= 0; row--)
                     drawRow(row + heading, shownRow - startRow);
            }

            // Rendering the rows that came into view and those of the old and new selection

            for(int row = 0; row < screenRows; row++)
               if(shownRow < 0 || row + startRow < shownRow || row + startRow >= shownRow + screenRows
                  || selectedItem != shownItem && (shownItem >= 0 && row + startRow == itemLines[shownItem] || row + startRow == itemLines[selectedItem]))
                  renderLine((row + heading) * canvas.tileSize, row + startRow, selectedItem);

            shownItem = selectedItem;
            shownRow = startRow;

            // Pushes the board to the screen before blocking on a key.
            canvas.repaint();
            canvas.serviceRepaints();
         }

         // MODE_LAST draws once and returns the rows used without waiting: with heading 0, two
         // lines and firstRow 0, that is 2.
         if(mode != MODE_LAST)
         {
            int key = canvas.awaitKey();

            // A negative key ends the loop with that key as the result; the switch then falls to
            // default.
            if(key < 0)
            {
               result = (short)key;

               done = 1;
            }

            // Selecting the neighbouring item instead of scrolling
            // when it is already in view

            if(mode == MODE_FIRST)
            {
               // In MODE_FIRST, UP and DOWN move the selection while the neighbouring item is on
               // screen or one row away, and scroll otherwise.
               if(key == Canvas.UP && shownItem > firstItem && shownRow - 1 <= itemLines[shownItem - 1])
                  key = Canvas.LEFT;

               if(key == Canvas.DOWN && shownItem < lastItem && shownRow + 1 >= itemLines[shownItem + 1] - screenRows + 1)
                  key = Canvas.RIGHT;
            }

            switch(key)
            {
            case Canvas.UP:
               if(shownRow > firstRow) startRow = shownRow - 1;
               continue;

            case Canvas.LEFT:
               if(shownItem > firstItem) selectedItem = shownItem - 1;
               continue;

            case Canvas.RIGHT:
               if(shownItem < lastItem) selectedItem = shownItem + 1;
               continue;

            case Canvas.DOWN:
               if(shownRow < lastLine - screenRows + 1) startRow = shownRow + 1;
               continue;

            case Canvas.FIRE:
               // With no items, FIRE returns NO_ITEM.
               if(shownItem < itemCount)
               {
                  // Bringing the selection back into view before it can be picked

                  if(startRow > itemLines[selectedItem] || startRow < itemLines[selectedItem] - screenRows + 1)
                  {
                     // If the selection was scrolled out of view, the first FIRE only scrolls it
                     // back, with -1 forcing the redraw. A second FIRE picks it.
                     shownItem = -1;
                     continue;
                  }

                  result = itemValues[shownItem];
               }

               else result = NO_ITEM;

               done = 1;
               continue;

            default:
               continue;
            }
         }

         // Number of rows taken from the top of the screen

         result = (short)(heading + lastLine - firstRow + 1);
         break;
      }

      // Saving the position for the next call

      if(state != null)
      {
         // Stored as bytes, relative to the first item and row.
         state[0] = (byte)(shownItem - firstItem);
         state[1] = (byte)(shownRow - firstRow);
      }

      return result;
   }
}
