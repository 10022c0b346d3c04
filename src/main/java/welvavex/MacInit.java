/*
 * Hooks the application into the macOS application menu through com.apple.eawt. The About and
 * Preferences items are added and enabled, and a listener routes about, preferences, open, print
 * and quit events to the application's own handlers. DoMacInit always returns true.
 */
package welvavex;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

public final class MacInit
{
	private MacInit()
	{}

	public static boolean DoMacInit()
	{
		Application app = Application.getApplication();
		app.addAboutMenuItem();
		app.addPreferencesMenuItem();
		app.setEnabledAboutMenu(true);
		app.setEnabledPreferencesMenu(true);

		app.addApplicationListener(new ApplicationAdapter() {
			public void handleAbout(ApplicationEvent ae)
			{
				AboutBox.showAboutBox();
				ae.setHandled(true);
			}

			public void handlePreferences(ApplicationEvent ae)
			{
				PrefPane.showPrefPane();
				ae.setHandled(true);
			}

			public void handleOpenFile(ApplicationEvent ae)
			{
				WelvaVex.openFile(new File(ae.getFilename()), false);
				ae.setHandled(true);
			}

			// Printing opens the file with openFile's second argument set to true, where a plain
			// open passes false.
			public void handlePrintFile(ApplicationEvent ae)
			{
				WelvaVex.openFile(new File(ae.getFilename()), true);
				ae.setHandled(true);
			}

			public void handleQuit(ApplicationEvent ae)
			{
				// Leaving the quit event unhandled keeps the system from ending the process
				// itself, so WelvaVex.quit decides.
				ae.setHandled(false);
				WelvaVex.quit();
			}
		});
	
		return (true);
	}
}
