/*
 * Drives the launcher window for one game: it checks a remote info file for the newest version,
 * downloads and installs the bundle, and starts the installed game from its jar inside the running
 * JVM. One Status value holds the workflow state; each action method checks a can… predicate
 * against it, changes it, and then calls updateUI, which derives every label, button text and
 * enabled flag from status, the two versions, the download URL and the active download. Background
 * threads run the update check and the patching and post their results back with
 * SwingUtilities.invokeLater. Three Swing timers poll download progress, retry lost connections
 * and count down to launch, all routed through the single actionPerformed listener. The usual path
 * runs checkForUpdate, startDownload, checkForNewState seeing completion, applyPatch,
 * launchGameCountdown and finally launchGameNow, which closes the window before loading the game.
 */
package com.fenlanix.launcher;

import com.luugiathuy.apps.downloadmanager.DownloadManager;
import com.luugiathuy.apps.downloadmanager.Downloader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The class encapsulating the GUI part of the launcher.
 * 
 */
public class HUpdater implements ActionListener {

	/**
	 * Also quoted in the update-check failure dialog, so that message names the text the launch
	 * button shows whenever no countdown runs.
	 */
	private static final String LAUNCH_BUTTON_NAME = "Launch Game";
	/**
	 * Label of the start button once a version is installed; the new-version dialog tells the user
	 * to press a button with this exact text.
	 */
	private static final String START_BUTTON_NAME = "Update now";

	/**
	 * Each status carries the status-label text and background colour used by updateUI; a null
	 * colour, as for NOT_STARTED, makes the label transparent instead of coloured.
	 */
	private static enum Status {
		NOT_STARTED("Not yet checked.", null),
		CHECKING("Checking for update...", Color.YELLOW),
		CHECK_FAILED("Update check failed.", Color.RED),
		NEW_VERSION_AVAILABLE("New version available!", Color.CYAN),
		DOWNLOADING("Downloading update...", Color.YELLOW),
		/**
		 * RETRY_TIME_SECS is a compile-time constant, so this message reads "Connection lost.
		 * Retry in 3s" even though the constant is declared further down.
		 */
		CONNECTION_LOST("Connection lost. Retry in "+RETRY_TIME_SECS+"s", Color.RED),
		PAUSED("Download Paused.", Color.CYAN),
		NONSPECIFIC_ERROR("Error.", Color.RED),
		PATCHING_ERROR("Patching Error.", Color.RED),
		PATCHING("Patching...", Color.YELLOW),
		LAUNCHING("Launching...", Color.GREEN),
		UP_TO_DATE("Version up to date!", Color.GREEN);

		private String message;
		private Color color;

		private Status(String message, Color color)
		{
			this.message = message;
			this.color = color;
		}

		private String getMessage()
		{
			return message;
		}

		private Color getColor()
		{
			return color;
		}

	};

	/**
	 * TITLE is for the game name, SMALL for labels and the progress bar, BUTTON for every button.
	 */
	private static final Font TITLE = new Font("Courier New", Font.ITALIC, 18), SMALL = new Font("Courier New", Font.PLAIN, 12), BUTTON = new Font("Courier New", Font.BOLD, 14);

	/**
	 * The number of seconds the launcher waits before starting the game
	 * automatically.
	 */
	private static final int COUNTDOWN_SECS = 3;
	
	/**
	 * Interval of the retry timer started when the download reports an error; each tick tries to
	 * resume the download.
	 */
	private static final int RETRY_TIME_SECS = 3;

	private FenlanixSystem fenlanixSystem;
	private GameInfo gameInfo;

	/**
	 * The currently installed version, or null if there is no game installation
	 * on-disk. Usually, this value is read from file, but does not contain any
	 * information about whether the game can be launched.
	 */
	private Double currentVersion;

	/**
	 * The information URL for the game, built from the bundle id.
	 */
	private String updateCheckURL;

	/**
	 * The latest downloadable version, or null if there is no server which can
	 * provide that information, as specified in an info file. This value does
	 * not provide any information whether the client can actually provide this
	 * version.
	 */
	private Double updateVersion = null;
	
	/**
	 * The URL that points to the bundle file that will be downloaded when
	 * game data must be installed or updated, or null or the empty string if it is
	 * unknown.
	 */
	private String updateURL = "";

	/**
	 * The directory to which the updated files are downloaded. This is the same
	 * for all games.
	 */
	private String updateDirectory;
	private String updateFileName = null;

	/**
	 * Used only to create downloads in startDownload.
	 */
	private final DownloadManager downloadManager = DownloadManager.getInstance();
	/**
	 * The active download, or null when none is held; startDownload creates it and each cancel
	 * path nulls it, so mission != null means a download, finished or not, still exists.
	 */
	private Downloader mission = null;

	/**
	 * The can… predicates, updateUI and the timer handlers all read this; the threads started by
	 * checkForUpdate and applyPatch also write it.
	 */
	private Status status = Status.NOT_STARTED;
	/**
	 * Because of delayed state updates from the download processes, it is sometimes necessary to check
	 * for state changes.
	 */
	private boolean pauseVerified = false;
	
	/**
	 * A thread-safe flag that is set while a dialog box is displayed, mainly
	 * to prevent timers and downloaders from displaying multiple dialog boxes.
	 */
	private volatile boolean isAsking;
	/**
	 * Fires every 100 ms while a download runs; each tick either reports a new download state or
	 * redraws the progress bar.
	 */
	private Timer progressTimer = null;
	/**
	 * Fires once per second during the launch countdown; each tick lowers launchCounter.
	 */
	private Timer launchTimer = null;
	/**
	 * Seconds left in the countdown, shown in the launch button; -1 until launchGameCountdown sets
	 * it to COUNTDOWN_SECS.
	 */
	private int launchCounter = -1;
	
	/**
	 * Exists only while status is CONNECTION_LOST; started by checkForNewState and stopped by
	 * resume, startDownload, applyPatch or dispose.
	 */
	private Timer retryTimer = null;

	/**
	 * The "?" button opens urlMenu, whose two items copy the info URL and the download URL to the
	 * system clipboard.
	 */
	private JButton urlButton;
	private JPopupMenu urlMenu;
	private JMenuItem updateCheckURLItem;
	private JMenuItem updateURLItem;

	private JFrame frame;

	private JLabel nameLabel;
	private JLabel currentVersionLabel;

