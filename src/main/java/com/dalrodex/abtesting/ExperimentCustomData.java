/*
 * Bundles an experiment's name, assigned group and variable-to-value map; the manager publishes a
 * clone of it to each subscriber so every subscriber gets a map of its own.
 */
package com.dalrodex.abtesting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExperimentCustomData implements Cloneable {

    private Map<String, String> mExperimentValuesMap;

    private String mExperimentName;

    private String mExperimentGroup;

    /**
     * Used only by clone, which then fills the fields directly.
     */
    private ExperimentCustomData() {

    }

    public ExperimentCustomData(String name, String group,
                                Map<String,String> experimentValues) {
        mExperimentName = name;
        mExperimentGroup = group;
        mExperimentValuesMap = experimentValues;
    }

    @Override
    public Object clone() {
        // The name and group strings are shared, but the map is rebuilt entry by entry, so changes
        // to the copy's map leave this instance's map untouched.
        ExperimentCustomData other = new ExperimentCustomData();

        other.mExperimentName = mExperimentName;
        other.mExperimentGroup = mExperimentGroup;
        other.mExperimentValuesMap = new HashMap<String, String>();
        for (Iterator<String> iterator = mExperimentValuesMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            other.mExperimentValuesMap.put(key, mExperimentValuesMap.get(key));
        }
        return other;
    }

    public String getExperimentGroup() {
        return mExperimentGroup;
    }

    public String getExperimentName() {
        return mExperimentName;
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public Map<String,String> getExperimentValues() {
        return mExperimentValuesMap;
    }
}
