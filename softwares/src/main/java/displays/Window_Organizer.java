/*
 * An ImageJ plugin that opens a non-blocking dialog whose buttons copy one property of the current
 * image window onto the other open image windows: the visible zoom area, the screen location, the
 * size or the ROI. Each bulk method first gets its targets from FindWindows. Zoom requests are
 * snapped by CheckZoom onto the magnification ladder, then reached one canvas zoom step at a time.
 * The public overloads can also be called without the dialog, which is only built in run.
 */
package displays;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;

public class Window_Organizer implements PlugIn
{
	private NonBlockingGenericDialog nbgd = null;
	/**
	 * Tolerance for treating two magnifications as equal, so a value within 0.001 of a ladder
	 * entry such as 0.333 counts as that entry.
	 */
	private double Epsilon = 0.001;
	
	/**
	 * Zoom values possible
	 */
	public final double[] zoomvalues = {0.031, 0.042, 0.062, 0.083, 0.125, 0.167, 0.25, 0.333, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0, 16.0, 32.0};
	  
	@Override
	public void run(String arg)
	{
		// Built here rather than with the object, so that a Display (which holds a Window_Organizer) can exist without a screen.
		nbgd = new NonBlockingGenericDialog("Window Organizer");
		Box box = Box.createVerticalBox();
		Button buttonZoom=new Button ("Same zoom location");
		buttonZoom.setEnabled(true);
		
		// Each listener calls the no-argument variant, which reads the current window at click
		// time, so the source is whichever image is active when the button is pressed.
		buttonZoom.addActionListener(new ActionListener(){ 
		 	@Override
			public void actionPerformed(ActionEvent e) 
  			{ 
				SameZoom();
				SameZoom();
  			 } 
	       	});
		
		Button buttonPos=new Button ("Same window position");
		buttonPos.setEnabled(true);
		
		buttonPos.addActionListener(new ActionListener(){ 
		 	@Override
			public void actionPerformed(ActionEvent e) 
  			{ 
				SamePosition();
  			 } 
	       	});
		
		Button buttonDim=new Button ("Same window dimensions");
		buttonDim.setEnabled(true);
		
		buttonDim.addActionListener(new ActionListener(){ 
		 	@Override
			public void actionPerformed(ActionEvent e) 
  			{ 
				SameDimensions();
  			 } 
	       	});
		
		Button buttonroi=new Button ("Same ROI <=> Shift+e");
		buttonroi.setEnabled(true);
		
		buttonroi.addActionListener(new ActionListener(){ 
		 	@Override
			public void actionPerformed(ActionEvent e) 
  			{ 
				SameROI();
  			 } 
	       	});
		
		box.add(buttonZoom);
		box.add(buttonPos);
		box.add(buttonDim);
		box.add(buttonroi);

		nbgd.add(box);
		nbgd.addMessage(" ");
		nbgd.addMessage(" ");
		nbgd.setSize(200, 100);
		nbgd.addNotify();
		nbgd.showDialog();
	}
	
	/**
	 * Zoom on the centre of the image
	 * @param zoom
	 * @param windowtitle
	 */
	public void Zoom(double zoom, String windowtitle)
	{
		ImageWindow t; 
		List<ImageWindow> windows = FindWindows();
		for(int i=0; i<windows.size(); i++)
		{
			// The first window whose title matches, ignoring case, is zoomed on its image
			// midpoint; e.g. a 513x300 image gives (256,150). No match does nothing.
			if (windows.get(i).getTitle().equalsIgnoreCase(windowtitle))
			{
				t = windows.get(i);
				ImagePlus imp=t.getImagePlus();
				Zoom(t, zoom, imp.getWidth()>>1, imp.getHeight()>>1);
				return;
			}
		}
	}
	/**
	 * Zoom on this location
	 * @param zoom desired zoom
	 * @param x x location
	 * @param y y location
	 * @param windowtitle window title
	 */
	public void Zoom(double zoom, int x, int y, String windowtitle)
	{
		ImageWindow t;
		List<ImageWindow> windows = FindWindows();
		for(int i=0; i<windows.size(); i++)
		{
			// x and y are image pixel coordinates; Zoom converts them to screen positions itself.
			if (windows.get(i).getTitle().equalsIgnoreCase(windowtitle))
			{
				t = windows.get(i);
				Zoom(t, zoom, x, y);
				return;
			}
		}
	}
	
