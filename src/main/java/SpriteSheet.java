/*
 * Loads a packed sprite resource into palettes, raw palette-index bytes and per-frame offsets,
 * then turns frames into RGB images on demand. load opens the resource and readStream parses it:
 * flag bits choose fixed or per-frame sizes and byte or short offset steps, while readPalettes
 * reads dimensions or the run-length shift, then the palettes and the pixel bytes. initCache must
 * run before drawFrame, since drawFrame indexes the frames array that initCache creates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

  public int frameWidth;
  public int frameHeight;
  public int frameCount;

  /**
   * Scratch buffer reused for frames of up to 2048 pixels, so small frames allocate nothing when
   * decoded.
   */
  private int pixelBuffer[] = new int[2048];
  private int[] pixels;
  public byte[] pixelIndices;
  public int[] frameOffsets;
  public int[][] palettes;
  /**
   * At -1, drawFrame draws nothing.
   */
  public int paletteIndex = -1;

  public Image[] frames;
  /**
   * Each slot holds a cached image index in its upper 16 bits, with 0x100 added below.
   */
  public int[] cacheSlots;
  public int cacheCursor;
  public int cacheSize;
  public int flags;
  /**
   * In run-length mode, each data byte holds a repeat count above the low indexShift bits and a
   * palette index in those bits.
   */
  public int indexShift, indexMask;
  public byte[] frameSizes;
  public int curWidth, curHeight;
  public static boolean loaded = false;

  public SpriteSheet() {
  }

  public void load(String path) {
    try {
      java.io.DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      readStream(in);
      in.close();
      in = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.gc();
  }

  public void readStream(java.io.DataInputStream in) {
    try {
      flags = GameCanvas.readInt(in);
      readPalettes(in);
      // Flag 0x00080000 means the stream carries a frame count, followed by a width and a height
      // byte per frame.
      if ((flags & 0x00080000) != 0) {
        frameCount = GameCanvas.readBEUnsignedShort(in);
        frameSizes = new byte[frameCount * 2];
        GameCanvas.readBytes(in, frameSizes, 0, frameSizes.length);
      }
      frameOffsets = new int[frameCount];
      int pos = 0;
      // Offsets are running sums of frame data lengths: width*height under flag 1024, otherwise
      // one unsigned byte, or a short when flag 0x00200000 is set. Lengths 10, 4, 7 give offsets
      // 0, 10, 14.
      for (int i = 0; i < frameCount; i++) {
        frameOffsets[i] = pos;
        if ((flags & 1024) != 0) {
          pos += frameWidth * frameHeight;
        } else {
          if ((flags & 0x00200000) == 0) {
            pos += (GameCanvas.readSignedByte(in) & 0xFF);
          } else {
            pos += GameCanvas.readShortBE(in);
          }
        }
      }
      setPalette(0);
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Under flag 1024 every frame shares frameWidth and frameHeight; otherwise both come from
   * frameSizes at 2*frameNr.
   */
  public void selectFrame(int frameNr) {
    if ((flags & 1024) != 0) {
      curWidth = frameWidth;
      curHeight = frameHeight;
    } else {
      int pos = frameNr * 2;
      curWidth = (frameSizes[pos] & 0xFF);
      curHeight = (frameSizes[pos + 1] & 0xFF);
    }
  }

  public void release() {
    pixelIndices = null;
    frameOffsets = null;
    palettes = null;
  }

  private void decodePixels(int frameNr, int size) {
    int index = 0;
    if (size > 2048) {
      pixels = new int[size];
    } else {
      pixels = pixelBuffer;
    }
    int[] palette = palettes[paletteIndex];
    int pixelIdx = frameOffsets[frameNr];
    try {
      if ((flags & 1024) != 0) {
        // Both counters start one lower so the pre-increments begin at index 0 and at the frame's
        // first byte.
        index--;
        pixelIdx--;
        while (++index < size) {
          pixels[index] = palette[pixelIndices[++pixelIdx] & 0xFF];
        }
      } else {
        // Run-length data: the high bits hold the repeat count, the low bits the palette index
        while (index < size) {
          // With indexShift 4, byte 0x35 gives 3+1=4 copies of palette entry 5.
          int count = ((pixelIndices[pixelIdx] & 0xFF) >> indexShift) + 1;
          int c = palette[pixelIndices[pixelIdx++] & indexMask];
          while (--count >= 0) {
            pixels[index++] = c;
          }
        }
      }
    } catch (Exception e)
    {}
  }

  public boolean setPalette(int index) {
    paletteIndex = index;
    return true;
  }

  private void readPalettes(java.io.DataInputStream in) {
    try {
      if ((flags & 1024) != 0) {
        frameWidth = (GameCanvas.readSignedByte(in) & 0xFF);
        frameHeight = (GameCanvas.readSignedByte(in) & 0xFF);
        frameCount = GameCanvas.readBEUnsignedShort(in);
      } else {
        indexShift = (GameCanvas.readSignedByte(in) & 0xFF);
        // For indexShift 4 this gives 0xFF >> 4 = 0x0F.
        indexMask = 0xFF >> (8 - indexShift);
      }
      int dataSize = GameCanvas.readInt(in);
      palettes = new int[(GameCanvas.readSignedByte(in) & 0xFF)][];
      int paletteSize = (GameCanvas.readSignedByte(in) & 0xFF);
      for (int i = 0; i < palettes.length; i++) {
        palettes[i] = new int[paletteSize];
        for (int j = 0; j < paletteSize; j++) {
          // Each 4-bit channel times 17 fills a whole byte: 0xF becomes 0xFF and 0x8 becomes 0x88.
          int c = GameCanvas.readBEUnsignedShort(in);
          // Expand ARGB4444 to ARGB8888
          palettes[i][j] = (((c & 0xF000) >>> 12) * 17 * 16777216) & 0xFF000000 |
              (((c & 0x0F00) >>> 8) * 17 * 65536) & 0x00FF0000 |
              (((c & 0x00F0) >>> 4) * 17 * 256) & 0x0000FF00 |
              (c & 0x000F) * 17;
        }
      }
      pixelIndices = new byte[dataSize];
      GameCanvas.readBytes(in, pixelIndices, 0, dataSize);
    } catch (Exception e) {
    }
    System.gc();
  }

  public void initCache(int palette, int slotCount) {
    try {
      // A second call leaves an existing cache and its palette unchanged.
      if (frames == null) {
        // One image per frame for each palette, at frame + frameCount * palette.
        int cnt = (palettes.length) * frameCount;
        frames = new Image[cnt];
        paletteIndex = -1;
        setPalette(palette);
        // With slotCount 0, every frame of the chosen palette is decoded now; zero-sized frames
        // stay null.
        if (slotCount == 0) {
          for (int f = 0; f < frameCount; f++) {
            selectFrame(f);
            if (curWidth > 0 && curHeight > 0) {
              decodePixels(f, curWidth * curHeight);
              frames[f + frameCount * palette] = Image.createRGBImage(pixels, curWidth, curHeight, true);
            }
          }
        } else {
          cacheSize = slotCount;
          cacheSlots = new int[slotCount];
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Draws a frame, decoding it into the image cache on first use.
   * The last argument is not used.
   */
  public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
    if (frame >= frameCount) {
      return;
    }
    if (paletteIndex < 0) {
      return;
    }
    selectFrame(frame);
    if (curWidth <= 0 || curHeight <= 0) {
      return;
    }
    int cidx = frame + frameCount * paletteIndex;
    if (frames[cidx] == null) {
      // On a miss, the slot at cacheCursor drops its old image and records the new index, then the
      // cursor moves round-robin. With cacheSize 3, the fourth miss evicts slot 0's image.
      if (cacheSlots[cacheCursor] >= 0) {
        frames[cacheSlots[cacheCursor] >> 16] = null;
      }
      cacheSlots[cacheCursor] = cidx << 16;
      cacheSlots[cacheCursor] += 0x100;
      cacheCursor = (cacheCursor + 1) % cacheSize;
      // frame is below frameCount, so the modulo yields frame itself.
      decodePixels(cidx % frameCount, curWidth * curHeight);
      frames[cidx] = Image.createRGBImage(pixels, curWidth, curHeight, true);
    }

    GameCanvas.graphics.setClip(x, y, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    g.drawRegion(frames[cidx], 0, 0, curWidth, curHeight, transform, x, y,
        Graphics.TOP | Graphics.LEFT
        );
    g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

    // Drops a large decoded array; pixelBuffer itself stays allocated.
    pixels = null;
  }
}
