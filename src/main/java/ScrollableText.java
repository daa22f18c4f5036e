/*
 * Loads UTF-8 text resources and draws them word-wrapped into a clipped box, breaking lines at '&'
 * and at the box width, with a one-pixel dark shadow under each line. drawWrapped rebuilds its
 * line list only when the text's hash changes. On each rebuild it moves a line/column cursor one
 * step forward or back by comparing the new length with the last one, and moveCursor and the
 * scroll offset keep that cursor among the visible rows. It also holds name tables, resource
 * folder paths and a rising status message drawn with drawShadowedText.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {
  public String title;
  public String subtitle;
  public String placeholder = "Ждите…";
  public String[] roleNames;

  public String[] nameList = {"Нет", 
    "Лорд Хаарт", 
    "Кристиан", 
    "Турис", 
    "Рион", 
    "Оррин", 
    "Аерис", 
    "Роланд", 
    "Мальком", 
    "Кланси", 
    "Торгрим", 
    "Джелар", 
    "Лундир", 
    "Аламар", 
    "Ивор", 
    "Терек", 
    "Уланд", 
    "Теодор", 
    "Астрал", 
    "Интеус", 
    "Гриндан"};
  public String[] colorNames = {
    "Нет", 
    "Красный", 
    "Желтый", 
    "Синий", 
    "Белый"
  };

  public String[] difficultyNames = {
    "Нет", 
    "Легко", 
    "Нормально", 
    "Трудно"
  };
  public String[] options;
  public String magicPath = "/magic/";
  public String eventStringsPath = "/strevt/";
  public String budgetNotePath = "/strbudnote/";
  public String tipPath = "/strtip/";
  public String itemPath = "/stritem/";
  public String text;
  public String[] segments;
  public String description;
  private Vector lines;
  private StringBuffer lineBuffer;
  private int scrollOffset = 0;
  private int maxScroll = 0;
  public int lineHeight;
  private int lineCount = 0;
  private int viewHeight = 100;
  private int viewWidth = 100;
  private int savedClipX = 0;
  private int savedClipY = 0;
  private int savedClipWidth = 0;
  private int savedClipHeight = 0;
  public byte charWidth = 0;
  public byte fontHeight = 0;
  /**
   * -1 means no text has been wrapped yet; invalidate sets it back so the next draw rebuilds.
   */
  private int textHash = -1;
  private int cursorLine = 0;
  private int cursorColumn = 0;
  private int lastLength = 0;
  private int textColor = -1;
  private boolean scrollable = false;
  private Font font;
  private Font savedFont;
  public String message;
  public int messageY = -40;

  public ScrollableText() {
    this.roleNames = new String[]{
      "", 
      "Фермеры ", 
      "Воры", 
      "Снайперы", 
      "Бандиты", 
      "Рейнджеры", 
      "Монахи", 
      "Двоедушники ", 
      "Ополченцы", 
      "Пехота ", 
      "Лучники", 
      "Лучники Ветераны", 
      "Кавалерия", 
      "Тяжелая кавалерия", 
      "Маги Ученики", 
      "Маги", 
      "Генералы ", 
      "Катапульта"
    };
    this.font = Font.getFont(0, 0, 8);
    this.fontHeight = (byte)this.font.getHeight();
    this.lineHeight = this.fontHeight;
    // The width of one wide character serves as the right-hand margin when wrapping.
    this.charWidth = (byte)this.font.charWidth('涛');
    this.lines = new Vector();
    this.lineBuffer = new StringBuffer();
  }

  public final String loadText(String path) {
    try {
      // A missing resource makes the stream null, so read throws; the catch then returns null and
      // text keeps its previous value.
      InputStream is = new Object().getClass().getResourceAsStream(path);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int b;
      while((b = is.read()) != -1) {
        os.write(b);
      }
      is.close();

      this.text = null;
      this.text = new String(os.toByteArray(), "UTF-8");
      return this.text;
    } catch (Exception e) {
      return null;
    }
  }

  public final String loadDescription(String path) {
    try {
      InputStream is = new Object().getClass().getResourceAsStream(path);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int b;
      while((b = is.read()) != -1) {
        os.write(b);
      }
      is.close();

      this.description = null;
      this.description = new String(os.toByteArray(), "UTF-8");
      return this.description;
    } catch (Exception e) {
      return null;
    }
  }

  public final int drawText(Graphics g, int x, int y, int width, int height) {
    return this.drawWrapped(g, this.text, x, y, width, height);
  }

  /**
   * Each '&' ends a segment, and text after the last one is dropped: "a&bc&d" gives two segments,
   * "a" and "bc", and a string without '&' gives an empty array.
   */
  public final int splitSegments(String text) {
    int count = 0;

    int i;
    for(i = 0; i < text.length(); ++i) {
      if(text.charAt(i) == '&') {
        ++count;
      }
    }

    this.segments = new String[count];
    i = 0;
    int start = 0;
    int index = 0;

    for(int pos = 0; pos < text.length(); ++pos) {
      if(text.charAt(pos) == '&') {
        this.segments[index++] = text.substring(start, i);
        start = pos + 1;
        i = pos + 1;
      } else {
        ++i;
      }
    }

    return count;
  }

  public final void drawShadowedText(Graphics g, String text, int x, int y, int color) {
    int savedColor = g.getColor();
    g.setFont(this.font);
    // The shadow is drawn one pixel lower in a near-black color before the text itself. The
    // caller's color is restored afterwards, but the font is left set to this.font.
    g.setColor(-15724528);
    g.drawString(text, x, y + 1, 0);
    g.setColor(color);
    g.drawString(text, x, y, 0);
    g.setColor(savedColor);
  }

  public final void setMessage(String text) {
    this.message = text;
    // The message then rises 3 pixels per drawMessage call and stops drawing once it is below -30,
    // so starting from 100 it is drawn 44 times.
    this.messageY = 100;
  }

  public final void drawMessage(Graphics g) {
    if(this.messageY >= -30) {
      this.drawShadowedText(g, this.message, 10, this.messageY, -1);
      this.messageY -= 3;
    }
  }

  public final int drawWrapped(Graphics g, String text, int x, int y, int width, int height) {
    // Wrapping runs only when the hash differs from that of the last wrapped text, so a caller
    // redrawing the same string each frame reuses the cached lines.
    if(text != null && text.hashCode() != this.textHash) {
      this.reset();
      this.viewWidth = width - 6;
      this.viewHeight = height;

      int i;
      char ch;
      for(i = 0; i < text.length(); ++i) {
        if((ch = text.charAt(i)) == 38) {
          this.lines.addElement(this.lineBuffer.toString());
          this.lineBuffer.delete(0, this.lineBuffer.length());
        } else {
          this.lineBuffer.append(ch);
        }

        // A line is flushed once its width exceeds the box width less one wide character, and the
        // last character flushes whatever remains.
        if(this.font.stringWidth(this.lineBuffer.toString()) > this.viewWidth - this.charWidth) {
          this.lines.addElement(this.lineBuffer.toString());
          this.lineBuffer.delete(0, this.lineBuffer.length());
        } else if(text.length() - 1 == i) {
          this.lines.addElement(this.lineBuffer.toString());
        }
      }

      this.lineCount = this.lines.size();
      this.cursorLine = Math.min(this.cursorLine, Math.max(this.lineCount - 1, 0));
      // The cursor moves one step per rebuild, back for a shorter text and forward for a longer
      // one, whatever the size of the change.
      if(this.lastLength != text.length()) {
        if(this.lastLength > text.length()) {
          this.retreatCursor();
        } else {
          this.advanceCursor();
        }

        this.lastLength = text.length();
      }

      this.updateScrollable();
      this.textHash = text.hashCode();
      if(this.scrollable && this.cursorLine > this.lineCount - this.maxScroll - 1) {
        this.scrollOffset = this.cursorLine - (this.lineCount - this.maxScroll - 1);
      }
    }

    this.savedClipX = g.getClipX();
    this.savedClipY = g.getClipY();
    this.savedClipWidth = g.getClipWidth();
    this.savedClipHeight = g.getClipHeight();
    this.savedFont = g.getFont();
    g.setFont(this.font);
    // The clip spans the box width plus three pixels and reaches one pixel beyond each vertical
    // edge; it is restored, along with the saved font, after drawing.
    g.setClip(x - 1, y - 1, this.viewWidth + 9, this.viewHeight + 2);

    for(int i = 0; i < this.lines.size(); ++i) {
      g.setColor(-16711423);
      // Every line is drawn, and the clip hides rows scrolled out of the box.
      g.drawString(this.lines.elementAt(i).toString(), x, y + i * this.lineHeight - this.scrollOffset * this.lineHeight + 1, 0);
      g.setColor(this.textColor);
      g.drawString(this.lines.elementAt(i).toString(), x, y + i * this.lineHeight - this.scrollOffset * this.lineHeight, 0);
    }

    int size = this.lines.size();
    g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    if(this.savedFont != null) {
      g.setFont(this.savedFont);
    }

    return size;
  }

  /**
   * cursorLine and cursorColumn are left as they were, so the cursor survives a rebuild.
   */
  private void reset() {
    this.lineCount = 0;
    this.maxScroll = 0;
    this.scrollOffset = 0;
    this.scrollable = false;
    this.lines.removeAllElements();
    this.lineBuffer.delete(0, this.lineBuffer.length());
  }

  private boolean updateScrollable() {
    this.scrollable = this.lineCount * this.lineHeight > this.viewHeight;
    if(this.scrollable) {
      // Takes the ceiling of the overflow in whole lines: 10 lines of 15 pixels in a 100-pixel box
      // overflow by 50, giving maxScroll 4.
      this.maxScroll = (this.lineCount * this.lineHeight + this.lineHeight - 1 - this.viewHeight) / this.lineHeight;
    }

    return this.scrollable;
  }

  public final void invalidate() {
    this.textHash = -1;
  }

  /**
   * Returns -100 while no text length has been recorded. Otherwise it moves down on -2 or up on
   * -1, clamping the column to the target line's length, and returns dir. The scroll offset moves
   * even when the cursor is already on the first or last line.
   */
  public final int moveCursor(int dir) {
    if(this.lastLength == 0) {
      return -100;
    } else {
      switch(dir) {
      case -2:
        if(this.cursorLine < this.lineCount - 1) {
          if(this.cursorColumn > this.lines.elementAt(this.cursorLine + 1).toString().length()) {
            this.cursorColumn = this.lines.elementAt(this.cursorLine + 1).toString().length();
          }

          ++this.cursorLine;
        }

        if(this.scrollable) {
          ++this.scrollOffset;
          this.scrollOffset = this.scrollOffset > this.maxScroll ? this.maxScroll : this.scrollOffset;
        }

        return dir;
      case -1:
        if(this.cursorLine > 0) {
          if(this.cursorColumn > this.lines.elementAt(this.cursorLine - 1).toString().length()) {
            this.cursorColumn = this.lines.elementAt(this.cursorLine - 1).toString().length();
          }

          --this.cursorLine;
        }

        if(this.scrollable) {
          --this.scrollOffset;
          this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;
        }

        return dir;
      default:
        return dir;
      }
    }
  }

  /**
   * Away from the last line, passing the end of a line wraps to column 1 of the next; on the last
   * line the column stops at the line length.
   */
  private void advanceCursor() {
    if(this.cursorLine < this.lineCount - 1) {
      ++this.cursorColumn;
      if(this.cursorColumn > this.lines.elementAt(this.cursorLine).toString().length()) {
        this.cursorColumn = 1;
        if(this.lines.size() > 1) {
          ++this.cursorLine;
        }

        if(this.scrollable) {
          ++this.scrollOffset;
          this.scrollOffset = this.scrollOffset > this.maxScroll ? this.maxScroll : this.scrollOffset;
        }
      }
    } else {
      ++this.cursorColumn;
      this.cursorColumn = this.cursorColumn > this.lines.elementAt(this.cursorLine).toString().length() ? this.lines.elementAt(this.cursorLine).toString().length() : this.cursorColumn;
    }
  }

  /**
   * Below column 1 the cursor moves to the end of the previous line; on the first line the column
   * stops at 0.
   */
  private void retreatCursor() {
    if(this.cursorLine > 0) {
      --this.cursorColumn;
      if(this.cursorColumn < 1) {
        this.cursorColumn = this.lines.elementAt(this.cursorLine - 1).toString().length();
        --this.cursorLine;
        if(this.scrollable) {
          --this.scrollOffset;
          this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;
        }
      }
    } else {
      --this.cursorColumn;
      this.cursorColumn = this.cursorColumn < 0 ? 0 : this.cursorColumn;
    }
  }
}
