/*
 * A Layer that draws one string, clipped to its own rectangle, with either a drop shadow or an
 * outline behind it. setText measures the string into textWidth, and setTextAndFit also resizes
 * the label to that width. paint picks the x position by scrolling, centring or left placement,
 * draws the background copies, then draws the main text in color on top. It restores the caller's
 * color and clip before returning.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Layer {
    public String text;
    public Font font;
    public int color;
    public int highlightColor;
    public int style;
    /**
     * Measured text width plus 1 pixel each side; it can exceed width, which is what triggers
     * scrolling.
     */
    public int textWidth;
    public int alignment;

    public TextLabel(Font font, int x, int y, int width, int color, int highlightColor, int style) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.textWidth = width;
        // The height is font height plus 2, with a minimum of 14.
        int height = this.font.getHeight() + 2;
        if (height < 14) {
            height = 14;
        }
        this.height = height;
        this.color = color;
        this.highlightColor = highlightColor;
        this.style = style;
    }

    /**
     * -1 clears the text; other ids are resolved through GameCanvas.getString.
     */
    public final void setText(int id) {
        if (id != -1) {
            this.setText(GameCanvas.getString(id));
        } else {
            this.setText(null);
        }
    }

    public final void setText(String value) {
        if (value != null) {
            this.text = new String(value);
            this.textWidth = this.font.stringWidth(this.text) + 2;
        } else {
            this.text = null;
            this.textWidth = 2;
        }
    }

    public final void setTextAndFit(int id) {
        if (id != -1) {
            this.setTextAndFit(GameCanvas.getString(id));
        } else {
            this.setTextAndFit(null);
        }
    }

    public final void setTextAndFit(String value) {
        this.setText(value);
        this.setSize(this.textWidth, this.height);
    }

    public final void paint(Graphics graphics) {
        // Null or empty text draws nothing and leaves the Graphics unchanged.
        if (this.text == null || this.text.compareTo("") == 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(this.x, this.y, this.width, this.height);
        graphics.setFont(this.font);
        int previousColor = graphics.getColor();
        int textY = this.y + 1;
        int textX;
        // Style bit 8 scrolls only when the text overflows the label by more than 2 pixels.
        if ((this.style & 8) != 0 && this.textWidth > this.width + 2) {
            // scroll text that is wider than the label back and forth
            if ((textX = (1000 - GameCanvas.getTimeMillis() % 2000) * (this.textWidth - this.width) / 1000) < 0) {
                textX = -textX;
            }
            // The shift cycles every 2000 time units: with 20 pixels of overflow it is 20 at 0, 0
            // at 1000 and 10 at 1500, then back to 20, so the text slides left and returns.
            textX = this.x + 1 - textX;
        } else if (this.alignment == 0) {
            // alignment 0, the default, centres: width 50 and textWidth 30 give an offset of (50 -
            // 30 + 1) >> 1 = 10.
            textX = this.x + 1 + (this.width - this.textWidth + 1 >> 1);
        } else {
            textX = this.x + 1;
        }
        // Style bit 1 draws three copies in highlightColor below and to the right, forming a drop
        // shadow.
        if ((this.style & 1) != 0) {
            graphics.setColor(this.highlightColor);
            graphics.drawString(this.text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX + 1, textY + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX, textY + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            if ((this.style & 2) != 0) {
                graphics.setColor(this.highlightColor);
            } else {
                // Otherwise 8 copies around the text form an outline, in highlightColor when bit 2
                // is set, else in black or white to contrast with the text. 0xFFFF00 sums to 510,
                // which is over 256, so the outline is black.
                int blue = this.color & 255;
                int green = this.color >> 8 & 255;
                int red = this.color >> 16 & 255;
                if (blue + red + green > 256) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16777215);
                }
            }
            graphics.drawString(this.text, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX + 1, textY + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX, textY + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX - 1, textY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.text, textX - 1, textY + 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(this.color);
        // The main text goes last, at the centre of the outline offsets.
        graphics.drawString(this.text, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(previousColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
