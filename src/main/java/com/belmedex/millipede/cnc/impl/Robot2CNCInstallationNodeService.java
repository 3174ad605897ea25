package com.belmedex.millipede.cnc.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.URCapAPIFacade;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class Robot2CNCInstallationNodeService implements InstallationNodeService {

  /**
   * This method creates a Robot2CNCInstallationNodeContribution instance.
   * It provides the specific data model for this instance through the model parameter.
   */
  @Override
  public InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model) {
    // Casts the URCapAPI to SystemAPI; this throws ClassCastException if the passed object does
    // not implement that interface.
    SystemAPI systemApi = (SystemAPI) api;
    return new Robot2CNCInstallationNodeContribution(model, systemApi, api);
  } 

  /**
   * This method should return the title of the component that shows in the Installation tree.
   */
  @Override
  public String getTitle() {
    return "R2C Config";
  }

  /**
   * This method reads the HTML for this component.
   * Software major version 3 gets its own page, all other versions share one.
   * getResourceAsStream is a handy way to read resources like HTML, images etc.
   * It runs relative to Classloader for the component.
   */
  @Override
  public InputStream getHTML() {
	InputStream is;  
	// Major version 3 gets the CB page; every other version, including later ones, gets the
	// default page. A missing resource yields null.
	if(URCapAPIFacade.getSystemAPI().getSoftwareVersion().getMajorVersion()==3) {
		is = getClass().getResourceAsStream("/Robot2CNCInstallationCB.html");
	}		
	else {
		is = getClass().getResourceAsStream("/Robot2CNCInstallation.html");
	}
	return is;
  }
}
