import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// --------------------------------------------------
//
// This class renders board images on the screen,
// draws text-like character tiles, and provides
// the canvas environment for displaying a board.
//
// --------------------------------------------------


public final class GameCanvas extends FullCanvas
{

   //
   // Strings, read from the /strings.txt resource:
   // the first line holds the count, one string per line follows

   static final String[] strings = loadStrings();

   /**
    * Reads a count from the first line, then that many lines. Every strings[...] lookup in this
    * class uses the result, so the resource needs at least LABEL_RECORDS + 1 lines after the
    * count. Returns null if reading fails.
    */
   public static String[] loadStrings()
   {
      String[] result;

      try
      {
         // The path is absolute, so the class used for the lookup does not change which resource
         // is found.
         InputStream f = new Object() .getClass().getResourceAsStream(GameMidlet.stringsPath);

         int count = Integer.parseInt(readLine(f));

         System.gc();

         result = new String[count];

         // If the file has fewer lines than the count, the rest become empty strings, because
         // readLine returns "" at end of stream.
         for(int i = 0; i != count; i++)
            result[i] = readLine(f);

         f.close(); f = null;

         System.gc();
      }
      catch(IOException e)
      {
         return null;
      }

      return result;
   }

   /**
    * Reads up to '\n' or end of stream and drops '\r', so CRLF and LF files give the same strings.
    * Each byte becomes one char, so only single-byte encodings map one to one.
    */
   public static String readLine(InputStream f) throws IOException
   {
      StringBuffer b = new StringBuffer();

      int c;

      while((c = f.read()) != -1 && c != '\n')
         if(c != '\r')
            b.append((char)c);

      System.gc();

      String result = b.toString();

      b = null; System.gc();

      return result;
   }

   // Label indices

   static final int
   LABEL_BACK    =  0,
   LABEL_OK      =  1,
   LABEL_NEXT    =  2,
   LABEL_SAVE    =  3,
   LABEL_LOAD    =  4,
   LABEL_QUIT    =  6,
   LABEL_DELETE  =  5,
   LABEL_MENU    =  7,
   LABEL_RESUME  =  8,
   LABEL_SAVES   =  9,
   LABEL_RECORDS = 10,
   LABEL_ABOUT   = 11;

   // Selection parameters combined with a menu item index

   static final int
      NO_SELECTION = -1,
      CANCELLED    = -2;

   //
   // GUI parameters

   final String title = strings[0];

   int
      boardWidth, boardHeight,
      offsetX, offsetY,
      rowCount;

   short firstSplash;

   Image boardImage, splashImage;

   /**
    * Sampled once when the canvas is built; a later size change is not picked up.
    */
   int
      screenWidth = getWidth(), screenHeight = getHeight();

   Graphics boardGraphics;

   GameMidlet game;

   ScriptBuffer writer;

   // Image characteristics

   int
      tilesPerRow, tileSize,
      lastKey, maxBoardX, rightEdge;

   /**
    * These commands are never registered with the platform. addCommand and removeCommand below
    * only track one command, which paint draws in the board's corner.
    */
   final Command
      okCommand    = new Command(strings[LABEL_OK  ], Command.OK  , 1),
      backCommand  = new Command(strings[LABEL_BACK], Command.BACK, 1),
      nextCommand  = new Command(strings[LABEL_NEXT], Command.SCREEN, 1);

   // A special non-tile image coordinate
   // aligning at left top corner of an image.

   static final int
      ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP,
      ORIGIN          = 0;

   static
   final int WHITE = 0xFFFFFF;

   static final int
      KEY_BUFFER_SIZE = 12;

   final byte[] keyBuffer = new byte[KEY_BUFFER_SIZE];

   Image
      tilesImage,
      extraImage, cursorImage;

   // Options

   String[] options =

   {
      strings[LABEL_LOAD],
      strings[LABEL_DELETE],
      strings[LABEL_QUIT],
   };

   //
   // Canvas shown event

   public void showNotify()
   {
      // notify needs the monitor of game, hence the synchronized block. It wakes a thread waiting
      // on game for the canvas to be shown.
      synchronized(game) { game.notify(); }
   }

   //
   // Construction

