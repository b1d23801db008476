package jaltanor.bit2100.frontend;

import jaltanor.bit2100.backend.Bit2100;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

// A custom compound Swing control representing a single Bit2100 module (plug-in board)
public class Module extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private Bit2100 m_Bit2100;
	private ILog m_Log;
	private int m_SlotIndex;					// Slot index of the module
	private Bit2100.ModuleType m_Type;		// Module type information
	/**
	 * 0 means no terminal connected; 1 and above index into that relay's Points.
	 */
	private int[] m_CurrentPaths;				// Array of currently selected path indices (one entry for each relay)
	private Boolean m_LockPaths;				// Whether to lock path changes
	private Boolean m_Busy;					// Whether control is busy (background communication ongoing)
	
	private BufferedImage m_DrawingBuffer = null;	// Off-screen drawing buffer (image)
	
	// Relay structure
	private class Relay {
		/*
		 * Points of the relay:
		 * Points[0] represents the common terminal of the relay,
		 * the following entries are the switchable terminals
		*/
    	public Point[] Points;
	};

	private Relay[] m_Relays;	// Array holding information for all relays
	/**
	 * Also sets the hit radius in getHoveredItem.
	 */
	private int m_SpotSize;		// Size of circles and lines
	
	// Data structure holding information about what is being hovered/clicked above
	private class HoveredItem {
		// Data
		boolean IsRelay;
		int RelayIndex;
		int PointIndex;
		boolean IsLabel;
		
		/**
		 * Compares all four fields, so two results that hit nothing are equal regardless of
		 * position.
		 */
		@Override
		public boolean equals(Object other) {
	        if (other == null) return false;
	        if (other == this) return true;
	        if (!(other instanceof HoveredItem)) {
	            return false;
	        }
	        else {
	        	if (((HoveredItem)other).IsRelay != IsRelay) return false;
	        	if (((HoveredItem)other).RelayIndex != RelayIndex) return false;
	        	if (((HoveredItem)other).PointIndex != PointIndex) return false;
	        	if (((HoveredItem)other).IsLabel != IsLabel) return false;
	        	return true;
	        }
		}
	}
	
	private HoveredItem m_MouseDownOn;		// Hovered item at the last mouse-down event
	private int m_FontSize = 9;				// Current font size
	/**
	 * Used by getHoveredItem to separate the label area from the connector area.
	 */
	private int m_TextHeight;				// Current text height (both labels have the same height)

	// Constructor
	public Module(ILog log) {
		m_Log = log;
		m_Bit2100 = null;
		m_SlotIndex = 0;
		m_LockPaths = false;
		m_Busy = false;
		m_CurrentPaths = new int[0];
		m_TextHeight = 10;
		m_Relays = new Relay[0];
		m_DrawingBuffer = null;
		m_MouseDownOn = new HoveredItem();	

        // Add mouse listener
        addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent e) {
                Module.this.onMousePressed(e);
            }

			@Override
			public void mouseReleased(MouseEvent e) {
				Module.this.onMouseReleased(e);
            }
			
			@Override
			public void mouseEntered(MouseEvent e) {
            }

			@Override
			public void mouseExited(MouseEvent e) {
            }

			@Override
			public void mouseClicked(MouseEvent e) {
            }
        });
        
        // Add mouse motion listener
        addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
            }

			@Override
			public void mouseMoved(MouseEvent e) {
				Module.this.onMouseMoved(e);
            }
        });
	}	
	
	// Update geometry as necessary
	private void updateGeometry() {
		// Size of the client area
		int width = getWidth();
		int height = getHeight();

		// Get size of the drawing area
		int topLabelHeight = 12;
		int bottomLabelHeight = 12;
		int innerHeight = height - (topLabelHeight + bottomLabelHeight);
		int shortSide = width < innerHeight ? width : innerHeight;
		
		// See what type of module we have (if any)
		boolean empty = true;
		boolean terminated = false;
		boolean isLegacy = false;
		int numberOfRelays = 0;
		int numberOfPositionsPerRelay = 0;
		if (m_Type != null) {
			empty = false;
			numberOfRelays = m_Type.NumberOfRelays;
			numberOfPositionsPerRelay = m_Type.NumberOfPositionsPerRelay;
			terminated = m_Type.RelayTermination == Bit2100.RelayTerminationE.Terminated;
			isLegacy = m_Type.IsLegacyModule;
		}
		
		// Draw appropriate geometry
		if (!empty && numberOfRelays == 1 && (numberOfPositionsPerRelay == 4 || numberOfPositionsPerRelay == 6)) {
			/*
			 * Single relay module with 4 or 6 positions
			 */
			
			// Set spot size
			m_SpotSize = (int) (shortSide * 0.15);
			
			// Angle at which the first connector is configured
			double connector1Angle = 0;
			if (numberOfPositionsPerRelay == 4) {
				if (isLegacy)
					connector1Angle = 60.0/180.0 * Math.PI;
				else
					connector1Angle = -120.0/180.0 * Math.PI;
			}
			else {
				if (isLegacy)
					connector1Angle = 0.0/180.0 * Math.PI;
				else 
					connector1Angle = -90.0/180.0 * Math.PI;
			}
			
			// Calculate
			Point[] allPoints = new Point[7];
			allPoints[0] = new Point((int) ((double) width / 2.0), (int) ((double) height / 2.0));
			for (int i = 1; i < 7; i++) {
				// Positions lie on a hexagon at 60 degree steps from connector1Angle; y grows
				// downward, so -90 degrees is straight up.
				int x = (int) ((double)width / 2.0 + shortSide * 0.3 * Math.cos((double) (i-1) / 6.0 * 2.0 * Math.PI + connector1Angle));
				int y = (int) ((double)height / 2.0 + shortSide * 0.3 * Math.sin((double) (i-1) / 6.0 * 2.0 * Math.PI + connector1Angle));
				allPoints[i] = new Point(x, y);
			}
			m_Relays = new Relay[] { new Relay() };
			// Four-position relays use hexagon slots 1, 2, 4 and 5 and skip 3 and 6, which are 120
			// and 300 degrees past the start; legacy and newer modules cover the same four spots
			// but start numbering at different corners.
			if (numberOfPositionsPerRelay == 4)
				m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2], allPoints[4], allPoints[5]};
			else
				m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2], allPoints[3], allPoints[4], allPoints[5], allPoints[6]};
		}
		else if (!empty && numberOfRelays == 1 && numberOfPositionsPerRelay == 8) {
			/*
			 * Single relay module with 8 positions
			 */
			
			// Set spot size
			m_SpotSize = (int) (shortSide * 0.15);
			
			// Calculate (terminals go clockwise starting above the common terminal)
			Point[] allPoints = new Point[9];
			allPoints[0] = new Point((int) ((double) width / 2.0), (int) ((double) height / 2.0));
			for (int i = 1; i < 9; i++) {
				double angle;
				double radius;
				if (terminated) {
					// Terminated module: evenly spaced
					angle = (double)(i - 1) / 8.0;
					radius = 0.35;
				}
				else {
					// Unterminated module: gap between the 4th and 5th terminal
					if (i <= 4)
						angle = (double)(i-1) / 10.0;
					else
						angle = (double)(i-0) / 10.0;
					radius = 0.3;
				}
				// Angle is a fraction of a full turn; sin for x and minus cos for y puts 0
				// straight up and runs clockwise.
				int x = (int) ((double)width / 2.0 + shortSide * radius * Math.sin(angle * 2.0 * Math.PI));
				int y = (int) ((double)height / 2.0 - shortSide * radius * Math.cos(angle * 2.0 * Math.PI));
				allPoints[i] = new Point(x, y);
			}
			m_Relays = new Relay[] { new Relay() };
			m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2], allPoints[3], allPoints[4], allPoints[5], allPoints[6], allPoints[7], allPoints[8]};
		}
		else if (!empty && !terminated && (numberOfRelays == 2 || numberOfRelays == 4 || numberOfRelays == 6) && numberOfPositionsPerRelay == 2) {
			/*
			 * Unterminated module with 2, 4 or 6 relays of 2 positions
			 */
			
			// Set spot size
			m_SpotSize = (int) (shortSide * 0.15);
			// Caps the spot so six stacked rows about 0.13 of innerHeight apart do not overlap.
			if (m_SpotSize > innerHeight * 0.11)
				m_SpotSize = (int) (innerHeight * 0.11);
			
			// Calculate points on a 3-column grid
			int x1 = (int) (width * 0.2);
			int x2 = (int) (width * 0.5);
			int x3 = (int) (width * 0.8);
			int y1 = (int) (topLabelHeight + innerHeight * 0.15);
			int y2 = (int) (topLabelHeight + innerHeight * 0.28);
			int y3 = (int) (topLabelHeight + innerHeight * 0.41);
			int y4 = (int) (topLabelHeight + innerHeight * 0.59);
			int y5 = (int) (topLabelHeight + innerHeight * 0.72);
			int y6 = (int) (topLabelHeight + innerHeight * 0.85);
			Point[] allPoints = new Point[18];
			allPoints[0] = new Point(x1, y2);
			allPoints[1] = new Point(x1, y1);
			allPoints[2] = new Point(x1, y3);
			allPoints[3] = new Point(x2, y2);
			allPoints[4] = new Point(x2, y1);
			allPoints[5] = new Point(x2, y3);
			allPoints[6] = new Point(x3, y2);
			allPoints[7] = new Point(x3, y1);
			allPoints[8] = new Point(x3, y3);
			allPoints[9] = new Point(x1, y5);
			allPoints[10] = new Point(x1, y4);
			allPoints[11] = new Point(x1, y6);
			allPoints[12] = new Point(x2, y5);
			allPoints[13] = new Point(x2, y4);
			allPoints[14] = new Point(x2, y6);
			allPoints[15] = new Point(x3, y5);
			allPoints[16] = new Point(x3, y4);
			allPoints[17] = new Point(x3, y6);
			// Two relays use the middle column, four the outer columns and six all columns, in
			// both blocks.
			if (numberOfRelays == 2) {
				m_Relays = new Relay[] { new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[3], allPoints[4], allPoints[5]};
				m_Relays[1].Points = new Point[] {allPoints[12], allPoints[13], allPoints[14]};
			}
			else if (numberOfRelays == 4) {
				m_Relays = new Relay[] { new Relay(), new Relay(), new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2]};
				m_Relays[1].Points = new Point[] {allPoints[6], allPoints[7], allPoints[8]};
				m_Relays[2].Points = new Point[] {allPoints[9], allPoints[10], allPoints[11]};
				m_Relays[3].Points = new Point[] {allPoints[15], allPoints[16], allPoints[17]};
			}
			else {
				m_Relays = new Relay[] { new Relay(), new Relay(), new Relay(), new Relay(), new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2]};
				m_Relays[1].Points = new Point[] {allPoints[3], allPoints[4], allPoints[5]};
				m_Relays[2].Points = new Point[] {allPoints[6], allPoints[7], allPoints[8]};
				m_Relays[3].Points = new Point[] {allPoints[9], allPoints[10], allPoints[11]};
				m_Relays[4].Points = new Point[] {allPoints[12], allPoints[13], allPoints[14]};
				m_Relays[5].Points = new Point[] {allPoints[15], allPoints[16], allPoints[17]};
			}
		}
		else if (!empty && terminated && (numberOfRelays == 2 || numberOfRelays == 4 || numberOfRelays == 6) && numberOfPositionsPerRelay == 2) {
			/*
			 * Terminated module with 2, 4 or 6 relays of 2 positions
			 */
			
			// Set spot size
			m_SpotSize = (int) (shortSide * 0.15);
			if (m_SpotSize > innerHeight * 0.11)
				m_SpotSize = (int) (innerHeight * 0.11);
			
			// Calculate points: one row per relay, common terminal in the middle
			int x1 = (int) (width * 0.32);
			int x2 = (int) (width * 0.5);
			int x3 = (int) (width * 0.68);
			// Integer arithmetic: innerHeight 200 gives row offsets 28, 57, 85, 114, 142 and 171
			// before adding topLabelHeight.
			int y1 = topLabelHeight + innerHeight * 1 / 7;
			int y2 = topLabelHeight + innerHeight * 2 / 7;
			int y3 = topLabelHeight + innerHeight * 3 / 7;
			int y4 = topLabelHeight + innerHeight * 4 / 7;
			int y5 = topLabelHeight + innerHeight * 5 / 7;
			int y6 = topLabelHeight + innerHeight * 6 / 7;
			Point[] allPoints = new Point[18];
			allPoints[0] = new Point(x2, y1);
			allPoints[1] = new Point(x1, y1);
			allPoints[2] = new Point(x3, y1);
			allPoints[3] = new Point(x2, y2);
			allPoints[4] = new Point(x1, y2);
			allPoints[5] = new Point(x3, y2);
			allPoints[6] = new Point(x2, y3);
			allPoints[7] = new Point(x1, y3);
			allPoints[8] = new Point(x3, y3);
			allPoints[9] = new Point(x2, y4);
			allPoints[10] = new Point(x1, y4);
			allPoints[11] = new Point(x3, y4);
			allPoints[12] = new Point(x2, y5);
			allPoints[13] = new Point(x1, y5);
			allPoints[14] = new Point(x3, y5);
			allPoints[15] = new Point(x2, y6);
			allPoints[16] = new Point(x1, y6);
			allPoints[17] = new Point(x3, y6);
			// Two relays use rows 2 and 5, four use rows 2 to 5, six use every row.
			if (numberOfRelays == 2) {
				m_Relays = new Relay[] { new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[3], allPoints[4], allPoints[5]};
				m_Relays[1].Points = new Point[] {allPoints[12], allPoints[13], allPoints[14]};
			}
			else if (numberOfRelays == 4) {
				m_Relays = new Relay[] { new Relay(), new Relay(), new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[3], allPoints[4], allPoints[5]};
				m_Relays[1].Points = new Point[] {allPoints[6], allPoints[7], allPoints[8]};
				m_Relays[2].Points = new Point[] {allPoints[9], allPoints[10], allPoints[11]};
				m_Relays[3].Points = new Point[] {allPoints[12], allPoints[13], allPoints[14]};
			}
			else {
				m_Relays = new Relay[] { new Relay(), new Relay(), new Relay(), new Relay(), new Relay(), new Relay() };
				m_Relays[0].Points = new Point[] {allPoints[0], allPoints[1], allPoints[2]};
				m_Relays[1].Points = new Point[] {allPoints[3], allPoints[4], allPoints[5]};
				m_Relays[2].Points = new Point[] {allPoints[6], allPoints[7], allPoints[8]};
				m_Relays[3].Points = new Point[] {allPoints[9], allPoints[10], allPoints[11]};
				m_Relays[4].Points = new Point[] {allPoints[12], allPoints[13], allPoints[14]};
				m_Relays[5].Points = new Point[] {allPoints[15], allPoints[16], allPoints[17]};
			}
		}
		else {
			// Empty slot or unknown configuration: create an empty relay set.
			m_Relays = new Relay[0];
			m_SpotSize = 1;
		}
	}
	
	// Initialize the control with the module information
	public void initialize(Bit2100 bit2100, int slotIndex) {
		// Held while reading the module type so the instrument is not queried concurrently.
		synchronized(Bit2100.LockObject) {
			m_Bit2100 = bit2100;
			m_SlotIndex = slotIndex;
			
			// Obtain module type and other information
			m_Type = m_Bit2100.getModuleType(m_SlotIndex);
	
			// Initialize the path indices (no path selected on any relay)
			int nRelays = 0;
			// An empty slot yields zero relays.
			if (m_Type != null)
				nRelays = m_Type.NumberOfRelays;
			// All relays start with no path selected; updateCurrentPath later brings in the
			// instrument state.
			m_CurrentPaths = new int[nRelays];
			for (int i = 0; i < nRelays; i++)
				m_CurrentPaths[i] = 0;
			repaint();
		}
	}
	
	// Update current path
	public void updateCurrentPath(int relayIndex, int path) {
		// Only the upper bound is checked, so callers must pass a non-negative index; the repaint
		// happens only when the value changes.
		if (relayIndex < m_CurrentPaths.length) 
			if (m_CurrentPaths[relayIndex] != path) {
				m_CurrentPaths[relayIndex] = path;
				repaint();
			}
	}

	// Overridden Swing paint method
	@Override
	protected void paintComponent(Graphics g) {
		if (g == null)
			return;
		
		int width = getWidth();
		int height = getHeight();
		
		// The buffer is reallocated whenever the control size changes.
		if (m_DrawingBuffer == null || m_DrawingBuffer.getWidth() != getWidth() || m_DrawingBuffer.getHeight() != getHeight()) {
			// Allocate off-screen drawing buffer (image) on first call or after a resize
			if (width <= 0 || height <= 0)
				return;
            GraphicsConfiguration gfxConf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            m_DrawingBuffer = gfxConf.createCompatibleImage(width, height);
		}

		// Set the font size from the current control height
		m_FontSize = height * 10 / 250;
		if (m_FontSize < 8)
			m_FontSize = 8;
		else if (m_FontSize > 16) 
			m_FontSize = 16;
		
		// Draw everything to the image buffer
		Graphics2D canvas = m_DrawingBuffer.createGraphics();
		canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
		Gfx.paintBackground(canvas, width, height);
		paintLabels(canvas);
		paintConnectors(canvas);
 
        // Draw the image buffer to the control
        g.drawImage(m_DrawingBuffer, 0, 0, null);
        
        // Obtain text height
        m_TextHeight = Gfx.getTextHeight(this, canvas, "qW", m_FontSize);
        canvas.dispose();
	}

	// Paint labels
	private void paintLabels(Graphics2D canvas) {
		if (m_Type != null) {
			// Obtain label text
			String topText = Integer.toString(m_Type.NumberOfPositionsPerRelay) + ":1";
			if (m_Type.NumberOfRelays > 1)
				topText = Integer.toString(m_Type.NumberOfRelays) + "x" + topText;
			if (m_Type.RelayTermination == Bit2100.RelayTerminationE.Terminated)
				topText += "-T";
			else if (m_Type.RelayTermination == Bit2100.RelayTerminationE.Unterminated)
				topText += "-UT";
			String bottomText = m_Type.ProductNumber;
			
			// Paint
			int width = getWidth();
			int height = getHeight();
			if (topText != "")
				Gfx.drawText(this, canvas, topText, width / 2, 4, m_FontSize, 0, -1);
			if (bottomText != "")
				Gfx.drawText(this, canvas, bottomText, width / 2, height - 4, m_FontSize, 0, 1);
		}
	}

	// Paint connectors
	private void paintConnectors(Graphics2D canvas) {
		// Update geometry as necessary
		updateGeometry();
		
		// Geometry is rebuilt on every paint, so m_Relays follows the current size; a path value
		// indexes Points directly, so it must stay between 0 and the relay's position count.
		for (int iRelay = 0; iRelay < m_Relays.length; iRelay++) {
			
			// For each relay, paint current interconnect first
			if (m_CurrentPaths[iRelay] > 0) {
				Gfx.drawInterconnect(canvas, m_Relays[iRelay].Points[0].x, m_Relays[iRelay].Points[0].y, 
						m_Relays[iRelay].Points[m_CurrentPaths[iRelay]].x, m_Relays[iRelay].Points[m_CurrentPaths[iRelay]].y, m_SpotSize);
			}
			
			// Common input connector
			Gfx.drawConnector(canvas, m_Relays[iRelay].Points[0].x, m_Relays[iRelay].Points[0].y, m_SpotSize);
			
			// LEDs
			for (int iPoint = 1; iPoint < m_Relays[iRelay].Points.length; iPoint++) {
				boolean active = false;
				if (iPoint == m_CurrentPaths[iRelay])
					active = true;
				Gfx.drawLed(canvas, m_Relays[iRelay].Points[iPoint].x, m_Relays[iRelay].Points[iPoint].y, m_SpotSize, active);
			}
		}
	}
	
	// On mouse cursor moved
	private void onMouseMoved(MouseEvent e) {
		HoveredItem hoveredItem = getHoveredItem(e);
		if (hoveredItem.IsRelay && !m_Busy && !m_LockPaths) {
			// Connector
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Relay index 1, point 0 on a multi-relay module shows "2.C"; single-relay modules
			// show only the terminal, such as "3".
			setToolTipText(
					(m_Type.NumberOfRelays > 1 ? hoveredItem.RelayIndex + 1 + "." : "") + 
					(hoveredItem.PointIndex == 0 ? "C" : hoveredItem.PointIndex + ""));
		}
		else if (hoveredItem.IsLabel && !m_Busy) {
			// Label
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText("Module Info");
		}
		else {
			// Normal cursor
			setCursor(Cursor.getDefaultCursor());
			setToolTipText(null);
		}
	}
	
	// On mouse pressed
	private void onMousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;		// Only handle left mouse button clicks
		m_MouseDownOn = getHoveredItem(e);
	}

	// On mouse released
	private void onMouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1)
			return;		// Only handle left mouse button clicks

		// See what we are hovering over right now
		HoveredItem hoveredItem = getHoveredItem(e);
		
		// If hovered item has changed since mouse-down, this click is cancelled
		if (!hoveredItem.equals(m_MouseDownOn))
			return;
		
		// Depending on what has been hit, call OnXXXXClick
		if (hoveredItem.IsLabel && !m_Busy) {
			// Label
			onLabelClick();
		}
		// getHoveredItem never sets both flags, so at most one handler runs.
		if (hoveredItem.IsRelay && !m_LockPaths && !m_Busy) {
			// Connector
			onConnectorClick(hoveredItem.RelayIndex, hoveredItem.PointIndex);
		}
	}
	
	// On label clicked
	private void onLabelClick() {
		try {
			Bit2100.ModuleDetails details;
			// Busy is held only for the instrument query inside the lock, not while the dialog is
			// open.
			synchronized(Bit2100.LockObject) {
				setBusy(true);
				details = m_Bit2100.getDetails(m_SlotIndex);
				setBusy(false);
			}
			String termination;
			if (m_Type.RelayTermination == Bit2100.RelayTerminationE.Terminated) { 
				if (m_Type.RelaysSupportAllOff) {
					termination = "inactive terminals (except common terminal) are terminated (50 Ohm into GND)";
				} else {
					termination = "inactive terminals are terminated (50 Ohm into GND)";
				}
			}
			else if (m_Type.RelayTermination == Bit2100.RelayTerminationE.Unterminated) {
				termination = "inactive terminals are open (reflective)";
			}
			else {
				termination = "unknown";
			}
			String pathConstraints;
			if (m_Type.RelaysSupportAllOff) {
				pathConstraints = "disconnecting all terminals from common terminal is possible";
			} else {
				pathConstraints = "one terminal must always connected to common terminal";
			}
			String frameNote = "";
			// Slots above 4 are reported as being in the secondary frame.
			if (m_SlotIndex > 4) {
				frameNote = " (in secondary frame)";
			}
			String msg =
					"Module type: " + m_Type.ProductNumber + (m_Type.IsLegacyModule ? " (legacy module)" : "") + System.lineSeparator() +
					"Module serial: " + details.ModuleSerial + System.lineSeparator() +
					"Slot index: " + m_SlotIndex + frameNote + System.lineSeparator() +
					System.lineSeparator() +
					"Relay details:" + System.lineSeparator() +
					"  Topology: " + m_Type.NumberOfPositionsPerRelay + ":1" + System.lineSeparator() +
					"  Constraints: " + pathConstraints + System.lineSeparator() +
					"  Termination: " + termination + System.lineSeparator();
			// Serials and cycle counters are indexed per relay; legacy modules show no counter.
			if (m_Type.NumberOfRelays == 1) {
				msg += "  Serial number: " + details.RelaySerials[0] + System.lineSeparator() +
					"  Switch cycle counter: " + (m_Type.IsLegacyModule ? " not supported" : details.RelayCycleCounters[0] + "");
			}
			else {
				msg += System.lineSeparator() + "Individual relays:";
				for (int i = 0; i < m_Type.NumberOfRelays; i++)
					msg += System.lineSeparator() + "  Serial: " + details.RelaySerials[i] + "; Cycle counter: " + (m_Type.IsLegacyModule ? " not supported" : details.RelayCycleCounters[i] + "");
			}
			JOptionPane.showMessageDialog(this, msg, "Module Information", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (IOException e) {
			setBusy(false);
			m_Log.log(e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		finally {
			setBusy(false);
		}
	}
	
	// On connector clicked
	private void onConnectorClick(int relayIndex, int pointIndex) {
		try {
		// Set busy
		setBusy(true);

		// Change the relay path depending on the clicked terminal
		synchronized(Bit2100.LockObject) {
			// Returning here still runs the finally block and clears busy, but skips the repaint.
			if (m_Type == null)
				return;
			if (pointIndex == 0) {
				// Common terminal. Three different behaviors. 
				if (m_Type.RelaysSupportAllOff) {
					// 1. If the module relays support universal "all-off", i.e. disconnecting all outputs, this is done here
					setPath(relayIndex, 0);
				}
				else if (m_Type.NumberOfPositionsPerRelay == 2) {
					// 2. If the relay has two positions, always toggle between first and second
					setPath(relayIndex, m_CurrentPaths[relayIndex] == 1 ? 2 : 1);
				}
				// 3. Otherwise do nothing.
			}
			else
			{
				// Clicking the active terminal disconnects it only where all-off is supported;
				// otherwise the click has no effect.
				if (pointIndex == m_CurrentPaths[relayIndex]) {
					// If the selected interconnect is the one that is selected, this deselects it if the relays support "all-off"
					if (m_Type.RelaysSupportAllOff)
						setPath(relayIndex, 0);
				}
				else {
					setPath(relayIndex, pointIndex);
				}
			}
		}
		} finally {
			setBusy(false);
		}
		repaint();
	}
	
	// Set the module relay path to the specified output
	private void setPath(int relayIndex, int path) {
		try {
			// Change path on instrument
			m_Bit2100.setPath(m_SlotIndex, relayIndex, path);
			
			// Upon successful change, inform GUI
			m_CurrentPaths[relayIndex] = path;
		}
		catch (Throwable t) {
			// When any throwable gets here, log it and show an error message.
			m_Log.log(t);
			JOptionPane.showMessageDialog(this, t.getMessage(), "Instrument Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Determine which item is hot
	private HoveredItem getHoveredItem(MouseEvent e) {
		HoveredItem result = new HoveredItem();
		result.IsLabel = false;
		result.IsRelay = false;

		// If no module is installed
		if (m_Type == null)
			return result;
		
		// If we are between the top and bottom labels
		if (e.getY() > 2 * m_TextHeight && e.getY() < getHeight() - 2 * m_TextHeight) {
			int x = e.getX();
			int y = e.getY();
			
			// Search through all relays
			for (int iRelay = 0; iRelay < m_Relays.length; iRelay++) {
				for (int iPoint = 0; iPoint < m_Relays[iRelay].Points.length; iPoint++) {
					double rad = Math.sqrt(Math.pow(x - m_Relays[iRelay].Points[iPoint].x, 2) + Math.pow(y - m_Relays[iRelay].Points[iPoint].y, 2));
					// Hit radius is 0.55 of the spot size, e.g. 16.5 pixels for a spot of 30; the
					// first matching point wins.
					if (rad <= ((double)m_SpotSize) * 0.55) {
						result.IsRelay = true;
						result.RelayIndex = iRelay;
						result.PointIndex = iPoint;
						return result;
					}
				}
			}
		}
		else {
			// Top or bottom label
			result.IsLabel = true;
		}
		return result;
	}
	
	// Lock or unlock path changes
	public void setPathsLockedState(boolean pathsLocked) {
		// When locked, connectors ignore hover and clicks, but the label still opens module info.
		m_LockPaths = pathsLocked;
	}
	
	// Sets the module GUI to busy state
	public void setBusy(boolean busy) {
		if (busy) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else {
			setCursor(Cursor.getDefaultCursor());
		}
		// While busy, hovering and clicking neither change the cursor to a hand nor start actions.
		m_Busy = busy;
	}
}
