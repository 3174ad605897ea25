/*
 * Builds an installation screen that configures and tests a Robot2CNC unit over TCP, then turns
 * the saved settings into script globals. Every query or action becomes a semicolon-terminated
 * text command sent by sendR2CCommand on a fresh socket, and getMessagePortion picks one
 * comma-separated field out of the reply. Settings the user edits are stored in the DataModel, and
 * the getters read them back with defaults. Slow operations run on a new thread built from the
 * single shared RunInThread, whose function name must be set just before each start. openView
 * resets every widget, fetches live status and then locks the fields until Edit Settings is
 * pressed.
 */
package com.belmedex.millipede.cnc.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Robot2CNCInstallationNodeContribution implements InstallationNodeContribution {

	/***UI FIELD IDS ***/
    public static final String ROBOT2CNC_SUBNET_MASK = "robot2CNCSubnetMask";
    public static final String ROBOT2CNC_IP = "robot2CNCIP";
    /**
     * Returned by sendR2CCommand on any connection or read failure, and passed through unchanged
     * by getMessagePortion, so callers compare against this exact text.
     */
    public static final String ROBOT2CNC_UNABLE_TO_CONNECT = "ERROR, Unable to Connect";
    /**
     * updateStatus shows the mill test panel only when the edition text contains this word.
     */
    public static final String R2C_MILL = "Mill";
    
	private final DataModel model;
	private final SystemAPI api;
	private final URCapAPI uApi;
	
	/**
	 * Cleared when the CNC IP is edited, so getCNCStatus returns a restart notice instead of
	 * querying; setCNCSpecificFields sets it back to true on the next status update.
	 */
	private boolean cncSettingNotChanged = true;
	private boolean ipAddrEdited = false;
	/**
	 * Read once in the constructor; initHTMLFields loads the logo image only when this equals 5.
	 */
	private int swVersionMajor;
	/**
	 * One instance shared by every background action; each handler sets its function name and then
	 * starts a new Thread on it.
	 */
	private RunInThread rt;

	
	@Input(id=ROBOT2CNC_IP)
	private InputTextField robot2CNCIP;
	
	//Mill Panel Display Fields
	@Label(id="vbSingleAutoDoorLabel")
	private LabelComponent vbSingleAutoDoorLabel;

	@Label(id="vbDoubleAutoDoorLabel")
	private LabelComponent vbDoubleAutoDoorLabel;

	@Label(id="vbFactoryAutoDoorLabel")
	private LabelComponent vbFactoryAutoDoorLabel;

	@Label(id="vbDoorSensorsLabel")
	private LabelComponent vbDoorSensorsLabel;

	@Label(id="vbViseSensorsLabel")
	private LabelComponent vbViseSensorsLabel;

	@Label(id="doorWaitTimeLabel")
	private LabelComponent doorWaitTimeLabel;
	
	@Input(id="doorWaitTime")
	private InputTextField doorWaitTime;

	@Label(id="robot2CNCStatus")
	private LabelComponent robot2CNCStatus;

	@Label(id="robot2CNCSWVersion")
	private LabelComponent robot2CNCSWVersion;
	
	@Label(id="robot2CNCVersion")
	private LabelComponent robot2CNCVersion;
	
	@Label(id="cncStatus")
	private LabelComponent cncStatus;
	
	@Input(id="cncIPAddr")
	private InputTextField cncIPAddr;

	@Label(id="cncIPAddrLabel")
	private LabelComponent cncIPAddrLabel;
	
	@Label(id="testMillPanelIO")
	private LabelComponent testMillPanelIO;
	
	@Input(id="vbSingleDoor")
	private InputRadioButton vbSingleDoor;
	
	@Input(id="vbDoubleDoor")
	private InputRadioButton vbDoubleDoor;
	
	@Input(id="cncDoor")
	private InputRadioButton cncDoor;
	
	@Input(id="viseSensors")
	private InputCheckBox viseSensors;
	
	@Input(id="doorSensors")
	private InputCheckBox doorSensors;

	@Label(id="VBLogo")
	private LabelComponent VBLogo;

	//Buttons
	@Input(id="editSettings")
	private InputButton editSettingsButton;

    @Input(id="floatVises")
    private InputButton floatVises;

    @Input(id="versaBlast")
    private InputButton versaBlast;

    @Input(id="vise1Sensor")
    private InputButton vise1Sensor;
    
    @Input(id="vise1Control")
    private InputButton vise1Control;
    
    @Input(id="vise2Sensor")
    private InputButton vise2Sensor;
    
    @Input(id="vise2Control")
    private InputButton vise2Control;

    @Input(id="doorOpenSensor")
    private InputButton doorOpenSensor;
    
    @Input(id="doorOpen")
    private InputButton doorOpen;
    
    @Input(id="doorCloseSensor")
    private InputButton doorCloseSensor;
    
    @Input(id="doorClose")
    private InputButton doorClose;

	@Input(id="copyFilesButton")
	private InputButton copyFilesButton;
    
    @Input(id="updateStatusButton")
    private InputButton updateStatusButton;
	    
	@Input(id="cycleStartButton")
	private InputButton cycleStartButton;
	
	@Input(id="restartR2CButton")
	private InputButton restartR2CButton;
	
	@Input(id="remoteSupportButton")
	private InputButton remoteSupportButton;
	
    
	/*** CONSTRUCTOR ***/
	public Robot2CNCInstallationNodeContribution(DataModel model, SystemAPI api, URCapAPI uApi) {
		this.model = model;
		this.api = api;
		this.uApi = uApi;
		// The controller software version is captured once here rather than on each view open.
		this.swVersionMajor = api.getSoftwareVersion().getMajorVersion();
		rt = new RunInThread();
	}

	//*** RUN IN THREAD ***/
    class RunInThread implements Runnable {
    	/**
    	 * Read once at the start of run, so it must be set before the thread starts; a name that
    	 * matches no branch only toggles the buttons.
    	 */
    	String myFunction;
    	
    	public void setFunction(String function) {
    		this.myFunction = function;
    	}
    	/**
    	 * Disables the long-running action buttons while a task runs, so those controls cannot
    	 * start a second task that would overwrite myFunction. The sensor, float, VersaBlast,
    	 * restart and support buttons are not included.
    	 */
    	private void buttons(boolean state) {
    		copyFilesButton.setEnabled(state);
    		cycleStartButton.setEnabled(state);
    		updateStatusButton.setEnabled(state);
    		editSettingsButton.setEnabled(state);
    		vise1Control.setEnabled(state);
    		vise2Control.setEnabled(state);
    		doorOpen.setEnabled(state);
    		doorClose.setEnabled(state);
    	}


        /**
         * Dispatches on the function name set by the handler, bracketed by disabling and then
         * re-enabling the buttons; the re-enable is skipped if the chosen method throws.
         */
        public void run() {
            buttons(false);
        	if (this.myFunction.equals("cycleStartTest")) {
        		cycleStartTest();
        	} else if (this.myFunction.equals("updateStatus")) {
        		updateStatus();
            } else if (this.myFunction.equals("vise1Control")) {
            	vise1Control();
            } else if (this.myFunction.equals("vise2Control")) {
            	vise2Control();
            } else if (this.myFunction.equals("doorOpen")) {
            	doorOpen();
            } else if (this.myFunction.equals("doorClose")) {
            	doorClose();
            }
            buttons(true);
        }
    }
	
	//*** UI INPUT BUTTON EVENT HANDLERS ***//
	@Input(id=ROBOT2CNC_IP)
	public void robot2CNCIP(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// Stores the raw text, which may include a "/mask" suffix; getRobot2CNCIP strips it
			// before connecting.
			this.model.set(ROBOT2CNC_IP, this.robot2CNCIP.getText());
		}
	}
	
	@Input(id="cncIPAddr")
	public void cncIPAddr(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// Writes the new address straight into the unit's settings for the current CNC type,
			// which costs an extra round trip to read that type first; types other than HaasNGC,
			// Okuma and Focas send nothing.
			this.setCNCIP(getRobot2CNCCNCType(), cncIPAddr.getText());
			cncStatus.setText("Robot2CNC restart required to update CNC Status");
			cncSettingNotChanged = false;
		}
	}
	
	
	@Input(id="editSettings")
	public void editSettings(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// The button caption doubles as the edit-mode state: "Edit Settings" means locked, and
			// any other caption means editing.
			if (editSettingsButton.getText().equals("Edit Settings")) {
				editSettingsButton.setText("Done");
				allowEditFields(true);
			} else {
				editSettingsButton.setText("Edit Settings");
				allowEditFields(false);
			}
		}
	}
	
	@Input(id="vbSingleDoor")
	public void onvbSingleDoor(InputEvent event)   {
		// Radio buttons also fire ON_CHANGE when deselected, so only the newly selected one writes
		// to the shared "vbDoor" key.
		if ((event.getEventType() == InputEvent.EventType.ON_CHANGE) && vbSingleDoor.isSelected()) {
			this.model.set("vbDoor", "SingleDoor");
		}
	}

	@Input(id="vbDoubleDoor")
	public void onvbDoubleDoor(InputEvent event)   {
		if ((event.getEventType() == InputEvent.EventType.ON_CHANGE) && vbDoubleDoor.isSelected()) {
			this.model.set("vbDoor", "DoubleDoor");
		}
	}
	
	@Input(id="cncDoor")
	public void oncncDoor(InputEvent event)   {
		if ((event.getEventType() == InputEvent.EventType.ON_CHANGE) && cncDoor.isSelected()) {
			this.model.set("vbDoor", "CNCDoor");
		}
	}
	
	@Input(id="viseSensors")
	public void onviseSensors(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// Stored as the strings "True"/"False" because generateScript writes them unquoted,
			// where they become script booleans.
			if (viseSensors.isSelected()) {
				this.model.set("viseSensors", "True");
			} else {
				this.model.set("viseSensors", "False");			
			}
		}
	}
	
	@Input(id="doorSensors")
	public void ondoorSensors(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			if (doorSensors.isSelected()) {
				// With door sensors on, the door routines wait for the sensor instead of the timed
				// delay, so the wait-time input is disabled.
				this.model.set("doorSensors", "True");
				doorWaitTimeLabel.setEnabled(false);
				doorWaitTime.setEnabled(false);
			} else {
				this.model.set("doorSensors", "False");		
				doorWaitTimeLabel.setEnabled(true);
				doorWaitTime.setEnabled(true);
			}
		}
	}

	@Input(id="doorWaitTime")
	public void doorWaitTime(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// Stored as typed; doorOpen and doorClose parse it as milliseconds, and generateScript
			// emits it unquoted.
			this.model.set("doorWaitTime", doorWaitTime.getText());
		}
	}

    
    @Input(id="floatVises")
	public void floatVises(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// Turns off both the open and close outputs of each vise, leaving neither side driven.
			setDO("VISE_1_OPEN", "OFF");
			setDO("VISE_1_CLOSE", "OFF");
			setDO("VISE_2_OPEN", "OFF");
			setDO("VISE_2_CLOSE", "OFF");
		}
	}
    
    @Input(id="versaBlast")
	public void versaBlast(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// The caption holds the state: it shows the action the next press will take, so it is
			// flipped after each output change.
			if (versaBlast.getText().equals("Set VersaBlast: On")) {
				setDO("VERSABLAST", "ON");
				versaBlast.setText("Set VersaBlast: Off");
			} else {
				setDO("VERSABLAST", "OFF");
				versaBlast.setText("Set VersaBlast: On");
			}
		}
	}
 
    @Input(id="vise1Sensor")
	public void vise1Sensor(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// Reads the input live on the UI thread; the label shows field 2 of the reply, or the
			// error text if the unit cannot be reached.
			vise1Sensor.setText("Vise 1 Sensor: " + getDI("VISE_1_SENSOR"));
		}
	}
    
	/**
	 * Runs on the RunInThread worker. The caption decides the direction, the opposite output is
	 * always switched off, and after a fixed 2.5 s pause the caption flips and the sensor is read
	 * again.
	 */
	public void vise1Control() {
			//Allow enough time for vise to open/close before showing new state
			if (vise1Control.getText().equals("Open Vise 1")) {
				vise1Control.setText("Opening Vise 1...");
				setDO("VISE_1_OPEN", "ON");
				setDO("VISE_1_CLOSE", "OFF");
				// The sleep stands in for vise travel time, because no completion signal is polled
				// here.
				try { Thread.sleep(2500); } catch(Exception e){}
				vise1Control.setText("Close Vise 1");
			} else {
				vise1Control.setText("Closing Vise 1...");
				setDO("VISE_1_OPEN", "OFF");
				setDO("VISE_1_CLOSE", "ON");
				try { Thread.sleep(2500); } catch(Exception e){}
				vise1Control.setText("Open Vise 1");
			}
			vise1Sensor.setText("Vise 1 Sensor: " + getDI("VISE_1_SENSOR"));
	}
    
    @Input(id="vise1Control")
	public void onvise1Control(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			rt.setFunction("vise1Control");
			new Thread(rt).start();
		}
	}
    

    @Input(id="vise2Sensor")
	public void vise2Sensor(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			vise2Sensor.setText("Vise 2 Sensor: " + getDI("VISE_2_SENSOR"));
		}
	}
    
	public void vise2Control() {
			//Allow enough time for vise to open/close before showing new state
			if (vise2Control.getText().equals("Open Vise 2")) {
				vise2Control.setText("Opening Vise 2...");				
				setDO("VISE_2_OPEN", "ON");
				setDO("VISE_2_CLOSE", "OFF");
				try { Thread.sleep(2500); } catch(Exception e){}
				vise2Control.setText("Close Vise 2");
			} else {
				vise2Control.setText("Closing Vise 2...");
				setDO("VISE_2_OPEN", "OFF");
				setDO("VISE_2_CLOSE", "ON");
				try { Thread.sleep(2500); } catch(Exception e){}
				vise2Control.setText("Open Vise 2");
			}
			vise2Sensor.setText("Vise 2 Sensor: " + getDI("VISE_2_SENSOR"));
	}

	@Input(id="vise2Control")
	public void onvise2Control(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			rt.setFunction("vise2Control");
			new Thread(rt).start();
		}
	}

    @Input(id="doorOpenSensor")
	public void doorOpenSensor(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			doorOpenSensor.setText("Door Open Sensor: " + getDI("DOOR_OPEN_SENSOR"));
		}
	}
    
	/**
	 * With door sensors enabled, it polls the open sensor every 500 ms for at most 20 tries (about
	 * 10 s) and returns early once it reads "ON". Otherwise it waits for the configured time. In
	 * every path the open output ends switched off.
	 */
	public void doorOpen() {
		int count = 0;
		doorOpen.setText("Opening CNC Door...");
		setDO("DOOR_OPEN", "ON");
		setDO("DOOR_CLOSE", "OFF");
		if (getDoorSensors().equals("True")) {
			while (count < 20) {
				// The reply must be exactly "ON"; an unreachable unit returns the error text, so
				// the loop simply runs out its 20 tries.
				if (getDI("DOOR_OPEN_SENSOR").equals("ON")) {
					doorOpenSensor.setText("Door Open Sensor: ON");
					doorCloseSensor.setText("Door Close Sensor: " + getDI("DOOR_CLOSE_SENSOR"));
					setDO("DOOR_OPEN", "OFF");
					doorOpen.setText("Open CNC Door");
					// The early return turns the output off itself, because the shared cleanup
					// below is skipped.
					return;
				}
				count++;
				try { Thread.sleep(500); } catch(Exception e){}		
			}
		} else {
			// The wait time is in milliseconds, so "3000" waits 3 s; non-numeric text throws
			// NumberFormatException, which is swallowed, and the output is switched off at once.
			try { Thread.sleep(Integer.parseInt(getDoorWaitTime())); } catch(Exception e){}					
		}
		setDO("DOOR_OPEN", "OFF");
		doorOpen.setText("Open CNC Door");
	}

	@Input(id="doorOpen")
	public void ondoorOpen(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			rt.setFunction("doorOpen");
			new Thread(rt).start();
		}
	}

    @Input(id="doorCloseSensor")
	public void doorCloseSensor(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			doorCloseSensor.setText("Door Close Sensor: " + getDI("DOOR_CLOSE_SENSOR"));
		}
	}
    
	/**
	 * Mirrors doorOpen with the close output and sensor: up to 20 polls 500 ms apart, or the timed
	 * wait, and then the close output is switched off.
	 */
	public void doorClose() {
		int count = 0;
		doorClose.setText("Closing CNC Door...");
		setDO("DOOR_OPEN", "OFF");
		setDO("DOOR_CLOSE", "ON");
		if (getDoorSensors().equals("True")) {
			while (count < 20) {
				if (getDI("DOOR_CLOSE_SENSOR").equals("ON")) {
					doorCloseSensor.setText("Door Close Sensor: ON");
					doorOpenSensor.setText("Door Open Sensor: " + getDI("DOOR_OPEN_SENSOR"));
					setDO("DOOR_CLOSE", "OFF");
					doorClose.setText("Close CNC Door");
					return;
				}
				count++;
				try { Thread.sleep(500); } catch(Exception e){}		
			}
		} else {
			try { Thread.sleep(Integer.parseInt(getDoorWaitTime())); } catch(Exception e){}					
		}
		setDO("DOOR_CLOSE", "OFF");
		doorClose.setText("Close CNC Door");
	}

	@Input(id="doorClose")
	public void ondoorClose(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			rt.setFunction("doorClose");
			new Thread(rt).start();
		}
	}
	
	
    /**
     * Runs on the worker thread and makes several socket round trips in sequence, updating the
     * status label between them as a progress cue.
     */
    private void updateStatus() {
		robot2CNCStatus.setText("Updating Status.");
	    // Shows the stored address together with its mask, unlike the connection path, which drops
	    // the mask.
	    robot2CNCIP.setText(getRobot2CNCIPandMask());

	    robot2CNCStatus.setText("Updating Status..");
		// Any reply other than the exact error text, including an empty field, is treated as the
		// unit being up.
		if (!getRobot2CNCStatus().equals(ROBOT2CNC_UNABLE_TO_CONNECT)) {
			robot2CNCStatus.setText("Up");
		    robot2CNCSWVersion.setText(getRobot2CNCSWVersion());
		    robot2CNCVersion.setText(getRobot2CNCVersion() + " " + getRobot2CNCCNCType());
		    
		    // The CNC type is appended to the edition text, so the "Mill" check matches a word
		    // from either part.
		    if (robot2CNCVersion.getText().contains(R2C_MILL)) {
		    	showMillPanelFields(true);
		    } else {
		    	showMillPanelFields(false);
		    }
		    // This also resets cncSettingNotChanged, so the status query inside it runs even after
		    // a CNC IP edit.
		    setCNCSpecificFields(getRobot2CNCCNCType());

		} else {
			robot2CNCStatus.setText(ROBOT2CNC_UNABLE_TO_CONNECT);
		}
    }
	
	@Input(id="copyFilesButton")
	public void oncopyFilesButton(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// Runs synchronously on the UI thread, unlike the other long actions.
			copyFiles();
		}
	}
    
	@Input(id="updateStatusButton")
	public void onupdateStatusButton(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			rt.setFunction("updateStatus");
			new Thread(rt).start();
		}
	}

	
	/**
	 * Starts program 0 on the CNC and then polls once a second, up to 25 times (about 25 s), for
	 * the status "COMPLETE". Each poll first fetches the CNC type and then the status, so each
	 * iteration makes several connections.
	 */
	public void cycleStartTest() {
		int count = 0;
		final int maxCount = 25;
		sendR2CCommand("RUN_PROGRAM,0;");
		while (!getCNCStatus(getRobot2CNCCNCType()).equals("COMPLETE")) {
			if (count==maxCount) {
				break;
			}
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
			count++;
		}
		// Queries the status again after the loop, so a completion that lands right after the
		// final poll still counts as a pass.
		if (getCNCStatus(getRobot2CNCCNCType()).equals("COMPLETE")) {
			cncStatus.setText("CNC Cycle Start Test passed");
		} else {
			cncStatus.setText("CNC Cycle Start Test failed");
		}
	}
	
	@Input(id="cycleStartButton")
	public void oncycleStartButton(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			//Reset CNC before checking that it is IDLE
			sendR2CCommand("RESET_CNC;");
			String status = getCNCStatus(getRobot2CNCCNCType());
			// Any other reply, including "Unreachable" or an error, blocks the test.
			if (status.equals("IDLE")) {
				cncStatus.setText("Testing... please wait up to 30 seconds");
				rt.setFunction("cycleStartTest");
				new Thread(rt).start();
			} else {
				cncStatus.setText("CNC State must be IDLE for Cycle Start Test");
			}
		}
	}

	@Input(id="restartR2CButton")
	public void onrestartR2CButton(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			robot2CNCStatus.setText("Restarting. Press Update Status after 30 seconds.");
			// Fire and forget; the reply is ignored, and the user must press Update Status again
			// later.
			sendR2CCommand("RESTART;");
		}
	}
	
	@Input(id="remoteSupportButton")
	public void onremoteSupportButton(InputEvent event)   {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// The caption holds the state: "Enable Support" means support is currently off.
			if (remoteSupportButton.getText().equals("Enable Support")) {
				remoteSupportButton.setText("Disable Support");
				sendR2CCommand("TOGGLE_REMOTE_SUPPORT,ON;");
			} else {
				remoteSupportButton.setText("Enable Support");
				sendR2CCommand("TOGGLE_REMOTE_SUPPORT,OFF;");
			}
		}
	}


	//*** API METHODS ***//
	public void openView() {
		System.out.println("openView()");
		// The widgets are reset first so labels show defaults, then the live status overwrites
		// them. The status query blocks the UI thread because it is called directly here.
		initHTMLFields();
		updateStatus();
		// Locks the fields only after updateStatus, because allowEditFields reads the status label
		// and the CNC type.
		allowEditFields(false);
	}

	public void closeView() {
	}

	public boolean isDefined() {
        // Always reports the node as fully configured, so the installation never flags it as
        // incomplete.
        return true;
	}
	

	public void generateScript(ScriptWriter writer) {
	     System.out.println("Robot2CNCInstallationNode.generateScript");
	     // The IP and door type are quoted as script strings. The sensor flags and wait time are
	     // emitted bare, so "True"/"False" become booleans and the wait time a number literal.
	     writer.appendLine("global vbSaveR2CIPAddr = \"" + getRobot2CNCIP() +  "\"");
	     writer.appendLine("global vbSaveDoor = \"" + getVBDoor() +  "\"");
	     writer.appendLine("global vbSaveDoorSensors = " + getDoorSensors() );
	     writer.appendLine("global vbSaveDoorWaitTime = " + getDoorWaitTime() );
	     writer.appendLine("global vbSaveViseSensors = " + getViseSensors());
	}
	
	
	//*** UI METHODS ***//
	private void allowEditFields(boolean allow) {
		robot2CNCIP.setEnabled(allow);
		// The CNC IP field only unlocks when the unit answered "Up" and the type has a
		// configurable address; HaasLegacy has none. This costs an extra round trip to read the
		// type.
		if (robot2CNCStatus.getText().equals("Up") && !getRobot2CNCCNCType().equals("HaasLegacy")) {
			cncIPAddr.setEnabled(allow);
		} else {
			cncIPAddr.setEnabled(false);
		}
		vbSingleDoor.setEnabled(allow);
		vbDoubleDoor.setEnabled(allow);
		cncDoor.setEnabled(allow);
		viseSensors.setEnabled(allow);
		doorSensors.setEnabled(allow);
		// The wait time stays disabled whenever door sensors are selected, regardless of the allow
		// flag.
		if (doorSensors.isSelected()) {
			doorWaitTimeLabel.setEnabled(false);
			doorWaitTime.setEnabled(false);			
		} else {
			doorWaitTimeLabel.setEnabled(allow);
			doorWaitTime.setEnabled(allow);
		}
	}

    /**
     * Toggles every mill-panel control and its label together; updateStatus calls it with the
     * result of the "Mill" check.
     */
    private void showMillPanelFields(boolean show) {
    	testMillPanelIO.setVisible(show);
    	floatVises.setVisible(show);
    	versaBlast.setVisible(show);
    	vise1Sensor.setVisible(show);
    	vise1Control.setVisible(show);
    	vise2Sensor.setVisible(show);
    	vise2Control.setVisible(show);
    	doorOpenSensor.setVisible(show);
    	doorOpen.setVisible(show);
    	doorClose.setVisible(show);
    	doorCloseSensor.setVisible(show);    	
    	vbSingleDoor.setVisible(show);
    	vbDoubleDoor.setVisible(show);
    	cncDoor.setVisible(show);
    	viseSensors.setVisible(show);
    	doorSensors.setVisible(show);
    	vbSingleAutoDoorLabel.setVisible(show);
    	vbDoubleAutoDoorLabel.setVisible(show);
    	vbFactoryAutoDoorLabel.setVisible(show);
    	vbDoorSensorsLabel.setVisible(show);
    	vbViseSensorsLabel.setVisible(show);
    	doorWaitTimeLabel.setVisible(show);
    	doorWaitTime.setVisible(show);
	}

	private void initHTMLFields() {
		updateStatusButton.setText("Update Status");
		updateStatusButton.setEnabled(true);
		copyFilesButton.setText("Copy USB Files");
		copyFilesButton.setEnabled(true);
		cycleStartButton.setText("Cycle Start Test");
		cycleStartButton.setEnabled(true);
		restartR2CButton.setText("Restart R2C");
		restartR2CButton.setEnabled(true);
		remoteSupportButton.setText("Enable Support");
		remoteSupportButton.setEnabled(true);

		editSettingsButton.setText("Edit Settings");
		editSettingsButton.setEnabled(true);
		
		floatVises.setText("Float Vises");
		versaBlast.setText("Set VersaBlast: On");
		vise1Sensor.setText("Vise 1 Sensor: Unknown");
		vise2Sensor.setText("Vise 2 Sensor: Unknown");
		vise1Control.setText("Open Vise 1");
		vise2Control.setText("Open Vise 2");
		doorOpenSensor.setText("Door Open Sensor: Unknown");
		doorOpen.setText("Open CNC Door");
		doorCloseSensor.setText("Door Close Sensor: Unknown");
		doorClose.setText("Close CNC Door");
		
		robot2CNCStatus.setText("Press Update Status");
		robot2CNCSWVersion.setText("Unknown");
		robot2CNCVersion.setText("Unknown");

		showMillPanelFields(false);
		
		// The image is set only on software major version 5, and a read failure just prints the
		// stack trace.
		if (swVersionMajor == 5) {
	   		try {
				VBLogo.setImage(ImageIO.read(getClass().getResource("/VBLogo.png")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	private void setCNCSpecificFields(String cnc) {
		System.out.println("setCNCFields: " + cnc);
		// Re-enables live CNC status queries that an IP edit had suspended.
		cncSettingNotChanged = true;

		robot2CNCIP.setVisible(true);
		
		// Sim and Generic hide the CNC IP and show the type name itself as the status. An
		// unrecognised type matches no branch, so the IP visibility and status label are left
		// unchanged.
		if (cnc.equals("Sim") || cnc.equals("Generic")) {
		    //Options are Robot2CNC IP/Subnet Mask, CNC Type and Status
			cncIPAddrLabel.setVisible(false);
			cncIPAddr.setVisible(false);
			cncStatus.setText(cnc);

		} else if (cnc.equals("HaasNGC") || cnc.equals("Okuma") || cnc.equals("Focas")){
		    //Options are Robot2CNC IP/Subnet Mask, CNC Type, CNC IP Addr and Status
			cncIPAddrLabel.setVisible(true);
			cncIPAddr.setVisible(true);
			cncIPAddr.setText(getCNCIP(cnc)); 
			cncStatus.setText("Updating CNC Status, Please Wait...");
			// The "please wait" text set just before is replaced by this blocking query on the
			// same thread.
			cncStatus.setText(getCNCStatus(cnc));

		} else if (cnc.equals("HaasLegacy")) {
		    //Options are Robot2CNC IP/Subnet Mask, CNC Type and Status
		    //No CNC IP field for Haas Legacy
		    cncIPAddrLabel.setVisible(false);
		    cncIPAddr.setVisible(false);
            //Get status to verify settings are valid
		    cncStatus.setText("Updating CNC Status, Please Wait...");
		    cncStatus.setText(getCNCStatus(cnc));

		}

		//Door and sensor settings
		if (getVBDoor().equals("SingleDoor")) {
			vbSingleDoor.setSelected();
		} else if (getVBDoor().equals("DoubleDoor")){
			vbDoubleDoor.setSelected();
		} else { 
			cncDoor.setSelected();
		}
		if (getViseSensors().equals("True")) {
			viseSensors.setSelected(true);
		} else {
			viseSensors.setSelected(false);			
		}
		if (getDoorSensors().equals("True")) {
			doorSensors.setSelected(true);
		} else {
			doorSensors.setSelected(false);			
		}
		doorWaitTime.setText(getDoorWaitTime());
		
		if (doorSensors.isSelected()) {
			doorWaitTimeLabel.setEnabled(false);
			doorWaitTime.setEnabled(false);			
		} else {
			doorWaitTimeLabel.setEnabled(true);
			doorWaitTime.setEnabled(true);
		}
	}

	
	//*** INTERNAL METHODS ***//
	private String getCNCStatus(String cnc) {
		// Returns a restart notice without contacting the unit while an IP edit is pending.
		if (cncSettingNotChanged) {
			if (cnc.equals("HaasNGC") || cnc.equals("Okuma") || cnc.equals("Focas")){
				// For networked CNC types, the unit first pings the configured CNC address and
				// port and field 3 is read; "Reachable" continues to the status query, an empty
				// field becomes "Unreachable", and anything else, such as the error text, is
				// returned as is.
				String result = getMessagePortion(sendR2CCommand("PING," + getCNCIP(cnc)+ "," + getCNCPort(cnc) + ";"),3);
				if (result.equals("")) {
					return "Unreachable";
				} else if (!result.equals("Reachable")) {
					return result;
				}
			}
			// An empty field means the reply had fewer than two fields and is reported as a status
			// error.
			String result = getMessagePortion(sendR2CCommand("CNC_STATUS;"),1);
			if (result.equals("")) {
				return "Error getting CNC Status";
			} else {
				return result;
			}
		} else {
			return "Robot2CNC restart required to update CNC Status";
		}
	}
	
	//Robot2CNC Settings
	public String getRobot2CNCIP() {
		// The stored value may be "address/mask"; only the text before the first slash is used, so
		// "a.b.c.d/24" gives "a.b.c.d".
		String ipPlusMask[] = model.get(ROBOT2CNC_IP, "192.168.2.1").split("/");
		return ipPlusMask[0];
	}
	
	public String getRobot2CNCIPandMask() {
	    return model.get(ROBOT2CNC_IP, "192.168.2.1");
	}
	
	public String getRobot2CNCPort() {
		// sendR2CCommand uses the same number as a literal and does not call this method.
		return "9002"; //Fixed port
	}
	
	public String getRobot2CNCVersion() {
		return getMessagePortion(sendR2CCommand("GET_EDITION;"), 1);
	}
	  
	public String getVBDoor() {
		return model.get("vbDoor", "SingleDoor");
	}
	
	/**
	 * Defaults to "True", so vise sensors are assumed present until changed.
	 */
	public String getViseSensors() {
		return model.get("viseSensors", "True");
	}
 
	public String getDoorSensors() {
		return model.get("doorSensors", "True");
	}
	
	public String getDoorWaitTime() {
		// Defaults to "0", so the door routines wait no time when sensors are off.
		return model.get("doorWaitTime", "0");
	}
	
	/**
	 * Each supported CNC type stores its address under a different settings key; the value is
	 * field 3 of the GET_CONF reply, and other types return "".
	 */
	public String getCNCIP(String cnc) {
		if (cnc.equals("HaasNGC")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.haasNGCCNC.link.host;"), 3);
		} else if (cnc.equals("Okuma")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.okumaCNC.cncAddress;"), 3);
		} else if (cnc.equals("Focas")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.focasCNC.host;"), 3);
		} else {
			return "";
		}
	}
	
	/**
	 * Sends the new address without reading the reply; unsupported types send nothing.
	 */
	public void setCNCIP(String cnc, String ip) {
		if (cnc.equals("HaasNGC")) {
			sendR2CCommand("SET_CONF,settings.json,drivers.haasNGCCNC.link.host,STRING," + ip + ";");
		} else if (cnc.equals("Okuma")) {
			sendR2CCommand("SET_CONF,settings.json,drivers.okumaCNC.cncAddress,STRING," + ip + ";");
		} else if (cnc.equals("Focas")) {
			sendR2CCommand("SET_CONF,settings.json,drivers.focasCNC.host,STRING," + ip + ";");
		}
	}
	
	public String getCNCPort(String cnc) {
		if (cnc.equals("HaasNGC")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.haasNGCCNC.link.port;"), 3);
		} else if (cnc.equals("Okuma")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.okumaCNC.cncPort;"), 3);
		} else if (cnc.equals("Focas")) {
			return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,drivers.focasCNC.port;"), 3);
		} else {
			return "";
		}
	}
	
	//Robot2CNC Status
	public String getRobot2CNCStatus() {
		// Uses the VERSION reply as a reachability check, so one version query doubles as the
		// status.
		return getRobot2CNCSWVersion();
	}
	
	public String getRobot2CNCCNCType() {
		return getMessagePortion(sendR2CCommand("GET_CONF,settings.json,cnc;"), 3);
	}
	
	public String getRobot2CNCSWVersion() {
		return getMessagePortion(sendR2CCommand("VERSION;"), 1);			
	}


	public ArrayList<String> getDODIList(String listType) {
		String result = sendR2CCommand(listType + ";");
	    // The reply is split on commas. An "ERROR" element collapses the list to just ["ERROR"],
	    // and otherwise the first element equal to the command name is removed; for example, "X"
	    // with the reply "X,A,B" gives [A, B].
	    ArrayList<String> resultList = new ArrayList<String>(Arrays.asList(result.split(",")));
	    if (resultList.contains("ERROR")) {
	    	resultList = new ArrayList<String>(Arrays.asList("ERROR"));
		} else {
			resultList.remove(listType);
		}
		return resultList;
	}

	
	public void setRobot2CNCType(String cnc) {
		sendR2CCommand("SET_CONF,settings.json,cnc,STRING," + cnc + ";");		
	}
	
	private String getDI(String diName) {
		// Reads field 2 of the reply, so a shorter reply yields "" and callers show an empty
		// sensor state.
		return getMessagePortion(sendR2CCommand("GET_DI," + diName + ";"),2);
	}

	private void setDO(String doName, String onOff) {
		// The reply is discarded, so a failed write is not reported to the caller.
		sendR2CCommand("SET_DO," + doName + "," + onOff + ";");		
	}

	
	/**
	 * Returns the error text unchanged, returns the whole message when it has enough fields and
	 * starts with "ERROR", and otherwise returns the requested zero-based field. For example,
	 * "A,B,C,D" with index 3 gives "D". An empty message, or one with too few fields, gives "",
	 * even if it begins with "ERROR".
	 */
	private String getMessagePortion(String msg, int index) {
		System.out.println("getMessagePortion: " + msg);

		if (msg.equals(ROBOT2CNC_UNABLE_TO_CONNECT)) {
			return msg;
		} else if (msg.length() > 0){
			String[] result = msg.split(",");
			// An index needs index+1 fields, so a three-field reply cannot supply field 3.
			if (result.length >= index + 1) {
				if (result[0].equals("ERROR")) {
					return msg;
				} else {
					return result[index];
				}
			}
		}
		return "";
	}

	/***Control socket callable functions ***/
  	private String sendR2CCommand(String command) {
   	   System.out.println("sendR2CCommand: " + command);

 		StringBuilder sb = new StringBuilder();
		int count;

		Socket r2c = new Socket();
		try {
			SocketAddress r2cAddress = new InetSocketAddress(getRobot2CNCIP(), 9002);
			r2c.connect(r2cAddress, 1000);
			
			// connect either succeeds or throws, so this check only guards the normal path.
			if (r2c.isConnected() ) {
			  r2c.setSoTimeout(1000);
			  BufferedReader in = new BufferedReader(new InputStreamReader(r2c.getInputStream(), "UTF-8"));
			  DataOutputStream out = new DataOutputStream(r2c.getOutputStream());
			    
			  out.writeBytes(command);
			  try {
			     count = 0;
			     int c = in.read();
			     // The 1000-character cap bounds a reply that never sends ';'; the text read so
			     // far is then returned without a terminator.
			     while (c != ';' && count < 1000) {
			       // End of stream before ';' means the unit closed the connection early, which is
			       // treated as unreachable.
			       if (c == -1) return ROBOT2CNC_UNABLE_TO_CONNECT;
			       sb.append((char)c);
		         c = in.read();
		         count++;
			     }
			  } catch (IOException ex){
				  System.err.println("timeout!");
		 	      return ROBOT2CNC_UNABLE_TO_CONNECT;
			  }
			  in.close();
			  out.close();
			}
		} catch (IOException e) {
		   System.out.println(e);
	       return ROBOT2CNC_UNABLE_TO_CONNECT;
	    } finally {
	       // Closing in finally releases the socket on every path, including the early returns
	       // inside the read loop.
	       try { r2c.close(); } catch (IOException e) {}
	    }

		System.out.println("sendR2CCommand result: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Copies in 1 KB chunks.
	 */
	private static void copyFile(File src, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(src);
	        os = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        // read returns -1 at end of file, and the loop writes only the bytes actually read
	        // into each 1 KB buffer.
	        while ((bytesRead = is.read(buf)) > 0) {
	            os.write(buf, 0, bytesRead);
	        }
	    } finally {
	        // Both streams are closed even when the copy fails; if closing the input throws, the
	        // output close is skipped.
	        if (is != null) is.close();
	        if (os != null) os.close();
	    }
	}

	
    /**
     * Copies one fixed script from the USB disk folder into the programs folder, creating the
     * target directory first. It runs on the UI thread and reports success or failure in the
     * status label.
     */
    private void copyFiles() {
		// mkdirs ignores a directory that already exists, so repeated copies keep working.
		new File("/programs/BelmeDex").mkdirs();
		File dest = new File("/programs/BelmeDex/R2CScript.script");
		File src = new File("/programs/usbdisk/VBR2C/R2CScript.script");
		try {
			copyFile(src, dest);
		} catch (IOException e) {
			robot2CNCStatus.setText("ERROR, File copy failed");
			return;
		}
		robot2CNCStatus.setText("File copy complete");
	}
}