   public GameCanvas(GameMidlet g)
   {
      game = g; game.gameCanvas = this;

      game.display.setCurrent(this);

      System.gc();

      writer = new ScriptBuffer(g, this, ScriptBuffer.INITIAL_SIZE);

      System.gc();

      try
      {
         firstSplash = 1;

         tileSize = 8;

         offsetX = ORIGIN; offsetY = ORIGIN;

         // With offsets of 0 and 8-pixel tiles, a 130-pixel screen gives 16 rows and a 128-pixel
         // board, leaving 2 pixels unused.
         rowCount = (screenHeight - offsetY * 2) / tileSize;
         boardWidth = screenWidth - offsetX * 2; boardHeight = rowCount * tileSize;

         boardImage = Image.createImage(boardWidth, boardHeight);

         boardGraphics = boardImage.getGraphics();

         tilesImage = g.loadPicture(0);

         cursorImage = g.loadPicture(1);

         // Tile n sits at column n % tilesPerRow and row n / tilesPerRow; a 128-pixel sheet gives
         // 16 tiles per row.
         tilesPerRow = tilesImage.getWidth() / tileSize;

         maxBoardX = boardWidth - tileSize * 3 / 2;
         rightEdge = boardWidth - tileSize;

         lastKey = 0;

         System.gc();
      }

      catch(Exception e)
      {
      }
   }

   //
   // Board initialization

   void clearBoard()
   {
      resetClip();

      fillRect(0, 0, boardWidth, boardHeight, WHITE);
   }

   public void resetClip()
   {
      boardGraphics.setClip(0, 0, boardWidth, boardHeight);
   }

   // ---------------------------------------------
   // Text

   // Negative indices are spacing widths, unknown ones take a whole tile

   int
      charAdvance(int index)
   {
      // Index -n advances n+1 pixels. A glyph advances its stored width plus one gap pixel, and
      // anything else a whole tile: -3 gives 4, width 5 gives 6, and an index past glyphCount
      // gives tileSize.
      return
         index <  0 ? -  index + 1 :
         index >= 0 && index < game.glyphCount ?
            game.glyphWidths[index] + 1 :
                                  tileSize;
   }

   int drawTile(int x, int y, boolean shiftChar, int index)
   {
      if(index >= 0)
      {
         // Clipping to the glyph width shows one tile from the sheet. shiftChar moves the sheet
         // half a tile further left, so the cell's right half appears at x. The clip stays
         // narrowed afterwards.
         boardGraphics.setClip(x, y, game.glyphWidths[index], tileSize);

         if(tilesImage != null)
         {
         boardGraphics.drawImage(tilesImage, x - (index %  tilesPerRow) * tileSize - (shiftChar ? tileSize / 2 : 0),
                                            y - (index /  tilesPerRow) * tileSize,
               ANCHOR_LEFT_TOP);
         }
      }

      return x + charAdvance(index);
   }

   int textWidth(String s)
   {
      int result = 0;

      for(int i = 0; i < s.length(); i++)
         result += charAdvance(GameMidlet.charToIndex(s.charAt(i)));

      return result;
   }

   void drawCentered(int y, String s)
   {
      drawText((boardWidth - textWidth(s)) / 2, y, s);
   }

   int drawText(int x, int y, String s)
   {
      for(int i = 0; i < s.length(); i++)
         x = drawTile(x, y, false, GameMidlet.charToIndex(s.charAt(i)));

      return x;
   }

   void drawBytes(int x, int y, byte[] bytes)
   {
      for(int i = 0; i < bytes.length; i++)
      {
         int b = bytes[i] & 0xFF;

         // Bytes beyond the glyph range draw nothing and advance 2 pixels.
         if(b < game.glyphCount)
            x = drawTile(x, y, false, b);

         else x += 2;
      }
   }

   int drawScore(int x, int y, boolean pad, boolean sign, int score)
   {
      resetClip();

      // With 8-pixel tiles the background is 13 pixels wide with a sign and 9 without; it is black
      // when pad is set.
      fillRect(x - 1, y, (sign ? 3 : 2) * tileSize / 2 + 1, tileSize, pad ? 0 : WHITE);

      if(sign)
      {
         // Tiles 11 and 10 are the sign glyphs, and digit d is tile d.
         if(score < 0)
            drawTile(x, y, pad, 11);

         if(score >= 0)
            drawTile(x, y, pad, 10);

         x += tileSize / 2;
      }

      score = Math.abs(score);

      // Only two digits fit: 123 shows as 23, and below 10 the tens slot stays blank.
      if(score >= 10)
         drawTile(x, y, pad, score / 10 % 10);

      drawTile(x + tileSize / 2, y, pad, score % 10);

      return x + (tileSize + 1);
   }

