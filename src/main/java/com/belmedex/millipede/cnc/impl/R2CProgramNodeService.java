package com.belmedex.millipede.cnc.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class R2CProgramNodeService implements ProgramNodeService {

  /**
   * This method should return an unique id for this program node.
   * This id MUST be unique - i.e. NO DUPLICATE IDs AMONG ALL URCAPS!
   * A recommended approach to create unique IDs is to use a root element
   * like com.yourcompany.yourfeature.programnode.subfeature
   */
  @Override
  public String getId() {
    // This id identifies saved nodes in programs; changing it would leave existing programs unable
    // to find this node type.
    return "SetIO";
  }

  /**
   * Returns if this URCap program node is deprecated.
   * If so, it won't be shown on the list of program nodes to choose
   * from when programming, but can still be used to support older program nodes.
   * Deprecated nodes can only be created programatically, requires no UI labels.
   */
  @Override
  public boolean isDeprecated() {
    return false;
  }

  /**
   * Returns if this URCap program node allows child nodes.
   * If the user can insert nodes under this node in the "Program Tree" and thus make this a parent node.
   * This is most commonly used if the user is required to be able to do something when this node runs.
   */
  @Override
  public boolean isChildrenAllowed() {
    // False keeps the node a leaf in the Program Tree.
    return false;
  }

  /**
   * The name of this component that shows in the program nodes palette and in the program tree when inserting the node into the program.
   */
  @Override
  public String getTitle() {
    return "Robot2CNC";
  }

  /**
   * This method reads the "R2CProgramNode.html" file as a resource stream.
   */
  @Override
  public InputStream getHTML() {
    // The resource path is absolute inside the bundle, so the HTML file must sit at the bundle
    // root.
    return getClass().getResourceAsStream("/R2CProgramNode.html");
  }

  /**
   * This method creates a R2CProgramNodeContribution instance. It provides the specific data model for this instance through the parameters.
   */
  @Override
  public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
    // One contribution instance is created per node, each with its own DataModel.
    return new R2CProgramNodeContribution(api, model);
  } 
}
