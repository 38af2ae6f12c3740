/*
 * Fills 35 horizontal bands (drawRows) or 35 vertical bands (drawColumns) across a fixed 240x320
 * area. The bands are spaced by static fields that only the two-argument constructor sets to 10,
 * and the x, y, size and color arguments are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridPainter 
{
  private static int rowSpacing;
  private static int colSpacing;
  
  public GridPainter(){}
  
  public GridPainter(int rows, int cols)
  {    
    rowSpacing = 10;
    colSpacing = 10;
  }
  
  public static void drawRows(Graphics g, int x, int y, int width, int height, int step, int color)
  {
    int rw = 0;
    int limit = 35;
    for(int c = 0; c < limit; c++)
    {
      g.fillRect(0,rw,240,step+1);
      rw += colSpacing;
    }
  }
  
  public static void drawColumns(Graphics g, int x, int y, int width, int height, int step, int color)
  {
    int cw = 0;
    int limit = 35;
    for(int c = 0; c < limit; c++)
    {      
      g.fillRect(cw,0,step+1,320);
      cw += rowSpacing;
    }
  }
}
