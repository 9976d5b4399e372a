/*
 * Paints a dashboard panel with bars for the five highest stock values (stock × purchase cost) and
 * a pie of item counts for each stock status. The items are copied and sorted once when the panel
 * is built, and painting only reads them.
 */
package com.rallanor.stockmanagement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import org.json.JSONObject;

/**
 * The key is negated so the largest value sorts first. A missing number gives NaN, which
 * Double.compare places after every number, so such items sort last.
 */
final class StockChart extends JPanel { final List<JSONObject> items; StockChart(List<JSONObject> items){this.items=new ArrayList<>(items); this.items.sort(Comparator.comparingDouble(i -> -i.optDouble("stock")*i.optDouble("purchase"))); setPreferredSize(new Dimension(850,210)); setMinimumSize(new Dimension(500,210));}
 /**
  * The scale is at least 1 and negative values draw no bar, so with width 200, value 500 and max
  * 2000 a bar is 50 pixels wide. The pie starts at the top and runs clockwise. Each arc is rounded
  * on its own, so 1 of 3 items gives 120 degrees, and a missing threshold counts as 10.
  */
 @Override protected void paintComponent(Graphics graphics){ super.paintComponent(graphics); var g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g.setColor(DesktopTheme.INK); g.setFont(getFont().deriveFont(Font.BOLD,14f)); g.drawString("Top 5 stock values (purchase cost)",10,22); g.drawString("Stock status",getWidth()*2/3,22); g.setFont(getFont().deriveFont(12f)); double max=Math.max(1,items.stream().mapToDouble(i->Math.max(0,i.optDouble("stock")*i.optDouble("purchase"))).max().orElse(1)); int width=Math.max(80,getWidth()*2/3-350); for(int i=0;i<Math.min(5,items.size());i++){ var item=items.get(i); int y=50+i*31; var name=Variants.displayName(item); if(name.length()>25) name=name.substring(0,24)+"…"; g.setColor(DesktopTheme.INK); g.drawString(name,10,y+12); g.setColor(DesktopTheme.BLUE); double v=item.optDouble("stock")*item.optDouble("purchase"); g.fillRoundRect(210,y,(int)(width*Math.max(0,v)/max),15,6,6); g.setColor(DesktopTheme.INK); g.drawString(DesktopApp.money(v),220+width,y+12);} var labels=new String[]{"In Stock","Low Stock","Out of Stock"}; var colors=new Color[]{DesktopTheme.GREEN,new Color(0xD09306),DesktopTheme.RED}; int x=getWidth()*2/3, total=items.size(), angle=90; for(int i=0;i<3;i++){ String status=labels[i]; long count=items.stream().filter(item->StockRules.status(item.optDouble("stock"),item.optDouble("threshold",10)).equals(status)).count(); int arc= total==0 ? 0 : (int)Math.round(count*360.0/total); g.setColor(colors[i]); g.fillArc(x,45,115,115,angle,-arc); angle-=arc; g.fillRect(x+130,50+i*28,10,10); g.setColor(DesktopTheme.INK); g.drawString(labels[i]+": "+count,x+147,60+i*28);} g.dispose(); } }
