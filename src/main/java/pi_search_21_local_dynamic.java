import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class pi_search_21_local_dynamic extends PApplet {
  public static final boolean FULLSCREEN = true;

  public static boolean USE_FILECHANNEL = false;
  public static boolean PUFF_DIGITS_TO_MEMORY = false;

  public static boolean LOAD_DIGITS_ON_BACKGROUND = true;
  public static String INPUT_FILENAME = "001.gz";
  public static String PUFFED_FILENAME = "digits.txt";
  public static final String INFO_URL = "//pi-search.example/pi";

  // typing variables
  byte[] typed;
  int typedCount;
  int typedFoundCount;
  String typedStr = "";

  // find variables
  int foundIndex;
  int lastFirstMatch, lastLastMatch;

  // Model variables
  double each;        // how wide each digit is
  SoftDouble left;             // value and spring to allow easing
  int visibleCount;   // how many digits we can see at a time
  int baseline, baselineTyping;      // where to draw the text
  double oldPos;       // where we were when we started an easing
  final int EDGE = 20;            // a margin around the edge

  // Font variables
  float scaling;
  float threeDotWidth;

  // Button images
  static PImage infoImage;
  Rect infoRect;
  static PImage twitImage;
  Rect twitRect;
  String twitMess;

  // our digits:
  static int digitCounter = 0; // keep track of how many digits we've loaded
  static final int TOTAL_DIGITS = 100000000;
  /**
   * Holds raw bytes from the input file, one character per digit, which draw() casts straight to
   * char.
   */
  static byte[] digits = new byte[TOTAL_DIGITS];
  static boolean digitsLoaded = false;

  // fonts
  static PFont numberFont, wordFont, wordSmallFont;

  // end
  float exitY;
  Rect exitRect;

  // search state
  boolean searching = false;    // if this is true, we're searching
  int fadeOutMillis = 500;   // ms for fadeout animation
  float alpha = 0.0f;

  // whether to load digits at beginning of render cycle
  boolean loadDigitsNextFrame = true;
  boolean triggerNewSearchAfterLoad = false;

  public void setup() {


    size(displayWidth, displayHeight);
    // Sizes are scaled against a 640-pixel short side, so a 1280-pixel short side gives scaling 2.
    scaling = min(width, height) / 640f;
    if (LOAD_DIGITS_ON_BACKGROUND) { // launch load process on a separate thread
      thread("loadDigits");
    }
    // load fonts
    numberFont = createFont("SourceSansPro-Bold.ttf", (int)(120 * scaling));
    wordFont = createFont("SourceSansPro-Light.ttf", (int)(25 * scaling));
    wordSmallFont= createFont("SourceSansPro-Light.ttf", (int)(12 * scaling));

    // a bit of model setup
    textFont(numberFont);
    each = textWidth('0');
    // One extra digit covers the partly visible digit at each edge, since the view scrolls by
    // fractions of a digit.
    visibleCount = 1 + (int) Math.ceil(width / each);

    // setup key variables
    setupKeys();

    baseline = height / 3;
    textFont(numberFont);

    baselineTyping = (int)(baseline - textAscent());
    threeDotWidth = textWidth("3.");

    if (twitImage == null) {
      twitImage = loadImage("twitter.png");
    }
    if (infoImage == null) {
      infoImage = loadImage("fathom.png");
    }

    // setup rects
    textFont(wordFont);
    float iconSize = textAscent() * 0.9f * scaling;

    if (width > height) {
      float rightEdge = width - (iconSize * 1.5f);
      rightEdge -= iconSize * 0.5f;
      // Icons line up with the rows of key 7 and key 10 (the back key).
      twitRect = new Rect(rightEdge, keyY[7] - iconSize/2, rightEdge + iconSize, keyY[7] + iconSize/2);
      infoRect = new Rect(rightEdge, keyY[10] - iconSize/2, rightEdge + iconSize, keyY[10] + iconSize/2);
    } else {
      float top = iconSize;
      float leftX = width - iconSize * 3.5f;
      twitRect = new Rect(leftX, top, leftX + iconSize, top + iconSize);
      infoRect = new Rect(leftX + iconSize * 1.75f, top, leftX + iconSize * 2.75f, top + iconSize);
    }

    exitY = keyY[10];
    exitRect = new Rect(iconSize, exitY - textAscent() / 2, iconSize + textWidth("Exit"), exitY + textAscent() / 2);

    // setup search variables:
    typed = new byte[10];
    typedCount = 0;
    foundIndex = NOPE;

    // Starts easing from NOPE (-3), so digits start at column 3 and the "3." prefix fits on screen
    // to their left.
    left = new SoftDouble(foundIndex);

    frameRate(30);
    smooth();

  }

  public boolean sketchFullScreen() {
    return FULLSCREEN;
  }

  // the digits have been parsed into a table, we can now do this:
  public int getDigit(int i) {
    return digits[i];
  }

  /**
   * Sentinel results of find(); both are negative, so they can never be mistaken for a digit
   * index.
   */
  int NOPE = -3;
  int STILL_LOADING = -4;

  public void draw() {
    background(0);

    // When loading on the animation thread, one frame returns early first so the loading message
    // is drawn before the long blocking load.
    if (!digitsLoaded && loadDigitsNextFrame && !LOAD_DIGITS_ON_BACKGROUND) {
      fill(0xff808080);
      textAlign(CENTER);
      text("Loading 100,000,000 digits of \u03c0...", displayWidth/2, displayHeight/2);
      loadDigitsNextFrame = false;
      return;
    }
    if (!digitsLoaded && !LOAD_DIGITS_ON_BACKGROUND) {
      // load the digits on the animation thread
      loadDigits();
    }
    // Nothing is drawn until at least 1000 digits are in, whichever thread is loading them.
    if (digitCounter < 1000) {
      return;
    }

    fill(255);
    left.update();
    int offset = (int) Math.round(left.get());
    // The view's left edge sits at the fractional digit position times digit width, so easing
    // scrolls smoothly even though offset is rounded.
    double startX = -left.get() * each;

    // draw icons
    tint(128);
    imageMode(CORNERS);
    image(twitImage, twitRect.x1, twitRect.y1, twitRect.x2, twitRect.y2);
    image(infoImage, infoRect.x1, infoRect.y1, infoRect.x2, infoRect.y2);

    // setup text drawing
    textFont(numberFont);
    textAlign(LEFT | BASELINE);

    // check in use first/last
    int firstIndex = foundIndex == STILL_LOADING ? lastFirstMatch : foundIndex;
    int lastIndex = foundIndex == NOPE ? -1 : (foundIndex == STILL_LOADING ? lastLastMatch : foundIndex + typedFoundCount);
    lastFirstMatch = firstIndex;
    lastLastMatch = lastIndex;

    // draw all digits in our current view
    for (int i = 0; i < visibleCount; i++) {
      int digitIndex = offset + i;
      if (digitIndex >= 0 && digitIndex < digitCounter) {
        int color = ((digitIndex >= firstIndex) && (digitIndex < lastIndex)) ? 0xffffcc00 : 0xffffffff;
        fill(color);
        text((char)( getDigit(digitIndex)), (float)(startX + digitIndex*each), baseline);
      }
    }

    if (startX > 0 && startX < width) {
      fill(255);
      text("3.", (float) (startX - threeDotWidth), baseline);
    }

    // descriptive text
    if (foundIndex >= 0 && offset >= 0) {
      fill(128);
      textFont(wordFont);

      int ordinal = offset+1;
      String ordStr="th";
      // 11th, 12th and 13th keep "th"
      int lastTwo = ordinal % 100;
      // Forces the "th" suffix for 11 to 13, so 112 gives "112th" while 102 gives "102nd".
      switch (lastTwo >= 11 && lastTwo <= 13 ? 0 : ordinal % 10) {
      case 1:
        ordStr="st";
        break;
      case 2:
        ordStr="nd";
        break;
      case 3:
        ordStr="rd";
        break;
      }

      text("Found starting at the " + nfc(ordinal) + ordStr + " digit of \u03c0.", 20, baseline + 40 *scaling);

      twitMess = "I found " + typedStr + " at the " + nfc(ordinal) + ordStr +" digit of Pi.";
    } else {
      twitMess = "Search for numbers in the digits of Pi: ";
    }

    // bottom text
    textFont(wordFont);
    if (typedCount == 0) {
      fill(128);
      text("Tap below to search for a number in the digits of \u03c0.", 20, baselineTyping);
    } else if (foundIndex == NOPE && !searching) {
      fill(0xffcc0000);
      text(typedStr + " is not in the first 100 million digits.", 20, baselineTyping);
    } else if (foundIndex == STILL_LOADING) {
      fill(128);
      textFont(wordSmallFont);
      text("(loading digits in the background, please wait)", 20, baseline + 40 *scaling);
      textFont(wordFont);
    }

    if (!(searching || left.targeting) && foundIndex != STILL_LOADING) {
      if (alpha > 1.0f) {
        // Fades out by 255 over fadeOutMillis: at 30 fps and 500 ms, each frame takes off 17.
        alpha -= 255000/(fadeOutMillis * frameRate);
      } else {
        alpha = 0.0f;
      }
    } else {
      alpha = 255.0f;
    }

    // A failed search shows its red message, not the searching label, so the label is hidden right
    // away.
    if (foundIndex == NOPE && !searching) {
      alpha = 0.0f;
    }
    if (alpha > 1.0f) { //dim in, not draw at 0
      fill(0xffffcc00, alpha);

      int count = frameCount % 60;
      String label = "Searching for " + typedStr + (count < 20 ? "." : (count < 40 ? ".." : "..."));

      text(label, 20, baselineTyping);
    }

    drawKeys();
    textFont(wordFont);
    textAlign(LEFT, CENTER);
    text("Exit", exitRect.x1, exitY);

    // this sets a hovering cursor if we're over a button rect
    int cursorIndex = 0;
    for (int i = 0; i < 12; i++) {
      if (insideKey(i)) {
        cursorIndex = 1;
        break;
      }
    }
    if (exitRect.containsExpanded(mouseX, mouseY, 2)) {
      cursorIndex = 1;
    }
    if (infoRect.contains(mouseX, mouseY)) {
      cursorIndex = 1;
    }
    if (twitRect.contains(mouseX, mouseY)) {
      cursorIndex = 1;
    }
    cursor(cursorIndex!=0?HAND:ARROW);
  }

  /**
   * Reads exactly TOTAL_DIGITS bytes. digitCounter grows while this runs, and draw() and find()
   * read it from another thread to see how far loading has got.
   */
  public void loadDigits() {
    long loadStart = millis();
    try (BufferedInputStream input = new BufferedInputStream(createInput(INPUT_FILENAME), 16384)) {
      for (int i = 0; i < TOTAL_DIGITS; i++) {
        digits[digitCounter] = (byte) input.read();
        digitCounter++;
      }

      digitsLoaded = true;

      println("Done loading digits in " + (millis() - loadStart) + "ms");
      // A search that ran out of loaded digits set this flag; searching again now covers the full
      // table. Searches hold the same lock, so none sets the flag after this has read it.
      synchronized (digits) {
        if (triggerNewSearchAfterLoad) {
          println("triggering triggerNewSearchAfterLoad");
          thread("updateSearch");
          triggerNewSearchAfterLoad = false;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public boolean insideKey(int i) {
    if (dist(mouseX, mouseY, keyX[i], keyY[i]) <= keyEach/2) {
      return true;
    }
    return false;
  }

  public void mousePressed() {
    // A key press is remembered here and only acted on in mouseReleased() if the pointer is still
    // on the same key.
    keyWhich = -1;
    if (exitRect.containsExpanded(mouseX, mouseY, 2)) {
      exit();
    } else if (mouseX >= infoRect.x1 && mouseX <= infoRect.x2 && mouseY >= infoRect.y1 && mouseY <= infoRect.y2) {
      openWebpage(INFO_URL, false);
      // Moving the mouse position off the button keeps draw() from showing a hover cursor while
      // the browser opens.
      mouseX = 0;
      mouseY = 0;
    } else if (mouseX >= twitRect.x1 && mouseX <= twitRect.x2 && mouseY >= twitRect.y1 && mouseY <= twitRect.y2) {
      openWebpage("//twitter.com/share?url=http://pi-search.example/pi&text="+twitMess+"&via=pisearchstudio", true);
      mouseX = 0;
      mouseY = 0;
    } else {
      for (int i = 0; i < 12; i++) {
        if (insideKey(i)) {
          keyWhich = i;
          return;
        }
      }
    }
  }

  public void mouseReleased() {
    if (keyWhich != -1 && insideKey(keyWhich)) {
      if (keyWhich == 10) {
        handleBack();
      } else if (keyWhich == 11) {
        handleClear();
      } else {
        handleNum(keyWhich);
      }
    }
    keyWhich = -1;
  }

  // key layout variables:
  int keyTop, keyLeft, keyEach, keyBetween;
  int[] keyX;
  int[] keyY;
  int keyWhich = -1;

  public void setupKeys() {
    keyTop = height/2;
    keyEach = (height - keyTop)/4;
    keyBetween = floor(20 * scaling);

    int keysWidth = keyEach * 3;
    keyLeft = (width - keysWidth)/2 + keyEach/2;

    keyX = new int[12];
    keyY = new int[12];

    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < 3; i++) {
        // Keys 1 to 9 fill three rows of three, like a phone keypad; row is the keypad row.
        int keyIndex = j * 3 + (i + 1);
        keyX[keyIndex] = keyLocX(j, i);
        keyY[keyIndex] = keyLocY(j, i);
      }
    }

    // set final row of three keys:
    keyX[0] = keyLocX(3, 1);
    keyY[0] = keyLocY(3, 1);
    keyX[10] = keyLocX(3, 2);
    keyY[10] = keyLocY(3, 2);
    keyX[11] = keyLocX(3, 0);
    keyY[11] = keyLocY(3, 0);
  }

  public int keyLocX(int row, int column) {
    return keyLeft + column * keyEach;
  }

  public int keyLocY(int row, int column) {
    return keyTop + row * keyEach;
  }

  public void drawKeys() {
    textFont(wordFont);
    textAlign(CENTER,CENTER);
    for (int i = 0; i < 12; i++) {
      // 48 is the character code of '0', so keys 0 to 9 are labelled with their digit.
      char c = (char)(i + 48);
      if (i == 10) {
        c = (char) 0x2190;
      } else if (i == 11) {
        c = (char) 0x00d7;
      }

      drawButton(keyX[i], keyY[i], c, keyWhich == i && insideKey(i));
    }
  }

  public void drawButton(float x, float y, char c, boolean pressed) {
    if (pressed) {
      fill(0xffffcc00);
      noStroke();
    } else {
      stroke(90);
      strokeWeight(1.5f);
      noFill();
    }
    float size = keyEach - keyBetween;
    ellipse(x, y, size, size);

    if (pressed) {
      fill(0);
    } else {
      fill(160);
    }
    text(c, x + 0.5f * scaling, y - 3 * scaling);
  }

  public void handleClear() {
    // clear
    typedCount = 0;
    triggerNewSearchAfterLoad = false;
    thread("updateSearch");
  }

  public void handleBack() {
    if (typedCount > 0) {
      typedCount--;
      triggerNewSearchAfterLoad = false;
      thread("updateSearch");
    }
  }

  public void handleNum(int num) {
    // At most typed.length - 1 digits (9) can be entered.
    if (typedCount + 1 < typed.length) {
      // Stored as character bytes, so they match the digits table directly in check().
      typed[typedCount++] = (byte)(48 + num);
      triggerNewSearchAfterLoad = false;
      thread("updateSearch");
    }
  }

  public void keyPressed() {
    if (key == BACKSPACE) {
      handleBack();
    } else if (key == 'x' || key == 'X') {
      handleClear();
    } else if (key >= '0' && key <= '9') {
      handleNum(key - '0');
    }
  }

  // handle updating the search
  public void updateSearch() {
    // Searches run one at a time, so a slower, older one cannot overwrite a newer result.
    synchronized (digits) {
      alpha = 255.0f;

      int startTime = millis();
      // Captures the count and the digits, so the shown string, the search and the match length
      // agree if a key changes typedCount while this runs.
      int typedCountCopy = typedCount;

      typedStr = new String(typed, 0, typedCountCopy);


      searching = true;
      foundIndex = find(typedStr.getBytes());
      if (foundIndex != NOPE && foundIndex != STILL_LOADING) {
        typedFoundCount = typedCountCopy;
      }
      oldPos = left.get();

      // Setup easing (target) based on whether find failed
      if (foundIndex != STILL_LOADING) {
        left.target(foundIndex);
      }
      searching = false;
      println("found "+typedStr+" in: "+nfc(millis()-startTime)+"ms");
    }
  }

  // we run through whole list and check if any number sequence matches:
  public int find(byte[] seq) {
    println("started searching: " + searching);
    if (seq.length == 0) return NOPE;

    // The last candidate start is loaded - seq.length, so check() reads up to the last digit
    // loaded when the search began and never past it.
    int loaded = digitCounter;
    for (int i = 0; i <= loaded - seq.length; i++) {
      if (check(i, seq)) {
        return i;
      }
    }
    println("digitcounter: "+digitCounter);
    if (loaded == TOTAL_DIGITS) {
      println("not found, and done loading digits");
      return NOPE;
    }

    // still loading the digits, so search again once loading is done
    println("not found, but still loading digits");
    // Asks loadDigits() to run the search again once every digit is loaded.
    triggerNewSearchAfterLoad = true;
    return STILL_LOADING;
  }

  public boolean check(int startIdx, byte[] seq) {
    for (int j = 0; j < seq.length; j++) {
      if (digits[startIdx+j] != seq[j]) {
        return false;
      }
    }
    return true;
  }

  public double map(double value, double min1, double max1, double min2, double max2) {
    return min2 + (max2 - min2) * ((value - min1) / (max1 - min1));
  }

  // Simple rectangle class
  class Rect {
    float x1, y1, x2, y2;
    float w, h;

    Rect() {
    }

    Rect(float xx1, float yy1, float xx2, float yy2) {
      x1 = xx1;
      y1 = yy1;
      x2 = xx2;
      y2 = yy2;
      w = xx2 - xx1;
      h = yy2 - yy1;
    }

    public boolean contains(int x, int y) {
      if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
        return true;
      }
      return false;
    }

    // if something's slightly off, just make the hit area a bit bigger than actual
    // size of button
    public boolean containsExpanded(int x, int y, float factor) {
      // A factor of 2 grows the box by its full width and height on every side.
      float expand = factor - 1;
      if (x >= x1 - expand * w && x <= x2 + expand * w && y >= y1 - expand * h && y <= y2 + expand * h) {
        return true;
      }
      return false;
    }
  }

  public static void openWebpage(String urlPath, boolean secure) {
    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)
    ) {
      try {
        String scheme = secure ? "https" : "http";
        // This URI constructor takes the path as the scheme-specific part and quotes illegal
        // characters such as spaces in the message text.
        URI uri = new URI(scheme, urlPath, null);
        Desktop.getDesktop().browse(uri);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] {"pi_search_21_local_dynamic"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
