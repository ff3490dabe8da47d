/*
 * Runs the MIDlet lifecycle and holds shared helpers. The first startApp loads strings, builds the
 * game screen and starts a thread that loads images. The loader reports back through
 * showLoadProgress and loadingFinished, and loadingFinished lays out the screen, loads saved
 * scores and starts the game. pauseApp and later startApp calls either suspend and resume the
 * loader or save and restore the current displayable. The rest draws gradients, wraps text, and
 * stores scores in the "save" record and settings in the "config" record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {
  public static Display display;
  public static MainMidlet instance;

  public static GameScreen2 gameScreen;
  public static boolean softKeysSwapped;
  public static boolean cheatsEnabled = false;
  public static boolean paused;
  public static boolean loading = true;
  /**
   * settings[0] is the sound switch: when it is 0, saveConfig stops all sounds, and sound is on
   * only while it is non-zero.
   */
  public static int[] settings = {
    1 };
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static String[] appInfo;
  /**
   * Counts showLoadProgress calls so the screen is updated only now and then.
   */
  private static int progressCalls = 0;
  private static Displayable pausedDisplayable;

  public MainMidlet() {
    instance = this;
  }

  public final void startApp() {
    // display is null only on the first call, so every later call is a resume.
    if (display == null)
    {
    	display = Display.getDisplay(this);
    	
    	readAppProperties();
      try {
        DataInputStream langStream;
        // A missing or unreadable lang.dat is ignored and startup goes on.
        StringTable.loadStrings(langStream=new DataInputStream(getClass().getResourceAsStream("/lang.dat")));
        langStream.close();
      }
      catch (Exception exception) {

      }
      appInfo = new String[5];
      appInfo[0] = getVersion();
      appInfo[1] = "160";
      appInfo[2] = "$Name:  $";
      appInfo[3] = "20060215";
      appInfo[4] = "1559";

      ResourceLoader.init(this);
      gameScreen = new GameScreen2(this);

      gameScreen.createCommands();

      ResourceLoader.initCache();
      display.setCurrent(gameScreen);
      // Started last because the loader calls back into gameScreen through showLoadProgress, so
      // gameScreen must exist first.
      new Thread(instance).start();
    }
    else if (loading)
      ResourceLoader.setSuspended(false);
    else if (paused) {
      display.setCurrent(pausedDisplayable);
      paused = false;
    }
  }

  public final void run() {
    ResourceLoader.loadStartImages();
  }

  public static final void showLoadProgress(int progress, int maxProgress) {
    // Starting at 0, the first update happens on the 12th call. After the reset, the next update
    // comes 11 calls later.
    if (progressCalls > 10) {
      GameScreen2.progress = progress;
      GameScreen2.maxProgress = maxProgress;
      gameScreen.setState((byte) 23);
      progressCalls = 0;
    }
    progressCalls++;
  }

  public static final void loadingFinished(int status, String message) {
    loading = false;
    // Any status other than 0 only clears the loading flag.
    if (status == 0) {
      for (int i = 8; i > 0; i--) {
        // Calls InputHelper.prefetch with 8 down to 1 OR-ed into a fixed base value.
        InputHelper.prefetch(131072 | i);
      }

      GameScreen.init(gameScreen);

      // Set before the layout is computed; ListMenu copies this value when it is constructed.
      GameScreen2.lineHeight = GameScreen2.font.getHeight();
      GameScreen2.initLayout();
      GameScreen2.computeLayout();
      loadGame();

      try {
        Thread.sleep(500L);
      }
      catch (Exception exception) {
      }
      gameScreen.start();
    }
  }

  public final void pauseApp() {
    if (loading)
      ResourceLoader.setSuspended(true);
    else if (!paused) {
      pausedDisplayable = display.getCurrent();
      paused = true;
      InputHelper.stopAll();
      if (gameScreen != null) gameScreen.hideNotify();

    }
  }

  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public static final void readAppProperties() {
    String value;
    // Only JAD_SK_PLACEMENT and ENABLE_CHEATS change state. A non-numeric SWP id makes parseInt or
    // parseByte throw, and nothing here catches it. cheatsEnabled is only ever set to true, never
    // back to false.
    if ((value = instance.getAppProperty("SWP-Device-Id")) != null)
      Integer.parseInt(value.trim());
    if ((value = instance.getAppProperty("JAD_SK_PLACEMENT")) != null
        && value.trim().equals("1"))
      softKeysSwapped = true;
    else
      softKeysSwapped = false;
    if ((value = instance.getAppProperty("SWP-Carrier-Id")) != null)
      Byte.parseByte(value.trim());
    if ((value = instance.getAppProperty("CarrierDeviceID")) != null)
      value.trim();
    if ((value = instance.getAppProperty("ENABLE_CHEATS")) != null
        && (value = value.trim()).equals("true"))
      cheatsEnabled = true;
  }

  public static final String getVersion() {
    String version;
    if ((version = instance.getAppProperty("MIDlet-Version")) != null)
      return version.trim();
    return "1.0.2";
  }

  public static final void drawGradientBar(Graphics graphics, boolean horizontal, int x, int y, int width, int height, int startColor, int endColor, int inset, int skew, int fixedLength) {
    // split both colours into their RGB channels
    int startR = startColor << 8 >>> 24;
    int startG = startColor << 16 >>> 24;
    int startB = startColor << 24 >>> 24;
    int endR = endColor << 8 >>> 24;
    int endG = endColor << 16 >>> 24;
    int endB = endColor << 24 >>> 24;
    int lines = horizontal ? height : width;
    int length = horizontal ? width : height;
    if (lines <= 0)
      return;
    for (int line = 0; line < lines; line++) {
      int r = startR;
      int g = startG;
      int b = startB;
      if (lines != 1) {
        // Interpolates so the first line is exactly the start colour and the last exactly the end
        // colour. For 3 lines from red 0 to 200 this gives 0, 100, 200.
        r += line * (endR - startR) / (lines - 1);
        g += line * (endG - startG) / (lines - 1);
        b += line * (endB - startB) / (lines - 1);
      }
      graphics.setColor(r << 16 | g << 8 | b);
      int offset = inset * line;
      int pos = horizontal ? y + skew * line : x + skew * line;
      // With fixedLength 1 every line has full length. With 0, each line is shortened by 2*offset
      // and starts offset further in, so with a positive inset the bar narrows symmetrically.
      int len = length - (1 - fixedLength) * 2 * offset;
      if (horizontal)
        graphics.fillRect(x + offset, pos, len, 1);
      else
        graphics.fillRect(pos, y + offset, 1, len);
    }

  }

  public static final short drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int anchor) {
    // Keeps a 5-pixel margin. The return value is the y just below the last line drawn.
    maxWidth -= 5;
    String[] lines = wrapText(text, maxWidth);

    for (int k = 0; k < lines.length; k++) {
      graphics.drawString(lines[k], x, y, anchor);
      y += GameScreen2.lineHeight;
    }

    return (short) y;
  }

  public static final String[] wrapText(String text, int maxWidth) {
    Vector lines;
    StringBuffer line;
    int lineWidth=0;
    String[] words;
    lines = new Vector();
    words = splitWords(text);
    line = new StringBuffer();
    for (int n = 0; n < words.length; n++) {
      String word = words[n];
      if (word .equals( "\n")) {
        if (line.length() > 0) {
          lines.addElement(line.toString());
          line.delete(0, line.length());
        } else {
          lines.addElement("");
        }
        lineWidth = 0;
      } else {
        int wordWidth = font.stringWidth(word);
        // Greedy fit in which a word on an empty line is always accepted, even if wider than
        // maxWidth. For example, with maxWidth 50, words 20 wide and a 4-wide space: 24, then 44
        // <= 50 fits (48), then 68 > 50 starts a new line.
        if (lineWidth + wordWidth <= maxWidth || line.length() == 0) {
          if (line.length() > 0) {
            line.append(' ');
          }
          line.append(word);
          // Counts a trailing space after each word. After a wrap the count starts without one.
          lineWidth += wordWidth + font.charWidth(' ');
        } else {
          lines.addElement(line.toString());
          line.delete(0, line.length());
          line.append(word);
          lineWidth = wordWidth;
        }
      }
    }
    if (line.length() > 0) {
      lines.addElement(line.toString());
    }
    String[] result = new String[lines.size()];
    for (int n = 0; n < lines.size(); n++) {
      result[n] = (String) lines.elementAt(n);
    }
    return result;
  }

  /**
   * Splits on spaces, dropping empty tokens. A newline becomes a token of its own, and '_' ends a
   * token but stays on it. For example, "a_b c\nd" gives "a_", "b", "c", "\n", "d".
   */
  public static final String[] splitWords(String text) {
    Vector words = new Vector();
    StringBuffer word = new StringBuffer();
    for (int i=0;i< text.length();i++) {
      
      char c = text.charAt(i);
      if ((c != ' ')) {
      if ((c == '\n') && (word.length() > 0)) {
        words.addElement(word.toString());
        word.delete(0, word.length());
      }
      word.append(c);
      
      if (c == '\n') {
        words.addElement(word.toString());
        word.delete(0, word.length());
        continue;
      }
      }
      
      if (((c == ' ') || (c == '_') || (i== text.length() - 1)) && (word.length() > 0)) {
        words.addElement(word.toString());
        word.delete(0, word.length());
      }
    }
    String[] result = new String[words.size()];
    for (int i=0;i< words.size();i++) {
      result[i] = (String) words.elementAt(i);
    }
    return result;
  }

  public static final void loadGame() {
    DataInputStream dis = null;
    // Allocated only once: 40 level scores with cleared flags, and 12 best scores.
    if (GameScreen2.levelScores == null) {
      GameScreen2.levelScores = new int[40];
      GameScreen2.levelCleared = new boolean[40];
      GameScreen2.bestScores = new int[12];
    }
    try
    {
      // A record of exactly one available byte is treated like a missing record and replaced by
      // defaults. Otherwise the layout is 40 pairs of int and boolean, then 12 ints, matching
      // saveGame.
      if ( ( dis = Storage.openRecord("save", 2)) != null&& 
          dis.available() != 1){
    	  
    	  for (int i = 0; i < GameScreen2.levelScores.length; i++) {
              GameScreen2.levelScores[i] = dis.readInt();
              GameScreen2.levelCleared[i] = dis.readBoolean();
              
            }
          
            for (int i = 0; i < 12; i++) {
              GameScreen2.bestScores[i] = dis.readInt();
            }
         
            dis.close();
      }
      else
      {
    	  int i;
          for (i = 0; i < 40; i++) {
            GameScreen2.levelScores[i] = -1;
            GameScreen2.levelCleared[i] = false;
          }
          // Every level starts at -1 except level 0, which starts at 0.
          GameScreen2.levelScores[0] = 0;

          for (i = 0; i < 12; i++) GameScreen2.bestScores[i] = -1;
         saveGame(); 
      }
      
      
    }
    catch (Exception e)
    {
      // On a read failure the record is deleted, and the arrays keep whatever was read before the
      // failure.
      Storage.deleteRecord("save");
    }
  }

  public static final boolean saveGame() {
    boolean success = false;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      
      for (int i = 0; i < GameScreen2.levelScores.length; i++) {
        dos.writeInt(GameScreen2.levelScores[i]);
        dos.writeBoolean(GameScreen2.levelCleared[i]);
      }


      
      for (int i = 0; i < 12; i++) {
        dos.writeInt(GameScreen2.bestScores[i]);
      }

     // A failed write deletes the record. Exceptions are swallowed, so the result is then false.
     success = Storage.writeRecord( "save", 2, baos.toByteArray());
     if(!success) Storage.deleteRecord("save");
      dos.close();
      baos.close();

    }
    catch (Exception e) {}
    return success;
  }

  public static final boolean saveConfig() {
    // Applies the sound setting before persisting, so it takes effect even if the write fails.
    if (settings[0] == 0)
    {
      InputHelper.stopAll();
    }
    InputHelper.setSoundOn(settings[0] != 0);
    boolean success = false;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( baos);

      for (int i = 0; i < settings.length; i++) {
        dos.writeInt(settings[i]);
      }
       success = Storage.writeRecord( "config", 1, baos.toByteArray());
       if(!success ) Storage.deleteRecord("config");
      dos.close();
      baos.close();


    }
    catch (Exception e) {
    }
    
    return success;
  }

  public static final void loadConfig() {
    DataInputStream dis = null;
    
    try {
      if ((dis = Storage.openRecord("config",1 )) != null && dis.available() != 1) {
        for (int i = 0; i < settings.length; i++) {
          settings[i] = dis.readInt();
        }

        dis.close();

      }
      else{
          // With no usable record, the current defaults are written.
          saveConfig();
      }
    }
    catch (Exception e){
      
      Storage.deleteRecord("config");
    }
    // Runs on every path, including after a failed read.
    GameScreen2.refreshSettings();
    InputHelper.setSoundOn(settings[0] != 0);
  }
}
