/*
 * Routes the window-closing event to the frame's exitApplication, the same call
 * CloseActionListener makes.
 */
package it.sirius.worker;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowCloseAdapter extends WindowAdapter {

	private MainFrame 	frame;

	MainWindowCloseAdapter(MainFrame frame) {
		super();
		this.frame	=	frame;
	}

	@Override
	public final void windowClosing(WindowEvent event)
	{
		frame.exitApplication();
	}

}
