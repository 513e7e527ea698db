package com.melrovel.experiment;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 定义实验层.<br>
 * 一个Layer包含该层的flag和该层内的实验
 */

public class Layer {
	/** 层名称，以"layer_"开头 */
	String layerName;
	/** 存储该层的flag的key和值 */
	HashMap<String, String> flags;
	/** 存储该层内的实验 */
	List<Experiment> experiments;

	/**
	 * The flags and experiments start empty, so addFlag and addExperiments work right after
	 * construction.
	 */
	Layer(String layerName) {
		this.flags = Maps.newHashMap();
		experiments = Lists.newArrayList();
		this.layerName = layerName;
	}

	/**
	 * @return the layerName
	 */
	String getLayerName() {
		return layerName;
	}

	/**
	 * @param layerName
	 *            the layerName to set
	 */
	void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	void addFlag(String flagKey, String flagValue) {
		// A repeated key overwrites the earlier value. Callers reject duplicates through
		// checkLayerFlag first.
		this.flags.put(flagKey, flagValue);
	}

	/**
	 * @return the flags
	 */
	HashMap<String, String> getFlags() {
		// Returns the live map, not a copy. Validation reads its keys to check flag declarations.
		return flags;
	}

	/**
	 * @param flags
	 *            the flags to set
	 */
	void setFlags(HashMap<String, String> flags) {
		this.flags = flags;
	}

	/**
	 * @return the experiments
	 */
	List<Experiment> getExperiments() {
		return experiments;
	}

	/**
	 * @param experiments
	 *            the experiments to set
	 */
	void setExperiments(List<Experiment> experiments) {
		this.experiments = experiments;
	}

	/**
	 * @param experiments
	 *            the experiments to add
	 */
	void addExperiments(Collection<Experiment> experiments) {
		// Appends to the current list, which may be one passed to setExperiments.
		this.experiments.addAll(experiments);
	}

}
