/*
 * Paints a panel labelled with a frame number, drawing into an off-screen image sized to the panel
 * and then copying that image to the screen. SetFrameNumber changes the label and requests a
 * repaint. A value of 0 reads as the primary frame; any other value reads as a secondary frame
 * with that number.
 */
package jaltanor.bit2100.frontend;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Frame extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
	private BufferedImage m_DrawingBuffer = null;	
	private int m_FrameNumber = 0;
	
	public void SetFrameNumber(int value)
	{
		m_FrameNumber = value;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		if (g == null) return;
		
		int width = getWidth();
		int height = getHeight();
		
		// The buffer is recreated only when it is missing or the panel size has changed. A zero or
		// negative size skips painting, because no image can be created with those dimensions.
		if (m_DrawingBuffer == null || m_DrawingBuffer.getWidth() != getWidth() || m_DrawingBuffer.getHeight() != getHeight())
		{
			if (width <= 0 || height <= 0) return; 
			
			// Get the configuration of the default screen device
			GraphicsConfiguration gfxConf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			
			// Create an image compatible with the screen
			m_DrawingBuffer = gfxConf.createCompatibleImage(width, height);
		}
		
		Graphics2D canvas = m_DrawingBuffer.createGraphics();
		
		// Anti-aliasing
		canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);				
	
		// Background
		Gfx.paintBackground(canvas, width, height);

		// Text
		String text;
		
		if (m_FrameNumber == 0)
		{
			text = "BIT-2100A Primary Frame";			
		}
		else
		{
			text = "BIT-2100A Secondary Frame " + String.valueOf(m_FrameNumber);
		}
		
		// Left aligned, vertically centered
		Gfx.drawText(this, canvas, text, height/3, height/2, 10, -1, 0);
		canvas.dispose();
		
		// Blit to screen
		g.drawImage(m_DrawingBuffer, 0, 0, null);
	}	
}
