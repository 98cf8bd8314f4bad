/*
 * Builds and draws a centred black box of white text lines on a Canvas, in a mode chosen by the
 * show methods. Items are added first; each holds one or more option strings, a style, a return
 * value and the index of the option shown. A show method measures the items, sizes and centres the
 * box with layout, and sets state. The owner calls update each tick and a paint variant to draw.
 * In command mode the Canvas calls commandAction, and update reports that choice on the next tick.
 */
package VelsaVan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu implements CommandListener {
    /**
     * 0 hidden (paintFrame draws nothing), 1 static list, 2 text scrolling upward, 3 list with an
     * arrow moved by keys, 4 items also offered as Canvas commands.
     */
    int state;
    /**
     * 1 when the box must be redrawn; paintFrame draws only then and clears it, so paintImage
     * skips unchanged frames while paint and repaintImage force a draw.
     */
    int dirty = 0;
    int screenWidth = 96;
    int screenHeight = 65;
    /**
     * Cap on boxHeight in layout.
     */
    int maxBoxHeight = 62;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int itemWidth;
    int itemsHeight;
    /**
     * Vertical position of the first line relative to textY; negative values move the list up.
     */
    int scrollOffset;
    /**
     * Ticks to wait between scroll steps in state 2; framesLeft counts them down.
     */
    int pauseFrames;
    int framesLeft;
    int selected;
    int lineHeight;
    String[][] labels;
    /**
     * Per item: [0] style bits, [1] value returned by update, [2] index of the shown string in
     * that item's labels row.
     */
    int[][] items;
    Command[] commands;
    Canvas canvas;
    /**
     * Value of the command chosen in state 4, or -1 when none is waiting for update.
     */
    int pendingAction = -1;

    public Menu() {
        // The arrow's line step is the height of this font.
        this.lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    }

    /**
     * Box height is capped 5 pixels below the screen height.
     */
    public Menu(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.maxBoxHeight = this.screenHeight - 5;
        this.lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    }

    public void open() {
        reset(0, 0);
    }

    public void openWithHeight(int h) {
        reset(0, h);
    }

    /**
     * Width or height 0 lets layout size the box to its content; hides the menu and drops all
     * items, leaving selected as it was.
     */
    public void reset(int w, int h) {
        this.state = 0;
        this.labels = null;
        this.items = null;
        this.boxWidth = w;
        this.boxHeight = h;
    }

    public void addLine(int style, String label) {
        addItemLines(style, new String[]{label}, 0, 0);
    }

    public void addItemWithStyle(int style, String label, int value) {
        addItemLines(style, new String[]{label}, value, 0);
    }

    /**
     * Style bits: low nibble 0 left, 1 centred, 2 right; bits in 240 bold; bits in 3840 medium
     * instead of small. value is what update returns for the item and option the starting option.
     * Both arrays grow by one per call.
     */
    public void addItemLines(int style, String[] labels, int value, int option) {
        int oldLen = this.items != null ? this.items.length : 0;
        String[][] newLabels = new String[oldLen + 1][];
        int[][] newItems = new int[oldLen + 1][];
        int i = 0;
        while (i < oldLen) {
            newLabels[i] = this.labels[i];
            newItems[i] = this.items[i];
            i++;
        }
        // The caller's array is stored as is, so later changes to it show in the menu.
        newLabels[i] = labels;
        newItems[i] = new int[]{style, value, option};
        this.labels = newLabels;
        this.items = newItems;
    }

    /**
     * Fits the box to the content unless a size was given, caps its height, centres it on the
     * screen and insets the text area 3 pixels on each side.
     */
    public void layout(int contentWidth, int contentHeight) {
        if (this.boxWidth == 0) {
            this.boxWidth = contentWidth;
        }
        if (this.boxHeight == 0) {
            this.boxHeight = contentHeight;
        }
        if (this.boxHeight > this.maxBoxHeight) {
            this.boxHeight = this.maxBoxHeight;
        }
        this.boxX = (this.screenWidth - this.boxWidth) / 2;
        this.boxY = (this.screenHeight - this.boxHeight) / 2;
        this.textX = this.boxX + 3;
        this.textY = this.boxY + 3;
        this.textWidth = this.boxWidth - 6;
        this.textHeight = this.boxHeight - 6;
        // Outside state 2 spare height centres the items: with screen height 65, box height 40 and
        // itemsHeight 24, boxY is 12, textY goes from 15 to 20 and textHeight from 34 to 24. State
        // 2 keeps the full height so text can scroll through it.
        if (this.state != 2 && this.textHeight > this.itemsHeight) {
            this.textY += (this.textHeight - this.itemsHeight) / 2;
            this.textHeight = this.itemsHeight;
        }
        this.dirty = 1;
    }

    public void showMenu() {
        if (this.items == null) {
            return;
        }
        this.state = 1;
        measure(this.labels, this.items);
        // The 6 added to each measure leaves room for the 3-pixel inset on both sides.
        layout(this.itemWidth + 6, this.itemsHeight + 6);
        this.scrollOffset = 0;
    }

    public void show() {
        showWithDelay(1);
    }

    /**
     * Starts the text just below the visible area; update then moves it up once per delay+1 ticks.
     */
    public void showWithDelay(int delay) {
        if (this.items == null) {
            return;
        }
        this.state = 2;
        this.pauseFrames = delay;
        this.framesLeft = this.pauseFrames;
        measure(this.labels, this.items);
        layout(this.itemWidth + 6, this.itemsHeight + 6);
        // An offset equal to textHeight puts the first line just under the text area.
        this.scrollOffset = this.textHeight;
    }

    public void showSlider() {
        if (this.items == null) {
            return;
        }
        this.state = 3;
        // measure with every item bold so the width fits the highlighted entry
        for (int i = 0; i < this.items.length; i++) {
            this.items[i][0] = 16;
        }
        measure(this.labels, this.items);
        for (int i = 0; i < this.items.length; i++) {
            this.items[i][0] = 0;
        }
        // Widens the box by 10 pixels for the arrow column, then moves the text 10 pixels right so
        // the arrow, drawn at textX - 8, stays inside the box; itemWidth is restored after.
        this.itemWidth += 10;
        layout(this.itemWidth + 6, this.itemsHeight + 6);
        this.textX += 10;
        this.itemWidth -= 10;
        this.scrollOffset = 0;
        this.selected = 0;
        // Style 16 makes the highlighted item bold; alignment bits were cleared to 0, so slider
        // items are drawn left-aligned.
        this.items[this.selected][0] = 16;
    }

    public void attach(Canvas c) {
        if (this.items == null) {
            return;
        }
        // Each item becomes a SCREEN command on the canvas and this menu its listener; close
        // undoes both.
        this.state = 4;
        this.pendingAction = -1;
        this.canvas = c;
        this.commands = new Command[this.items.length];
        for (int i = 0; i < this.items.length; i++) {
            // Its label is the option shown at attach time.
            this.commands[i] = new Command(this.labels[i][this.items[i][2]], Command.SCREEN, 1);
            c.addCommand(this.commands[i]);
        }
        c.setCommandListener(this);
    }

    /**
     * itemWidth becomes the widest option string of any item, at least 8; itemsHeight sums one
     * font height per item, since only one option is shown per line.
     */
    public void measure(String[][] labels, int[][] items) {
        this.itemWidth = 8;
        this.itemsHeight = 0;
        for (int i = 0; i < labels.length; i++) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, (items[i][0] & 240) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, (items[i][0] & 3840) != 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            this.itemsHeight += font.getHeight();
            for (int j = 0; j < labels[i].length; j++) {
                int w = font.stringWidth(labels[i][j]);
                if (this.itemWidth < w) {
                    this.itemWidth = w;
                }
            }
        }
    }

    /**
     * Call once per tick. key is read only in state 3 and dir only in state 2; -1 means nothing
     * happened, -2 that scrolling text has run out, any other value is an item's value.
     */
    public int update(int key, int dir) {
        int ret = -1;
        switch (this.state) {
            case 2:
                // A step happens once framesLeft drops below 0, so delay 1 gives one step every 2
                // calls.
                this.framesLeft--;
                if (this.framesLeft < 0) {
                    this.framesLeft = this.pauseFrames;
                    this.dirty = 1;
                    // dir 1 moves 5 pixels per step, dir -1 holds the text while still marking it
                    // dirty, any other value moves 1 pixel.
                    if (dir == 1) {
                        this.scrollOffset -= 4;
                    }
                    if (dir != -1) {
                        this.scrollOffset--;
                        // Once the last line has left the top, the step is undone by one pixel and
                        // -2 is returned; each later step returns -2 again.
                        if (this.scrollOffset < (-this.itemsHeight)) {
                            this.scrollOffset++;
                            ret = -2;
                            break;
                        }
                    }
                }
                break;
            case 3:
                // Key 2 moves the selection up and 8 down, stopping at the first and last item.
                switch (key) {
                    case 2:
                        if (this.selected > 0) {
                            this.selected--;
                            this.dirty = 1;
                            break;
                        }
                        break;
                    case 5:
                        // Key 5 cycles the selected item to its next option, wrapping to 0 after
                        // the last, and returns the item's value.
                        if (++this.items[this.selected][2] == this.labels[this.selected].length) {
                            this.items[this.selected][2] = 0;
                        }
                        ret = this.items[this.selected][1];
                        this.dirty = 1;
                        break;
                    case 8:
                        if (this.selected < this.items.length - 1) {
                            this.selected++;
                            this.dirty = 1;
                            break;
                        }
                        break;
                }
                // Styles are rewritten on every call so only the selected item is bold.
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i][0] = 0;
                }
                this.items[this.selected][0] = 16;
                break;
            case 4:
                // The option is cycled here rather than in commandAction, so the change appears on
                // the tick that reports the command.
                if (this.pendingAction != -1) {
                    if (++this.items[this.selected][2] == this.labels[this.selected].length) {
                        this.items[this.selected][2] = 0;
                    }
                    ret = this.pendingAction;
                    this.pendingAction = -1;
                    break;
                }
                break;
        }
        return ret;
    }

    public void repaintImage(Image dest) {
        this.dirty = 1;
        paintFrame(dest.getGraphics());
    }

    public void paint(Graphics dest) {
        this.dirty = 1;
        paintFrame(dest);
    }

    public void paintImage(Image dest) {
        paintFrame(dest.getGraphics());
    }

    /**
     * Fills the box black with a one-pixel white border, then draws the items; the clip on dest is
     * left set to the text area.
     */
    public void paintFrame(Graphics dest) {
        if (this.state == 0) {
            return;
        }
        if (this.dirty == 0) {
            return;
        }
        this.dirty = 0;
        dest.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        dest.setColor(0);
        dest.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        dest.setColor(16777215);
        dest.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
        drawItems(dest, this.labels, this.items);
    }

    public void drawItems(Graphics dest, String[][] labels, int[][] items) {
        dest.setClip(this.boxX + 3, this.boxY + 3, this.boxWidth - 6, this.boxHeight - 6);
        dest.setColor(16777215);
        if (this.state == 3) {
            dest.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The arrow moves down the text area in 1/256 steps while the list scrolls against it,
            // keeping the selected line beside the arrow. With textHeight 40, lines 12 high, 5
            // items and selected 2, arrowY is 14 and scrollOffset -10.
            int arrowY = ((((this.textHeight - this.lineHeight) * 256) / Math.max(1, items.length - 1)) * this.selected) / 256;
            dest.drawString(">", this.textX - 8, this.textY + arrowY, Graphics.LEFT | Graphics.TOP);
            this.scrollOffset = (-this.lineHeight) * this.selected;
            this.scrollOffset += arrowY;
        }
        // Each line advances offset by its own font height, drawn or not.
        int offset = this.scrollOffset;
        for (int i = 0; i < labels.length; i++) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, (items[i][0] & 240) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, (items[i][0] & 3840) != 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            // Lines wholly below the text area or far above it are skipped; the clip trims partly
            // visible ones.
            if (this.textY + offset > -20 && offset < this.textHeight) {
                dest.setFont(font);
                int o = items[i][2];
                // Low-nibble values other than 0, 1 and 2 draw nothing.
                if ((items[i][0] & 15) == 0) {
                    dest.drawString(labels[i][o], this.textX, this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }
                if ((items[i][0] & 15) == 1) {
                    dest.drawString(labels[i][o], this.textX + ((this.textWidth - font.stringWidth(labels[i][o])) / 2), this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }
                if ((items[i][0] & 15) == 2) {
                    dest.drawString(labels[i][o], this.textX + (this.textWidth - font.stringWidth(labels[i][o])), this.textY + offset, Graphics.LEFT | Graphics.TOP);
                }
            }
            offset += font.getHeight();
        }
    }

    /**
     * Removes only commands added by attach; open then hides the menu and drops all items.
     */
    public void close() {
        if (this.commands != null) {
            for (int i = 0; i < this.commands.length; i++) {
                this.canvas.removeCommand(this.commands[i]);
                this.commands[i] = null;
            }
            this.canvas.setCommandListener(null);
            this.commands = null;
        }
        open();
    }

    /**
     * Needs items present and selected within range.
     */
    public int getSelectedOption() {
        return this.items[this.selected][2];
    }

    public void commandAction(Command c, Displayable s) {
        if (this.commands == null) {
            return;
        }
        for (int i = 0; i < this.commands.length; i++) {
            // The Command keeps the label shown at attach time, so it is matched by identity.
            if (c == this.commands[i]) {
                this.pendingAction = this.items[i][1];
                this.selected = i;
                return;
            }
        }
    }
}
