/*
 * Sets a given progress bar through updateProgress. The worker itself does no background work,
 * since doInBackground returns null at once.
 */
package it.sirius.worker;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public final class ProgressBarTask extends SwingWorker {
	private JProgressBar progressBar;
	private MainFrame owner;

	public ProgressBarTask(MainFrame owner, JProgressBar progressBar) {
		this.owner = owner;
		this.progressBar = progressBar;
	}

	public final void updateProgress(int value) {
		this.progressBar.setValue(value);
	}

	@Override
	protected final Object doInBackground() {
		return null;
	}
}
