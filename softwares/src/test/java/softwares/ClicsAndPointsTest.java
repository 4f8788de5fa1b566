/*
 * Drives Keyboard_ClicsAndPoints with synthetic AWT events sent to a plain JPanel. It reads the
 * listener's private Focis point manager by reflection. The test checks that a left click adds a
 * point, a right click does not, a left drag moves the pressed point, and other keys change
 * nothing.
 */
package softwares;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.PointIManager;

class ClicsAndPointsTest {

	/**
	 * Sends one event with click count 1, no popup trigger, and the given modifiers and button.
	 */
	private static void mouse(JPanel p, int id, int x, int y, int mods, int button) {
		p.dispatchEvent(new MouseEvent(p, id, 0, mods, x, y, 1, false, button));
	}

	@Test
	void clicksPlaceAndDragMovePoints() throws Exception {
		JPanel p = new JPanel();
		Keyboard_ClicsAndPoints l = new Keyboard_ClicsAndPoints();
		p.addMouseListener(l);
		p.addMouseMotionListener(l);
		p.addKeyListener(l);
		// Focis is declared in Mouse_ClicsAndPoints, so the field is looked up on that class and
		// read from the listener instance.
		Field f = Mouse_ClicsAndPoints.class.getDeclaredField("Focis");
		f.setAccessible(true);
		PointIManager points = (PointIManager) f.get(l);

		mouse(p, MouseEvent.MOUSE_CLICKED, 10, 12, 0, MouseEvent.BUTTON1);
		mouse(p, MouseEvent.MOUSE_CLICKED, 40, 40, 0, MouseEvent.BUTTON3);	// right click: no point
		assertEquals(1, points.NbPoints());

		// Left press on the point, drag (AWT reports no button for drags), release.
		mouse(p, MouseEvent.MOUSE_PRESSED, 10, 12, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 20, 25, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(p, MouseEvent.MOUSE_RELEASED, 20, 25, 0, MouseEvent.BUTTON1);
		assertEquals(20, points.getX(0));
		assertEquals(25, points.getY(0));
		// After the release no point is held, which TakenPoint reports as -1.
		assertEquals(-1, points.TakenPoint());

		// Dragging from empty space moves nothing.
		mouse(p, MouseEvent.MOUSE_PRESSED, 60, 60, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 70, 70, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		// The press at (60,60) hit no point, so the drag leaves point 0 at (20,25).
		assertEquals(20, points.getX(0));

		// Keys other than Ctrl+Q (which ends the JVM) are ignored.
		p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a'));
		assertEquals(1, points.NbPoints());
	}
}