   public void drawArrow(int x, int y, boolean reverse)
   {
      int c = reverse ? 0 : WHITE;
      boardGraphics.setColor(c);
      fillRect(x, y, tileSize, tileSize - 1, c);

      // Inverting sets the high byte, which setColor ignores, so 0xFFFFFF becomes black and 0
      // becomes white.
      c = ~c;
      boardGraphics.setColor(c);
      // The coordinates assume 8-pixel tiles and stay inside the clip that fillRect left.
      boardGraphics.drawLine(x + 1, y + 3, x + 6, y + 3);
      boardGraphics.drawLine(x + 6, y + 3, x + 4, y + 1);
      boardGraphics.drawLine(x + 6, y + 3, x + 4, y + 5);
   }

   //
   // Wait for an event with specified number of milliseconds delay

   public synchronized void waitMillis(int delay)
   {
      long start = System.currentTimeMillis();

      // wait returns on any notify, so this re-waits until the delay has passed or FIRE is the
      // last key. If lastKey is already FIRE on entry, it returns after one wait. A delay of 0
      // waits until notified.
      do
      {
         try { wait(delay); } catch(InterruptedException  e) { }
      }
      while(lastKey != Canvas.FIRE && System.currentTimeMillis() - start < delay);
   }

   //
   // Starts a new text page with its heading line

   public void beginRecording()
   {
      writer.reset();

      writer.appendString(strings[LABEL_SAVE]);

      writer.appendCode(ScriptBuffer.TOKEN_NEWLINE);
      writer.runSelection(ScriptBuffer.MODE_NONE, null, (byte)0);
   }

   void runMenu()
   {
      try
      {
         byte[] state = new byte[2];

         short command;

         addCommand(backCommand);

         // Loops while command stays non-negative. NO_ITEM, a negative key result, or NO_SELECTION
         // after a load or delete ends it. A load that restores nothing keeps 0 and shows the menu
         // again.
         do
         {
            if((command = writer.selectFromMenu(strings[LABEL_MENU], options, state, strings[LABEL_RESUME])) >= 0)
               switch(command)
            {
            case 0: if(saveRecords()) command = NO_SELECTION; break;

            case 1:
               game.deleteSave(); command = NO_SELECTION; break;

            case 2: game.quit(); break;
            }
         }

         while(command >= 0);

         removeCommand(backCommand);
      }

      catch(Exception e)
      {
      }
   }

   //
   // Lists the saved states and restores the one the user picks

   boolean saveRecords()
   {
      int i = -1;

      // Must run before writer.reset below: drawHeading draws the heading and returns how many rows
      // it takes, and the list is drawn under it.
      byte headingRows = writer.drawHeading(strings[LABEL_SAVES]);

      try
      {
         RecordStore r = RecordStore.openRecordStore(strings[LABEL_RECORDS], true);

         RecordEnumeration e = r.enumerateRecords(null, game, false); // ordered by the game's comparator

         writer.reset();

         // Record 1 is left out of the list. Each item's value is its record id, which
         // runSelection returns when that item is picked.
         while(e.hasNextElement())
            if((i = e.nextRecordId()) != 1)
            {
               writer.markItem((short)i);

               writer.appendCode(ScriptBuffer.TOKEN_SEPARATOR);
               writer.appendDate(game.readTimestamp(r.getRecord(i)));
               writer.appendCode(ScriptBuffer.TOKEN_NEWLINE);
            }

         e.destroy();

         if((i = writer.runSelection(ScriptBuffer.MODE_FIRST, null, headingRows)) >= 0)
            game.restoreState(r.getRecord(i), false);

         r.closeRecordStore();

         r = null; System.gc();
      }

      catch(Exception e)
      {
         i = -1;
      }

      return i >= 0;
   }

   //
   // Lists the saved states from a paragraph, with the back command shown

   void runRecords()
   {
      addCommand(backCommand);

      saveRecords();

      removeCommand(backCommand);
   }

   //
   // Waiting for an event and returning the code

