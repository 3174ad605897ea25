/*
 * Drives the installation screen through the PolyScope host and the Robot2CNCBox that HostTest
 * starts, with every test starting from a fresh pair. Each test types user actions, reads the
 * printed screen, and changes the box with box.answer to check what the screen shows afterwards.
 * Where the plug-in updates after the call returns, the test polls with await. A trailing "\n" in
 * an expected line pins the element as enabled, because show puts " (disabled)" before the
 * newline.
 */
package com.belmedex.millipede.cnc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InstallationNodeTest extends HostTest {

	@Test
	public void startingTheBundleRegistersBothServices() {
		// The palette line is built by PolyScope.palette from the program node service's title,
		// id, deprecated flag and children flag.
		assertEquals("palette: Robot2CNC (id SetIO), deprecated: false, children allowed: false", host.palette());
	}

	@Test
	public void openingTheScreenSetsTheButtonsAndUpdatesTheStatus() throws Exception {
		String screen = run("installation");
		// The installation command prints the service title and then the screen, whose elements
		// come in page order, so the logo label is listed first and its picture is printed by
		// size.
		assertTrue(screen.startsWith("R2C Config\nVBLogo label: image 8x8"));
		assertShows(screen, "robot2CNCStatus label: Up", "robot2CNCSWVersion label: 2.4.1",
				"robot2CNCVersion label: Mill HaasNGC", "robot2CNCIP text: 127.0.0.1/24 (disabled)",
				"cncIPAddr text: 127.0.0.1 (disabled)", "cncStatus label: IDLE", "editSettings button: Edit Settings",
				"remoteSupportButton button: Enable Support", "versaBlast button: Set VersaBlast: On",
				"vbSingleAutoDoorLabel label: Single auto door", "vbSingleDoor radio: (*) (disabled)");
	}

	@Test
	public void softwareVersion3GetsTheCBPageWithoutTheLogo() throws Exception {
		// The only difference here is the host's major version, 3 instead of 5; the expected
		// screen then names the door "Single door" and no label carries an image.
		restart(3);
		String screen = run("installation");
		assertShows(screen, "vbSingleAutoDoorLabel label: Single door", "robot2CNCStatus label: Up");
		assertFalse(screen.contains("image"));
	}

	@Test
	public void statusFollowsTheEditionAndCNCType() throws Exception {
		run("installation");
		settings.setProperty("edition", "Lathe");
		box.answer("SET_CONF,settings.json,cnc,STRING,Sim");
		run("press updateStatusButton");
		// The status update may finish after the press returns, so await polls for up to 10 s;
		// "Update Status\n" also requires that the button is enabled again.
		String screen = await("robot2CNCVersion label: Lathe Sim", "cncStatus label: Sim", "updateStatusButton button: Update Status\n");
		// For Sim, and below for HaasLegacy, the CNC address field is hidden, and hidden elements
		// are left out of the printed screen.
		assertFalse(screen.contains("cncIPAddr text"));
		assertFalse(screen.contains("floatVises"));
		box.answer("SET_CONF,settings.json,cnc,STRING,HaasLegacy");
		run("press updateStatusButton");
		screen = await("robot2CNCVersion label: Lathe HaasLegacy", "cncStatus label: IDLE");
		assertFalse(screen.contains("cncIPAddr text"));
	}

	@Test
	public void savedDoorAndSensorSettingsAreRestored() throws Exception {
		// The saved lines become entries of the installation's DataModel; doorSensors is not
		// saved, so its checkbox keeps its checked default.
		restart(5, "vbDoor=CNCDoor", "viseSensors=False", "doorWaitTime=800");
		assertShows(run("installation"), "vbSingleDoor radio: ( )", "cncDoor radio: (*)", "viseSensors checkbox: [ ]",
				"doorSensors checkbox: [x]", "doorWaitTime text: 800");
	}

	@Test
	public void withoutARobot2CNCTheScreenSaysSo() throws Exception {
		restart(5, "robot2CNCIP=127.0.0.2/24");
		assertShows(run("installation"), "robot2CNCStatus label: ERROR, Unable to Connect", "robot2CNCSWVersion label: Unknown");
		assertShows(run("press cycleStartButton", "show"), "cncStatus label: CNC State must be IDLE for Cycle Start Test");
		// The address field now ends in "\n" and so is enabled, while the CNC address, which the
		// box would supply, is empty and still disabled.
		assertShows(run("press editSettings", "show"), "robot2CNCIP text: 127.0.0.2/24\n", "cncIPAddr text:  (disabled)");
		assertEquals(Arrays.asList("ERROR"), callInstallation("getDODIList", "LIST_DIGITAL_OUTPUTS"));
	}

	@Test
	public void editSettingsEnablesTheSettingFieldsAndDoneDisablesThem() throws Exception {
		run("installation");
		// doorWaitTime stays disabled while doorSensors is checked; it is enabled in
		// doorAndSensorSettingsAreSavedInTheModel only after doorSensors is unchecked.
		assertShows(run("press editSettings", "show"), "editSettings button: Done\n", "robot2CNCIP text: 127.0.0.1/24\n",
				"cncIPAddr text: 127.0.0.1\n", "cncDoor radio: ( )\n", "viseSensors checkbox: [x]\n",
				"doorWaitTime text: 0 (disabled)");
		assertShows(run("press editSettings", "show"), "editSettings button: Edit Settings\n",
				"robot2CNCIP text: 127.0.0.1/24 (disabled)", "cncIPAddr text: 127.0.0.1 (disabled)", "cncDoor radio: ( ) (disabled)");
	}

	@Test
	public void robot2CNCAddressIsSavedAndEveryCommandGoesThere() throws Exception {
		run("installation", "press editSettings", "type robot2CNCIP 127.0.0.2/16", "press updateStatusButton");
		await("robot2CNCStatus label: ERROR, Unable to Connect", "robot2CNCIP text: 127.0.0.2/16");
		// The script global holds the address without its "/16" prefix length.
		assertTrue(run("script").startsWith("global vbSaveR2CIPAddr = \"127.0.0.2\"\n"));
	}

	@Test
	public void cncAddressIsSetOnTheRobot2CNCForItsType() throws Exception {
		box.answer("SET_CONF,settings.json,drivers.haasNGCCNC.link.host,STRING,127.0.0.3");
		assertShows(run("installation"), "cncIPAddr text: 127.0.0.3 (disabled)", "cncStatus label: Unreachable");
		run("press editSettings", "type cncIPAddr 127.0.0.1");
		// Typing the CNC address writes it to the box at once; a GET_CONF answer echoes the key
		// followed by the value.
		assertEquals("GET_CONF,settings.json,drivers.haasNGCCNC.link.host,127.0.0.1",
				box.answer("GET_CONF,settings.json,drivers.haasNGCCNC.link.host"));
		assertShows(run("show"), "cncStatus label: Robot2CNC restart required to update CNC Status");
		assertShows(run("press cycleStartButton", "show"), "cncStatus label: CNC State must be IDLE for Cycle Start Test");
		// setRobot2CNCType is reached only by reflection; after switching to Okuma, the next
		// status update shows the mill edition with that type.
		callInstallation("setRobot2CNCType", "Okuma");
		run("press updateStatusButton");
		await("robot2CNCVersion label: Mill Okuma", "cncIPAddr text: 127.0.0.1", "cncStatus label: IDLE");
	}

	@Test
	public void doorAndSensorSettingsAreSavedInTheModel() throws Exception {
		// "check" toggles, so viseSensors and doorSensors, both checked by default, end up
		// unchecked, which gives False for both in the script.
		run("installation", "press editSettings", "choose vbDoubleDoor", "check viseSensors", "check doorSensors");
		assertShows(run("show"), "vbSingleDoor radio: ( )", "vbDoubleDoor radio: (*)", "doorWaitTime text: 0\n");
		run("type doorWaitTime 1500");
		assertShows(run("script"), "vbSaveDoor = \"DoubleDoor\"", "vbSaveDoorSensors = False", "vbSaveDoorWaitTime = 1500",
				"vbSaveViseSensors = False");
	}

	@Test
	public void installationScriptWritesTheFiveGlobals() throws Exception {
		restart(5, "doorSensors=False", "doorWaitTime=800");
		// Only doorSensors and doorWaitTime are saved, so the door and vise sensor globals keep
		// their defaults: SingleDoor and True.
		assertEquals("global vbSaveR2CIPAddr = \"127.0.0.1\"\nglobal vbSaveDoor = \"SingleDoor\"\n"
				+ "global vbSaveDoorSensors = False\nglobal vbSaveDoorWaitTime = 800\nglobal vbSaveViseSensors = True", run("script"));
	}

	@Test
	public void millPanelButtonsSetOutputsAndShowInputs() throws Exception {
		run("installation");
		assertShows(run("press versaBlast", "show"), "versaBlast button: Set VersaBlast: Off");
		assertShows(run("press versaBlast", "show"), "versaBlast button: Set VersaBlast: On");
		// Turning DOOR_CLOSE on in the box makes only the door close sensor read ON when the
		// inputs are read.
		box.answer("SET_DO,DOOR_CLOSE,ON");
		assertShows(run("press floatVises", "press vise1Sensor", "press vise2Sensor", "press doorOpenSensor",
				"press doorCloseSensor", "show"), "Vise 1 Sensor: OFF", "Vise 2 Sensor: OFF", "Door Open Sensor: OFF",
				"Door Close Sensor: ON");
	}

	@Test
	public void viseControlMovesTheViseAndShowsItsSensor() throws Exception {
		run("installation", "press vise1Control");
		// While the vise moves, its button shows the progress text and Cycle Start Test is
		// disabled.
		await("vise1Control button: Opening Vise 1... (disabled)", "cycleStartButton button: Cycle Start Test (disabled)");
		await("vise1Control button: Close Vise 1\n", "Vise 1 Sensor: OFF");
		run("press vise1Control");
		await("vise1Control button: Open Vise 1\n", "Vise 1 Sensor: ON");
		// The box's close output for vise 2 is turned on first, yet the press is still expected to
		// end with the vise open and its sensor OFF.
		box.answer("SET_DO,VISE_2_CLOSE,ON");
		run("press vise2Control");
		await("vise2Control button: Close Vise 2\n", "Vise 2 Sensor: OFF");
	}

	@Test
	public void doorWithSensorsStopsOnceItsSensorReadsOn() throws Exception {
		run("installation", "press doorOpen");
		await("doorOpen button: Open CNC Door\n", "Door Open Sensor: ON", "Door Close Sensor: OFF");
		run("press doorClose");
		await("doorClose button: Close CNC Door\n", "Door Close Sensor: ON", "Door Open Sensor: OFF");
	}

	@Test
	public void doorWithoutSensorsWaitsTheDoorWaitTime() throws Exception {
		restart(5, "doorSensors=False", "doorWaitTime=1500");
		run("installation");
		long start = System.currentTimeMillis();
		run("press doorOpen");
		await("doorOpen button: Opening CNC Door... (disabled)");
		await("doorOpen button: Open CNC Door\n", "Door Open Sensor: Unknown");
		// Without sensors, the door finishes only after doorWaitTime, 1500 ms, and its open sensor
		// is left Unknown.
		assertTrue(System.currentTimeMillis() - start >= 1500);
	}

	@Test
	public void copyUSBFilesCopiesTheScript() throws Exception {
		File source = new File("/programs/usbdisk/VBR2C/R2CScript.script");
		File copy = new File("/programs/BelmeDex/R2CScript.script");
		List<File> made = new ArrayList<>();
		// Each missing path is put at the front of the list, so the finally block deletes files
		// before their folders, because a folder that is not empty cannot be deleted.
		for (File file : new File[] {new File("/programs"), source.getParentFile().getParentFile(), source.getParentFile(),
				source, copy.getParentFile(), copy}) {
			if (!file.exists()) {
				made.add(0, file);
			}
		}
		try {
			source.getParentFile().mkdirs();
			Files.write(source.toPath(), "RunCNCProgram(1)\n".getBytes("UTF-8"));
			assertShows(run("installation", "press copyFilesButton", "show"), "robot2CNCStatus label: File copy complete");
			assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
			source.delete();
			// With the source file gone, a second copy is expected to fail.
			assertShows(run("press copyFilesButton", "show"), "robot2CNCStatus label: ERROR, File copy failed");
		} finally {
			for (File file : made) {
				file.delete();
			}
		}
	}

	@Test
	public void cycleStartTestResetsTheCNCAndWaitsForComplete() throws Exception {
		// The box is sent RUN_PROGRAM,7 before the test presses Cycle Start.
		box.answer("RUN_PROGRAM,7");
		assertShows(run("installation", "press cycleStartButton", "show"), "cncStatus label: Testing... please wait up to 30 seconds");
		await("cncStatus label: CNC Cycle Start Test passed");
	}

	@Test
	public void restartR2CAsksForAStatusUpdateLater() throws Exception {
		assertShows(run("installation", "press restartR2CButton", "show"),
				"robot2CNCStatus label: Restarting. Press Update Status after 30 seconds.");
	}

	@Test
	public void remoteSupportTogglesOnAndOff() throws Exception {
		assertShows(run("installation", "press remoteSupportButton", "show"), "remoteSupportButton button: Disable Support");
		assertShows(run("press remoteSupportButton", "show"), "remoteSupportButton button: Enable Support");
	}
}
