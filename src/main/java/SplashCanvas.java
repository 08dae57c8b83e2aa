import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * This is the canvas for the splash animation for the beginning of the app.  This uses the logo0 - logo5.png images.  This canvas also is in charge of 
 * playing the transition music for the splash screens.  Uses sound1.mid.
 */

public class SplashCanvas extends Canvas implements Runnable
{
  // Drawing vars

  public int screenWidth;
  public int screenHeight;
  

  
  // Context vars
  // These vars are used to store references to the objects responsible for the managment of the program

  public MIDlet midlet;
  public Displayable nextDisplayable;
  
  // Music vars
  // These vars are used for keeping track of the music settings

  public static boolean musicOn = false;
  public static boolean running = true;
  public static boolean firstRun = true; 
  public static boolean inMenu = false;
  public Image spareImage=null;
  public Image soundAskImage = null;
  private static int screenState = -1;
  private static byte heartCount = 5;
  private static byte emptyHeartCount = 3;
  public String resourcePrefix = "/logo";

  private static boolean soundEnabled=true;

  public Image logoImage = null;
  public Image heartImage = null;
  public Image heartEmptyImage= null;
  public Image buttonImage = null;

  public int leftKeyCode = -6;
  public int rightKeyCode = -7;

  private static final int[][] buttonBounds = new int[][]
  { new int[]
    { 0, 295, 48, 25
    }
    , new int[]
    { 192, 295, 48, 25
    }
  };
  
  /**
   * Check whether a point lies inside a rectangular region
   * @param x         X location of the point
   * @param y         Y location of the point
   * @param rLeft     Left side of the rectangular region
   * @param rTop      Top side of the rectangular region
   * @param rWidth    Width of the rectangular region
   * @param rHeight   Height of the rectangular region
   * @return True, if (x,y) is within the region (edges exclusive). False otherwise.
   */
  public boolean containsPoint(int x, int y, int rLeft, int rTop, int rWidth, int rHeight)
  {
    return (((x > rLeft) && (x < (rLeft + rWidth))) && (y > rTop) && (y < (rTop + rHeight)));
  }
  
  /**
   * Gets the button that was hit.
   * @param x The screen 'x' position
   * @param y The screen 'y' position
   * @return -1 if no button was hit, or the index of the button that was hit.
   */
  public int hitButton(int x, int y)
  {
    int foundAt = -1;
    for (int i = 0; i < buttonBounds.length; i++)
    {
      if (containsPoint(x, y,
                        buttonBounds[i][0], buttonBounds[i][1],
                        buttonBounds[i][2], buttonBounds[i][3]))
      {
        foundAt = i;
        break;
      }
    }
    return foundAt;
  }


  public void pointerPressed(int x, int y)
  {
    int index = hitButton(x, y);
    int key;
    switch (index)
    {
      case 0:
        key=leftKeyCode;
        break;
      case 1:
        key=rightKeyCode;
        break;
      default:
        return;
    }
    keyPressed(key);
  }

  public void keyPressed(int key)
  {
    if (inMenu)
    {
      if (key==leftKeyCode){
        musicOn=true;
        running = true;
        inMenu=false;
      }
      else if (key==rightKeyCode){
        musicOn=false;
        running=true;
        inMenu=false;
      }
      if (key==leftKeyCode || key==rightKeyCode){
        setScreenState(2);
        logoImage=null;
        heartImage=null;
        heartEmptyImage=null;
        buttonImage=null;
        soundAskImage=null;
      }
    }
  }

  public void keyReleased(int key)
  {

  }

