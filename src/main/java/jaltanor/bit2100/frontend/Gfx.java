/*
 * Static Java2D helpers that paint instrument-style visuals: a gradient background with a glossy
 * overlay, round LEDs in on or off style, RF connectors, semi-transparent cable lines and aligned
 * text. The round shapes all go through fillCircle, which fills a circle of a given diameter
 * around a centre point. The text helpers convert a point size to pixels from the screen
 * resolution, then measure with the container's font metrics. Each method leaves the paint, font
 * or stroke it set on the caller's Graphics2D.
 */
package jaltanor.bit2100.frontend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class Gfx
{		
	public static void paintBackground(Graphics2D canvas, int width, int height)
	{
		// The outer fill covers the whole area; the inner fill uses the reversed gradient and
		// leaves a 2-pixel rim of the first one showing.
		int border = 2;
		
		canvas.setPaint(new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(width, height), new float[] { 0.0f, 1.0f }, new Color[] { new Color(0xEFEFEF), new Color(0xD8D8D8) }));
		canvas.fillRect(0, 0, width, height);		
		canvas.setPaint(new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(width, height), new float[] { 0.0f, 1.0f }, new Color[] { new Color(0xD8D8D8), new Color(0xEFEFEF) }));		
		canvas.fillRect(border, border, width - 2*border, height - 2*border);
		 		
		Rectangle2D.Float rect = new Rectangle2D.Float(border, border, width - 2*border, height - 2*border);
		// The ellipse starts at half height and is wider than the panel, so subtracting it leaves
		// roughly the upper half of the inner rectangle with a curved lower edge. That region is
		// then filled with white fading from transparent to alpha 75.
		Ellipse2D.Float ellipse = new Ellipse2D.Float(width*-0.3f, height*0.5f, width*2.5f, height*1.0f);
		
		Area shiny = new Area(rect);
		
		shiny.subtract(new Area(ellipse));
		
		canvas.setPaint(new LinearGradientPaint(new Point2D.Float(width*0.4f, 0), new Point2D.Float(width*0.6f, height*0.5f), new float[] { 0.0f, 1.0f }, new Color[] { new Color(255, 255, 255, 0), new Color(255, 255, 255, 75) }));
		canvas.fill(shiny);
	}
	
	/**
	 * An active LED draws a fading glow 1.5 times size wide under a bright disc of diameter size.
	 * An inactive one draws a 1.1 times size ring, then a disc whose gradient centre is offset up
	 * and left.
	 */
	public static void drawLed(Graphics2D canvas, int x, int y, int size, Boolean active)
	{
		if (active)
		{
			// Outer glow
			canvas.setPaint(new RadialGradientPaint(new Point2D.Float(x, y), size*0.75f, new float[] { 0.5f, 1.0f }, new Color[] { new Color(0x40CC3B), new Color(64, 204, 59, 0) }));
			
			fillCircle(canvas, (double)size*1.5, x, y);
			
			// Inner shape				
			canvas.setPaint(new RadialGradientPaint(new Point2D.Float(x, y), size*0.5f, new float[] { 0.0f, 1.0f }, new Color[] { new Color(0xD0FCCF), new Color(0x5FFA5A) }));				
			fillCircle(canvas, size, x, y);
		}
		else
		{
			canvas.setColor(new Color(0x628561));
			fillCircle(canvas, (double)size*1.1, x, y);				
			canvas.setPaint(new RadialGradientPaint(new Point2D.Float(x - size*0.3f, y - size*0.3f), size*0.5f, new float[] { 0.0f, 1.0f }, new Color[] { new Color(0x6BB06A), new Color(0x3F8A3D) }));				
			fillCircle(canvas, size, x, y);			
		}
	}

	// alignX: -1 left, 0 center, 1 right; alignY: -1 top, 0 center, otherwise baseline
	public static Point drawText(Component container, Graphics2D canvas, String text, int x, int y, int fontSize, int alignX, int alignY)
	{
		try
		{
			int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
			// Converts points to pixels at the screen DPI: 10 pt at 96 dpi gives round(960 / 72) =
			// 13 px, while at 72 dpi it stays 10.
			fontSize = (int)Math.round((double)(fontSize*screenRes)/(double)72);
			
			canvas.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
			canvas.setColor(new Color(0x000000));
			
			FontMetrics fm = container.getFontMetrics(canvas.getFont());				
			int textWidth = fm.stringWidth(text);
			// Only the ascent counts as text height, so descenders are ignored both in vertical
			// alignment and in the returned size.
			int textHeight = fm.getAscent();
			
			// Horizontal align
			if (alignX == 0)
			{
				x -= textWidth / 2;
			}
			else if (alignX == 1)
			{
				x -= textWidth;
			}
			
			// Moves the anchor up one pixel before the vertical alignment is applied.
			y--;
			
			// Vertical align
			if (alignY == -1)
			{
				y += textHeight;
			}
			else if (alignY == 0)
			{
				// Puts the baseline half an ascent below the anchor; for example, ascent 12 with y
				// 50 draws the baseline at 49 + 6 = 55.
				y += textHeight / 2;
			}				
			
			// Y is the baseline of the text
			canvas.drawString(text, x, y);
			
			// Returns width and ascent packed into a Point. On any failure the catch returns
			// fontSize as it stands at that moment for both values, without drawing.
			return new Point(textWidth, textHeight);
		}
		catch (Throwable ex)
		{
			return new Point(fontSize, fontSize);
		}
	}
	
	/**
	 * Uses the same size conversion and metrics as drawText but only measures; it still sets font
	 * and colour on the canvas.
	 */
	public static int getTextHeight(Component container, Graphics2D canvas, String text, int fontSize)
	{
		try
		{
			int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
			fontSize = (int)Math.round((double)(fontSize*screenRes)/(double)72);
			
			canvas.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
			canvas.setColor(new Color(0x000000));
			
			FontMetrics fm = container.getFontMetrics(canvas.getFont());				

			return fm.getAscent();
		}
		catch (Throwable ex)
		{
			return fontSize;
		}
	}
	
	// Draws an RF connector
	public static void drawConnector(Graphics2D canvas, int x, int y, int size)
	{
		canvas.setColor(new Color(0x888888));
		fillCircle(canvas, (double)size*1.1, x, y);
		
		canvas.setPaint(new LinearGradientPaint(new Point2D.Float(x - size*0.5f, y - size*0.5f), new Point2D.Float(x + size*0.5f, y + size*0.5f), new float[] { 0.0f, 1.0f }, new Color[] { new Color(0x888888), new Color(0xBBBBBB) }));
		fillCircle(canvas, size, x, y);		
	}
	
	// Draws an interconnect (coax cable)
	public static void drawInterconnect(Graphics2D canvas, int x1, int y1, int x2, int y2, int size)
	{
		canvas.setColor(new Color(136, 136, 136, 102));
		// The stroke width is two thirds of size, drawn in a partly transparent colour.
		canvas.setStroke(new BasicStroke(size*0.67f));
		canvas.drawLine(x1, y1, x2, y2);		
	}
	
	private static void fillCircle(Graphics2D canvas, double diameter, double centerX, double centerY)
	{
		Ellipse2D shape = new Ellipse2D.Double();			
		// The corner is offset from the centre by half the diameter on both axes, which gives a
		// circle of exactly that diameter.
		shape.setFrameFromCenter(centerX, centerY, centerX + diameter/2, centerY + diameter/2);
		canvas.fill(shape);			
	}
}
