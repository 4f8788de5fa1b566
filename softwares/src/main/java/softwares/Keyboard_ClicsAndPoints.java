/*
 * Adds keyboard handling on top of the inherited mouse point handling: Ctrl+Q ends the program and
 * every other key is ignored.
 */
package softwares;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Listener for keyboard interaction.
 */
public class Keyboard_ClicsAndPoints extends Mouse_ClicsAndPoints implements KeyListener
{
	
	@Override
	public void keyReleased(KeyEvent arg0) 
	{
	}

	@Override
	public void keyTyped(KeyEvent arg0) 
	{
	}

	@Override
	/**
	 * What to do when a key is pressed
	 */
	public void keyPressed(KeyEvent key) 
	{
		switch (key.getKeyCode())
		{
			default:
				switch (key.getKeyChar())
				{
					default:
						// The outer switches have only default branches, so every key reaches this
						// check. System.exit(0) stops the whole JVM.
						if (key.isControlDown())
						{
							switch (key.getKeyCode())
							{
								case KeyEvent.VK_Q:
									System.exit(0);
									break;
	
								default:
									break;
							}
						}
						break;
				}
				break;
		}
	}

	

}
