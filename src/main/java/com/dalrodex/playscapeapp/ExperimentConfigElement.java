package com.dalrodex.playscapeapp;

import java.util.List;

/**
 * Holds one experiment read by DalrodexConfig.getAllExperimentsConfig. The vars list is stored as
 * passed and is not copied.
 */
public class ExperimentConfigElement {

	private String mExperimentName;
	private String mExperimentType;
	private List<String> mExperimentVars;
		
	public ExperimentConfigElement(String experimentName, String experimentType, List<String> experimentVars) {
		mExperimentName = experimentName;
		mExperimentType = experimentType;
		mExperimentVars = experimentVars;
	}
	
	public String getExperimentName() {
		return mExperimentName;
	}
	
	public String getExperimentType() {
		return mExperimentType;
	}
	
	public List<String> getExperimentVars() {
		return mExperimentVars;
	}
}
