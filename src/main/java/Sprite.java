import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int typeId;
    public boolean compact;
    public short[] points;
    public short[] extras;
   
    public byte[] counts;
    public short[] offsets;
    public byte[] data;
   
    public byte[] lengths;
    public byte[][] rows;
    public byte[] flags;

    public short[] boxes;

    public Image image;
    public SpriteSheet renderer;

    public static int[] scratchInts;
    public static long[] scratchLongs;
    public int header;

    public Sprite() {
        typeId = -1;
    }
   
    public void load(DataInputStream dis, int size) throws Exception {

        header = GameCanvas.readInt(dis);
        typeId = GameCanvas.readBEUnsignedShort(dis);
        int count = GameCanvas.readBEUnsignedShort(dis);
     
        points = new short[count * 2];
        compact = (true);

        int pointSize = (compact) ? 2 : 4;
       
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < pointSize; j++) {
                points[i * pointSize + j] = (short) (short) GameCanvas.readShortBE(dis);
            }
        }

        count = GameCanvas.readBEUnsignedShort(dis);
       
        extras = new short[count * 8];
        counts = new byte[count];
        offsets = new short[count];

        short dataPos = 0;

        int dataSize = GameCanvas.readBEUnsignedShort(dis) << 2;
        data = new byte[dataSize];
       
        for (int index = 0; index < count; index++) {
            byte info = GameCanvas.readUnsignedByte(dis);
            int subCount = GameCanvas.readUnsignedByte(dis) & 0xFF;

            counts[index] = (byte) (subCount);
            offsets[index] = (short) dataPos;

            int position = (int) dataPos << 2;
            dataPos = (short) (dataPos + subCount);
            subCount <<= 2;
           
            while (--subCount >= 0) {
                data[position++] = (byte) GameCanvas.readSignedByte(dis);
            }

            if ((info & 0x80) != 0) {
                extras[index * 8] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 1] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 2] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 3] = (short) (short) GameCanvas.readSignedByte(dis);
            }
            if ((info & 0x40) != 0) {
                extras[index * 8 + 4] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 5] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 6] = (short) (short) GameCanvas.readSignedByte(dis);
                extras[index * 8 + 7] = (short) (short) GameCanvas.readSignedByte(dis);
            }
        }

       
        count = GameCanvas.readBEUnsignedShort(dis);

        lengths = new byte[count];
        rows = new byte[count][];
        flags = new byte[count];

        int i;

        for (i = 0; i < count; i++) {

            int len = GameCanvas.readUnsignedByte(dis) & 0xFF;
            lengths[i] = (byte) len;
            rows[i] = new byte[len * 2];
            byte[] buffer = rows[i];
            try {
                GameCanvas.readBytes(dis, buffer, 0, len * 2);
                flags[i] = GameCanvas.readUnsignedByte(dis);
            } catch (Exception e) {
                // read errors for a row are ignored
            }
        }

        count = GameCanvas.readUnsignedByte(dis) & 0xFF;
        count++;

        boxes = new short[count * 4];

        for (i = 0; i < count; i++) {
            boxes[i * 4 + 0] = (short) (short) GameCanvas.readShortBE(dis);
            boxes[i * 4 + 1] = (short) (short) GameCanvas.readShortBE(dis);
            boxes[i * 4 + 2] = (short) (short) GameCanvas.readShortBE(dis);
            boxes[i * 4 + 3] = (short) (short) GameCanvas.readShortBE(dis);
        }

    }

    public void paint(int type, int spriteId, int x, int y, boolean flipH, boolean flipV) {
        int rotate, sx, sy, w, h;
        byte[] spriteData = data;
        int dataPos = (int) offsets[spriteId] << 2;
        int limit = dataPos + ((counts[spriteId] & 0xFF) << 2);

        for (; dataPos < limit; dataPos += 4) {

            rotate = (int) (spriteData[dataPos + 1] & 0xFF) >> 6;
            int rect;
            if (compact) {
                rect = (int) (int) ((spriteData[dataPos + 0] & 0xFF) + ((spriteData[dataPos + 1] & 0x3F) << 8));

                rect <<= 1;
                sx = sy = (short) 0;
                w = (int) points[rect];
                h = (int) points[rect + 1];
            } else {
                rect = (int) (spriteData[dataPos + 0] & 0xFF) << 2;
                sx = (int) points[rect];
                sy = (int) points[rect + 1];
                w = (int) points[rect + 2];
                h = (int) points[rect + 3];
            }

            int dx = x;
            int dy = y;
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
            if ((rotate & 2) != 0) {
                dx -= w;
            }
            if ((rotate & 1) != 0) {
                dy -= h;
            }
           
            int clipX = dx;
            int clipY = dy;
            int clipW = dx +w;
            int clipH = dy +h;
           
            if (clipW > 176) clipW = 176;
            if (clipH > 220) clipH = 220;
            int limitY = GameCanvas.viewTop;
            if (GameCanvas.dialogVisible) limitY = 0;
           
            if ( clipW <= 0 || clipH <= limitY || clipW - clipX <= 0 || clipH - clipY <= 0) {
                continue;
            }

            GameCanvas.graphics.setClip(clipX, clipY, clipW-clipX, clipH-clipY);
           
            if (renderer != null) {
                renderer.setPalette(type);
                if (compact) {
                    renderer.drawFrame(GameCanvas.graphics, rect >> 1, dx, dy, rotate, Graphics.TOP | Graphics.LEFT);
                } else {
                    renderer.drawFrame(GameCanvas.graphics, rect >> 2, dx, dy, rotate, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                try{
                    GameCanvas.drawImageRegion(image, sx, sy, w, h, rotate, dx, dy, 20);
                }catch (Exception e){
                }
            }

            GameCanvas.graphics.setClip(0, 0, 176, 220);
        }
    }
}
