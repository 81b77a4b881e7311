/*
 * Builds the main Swing window of a device loader. It holds controls for the link type, the port
 * or address, the firmware folder, and the reading and writing of single fields. Every button and
 * menu item sends an action command to actionPerformed, which checks the input and starts a
 * SwingWorker held in `worker`. A separate pinger worker, chosen by Loader.linkType, polls the
 * device while the window is idle. Every operation that uses the link first calls stopPinger and
 * later calls startPinger. The static flags are shared with those workers. Single fields are
 * converted between valueField text and bytes sent through SerialProtocol, according to the
 * field's type in the configuration.
 */
package it.sirius.worker;

import it.sirius.DeviceState;
import it.sirius.FrameCodec;
import it.sirius.ConfigKey;
import it.sirius.LinkType;
import it.sirius.Loader;
import it.sirius.device.DeviceProbe;
import it.sirius.device.PacketCodec;
import it.sirius.device.SerialProtocol;
import it.sirius.firmware.FirmwareProgrammer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

public class MainFrame extends JFrame implements ActionListener
{	
	
	/**
	 * Cleared by stopPinger and set by startPinger just before the pinger worker executes. It is
	 * volatile, so a write on one thread is seen by the pinger's thread.
	 */
	public static volatile boolean pingerRunning = true;
	/**
	 * Chooses the serial update path in actionPerformed. When false, a connected application is
	 * restarted and the port is closed. When true, the device is rebooted to the BIOS and the code
	 * waits for biosMode.
	 */
	public static boolean biosPresent = false;
	/**
	 * Polled by the serial update wait loop every 200 ms after the pinger restarts. It is volatile
	 * so that a change made on another thread ends the loop. While it is true, setControlsEnabled
	 * keeps Save and Restore disabled.
	 */
	public static volatile boolean biosMode = false; 
	public static float biosVersion = 0f;
	/**
	 * Reset to false by startPinger and on every port change. The serial update reads it to decide
	 * whether a restart must be sent before the port is closed.
	 */
	public static volatile boolean connected = false;
	
	
	/**
	 * Single source for the title, the firmware version, the upload types, the firmware folders,
	 * the field names and types, and the Ethernet hosts.
	 */
	Configuration config = new Configuration();
	
	JMenuBar menuBar;
	JMenuItem rebootFlagsItem;
	JMenuItem rebootBiosItem;
	JMenuItem rebootBiosEthItem;
	/**
	 * Hidden by every stopPinger call.
	 */
	JMenu jumpMenu;
	
	/**
	 * Radio groups whose selected item text is read by getSelectedButtonText. The upload type text
	 * drives every switch in actionPerformed, and the firmware text becomes firmwareName.
	 */
	private ButtonGroup firmwareGroup = new ButtonGroup();
	private ButtonGroup uploadTypeGroup = new ButtonGroup();
	
	private JScrollPane logScroll;
	JTextArea logArea;
	JComboBox serialPortBox;
	JComboBox ipBox;
	/**
	 * The empty string means that no port is chosen. Every serial action checks for it and shows a
	 * warning instead of touching the port.
	 */
	String portName = "";
	JButton refreshButton;
	JButton updateButton;
	JButton saveButton;
	JProgressBar progressBar;
	JButton restoreButton;
	JLabel statusLabel;
	JLabel detailLabel;
	private JFileChooser fileChooser;
	private FileFilter defaultFileFilter;
	private JButton cancelButton;
	JTextField valueField;
	JComboBox fieldBox;
	JButton setValueButton;
	String fieldName;
	/**
	 * At most one pinger is referenced at a time. startPinger replaces it, and stopPinger cancels
	 * it and sets it to null.
	 */
	private SwingWorker pingerWorker;
	/**
	 * The current long-running operation. cancelOperation cancels it with interruption and then
	 * drops the reference.
	 */
	SwingWorker  worker;
	private StressTestWorker stressWorker;
	private ButtonGroup stressGroup = new ButtonGroup();
	JMenuItem noneStressItem;
	/**
	 * Reset to zero when the stress test worker is started from the constructor.
	 */
	int stressCounter = 0;
	int rebootCount = 0;
	int jumpCount = 0;
	DeviceState stressState = DeviceState.NONE;
	/**
	 * Set during construction by the startup checks. If it is non-empty when the constructor ends,
	 * an error dialog is shown instead of the controls being enabled.
	 */
	private String errorMessage = null;
	
	FirmwareProgrammer deviceInfo;
	
	DeviceProbe deviceSettings;
	
	String firmwareName = "";
	private String windowTitleBase = "";
	
	/**
	 * Filled from the configured hosts only when the ETH_MULTI upload type is listed. An empty
	 * list leaves the "Eth IP list" entry out of the menu.
	 */
	ArrayList<PacketCodec> ipList = new ArrayList<>();
	/**
	 * Set in the constructor: 7, 8 or 10 for a recognised Windows version, 0 for any other
	 * operating system, and -1 for an unrecognised Windows version, which makes the application
	 * exit.
	 */
	private int windowsVersion = -1;
	
	/**
	 * Keyboard actions for F1 to F4, bound to the root pane's input and action maps in the
	 * constructor.
	 */
	private AbstractAction f1Action = new FirstButtonClickAction(this);
	private AbstractAction f2Action = new ButtonClickAction(this);
	private AbstractAction f3Action = new SecondButtonClickAction(this);
	private AbstractAction f4Action = new ThirdButtonClickAction(this);
	
	
	/**
	 * Create the frame.
	 */
	public MainFrame()
	{
		// A missing title in the configuration falls back to the built-in default name.
		String windowTitle = config.getValue(ConfigKey.TITLE);
		
		if(windowTitle == null)
			windowTitle = "Orvane Device Loader";
		
		// The base title is kept separately so that setTitle can add the current firmware folder
		// name in parentheses whenever the folder changes.
		windowTitleBase = windowTitle + " (5.05.01) - " + config.getValue(ConfigKey.FIRMWARE_VERSION);
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/img/logo.png")));
		
		setResizable(false);
		// With a null layout, each component keeps the absolute pixel bounds given by its
		// setBounds call. The fixed window size keeps those positions valid.
		getContentPane().setLayout(null);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 640x480 window. For example, a 1920x1080 screen gives x = 960 - 320 = 640
		// and y = 540 - 240 = 300.
		setBounds(screenSize.width / 2 - (640/2), screenSize.height / 2 - (480/2), 640, 480);
		
		// Replaces the groups created by the field initialisers, so the menus built below fill
		// these new instances.
		firmwareGroup = new ButtonGroup();
		uploadTypeGroup = new ButtonGroup();
		
		JMenuItem menuItem;
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		// FILE MENU
		JMenu menu = new JMenu("File");
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		menuItem = new JMenuItem("Help online...");
		menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem.addActionListener(this);
		menuItem.setActionCommand("helpOnline");
		menu.add(menuItem);
		
    	menuItem = new JMenuItem("Exit");
		menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem.addActionListener(new CloseActionListener(this));
    	menu.add(menuItem);
    	
    	menuBar.add(menu);
    	
    	// WHEN_IN_FOCUSED_WINDOW makes F1 to F4 fire whichever component has focus. Each key is
    	// mapped to an action name, and that name is mapped to an action object.
    	InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getRootPane().getActionMap();
        KeyStroke f1Keystroke = KeyStroke.getKeyStroke("F1");
        KeyStroke f2Keystroke = KeyStroke.getKeyStroke("F2");
        KeyStroke f3Keystroke = KeyStroke.getKeyStroke("F3");
        KeyStroke f4Keystroke = KeyStroke.getKeyStroke("F4");
        
        inputMap.put(f1Keystroke, "f1Action");
        inputMap.put(f2Keystroke, "f2Action");
        inputMap.put(f3Keystroke, "f3Action");
        inputMap.put(f4Keystroke, "f4Action");
        actionMap.put("f1Action", f1Action);
        actionMap.put("f2Action", f2Action);
        actionMap.put("f3Action", f3Action);
        actionMap.put("f4Action", f4Action);
		
		// A single chooser is reused by chooseFile for every open and save dialog, so the last
		// folder visited carries over between dialogs. It starts in the working directory.
		fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File("."));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		applyFontRecursive(fileChooser.getComponents(), new Font("Tahoma", Font.PLAIN, 12));
		fileChooser.setFileFilter(new FileNameExtensionFilter("TEXT FILES","txt","TXT"));
		// Keeps the text-file filter so that chooseFile can reinstate it before adding any extra
		// filter.
		defaultFileFilter = fileChooser.getFileFilter();
		
