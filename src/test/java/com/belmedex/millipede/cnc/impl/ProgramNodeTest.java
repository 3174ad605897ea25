/*
 * Builds program nodes in the PolyScope host and checks the function list, the fields each
 * function shows, when a node counts as defined, and the script that the nodes produce. Each "node
 * add" creates a node with its own DataModel, and "reload" rebuilds every node from its saved
 * model, so the tests can check what survives a reload. nodeScript cuts the installation's lines
 * off the front of the script so that only the node lines are compared.
 */
package com.belmedex.millipede.cnc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgramNodeTest extends HostTest {

	/** The nodes' part of the script, after the installation's five globals. */
	private String nodeScript() throws Exception {
		// If the script has no "SetIPAddr", for example when a node is undefined and the host
		// prints a message instead, indexOf gives -1 and substring throws.
		String script = run("script");
		return script.substring(script.indexOf("SetIPAddr"));
	}

	@Test
	public void eachInsertedNodeHasItsOwnModel() throws Exception {
		// The second node gets a new, empty model, so it shows no function and is undefined.
		run("node add", "select getFunction Wait for CNC Program", "node add");
		assertEquals("1: Wait for CNC Program\n2: Select Function (undefined)", run("program"));
	}

	@Test
	public void openingANodeRestoresItsSavedFunctionAndFields() throws Exception {
		assertShows(run("node add"), "VBLogo label: image 8x8", "R2CIPAddr text: 127.0.0.1\n",
				"getFunction select: Select Function of [Select Function, Run CNC Program, Wait for CNC Program, Open Door, "
						+ "Close Door, Open Vise, Close Vise, Float Vise, Set Output, Get Input, Set CNC Macro, Get CNC Macro]");
		// Adding a node closes the first node's view, and "node 1" reopens it from what was saved.
		run("type R2CIPAddr 127.0.0.7", "select getFunction Run CNC Program", "type text1 42", "check checkBox1", "node add");
		assertShows(run("node 1"), "R2CIPAddr text: 127.0.0.7", "getFunction select: Run CNC Program of",
				"textLabel1 label: CNC Program Number", "text1 text: 42", "checkBox1 checkbox: [x]");
	}

	@Test
	public void functionListLacksMillAndMacroFunctionsWhereTheRobot2CNCHasNone() throws Exception {
		// With the Lathe edition and the Sim CNC type, only the three program functions are
		// expected.
		settings.setProperty("edition", "Lathe");
		box.answer("SET_CONF,settings.json,cnc,STRING,Sim");
		assertShows(run("node add"), "getFunction select: Select Function of [Select Function, Run CNC Program, Wait for CNC Program]");
	}

	@Test
	public void eachFunctionShowsItsOwnFields() throws Exception {
		run("node add");
		assertShows(run("select getFunction Open Vise", "show"), "selectLabel1 label: Open Vise Number", "select1 select: 1 of [1, 2]");
		String screen = run("select getFunction Get Input", "show");
		assertShows(screen, "selectLabel1 label: Input Name",
				"select1 select:  of [VISE_1_SENSOR, VISE_2_SENSOR, DOOR_OPEN_SENSOR, DOOR_CLOSE_SENSOR]", "textLabel2 label: Assign to Variable");
		assertFalse(screen.contains("select2"));
		assertShows(run("select getFunction Set Output", "show"), "selectLabel2 label: Set Output Value",
				"select1 select:  of [VISE_1_OPEN, VISE_1_CLOSE, VISE_2_OPEN, VISE_2_CLOSE, VERSABLAST, DOOR_OPEN, DOOR_CLOSE]",
				"select2 select: OFF of [ON, OFF]");
		assertShows(run("select getFunction Run CNC Program", "show"), "checkBoxLabel1 label: Enable Haas Cell Safe Signal");
		box.answer("SET_CONF,settings.json,cnc,STRING,Okuma");
		// Selecting the current item again fires no event, so Set CNC Macro is chosen first to
		// make Run CNC Program a new selection for the Okuma type, which then has no cell safe
		// checkbox.
		screen = run("select getFunction Set CNC Macro", "select getFunction Run CNC Program", "show");
		assertShows(screen, "text1 text:");
		assertFalse(screen.contains("checkBox1"));
	}

	@Test
	public void setOutputClearsASavedNameTheRobot2CNCDoesNotList() throws Exception {
		run("node add", "select getFunction Get Input", "select select1 VISE_2_SENSOR", "type text2 door");
		assertEquals("1: Get Input", run("program"));
		// VISE_2_SENSOR is not in the output list, so select1 comes back empty and the node
		// becomes undefined.
		assertShows(run("select getFunction Set Output", "show"), "select1 select:  of [VISE_1_OPEN,");
		assertEquals("1: Set Output (undefined)", run("program"));
	}

	@Test
	public void editedFieldsAreSavedInTheNodesModel() throws Exception {
		run("node add", "type R2CIPAddr 127.0.0.7", "select getFunction Set CNC Macro", "type text1 100", "type text2 5");
		assertEquals("SetIPAddr(\"127.0.0.7\")\nSetMacro(100,5)", nodeScript());
		run("select getFunction Set Output", "select select1 VERSABLAST", "select select2 ON");
		assertEquals("SetIPAddr(\"127.0.0.7\")\nSetDO(\"VERSABLAST\",\"ON\")", nodeScript());
	}

	@Test
	public void aNodeIsUndefinedUntilItsFunctionsFieldsAreFilled() throws Exception {
		assertEquals("1: Select Function (undefined)", run("node add", "program"));
		for (String function : new String[] {"Run CNC Program", "Set CNC Macro", "Get CNC Macro", "Set Output", "Get Input"}) {
			assertEquals("1: " + function + " (undefined)", run("select getFunction " + function, "program"));
		}
		// A program number typed under another function does not make Set CNC Macro defined.
		assertEquals("1: Set CNC Macro (undefined)", run("type text1 12", "select getFunction Set CNC Macro", "program"));
		// Open Vise is defined at once because its vise number defaults to 1, and Open Door has no
		// fields.
		assertEquals("1: Open Vise", run("select getFunction Open Vise", "program"));
		assertEquals("1: Open Door", run("select getFunction Open Door", "program"));
	}

	@Test
	public void nodeScriptSetsTheAddressThenTheFunction() throws Exception {
		run("node add", "select getFunction Run CNC Program", "check checkBox1");
		// The host gives no script while node 1 lacks its program number.
		assertTrue(run("script").startsWith("node 1 (Run CNC Program) is undefined"));
		run("type text1 42", "node add", "select getFunction Wait for CNC Program");
		// Every node starts with SetIPAddr; the cell safe signal is set before RunCNCProgram and
		// is cleared only after the next node's WaitCNC.
		assertEquals("SetIPAddr(\"127.0.0.1\")\nSetHaasCellSafe()\nRunCNCProgram(42)\n"
				+ "SetIPAddr(\"127.0.0.1\")\nWaitCNC()\nClearHaasCellSafe()", nodeScript());
		// Reload creates new contributions from the saved models, and the checked cell safe box
		// still holds afterwards.
		assertEquals("1: Run CNC Program\n2: Wait for CNC Program", run("reload"));
		assertTrue(nodeScript().startsWith("SetIPAddr(\"127.0.0.1\")\nSetHaasCellSafe()\n"));
	}
}