	private JLabel updateVersionLabel;

	private JProgressBar progressBar;
	private JLabel statusLabel;
	private JButton startRestartButton;
	private JButton pauseResumeButton;
	private JButton updateCheckButton;
	private JButton launchButton;
	private JButton interruptButton;
	private JButton uninstallButton;

	/**
	 * Reads the install directory and installed version, builds and shows the window, then starts
	 * an automatic update check. The system's frame must already carry an icon image, because the
	 * panel below scales it for its corner.
	 */
	public HUpdater(FenlanixSystem fenlanixSystem)
	{
		this.fenlanixSystem = fenlanixSystem;
		this.frame = fenlanixSystem.frameWithIcon;

		updateDirectory = fenlanixSystem.getFenlanixDir();
		gameInfo = new GameInfo();

		frame.setTitle(Hubolauncher.class.getSimpleName() + ": " + gameInfo.gameTitle);

		// A null result means nothing is installed; updateUI then uses the first-download wording
		// and isGreaterThanCurrentVersion treats any server version as newer.
		currentVersion = this.fenlanixSystem.readInstalledVersion(gameInfo.bundleId);

		// Built before the popup menu below, because the menu item's tooltip embeds it when it is
		// created.
		updateCheckURL = "http://www.northwind.example/VER/" + gameInfo.bundleId + ".info";

		System.out.println("----------------------------------");
		System.out.println(this.getClass().getSimpleName());
		System.out.println("Title: " + gameInfo.gameTitle);
		System.out.println("BundleID: " + gameInfo.bundleId);
		System.out.println("Installed Version: " + currentVersion);
		System.out.println("Northwinddir: " + fenlanixSystem.getFenlanixDir());
		System.out.println("----------------------------------");

		// Closing the window goes through dispose(true), which stops the timers, cancels any
		// download and exits the JVM.
		frame.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				dispose(true);
			}

		});

		// Paints the frame icon scaled to 60 by 60 pixels in the top-right corner, INSET pixels
		// from the edges; on a 420-pixel-wide panel the image starts at x = 420 - 60 - 2 = 358, y
		// = 2.
		JPanel panel = new JPanel(new GridBagLayout())
		{

			private static final long serialVersionUID = -827163648643498978L;

			private static final int INSET = 2;

			final Image image;
			{
				image = frame.getIconImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH);
			}

			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				g.drawImage(image, getWidth() - image.getWidth(null) - INSET, INSET, null);
			}
		};

		// The grid is filled row by row by incrementing gridy; rows with gridwidth 2 span both
		// columns, while the status, start/pause and launch rows split into two cells.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridheight = 1;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.BOTH;
		nameLabel = new JLabel(gameInfo.gameTitle + " ");
		nameLabel.setFont(TITLE);
		// The 400-pixel preferred width of this spanning row widens the whole grid, since pack
		// sizes the frame from preferred sizes and the frame is then made non-resizable.
		nameLabel.setPreferredSize(new Dimension(400, 18));
		panel.add(nameLabel, constraints);

		constraints.gridy++;

		constraints.fill = GridBagConstraints.NONE;
		currentVersionLabel = new JLabel(" ");
		currentVersionLabel.setFont(SMALL);
		panel.add(currentVersionLabel, constraints);

		constraints.gridy++;

		constraints.gridx = 0;

		constraints.fill = GridBagConstraints.BOTH;
		updateCheckButton = new JButton(" ");
		updateCheckButton.setFont(BUTTON);
		updateCheckButton.addActionListener(this);
		panel.add(updateCheckButton, constraints);

		constraints.gridy++;

		Dimension spacerSize = new Dimension(4, 4);
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(new Box.Filler(spacerSize, spacerSize, spacerSize), constraints);

		constraints.gridy++;

		panel.add(new JSeparator(SwingConstants.HORIZONTAL), constraints);

		constraints.gridy++;

		panel.add(new Box.Filler(spacerSize, spacerSize, spacerSize), constraints);

		constraints.gridy++;

		constraints.gridwidth = 1;

		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		statusLabel = new JLabel(status.getMessage());
		statusLabel.setFont(SMALL);
		panel.add(statusLabel, constraints);
		constraints.gridx++;

		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		{
			JPanel versionPanel = new JPanel();
			// The placeholder text only sizes the label; fixing minimum and preferred size to it
			// keeps the layout from shifting when updateUI writes the real version.
			updateVersionLabel = new JLabel("Latest version: M.MM ");
			updateVersionLabel.setFont(SMALL);
			updateVersionLabel.setMinimumSize(updateVersionLabel.getPreferredSize());
			updateVersionLabel.setPreferredSize(updateVersionLabel.getPreferredSize());
			versionPanel.add(updateVersionLabel, constraints);

			urlButton = getButtonWithIconOrText("question", "?");
			urlButton.setFont(BUTTON);
			urlButton.setToolTipText("Additional information.");
			urlButton.addActionListener(this);
			urlButton.setFocusable(false);
			versionPanel.add(urlButton);

			{
				urlMenu = new JPopupMenu();
				// The item copies updateCheckURL as it is at click time; its tooltip is set once,
				// just below.
				urlMenu.add(updateCheckURLItem = new JMenuItem(new AbstractAction("Copy server URL") {

					private static final long serialVersionUID = 1923914929;

					@Override
					public void actionPerformed(ActionEvent e)
					{
						StringSelection selection = new StringSelection(updateCheckURL);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
					}

				}));
				updateCheckURLItem.setToolTipText("<html><body>The update information is retrieved from the following URL: <br>" + updateCheckURL + "</body></html>");
				// Copying is skipped while updateURL is null or empty, which is also when updateUI
				// disables this item.
				urlMenu.add(updateURLItem = new JMenuItem(new AbstractAction("Copy download URL") {

					private static final long serialVersionUID = 1923914929;

					@Override
					public void actionPerformed(ActionEvent e)
					{
						if (updateURL != null && !updateURL.isEmpty())
						{
							StringSelection selection = new StringSelection(updateURL);
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
						}
					}

				}));
			}

			panel.add(versionPanel, constraints);
		}
		constraints.gridy++;

		constraints.anchor = GridBagConstraints.WEST;

		constraints.gridx = 0;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.BOTH;
		// The 0 to 100 range matches the whole-number percentage written by updateProgressBar.
		progressBar = new JProgressBar(0, 100);
		progressBar.setFont(SMALL);
		progressBar.setStringPainted(true);
		panel.add(progressBar, constraints);

		constraints.gridy++;

		constraints.fill = GridBagConstraints.BOTH;

		constraints.gridwidth = 1;
		startRestartButton = new JButton(" ");
		startRestartButton.setFont(BUTTON);
		startRestartButton.addActionListener(this);
		panel.add(startRestartButton, constraints);
		constraints.gridx++;

		pauseResumeButton = new JButton(" ");
		pauseResumeButton.setFont(BUTTON);
		pauseResumeButton.addActionListener(this);
		pauseResumeButton.setToolTipText("Pause or resume the update process!");
		panel.add(pauseResumeButton, constraints);

		constraints.gridx = 0;
		constraints.gridy++;

		constraints.gridx = 0;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(new Box.Filler(spacerSize, spacerSize, spacerSize), constraints);

		constraints.gridy++;

		panel.add(new JSeparator(SwingConstants.HORIZONTAL), constraints);

		constraints.gridy++;

		panel.add(new Box.Filler(spacerSize, spacerSize, spacerSize), constraints);

		constraints.gridy++;

		constraints.gridwidth = 1;

		// As with the version label, the placeholder sizes the button for the longest countdown
		// text so it keeps its size when the real text is set.
		launchButton = new JButton(" Launching version M.MMM (Q)");
		launchButton.setFont(BUTTON);
		launchButton.addActionListener(this);
		launchButton.setToolTipText("Play " + gameInfo.gameTitle + "!");
		launchButton.setMinimumSize(launchButton.getPreferredSize());
		launchButton.setPreferredSize(launchButton.getPreferredSize());
		panel.add(launchButton, constraints);
		constraints.gridx++;

		{
			JPanel llPanel = new JPanel();
			llPanel.setLayout(new BorderLayout());

			// updateUI shows this button only while canInterrupt holds, that is during the launch
			// countdown.
			interruptButton = getButtonWithIconOrText("stop", "Stop");
			interruptButton.setFont(BUTTON);
			interruptButton.setToolTipText("Abort the launch sequence!");
			interruptButton.addActionListener(this);
			interruptButton.setFocusable(false);
			llPanel.add(interruptButton, BorderLayout.WEST);

			uninstallButton = getButtonWithIconOrText("garbage", "Uninstall");
			uninstallButton.setFont(BUTTON);
			uninstallButton.addActionListener(this);
			uninstallButton.setFocusable(false);
			uninstallButton.setToolTipText("Uninstall the game!");
			llPanel.add(uninstallButton, BorderLayout.EAST);

			panel.add(llPanel, constraints);
		}

		constraints.gridx = 0;
		constraints.gridy++;

		// Runs before pack and setVisible so the window first appears with real texts and enabled
		// states instead of the single-space placeholders.
		updateUI();

		frame.add(panel);
		frame.pack();
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// The automatic check passes false, so an up-to-date result shows no dialog; with nothing
		// installed it still leads straight into a download.
		checkForUpdate(false);
	}

	/**
	 * Builds a borderless, unfilled button from three PNG resources next to this class: fname
	 * "stop" reads stop.png as the normal icon, stop_pressed.png and stop_hover.png for the
	 * pressed and rollover states. If the normal image cannot be read the button shows the text
	 * instead; if a later image fails, the icon button is kept with fewer states. Each failure is
	 * logged as a warning.
	 */
	private JButton getButtonWithIconOrText(String fname, String text)
	{

		JButton button = null;
		try
		{
			InputStream stream = getClass().getResourceAsStream(fname + ".png");
			if (stream == null)
				throw new FileNotFoundException("The icon " + fname + ".png does not exist.");
			Image image = ImageIO.read(stream);
			// ImageIO.read leaves the stream open.
			stream.close();

			// Created only after the normal icon is read, so a failure before this point leaves
			// button null and the catch falls back to text.
			button = new JButton(new ImageIcon(image));

			stream = getClass().getResourceAsStream(fname + "_pressed.png");
			if (stream == null)
				throw new FileNotFoundException("The icon " + fname + "_pressed.png does not exist.");
			image = ImageIO.read(stream);
			stream.close();
			button.setPressedIcon(new ImageIcon(image));

			stream = getClass().getResourceAsStream(fname + "_hover.png");
			if (stream == null)
				throw new FileNotFoundException("The icon " + fname + "_hover.png does not exist.");
			image = ImageIO.read(stream);
			stream.close();
			button.setRolloverIcon(new ImageIcon(image));
		}
		catch (IOException e)
		{
			System.err.println("Warning: " + fname + " could not be read");
			e.printStackTrace();
			if (button == null)
			{
				button = new JButton(text);
			}
		}
		// The styling applies to both the icon and the text fallback.
		button.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		return button;
	}

	/**
	 * Single listener for every button and all three timers; the event source is compared by
	 * identity against the current fields.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == updateCheckButton)
			checkForUpdate(true);
		else if (e.getSource() == startRestartButton)
			startDownload();
		else if (e.getSource() == pauseResumeButton)
		{
			// Same order as the label chosen in updateUI: Retry after a patching error, Resume
			// when paused or disconnected, otherwise Pause.
			if (canRepatch())
			{
				applyPatch();
			}
			else if (canResume())
			{
				resume();
			}
			else
			{
				pause();
			}
		}
		else if (e.getSource() == retryTimer)
		{
			// The retry tick only resumes while resuming is allowed; resume then stops this timer.
			if (canResume())
			{
				resume();
			}
		}
		else if (e.getSource() == progressTimer)
		{
			// Held across both steps so the state check and the redraw run as one unit against the
			// background threads that take the same lock.
			synchronized (this)
			{
				if (!checkForNewState())
					updateProgressBar();
			}
		}
		else if (e.getSource() == launchTimer)
		{
			synchronized (this)
			{
				// Trace: the countdown starts at 3, ticks show 2 and then 1, and at 0
				// launchGameNow runs, about three seconds after the countdown began.
				launchCounter--;
				updateUI();
				if (launchCounter == 0)
					launchGameNow();
			}
		}
		else if (e.getSource() == launchButton)
		{
			launchGameNow();
		}
		else if (e.getSource() == interruptButton)
		{
			interruptLaunch();
		}
		else if (e.getSource() == uninstallButton)
		{
			uninstall();
		}
		else if (e.getSource() == urlButton)
		{
			// Opens the menu directly below the button.
			urlMenu.show(urlButton, 0, urlButton.getHeight());
		}
		else
			System.err.println("Unknown event source: " + e.getSource());
	}

	/**
	 * After a confirmation, removes the game's files and reports the outcome in a dialog. When the
	 * shared directory is then empty it offers to change that directory. Finally it re-reads the
	 * installed version and recomputes the status so the launch and start buttons match what
	 * remains on disk.
	 */
	private synchronized void uninstall()
	{
		if (canUninstall())
		{
			int result = JOptionPane.showConfirmDialog(getFrame(), "The game will be uninstalled. This will delete all files, including your save files!\nIs this okay?", "Uninstall game", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.YES_OPTION)
			{
				System.out.println("INFO: Uninstalling game");

				boolean successful = false;
				try
				{
					// FileNotFoundException is caught before IOException, which it extends, and
					// counts as success because nothing was left to remove.
					Patcher.uninstall(fenlanixSystem, gameInfo);
					JOptionPane.showMessageDialog(getFrame(), "The game was completely uninstalled.", "Uninstallation complete.", JOptionPane.PLAIN_MESSAGE);
					successful = true;
				}
				catch (FileNotFoundException e)
				{
					JOptionPane.showMessageDialog(getFrame(), "The game has already been uninstalled.\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), "Nothing to uninstall.", JOptionPane.INFORMATION_MESSAGE);
					successful = true;
				}
				catch (IOException e)
				{
					JTextArea textArea = new JTextArea();
					textArea.setWrapStyleWord(true);
					textArea.setLineWrap(true);
					textArea.setEditable(false);
					textArea.setText("Uninstallation could not remove all files.\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
					// The scroll pane with wrapping keeps a long error message inside a 480 by 480
					// pixel dialog.
					JScrollPane scrollPane = new JScrollPane(textArea);
					scrollPane.setPreferredSize(new Dimension(480, 480));
					JOptionPane.showMessageDialog(getFrame(), scrollPane, "Error.", JOptionPane.ERROR_MESSAGE);
				}

				// Ask the user if he wants to change the game directory. This can only happen if
				// the game was removed successfully.

				if (successful)
				{
					// Offered only after a successful removal and only when the shared directory
					// holds no other games.
					if (fenlanixSystem.isFenlanixDirEmpty())
					{
						if (JOptionPane.showConfirmDialog(getFrame(), "You have uninstalled all games by NORTHWIND.\nWould you like to change your NORTHWIND directory?", "Change NorthwindDir?",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
						{
							if (result == JOptionPane.YES_OPTION)
							{
								// Passes a callback that clears the directory setting, announces
								// the close and exits through dispose(true); when the callback
								// runs is decided by chooseFenlanixDir.
								fenlanixSystem.chooseFenlanixDir(null, new Runnable() {

									@Override
									public void run()
									{
										fenlanixSystem.unsetFenlanixDir();
										JOptionPane.showMessageDialog(fenlanixSystem.frameWithIcon, "The launcher will now close.", "Canceled", JOptionPane.INFORMATION_MESSAGE);
										dispose(true);
									}
								});
							}
						}
					}
				}

				// After a full removal this yields null, which disables the launch button in
				// updateUI.
				currentVersion = this.fenlanixSystem.readInstalledVersion(gameInfo.bundleId);
				// Switch from UP_TO_DATE to NEW_VERSION_AVAILABLE if the files have been removed
				// The statuses NOT_STARTED, CHECKING, and DOWNLOADING are not relevant here.
				if (status == Status.UP_TO_DATE || status == Status.NEW_VERSION_AVAILABLE)
				{
					// Example: with updateVersion 1.5 and currentVersion now null,
					// isGreaterThanCurrentVersion returns true and the status becomes
					// NEW_VERSION_AVAILABLE, enabling the start button again.
					if (updateVersion == null)
						status = Status.NOT_STARTED;
					else if (isGreaterThanCurrentVersion(updateVersion))
						status = Status.NEW_VERSION_AVAILABLE;
					else
						status = Status.UP_TO_DATE;
				}
				updateUI();
			}
		}
	}

	/**
	 * Polls the download mission for state changes. Called every 100ms by the
	 * progress timer.
	 * 
	 * @return true if a new state was found
	 */
	private synchronized boolean checkForNewState()
	{
		// Do not check for new states if a dialog box is being displayed... it would attempt to display more dialog boxes!
		if (mission != null && isAsking == false)
		{
			// state 1: paused
			if (mission.getState() == 1 && !pauseVerified && mission.isHalted())
			{
				// Setting pauseVerified keeps this branch from firing again on the next 100 ms
				// tick; together with PAUSED it is what enables Resume and Restart.
				status = Status.PAUSED;
				pauseVerified = true;
				updateUI();
				return true;
			}
			// state 4: error
			else if (mission.getState() == 4 && status != Status.CONNECTION_LOST && mission.isHalted())
			{

				// Failsafe code for when resume has been hit but the last state announced by mission is "paused"
				if (status == Status.PAUSED)
				{
					// A paused download that reports an error is only marked verified, so the user
					// can resume it, and no retry timer is started.
					pauseVerified = true;
				}
				else
				{
					// The status != CONNECTION_LOST test above keeps this branch from restarting
					// the retry timer on every tick; the timer repeats every RETRY_TIME_SECS until
					// resume succeeds.
					status = Status.CONNECTION_LOST;
					deleteRetryTimer();
					retryTimer = new Timer(1000 * RETRY_TIME_SECS, this);
					retryTimer.setRepeats(true);
					retryTimer.start();
				}
				updateUI();
				return true;
			}
			// state 2: complete
			else if (mission.getState() == 2 && mission.isHalted())
			{
				// applyPatch stops this progress timer first, so completion is handled once.
				applyPatch();
				return true;
			}
		}

		return false;
	}

	/**
	 * Installs the downloaded bundle on a new thread. It stops the retry and progress timers so
	 * polling cannot call it again, sets PATCHING (which disables launching) and starts the
	 * thread. Success sets currentVersion to updateVersion, marks UP_TO_DATE and begins the launch
	 * countdown on the event thread. Any exception sets PATCHING_ERROR, which turns the pause
	 * button into Retry, and Retry calls this method again.
	 */
	private void applyPatch()
	{
		deleteRetryTimer();
		deleteProgressTimer();

		Thread patchThread = new Thread() {
			@Override
			public void run()
			{
				try
				{
					// The bundle file *should* be a zip.
					File bundleFile = new File(updateDirectory, bundleFileName());
					// Reads bundleId.zip from updateDirectory; the file is deleted only after
					// install returns, so a failed install leaves it in place for Retry.
					Patcher.install(fenlanixSystem, new FileInputStream(bundleFile), gameInfo, updateVersion, HUpdater.this.progressBar);

					// Delete the bundle file after installation
					if (!bundleFile.delete())
					{
						System.err.println("Warning: Could not delete downloaded bundle zip file...");
					}

					// The two writes happen under the updater's lock; the UI work is posted to the
					// event thread because this code runs on the patch thread.
					synchronized (HUpdater.this)
					{
						currentVersion = updateVersion;
						status = Status.UP_TO_DATE;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								updateUI();
								launchGameCountdown();
							}
						});
					}
				}
				catch (Exception e)
				{
					status = Status.PATCHING_ERROR;
					e.printStackTrace();
					// The error dialog and the refresh run on the event thread, while the status
					// was already set on the patch thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(getFrame(), "Patching failed!\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\n", Status.PATCHING_ERROR.getMessage(),
									JOptionPane.ERROR_MESSAGE);
							updateUI();
						}
					});
				}
			}
		};
		status = Status.PATCHING;
		updateUI();
		patchThread.start();
	}

	/**
	 * Shows nothing without a download, "Pending..." while the file size is not yet known, and
	 * otherwise the percentage with KiB done and total. Example: 2,048,000 bytes at 50 percent
	 * gives 2,048,000 × 50 / 100 / 1024 = 1000 KiB done of 2000, shown as "50% (1000/2000KiB)".
	 */
	private synchronized void updateProgressBar()
	{
		progressBar.setEnabled(status != Status.NOT_STARTED);
		if (mission == null)
		{
			progressBar.setValue(0);
			progressBar.setString("");
		}
		else
		{
			if (mission.getFileSize() <= 0)
			{
				progressBar.setValue(0);
				progressBar.setString("Pending...");
			}
			else
			{
				int percentage = (int) mission.getProgress();
				int kilobytes = (int) ((mission.getFileSize() * mission.getProgress() / 100f) / 1024);
				progressBar.setValue(percentage);
				progressBar.setString(percentage + "% (" + kilobytes + "/" + (mission.getFileSize() / 1024) + "KiB)");
			}
		}
	}

	/**
	 * Destroys the launcher process. Cancels the download mission, if any, and
	 * calls System.exit() if desired.
	 * 
	 * @param exitProgram
	 *            if true, calls System.exit(0)
	 */
	public synchronized void dispose(boolean exitProgram)
	{
		deleteProgressTimer();
		deleteLaunchTimer();
		deleteRetryTimer();

		try
		{
			if (mission != null)
				mission.cancel();
		}
		catch (Exception e)
		{
			System.err.println("Warning: Download manager caused an exception while shutting down: ");
			e.printStackTrace();
		}

		// The frame is disposed whether or not the JVM exits; launchGameNow passes false so the
		// game it starts next keeps running in this process.
		frame.dispose();

		if (exitProgram)
			System.exit(0);
	}

	/**
	 * Recomputes every widget from status, currentVersion, updateVersion, updateURL, mission and
	 * launchCounter, including the progress bar. No widget updates itself, so callers change state
	 * first and then call this.
	 */
	private synchronized void updateUI()
	{

		// Labels and menu items
		currentVersionLabel.setText("Current version: " + versionString(currentVersion));
		if (currentVersion == null)
		{
			updateCheckButton.setText("Download game data");
			updateCheckButton.setToolTipText("Download necessary game files!");
			startRestartButton.setToolTipText("Download necessary game files!");
		}
		else
		{
			updateCheckButton.setText("Check for update now");
			startRestartButton.setToolTipText("Start or restart the update process!");
			updateCheckButton.setToolTipText("Connect to the update server to check if there is a newer version available.");
		}
		updateCheckButton.setEnabled(canCheck());

		if (status.getColor() == null)
		{
			statusLabel.setOpaque(false);
		}
		else
		{
			statusLabel.setOpaque(true);
			statusLabel.setBackground(status.getColor());
		}

		statusLabel.setText(status.getMessage());
		if (status == Status.CONNECTION_LOST && mission != null)
			statusLabel.setToolTipText("Connection problem: " + mission.getErrorInfo());
		else
			statusLabel.setToolTipText(null);
		statusLabel.setEnabled(status != Status.NOT_STARTED);

		updateProgressBar();

		if (updateURL != null && !updateURL.isEmpty())
		{
			updateURLItem.setToolTipText("<html><body>The update will be downloaded from the following URL: <br>" + updateURL + "</body></html>");
			updateURLItem.setEnabled(true);
		}
		else
		{
			updateURLItem.setToolTipText("The update URL is unknown. The launcher must connect to the update server first.");
			updateURLItem.setEnabled(false);
		}

		updateVersionLabel.setText("Latest version: " + versionString(updateVersion));
		updateVersionLabel.setEnabled(status != Status.NOT_STARTED && status != Status.CHECKING);

		startRestartButton.setEnabled(canStart() || canRestart());
		
		if (canRestart())
		{
			startRestartButton.setText("Restart");
		}
		else
		{
			if (currentVersion == null)
			{
				startRestartButton.setText("Start Download");
			}
			else
			{
				startRestartButton.setText(START_BUTTON_NAME);
			}
		}

		// While PAUSED but not yet verified none of the three predicates holds, so the button is
		// disabled and still reads Pause.
		pauseResumeButton.setEnabled(canRepatch() || canPause() || canResume());
		
		if (canRepatch())
		{
			pauseResumeButton.setText("Retry");
		}
		else if (canResume())
		{
			pauseResumeButton.setText("Resume");
		}
		else
		{
			pauseResumeButton.setText("Pause");
		}

		launchButton.setEnabled(canLaunch());
		// Shows the seconds left, e.g. "Launching version 1.2 (3)" right after the countdown
		// starts.
		if (status == Status.LAUNCHING)
			launchButton.setText("Launching version " + versionString(currentVersion) + " (" + launchCounter + ")");
		else
			launchButton.setText(LAUNCH_BUTTON_NAME);

		interruptButton.setEnabled(canInterrupt());
		interruptButton.setVisible(canInterrupt());

		uninstallButton.setEnabled(canUninstall());
	}

	private boolean canPause()
	{
		if (status == Status.DOWNLOADING)
			return true;
		return false;
	}
	
	private boolean canRepatch()
	{
		if (status == Status.PATCHING_ERROR)
			return true;
		return false;
	}

	private boolean canResume()
	{
		if (status == Status.CONNECTION_LOST || (status == Status.PAUSED && pauseVerified))
			return true;
		return false;
	}

	/**
	 * Excluded are the states with work in flight: checking, downloading, paused, connection lost,
	 * patching and launching.
	 */
	private boolean canUninstall()
	{
		if (status == Status.NOT_STARTED || status == Status.UP_TO_DATE || status == Status.NEW_VERSION_AVAILABLE || status == Status.CHECK_FAILED || status == Status.NONSPECIFIC_ERROR || status == Status.PATCHING_ERROR)
			return true;
		return false;
	}

	/**
	 * Any installed version can be launched except during patching, even during a check or
	 * download; launchGameNow asks before discarding an unfinished download.
	 */
	private boolean canLaunch()
	{
		if (status != Status.PATCHING && currentVersion != null)
			return true;
		return false;
	}

	/**
	 * Checking is allowed only when no download, patch or countdown is active and no check is
	 * already running.
	 */
	private boolean canCheck()
	{
		if (status == Status.NOT_STARTED || status == Status.CHECK_FAILED || status == Status.NONSPECIFIC_ERROR || status == Status.NEW_VERSION_AVAILABLE || status == Status.UP_TO_DATE)
			return true;
		return false;
	}

	private boolean canInterrupt()
	{
		if (status == Status.LAUNCHING)
			return true;
		return false;
	}

	private boolean canStart()
	{
		if (status == Status.NEW_VERSION_AVAILABLE)
			return true;
		return false;
	}

	/**
	 * DOWNLOADING is included so the start button doubles as Restart during a download;
	 * startDownload then asks before discarding progress.
	 */
	private boolean canRestart()
	{
		if (status == Status.DOWNLOADING || status == Status.CONNECTION_LOST || status == Status.PATCHING_ERROR || status == Status.NONSPECIFIC_ERROR || (status == Status.PAUSED && pauseVerified))
			return true;
		return false;
	}

	/**
	 * Checks for update (report any errors to the user) and updates the gui.
	 * 
	 * @param button
	 *            true if the user has pressed the check button explicitly, and
	 *            if feedback is desired even if the game is up to date
	 */
	private synchronized void checkForUpdate(final boolean button)
	{
		// CHECKING is set before the thread starts, so canCheck turns false and a second click
		// cannot start a parallel check.
		if (canCheck())
		{
			Thread infoThread = new Thread() {
				@Override
				public void run()
				{
					// No lock is held while the server is slow, as each button takes the updater's lock;
					// the results reach the window through invokeLater.
					{
						HttpURLConnection conn = null;
						BufferedReader reader = null;
						int lineNo = 0;
						String line = null;
						try
						{
							URL url = new URL(updateCheckURL);
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							// For good measure...
							updateURL = null;
							// With both fields cleared before parsing, an info file without a
							// second line leaves updateURL null, which transformURL replaces with
							// the default location.
							updateVersion = null;
							// The first line holds the version and the second the download URL;
							// reading stops after two lines, so any further lines are ignored.
							while ((line = reader.readLine()) != null)
							{
								if (lineNo == 0)
									updateVersion = parseVersionString(line.trim());
								if (lineNo == 1)
									updateURL = line.trim();
								lineNo++;
								if (lineNo >= 2)
									break;
							}
							// An empty response or a non-numeric first line, via
							// NumberFormatException from parseVersionString, both end in the catch
							// below with CHECK_FAILED.
							if (updateVersion == null)
							{
								throw new IllegalArgumentException("The update info file was empty!");
							}

							// Replace an unspecified or shorthand update URL with a default location
							updateURL = transformURL(updateURL);

							status = isGreaterThanCurrentVersion(updateVersion) ? Status.NEW_VERSION_AVAILABLE : Status.UP_TO_DATE;
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run()
								{
									// With nothing installed, isGreaterThanCurrentVersion returned
									// true, so the status is NEW_VERSION_AVAILABLE and
									// startDownload passes its canStart check.
									if (currentVersion == null)
									{
										// Game is not installed. Start the download
										JOptionPane.showMessageDialog(getFrame(), gameInfo.gameTitle + " will now download and install game data!", Status.NEW_VERSION_AVAILABLE.getMessage(), JOptionPane.INFORMATION_MESSAGE);
										startDownload();
									}
									else
									{
										if (isGreaterThanCurrentVersion(updateVersion))
										{
											JOptionPane.showMessageDialog(getFrame(), "A new version of " + gameInfo.gameTitle
													+ " is available.\n" + "Updates contain important bugfixes! Click the \""
													+ START_BUTTON_NAME + "\" button\n" + "to automatically install the new version.", Status.NEW_VERSION_AVAILABLE.getMessage(),
													JOptionPane.INFORMATION_MESSAGE);
										}
										else if (button)
											JOptionPane.showMessageDialog(getFrame(), gameInfo.gameTitle + " is up to date!", Status.UP_TO_DATE.getMessage(), JOptionPane.INFORMATION_MESSAGE);
										updateUI();
									}
								}
							});
						}
						catch (Exception e)
						{
							// Assigned on this background thread; the event-thread runnable then
							// picks its message by whether the game is installed.
							status = Status.CHECK_FAILED;
							e.printStackTrace();
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run()
								{
									if (currentVersion == null)
										// Game is not installed.
										JOptionPane.showMessageDialog(getFrame(), "The launcher could not connect to the update server!\n" + "The game must connect to the internet to download\ngame data before it can start for the first time.\n"
												+ "Please make sure you are connected to the internet\nand try again. \n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\n url = "
												+ updateCheckURL, Status.CHECK_FAILED.getMessage(), JOptionPane.ERROR_MESSAGE);
									else
									{
										JOptionPane.showMessageDialog(getFrame(), "The launcher could not connect to the update server!\n" + "Press the \"" + LAUNCH_BUTTON_NAME + "\" button to start the game without\nperforming the update check. \n\nDetails:\n"
												+ e.getClass().getSimpleName() + ": " + e.getMessage() + "\n url = " + updateCheckURL, Status.CHECK_FAILED.getMessage(), JOptionPane.INFORMATION_MESSAGE);
									}
									updateUI();
								}
							});
						}
						finally
						{
							// Closes the reader and disconnects whether parsing succeeded or
							// failed.
							if (reader != null)
								try
								{
									reader.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							if (conn != null)
								conn.disconnect();
						}
					}
				}
			};
			status = Status.CHECKING;
			updateUI();
			infoThread.start();
		}
	}

	/**
	 * True when nothing is installed or the argument is strictly larger: with currentVersion 1.2,
	 * 1.3 gives true and 1.2 gives false; with currentVersion null any value gives true. The
	 * parameter shadows the updateVersion field.
	 */
	private boolean isGreaterThanCurrentVersion(Double updateVersion)
	{
		return !(currentVersion != null && !(updateVersion > currentVersion));
	}

	private JFrame getFrame()
	{
		return frame;
	}

	/**
	 * Resolves the download URL read from the update info file: null falls back
	 * to a default location, "northwind" stands for the game server.
	 */
	private String transformURL(String inputURL)
	{
		// Any other value, including an empty string, is returned unchanged.
		if (inputURL == null)
			return "https://downloads.example/uni/" + bundleFileName();
		else if (inputURL.equals("northwind"))
			return "http://www.northwind.example/GAMES/" + bundleFileName();
		else
			return inputURL;
	}

	/**
	 * The name bundleId.zip is used both in the default download URLs and when applyPatch opens
	 * the downloaded bundle.
	 */
	private String bundleFileName()
	{
		return gameInfo.bundleId + ".zip";
	}

	/**
	 * null shows as "?"; 1.0 shows as "1.0".
	 */
	private static String versionString(Double v)
	{
		if (v == null)
			return "?";
		else
			return String.valueOf(v);
	}

	/**
	 * Versions are compared as doubles, so "1.10" parses to 1.1 and ranks below "1.2".
	 */
	private double parseVersionString(String version) throws NumberFormatException
	{
		return Double.parseDouble(version);
	}

	/**
	 * Starts or restarts the download of the update bundle.
	 */
	private synchronized void startDownload()
	{
		if (canStart() || canRestart())
		{
			boolean ok;
			// Asks only when an existing download would be thrown away; after a NONSPECIFIC_ERROR
			// it restarts without asking.
			if (mission != null && status != Status.NONSPECIFIC_ERROR)
			{
				// The flag stays set while the modal dialog is open. Swing keeps dispatching timer
				// events on this same thread during it, and the lock is reentrant, so
				// checkForNewState relies on the flag to avoid opening a second dialog.
				isAsking = true;
				int answer = JOptionPane.showConfirmDialog(getFrame(), "Are you sure you want to reset the download progress?\nPausing/resuming will usually solve the problem.", "Restart download", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// OK_OPTION and YES_OPTION share the value 0 in JOptionPane, so a Yes answer
				// confirms.
				ok = answer == JOptionPane.OK_OPTION;
				if (ok)
					deleteProgressTimer();
				isAsking = false;
			}
			else
				ok = true;

			if (ok)
			{

				deleteRetryTimer();
				System.out.println("INFO: Download starting from " + updateURL);

				if (mission != null)
				{
					try
					{
						mission.cancel();
						mission = null;
					}
					catch (Exception e)
					{
						System.err.println("Warning: Cancel operation caused an exception:");
						e.printStackTrace();
					}
				}

				try
				{
					// A null from verifyURL is turned into MalformedURLException so the catch
					// below reports it as a bad URL.
					URL url = DownloadManager.verifyURL(updateURL);
					if (url == null)
					{
						throw new MalformedURLException();
					}
					mission = downloadManager.createDownload(url, updateDirectory);

					// Replacing any old progress timer before creating a new one keeps a single
					// 100 ms poll running.
					deleteProgressTimer();
					progressTimer = new Timer(100, this);
					progressTimer.setRepeats(true);
					progressTimer.start();
					status = Status.DOWNLOADING;
					updateUI();
				}
				catch (MalformedURLException e)
				{
					// Errors map to a status: a bad URL or an IllegalStateException gives
					// NONSPECIFIC_ERROR, anything else CONNECTION_LOST; each shows its dialog
					// before refreshing.
					status = Status.NONSPECIFIC_ERROR;
					e.printStackTrace();
					JOptionPane.showMessageDialog(getFrame(), "Download URL is malformed (It's all Northwind's fault)...\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\nupdateURL=" + updateURL, Status.NONSPECIFIC_ERROR.getMessage(),
							JOptionPane.ERROR_MESSAGE);
					updateUI();
				}
				catch (IllegalStateException e)
				{
					status = Status.NONSPECIFIC_ERROR;
					e.printStackTrace();
					JOptionPane.showMessageDialog(getFrame(), "Unknown error...\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\nupdateURL=" + updateURL + "\nupdateDirectory=" + updateDirectory
							+ "\nupdateFileName=" + updateFileName, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
					updateUI();
				}
				catch (Exception e)
				{
					status = Status.CONNECTION_LOST;
					e.printStackTrace();
					JOptionPane.showMessageDialog(getFrame(), "Could not start the download. Please verify that you are connected to the internet.\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\nupdateURL="
							+ updateURL + "\nupdateDirectory=" + updateDirectory + "\nupdateFileName=" + updateFileName, Status.CONNECTION_LOST.getMessage(), JOptionPane.ERROR_MESSAGE);
					updateUI();
				}
			}
		}
	}

	/**
	 * Stops the countdown and rebuilds the status from the versions alone: no known server version
	 * gives NOT_STARTED, a newer one NEW_VERSION_AVAILABLE, otherwise UP_TO_DATE.
	 */
	private synchronized void interruptLaunch()
	{
		if (canInterrupt())
		{
			deleteLaunchTimer();
			// Consider current state: switch from LAUNCHING to UP_TO_DATE if the game is still up to date
			if (updateVersion == null)
				status = Status.NOT_STARTED;
			else if (isGreaterThanCurrentVersion(updateVersion))
				status = Status.NEW_VERSION_AVAILABLE;
			else
				status = Status.UP_TO_DATE;
			updateUI();
		}
	}

	/**
	 * Pauses the current download. An IllegalArgumentException from the download is reported as an error.
	 */
	private synchronized void pause()
	{
		if (canPause())
		{
			try
			{
				status = Status.PAUSED;
				// The status is set before pausing, but pauseVerified stays false until
				// checkForNewState sees the download halted in its paused state; only then are
				// Resume and Restart offered.
				pauseVerified = false;
				mission.pause();
				updateUI();
			}
			catch (IllegalArgumentException e)
			{
				status = Status.NONSPECIFIC_ERROR;
				e.printStackTrace();
				JOptionPane.showMessageDialog(getFrame(), "Unexpected Error\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
				updateUI();
			}
		}
	}

	/**
	 * Resumes the current download. An IllegalArgumentException from the download is reported as an error.
	 */
	private synchronized void resume()
	{
		if (canResume())
		{
			try
			{
				// Stopping the retry timer first ends automatic retries; a later error from the
				// download makes checkForNewState start a new one.
				deleteRetryTimer();
				status = Status.DOWNLOADING;
				mission.resume();
				updateUI();
			}
			catch (IllegalArgumentException e)
			{
				status = Status.NONSPECIFIC_ERROR;
				e.printStackTrace();
				JOptionPane.showMessageDialog(getFrame(), "Unexpected Error\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
				updateUI();
			}
		}
	}

	/**
	 * Launches the game, resetting the progress of mission if necessary. Also
	 * disposes of the launcher window before the game is started.
	 */
	private synchronized void launchGameNow()
	{
		if (canLaunch())
		{
			boolean ok;
			// No question during UP_TO_DATE or the countdown; in any other state, a held download
			// means an unfinished update would be discarded.
			if (mission != null && status != Status.UP_TO_DATE && status != Status.LAUNCHING)
			{
				isAsking = true;
				int answer = JOptionPane.showConfirmDialog(getFrame(), "Updating has not finished yet. Launching the game now will reset the download progress.\nIs this okay?",
						"Cancel update", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				ok = answer == JOptionPane.YES_OPTION;
				if (ok)
					deleteProgressTimer();
				isAsking = false;
			}
			else
				ok = true;

			if (ok)
			{
				deleteLaunchTimer();

				if (mission != null)
				{
					try
					{
						mission.cancel();
						mission = null;
					}
					catch (Exception e)
					{
						System.err.println("Warning: Cancel operation caused an exception:");
						e.printStackTrace();
					}
				}
				System.out.println("INFO: Starting game");

				// Load the game jar and invoke its main class on a separate thread
				Thread thread = new Thread() {
					public void run()
					{
						String jar;
						// Reads the install directory under the updater's lock; this thread starts
						// only after dispose has run.
						synchronized (HUpdater.this)
						{
							jar = fenlanixSystem.getFenlanixDir() + "/" + gameInfo.bundleId + "/game.jar";
						}
						try
						{
							File file = new File(jar);
							JarFile jarFile = new JarFile(file);
							String mainClass;
							try
							{
								Manifest manifest = jarFile.getManifest();
								mainClass = manifest.getMainAttributes().getValue("Main-Class");
							}
							finally
							{
								jarFile.close();
							}

							// The game's classes load through a child class loader whose parent is
							// the launcher's own, and its static main runs on this thread.
							URLClassLoader child = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
							Class<?> classToLoad = Class.forName(mainClass, true, child);
							Method method = classToLoad.getDeclaredMethod("main", String[].class);
							Object[] arguments = { new String[0] };
							// Wrapping the String[] in an Object[] passes it as the single
							// argument instead of spreading it as varargs.
							method.invoke(null, arguments);
						}
						catch (IOException e1)
						{
							System.err.println("Error: Could not launch game!");
							e1.printStackTrace();
						}
						catch (ClassNotFoundException e1)
						{
							System.err.println("Error: Could not launch game, failed to find Main class!");
							e1.printStackTrace();
						}
						catch (NoSuchMethodException e1)
						{
							System.err.println("Error: Could not launch game, failed to find main method!");
							e1.printStackTrace();
						}
						catch (SecurityException e1)
						{
							System.err.println("Error: Could not launch game, security exception!");
							e1.printStackTrace();
						}
						catch (IllegalAccessException e1)
						{
							System.err.println("Error: Could not launch game, illegal access exception!");
							e1.printStackTrace();
						}
						catch (IllegalArgumentException e1)
						{
							System.err.println("Error: Could not launch game, illegal argument exception!");
							e1.printStackTrace();
						}
						catch (InvocationTargetException e1)
						{
							System.err.println("Error: Could not launch game, invocation target exception!");
							e1.printStackTrace();
						}
					}
				};

				// The window and timers go first, with exitProgram false so the JVM stays alive
				// for the game thread started next.
				dispose(false);
				thread.start();
			}
		}
	}

	/**
	 * Called from the patch thread's success callback on the event thread. Cancels the finished
	 * download, then starts a one-second timer from COUNTDOWN_SECS. actionPerformed counts down
	 * and calls launchGameNow at zero, unless interruptLaunch stops the timer first.
	 */
	private synchronized void launchGameCountdown()
	{
		if (canLaunch())
		{
			if (mission != null)
			{
				try
				{
					mission.cancel();
					mission = null;
				}
				catch (Exception e)
				{
					System.err.println("Warning: Cancel operation caused an exception:");
					e.printStackTrace();
				}
			}

			status = Status.LAUNCHING;
			launchCounter = COUNTDOWN_SECS;
			deleteLaunchTimer();
			launchTimer = new Timer(1000, this);
			launchTimer.setRepeats(true);
			launchTimer.start();
			updateUI();
		}
	}

	/**
	 * Each delete… helper stops its timer and nulls the field; with no timer it does nothing, so
	 * callers invoke it freely before creating a replacement.
	 */
	private void deleteProgressTimer()
	{
		if (progressTimer != null)
		{
			System.out.println("INFO: Destroying progress timer");
			progressTimer.stop();
			progressTimer = null;
		}
	}

	private void deleteLaunchTimer()
	{
		if (launchTimer != null)
		{
			System.out.println("INFO: Destroying launch timer");
			launchTimer.stop();
			launchTimer = null;
		}
	}

	private void deleteRetryTimer()
	{
		if (retryTimer != null)
		{
			System.out.println("INFO: Destroying retry timer");
			retryTimer.stop();
			retryTimer = null;
		}
	}
}
