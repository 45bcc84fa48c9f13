package com.telviro.integrations.infrastructure.interfaces;

import com.telviro.integrations.infrastructure.agent.service.tag.JspOption;

import java.util.List;
import java.util.Map;

/**
 * Interface for classes that want to provide options for drop down lists to the webapp
 */
public interface OptionContainer {
	
	/* Provide a map of lists with JspOptions where the key indicates which drop down the list lines up with.*/
	public Map<String,List<JspOption>> getOptionMap();
}
