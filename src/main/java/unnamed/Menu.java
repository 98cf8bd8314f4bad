/*
 * Builds and draws a bordered text box on an MIDP Canvas for fixed text, auto-scrolling text or a
 * selectable list of options. Callers empty it with resetBox or setBoxSize and append rows with
 * addItem, addItemAligned, appendItem or addWrappedText. They then call showText, showScrollable
 * or showMenu, which set the state, measure the rows and center the box through layout. handleKey
 * advances scrolling or selection once per call and returns an action code, and paint redraws only
 * while dirty is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu implements CommandListener {
  
  /**
   * The alignment sits in the low nibble (0, 1 or 2) and can be OR-ed with BOLD and LARGE;
   * paintItems reads the alignment with & 0x0F.
   */
  public static final int LEFT      = 0x0000;
  public static final int CENTER    = 0x0001;
  public static final int RIGHT     = 0x0002;
  public static final int PLAIN     = 0x0000;
  public static final int BOLD      = 0x0010;
  public static final int LARGE     = 0x0100;
  
  /**
   * OFF hides the box, FIXED shows static text, SCROLL moves text upward, MULTIPLE takes keypad
   * selection, and MULTIWAIT applies a command chosen through commandAction.
   */
  public static final int OFF       = 0;
  public static final int FIXED     = 1;
  public static final int SCROLL    = 2;
  public static final int MULTIPLE  = 3;
  public static final int MULTIWAIT = 4;
  
  // Menu properties
  public int state;
  /**
   * 1 means the box must be repainted; paint resets it to 0 after drawing.
   */
  public int dirty = 0;
  /**
   * The default size is 96x65, which gives a maxBoxHeight of 62; the two-argument constructor uses
   * height - 5 instead.
   */
  public int width = 96, height = 65;
  
  // Dimensions and position
  public int boxX, boxY, boxWidth, boxHeight, maxBoxHeight = height - 3;
  public int textX, textY, textWidth, innerHeight, maxItemWidth, totalHeight, scrollY;
  /**
   * holdDelay is the number of handleKey calls skipped between scroll steps, and holdCounter
   * counts them down.
   */
  public int holdDelay, holdCounter;
  
  public int selectedIndex = 0, lineHeight;
  
  // [item][string], [item][style, command, subItem]
  public String [][] itemLabels;
  /**
   * itemState[i] is {style, command, subItem}; subItem is the index into itemLabels[i] of the
   * label currently shown.
   */
  public int [][] itemState;
 
  // Command user
  public Command commands[];
  public Canvas canvas;
  
  /**
   * -1 means no command is waiting.
   */
  public int pendingAction = -1;
  
  public Menu(){
    // Precalc some values
    lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
  }

  public Menu(int w, int h){
    width = w;
    height = h;
    maxBoxHeight = height - 5;
    lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
  }
  
  public void resetBox(){
    setBoxSize(0, 0);
  }

  /**
   * Discards all rows and sets OFF, so nothing paints until a show call. A zero width or height
   * tells layout to use the measured size.
   */
  public void setBoxSize(int w, int h){
    state = OFF;
    itemLabels = null;
    itemState = null;
    boxWidth = w;
    boxHeight = h;
  }
  
  public void addItem(int style, String label){
    appendItem(style, new String[] {label}, 0, 0);
  }
  
  public void addItemAligned(int style, String label, int command){
    appendItem(style, new String [] { label }, command, 0);
  }
  
  /**
   * Copies both arrays into new ones one row longer, so adding n rows costs quadratic copying. The
   * row arrays themselves are shared, not copied, and option sets the starting label index.
   */
  public void appendItem(int style, String[] labels, int command, int option){
    int len = itemState != null ? itemState.length : 0, i;
    String[][] newStrings = new String[len + 1][];
    int[][] newStates = new int[len + 1][];
    for(i = 0; i < len; i++){
      newStates[i] = itemState[i];
      newStrings[i] = itemLabels[i];
    }
    newStrings[i] = labels;
    newStates[i] = new int[] { style, command, option };
    itemLabels = newStrings;
    itemState = newStates;
  }
    
  /**
   * Adds the width of each character until the line reaches width - 6 pixels, remembering the last
   * space seen. It emits the text up to that space as a row and continues after it. Reaching the
   * end of the text sets lastSpace to the length, so the final piece is emitted and the loop
   * stops.
   */
  public void addWrappedText(String text, int style){
    int indent = 0, i = 0, wordStart = 0, lastSpace = 0;

    char[] chars = text.toCharArray();
    Font f = Font.getFont(Font.FACE_PROPORTIONAL, (style & BOLD) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (style & LARGE) == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    
    while(lastSpace < chars.length){
      i = wordStart;
      char b;
      for(int width = 0; width < this.width - 6; width += f.charWidth(b)){
        if(i == chars.length)
          { lastSpace = i; break; }
        b = chars[i++];
        if(b == 0x20) lastSpace = i - 1;
      }

      // No space found: break the line after the current word
      if(lastSpace - wordStart < 1){
        while(i < chars.length && chars[i] >= 0x30) i++;
        lastSpace = i;
      }
      
      addItem(style, text.substring(wordStart, lastSpace));
      
      // The +1 skips the space, so the next row does not start with it.
      wordStart = lastSpace + 1;
    }
  }

  /**
   * w and h are used only when the box size is still zero. The box is centered with a 3-pixel
   * margin inside the border: width 96 with boxWidth 60 gives boxX 18, textX 21 and textWidth 54.
   */
  public void layout(int w, int h){
    if(boxWidth == 0)
      boxWidth = w;
    if(boxHeight == 0)
      boxHeight = h;
    if(boxHeight > maxBoxHeight)
      boxHeight = maxBoxHeight;
    boxX = (width - boxWidth) / 2;
    boxY = (height - boxHeight) / 2;
    textX = boxX + 3;
    textY = boxY + 3;
    textWidth = boxWidth - 6;
    innerHeight = boxHeight - 6;
    // Text that is not scrolling and is shorter than the inner area is centered vertically, and
    // the inner height shrinks to the text height.
    if(state != SCROLL && innerHeight > totalHeight){
      textY += (innerHeight - totalHeight) / 2;
      innerHeight = totalHeight;
    }
    dirty = 1;
  }

  /**
   * Does nothing when no rows have been added, and the state stays as it was.
   */
  public void showText(){
    if(itemState == null)
      return;
    state = FIXED;
    measureItems(itemLabels, itemState);
    layout(maxItemWidth + 6, totalHeight + 6);
    scrollY = 0;
  }

  public void showScrollable(int delay, int reset){
    if(itemState == null)
      return;
    state = SCROLL;
    holdDelay = delay;
    holdCounter = holdDelay;
    measureItems(itemLabels, itemState);
    layout(maxItemWidth + 6, totalHeight + 6);
    // Starting at innerHeight puts the first row just below the visible area, so the text scrolls
    // in from the bottom.
    scrollY = innerHeight;
  }

  /**
   * Measures every row as bold so the widest label still fits once it is selected. The 10 extra
   * pixels make room for the cursor column, and the text is then shifted right by that amount.
   */
  public void showMenu(){
    if(itemState == null)
      return;
    state = MULTIPLE;
    for(int i = 0; i < itemState.length; i++)
      itemState[i][0] = BOLD;
    measureItems(itemLabels, itemState);
    for(int i = 0; i < itemState.length; i++)
      itemState[i][0] = PLAIN;
    maxItemWidth += 10;
    layout(maxItemWidth + 6, totalHeight + 6);
    textX += 10;
    maxItemWidth -= 10;
    scrollY = 0;
    selectedIndex = 0;
    itemState[selectedIndex][0] = BOLD;
  }

  public void measureItems(String itemLabels[][], int itemState[][]){
    // Starts at a minimum width of 8. Every alternative label of a row is measured, so cycling
    // through the options never widens the text past the box.
    maxItemWidth = 8;
    totalHeight = 0;
    for(int i = 0; i < itemLabels.length; i++){
      Font f = Font.getFont(Font.FACE_PROPORTIONAL,
                            (itemState[i][0] & BOLD) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                            (itemState[i][0] & LARGE) == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
      totalHeight += f.getHeight();
      for(int j = 0; j < itemLabels[i].length; j++)
      if(maxItemWidth < f.stringWidth(itemLabels[i][j]))
        maxItemWidth = f.stringWidth(itemLabels[i][j]);
    }
  }

  /**
   * Returns -1 for no action, -2 once scrolling has run past the last row, or otherwise the
   * command of the selected row.
   */
  public int handleKey(int key, int value){
    int action = -1;
    switch(state){
      case SCROLL:  // --- Scrollable screen
        // With holdDelay 2, a step happens on every third call.
        if(--holdCounter < 0){
          holdCounter = holdDelay;
          dirty = 1;
          if(value == 1) scrollY -= 4;
          // A value of -1 pauses the scroll, and a value of 1 adds 4 extra pixels. Once scrollY
          // passes -totalHeight, the step is undone and -2 is returned; it is returned again on
          // each later step.
          if(value != -1 && --scrollY < -totalHeight){
            scrollY++;
            action = -2;
          }
        }
      break;

      case MULTIPLE:  // --- List of multi-option items
        switch(key){
          // Keypad 2 and 8 move the selection, and 5 cycles the row's label back to 0 after the
          // last one, then returns the row's command.
          case 2:
            if(selectedIndex > 0){
              selectedIndex--;
              dirty = 1;
            }
          break;
          case 8:
            if(selectedIndex < itemState.length - 1){
              selectedIndex++;
              dirty = 1;
            }
          break;
          case 5:
            if(++itemState[selectedIndex][2] == itemLabels[selectedIndex].length)
              itemState[selectedIndex][2] = 0;
            action = itemState[selectedIndex][1];
            dirty = 1;
          break;
        }
        // Restyles the rows so that only the selected one is bold, and the measured widths stay
        // valid.
        for(int i = 0; i < itemState.length; i++)
          itemState[i][0] = PLAIN;
        itemState[selectedIndex][0] = BOLD;
      break;
      
      case MULTIWAIT:
        // Applies the command that commandAction stored on the next call, cycling the label just
        // as key 5 does, then clears it.
        if(pendingAction != -1){
          if(++itemState[selectedIndex][2] == itemLabels[selectedIndex].length)
            itemState[selectedIndex][2] = 0;
          action = pendingAction;
          pendingAction = -1;
        }
      break;
    }

    return action;
  }

  /**
   * Returns early unless the box is visible and dirty; otherwise it fills the box black, draws a
   * white border and then the rows.
   */
  public void paint(Graphics g){
    if(state == OFF)
      return;
    
    if(dirty == 0)
      return;
    
    // Fill box and draw border
    dirty = 0;
    g.setClip(boxX, boxY, boxWidth, boxHeight);
    g.setColor(0);
    g.fillRect(boxX, boxY, boxWidth, boxHeight);
    g.setColor(0xFFFFFF);
    g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);

    paintItems(g, itemLabels, itemState);
  }
  
  public void paintItems(Graphics g, String[][] itemLabels, int[][] itemState){
    // Scroll screen
    g.setClip(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
    g.setColor(0xFFFFFF);
    // Cursor if multiple
    if(state == MULTIPLE){
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // Spreads the cursor evenly down the inner area using fixed point scaled by 256. For
      // example, innerHeight 40, lineHeight 12, 4 rows and index 2 give (28*256/3)*2/256 = 18.
      int cursorY = (innerHeight - lineHeight) * 256 / Math.max(1, itemState.length - 1) * selectedIndex / 256; 
      g.drawString(">", textX - 8, textY + cursorY, Graphics.TOP | Graphics.LEFT);    
      // Shifts the list so the selected row sits at the cursor: in that example, row 2 at offset
      // 24 gives scrollY -6, so the row is drawn at 18.
      scrollY = -(selectedIndex * lineHeight) + cursorY;
    }
    
    int yPos = scrollY;
    Font f;

    for(int i = 0; i < itemLabels.length; i++){
      f = Font.getFont(Font.FACE_PROPORTIONAL,
                       (itemState[i][0] & BOLD) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                       (itemState[i][0] & LARGE) == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);

      // Rows that lie wholly above or below the inner area are not drawn, but yPos still advances
      // past them.
      if(!(textY + yPos <= -20 || yPos >= innerHeight)){
        g.setFont(f);
        int val = itemState[i][2];
        // Right alignment places the label flush against textX + textWidth.
        if((itemState[i][0] & 0x0F) == 0 )
          g.drawString(itemLabels[i][val], textX, textY + yPos, 
                          Graphics.TOP | Graphics.LEFT);  
        if((itemState[i][0] & 0x0F) == 1)
          g.drawString(itemLabels[i][val], textX + (textWidth - f.stringWidth(itemLabels[i][val])) / 2 , 
                          textY + yPos, Graphics.TOP | Graphics.LEFT);   
        if((itemState[i][0] & 0x0F) == 2)
          g.drawString(itemLabels[i][val], textX + (textWidth - f.stringWidth(itemLabels[i][val])), 
                          textY + yPos, Graphics.TOP | Graphics.LEFT);     
      }
      yPos += f.getHeight();
    }

  }

  /**
   * Removes each registered Command from the canvas and detaches the listener, then empties the
   * rows. It needs canvas to be set whenever commands is not null.
   */
  public void dismiss(){
      if(commands != null){
        for(int index = 0; index < commands.length; index++){
          canvas.removeCommand(commands[index]);
          commands[index] = null;
        }
        canvas.setCommandListener(null);
        commands = null;
      }
    
    resetBox();
    
  }  
  
  public int getSelectedValue(){
    // Returns the label index of the selected row; it fails if no rows exist.
    return itemState[selectedIndex][2];
  }
  
  /**
   * Finds the item whose Command was chosen, then stores that item's command for MULTIWAIT.
   */
  public void commandAction(Command c, Displayable menuScreen){
    if(commands == null)
      return;
    
    for(int index = 0; index < commands.length; index++) {
      if(c == commands[index]) {
        // Command index i belongs to row i. The state is not changed here, so the stored command
        // only takes effect when handleKey runs in MULTIWAIT.
        pendingAction = itemState[index][1];
        selectedIndex = index; 
        return;
      }
    }
  }
  
}
