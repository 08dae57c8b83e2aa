/*
 * Loads a sprite definition from a binary stream and draws its frames as composites of rectangular
 * image pieces. load reads, in order, a header, a type id, a rectangle table, per-frame module
 * lists with optional extra boxes, animation step rows and a motion table. paint walks one frame's
 * four-byte module entries, resolving each to a rectangle, applying flips and offsets, clipping to
 * the screen, and drawing through the renderer when one is set or otherwise from the image. load
 * must run before paint, since paint indexes the arrays load fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int typeId;
    public boolean compact;
    /**
     * Holds two shorts (width, height) per rectangle when compact, otherwise four (x, y, width,
     * height).
     */
    public short[] frameRects;
    public short[] extras;
   
    /**
     * Per frame, counts holds the module count and offsets holds where that frame's run starts in
     * data, both in four-byte units.
     */
    public byte[] counts;
    public short[] offsets;
    /**
     * Four bytes per module: low byte of the rectangle index, a byte whose top two bits are the
     * flip code and whose low six bits extend the compact index, then signed x and y offsets.
     */
    public byte[] data;
   
    public byte[] lengths;
    public byte[][] animSteps;
    public byte[] motionIndices;

    public short[] motions;

    public Image image;
    public SpriteSheet renderer;

    public static int[] objectHeaders;
    public static long[] objectMasks;
    public int header;

    public Sprite() {
        typeId = -1;
    }
   
    public void load(DataInputStream dis, int actorIndex) throws Exception {

        header = GameCanvas.readInt(dis);
        typeId = GameCanvas.readBEUnsignedShort(dis);
        int count = GameCanvas.readBEUnsignedShort(dis);
     
        frameRects = new short[count * 2];
        // Because compact is set true here, rectSize below is 2, which matches the count * 2 array
        // size.
        compact = true;

        int rectSize = (compact) ? 2 : 4;
       
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < rectSize; j++) {
                frameRects[i * rectSize + j] = GameCanvas.readShortBE(dis);
            }
        }

        count = GameCanvas.readBEUnsignedShort(dis);
       
        extras = new short[count * 8];
        counts = new byte[count];
        offsets = new short[count];

        short dataPos = 0;

        // The size is stored as a module count, and the shift converts it to bytes, so 10 modules
        // give 40 bytes.
        int dataSize = GameCanvas.readBEUnsignedShort(dis) << 2;
        data = new byte[dataSize];
       
        for (int index = 0; index < count; index++) {
            byte info = GameCanvas.readUnsignedByte(dis);
            int subCount = GameCanvas.readUnsignedByte(dis) & 0xFF;

            counts[index] = (byte) (subCount);
            offsets[index] = (short) dataPos;

            // For example, dataPos 3 with subCount 2 fills bytes 12 to 19, and dataPos becomes 5.
            int position = (int) dataPos << 2;
            dataPos = (short) (dataPos + subCount);
            subCount <<= 2;
           
            while (--subCount >= 0) {
                data[position++] = GameCanvas.readSignedByte(dis);
            }

            // Bit 0x80 marks a four-value box stored in extras slots 0 to 3, and bit 0x40 a second
            // box in slots 4 to 7; absent boxes stay zero.
            if ((info & 0x80) != 0) {
                extras[index * 8] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 1] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 2] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 3] = GameCanvas.readSignedByte(dis);
            }
            if ((info & 0x40) != 0) {
                extras[index * 8 + 4] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 5] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 6] = GameCanvas.readSignedByte(dis);
                extras[index * 8 + 7] = GameCanvas.readSignedByte(dis);
            }
        }

       
        count = GameCanvas.readBEUnsignedShort(dis);

        lengths = new byte[count];
        animSteps = new byte[count][];
        motionIndices = new byte[count];

        int i;

        for (i = 0; i < count; i++) {

            int len = GameCanvas.readUnsignedByte(dis) & 0xFF;
            lengths[i] = (byte) len;
            animSteps[i] = new byte[len * 2];
            byte[] buffer = animSteps[i];
            // If reading a row fails, its buffer and motion index keep their zero fill, and the
            // loop goes on to the next row.
            try {
                GameCanvas.readBytes(dis, buffer, 0, len * 2);
                motionIndices[i] = GameCanvas.readUnsignedByte(dis);
            } catch (Exception e) {
                // read errors for a row are ignored
            }
        }

        count = GameCanvas.readUnsignedByte(dis) & 0xFF;
        // The stored count is one less than the number of entries, so a stored 0 still yields one
        // four-short motion.
        count++;

        motions = new short[count * 4];

        for (i = 0; i < count; i++) {
            motions[i * 4 + 0] = GameCanvas.readShortBE(dis);
            motions[i * 4 + 1] = GameCanvas.readShortBE(dis);
            motions[i * 4 + 2] = GameCanvas.readShortBE(dis);
            motions[i * 4 + 3] = GameCanvas.readShortBE(dis);
        }

    }

    public void paint(int paletteId, int frameId, int x, int y, boolean flipH, boolean flipV) {
        int rotate, sx, sy, w, h;
        byte[] spriteData = data;
        int dataPos = (int) offsets[frameId] << 2;
        int limit = dataPos + ((counts[frameId] & 0xFF) << 2);

        for (; dataPos < limit; dataPos += 4) {

            // The top two bits are the flip code: bit value 2 is horizontal and bit value 1 is
            // vertical, as the adjustments below use them.
            rotate = (int) (spriteData[dataPos + 1] & 0xFF) >> 6;
            int rect;
            if (compact) {
                // The compact index has 14 bits: bytes 0x05 and 0x41 give 5 + (1 << 8) = 261 with
                // rotate 1, and doubling gives 522, the start of its width/height pair.
                rect = (spriteData[dataPos + 0] & 0xFF) + ((spriteData[dataPos + 1] & 0x3F) << 8);

                rect <<= 1;
                sx = sy = (short) 0;
                w = (int) frameRects[rect];
                h = (int) frameRects[rect + 1];
            } else {
                rect = (int) (spriteData[dataPos + 0] & 0xFF) << 2;
                sx = (int) frameRects[rect];
                sy = (int) frameRects[rect + 1];
                w = (int) frameRects[rect + 2];
                h = (int) frameRects[rect + 3];
            }

            int dx = x;
            int dy = y;
            // Flipping the whole frame mirrors each module's offset and toggles that module's own
            // flip bit, so a piece that is already mirrored is drawn unmirrored.
            if (flipH) {
                dx -= spriteData[dataPos + 2];
                rotate ^= 2;
            } else {
                dx += spriteData[dataPos + 2];
            }
            if (flipV) {
                dy -= spriteData[dataPos + 3];
                rotate ^= 1;
            } else {
                dy += spriteData[dataPos + 3];
            }
            // A horizontal flip moves the anchor left by the width: x 100, offset 10, w 16 gives
            // dx 74, spanning 74 to 90, which mirrors 110 to 126 about 100.
            if ((rotate & 2) != 0) {
                dx -= w;
            }
            if ((rotate & 1) != 0) {
                dy -= h;
            }
           
            int clipX = dx;
            int clipY = dy;
            int clipRight = dx +w;
            int clipBottom = dy +h;
           
            if (clipRight > GameCanvas.SCREEN_WIDTH) clipRight = GameCanvas.SCREEN_WIDTH;
            if (clipBottom > GameCanvas.SCREEN_HEIGHT) clipBottom = GameCanvas.SCREEN_HEIGHT;
            // A piece whose bottom edge is at or above viewTop is skipped, but while a dialog is
            // visible only pieces wholly above the screen top are skipped.
            int limitY = GameCanvas.viewTop;
            if (GameCanvas.dialogVisible) limitY = 0;
           
            if ( clipRight <= 0 || clipBottom <= limitY || clipRight - clipX <= 0 || clipBottom - clipY <= 0) {
                continue;
            }

            GameCanvas.graphics.setClip(clipX, clipY, clipRight-clipX, clipBottom-clipY);
           
            if (renderer != null) {
                renderer.setPalette(paletteId);
                if (compact) {
                    // rect >> 1 turns the doubled offset back into a rectangle index, just as rect
                    // >> 2 does in the four-short layout.
                    renderer.drawFrame(GameCanvas.graphics, rect >> 1, dx, dy, rotate, Graphics.TOP | Graphics.LEFT);
                } else {
                    renderer.drawFrame(GameCanvas.graphics, rect >> 2, dx, dy, rotate, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                try{
                    // 20 is Graphics.TOP | Graphics.LEFT; any exception from this draw is
                    // discarded, and the loop moves on to the next piece.
                    GameCanvas.drawImageRegion(image, sx, sy, w, h, rotate, dx, dy, 20);
                }catch (Exception e){
                }
            }

            // Restoring the full-screen clip after each piece stops later drawing on the shared
            // graphics from being cut to this piece.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        }
    }
}
