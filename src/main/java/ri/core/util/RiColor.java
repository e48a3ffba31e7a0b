/*
 * Holds a table of 32 colors and names indexed 0 to 31, plus a name-to-color map, and shares one
 * default instance as the program's color system. Index 0 is "none" with a null color, 1 to 15
 * hold solarized tones and accents, and 16 to 31 hold graphing colors. The setters update the
 * index arrays and the map together, so lookups by name follow changes made by index. main
 * displays every indexed color in a window.
 */
package ri.core.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;

// This class maps integer values to colors to be used as the central program color system.
// Default colors are available, and the color mapping can be changed via get/set methods


public class RiColor
{
  // Solarized base monotones:
  public static final String NO_COLOR         = "none";
  /**
   * BASE03 is left out of the indexed tables; default-built instances can reach it only by the
   * name "base03".
   */
  public static final Color SOLRZD_BASE03     = new Color(0x002b36);
  public static final Color SOLRZD_BASE02     = new Color(0x073642);
  public static final Color SOLRZD_BASE01     = new Color(0x586e75);
  public static final Color SOLRZD_BASE00     = new Color(0x657b83);
  public static final Color SOLRZD_BASE0      = new Color(0x839496);
  public static final Color SOLRZD_BASE1      = new Color(0x93a1a1);
  public static final Color SOLRZD_BASE2      = new Color(0xeee8d5);
  public static final Color SOLRZD_WHITE      = new Color(0xfdf6e3);

  // Solarized accents
  public static final Color SOLRZD_YELLOW     = new Color(0xb58900);
  public static final Color SOLRZD_ORANGE     = new Color(0xcb4b16);
  public static final Color SOLRZD_RED        = new Color(0xdc322f);
  public static final Color SOLRZD_MAGENTA    = new Color(0xd33682);
  public static final Color SOLRZD_VIOLET     = new Color(0x6c71c4);
  public static final Color SOLRZD_BLUE       = new Color(0x268bd2);
  public static final Color SOLRZD_CYAN       = new Color(0x2aa198);
  public static final Color SOLRZD_GREEN      = new Color(0x859900);


  // Colors tuned for line graphing
  public static final Color GRAPH_LIGHTBLUE   = new Color(0x7293CB);
  public static final Color GRAPH_LIGHTORANGE = new Color(0xE1974C);
  public static final Color GRAPH_LIGHTGREEN  = new Color(0x84BA5B);
  public static final Color GRAPH_LIGHTRED    = new Color(0xD35E60);
  public static final Color GRAPH_LIGHTGRAY   = new Color(0x808585);
  public static final Color GRAPH_LIGHTVIOLET = new Color(0x9067A7);
  public static final Color GRAPH_LIGHTBROWN  = new Color(0xAB6857);
  public static final Color GRAPH_LIGHTOLIVE  = new Color(0xCCC210);

  public static final Color GRAPH_DARKBLUE    = new Color(0x9D6AB1);
  public static final Color GRAPH_DARKORANGE  = new Color(0xDA7C30);
  public static final Color GRAPH_DARKGREEN   = new Color(0x3E9651);
  public static final Color GRAPH_DARKRED     = new Color(0xCC2529);
  public static final Color GRAPH_DARKGRAY    = new Color(0x535154);
  public static final Color GRAPH_DARKVIOLET  = new Color(0x6B4C9A);
  public static final Color GRAPH_DARKBROWN   = new Color(0x922428);
  public static final Color GRAPH_DARKOLIVE   = new Color(0x948B3D);


  // Defaults for the collection
  private static final Color [] defaultColors = new Color [] {
    /* Value = 0: no color */
    null,

    // 1-15: Solarized base, accents
    SOLRZD_BASE02, SOLRZD_BASE01, SOLRZD_BASE00, SOLRZD_BASE0,
    SOLRZD_BASE1, SOLRZD_BASE2, SOLRZD_WHITE, SOLRZD_YELLOW,
    SOLRZD_ORANGE, SOLRZD_RED, SOLRZD_MAGENTA, SOLRZD_VIOLET,
    SOLRZD_BLUE, SOLRZD_CYAN, SOLRZD_GREEN,

    // 16-31: graphing light and dark versions (when the solarized versions above just won't work for this purpose)
    GRAPH_LIGHTBLUE, GRAPH_LIGHTORANGE, GRAPH_LIGHTGREEN, GRAPH_LIGHTRED,
    GRAPH_LIGHTGRAY, GRAPH_LIGHTVIOLET, GRAPH_LIGHTBROWN, GRAPH_LIGHTOLIVE,
    GRAPH_DARKBLUE, GRAPH_DARKORANGE, GRAPH_DARKGREEN, GRAPH_DARKRED,
    GRAPH_DARKGRAY, GRAPH_DARKVIOLET, GRAPH_DARKBROWN, GRAPH_DARKOLIVE
  };

