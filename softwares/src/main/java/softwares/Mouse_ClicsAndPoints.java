package softwares;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import mathematics.primitives.pointsTiTi.PointIManager;

/**
 * Listening and storing mouse's clicks.
 * Handles the initialisation and storing of points.
 */
public class Mouse_ClicsAndPoints implements MouseListener, MouseMotionListener, MouseWheelListener 
{
	public static final int SUCCES = 1;
	public static final int FAILURE = -1;
	
	public static final int ClicG = MouseEvent.BUTTON1;
	public static final int ClicM = MouseEvent.BUTTON2;
	public static final int ClicD = MouseEvent.BUTTON3;
	
	/**
	 * Stores every point placed with the left button and remembers which one is being dragged.
	 */
	private PointIManager Focis = new PointIManager("Liste des points cliques");
	
	@Override
	public void mouseClicked(MouseEvent me) 
	{
		switch (me.getButton())
		{
			case ClicG:
				//la souris etait dans le composant lorsque le bouton a ete prime et relache
				Focis.NewPoint(me.getX(), me.getY());
				break;
			case ClicD:
				break;
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) 
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0) 
	{
	}

	@Override
	public void mousePressed(MouseEvent me) 
	{
		switch (me.getButton())
		{
			case ClicG:
				//On cherche de quel point il s'agit
				Focis.TakenPoint(Focis.Find(me.getX(), me.getY()));
				break;
			case ClicD:
				break;
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) 
	{
		// Releasing any button drops the dragged point, so a drag never outlives its press.
		Focis.TakenPoint(-1);
		switch (me.getButton())
		{
			case ClicG:
				break;
			case ClicD:
				break;
		}		
	}

	@Override
	public void mouseDragged(MouseEvent me) 
	{
		// Drags report NOBUTTON in getButton; the held left button is in the extended modifiers.
		switch ((me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 ? ClicG : me.getButton())
		{
			case ClicG:
				// Moves the held point only; dragging on empty space leaves all points unchanged.
				if (Focis.TakenPoint() != -1)
					Focis.setPoint(Focis.TakenPoint(), me.getX(), me.getY());
				break;
			case ClicD:
				break;
		}
	}

	@Override
	public void mouseMoved(MouseEvent me) 
	{
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwm) 
	{
	}
}