   public synchronized int awaitKey()
   {
      // Returns whatever lastKey holds after any notify on this canvas. keyPressed runs on the UI
      // event thread, so this must be called from another thread.
      try { wait(); } catch(InterruptedException  e) { }

      return lastKey;
   }

   //
   // Filling rectangles at the specified coordinates

   public void fillRect(int x, int y, int w, int h, int c) { fillRectOn(boardGraphics, x, y, w, h, c); }

   public void fillRectOn(Graphics g, int x, int y, int w, int h, int c)
   {
      g.setColor(c); g.setClip(x, y, w, h);

      g.fillRect(x, y, w, h);
   }

   // Drawing an image at the specified coordinates with the left top reference

   public void drawImageAt(Image image, int x, int y)
   {
      boardGraphics.drawImage(image, x, y, ANCHOR_LEFT_TOP);
   }

   public void drawPictureAt(short index, int x, int y)
   {
      drawImageAt(game.loadPicture(index), x, y);
   }

   // ---------------------------------------------
   // Callbacks

   //
   // Size of the progress bar

   int barWidth, lastWidth;

   //
   // Changing the progress bar

   void setProgress(int numerator, int denominator)
   {
      // Integer scaling: a 128-pixel board at 250 of 1000 gives 32. Repaints only when the pixel
      // width changes; a zero denominator throws ArithmeticException.
      if((barWidth = boardWidth * numerator / denominator) != lastWidth)
      {
         fillRect(0, 0, barWidth, tileSize, 0);

         repaint();
         serviceRepaints();

         lastWidth = barWidth;
      }
   }

   //
   // Translating from handheld key codes to canvas-defined values

   public synchronized void keyPressed(int key)
   {
      // Uses the overridden getGameAction, then wakes awaitKey or waitMillis.
      lastKey = getGameAction(key); notify();
   }

   //
   // Drawing the screen

   public void paint(Graphics g)
   {
      g.setClip(0, 0, screenWidth, screenHeight);

      // The splash takes priority. Once game.started is set, paint draws nothing.
      if(splashImage != null)
      {
         g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      }

      else if(!game.started)
      {
         g.drawImage(boardImage, 0, 0, ANCHOR_LEFT_TOP);

         if(currentCommand == nextCommand)
            drawFrame(
               g,
               offsetX + boardWidth  - tileSize,
               offsetY + boardHeight - tileSize);

         if(currentCommand == backCommand)
            drawArrowButton(
               g,
               offsetX + boardWidth  - tileSize,
               offsetY + boardHeight - tileSize);
      }
   }

   //
   // The single command shown in the corner of the board

   Command currentCommand;

   public void removeCommand(Command command)
   {
      if(currentCommand == command) currentCommand = null;
   }

   public void addCommand(Command command)
   {
      currentCommand = command;
   }

   // While a command is shown, key code -7 is reported as -1

   public int getGameAction(int keyCode) throws IllegalArgumentException
   {
      // Code -7 maps to -1 only while a command is shown. runSelection treats any negative key as
      // a cancel and returns it.
      return currentCommand != null && keyCode == -7 ? -1 : super.getGameAction(keyCode);
   }

   void drawFrame(Graphics g, int x, int y)
   {
      // Drawing a framed box with horizontal stripes

      int
         size = tileSize - 1, inner = size - 2;

      fillRectOn(g, x    , y    , size , size ,     0);
      // fillRectOn leaves the clip at the inner square, so the stripes below stay inside it.
      fillRectOn(g, x + 1, y + 1, inner, inner, WHITE);

      g.setColor(0x000000);

      for(int i = 2; i < y + size; i += 2) g.drawLine(x + 2, y + i, x + inner - 1, y + i);
   }

   void drawArrowButton(Graphics g, int x, int y)
   {
      // Drawing the arrowhead button

      int frame = tileSize - 1;

      fillRectOn(g, x, y, frame, frame, WHITE);

      g.setColor(0x000000);

      // With 8-pixel tiles this draws a left-pointing arrowhead in a 7-pixel square.
      g.drawLine(x + 1, y + frame / 2, x + frame - 2, y + frame / 2);
      g.drawLine(x + 1, y + frame / 2, x + frame / 2, y + 1);
      g.drawLine(x + 1, y + frame / 2, x + frame / 2, y + frame - 2);
   }
}