  /**
   * Must match defaultColors index for index; the constructors read both arrays up to
   * defaultColors.length, so a shorter name list would throw.
   */
  private static final String [] defaultNames = new String [] {
    /* Value = 0*/
    NO_COLOR,

    // 1-15: Solarized base, accents
    "solrzd_base02", "solrzd_base01", "solrzd_base00", "solrzd_base0",
    "solrzd_base1", "solrzd_base2", "solrzd_white", "solrzd_yellow",
    "solrzd_orange", "solrzd_red", "solrzd_magenta", "solrzd_violet",
    "solrzd_blue", "solrzd_cyan", "solrzd_green",

    // 16-31: graphing light and dark versions (when the solarized versions above just won't work for this purpose)
    "graph_lightblue", "graph_lightorange", "graph_lightgreen", "graph_lightred",
    "graph_lightgray", "graph_lightviolet", "graph_lightbrown", "graph_lightolive",
    "graph_darkblue", "graph_darkorange", "graph_darkgreen", "graph_darkred",
    "graph_darkgray", "graph_darkviolet", "graph_darkbrown", "graph_darkolive"
  };


  /**
   * Declared after the default arrays because static fields initialize in order; placed earlier,
   * getColorCount would see a null array and throw.
   */
  private static RiColor _defaultInstance = new RiColor(true);
  

  /**
   * colors and colorNames are parallel arrays sized by getColorCount.
   */
  private Color [] colors = null;
  private String [] colorNames = null;
  
  /**
   * In default instances "none" maps to null, so getColorByName returns null both for "none" and
   * for unknown names.
   */
  private HashMap<String,Color> _colorMap = new HashMap<String,Color>();

  
  /**
   * Passing false leaves every slot null and the map empty.
   */
  public RiColor(boolean useDefaultValues)
  {
    int cnt = getColorCount();
    colors = new Color [cnt];
    colorNames = new String [cnt];
    
    if (useDefaultValues)
    {
      for (int i=0;  i<cnt;  i++)      colors[i] = defaultColors[i];
      for (int i=0;  i<cnt;  i++)      colorNames[i] = defaultNames[i];
      for (int i=0;  i<cnt;  i++)      _colorMap.put(colorNames[i],colors[i]);
      _colorMap.put("base03",SOLRZD_BASE03);            // Extra name-only mapping; base03 has no index
      return;
    }
    
    for (int i=0;  i<cnt;  i++)      colors[i] = null;
    for (int i=0;  i<cnt;  i++)      colorNames[i] = null;
  }


  /**
   * Copies references slot by slot and rebuilds the map from indexed entries only, so the extra
   * "base03" name is absent in copies.
   */
  public RiColor(RiColor ric)      // copy constructor
  {
    // Copy all values
    int cnt = getColorCount();
    colors = new Color [cnt];
    colorNames = new String [cnt];
    for (int i=0;  i<cnt;  i++)    
    {
      colors[i] = ric.colors[i];
      colorNames[i] = ric.colorNames[i];
      _colorMap.put(colorNames[i],colors[i]);
    }
  }


  /**
   * Returns one shared instance, so a mapping change made through it is seen by every caller.
   */
  public static RiColor instance()
  {
    return _defaultInstance;
  }


  public static int getColorCount()
  {
    // 1 empty slot + 15 solarized + 16 graphing gives 32.
    return defaultColors.length;
  }


  public Color getColor(int colorVal)
  {
    // There is no range check; an index outside 0 to 31 throws ArrayIndexOutOfBoundsException.
    return colors[colorVal];
  }


  public Color getColor(String colorInt)
  {
    try
    {
      // "10" gives SOLRZD_RED; "x" (parse failure) or "40" (out of range) falls into the catch and
      // returns null.
      return getColor(Integer.parseInt(colorInt));
    }
    catch (Exception e)  { }
    
    return null;
  }


  public Color getColorByName(String colorName)
  {
    return _colorMap.get(colorName);
  }


  public String getColorNameFor(int colorVal)
  {
    return colorNames[colorVal];
  }


  public void setColorMapping(int whichColor, int rgb, String newName)
  {
    colors[whichColor] = new Color(rgb);
    // The old name is removed first so it stops resolving; the new name then maps to the new
    // color.
    _colorMap.remove(colorNames[whichColor]);
    colorNames[whichColor] = newName;
    _colorMap.put(newName,colors[whichColor]);
  }
  
  
  public void setToDefaultColorMapping(int whichColor)
  {
    // The current name is removed before the default name and color are restored and
    // re-registered.
    _colorMap.remove(colorNames[whichColor]);
    colors[whichColor] = defaultColors[whichColor];
    colorNames[whichColor] = defaultNames[whichColor];
    _colorMap.put(colorNames[whichColor],colors[whichColor]);
  }
  
  
  // Test harness
  public static void main(String [] args)
  {
    JFrame frame = new JFrame("Color Test: Solarized(0-15), Graphing(16-31)");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Zero rows with 4 columns lets the grid grow a row for every 4 labels.
    frame.getContentPane().setLayout(new GridLayout(0,4));
    
    RiColor riColor = RiColor.instance();
    int cnt = RiColor.getColorCount();
    
    for (int ndx=0;  ndx<cnt;  ndx++)
    {
      Color c = riColor.getColor(ndx);
      JLabel lbl = new JLabel(" Color " + ndx + " (" + riColor.getColorNameFor(ndx) + ") ");
      // Index 0 passes a null background.
      lbl.setBackground(c);
      lbl.setOpaque(true);
      frame.getContentPane().add(lbl);
    }
    
    frame.setLocation(10,100);
    frame.pack();
    Dimension d = frame.getSize();
    // Keeps the packed width but fixes the height at 800 pixels.
    frame.setSize(d.width,800);
    frame.setVisible(true);
  }
}