	/**
	 * Brings the window to the snapped zoom around image point (imx,imy), stepping one zoom level
	 * at a time until the magnification is within Epsilon of the target.
	 */
	public void Zoom(ImageWindow window, double zoom, int imx, int imy)
	{
		ImagePlus imp;
		ImageCanvas ic;
		int x, y;
		boolean worked;
		
		// Snap first: e.g. 0.3 becomes 0.333, so the loop aims at a ladder value.
		zoom=CheckZoom(zoom);
		imp=window.getImagePlus();
		ic = imp.getCanvas();
		worked=false;
		
		while (Math.abs(ic.getMagnification()-zoom)>Epsilon)
		{
	      	// Zooming in is anchored at the screen position of the requested image point; zooming
	      	// out is anchored at the window centre.
	      	if(ic.getMagnification()<zoom)
	        ic.zoomIn(ic.screenX(imx), ic.screenY(imy));
	    	else
	        {
	    	ic.zoomOut(window.getWidth()>>1, window.getHeight()>>1);
	    	}
			worked = true;
	    }
	    
	    // When no zoom step ran, the view is recentred by moving the source rectangle instead;
	    // e.g. x=100 and width=200 give centre 200, and imx=300 moves x to 200.
	    if(!worked)
	    {
	      Rectangle srcRect = ic.getSrcRect();
	      x = srcRect.x + (srcRect.width>>1);
	      y = srcRect.y + (srcRect.height>>1);
	      if(x!=imx || y!=imy) {
	        srcRect.x = imx - (srcRect.width>>1);
	        srcRect.y = imy - (srcRect.height>>1);
	      }
	    }
	    
	    imp.repaintWindow();
	}
	

	/**
	 * Zoom on same location and same zoom
	 */
	public void SameZoom()
	{
		ImagePlus imp;
		ImageCanvas ic;
		String title="";
		Rectangle srcRect;
		List<ImageWindow> windows = FindWindows();
		if (WindowManager.getCurrentWindow()==null)
			return;
		
		title = WindowManager.getCurrentWindow().getTitle();
		imp=WindowManager.getCurrentWindow().getImagePlus();
		ic = imp.getCanvas();
		srcRect = ic.getSrcRect();
				
		// The target is the current magnification and the centre of the visible source rectangle,
		// in image pixels.
		for(int i=0; i<windows.size(); i++)
		{
			// Windows whose title equals the current one, ignoring case, are skipped, so the
			// current window keeps its view.
			if (!windows.get(i).getTitle().equalsIgnoreCase(title))
			{
				Zoom(windows.get(i), ic.getMagnification(), srcRect.x +(srcRect.width>>1), srcRect.y + (srcRect.height>>1));
			} 
		}
	}
	
		
	/**
	 * Zoom at the centre of the image
	 * @param zoom
	 */
	public void SameZoom(double zoom)
	{
		if (WindowManager.getCurrentWindow()==null)
			return;
		
		// Uses the centre of the current image, e.g. width 1024 gives x 512, and applies it to
		// every window, the current one included.
		SameZoom(WindowManager.getCurrentWindow().getImagePlus().getBufferedImage().getWidth()>>1, WindowManager.getCurrentWindow().getImagePlus().getBufferedImage().getHeight()>>1, zoom);
		
	}
	
	/**
	 * Zoom on a given location
	 * @param x
	 * @param y
	 * @param zoom
	 */
	public void SameZoom(int x, int y, double zoom)
	{
	
		List<ImageWindow> windows = FindWindows();
		for(int i=0; i<windows.size(); i++)
		{
			Zoom(windows.get(i), zoom, x, y);
		}
	}
	
