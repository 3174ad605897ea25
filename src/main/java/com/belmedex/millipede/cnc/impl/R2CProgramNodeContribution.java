/*
 * Backs one program node whose DataModel is the shared state: UI handlers copy each widget's value
 * into it as strings, and the widgets only display it. openView rebuilds the function list from
 * the installation node's version and CNC type, then restores the saved choice. Choosing a
 * function first hides and empties the optional widgets through initHTML, then shows and refills
 * only those that function uses, reloading their values from the model. isDefined checks that the
 * keys the saved function needs are non-empty, and generateScript turns the same keys into script
 * lines after a SetIPAddr call.
 */
package com.belmedex.millipede.cnc.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class R2CProgramNodeContribution implements ProgramNodeContribution {
	
  /**
   * Used only by getInstallation to reach the installation node.
   */
  private final URCapAPI api;
  /**
   * Per-node store: every handler writes string values here, and openView, isDefined and
   * generateScript read it with defaults.
   */
  private DataModel model;
  /**
   * openView and isDefined overwrite this with the saved function name, and getTitle falls back to
   * "Select Function" when it is null or empty.
   */
  private String urcapTitle="Select Function";
  /**
   * Substring searched for in the installation's version string; when it is present, openView adds
   * the door, vise and I/O functions.
   */
  public static final String R2C_MILL = "Mill";
  
  @Label(id = "VBLogo")
  private LabelComponent VBLogo;

  @Label(id = "textLabel1")
  private LabelComponent textLabel1;
	
  @Label(id = "textLabel2")
  private LabelComponent textLabel2;
	
  @Label(id = "textLabel3")
  private LabelComponent textLabel3;
  
  @Label(id = "checkBoxLabel1")
  private LabelComponent checkBoxLabel1;
	
  @Input(id = "text1")
  private InputTextField text1;
  
  @Input(id = "text2")
  private InputTextField text2;
  
  @Input(id = "text3")
  private InputTextField text3;
  
  @Input(id = "checkBox1")
  private InputCheckBox checkBox1;
  
  @Input(id = "R2CIPAddr")
  private InputTextField R2CIPAddr;
  
  /**
   * The item texts are the keys that getFunction, isDefined and generateScript compare against,
   * and the chosen text is saved under "getFunction".
   */
  @Select(id = "getFunction")
  private SelectDropDownList getFunction;
	
  /**
   * Shared by the vise number, output name and input name under the one "select1" key, so a value
   * saved for one function carries over when the function changes.
   */
  @Select(id = "select1")
  private SelectDropDownList select1;
  
  @Label(id = "selectLabel1")
  private LabelComponent selectLabel1;
  
  @Select(id = "select2")
  private SelectDropDownList select2;
  
  @Label(id = "selectLabel2")
  private LabelComponent selectLabel2;
  
  /**
   * Receives the API and this node's model from R2CProgramNodeService.createNode.
   */
  public R2CProgramNodeContribution(URCapAPI api, DataModel model) {
  this.api=api;
  this.model=model;
  }
  
  /**
   * Stores the box as the strings "True" or "False", which openView, getFunction and
   * generateScript compare against literally.
   */
  @Input(id = "checkBox1")
  public void checkBox1(InputEvent event) {
	System.out.println("checkBox1 clicked");
	  if(checkBox1.isSelected()) {
		  model.set("checkBox1", "True");
	  }
	  else{
		model.set("checkBox1", "False");
	  }
  }

  
  @Input(id = "R2CIPAddr")
  public void R2CIPAddr(InputEvent event) {
    // Only ON_CHANGE events are stored; other event types from the field leave the model
    // unchanged.
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
	model.set("R2CIPAddr", R2CIPAddr.getText());
	System.out.println("R2CIPAddr"+model.get("R2CIPAddr",""));
    }
  }
  
  /**
   * text1 holds the program number or the macro number, depending on the function chosen.
   */
  @Input(id = "text1")
  public void text1(InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
	model.set("text1", text1.getText());
	System.out.println("text1"+model.get("text1",""));
    }
  }
  /**
   * text2 holds the macro value or the variable name that a read is assigned to.
   */
  @Input(id = "text2")
  public void text2(InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
	model.set("text2", text2.getText());
	System.out.println("text2"+model.get("text2",""));
    }
  }
  @Input(id = "text3")
  public void text3(InputEvent event) {
    if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
	model.set("text3", text3.getText());
	System.out.println("text3"+model.get("text3",""));
    }
  }
  
  /**
   * Stores the chosen item's text under "select1", which isDefined and generateScript read as the
   * vise number or the I/O name.
   */
  @Select(id = "select1")
  public void select1(SelectEvent event) {
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      System.out.println("select1.event set: "+select1.getSelectedItem().toString());
	  model.set("select1", select1.getSelectedItem().toString());
    }
  }
  
  @Select(id = "select2")
  public void select2(SelectEvent event) {
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      System.out.println("select2.event set: "+select2.getSelectedItem().toString());
	  model.set("select2", select2.getSelectedItem().toString());
    }
  }
  
  @Select(id = "getFunction")
  public void getFunction(SelectEvent event) {
	
	// Runs on every event from the list, so even a non-select event leaves the optional widgets
	// hidden and the drop-downs empty.
	initHTML();
    if (event.getEvent() == SelectEvent.EventType.ON_SELECT) {
      
	  // Saved before branching, so "Select Function" and the functions without inputs, such as
	  // Open Door, are recorded too.
	  model.set("getFunction", getFunction.getSelectedItem().toString());
	  if(getFunction.getSelectedItem().toString().equals("Select Function")) {
		return;
	  }
	  else if(getFunction.getSelectedItem().toString().equals("Run CNC Program")) {
		// Haas types also show the cell-safe checkbox, restored from the saved "checkBox1" string;
		// other CNC types show only the program number field.
		String cnc = getInstallation().getRobot2CNCCNCType();
		if(cnc.equals("HaasNGC") || cnc.equals("HaasLegacy")) {
			checkBox1.setVisible(true);
			checkBoxLabel1.setText("Enable Haas Cell Safe Signal");
			checkBoxLabel1.setVisible(true);
			if(model.get("checkBox1","False").equals("True")) {
				checkBox1.setSelected(true);
			}
			else {
				checkBox1.setSelected(false);
			}
		}
		textLabel1.setText("CNC Program Number");
		textLabel1.setVisible(true);
		text1.setVisible(true);
		text1.setText(model.get("text1","")); 
	  }
	  else if(getFunction.getSelectedItem().toString().equals("Wait for CNC Program")) {
		textLabel1.setText("Wait for CNC Program");
	  }
	  else if(getFunction.getSelectedItem().toString().equals("Open Vise")) {
		// Each vise branch refills select1 with "1" and "2", selects the saved value (default "1")
		// and writes the shown selection back. A fresh node therefore stores "1", and isDefined
		// passes without a click.
		selectLabel1.setText("Open Vise Number");
		selectLabel1.setVisible(true);
		select1.addItem("1");
		select1.addItem("2");
		select1.selectItem(model.get("select1","1")); 
		model.set("select1", select1.getSelectedItem().toString());
		select1.setVisible(true);
	  }
	  else if(getFunction.getSelectedItem().toString().equals("Close Vise")) {
		selectLabel1.setText("Close Vise Number");
		selectLabel1.setVisible(true);
		select1.addItem("1");
		select1.addItem("2");
		select1.selectItem(model.get("select1","1")); 
		model.set("select1", select1.getSelectedItem().toString());
		select1.setVisible(true);
	  }
	  else if(getFunction.getSelectedItem().toString().equals("Float Vise")) {
		selectLabel1.setText("Float Vise Number");
		selectLabel1.setVisible(true);
		select1.addItem("1");
		select1.addItem("2");
		select1.selectItem(model.get("select1","1")); 
		model.set("select1", select1.getSelectedItem().toString());
		select1.setVisible(true);
	  }
	else if(getFunction.getSelectedItem().toString().equals("Set CNC Macro")) {
	  textLabel1.setText("CNC Macro Number");
	  textLabel1.setVisible(true);
	  text1.setVisible(true);
	  text1.setText(model.get("text1","")); 
	  textLabel2.setText("Value");
	  textLabel2.setVisible(true);
	  text2.setVisible(true);
	  text2.setText(model.get("text2","")); 
	}
	else if(getFunction.getSelectedItem().toString().equals("Get CNC Macro")) {
	  textLabel1.setText("CNC Macro Number");
	  textLabel1.setVisible(true);
	  text1.setVisible(true);
	  text1.setText(model.get("text1","")); 
	  textLabel2.setText("Assign to Variable");
	  textLabel2.setVisible(true);
	  text2.setVisible(true);
	  text2.setText(model.get("text2","")); 
	}	
	else if(getFunction.getSelectedItem().toString().equals("Set Output")) {
      selectLabel1.setText("Output Name");
      selectLabel1.setVisible(true);
      // Items come from the installation's digital output list. A saved name not in that list,
      // such as a vise number "2" left in select1, is reset to "", which keeps isDefined false
      // until an output is chosen.
      ArrayList<String> list = getInstallation().getDODIList("LIST_DIGITAL_OUTPUTS");
      select1.setItems(list);
	  select1.selectItem(model.get("select1",""));
	  if(!list.contains(model.get("select1",""))) {
		  select1.selectItem(""); 
          model.set("select1","");
	  }
	  else {
		  model.set("select1", select1.getSelectedItem().toString());
	  }
	  select1.setVisible(true);
	  

      selectLabel2.setText("Set Output Value");
      selectLabel2.setVisible(true);
      select2.addItem("ON");
      select2.addItem("OFF");
      // select2 defaults to "OFF", and the shown selection is written back to the model.
      select2.selectItem(model.get("select2","OFF")); 
      model.set("select2", select2.getSelectedItem().toString());
      select2.setVisible(true);
    }
	else if(getFunction.getSelectedItem().toString().equals("Get Input")) {
      selectLabel1.setText("Input Name");
      selectLabel1.setVisible(true);
      // Same handling as Set Output, but against the digital input list; text2 names the variable
      // that receives the input.
      ArrayList<String> list = getInstallation().getDODIList("LIST_DIGITAL_INPUTS");
      select1.setItems(list);
	  select1.selectItem(model.get("select1",""));
	  if(!list.contains(model.get("select1",""))) {
		  select1.selectItem(""); 
          model.set("select1","");
	  }
	  else {
		  model.set("select1", select1.getSelectedItem().toString());
	  }
	  select1.setVisible(true);
	  

      textLabel2.setText("Assign to Variable");
      textLabel2.setVisible(true);
      text2.setVisible(true);
      text2.setText(model.get("text2","")); 
    }
	//End "Get Input" 
	  
    }
  }
  /**
   * Hides every label, field, drop-down and the checkbox, leaving only the logo, the IP field and
   * the function list, and empties both drop-downs. Each function branch thus starts from a blank
   * form, and its addItem calls do not pile up duplicates.
   */
  private void initHTML() {

    textLabel1.setVisible(false);
    textLabel2.setVisible(false);
    textLabel3.setVisible(false);
    selectLabel1.setVisible(false);
    selectLabel2.setVisible(false);
	checkBoxLabel1.setVisible(false);
    select1.setVisible(false);
    select2.setVisible(false);
    text1.setVisible(false);
    text2.setVisible(false);
    text3.setVisible(false);
	checkBox1.setVisible(false);
    select1.removeAllItems();
    select2.removeAllItems();
  }
  public void openView() {
    System.out.println("OpenView");
    try {
      // A read failure is only printed, and the view opens without the logo.
      VBLogo.setImage(ImageIO.read(getClass().getResource("/VBLogo.png"))); 
     } catch (IOException e) {
		e.printStackTrace();
	 }
	// The checkbox shows the choice saved in the model.
	if(model.get("checkBox1","False").equals("True")) {
		checkBox1.setSelected(true);
	}
	else {
		checkBox1.setSelected(false);
	}
	// With no saved address the field shows the installation's IP, but that value is not written
	// to the model until the field changes; generateScript applies the same fallback.
	R2CIPAddr.setText(model.get("R2CIPAddr",getInstallation().getRobot2CNCIP()));
	// Cleared first so that reopening the view does not add the functions twice.
	getFunction.removeAllItems();
    getFunction.addItem("Select Function");
    getFunction.addItem("Run CNC Program");
    getFunction.addItem("Wait for CNC Program");
	if(getInstallation().getRobot2CNCVersion().contains(R2C_MILL)) {
		getFunction.addItem("Open Door");
		getFunction.addItem("Close Door");
		getFunction.addItem("Open Vise");
		getFunction.addItem("Close Vise");
		getFunction.addItem("Float Vise");
		getFunction.addItem("Set Output");
		getFunction.addItem("Get Input"); 
	}
	String cncType = getInstallation().getRobot2CNCCNCType();
	if(cncType.equals("HaasNGC") || cncType.equals("HaasLegacy") || cncType.equals("Okuma")  || cncType.equals("Focas") ) {
		getFunction.addItem("Set CNC Macro"); 
		getFunction.addItem("Get CNC Macro"); 
	}		
    // Selecting the placeholder and running initHTML before restoring the saved function starts
    // from a blank form.
    getFunction.selectItem("Select Function");
    initHTML();
	getFunction.selectItem(model.get("getFunction","Select Function")); 
    // The title follows the saved function, for example "Open Vise", or "Select Function" for a
    // new node.
    urcapTitle=model.get("getFunction","Select Function");
  }

  public void closeView() {
    System.out.println("CloseView");
  }
  public String getTitle() {
    if ((urcapTitle == null) || ("".equals(urcapTitle))) {
    return "Select Function";
    }
    else{
    return urcapTitle;
    }
  }
  /**
   * Checks only the model, never the widgets. Each function needs its keys to be non-empty; for
   * example, Set CNC Macro needs both "text1" and "text2". Functions without inputs are defined as
   * soon as they are chosen, while an empty or unknown function returns false, as for a new node
   * with no saved "getFunction".
   */
  public boolean isDefined() {
	String function = model.get("getFunction", "");
	// Also copies the function name into the title that getTitle returns.
	urcapTitle=function;
	if(function.equals("Select Function")) {
		return false;
	}
	else if(function.equals("Run CNC Program")) {
		if(model.get("text1","").equals("")) {
			return false;
		}
	}
	else if(function.equals("Wait for CNC Program")) {
		//no conditions
   	}
   	else if(function.equals("Open Door")) {
		//no conditions
   	}
   	else if(function.equals("Close Door")) {
		//no conditions
	}
   	else if(function.equals("Open Vise")) {
		if(model.get("select1","").equals("")) {
			return false;
		}
   	}
   	else if(function.equals("Close Vise")) {
		if(model.get("select1","").equals("")) {
			return false;
		}
   	}
	else if(function.equals("Float Vise")) {
		if(model.get("select1","").equals("")) {
			return false;
		}
   	}
	else if(function.equals("Set CNC Macro")) {
		if(model.get("text1","").equals("")) {
			return false;
		}
		if(model.get("text2","").equals("")) {
			return false;
		}		
	}
	else if(function.equals("Get CNC Macro")) {
		if(model.get("text1","").equals("")) {
			return false;
		}
		if(model.get("text2","").equals("")) {
			return false;
		}		
	}
	else if(function.equals("Set Output")) {
		if(model.get("select1","").equals("")) {
			return false;
		}
		if(model.get("select2","").equals("")) {
			return false;
		}
	}
	else if(function.equals("Get Input")) {
		if(model.get("select1","").equals("")) {
			return false;
		}
		if(model.get("text2","").equals("")) {
			return false;
		}
	}
	else {
		System.out.println("isDefined: hit default");
		return false;
	}
	return true;
  }
  /**
   * Every node first writes SetIPAddr with the saved address or the installation's IP, then one
   * line for its function. An empty or unknown function writes only the address line. Model values
   * are pasted unquoted, except for I/O names: Set CNC Macro with 500 and 1 writes
   * SetMacro(500,1).
   */
  public void generateScript(ScriptWriter writer) {
	String function = model.get("getFunction", "");
    String cncType = getInstallation().getRobot2CNCCNCType();
	writer.appendLine("SetIPAddr(\"" + model.get("R2CIPAddr",getInstallation().getRobot2CNCIP()) + "\")");
    if (function.equals("Set Output")) {
		writer.appendLine("SetDO(\"" + model.get("select1","") + "\",\"" + model.get("select2","") + "\")");
    }
	else if (function.equals("Get Input")) {
		// Writes a line such as x=GetDI("name"), so text2 becomes the left side of a script
		// assignment.
		writer.appendLine(model.get("text2","") + "=GetDI(\"" + model.get("select1","") + "\")");
    }
	else if(function.equals("Open Door")) {
		writer.appendLine("OpenDoor()");
	}
	else if(function.equals("Close Door")) {
		writer.appendLine("CloseDoor()");
	}
	else if(function.equals("Open Vise")) {
		writer.appendLine("OpenVise(" + model.get("select1","") + ")");
	}
	else if(function.equals("Close Vise")) {
		writer.appendLine("CloseVise(" + model.get("select1","") + ")");
	}
   else if(function.equals("Float Vise")) {
		writer.appendLine("FloatVise(" + model.get("select1","") + ")");
	}
	else if(function.equals("Run CNC Program")) {
   	// For Haas types, SetHaasCellSafe is written before RunCNCProgram only when the checkbox was
   	// saved as "True".
   	if(cncType.equals("HaasNGC") || cncType.equals("HaasLegacy")) {
			if(model.get("checkBox1","False").equals("True")) {
	  			writer.appendLine("SetHaasCellSafe()");
			}
	}
		writer.appendLine("RunCNCProgram(" + model.get("text1","") + ")");
	}
   else if(function.equals("Wait for CNC Program")) {
		writer.appendLine("WaitCNC()");
		// Haas types clear cell safe after every wait, whether or not the Run CNC Program node set
		// it.
		if(cncType.equals("HaasNGC") || cncType.equals("HaasLegacy")) {
			writer.appendLine("ClearHaasCellSafe()");
		}
	}
   else if(function.equals("Set CNC Macro")) {
		writer.appendLine("SetMacro(" + model.get("text1","") + "," + model.get("text2","") + ")");
	}
   else if(function.equals("Get CNC Macro")) {
		writer.appendLine(model.get("text2","") + "=GetMacro(" + model.get("text1","") + ")");
	}
  }
  
  /**
   * Looked up through the API on each call; openView, getFunction and generateScript read the CNC
   * type, version, IP and I/O lists from it.
   */
  private Robot2CNCInstallationNodeContribution getInstallation() {
		return api.getInstallationNode(Robot2CNCInstallationNodeContribution.class);
   }
  
}
