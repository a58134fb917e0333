/*
 * Holds one dependency between two parameters: the dependent parameter, the parameter it depends
 * on, the positive and min-max flags, and a list of allowed values. DependencyDialog fills the
 * list with [min, max] in that order for min-max dependencies, and with the chosen values
 * otherwise.
 */
package uf.ui.dialogs;

import java.util.ArrayList;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;

public class DependencyHelper {
	Param depdendentParam = null;
	Param dependsOnParam = null;
	/**
	 * Both flags stay null until set, and unboxing a null to boolean throws.
	 */
	Boolean positiveDep = null;
	Boolean minMaxDep = null;
	ArrayList<AllowedValue> values = null;
	
	/**
	 * Starts with an empty list so that addValue works right away; the five-argument constructor
	 * keeps whatever list it is given.
	 */
	public DependencyHelper() {
		this.values = new ArrayList<AllowedValue>();
	}
	
	public DependencyHelper(Param dependentParam, Param dependsOnParam, Boolean positiveDep, Boolean minMaxDep, ArrayList<AllowedValue> values) {
		this.depdendentParam = dependentParam;
		this.dependsOnParam = dependsOnParam;
		this.positiveDep = positiveDep;
		this.minMaxDep = minMaxDep;
		this.values = values;
	}
	
	public Param getDepdendentParam() {
		return depdendentParam;
	}
	
	public void setDepdendentParam(Param depdendentParam) {
		this.depdendentParam = depdendentParam;
	}
	
	public Param getDependsOnParam() {
		return dependsOnParam;
	}
	
	public void setDependsOnParam(Param dependsOnParam) {
		this.dependsOnParam = dependsOnParam;
	}
	
	public Boolean getPositiveDep() {
		return positiveDep;
	}
	
	public void setPositiveDep(Boolean positiveDep) {
		this.positiveDep = positiveDep;
	}
	
	public Boolean getMinMaxDep() {
		return minMaxDep;
	}

	public void setMinMaxDep(Boolean minMaxDep) {
		this.minMaxDep = minMaxDep;
	}

	public ArrayList<AllowedValue> getValues() {
		return values;
	}
	
	public void setValues(ArrayList<AllowedValue> values) {
		this.values = values;
	}
	
	/**
	 * Adds a value only if no equal one is already in the list, and needs a non-null list.
	 */
	public void addValue(AllowedValue value) {
		if (!this.values.contains(value))
			this.values.add(value);
	}
}
