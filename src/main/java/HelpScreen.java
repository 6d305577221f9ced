/*
 * Drives the help, intro, high-score and about screens from shared static state. openScreen stores
 * the state to return to, switches the game state and picks a page. setPage wraps that page's text
 * into lines through GraphicsUtil and resets scrolling. The paint methods then draw whichever rows
 * fall inside a clipped window that starts at y 26, using scrollY, itemCount, page and frame.
 * scrollDown and scrollUp keep scrollY within the content, and reloadMenu goes back to the stored
 * state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen {
   public static int[] scores;

   /**
    * Vertical step between text rows: the font height plus a 2 px gap.
    */
   public static final int rowHeight = GameCanvas.fontHeight + 2;
   /**
    * With rowHeight 20, this gives 10 rows in a 200 px window.
    */
   public static final int visibleRows = 200 / rowHeight;
   public static int pageTick;
   /**
    * Screen y of the first text row. Row tops start at 26, just under the title, so any smaller
    * value means the text has scrolled up.
    */
   public static int scrollY;
   public static int page;
   public static byte returnState;
   public static String[] pageTitles = new String[] {
      "== 游戏描述 ==", "== 游戏规则 ==", "== 操作说明 =="
   };
   public static String[] aboutLines = new String[] {
      "版权所属:", "示例互动娱乐", "软件开发公司", "", "", "客服电话:", "000-12345678", "", "客服邮箱:", "service@studio.example"
   };
   public static final String[] tabNames = new String[]{
      GraphicsUtil.getText(16),
      GraphicsUtil.getText(17),
      GraphicsUtil.getText(18)
   };
   public static int itemCount;
   public static int drawY;
   /**
    * Extra downward shift for intro text. paintIntro lowers it by one each call, so the text
    * starts 188 px lower and crawls up one pixel per frame.
    */
   public static int introOffset = 188;
   public static Image menuBar;
   public static int screen;
   public static int cursor;
   public static int selected;
   public static int frame;
   public static int aboutScroll;

   public static void openScreen(int fromState, int screenType) {
      returnState = (byte)fromState;
      BomberGame.setState(screenType);
      // Screen types 3, 7, 10 and 12 select pages 0, 4, 5 and 6; any other type only restarts the
      // about crawl.
      if (screenType == 3) {
         setPage(0);
      } else if (screenType == 7) {
         // The menu bar image is used only by the high-score table in paintHighScores.
         menuBar = GameCanvas.loadImage("/menubar.png");
         setPage(4);
      } else if (screenType == 10) {
         setPage(5);
      } else if (screenType == 12) {
         setPage(6);
      } else {
         aboutScroll = 0;
      }
   }

   public static void reloadMenu() {
      BomberGame.clearIcons();
      BomberGame.setState(returnState);
      BomberGame.reloadMenu();
   }

   public static void setPage(int page) {
      String content = "";
      switch (page) {
         case 0:
            content = GraphicsUtil.getText(54);
            break;
         case 1:
            content = GraphicsUtil.getText(98);
            break;
         case 2:
            content = GraphicsUtil.getText(99);
            break;
         case 4:
            // One line per score entry; the values are drawn separately
            for (int i = 0; i < 5; i++) {
               // Entries 0 to 3 end with a newline and the last does not, so the wrap gives five
               // label lines that line up with scores[0..4].
               content = content + GraphicsUtil.getText(20 + i) + " : " + (i == 4 ? "" : "\n");
            }
            break;
         case 5:
            introOffset = 188;
            content = GraphicsUtil.getText(54);
            break;
         case 6:
            introOffset = 188;
            content = GraphicsUtil.getText(55);
      }

      GraphicsUtil.wrapLayout(content, GameCanvas.font, 284);
      // itemCount is read from lineCount right after wrapLayout, so it must stay after that call.
      itemCount = GraphicsUtil.lineCount;
      pageTick = 0;
      HelpScreen.page = page;
      scrollY = 26;
   }

   public static void paintHelp(Graphics g) {
      GraphicsUtil.fillScreen(g, 0);
      // Subtraction binds tighter than the shift, so the title is centred at (320 - width) / 2; a
      // 100 px title starts at x 110.
      GraphicsUtil.drawText(pageTitles[page], g, 320 - GameCanvas.font.stringWidth(pageTitles[page]) >> 1, 4, 16777215, 20);
      drawY = scrollY;
      g.setClip(0, 26, 320, rowHeight * visibleRows);

      for (int i = 0; i < itemCount; i++) {
         // Only rows that overlap the window from 26 to 26 + rowHeight * visibleRows are drawn,
         // but drawY still advances for skipped rows so later rows keep their place.
         if (drawY + rowHeight >= 26 && drawY <= 26 + rowHeight * visibleRows) {
            if (page == 4) {
               GraphicsUtil.drawItemText(i, g, 35, drawY, 16777215, 20);
               // Anchor 24 is TOP|RIGHT, so each score ends at x 285. scores needs at least
               // itemCount entries.
               GraphicsUtil.drawText(scores[i] + "", g, 285, drawY, 16777215, 24);
            } else {
               GraphicsUtil.drawItemText(i, g, 160, drawY, 16777215, 17);
            }

            drawY += rowHeight;
         } else {
            drawY += rowHeight;
         }
      }

      if (hasMoreBelow()) {
         BomberGame.drawDownArrow(149, 227);
      }

      if (hasMoreAbove()) {
         BomberGame.drawUpArrow(162, 226);
      }
   }

   public static void paintIntro(Graphics g) {
      GraphicsUtil.fillScreen(g, 0);
      g.setFont(GameCanvas.font);
      drawY = scrollY;
      g.setClip(0, 26, 320, rowHeight * visibleRows);
      drawY += introOffset;

      for (int i = 0; i < itemCount; i++) {
         if (drawY + rowHeight >= 26 && drawY <= 26 + rowHeight * visibleRows) {
            GraphicsUtil.drawItemText(i, g, 160, drawY, 16777215, 17);
            drawY += rowHeight;
         } else {
            drawY += rowHeight;
         }
      }

      introOffset--;
   }

   public static void paintHighScores(Graphics g) {
      g.setColor(30371);
      g.fillRect(0, 0, 320, 240);
      // Anchor 40 is BOTTOM|RIGHT, which pins the background's corner to the screen's
      // bottom-right.
      g.drawImage(BomberGame.bgImg, 320, 240, 40);

      switch (screen) {
         case 0:
            g.setFont(GameCanvas.font);
            GraphicsUtil.drawShadowText(GraphicsUtil.getText(42), g, 160, 50, 16773632, 2556673, 17);
            g.setClip(0, 0, 320, 240);

            // With i running from -2, character i+2 sits at x 153 + 14i. The character under the
            // cursor is hidden for 3 of every 6 frames, which makes it blink.
            for (int i = -2; i < BomberGame.nameChars.length - 2; i++) {
               if (i != cursor - 2 || frame % 6 >= 3) {
                  g.drawChar(BomberGame.nameChars[i + 2], 153 + i * 14, 120, 20);
               }
            }

            BomberGame.drawRightArrow(223, 125);
            BomberGame.drawLeftArrow(102, 125);
            BomberGame.drawUpArrow(153 + (cursor - 2) * 14, 110);
            BomberGame.drawDownArrow(153 + (cursor - 2) * 14, 139);
            break;
         case 1:
            g.setFont(GameCanvas.font);
            GraphicsUtil.drawRegion(123, 3, 75, 21, 0, 0, menuBar, g);
            GraphicsUtil.drawShadowText(GraphicsUtil.getText(3), g, 160, 4, 16773632, 2556673, 17);

            for (int i = 0; i < tabNames.length; i++) {
               // i * 320 / 3 gives 0, 106 and 213, so the tabs sit at x 53, 159 and 266, the same
               // columns as the rank, name and score below.
               GraphicsUtil.drawShadowText(tabNames[i], g, 53 + i * 320 / 3, 40, 16773632, 2556673, 17);
            }

            int spacing = 31;

            for (int i = 0; i < 5; i++) {
               // Row i is drawn at y 40 + 31(i+1), which gives 71, 102 up to 195.
               GraphicsUtil.fillBox(g, 19072, 10, 40 + spacing * (i + 1), 300, GameCanvas.font.getHeight() + 4);
               if (i != selected || frame % 6 >= 3) {
                  GraphicsUtil.drawText(i + 1 + "", g, 53, 40 + spacing * (i + 1) + 2, 16777215, 17);
                  GraphicsUtil.drawText(BomberGame.playerNames[i], g, 159, 40 + spacing * (i + 1) + 2, 16777215, 17);
                  GraphicsUtil.drawText(BomberGame.highScores[i] + "", g, 266, 40 + spacing * (i + 1) + 2, 16777215, 17);
               }
            }
      }

      // frame drives both blink effects.
      frame++;
   }

   public static boolean hasMoreBelow() {
      // This compares the bottom of the text with the bottom of the window. For example, with
      // rowHeight 20, 15 lines at scrollY 26 end at 326, which is past 226, so it returns true.
      return scrollY + itemCount * rowHeight > 26 + rowHeight * visibleRows;
   }

   public static boolean hasMoreAbove() {
      return scrollY < 26;
   }

   public static void scrollDown() {
      scrollY -= 10;
      if (!hasMoreBelow()) {
         // If the 10 px step went past the end, the last line is aligned to the window bottom; 15
         // lines of 20 px give 226 - 300 = -74. If scrollY was already 26 (the text is too short
         // to scroll, since hasMoreBelow was false), it stays at 26.
         scrollY = scrollY + 10 == 26 ? 26 : 26 + rowHeight * visibleRows - itemCount * rowHeight;
      }
   }

   public static void scrollUp() {
      scrollY += 10;
      if (!hasMoreAbove()) {
         scrollY = 26;
      }
   }

   public static void nextPage() {
      // Only pages 0 to 2 cycle this way; the score and intro pages are reached through
      // openScreen.
      page = (page + 1) % 3;
      setPage(page);
   }

   public static void paintAbout(Graphics g) {
      GraphicsUtil.fillScreen(g, 0);
      GraphicsUtil.drawText("== 关于 ==", g, 320 - GameCanvas.font.stringWidth("== 关于 ==") >> 1, 4, 16777215, 20);
      // The about text starts at the bottom of the 30 to 210 clip and rises 2 px per paint.
      drawY = 210 + aboutScroll;
      g.setClip(0, 30, 320, 180);

      for (int i = 0; i < aboutLines.length; i++) {
         if (drawY < 240 || drawY > 0) {
            GraphicsUtil.drawText(aboutLines[i], g, 320 - GameCanvas.font.stringWidth(aboutLines[i]) >> 1, drawY, 16777215, 20);
         }
         drawY += rowHeight;
      }

      aboutScroll -= 2;
      // Restart the credits once every line has scrolled off the top
      if (drawY < 0) {
         aboutScroll = 0;
      }
   }

   /**
    * Draws nothing, so the previous frame's content stays on screen.
    */
   public static void paintEmpty(Graphics g) {
   }
}