  // Canvas methods

  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    System.out.println(screenState + "=======");
    switch (screenState)
    {
      case 0:
      case 1:
        if (loadMenuImages())
        {
          int gap = 5;
          g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2,
                      screenHeight / 2 - logoImage.getHeight() - gap, 0);
          int buttonX = screenWidth / 2 - logoImage.getWidth() / 2 - gap;
          int buttonY = screenHeight / 2 + (screenHeight > 128 ? (screenHeight > 176 ? 0 : buttonImage.getHeight()) : 0);
          g.drawImage(buttonImage, buttonX, buttonY, 0);
          for (byte n = 0; n < heartCount; n++)
          {
            if (n < emptyHeartCount)
              g.drawImage(heartEmptyImage, 8 + buttonX + buttonImage.getWidth() + gap + n * (heartImage.getWidth() + gap / 2 + 7),
                          buttonY + buttonImage.getHeight() / 2 - heartImage.getHeight() / 2, 0);
            else
              g.drawImage(heartImage, 8 + buttonX + buttonImage.getWidth() + gap + n * (heartImage.getWidth() + gap / 2 + 7),
                          buttonY + buttonImage.getHeight() / 2 - heartImage.getHeight() / 2, 0);
          }
        }
        else
        {
          setScreenState(1);
        }
        if (!soundEnabled)
        {
          setScreenState(2);
          logoImage=null;
          heartImage=null;
          heartEmptyImage=null;
          buttonImage=null;
          break;
        }
        if (screenState == 1)
        {
          if (loadSoundImage())
          {
            g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            break;
          }
          g.setColor(255, 255, 255);
          g.drawString("\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", screenWidth / 2, screenHeight - 25,
                       Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString("\ufffd\ufffd", 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
          g.drawString("\ufffd\ufffd", screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
        break;
      case 2:
        if (!loadImages())
        {
          running = false;
          return;
        }
        if (running && frameIndex < frameScript.length)
        {
          drawScene(g);
          return;
        }
        break;
      default:
        break;
    }
  }

  public void setScreenState(int state)
  {
    if (screenState != state)
      screenState = state;
  }

  private boolean  loadMenuImages(){
    try
    {
      if (logoImage == null)
        logoImage = Image.createImage(resourcePrefix+"/logo.png");
      if (heartImage==null)
        heartImage = Image.createImage(resourcePrefix+"/h_xin.png");
      if (heartEmptyImage==null)
        heartEmptyImage = Image.createImage(resourcePrefix+"/r_xin.png");
      if (buttonImage==null)
        buttonImage = Image.createImage(resourcePrefix+"/b.png");

      return true;
    }
    catch (IOException ex)
    {
      logoImage = null;
      heartImage = null;
      heartEmptyImage = null;
      buttonImage = null;
      System.out.println("asd"+ex);
      return false;
    }
  }

  private boolean loadSoundImage()
  {
    try
    {
      if (soundAskImage == null)
        soundAskImage = Image.createImage(resourcePrefix+"/soundAsk.png");
      return true;
    }
    catch (IOException ex)
    {
      soundAskImage = null;
      return false;
    }
  }


  
  /**
   * Constructs a new splash animation, shows it and starts its thread.
   * @param midlet
   * The MIDlet whose display is used.
   * @param nextDisplayable
   * The displayable to show when the animation finishes
   * @param width
   * Width of the current devices screen
   * @param height
   * Height of the current devices screen
   */
  public SplashCanvas(MIDlet midlet, Displayable nextDisplayable, int width,
                      int height)
  {
    setFullScreenMode(true);
    
    this.midlet = midlet;
    this.nextDisplayable = nextDisplayable;
        
    this.screenWidth = width;
    this.screenHeight = height;     
        
    loadMusic();
    
    // Put this canvas out there!
    
    Display.getDisplay(this.midlet).setCurrent(this);
    
    // start thread
    
    animThread = new Thread(this);
    animThread.start();
    
    setScreenState(0);
  }
  
  private volatile Thread animThread;

  /**
   * Drops the reference to the animation thread.
   */
  public synchronized void stopThread()
  {
    if (animThread != null)
    {
      animThread = null;      
    }
  }
  
  public long lastFrameTime = 0;
    
  public static int minFrameMillis = 5;
  
  public void run()
  {
    try
    {
      if (firstRun)
      {
        repaint();
        serviceRepaints();
        Thread.sleep(2000);
        setScreenState(1);
        firstRun = false;
        inMenu = true;
      }
        
      while (inMenu)
      {
        repaint();
        serviceRepaints();
        Thread.sleep(200);
      }
      
      // Animate loop
      while (SplashCanvas.running)
      {
        if (frameIndex == 0)
          updateMusic();

        repaint();
        serviceRepaints();


        Thread.sleep(frameScript[frameIndex][6]);

        frameIndex++;

        if (lastFrameTime == 0)
        {
          lastFrameTime = System.currentTimeMillis();
        }
        else
        {
          long diff = System.currentTimeMillis() - lastFrameTime;

          if (diff < minFrameMillis)
          {
            Thread.sleep(minFrameMillis - diff);
          }

          // Set last frame time to the current time
          lastFrameTime = System.currentTimeMillis();
        }

        if (frameIndex >= frameScript.length)
          SplashCanvas.running = false;
      }
    }
    catch (Exception ex)
    {}
    finally
    {
      // The animation is done: hand the display back to the next screen.
      stopThread();            
      if (this.nextDisplayable != null)
      {
        Display.getDisplay(this.midlet).setCurrent(nextDisplayable);
        releaseImages();
      }

    }
  }
  
  // Image vars

  public Image backgroundImage = null;
  
  public Image[] logoFrames = null;
  public Image logo51Image = null;
  public Image logo52Image = null;
  
  public static Player music=null;
  
  /**
   * Loads the specific splash animation images into memory. Images loaded are: bg, logo0-logo5, logo51, logo52.
   * There is a check to see if the sprites have already been loaded.  This makes sure the Images are only created once.
   * @return Boolean value of whether all the images could be loaded successfuly
   */
  public boolean loadImages()
  {
    try
    {
      if (backgroundImage == null)
        backgroundImage = Image.createImage(resourcePrefix+"/bg.png");

      if (logoFrames == null)
      {
        logoFrames = new Image[6];
        for (int i = 0; i < 6; i++)
          logoFrames[i] = Image.createImage(resourcePrefix+"/logo"+i+".png");
      }

      if (logo51Image == null)
        logo51Image = Image.createImage(resourcePrefix+"/logo51.png");
      if (logo52Image == null)
        logo52Image = Image.createImage(resourcePrefix+"/logo52.png");

      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  /**
   * Helper that loads a MID files into a player.  Reloads the player whenever this method is run.
   */
  
  public void loadMusic()
  {
    try
    {
      music = Manager.createPlayer(getClass().getResourceAsStream(resourcePrefix+"/sound1.mid"), "audio/midi");
      music.realize();
      music.setLoopCount(1);

    }
    catch (Exception ex)
    {
    }
  }
  
  /**
   * Helper method to start the music player and play the MID file.  Only runs if music has been enabled.
   */
  public void updateMusic()
  {
    try
    {      
      if (musicOn)
      {
        if (music != null)
          music.start();
      } else
      {
        music.close();
        music = null;
      }
    }
    catch (Exception ex)
    {
    }
  }
  
  /**
   * Closes the music player and drops references to it and to the splash images.
   *
   */
  public void releaseImages()
  {
    spareImage=null;
    soundAskImage=null;
    backgroundImage=null;
    logo51Image=null;
    logo52Image=null;
    if (music != null)
      music.close();
    music=null;
  }
  
  // Animation scripts
  
  public int[] smallXs=new int[]{35, 88, 140};
  public int[] largeXs=new int[]{48, 119, 191};
  public int[] dropOffsets=new int[]{16, 14, 5, 1, -3, -2, 2};
  public int[] offsetsY=new int[]{16, 12, 2,-8, -12};
  public int[] logo5Phases=new int[]{18,15,-2,0};
  public int baseY=72;
  
  public int frameScript[][] = new int[][]
  {
    // Each row holds three (image index, value) pairs, one per slot, followed by
    // the delay in milliseconds. An image index of -1 draws nothing in that slot.
    
    {2, dropOffsets[6],0,
       dropOffsets[6], 1, dropOffsets[6],
       500},

    {2, dropOffsets[2],0,
       dropOffsets[2], 1, dropOffsets[2],
       minFrameMillis},
    {2, dropOffsets[1],0,
       dropOffsets[1], 1, dropOffsets[1],
       minFrameMillis},
    {2, dropOffsets[0],0,
       dropOffsets[0], 1, dropOffsets[0],
       minFrameMillis,2},

    {-1, logo5Phases[0],-1, logo5Phases[0],-1, logo5Phases[0], minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[0],-1, logo5Phases[0], minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[1],-1, logo5Phases[0],  minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[2],-1, logo5Phases[0],  minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[3],-1, logo5Phases[0],  minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[0],-1, logo5Phases[0],  minFrameMillis},
    {-1, logo5Phases[0], 5, logo5Phases[1], 5, logo5Phases[0],  minFrameMillis, 1},
    {-1, logo5Phases[0], 5, logo5Phases[2], 5, logo5Phases[1], minFrameMillis},
    {5, logo5Phases[0],  5, logo5Phases[3], 5, logo5Phases[2], minFrameMillis},
    {5, logo5Phases[1],  5, logo5Phases[0], 5, logo5Phases[3], minFrameMillis},
    {5, logo5Phases[2],  5, logo5Phases[1], 5, logo5Phases[0], minFrameMillis},
    {5, logo5Phases[3],  5, logo5Phases[2], 5, logo5Phases[1], minFrameMillis},
    {5, logo5Phases[0],  5, logo5Phases[3], 5, logo5Phases[2], minFrameMillis},
    {5, logo5Phases[1],  5, logo5Phases[0], 5, logo5Phases[3], minFrameMillis},
    {5, logo5Phases[2],  2, dropOffsets[0], 5, logo5Phases[0], minFrameMillis},
    {5, logo5Phases[3],  2, dropOffsets[1], 5, logo5Phases[1], minFrameMillis},
    {5, logo5Phases[0],  2, dropOffsets[2], 5, logo5Phases[2], minFrameMillis},
    {5, logo5Phases[1],  2, dropOffsets[3], 5, logo5Phases[3], minFrameMillis},
    {5, logo5Phases[2],  2, dropOffsets[4], 5, logo5Phases[0], minFrameMillis},
    {5, logo5Phases[3],  2, dropOffsets[5], 5, logo5Phases[1],  minFrameMillis},
    {3, dropOffsets[0],2,dropOffsets[6], 5, logo5Phases[2],  minFrameMillis},
    {3, dropOffsets[1],2,dropOffsets[6], 5, logo5Phases[3],  minFrameMillis},
    {3, dropOffsets[2],2,dropOffsets[6], 5, logo5Phases[0],  minFrameMillis},
    {3, dropOffsets[3],2,dropOffsets[6], 5, logo5Phases[1],  minFrameMillis},
    {3, dropOffsets[4],2,dropOffsets[6], 5, logo5Phases[2],  minFrameMillis},
    {3, dropOffsets[5],2,dropOffsets[6], 5, logo5Phases[3],  minFrameMillis},
    {4, dropOffsets[0],2,dropOffsets[6], 3, dropOffsets[6],  minFrameMillis},
    {4, dropOffsets[1],2,dropOffsets[6], 3, dropOffsets[6],  minFrameMillis},
    {4, dropOffsets[2],2,dropOffsets[6], 3, dropOffsets[6],  minFrameMillis},
    // End of animation
    {4, dropOffsets[6],2,dropOffsets[6], 3, dropOffsets[6],  1000}, // Keep it on screen longer.

  };
  public static int frameIndex = 0;  

  public void drawScene(Graphics g)
  {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage(backgroundImage, 0, 0, 0);

    for (int i=0;i<3;i++)
    {
      
      if (frameScript[frameIndex][i*2] != -1)
      {
      
        int currX=(screenWidth<240?smallXs[i]:largeXs[i]);
        if (frameScript[frameIndex][i*2]==3)
          currX=(screenWidth<240?smallXs[0]:largeXs[0]);
        else if (frameScript[frameIndex][i*2]==4)
          currX=(screenWidth<240?smallXs[2]:largeXs[2]);

        if (frameScript[frameIndex][i*2]==5)
        {
            int[] centerShift=new int[]{0,-1,-1};
          if (frameScript[frameIndex][i*2+1]==logo5Phases[0])
            g.drawImage(logo51Image,currX+centerShift[i],baseY-1,Graphics.TOP|Graphics.HCENTER);
          else if (frameScript[frameIndex][i*2+1]==logo5Phases[1])
            g.drawImage(logoFrames[frameScript[frameIndex][i*2]],currX,baseY+26,Graphics.HCENTER|Graphics.VCENTER);
          else if (frameScript[frameIndex][i*2+1]==logo5Phases[2])
            g.drawImage(logo52Image,currX+centerShift[i],baseY-2,Graphics.TOP|Graphics.HCENTER);
        }
        else
        g.drawImage(logoFrames[frameScript[frameIndex][i*2]],currX,frameScript[frameIndex][i*2+1]+100-2, Graphics.HCENTER|Graphics.VCENTER);
      }
    }
  }    
  
}