	/**
	 * Snaps a zoom to the ladder. A value within Epsilon of an entry is returned unchanged, so
	 * 0.3335 stays 0.3335. Otherwise it rounds up to the next entry: 5.0 gives 6.0 and 0.01 gives
	 * 0.031. Anything above 16 becomes 32, so 40 also gives 32.
	 */
	private double CheckZoom(double zoom)
	{
		if (Math.abs(zoom-0.031)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.042)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.062)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.083)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.125)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.167)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.25)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.333)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.5)<Epsilon)
			return zoom;
		if (Math.abs(zoom-0.75)<Epsilon)
			return zoom;
		if (Math.abs(zoom-1.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-1.5)<Epsilon)
			return zoom;
		if (Math.abs(zoom-2.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-3.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-4.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-6.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-8.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-12.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-16.0)<Epsilon)
			return zoom;
		if (Math.abs(zoom-32.0)<Epsilon)
			return zoom;
		  
		if (zoom<0.031)
			return 0.031;
		if (zoom<0.042)
			return 0.042;
		if (zoom<0.062)
			return 0.062;
		if (zoom<0.083)
			return 0.083;
		
		if (zoom<0.125)
			return 0.125;
		if (zoom<0.167)
			return 0.167;
		if (zoom<0.25)
			return 0.25;
		if (zoom <0.333)
			return 0.333;
		if (zoom <0.5)
			return 0.5;
		if (zoom<0.75)
			return 0.75;
		if (zoom<1)
			return 1.0;
		if (zoom<1.5)
			return 1.5;
		if (zoom<2)
			return 2.0;
		if (zoom<3)
			return 3.0;
		if (zoom<4)
			return 4.0;
		if (zoom<6)
			return 6.0;
		if (zoom<8)
			return 8.0;
		if (zoom<12)
			return 12.0;
		if (zoom<16)
			return 16.0;
		return 32.0;
	}
	
	
	
	/**
	 * Sets same position as current
	 */
	public void SamePosition()
	{
		if (WindowManager.getCurrentWindow()==null)
			return;
		
		// Top-left corner in screen coordinates; every window, the current one included, is moved
		// there, so they stack on one spot.
		Point p=WindowManager.getCurrentWindow().getLocationOnScreen();
		SamePosition(p.x, p.y);
	}
	
	public void SamePosition(int x, int y)
	{
		List<ImageWindow> windows = FindWindows();
		for(int i=0; i<windows.size(); i++)
		{
			windows.get(i).setLocation(x, y);
		}
	}
	
	public void SameDimensions()
	{
		if (WindowManager.getCurrentWindow()==null)
			return;
		
		Dimension d=WindowManager.getCurrentWindow().getSize();
		SameDimensions(d);
	}
	
	public void SameDimensions(Dimension d)
	{
		SameDimensions((int)(d.getWidth()), (int)(d.getHeight()));
	}
	
	public void SameDimensions(int width, int height)
	{
		List<ImageWindow> windows = FindWindows();
		for(int i=0; i<windows.size(); i++)
		{
			windows.get(i).setSize(width, height);
		}	
	}
	
	public void SameROI(ImageWindow window, Roi roi)
	{
		ImagePlus imp;
		
		// A null ROI leaves the target's existing selection in place.
		if (roi==null)
			return;
		
		imp=window.getImagePlus();
		imp.killRoi();
		imp.deleteRoi();
		// Each target gets its own clone, so editing the ROI in one window does not move the ROI
		// of another.
		imp.setRoi((Roi)roi.clone(), true);
	}
	
	public void SameROI()
	{
		List<ImageWindow> windows = FindWindows();
		String  title="";
		ImagePlus imp;
		
		if (WindowManager.getCurrentWindow()==null)
			return;
		
		title=WindowManager.getCurrentWindow().getTitle();
		imp=WindowManager.getCurrentWindow().getImagePlus();
			
		for(int i=0; i<windows.size(); i++)
		{
			if(!windows.get(i).getTitle().equalsIgnoreCase(title))
			{
				// If the current image has no ROI, every call returns early and nothing changes.
				SameROI(windows.get(i), imp.getRoi());
			}
		}	
	}
	
/**
 * Collects the window of each open image and keeps only the first window for each title. The test
 * here is case-sensitive, while the callers compare titles ignoring case.
 */
public static List<ImageWindow> FindWindows()
{
		int[] ids;
		List<String> names;
		List<ImageWindow> windows;
		ids=WindowManager.getIDList();
		
		names=new ArrayList<String>(13);
		windows=new ArrayList<ImageWindow>(13);
		
		// no image open
		if (ids==null)
			return windows;
				
		for (int i=0; i<ids.length; i++)
		{
			// Duplicate titles are dropped; e.g. two images both titled a.tif yield one window.
			if (!isInList(names, WindowManager.getImage(ids[i]).getWindow().getTitle()))
			{
				names.add(WindowManager.getImage(ids[i]).getWindow().getTitle());
				windows.add(WindowManager.getImage(ids[i]).getWindow());
			}
		}
				
		names.clear();
		names=null;
		ids=null;
		return windows;
	}

	private static boolean isInList(List<String> list, String val)
	{
		Iterator<String> iter=list.iterator();
		
		while(iter.hasNext())
		{
			if(val.equals(iter.next()))
				return true;
		}
			
		return false;
	}
	
}