        updateButton = new JButton("Update firmware");
        updateButton.setToolTipText("  F1  ");
        updateButton.addActionListener(this);
        updateButton.setActionCommand("updateFirmware");
        updateButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
        updateButton.setBounds(10, 10, 115, 23);
        getContentPane().add(updateButton);
        
    	logArea = new JTextArea();
    	logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    	logArea.setEditable(false);
    	
    	((DefaultCaret)logArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    	logArea.setBounds(10, 120, 444, 181);
    	logScroll = new JScrollPane(logArea);
        logScroll.setBounds(10, 109, 614, 311);
        logScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        getContentPane().add(logScroll);

        
        // Editable, so that an ADDRESS:PORT can be typed in. It has the same bounds as
        // serialPortBox, and updateConnectionMode shows only one of the two at a time.
        ipBox = new JComboBox();
        ipBox.setEditable(true);
        ipBox.setBounds(419, 10, 176, 23);
        ipBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
        ipBox.addActionListener(this);
        ipBox.setActionCommand("changeIp");
        getContentPane().add(ipBox);
        
        
        //  serial port combo box
        String ports[] = jssc.SerialPortList.getPortNames();
        
        if(Loader.DEBUG)
        	System.out.println("ports = " + ports.length);
        
        // Starts with the ports detected at startup. A blank entry is inserted at index 0 further
        // down to stand for "no port".
        serialPortBox = new JComboBox(ports);
        serialPortBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
        serialPortBox.setBounds(419, 10, 176, 23);
        serialPortBox.addActionListener(this);
        serialPortBox.setActionCommand("changeSerialPort");
        getContentPane().add(serialPortBox);
        
        progressBar = new JProgressBar();
        progressBar.setBounds(10, 76, 614, 23);
        progressBar.setForeground(Color.GREEN);
        getContentPane().add(progressBar);
        
        restoreButton = new JButton("Restore values");
        restoreButton.setToolTipText("  F2  ");
        restoreButton.addActionListener(this);
        // The Restore button sends "writeDatabase" and the Save button sends "readDatabase".
        // actionPerformed routes on these names, not on the button labels.
        restoreButton.setActionCommand("writeDatabase");
        restoreButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
        restoreButton.setBounds(130, 10, 115, 23);
        getContentPane().add(restoreButton);
        
        saveButton = new JButton("Save values");
        saveButton.setToolTipText("  F3  ");
        saveButton.addActionListener(this);
        saveButton.setActionCommand("readDatabase");
        saveButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
        saveButton.setBounds(250, 10, 115, 23);
        getContentPane().add(saveButton);
        
        refreshButton = new JButton("");
        refreshButton.setBounds(601, 10, 23, 23);
        refreshButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/img/refresh.png"))));
        refreshButton.addActionListener(this);
        refreshButton.setActionCommand("refreshPorts");
        getContentPane().add(refreshButton);
        
        cancelButton = new JButton("");
        cancelButton.setBounds(370, 10, 23, 23);
        cancelButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/img/cancel.png"))));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancelOperation");
        getContentPane().add(cancelButton);
         
        // fields



        boolean fieldsEnabled = config.getBoolean(ConfigKey.ENABLE_FIELDS);

        
        if(fieldsEnabled && config.getFieldNames() != null)
        {
        	fieldBox = new JComboBox(config.getFieldNames());
            fieldBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
            fieldBox.setBounds(10, 42, 115, 23);
            fieldBox.addActionListener(this);
            fieldBox.setActionCommand("changeValue");
            getContentPane().add(fieldBox);
            
            fieldName = "";
            valueField = new JTextField();
            valueField.setBounds(130, 42, 115, 23);	
            valueField.setColumns(10);
            getContentPane().add(valueField);
            
            setValueButton = new JButton("Set value");
            setValueButton.setToolTipText("  F4  ");
            setValueButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
            setValueButton.addActionListener(this);
            setValueButton.setActionCommand("setSingleValue");
            setValueButton.setBounds(250, 42, 115, 23);
            getContentPane().add(setValueButton);
        }
        

        
    	
    	statusLabel = new JLabel("");
    	statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    	statusLabel.setBounds(419, 42, 176, 23);
    	statusLabel.setOpaque(true);
    	
    	
    	getContentPane().add(statusLabel);
    	

        detailLabel = new JLabel("");
        detailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        detailLabel.setBounds(601, 42, 23, 23);
        detailLabel.setOpaque(true);
        getContentPane().add(detailLabel);
        
        // Builds the upload type menu and selects its first recognised entry. This happens before
        // any code below reads the selected upload type.
        addUploadTypeMenu(config.getStringArray(ConfigKey.UPLOAD_TYPE));
        // set all buttons to disabled
        setControlsEnabled(false);
        
        
        // The frame is shown before the operating system and configuration checks below, so their
        // error dialogs appear over it.
        this.setVisible(true);
        
        addWindowListener(new MainWindowCloseAdapter(this));
          
        // Maps os.version to a Windows release. For example, "6.1" gives 7, "6.3" gives 8, "10.0"
        // gives 10, and any other Windows value gives -1. A non-Windows system gives 0 and passes
        // the check.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) 
        {
        	//Get version as float.
            float windowsVer = Float.parseFloat(System.getProperty("os.version"));
            if (windowsVer == 6.1f)
            	windowsVersion = 7;
            
            else if ((windowsVer == 6.2f) || (windowsVer == 6.3f))  
            	windowsVersion = 8;
            
            else if (windowsVer == 10f)  
            	windowsVersion = 10;
            
            else	
            	windowsVersion = -1;
        } 
        else
        	windowsVersion = 0; 
        
        System.out.println("Windows = " + windowsVersion);
        
