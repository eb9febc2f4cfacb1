/*
 * Draws one frame of a sprite sheet as a Layer. The source rectangle comes either from a uniform
 * grid of cells or from per-frame strip data read from a byte array. advanceTime and setFrameIndex
 * first wrap or clamp frameIndex into the range 0 to sequenceLength - 1. updateFrame then turns it
 * into currentFrame, going through frameMap when one is set. paint uses currentFrame to work out
 * both rectangles, skips frames that are wholly off screen, and draws the full image through a
 * temporary clip so only the chosen cell shows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends Layer {

    public Image image;
    private int imageWidth;
    private int imageHeight;
    public int columns;
    public int rows;
    public int frameCount;
    public int sequenceLength;
    public int frameIndex;
    private int currentFrame;
    /**
     * Time units per frame, the same units advanceTime receives; setFps stores 1000 / fps here,
     * and 67 is what setFps(15) would give.
     */
    public int frameDelay = 67;
    public int anchorX;
    public int anchorY;
    /**
     * Optional frame sequence: when non-null, frameIndex indexes this array and its entries are
     * the cell numbers actually drawn.
     */
    public int[] frameMap;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    /**
     * Top pixel row of each frame in the strip layout; only the byte-array constructor fills it,
     * and its being non-null is what switches paint to that layout.
     */
    public int[] frameSourceY;
    public int[] frameWidths;
    public boolean looping = false;
    /**
     * Scratch rectangle values, recomputed on every paint call.
     */
    int drawX;
    int drawY;
    int srcX;
    int srcY;
    int drawWidth;
    int drawHeight;

    /**
     * The whole image is one frame, so the grid is 1 by 1 and the sequence has one entry.
     */
    public FrameAnimation(Image image) {
        this.image = image;
        this.width = this.imageWidth = image.getWidth();
        this.height = this.imageHeight = image.getHeight();
        this.rows = 1;
        this.columns = 1;
        this.frameCount = 1;
        this.sequenceLength = 1;
    }

    /**
     * Column and row counts use integer division, so leftover pixels are ignored; a 14x5 image
     * with 7x5 cells gives 2 columns, 1 row and 2 frames.
     */
    public FrameAnimation(Image image, int cellWidth, int cellHeight) {
        this.image = image;
        this.width = cellWidth;
        this.height = cellHeight;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.columns = this.imageWidth / cellWidth;
        this.rows = this.imageHeight / cellHeight;
        this.sequenceLength = this.frameCount = this.columns * this.rows;
    }

    /**
     * Strip layout: frames sit in one column, so rows equals the frame count. The stream holds
     * big-endian shorts: width, height and count, then for each frame its x offset, y offset,
     * source y and width. On an IOException the constructor returns quietly and keeps whatever was
     * read; allocated arrays keep zeros for unread entries.
     */
    public FrameAnimation(Image image, byte[] data) {
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.columns = 1;
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            this.width = input.readShort();
            this.height = input.readShort();
            short count = input.readShort();
            this.rows = count;
            this.frameCount = count;
            this.sequenceLength = count;
            this.frameOffsetX = new int[this.frameCount];
            this.frameOffsetY = new int[this.frameCount];
            this.frameSourceY = new int[this.frameCount];
            this.frameWidths = new int[this.frameCount];
            for (int i = 0; i < this.frameCount; ++i) {
                this.frameOffsetX[i] = input.readShort();
                this.frameOffsetY[i] = input.readShort();
                this.frameSourceY[i] = input.readShort();
                this.frameWidths[i] = input.readShort();
            }
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * An fps of 0 throws ArithmeticException from the division.
     */
    public final void setFps(int fps) {
        this.frameDelay = 1000 / fps;
    }

    /**
     * time is a total, not a delta. With frameDelay 67 and time 200, frameIndex is 2; looping over
     * a 2-frame sequence wraps it to 0, and non-looping clamps it to the last frame, 1.
     */
    public final void advanceTime(int time) {
        this.frameIndex = time / this.frameDelay;
        if (this.looping) {
            this.frameIndex %= this.sequenceLength;
        } else {
            this.frameIndex = this.frameIndex <= 0 ? 0 : (this.frameIndex >= this.sequenceLength - 1 ? this.sequenceLength - 1 : this.frameIndex);
        }
        this.updateFrame();
    }

    public final void setFrameIndex(int index) {
        // Clamps to 0..sequenceLength - 1, so out-of-range requests show the first or last frame.
        this.frameIndex = index <= 0 ? 0 : (index >= this.sequenceLength - 1 ? this.sequenceLength - 1 : index);
        this.updateFrame();
    }

    /**
     * A null map restores the plain 0..frameCount - 1 sequence. currentFrame is set to 0 directly,
     * not read through the map, so the map's first entry takes effect only at the next advanceTime
     * or setFrameIndex.
     */
    public final void setFrameMap(int[] map) {
        this.frameMap = map;
        this.frameIndex = 0;
        this.currentFrame = 0;
        if (map != null) {
            this.sequenceLength = map.length;
        } else {
            this.sequenceLength = this.frameCount;
        }
    }

    private final void updateFrame() {
        if (this.frameMap != null) {
            this.currentFrame = this.frameMap[this.frameIndex];
        } else {
            this.currentFrame = this.frameIndex;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.frameSourceY != null) {
            // In the strip layout each frame carries its own destination offset, added after
            // subtracting the anchor.
            this.drawX = this.x - this.anchorX + this.frameOffsetX[this.currentFrame];
            this.drawY = this.y - this.anchorY + this.frameOffsetY[this.currentFrame];
            // A frame's height is the gap to the next frame's source row, and the last frame runs
            // to the image bottom; source rows 0, 10, 25 in a 40-pixel image give heights 10, 15,
            // 15.
            if (this.currentFrame == this.rows - 1) {
                this.drawHeight = this.imageHeight - this.frameSourceY[this.currentFrame];
            } else {
                this.drawHeight = this.frameSourceY[this.currentFrame + 1] - this.frameSourceY[this.currentFrame];
            }
            this.drawWidth = this.frameWidths[this.currentFrame];
        } else {
            this.drawX = this.x - this.anchorX;
            this.drawY = this.y - this.anchorY;
            this.drawWidth = this.width;
            this.drawHeight = this.height;
        }
        // Skips drawing when the rectangle lies wholly outside the area from 0,0 to
        // GameCanvas.screenWidth by screenHeight.
        if (this.drawX >= GameCanvas.screenWidth || this.drawY >= GameCanvas.screenHeight || this.drawX + this.drawWidth <= 0 || this.drawY + this.drawHeight <= 0) {
            return;
        }
        if (this.frameSourceY != null) {
            this.srcX = 0;
            this.srcY = this.frameSourceY[this.currentFrame];
        } else {
            // Grid cells are numbered row by row; with 3 columns, frame 4 is column 1 and row 1,
            // so the source is (width, height).
            this.srcX = this.width * (this.currentFrame % this.columns);
            this.srcY = this.height * (this.currentFrame / this.columns);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Clip to the frame rectangle and draw the whole image shifted so the frame lands at
        // drawX/drawY. The caller's clip is restored afterwards.
        graphics.clipRect(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
        graphics.drawImage(this.image, this.drawX - this.srcX, this.drawY - this.srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