        if (windowsVersion < 0) 
        {
			errorMessage = "This Windows version is not supported.";
			JOptionPane.showMessageDialog(this, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// Without a rules file, the controls are disabled, an error is shown and the process
		// exits, so nothing after this point runs.
		if(!config.hasRulesFile())
		{
			updateButton.setEnabled(false);
	        saveButton.setEnabled(false);
	        restoreButton.setEnabled(false);
	    	refreshButton.setEnabled(false);
	    	
	    	if(fieldBox != null)
	    	{
		    	fieldBox.setEnabled(false);
		    	valueField.setEnabled(false);
		    	setValueButton.setEnabled(false);
	    	}
	    	
	    	serialPortBox.setEnabled(false);
	    	refreshButton.setEnabled(false);
	    	errorMessage = "No rules.properties file founds.";
	    	JOptionPane.showMessageDialog(this, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		
		// The first folder becomes firmwareName and is preselected in the Firmware menu. An empty
		// list makes the application exit.
		String[] folders = config.getStringArray(ConfigKey.FOLDERS_LIST);
		
		if(folders.length == 0)
		{
			JOptionPane.showMessageDialog(this, "No firmware type folders found.", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		else
		{
			firmwareName = folders[0];
			addFirmwareMenu(folders);
		}
		
		// ADD DEBUG MENU
		
		JMenuItem rebootItem;
    	// Each Debug item gets its own listener object built around this frame. The "Jump and..."
    	// submenu is hidden again by every stopPinger call.
    	JMenu debugMenu = new JMenu("Debug");
    	debugMenu.setFont(new Font("Tahoma", Font.PLAIN, 11));
    	rebootItem = new JMenuItem("Reboot");
    	rebootItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		rebootItem.addActionListener(new ReadListener(this));
		debugMenu.add(rebootItem);

		this.rebootBiosItem = new JMenuItem("Reboot Bios");
		rebootBiosItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		rebootBiosItem.addActionListener(new CommandOneListener(this));
		debugMenu.add(rebootBiosItem);
		
		this.rebootBiosEthItem = new JMenuItem("Reboot Bios Eth");
		rebootBiosEthItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		rebootBiosEthItem.addActionListener(new CommandTwoListener(this));
		debugMenu.add(rebootBiosEthItem);
		
		rebootFlagsItem = new JMenuItem("Reboot flags");
		rebootFlagsItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		rebootFlagsItem.addActionListener(new ReadStatusListener(this));
		debugMenu.add(rebootFlagsItem);

		jumpMenu = new JMenu("Jump and...");
		jumpMenu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem = new JMenuItem("Start");
		menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem.addActionListener(new Write0Listener(this));
		jumpMenu.add(menuItem);
		menuItem = new JMenuItem("Wait");
		menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem.addActionListener(new Write1Listener(this));
		jumpMenu.add(menuItem);
		menuItem = new JMenuItem("Erase");
		menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItem.addActionListener(new JumpEraseListener(this));
		jumpMenu.add(menuItem);
		debugMenu.add(jumpMenu);
        
		
		this.menuBar.add(debugMenu);
		
		this.stressGroup = new ButtonGroup();
		
		// In stress test mode, the stress worker starts immediately, and a menu with "None"
		// preselected is added. "None" and "Jump/Reboot" share one radio group.
		if(Loader.stressTest)
		{
        	this.stressWorker = new StressTestWorker(this); 	
	        this.stressWorker.execute();
	        this.stressCounter = 0;
	        
			JRadioButtonMenuItem radioItem;
	    	JMenu stressMenu = new JMenu("Stress test");
	    	stressMenu.setFont(new Font("Tahoma", Font.PLAIN, 11));
			noneStressItem = new JRadioButtonMenuItem("None");
			noneStressItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
			noneStressItem.addActionListener(new ResetStateListener(this));
			noneStressItem.setSelected(true);
			stressMenu.add(noneStressItem);
			stressGroup.add(noneStressItem);
			radioItem = new JRadioButtonMenuItem("Jump/Reboot");
			radioItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
			radioItem.addActionListener(new BootJumpListener(this));
			stressMenu.add(radioItem);
			stressGroup.add(radioItem);
			
        	this.menuBar.add(stressMenu);
		}
		
		
		if(this.firmwareName == null)
		{
			JOptionPane.showMessageDialog(this, "No firmware type folders found.", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// The title shows the base text and the selected firmware folder, for example "...
		// (folderA)".
		setTitle(windowTitleBase + "  ("+this.firmwareName+")");

		
		// The selected upload type decides between the inline serial-port setup below and
		// updateConnectionMode(true), which applies the controls of the selected type and starts
		// its pinger.
		if(getSelectedButtonText(uploadTypeGroup).toUpperCase().equals("Serial port"))
		{
	    	this.refreshButton.setEnabled(true);
	    	this.ipBox.setVisible(false);
	    	
	    	
	    	if(ports == null || ports.length == 0)
			{
				errorMessage = "No serial ports founds.";

			}
			
			if(ports.length != 0)
			{
				// Inserts the blank "no port" entry at index 0. With a single port, index 1 is
				// selected. setSelectedIndex fires an action event, so changeSerialPort runs and
				// opens that port.
				this.serialPortBox.insertItemAt("", 0); 
				
				if(ports.length > 1)
				{
					this.serialPortBox.setSelectedIndex(0);
					this.portName = "";
				}
				else
				{
					this.serialPortBox.setSelectedIndex(1);
				}
			}
		}
		else
			updateConnectionMode(true);
		
		// Any startup error leaves the controls disabled and shows a dialog. Otherwise the update
		// button, the port box and the refresh button are enabled.
		if(errorMessage != null && !errorMessage.equals(""))
		{
			JOptionPane.showMessageDialog(this, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
	    	this.updateButton.setEnabled(true);
	    	this.serialPortBox.setEnabled(true);
	    	this.refreshButton.setEnabled(true);
	    	
	    	// In serial mode with no port chosen, the update button goes back to disabled until a
	    	// port is selected.
	    	if(getSelectedButtonText(uploadTypeGroup).toUpperCase().equals("Serial port") && this.portName.equals(""))
	    	{
	    		this.updateButton.setEnabled(false);
	    		return;
	    	}
		}
		
		return;
		
	}

	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Every case matches an action command set on a component in the constructor or the menu
		// builders. Any other command does nothing.
		String cmd = ev.getActionCommand();
		
		switch(cmd)
		{
		case "changeUploadType":
			// Passing true makes serial mode rescan the ports. The other modes ignore the flag.
			updateConnectionMode(true);
		    
			break;
			
		case "changeFirmware":
			// Reads the text of the newly selected folder item, which is the trimmed folder name,
			// and shows it in the title.
			firmwareName = getSelectedButtonText(firmwareGroup);
			setTitle(windowTitleBase + "  ("+firmwareName+")");
			break;
			
		case "updateFirmware":
			
			// Each link type checks its input, disables the controls, stops the pinger, clears the
			// log, and then runs its own worker. A failed check only shows a dialog and leaves the
			// pinger running.
			switch (getSelectedButtonText(uploadTypeGroup))
			{
			case "Ethernet":
				// An empty address shows a warning. A non-empty one must also pass
				// FrameCodec.isValidAddress before FirmwareUpdateTask starts.
				if(ipBox.getSelectedItem().toString().isEmpty())
				{
					JOptionPane.showMessageDialog(this, "insert IP address and PORT.", "Warning", JOptionPane.WARNING_MESSAGE);
					break;
				}
				else
				{
					if(!FrameCodec.isValidAddress(this.ipBox.getSelectedItem().toString()))
					{
						JOptionPane.showMessageDialog(this, "Invalid ADDRESS:PORT.", "Error", JOptionPane.ERROR_MESSAGE);
						break;
					}
					else
					{
				    	setControlsEnabled(false);
				    	this.ipBox.setEnabled(false);
				    	this.menuBar.setEnabled(false);
				    	this.stopPinger();
				    	logArea.setText("");
				    	worker = new FirmwareUpdateTask(this);
				    	worker.execute();
					}
				}
				break;
			case "Eth IP list":
				// Needs at least one configured host. After stopping the pinger, it sleeps another
				// 500 ms on the calling thread before EthernetUpdateTask starts.
				if(ipList == null || this.ipList.size() == 0)
				{
					JOptionPane.showMessageDialog(this, "IP list is not configured.\nCheck hosts.properties file", "Warning", JOptionPane.WARNING_MESSAGE);
					break;
				}
				else
				{
			    	setControlsEnabled(false);
			    	this.ipBox.setEnabled(false);
			    	this.menuBar.setEnabled(false);
			    	this.stopPinger();
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	logArea.setText("");
			    	worker = new EthernetUpdateTask(this);
			    	worker.execute();
					
				}
				break;
				
			// Checks the address the same way as the Ethernet case, then runs FirmwareLoadWorker.
			case "Cia-DS302/303":
				if(ipBox.getSelectedItem().toString().isEmpty())
				{
					JOptionPane.showMessageDialog(this, "insert IP address and PORT.", "Warning", JOptionPane.WARNING_MESSAGE);
					break;
				}
				else
				{
					if(!FrameCodec.isValidAddress(this.ipBox.getSelectedItem().toString()))
					{
						JOptionPane.showMessageDialog(this, "Invalid ADDRESS:PORT.", "Error", JOptionPane.ERROR_MESSAGE);
						break;
					}
					else
					{
				    	setControlsEnabled(false);
				    	this.ipBox.setEnabled(false);
				    	this.menuBar.setEnabled(false);
				    	this.stopPinger();
				    	logArea.setText("");
				    	worker = new FirmwareLoadWorker(this);
				    	worker.execute();
					}
				}
				break;
				
			case "Serial port":
				
				// No serial port chosen: show a warning and do nothing else.
				if(portName.equals(""))
				{
					JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
					break;
				}
				else
				{
			    	setControlsEnabled(false);
			    	this.serialPortBox.setEnabled(false);
			    	this.refreshButton.setEnabled(false);
			    	this.menuBar.setEnabled(false);
			    	logArea.setText("");
			    	stopPinger();
			    	
			    	// Without a BIOS, a connected application is restarted. The port is
			    	// then closed before the upload worker starts, and close failures are only
			    	// printed in debug mode.
			    	if(!biosPresent)
			    	{
			    		if(connected)
			    		{
			    			if(Loader.DEBUG)
			    				System.out.println("sending reboot");
			    			SerialProtocol.sendRestart();
			    		}
			    		
			    		try {
							SerialProtocol.closeConnection();
							
							if(Loader.DEBUG)
								System.out.println("connection closed");
							
						} catch (Exception ex) {
							if(Loader.DEBUG)
								ex.printStackTrace();
						}

			    		//Faccio partire l'upload
			    	}
			    	else
			    	{
			    		//Faccio il reboot e attendo lo zero
			    		try
			    		{
			    			// If the device is not yet in the BIOS, it sends a reboot-to-BIOS
			    			// request with argument 1 and waits 50 ms. If a response arrives, it
			    			// waits 500 ms, sends a restart and waits 50 ms more. It then restarts
			    			// the pinger and polls biosMode.
			    			if(!biosMode)
			    			{
			    				if(Loader.DEBUG)
			    					System.out.println("sending reboot");
			    				SerialProtocol.sendRebootToBios((byte) 1);
			    				
			    				Thread.sleep(50);
			    				
			    				byte[] response = SerialProtocol.readResponse();
			    				
			    				if(response != null)
			    				{
				    				Thread.sleep(500);
				    				SerialProtocol.sendRestart();
				    				Thread.sleep(50);
			    				}
			    				
			    				// With waitAttempts at 25, the loop sleeps 200 ms per pass until
			    				// biosMode turns true or the limit is passed.
			    				int counter = 0;
			    				int waitAttempts = 25;
			    				startPinger();
			    				
			    				
			    				while(true)
			    				{	    				
			    					// Once biosMode is true, the pinger is stopped and a further
			    					// 500 ms pass before the upload worker starts. If biosMode was
			    					// already true, all of this is skipped.
			    					if(biosMode)
				    				{
			    						stopPinger();
			    						Thread.sleep(500);
				    					break;
				    				}			    					
				    				else
				    				{
				    					counter++;
			    						Thread.sleep(200);
			    						
			    						// The check runs after counter is incremented and after
			    						// the sleep. It gives up after 26 sleeps, about 5.2 s, and
			    						// returns without starting the upload worker, with the
			    						// controls given back.
			    						if(counter > waitAttempts)
				    					{
			    				    		logArea.append("No response from BIOS");
			    				    		setControlsEnabled(true);
			    				    		this.serialPortBox.setEnabled(true);
			    				    		this.refreshButton.setEnabled(true);
			    				    		this.menuBar.setEnabled(true);
			    				    		return;
				    					}
				    					
				    				}    					
			    				}
			    				
			    			}
			    		}
			    		catch(Exception e)
			    		{
		    				// Any exception during the reboot sequence is printed, and execution
		    				// still continues to start the upload worker below.
		    				e.printStackTrace(System.out);
			    		}
		    		
			    	}
			    	
			    	if(Loader.DEBUG)
			    		System.out.println("opened = "+SerialProtocol.isPortOpen());

			    	// Reached in three cases: without a BIOS after the port is closed, after the
			    	// wait loop sees biosMode, or when biosMode was already set.
			    	worker = new FirmwareUploadWorker(this);
			    	worker.execute();
					
				}
				break;
			}
			
			break;
			
		case "readDatabase":
			
			switch (getSelectedButtonText(uploadTypeGroup))
			{
				case "Ethernet":
					
			    	// The pinger is stopped and the controls are disabled before the save dialog
			    	// opens. If the dialog is cancelled, the controls are re-enabled and the
			    	// pinger is restarted.
			    	stopPinger();
			    	setControlsEnabled(false);
			    	this.serialPortBox.setEnabled(false);
			    	this.refreshButton.setEnabled(false);
			    	this.menuBar.setEnabled(false);
			    	 
			    	String eth_filename = chooseFile("Save values...", true, this, null);
			    	
			    	if(eth_filename != null)
			    	{
						worker = new DatabaseReadWorker(this, eth_filename);
			    		worker.execute();
			    	}
					else
					{
				    	setControlsEnabled(true);
				    	this.serialPortBox.setEnabled(true);
				    	this.refreshButton.setEnabled(true);
				    	this.menuBar.setEnabled(true);
				    	startPinger();
					}
			    	
			    	break;
			    	
				// Saving values is a no-op for the IP-list upload type.
				case "Eth IP list":
					break;
					
				// Checks the address like the update case, then writes the values to the chosen
				// file through ReadValuesWorker. Cancelling the dialog restores the controls and
				// the pinger.
				case "Cia-DS302/303":
					if(ipBox.getSelectedItem().toString().isEmpty())
					{
						JOptionPane.showMessageDialog(this, "Insert IP address and PORT.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
					}
					else
					{
						if(!FrameCodec.isValidAddress(this.ipBox.getSelectedItem().toString()))
						{
							JOptionPane.showMessageDialog(this, "Invalid ADDRESS:PORT.", "Error", JOptionPane.ERROR_MESSAGE);
							break;
						}
						else
						{
							this.stopPinger();
					    	setControlsEnabled(false);
					    	this.ipBox.setEnabled(false);
					    	this.menuBar.setEnabled(false);
					    	
					    	String idx_filename = chooseFile("Save values...", true, this, null);
					    	
					    	if(idx_filename != null)
					    	{
					    		this.worker = new ReadValuesWorker(this, idx_filename);
					    		this.worker.execute();
					    	}
					    	else
					    	{
						    	setControlsEnabled(true);
						    	this.ipBox.setEnabled(true);
						    	this.menuBar.setEnabled(true);
						    	startPinger();
					    	}
						}
					}
					break;
					
				case "Serial port":
					
			    	// No serial port chosen: show a warning and do nothing else.
			    	if(portName.equals(""))
			    	{
						JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
			    	}
			    	else
			    	{		
			    		stopPinger();
				    	setControlsEnabled(false);
				    	this.serialPortBox.setEnabled(false);
				    	this.refreshButton.setEnabled(false);
				    	this.menuBar.setEnabled(false);
				    	
				    	String filename = chooseFile("Save values...", true, this, null);
				    	
				    	if(filename != null)
				    	{
				    		// DatabaseSaveWorker receives the path already completed by
				    		// chooseFile. In save mode with the text filter, a missing ".txt" is
				    		// added to it.
				    		worker = new DatabaseSaveWorker(this, filename);
				    		worker.execute();
				    	}
				    	else
				    	{
					    	setControlsEnabled(true);
					    	this.serialPortBox.setEnabled(true);
					    	this.refreshButton.setEnabled(true);
					    	this.menuBar.setEnabled(true);
					    	startPinger();
				    	}
				    	
				    	
				    	
			    	}
			    	
					break;
				}
			
			break;

			
		case "writeDatabase":
			
			switch (getSelectedButtonText(uploadTypeGroup))
			{
				case "Ethernet":
			        // The file is chosen before anything is stopped. Cancelling therefore changes
			        // nothing, and the pinger is stopped only when a file is picked.
			        String filename = chooseFile("Restore values...", false, this, null);
			        
			        if(filename != null)
			        {
				    	stopPinger();
				    	setControlsEnabled(false);
				    	this.serialPortBox.setEnabled(false);
				    	this.refreshButton.setEnabled(false);
				    	this.menuBar.setEnabled(false);
			        	worker = new VariableWriteWorker(this, filename, null, false);
						worker.execute();
			        }
			        
			        break;
			        
				// Restoring values is a no-op for the IP-list upload type.
				case "Eth IP list":
					break;
					
				case "Cia-DS302/303":
					if(ipBox.getSelectedItem().toString().isEmpty())
					{
						JOptionPane.showMessageDialog(this, "Insert IP address and PORT.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
					}
					else
					{
						if(!FrameCodec.isValidAddress(this.ipBox.getSelectedItem().toString()))
						{
							JOptionPane.showMessageDialog(this, "Invalid ADDRESS:PORT.", "Error", JOptionPane.ERROR_MESSAGE);
							break;
						}
						else
						{
					    	// Only after a file is picked does it disable the controls, stop the
					    	// pinger and clear the log, then upload the file with
					    	// FrameUploadWorker.
					    	String idx_filename = chooseFile("Restore values...", false, this, null);
					    	
					    	if(idx_filename != null)
					    	{
					    		setControlsEnabled(false);
						    	this.ipBox.setEnabled(false);
						    	stopPinger();
						    	logArea.setText("");
						    	this.menuBar.setEnabled(false);
				    			this.worker = new FrameUploadWorker(this, idx_filename);
				    			worker.execute();
					    	}	
						}
					}
					break;
					
				case "Serial port":
					// No serial port chosen: show a warning and do nothing else.
					if(portName.equals(""))
			    	{
						JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
			    	}
			    	else
			    	{
				        String filepath = chooseFile("Restore values...", false, this, null);
				        
				        if(filepath != null)
				        {	        	
				        	stopPinger();
					    	setControlsEnabled(false);
					    	this.serialPortBox.setEnabled(false);
					    	this.refreshButton.setEnabled(false);
					    	this.menuBar.setEnabled(false);
					    	
				        	// check the version to decide which updater to launch.
				        	boolean useNamedPacket = true;
				        	
				        	// The writer depends on the database version. A version of 1.02 or
				        	// higher always uses VariableWriter. Below that, for example 1.01,
				        	// probeDevice decides: true gives VariableWriter and false gives
				        	// ParameterWriter.
				        	if(SerialProtocol.readDatabaseVersion() < 1.02f)
				        	{
					        	useNamedPacket = SerialProtocol.probeDevice();
				        	}
				        	
				        	if(useNamedPacket)
				        	{
					        	worker = new VariableWriter(this, filepath, null, false);
				        	}
				        	else
				        	{
					        	worker = new ParameterWriter(this, filepath, null, false);
				        	}
				        	
				        	worker.execute(); 
				        }
						
			    	}
					
					break;
			}
			
			
			
			break;
			
		case "refreshPorts":
			// The selected upload type is printed to standard output every time refresh is
			// pressed.
			System.out.println(getSelectedButtonText(uploadTypeGroup));
			
			
			switch (getSelectedButtonText(uploadTypeGroup))
			{
				case "Ethernet":
					break;
					
				case "Eth IP list":
					break;
					
				case "Cia-DS302/303":
					// For CIA, refresh rebuilds the address list by discovery. The Ethernet and
					// IP-list modes ignore refresh.
					discoverEthernetDevices();
					
					break;
					
				case "Serial port":
					refreshSerialPorts();
					break;
					
			}
			
			
			break;
			
		case "cancelOperation":
			
			if(Loader.DEBUG)
	    		System.out.println("Stopping current worker...");
			
			
	    	// cancel(true) interrupts the worker thread if it is running. The reference is then
	    	// cleared so a later cancel does nothing.
	    	if(this.worker != null)
	    	{
	    		this.worker.cancel(true);
	    		this.worker = null; 
	    		
	    	}

	    	
	    	// Passing false restores the controls for the current link type. In serial mode it
	    	// restarts the pinger on the current port without rescanning.
	    	updateConnectionMode(false);
	    	
	    	
	    	if(Loader.DEBUG)
	    		System.out.println("stopped");
	    	
	    	
			break;
			
		// Also runs whenever code selects an index in serialPortBox, because every JComboBox
		// selection fires an action event.
		case "changeSerialPort":
			
			// Selecting "" in fieldBox fires "changeValue" with an empty selection, which clears
			// the value field and shows the value controls.
			if(fieldBox != null)
				fieldBox.setSelectedItem("");
			
			this.portName = (String) this.serialPortBox.getSelectedItem();
			
			// More than one item means at least one real port besides the blank entry. With only
			// the blank entry, selecting it does nothing.
			if(this.serialPortBox.getItemCount() > 1)
			{
		    	setControlsEnabled(false);
	    		
		    	this.stopPinger();
		    	
		    	try {
					SerialProtocol.closeConnection();
				} catch (Exception e) {
					if(Loader.DEBUG)
						System.out.println("errore chiusura porta");
				}
	    		
		    	// A real port is opened at 1250000 baud, and the status shows "Application not
		    	// found" until the pinger reports otherwise.
		    	if(!this.portName.equals(""))
	    		{
	    			connected = false;
	    			statusLabel.setText("Application not found");
	    			statusLabel.setBackground(Color.RED);
	    			
	    			if(Loader.DEBUG)
	    				System.out.println("cambio porta");
	    			
					try
					{
						SerialProtocol.openPort(this.portName, 1250000);    				
		    			startPinger();
		    			this.updateButton.setEnabled(true);
		    			this.refreshButton.setEnabled(true);
					} 
					catch (jssc.SerialPortException e)
					{
						JOptionPane.showMessageDialog(this, "Select port " + portName + " is already in use.", "Warning", JOptionPane.WARNING_MESSAGE);
						e.printStackTrace(System.out);
						System.out.println(e.getMessage());
						stopPinger();
						this.serialPortBox.setSelectedIndex(0);
					}
	    		}
				else
				{
					// The blank entry was chosen: it disconnects and resets both status labels to
					// their default look.
					stopPinger();
					connected = false;
					statusLabel.setText("");
					statusLabel.setForeground(Color.BLACK);
					statusLabel.setBackground(null);
					detailLabel.setText("");
	    			detailLabel.setForeground(Color.BLACK);
	    			detailLabel.setBackground(null);
				}
			}

			break;
			
		case "changeValue":
					
			
			// An empty selection is also fired by programmatic resets. It clears fieldName and the
			// value and shows the input controls again.
			if(fieldBox.getSelectedItem().equals(""))
			{		
				fieldName = "";
				valueField.setVisible(true);
				setValueButton.setVisible(true);
				valueField.setText("");
			}
			else
			{
				// The field's type comes from the field properties. "FILE" uploads a chosen file,
				// and any other type reads the current value from the device.
				String varType = config.getFieldProperties().getProperty(fieldBox.getSelectedItem().toString());
				
				// manage case where value is a binary file.
				if(varType.equals("FILE"))
				{
					valueField.setVisible(false);
					setValueButton.setVisible(false);
					
					
					if(portName.equals(""))
					{
						JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
					}
					
					if(this.fieldBox.getSelectedItem().equals(""))
			    	{
						JOptionPane.showMessageDialog(this, "Select a field to set.", "Warning", JOptionPane.WARNING_MESSAGE);
						break;
			    	}
					
					try 
					{
						setControlsEnabled(false);
				    	this.serialPortBox.setEnabled(false);
				    	this.refreshButton.setEnabled(false);
				    	stopPinger();
				    	Thread.sleep(100);
				    	this.logArea.setText("");
				    	String binary_filename;
				    	
				    	// The SLP_REG_CONF field is offered .conf files. Every other FILE field is
				    	// offered .bin files.
				    	if(this.fieldBox.getSelectedItem().equals("SLP_REG_CONF"))
				    	{
				    		binary_filename = chooseFile("Select file to upload...", false, this, new FileNameExtensionFilter("CONFIG FILES","conf","CONF"));
				    	}
				    	else
				    	{
				    		binary_filename = chooseFile("Select file to upload...", false, this, new FileNameExtensionFilter("BINARY FILES","bin","BIN"));
				    	}  
				    		
				    	
				    	// Cancelling the chooser resets the field selection, restores the controls
				    	// and restarts the pinger.
				    	if(binary_filename == null)
				    	{
				    		
				    		this.fieldBox.setSelectedItem("");
							fieldName = "";
							valueField.setVisible(true);
							setValueButton.setVisible(true);
							valueField.setText("");
				    		setControlsEnabled(true);
					    	this.serialPortBox.setEnabled(true);
					    	this.refreshButton.setEnabled(true);
				    		
				    		startPinger();
				    		break;
				    	}
				    	
				    	
				    	(new FileUploadTask(this, binary_filename)).execute();
					} 
					catch (Exception e) 
					{
						e.printStackTrace(System.out);
					}
				}
				else
				{
					// Fills valueField with the value read from the device for the selected field.
					readField();
				}					
			}
 
			break;
			 
		case "setSingleValue":
			
			// Checks, converts and sends valueField for the selected field, then reads it back.
			writeField();	
			
			break;
			
		case "helpOnline":
			openHelpOnline();
			break;
		}
		
		return;
		
	}
	

	
	private void discoverEthernetDevices()
	{
    	// Rebuilds the address list with a blank entry first, then Loader.defaultAddress if it is
    	// non-empty, then the discovered hosts.
    	stopPinger();
    	ipBox.removeAllItems();
    	ipBox.addItem("");
    	
    	if(!Loader.defaultAddress.equals(""))
    		ipBox.addItem(Loader.defaultAddress);
		
		if(Loader.DEBUG)
			System.out.println("DISCOVERY");
		
		
		this.stopPinger();
		// Discovery runs on the calling thread, so the method returns only after
		// FrameCodec.discoverHosts does. The pinger is restarted at the end.
		String[] hosts = FrameCodec.discoverHosts();
		
		
		// add the discovered hosts, skipping the preset address already listed
		for(String s : hosts)
		{
			// A discovered host equal to the default address is skipped, so that address appears
			// only once.
			if(!Loader.defaultAddress.equals(s))
				ipBox.addItem(s);
		}
		
		this.startPinger();
	}
	
	/**
	 * Stops the pinger, closes the port and disables the controls. It then rebuilds the list with
	 * the blank "no port" entry first and clears portName before adding the detected ports.
	 */
	void refreshSerialPorts()
	{
		try {
			
			stopPinger();
			SerialProtocol.closeConnection();
			setControlsEnabled(false);
			this.serialPortBox.removeAllItems();
			this.serialPortBox.addItem("");	
			this.portName = "";
			String[] ports = jssc.SerialPortList.getPortNames();
			
			
			if(Loader.DEBUG)
				System.out.println("ports = " + ports.length);
			
			
			if(ports == null || ports.length == 0)
			{
		        // Without any port, only the refresh button is re-enabled, so the user can try
		        // again.
		        JOptionPane.showMessageDialog(this, "No serial ports founds.", "Warning", JOptionPane.WARNING_MESSAGE);
		        this.refreshButton.setEnabled(true);
			}
			else
			{
				for (String port : ports)
					this.serialPortBox.addItem(port);
				
				Thread.sleep(20);
				
				// With exactly one port, index 1 is selected. That fires changeSerialPort, which
				// opens the port and starts the pinger. With several ports, the blank entry stays
				// selected.
				if(ports.length == 1)
					this.serialPortBox.setSelectedIndex(1);
			}
			
			
		} catch (Exception e1) {
			// Any failure is printed and the method returns normally.
			e1.printStackTrace(System.out);
		}
		
		
	}
	

	
	/**
	 * Returns the absolute path of the approved file, or null when the dialog is cancelled or
	 * closed. The title, mode and filters are reset on every call.
	 */
	private String chooseFile(String title, boolean save, JFrame parent, FileNameExtensionFilter filter)
	{
		String filename = null;
		
		this.fileChooser.setDialogTitle(title);
		// Removing the current filter drops an extra filter left by an earlier call. The default
		// text filter is then put back before the optional one is added and selected.
		this.fileChooser.removeChoosableFileFilter(this.fileChooser.getFileFilter());
        this.fileChooser.setFileFilter(defaultFileFilter);
        
        if(filter != null)
        	this.fileChooser.setFileFilter(filter);
        
        int result;
        
        if(save) 
        {
            result = this.fileChooser.showSaveDialog(parent);
        }
        else
        {
        	result = this.fileChooser.showOpenDialog(parent);
        }
        
        if (result == JFileChooser.APPROVE_OPTION) 
        {
        	filename = this.fileChooser.getSelectedFile().getAbsolutePath();	
        	
            if(filename == null) 
            {
                JOptionPane.showMessageDialog(this, "Invalid file.", "Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            else
            {
                // Only in save mode with the text filter selected is ".txt" appended. For example,
                // "values" becomes "values.txt", and "values.TXT" is kept as it is.
                if(save && this.fileChooser.getFileFilter().getDescription().equals("TEXT FILES") && !filename.toLowerCase().endsWith(".txt"))
                    filename =  filename + ".txt";
                
                if(Loader.DEBUG)
                	System.out.println("Filename = " + filename);
            }
        }
        
        return filename;
    }
	
    /**
     * Walks the component tree depth-first and sets the font on each container's children before
     * the container itself. Exceptions thrown by setFont are ignored.
     */
    private void applyFontRecursive(Component[] components, Font font)
    {
    	
    	 for ( int i = 0; i < components.length; i++ )
	      {
	         if (components[i] instanceof Container)
	         {
	            applyFontRecursive(((Container) components[i]).getComponents(), font);
	         }
	         try
	         {
	            components[i].setFont(font);
	         } catch (Exception e)
	         {
	
	         }
	      }
    }
	
	/**
	 * Early returns for a missing port or an empty field happen before the pinger is stopped. The
	 * other paths, including failures, reach startPinger at the end.
	 */
	private void readField()
	{
		try
		{
			if(portName.equals(""))
			{
				JOptionPane.showMessageDialog(this, "Select a serial port.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(fieldBox.getSelectedItem().equals(""))
				return;
			else
			{
				stopPinger();
				// It pauses 300 ms after stopping the pinger and drains pending input before
				// choosing the protocol. The input is drained again after the version probe, so
				// only the reply to this command is read.
				Thread.sleep(300);	
				SerialProtocol.drainInput();
				
				valueField.setText("");
				fieldName = (String) this.fieldBox.getSelectedItem();
				boolean use_named_pars = true;
				
				// The same version rule as the restore path applies: 1.02 or higher uses named
				// parameters, and lower versions use the probe result.
				if(SerialProtocol.readDatabaseVersion() < 1.02f)
				{
		        	use_named_pars = SerialProtocol.probeDevice();
				}
				
				SerialProtocol.drainInput();
				
				
				if(Loader.DEBUG)
        			System.out.println("Lettura di "+fieldName);
				
			
				byte[] buffer = null;
				// The field name is sent as a string command. The reply is read 10 ms later with
				// the reply type that matches the chosen protocol.
				SerialProtocol.sendStringCommand(fieldName);
				
				Thread.sleep(10);
				
				if(use_named_pars)
				{	
					FrameCodec reply = null; 
					
					if((reply = SerialProtocol.readReply((byte) 0x16, 1)) != null)
					{	
						// The value follows the echoed name and one more byte. For example, a
						// 4-byte name with reply.len 9 gives valLen 9 - 2 - 4 = 3, and delta_idx 5
						// copies data[5..7].
						int valLen = reply.len - 2 - fieldName.getBytes().length;
						
						int delta_idx = fieldName.getBytes().length + 1;
						
						if(Loader.DEBUG)
        				{
							System.out.println(FrameCodec.toHex(reply.data));
							System.out.println(new String(reply.data));
        				}
						
						buffer = new byte[valLen];
						
						for(int i=0; i < valLen;i++)
							buffer[i] = reply.data[i+delta_idx];
						
						if(Loader.DEBUG)
							System.out.println(new String(buffer));
						
						String varType = config.getFieldProperties().getProperty(this.fieldName);
						
						switch (varType) 
						{
						case "NUM":
							this.valueField.setText(new String(buffer));
							break;
							
						case "STRING":
							this.valueField.setText(new String(buffer));
							break;
						case "HEX":
							// The reply holds decimal text. For example, "10" becomes hex "a", is
							// padded to "0a", and is shown as "0x0A".
							int ethAddress = Integer.parseInt(new String(buffer));
							String hexString = FrameCodec.padLeft(Integer.toHexString(ethAddress), '0', 2);
							
							this.valueField.setText("0x" + hexString.toUpperCase());
							break;
						case "ETH":
							ethAddress = Integer.parseInt(new String(buffer));
							
							byte[] addressBytes = FrameCodec.hexToBytes(FrameCodec.padLeft(Integer.toHexString(ethAddress), '0', 8));
							
							String ip = "";
									
							ip = ip + (addressBytes[0]&0xFF) + ".";
							ip = ip + (addressBytes[1]&0xFF) + ".";
							ip = ip + (addressBytes[2]&0xFF) + ".";
							ip = ip + (addressBytes[3]&0xFF);
							
							valueField.setText(ip);
							break;
						default:
							// NUM, STRING and unknown types all show the raw reply bytes as text.
							this.valueField.setText(new String(buffer));
							break;
						}
					}
					else
					{
						this.logArea.append("Variable " + this.fieldName + " not found in database" + "\n");
					}
				}
				else
				{
					FrameCodec reply = null; 
					
						
					if((reply = SerialProtocol.readReply((byte) 1, 1)) != null)
					{
						// In the legacy protocol, the first data byte is skipped and the remaining
						// len - 1 bytes are the value.
						buffer = new byte[reply.len -1];
						
						for(int i=0; i < buffer.length;i++)
							buffer[i] = reply.data[i+1];
						
						if(Loader.DEBUG)
        					System.out.println(FrameCodec.toHex(buffer));
						
						String varType = config.getFieldProperties().getProperty(this.fieldName);
						
						if("STRING".equals(varType))
						{
							String val = "";
							char c;
							
							// The text is built from at most 32 bytes, stopping at the first NUL
							// byte.
							for(int i =0; i < 32; i++)
							{
								if((c = (char)buffer[i]) == '\0')
									break;
								
								val += c;
							}
							
							this.valueField.setText(val);
						}
						else
						{
							// The bytes are reversed and then accumulated most significant first,
							// so the value is read as little-endian.
							buffer = FrameCodec.reverseBytes(buffer);
							
							int value = 0;
							
							for(int i = 0; i < buffer.length; i++)
							{
								// Each pass shifts the value so far by one byte. With the reversed
								// two-byte buffer 0x12 0x34 this gives 0x12 << 8 + 0x34 = 4660.
								value <<= 8;
								// Maps a signed byte to 0-255. For example, -1 becomes 255 and
								// 0x7F stays 127.
								int n_buffer = buffer[i] < 0 ? 256 + buffer[i] : buffer[i];
								value += n_buffer;
								
							}
							
							this.valueField.setText("" + value);
						}
					}
					else
					{
						this.logArea.append("Variable " + this.fieldName + " not found in database" + "\n");
					}
				}
				
			}
			
		}
		catch(Exception ex)
		{
			// Failures, including a missing reply or an unparsable number, are printed only in
			// debug mode. The pinger is then restarted below.
			if(Loader.DEBUG)
				ex.printStackTrace(System.out);
		}

		startPinger();
	}
	
	private void writeField()
	{
		if(portName.equals(""))
		{
			JOptionPane.showMessageDialog(this, "Select a serial port.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(this.fieldBox.getSelectedItem().equals(""))
    	{
			JOptionPane.showMessageDialog(this, "Select a field to set.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
    	}
    	else if(this.valueField.getText().equals(""))
    	{
    		
    		JOptionPane.showMessageDialog(this, "Insert a value to set field.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
    	}
    	else
    	{
    		// The value is upper-cased once, so a "0x" prefix is checked as "0X". For NUM and HEX,
    		// the named protocol sends `data`, the upper-cased text, while the legacy protocol
    		// sends the binary sendValue.
    		String value = this.valueField.getText().toUpperCase();
			String data = value;
			byte[] sendValue = null;
			String varType = config.getFieldProperties().getProperty((String) this.fieldBox.getSelectedItem());
    		
    		switch(varType) 
    		{
			case "NUM":
				
				// A hex NUM value is padded only when it has one digit. For example, "0X7" becomes
				// "07", and the bytes are reversed into little-endian order.
				if(value.startsWith("0X"))
				{
					value = value.substring(2);
					
					if(value.length() == 1)
						value = "0"+value;
					
					if(!value.matches("[0-9a-fA-F]+"))
					{ 
						JOptionPane.showMessageDialog(this, "Invalid value for variable " + fieldName, "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					sendValue = FrameCodec.reverseBytes(FrameCodec.hexToBytes(value));
				}
				else
				{
					int integer;
					
					try
					{
						integer = Integer.parseInt(value);
					}
					catch (NumberFormatException nfNo)
					{
						JOptionPane.showMessageDialog(this, "Invalid value for variable " + fieldName, "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// A decimal NUM is sent as one byte holding its low 8 bits. For example, 300
					// becomes 44, and -1 becomes 0xFF.
					sendValue = new byte[1];
					sendValue[0] = (byte) integer;
				}
				
				break;
				
			case "HEX":

				if(value.startsWith("0X"))
				{
					value = value.substring(2);
					
					// An odd number of digits is padded to whole bytes. For example, "0XABC"
					// becomes "0ABC", which gives 0x0A 0xBC, reversed to 0xBC 0x0A. Text without
					// the prefix goes to hexToBytes as it stands.
					if(value.length() % 2 == 1)
						value = "0"+value;
					
					if(!value.matches("[0-9a-fA-F]+"))
					{
						JOptionPane.showMessageDialog(this, "Invalid value for variable " + fieldName, "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				sendValue = FrameCodec.hexToBytes(value);
				sendValue = FrameCodec.reverseBytes(sendValue);
				break;
				
			case "ETH":
				
				
				// Accepts four dot-separated numbers, each 0-255. Anything else shows a format
				// error and nothing is sent.
				String ipPattern = "\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
				Pattern pattern = Pattern.compile(ipPattern);
				Matcher matcher = pattern.matcher(value);
				
				if(matcher.matches())
				{
					byte[] ethAddresBytes = new byte[4];
					StringTokenizer tokenizer = new StringTokenizer(value, ".");
					
					for(int i=0; i<4; i++)
						ethAddresBytes[i] = (byte) Integer.parseInt(tokenizer.nextToken());
					
					// In ETH mode, the named protocol sends "0x" followed by the hex of the four
					// bytes, and the legacy protocol sends those bytes reversed.
					value  = "0x" + FrameCodec.toHex(ethAddresBytes);
					data = value;
					sendValue = FrameCodec.reverseBytes(ethAddresBytes);	
				}
				else
				{
					JOptionPane.showMessageDialog(this,"Value must be in XXX.XXX.XXX.XXX format" ,"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}					
				break;
				
			// Any other type, STRING included, returns without stopping the pinger or sending
			// anything.
			default:
				return;
    		}
    		
    		try
    		{
		    	stopPinger();
		    	setControlsEnabled(false);
		    	this.serialPortBox.setEnabled(false);
		    	this.refreshButton.setEnabled(false);
		    	this.menuBar.setEnabled(false);
		    	this.logArea.append("Writing " + this.fieldName + " = " + this.valueField.getText() + "...");
	    		SerialProtocol.drainInput();
	    		
	    		boolean use_named_pars = true;
	    		
	    		if(SerialProtocol.readDatabaseVersion() < 1.02f)
	    		{
		        	use_named_pars = SerialProtocol.probeDevice();
	    		}
	    		
	    		if(use_named_pars)
				{
					SerialProtocol.sendNamedPacket((String) this.fieldBox.getSelectedItem(), data.getBytes());
				}
				else
				{
					SerialProtocol.sendNamedPacket((String) this.fieldBox.getSelectedItem(), sendValue);
				}
	    		
	    		FrameCodec reply = null;
		    	
	    		// It waits for a reply of type 2 with argument 10. A missing reply only logs a
	    		// warning, and the value is still read back.
	    		reply = SerialProtocol.readReply((byte) 2, 10);
	    		
	    		if(reply == null)
	    		{
	    			this.logArea.append("\nInvalid response from hardware, check value on board.\n");
	    		}
	    		else
	    		{
	    			this.logArea.append("done.\n");
	    		}
	    		
	    		Thread.sleep(100);
	    		// readField shows the value now stored on the board and restarts the pinger. The
	    		// controls are then re-enabled.
	    		readField();
				setControlsEnabled(true);
				this.serialPortBox.setEnabled(true);
				this.refreshButton.setEnabled(true);
				this.menuBar.setEnabled(true);
    		}
    		catch(Exception ex)
    		{
    			if(Loader.DEBUG)
    				ex.printStackTrace(System.out);
    			
	    		// After a failure, the pinger is restarted and the port box and refresh button are
	    		// re-enabled.
	    		this.logArea.append("\nError while writing value on board.\n");
	    		startPinger();
				this.serialPortBox.setEnabled(true);
				this.refreshButton.setEnabled(true);
    		}
    	}
	}
	
	void updateConnectionMode(boolean reset)
	{
				// Stops the pinger, waits 100 ms and closes the serial connection, printing any
				// errors. It then configures the controls for the selected upload type.
				stopPinger();
		    	
		    	try 
		    	{
					Thread.sleep(100);
				} 
		    	catch (InterruptedException ex) 
		    	{
					ex.printStackTrace();
				}
		    	
		    	
		    	try
		    	{
		    		SerialProtocol.closeConnection();
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}
		    	
				switch (getSelectedButtonText(uploadTypeGroup))
				{
					case "Ethernet":
					case "Eth IP list":
						// Loader.linkType decides which pinger class startPinger creates, so it
						// must be set before any startPinger call below.
						Loader.linkType = LinkType.ETH;
						
						// An empty address box gets one blank entry, so it always has a selectable
						// item.
						if(ipBox.getItemCount() == 0)
						{
							ipBox.removeAllItems();
				        	ipBox.addItem("");
						}
						
						setControlsEnabled(false);
				    	this.serialPortBox.setVisible(false);
				    	this.refreshButton.setVisible(false);
				    	ipBox.setVisible(true);
				    	this.ipBox.setEnabled(true);
				    	updateButton.setEnabled(true);
				    	
				    	
				    	startPinger();
						
						break;
						
					case "Cia-DS302/303":
						Loader.linkType = LinkType.CIA;
						setControlsEnabled(false);
				    	refreshButton.setVisible(true);
				    	updateButton.setEnabled(true);
				    	restoreButton.setEnabled(true);
				    	saveButton.setEnabled(true);
				    	this.serialPortBox.setVisible(false);
				    	ipBox.setVisible(true);
				    	// Discovery refills the address list and restarts the pinger itself.
				    	discoverEthernetDevices(); 	
						
						break;
						
					case "Serial port":
						Loader.linkType = LinkType.SERIAL;
						this.serialPortBox.setVisible(true);
						this.ipBox.setVisible(false);
						refreshButton.setVisible(true);
						statusLabel.setVisible(true);
						
						this.serialPortBox.setEnabled(true);
						this.refreshButton.setEnabled(true);
						
						// With reset set, the ports are rescanned, and the pinger starts only once
						// a port is selected through changeSerialPort. Otherwise the pinger
						// restarts right away on the current port.
						if(reset)
							this.refreshSerialPorts();
						else
							startPinger();
						
						break;
						
					default:
						break;
				}
	}
	
	
	/**
	 * Shows an orange "Connnecting..." status and marks the link as not connected. It then creates
	 * a new pinger for the current link type and sets the running flag before executing it.
	 */
	final void startPinger()
	{
		// start pinger again
		this.progressBar.setValue(0);
		this.statusLabel.setText("Connnecting...");
		this.statusLabel.setForeground(Color.BLACK);
		this.statusLabel.setBackground(Color.ORANGE);
		connected = false;
		
		switch (Loader.linkType)
		{
			case SERIAL:
				this.pingerWorker = new SerialPingWorker(this);
				break;
			case ETH:
				this.pingerWorker = new EthernetPingerWorker(this);
				break;
				
			case CIA:
				this.pingerWorker = new HardwarePingWorker(this);
				break;
		}
		
		pingerRunning = true;
		pingerWorker.execute();
	}
	
	/**
	 * It sleeps 200 ms after clearing the running flag and 400 ms after cancel(true). A call with
	 * an active pinger therefore blocks the calling thread for about 600 ms, and about 200 ms
	 * without one.
	 */
	final void stopPinger()
	{
		if(Loader.DEBUG)
			System.out.println("pinger stop working....");
		
		try
		{
			detailLabel.setText("");
			detailLabel.setBackground(null);
			detailLabel.setForeground(null);
			// The "Jump and..." submenu is hidden whenever the pinger stops, including during
			// every operation.
			this.jumpMenu.setVisible(false);
			pingerRunning = false;
			Thread.sleep(200);
			
			if(pingerWorker != null)
			{
				pingerWorker.cancel(true);
				Thread.sleep(400);
				pingerWorker = null;
			}
		}
		catch(Exception ex)
		{
			if(Loader.DEBUG)
				System.out.println("error stopping pinger");
		}
		
    	if(Loader.DEBUG)
    		System.out.println("stopped");
	}
	
	/**
	 * Controls the update button and, when they exist, the field controls. In BIOS mode, Save and
	 * Restore stay disabled whatever the argument. The port box, refresh button, address box and
	 * menu bar are left to the callers.
	 */
	void setControlsEnabled(boolean enabled)
	{
		this.updateButton.setEnabled(enabled);
    	
    	if(biosMode)
		{
    		saveButton.setEnabled(false);
	        restoreButton.setEnabled(false);
		}
    	else
    	{
    		saveButton.setEnabled(enabled);
	        restoreButton.setEnabled(enabled);
    	}
    	
    	if(fieldBox != null)
    	{
	    	fieldBox.setEnabled(enabled);
	    	valueField.setEnabled(enabled);
	    	setValueButton.setEnabled(enabled);
    	}
	}
	
	private void addFirmwareMenu(String[] folders)
	{
		JMenu menu = new JMenu("Firmware");
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		for(String fold : folders)
		{
			// The label is the trimmed folder name. The preselection compares firmwareName with
			// the untrimmed name.
			JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(fold.trim());
			menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
			menuItem.addActionListener(this);
			menuItem.setActionCommand("changeFirmware");
			
			if(firmwareName.equals(fold))
				menuItem.setSelected(true);
	    	
	    	menu.add(menuItem);
	    	this.firmwareGroup.add(menuItem);
		}
    	
    	this.menuBar.add(menu);
	}
	
	/**
	 * Maps configured upload types, ignoring case, to the menu labels that actionPerformed
	 * switches on, so a label here must match those case strings. Unknown types are skipped. The
	 * first added item is selected.
	 */
	private void addUploadTypeMenu(String[] uploadTypes)
	{
		JMenu menu = new JMenu("Upload type");
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		boolean isFirst = true;
		
		for(String up : uploadTypes)
		{
			String cmdType = "";
			
			switch(up.toUpperCase()) 
			{
			case "CIA":
				cmdType = "Cia-DS302/303";
				break;
			case "SERIAL":
				cmdType = "Serial port";
				break;
			case "ETH":
				cmdType = "Ethernet";
				break;
			case "ETH_MULTI":
				// ETH_MULTI loads the host list and adds "Eth IP list" only when at least one host
				// is configured.
				this.ipList = config.getEthernetHosts();
				
				if(this.ipList.size() > 0)
					cmdType = "Eth IP list";
				
				break;
			}
			
			if(!cmdType.equals(""))
			{
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(cmdType.trim());
				menuItem.setFont(new Font("Tahoma", Font.PLAIN, 11));
				menuItem.addActionListener(this);
		    	menuItem.setActionCommand("changeUploadType");  	
		    	menu.add(menuItem);
		    	
		    	menuItem.setSelected(isFirst);
		    	isFirst = false;
		    	this.uploadTypeGroup.add(menuItem);
			}

		}
		
		this.menuBar.add(menu);
		
	}
	
	/**
	 * Finds the button whose model is the group's selected model and returns its text. It returns
	 * null when nothing in the group is selected.
	 */
	private static String getSelectedButtonText(ButtonGroup buttonGroup)
	{
	    for (Enumeration<AbstractButton> buttons = buttonGroup.getElements(); buttons.hasMoreElements();) 
	    {
	        AbstractButton button = buttons.nextElement();

	        if (button.getModel() == buttonGroup.getSelection()) {
	            return button.getText();
	        }
	    }

	    return null;
	}
	
	// stops the pinger, closes the serial connection and terminates the application
	void exitApplication()
	{
		// A failure while stopping the pinger or closing the port is printed and does not stop the
		// exit. Each step is followed by a 100 ms pause.
		try
		{
			stopPinger();
			Thread.sleep(100);
			SerialProtocol.closeConnection();
			Thread.sleep(100);
			
			if(Loader.DEBUG)
				System.out.println("port close");
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		
		dispose();
		System.exit(0);
	}
	
	// opens the online help page in the default browser
	void openHelpOnline()
	{
		try
		{
			URI uri = new URI("http://loader.example");
			// Desktop.browse opens the page in the default browser. Platforms without browse
			// support throw, and the exception is only printed.
			Desktop.getDesktop().browse(uri);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

}
